/*
 * Manages the expense-free audit amount form: each new entry row starts with freedday and
 * freedrate at zero, the expenseitem picker offers only leaf items whose reimburseamountctlmethod
 * is not 'C', and the nextmonthfree flag drives the advconap panel. Checking nextmonthfree stores
 * the entry rows' two values as JSON in the page cache and empties the entry; unchecking rebuilds
 * the rows from that cache. Both branches of propertyChanged must therefore keep the same fields
 * in the save and the restore.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 费用免审额度默认值
 */
public class AmountFreedEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // Every row in the event, whether one or a batch, gets zero days and a zero rate as its
        // starting values.
        if(rowDataEntities.length>0){
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                model.setValue("freedday",0,rowIndex);
                model.setValue("freedrate",0,rowIndex);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit expenseitemF7 = this.getControl("expenseitem");
        expenseitemF7.addBeforeF7SelectListener(event -> {
            ListShowParameter cardF7Param = (ListShowParameter)event.getFormShowParameter();
            // The filter is added only when the picker belongs to the expenseitem property. It
            // appends to the existing list filters instead of replacing them, and its single
            // parameter binds true to isleaf.
            if("expenseitem".equals(event.getProperty().getName())){
                cardF7Param.getListFilterParameter().getQFilters().add(QFilter.of("isleaf=? and reimburseamountctlmethod!='C'",new Object[]{true}));
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean nextmonthfree = this.getModel().getDataEntity().getBoolean("nextmonthfree");
        AdvContainer advContainer = this.getControl("advconap");
        // The panel state follows the saved flag when data is loaded, so a record saved with
        // nextmonthfree shows the panel collapsed, the same state propertyChanged sets when the
        // flag is checked.
        if(nextmonthfree){
            advContainer.setCollapse(true);
        }else{
            advContainer.setCollapse(false);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet= e.getChangeSet();
        // Only the first change entry is read, and a null or non-Boolean new value takes the same
        // path as unchecking.
        Object propValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();
        switch(propName){
            case "nextmonthfree":
                AdvContainer advContainer = this.getControl("advconap");
                if(propValue instanceof Boolean && (Boolean)propValue){
                    // 缓存分录数据后清空分录，取消勾选时再恢复
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                    if(entryentity.size()>0){
                        // Only the two amount fields are kept per row; for example, two rows
                        // become a JSON array of two objects, each holding freedday and freedrate.
                        List<Map<String,Object>> collect = entryentity.stream().map(item -> {
                            Map<String,Object> res = new HashMap<>();
                            res.put("freedday",item.get("freedday"));
                            res.put("freedrate",item.get("freedrate"));
                            return res;
                        }).collect(Collectors.toList());
                        this.getView().getPageCache().put("entryentity_data", JSONObject.toJSONString(collect));
                    }
                    advContainer.setCollapse(true);
                    // Rows are deleted only after caching, because the cached list is read from
                    // the rows still present.
                    this.getModel().deleteEntryData("entryentity");

                }else{
                    advContainer.setCollapse(false);
                    String entryentity_data = this.getView().getPageCache().get("entryentity_data");
                    if(entryentity_data!=null && !entryentity_data.equals("")){
                        JSONArray objects = JSONArray.parseArray(entryentity_data);
                        // Rows are created in one batch and filled by index from zero, which
                        // matches the cached order when the entry starts empty; a cache of three
                        // objects fills rows 0, 1 and 2.
                        this.getModel().batchCreateNewEntryRow("entryentity",objects.size());
                        for(int i=0;i<objects.size();i++){
                            JSONObject row = objects.getJSONObject(i);
                            this.getModel().setValue("freedday" , row.get("freedday") ,  i);
                            this.getModel().setValue("freedrate" , row.get("freedrate") , i);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
