/*
 * Maintains the print_tpl_entry rows, where each row pairs a bill (entitymeta) with a print
 * template and an optional user-defined filter condition. The F7 filters form a chain: the chosen
 * business application limits which bills can be picked, and each row's bill limits the templates
 * to its enabled managed print templates. Changing the application clears every row, and picking a
 * bill presets that bill's default template. Clicking conditionname opens the er_userdefinerule
 * dialog. closedCallBack then converts the returned filter into JS and stores the filter JSON, the
 * JS and the description on the current row.
 */
package kd.fi.er.formplugin.invoicecloud.image;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.formula.OutValue;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.fi.er.formplugin.paramsetting.ReimburseTypeSetting;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang3.StringUtils;

public class ImageTplFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ImageTplFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {

        BasedataEdit entityMeta = (BasedataEdit) this.getControl("entitymeta");
        // The filter is added even without an application; it then matches nothing, and the tip
        // explains the empty list while the F7 still opens.
        entityMeta.addBeforeF7SelectListener(beforeF7Event -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7Event.getFormShowParameter();
            DynamicObject bizapp = (DynamicObject) this.getModel().getValue("bizapp");
            showParameter.getListFilterParameter().getQFilters().add(getEntityMetaF7QFilter(bizapp));
            if(bizapp == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“业务应用”。", "ImageTplFormPlugin_4", "fi-er-formplugin", new Object[0]));
            }
        });

        BasedataEdit printTplBasedataEdit = (BasedataEdit) this.getControl("printtpl");
        printTplBasedataEdit.addBeforeF7SelectListener(beforeF7Event -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7Event.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("打印模板", "ImageTplFormPlugin_0", "fi-er-formplugin", new Object[0]));
            // printtpl lives in the entry, so the bill is read from the entry's current row to
            // filter the templates for that row.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("print_tpl_entry");
            DynamicObject entityMetaDO = (DynamicObject) this.getModel().getValue("entitymeta", rowIndex);
            showParameter.getListFilterParameter().getQFilters().add(getPrintTplF7QFilter(entityMetaDO));
        });

        // 点击条件名称时弹出自定义过滤条件配置
        this.addClickListeners(new String[] { "conditionname" });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // Only the first change-set item is read, so the handlers below assume a single-row
        // change.
        Object newValue = e.getChangeSet()[0].getNewValue();

        if (StringUtils.equals(name, "bizapp")) {
            // A new application can invalidate every selected bill, so the whole entry is cleared
            // instead of just the changed row.
            clearPrintTplEntry();
        } else if (StringUtils.equals(name, "entitymeta")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            if (newValue == null) {
                // 清空打印模板
                this.getModel().setValue("printtpl", null,rowIndex);
            } else {
                // 获取系统默认的打印模板
                DynamicObject mainEntityDO = (DynamicObject) newValue;
                // The bill's primary key is cast to String; if no enabled default template exists,
                // printtpl becomes null.
                this.getModel().setValue("printtpl", getDefaultPrintTplFormId((String) mainEntityDO.getPkValue()), rowIndex);
            }
        } else if ("conditionname".equals(name) && StringUtils.isEmpty((CharSequence)newValue)) {
            this.getModel().setValue("condition", "",e.getChangeSet()[0].getRowIndex());
            this.getModel().setValue("condition_tag", "",e.getChangeSet()[0].getRowIndex());
            this.getModel().setValue("conditionjs_tag", "",e.getChangeSet()[0].getRowIndex());
            this.getModel().setValue("conditionjs", "",e.getChangeSet()[0].getRowIndex());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        if (evt.getSource() instanceof Control && "conditionname".equals(((Control)evt.getSource()).getKey())) {
            int index = this.getModel().getEntryCurrentRowIndex("print_tpl_entry");

            // A bill is required because its metadata supplies the filterable fields for the
            // dialog.
            DynamicObject v = (DynamicObject)this.getModel().getValue("entitymeta", index);
            if (v == null) {
                String msg = ResManager.loadKDString("请选择单据。", "ImageTplFormPlugin_1", "fi-er-formplugin", new Object[0]);
                this.getView().showMessage(msg);
                return;
            }

            Map<String,Object> customMap = new HashMap<>(4);
            ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
            param.setEntityName(v.getString("number"));
            // The saved condition_tag JSON is passed in so the dialog reopens showing the row's
            // current filter.
            param.setFilterValue((String)this.getModel().getValue("condition_tag", index));
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(v.getString("number"));
            EntityTypeUtil helper = new EntityTypeUtil();
            List<FilterField> filterFields = helper.getFilterFields(entityType, true);
            // Keeps field names with at most one dot: "org.name" splits into 2 parts and stays,
            // while "entry.org.name" splits into 3 parts and is dropped.
            Set set = filterFields.stream().map(m -> m.getFieldName()).filter(m -> m.split("\\.").length <= 2).collect(Collectors.toSet());
            param.setFields(new ArrayList<>(set));
            customMap.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
            // The parameters go to er_userdefinerule as JSON under the key
            // "showUserDefineFilterCustomParaBO", and "showUserDefineRule" is the callback id.
            FormModel formModel = new FormModel("er_userdefinerule", "", "14", true, customMap);
            CloseCallBack callBack = new CloseCallBack(this, "showUserDefineRule");
            ShowPageUtils.showPage(formModel, this, callBack);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object map = closedCallBackEvent.getReturnData();
        // The callback id is not checked, so every closed child form lands here; a null or empty
        // return, such as a dialog closed without confirming, leaves the row unchanged.
        if(org.apache.commons.lang3.StringUtils.isEmpty((CharSequence)map)) {
            return;
        }

        // 获取返回的单据过滤规则和描述，并显示之
        UserDefineFilterReturnBO bo = JSON.parseObject(map.toString(), UserDefineFilterReturnBO.class);
        String name = bo.getDesc();
        String conditionValue = bo.getFilterConJson();
        // 保存条件有两个 一个条件字符串，一个条件js
        FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionValue, FilterCondition.class);
        OutValue<String> errorMsg = new OutValue();
        String js = ReimburseTypeSetting.translateFilterToJs(errorMsg, filterCondition);

        // On a translation error nothing is written, so the row keeps its previous condition.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty((CharSequence)errorMsg.get())) {
            this.getView().showErrorNotification(errorMsg.get());
            return;
        }

        // Writes to the entry's current row, which the code expects to still be the row whose
        // conditionname was clicked.
        int index = this.getModel().getEntryCurrentRowIndex("print_tpl_entry");

        this.getModel().setValue("condition_tag", conditionValue,index);
        this.getModel().setValue("conditionjs_tag", js,index);
        // The name is written with a non-empty value, so if this write raises propertyChanged, the
        // clearing branch for conditionname does not run.
        this.getModel().setValue("conditionname", name,index);
    }

    /**
     * 清空分录
     */
    private void clearPrintTplEntry() {
        // Keeps the rows but nulls four fields in each; condition_tag, conditionjs_tag and
        // conditionjs are not touched here.
        int size = this.getModel().getEntryRowCount("print_tpl_entry");
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("entitymeta", null, i);
            this.getModel().setValue("printtpl", null, i);
            this.getModel().setValue("condition", null, i);
            this.getModel().setValue("conditionname", null, i);
        }
    }

    /**
     * 按业务应用过滤单据F7，未选业务应用时不返回数据
     */
    private QFilter getEntityMetaF7QFilter(DynamicObject bizAppDO) {
        QFilter qFilter;
        if (bizAppDO == null) {
            // 1 != 1 is always false, so the F7 list comes back empty until an application is
            // chosen.
            qFilter = QFilter.of("1!=?", 1);
        } else {
            qFilter = new QFilter("bizappid.id", "=", bizAppDO.getPkValue());
        }
        log.info("getEntityMetaF7QFilter return: " + qFilter);
        return qFilter;
    }

    /**
     * 按单据过滤打印模板F7，未选单据时不返回数据
     */
    private QFilter getPrintTplF7QFilter(DynamicObject entityMetaDO) {
        QFilter qFilter;
        if (entityMetaDO == null) {
            qFilter = QFilter.of("1!=?", 1);
        } else {
            // 获取该单据配置的所有打印模板列表
            List<String> printTplFormIds = getManagePrintTplDOs((String)entityMetaDO.getPkValue());
            // Restricts the template F7 to the ids of the bill's enabled managed print templates.
            qFilter = new QFilter("id", "in", printTplFormIds);
        }
        log.info("getPrintTplF7QFilter return: " + qFilter);
        return qFilter;
    }

    /**
     * 获取单据设置的默认打印模板
     * @param mainEntityId 单据的Id
     * @return 打印模板Id
     */
    private String getDefaultPrintTplFormId(String mainEntityId) {
        if (StringUtils.isBlank(mainEntityId)) {
            return null;
        }
        // Matches only records that are both enabled and marked default for this bill; a blank id
        // returns null before any query.
        QFilter qFilter = QFilter.of("billformid.id=? and enable='1' and isdefault='1'", mainEntityId);
        DynamicObject managePrintTpl = BusinessDataServiceHelper.loadSingleFromCache("bos_manageprinttpl", qFilter.toArray());
        if (managePrintTpl == null) {
            return null;
        }

        // A managed record with no linked template also yields null, and the caller writes that
        // into printtpl.
        DynamicObject printTpl = managePrintTpl.getDynamicObject("printtplid");
        if (printTpl == null) {
            return null;
        }

        String templateId = (String)printTpl.getPkValue();
        log.info("打印模板 id：" + templateId);
        return templateId;
    }

    /**
     * 获取单据设置的所有启用的打印模板
     * @param mainEntityId 单据的Id
     * @return 打印模板Id列表
     */
    private List<String> getManagePrintTplDOs(String mainEntityId) {
        // Starts as an empty list, so a blank id or no match returns an empty list rather than
        // null.
        List<String> templateIds = Lists.newArrayList();

        if (StringUtils.isBlank(mainEntityId)) {
            return templateIds;
        }
        QFilter qFilter = QFilter.of("billformid.id=? and enable='1'", mainEntityId);
        Map<Object, DynamicObject> managePintTplMap = BusinessDataServiceHelper.loadFromCache("bos_manageprinttpl", new QFilter[] {qFilter});
        if (managePintTplMap == null || managePintTplMap.isEmpty()) {
            return templateIds;
        }

        // Records without a linked template are skipped, so the list holds no null ids; each
        // template primary key is cast to String.
        templateIds = managePintTplMap.values()
            .stream()
            .filter(entry -> entry.getDynamicObject("printtplid") != null)
            .map(entity -> (String)entity.getDynamicObject("printtplid").getPkValue())
            .collect(Collectors.toList());

        return templateIds;
    }

}
