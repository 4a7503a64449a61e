/*
 * List for choosing bills to link to a parent form's contractrelation entry. setFilter narrows the
 * rows when the parent is a contract bill. afterBindData preselects rows whose bill number is
 * already in that entry. Pressing btnok empties the entry in beforeClick. Every handler reads the
 * parent view, so the list is meant to be opened from a parent form.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/*
 * 上拉关联合同插件
 * */
public class UpDrawConnContract extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView parentView = this.getView().getParentView();
        if(parentView ==null){
            return;
        }
        //获取当前主单标识
        String formId =parentView.getEntityId();

        // The condition "1 = 1" is always true. For a parent that is not a contract bill, the
        // custom filter therefore adds no restriction, and the conditions below are ANDed onto it.
        QFilter filter =new  QFilter("1","=",1);

        if(ErEntityTypeUtils.isContractBill(formId)) {

            IDataModel pModel = parentView.getModel();
            // 过滤申请单单据状态
            Set<String> status = new HashSet<>(2);
            // Only bills whose status is E or F are listed.
            status.add("E");
            status.add("F");
            filter.and("billstatus", "in", status);
           //过滤申请单类型
            filter.and("detailtype","=","biztype_applybill");
            //过滤当前单据人员名录中
            DynamicObject applier = (DynamicObject) pModel.getValue("applier");
            // A row passes if the parent's applier appears among the projectower base-data ids or
            // is the row's own applier. This OR group is then ANDed with the status and type
            // conditions.
            QFilter userF = new QFilter("projectower.FBASEDATAID_id", "in", applier.getPkValue())
                 .or("applier", "=", applier.getPkValue());
            filter.and(userF);
         }

        // The special data-permission filter is dropped, so visibility comes from the custom
        // filter built above.
        e.setSpecialDataPermQFilter(null);
        e.addCustomQFilter(filter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        this.getView().getParentView();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The click listener on btnok is what makes beforeClick fire for that button.
        this.addClickListeners("btnok");

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only runs when the bound control is the bill list itself.
        if(e.getSource() instanceof  BillList) {
            IFormView pView = this.getView().getParentView();
            List<Integer> selectIndex =new ArrayList<>();
            // 已关联的合同分录
            DynamicObjectCollection existConn = pView.getModel().getEntryEntity("contractrelation");
            ListSelectedRowCollection allRows = getCurrentListAllRowCollection();
            if (existConn ==null ||allRows == null){
                return;
            }
            // Example: if the entry holds basedatabillno values A and C, and the list rows with
            // bill numbers A, B and C have row keys 0, 1 and 2, then selectIndex becomes [0, 2]
            // and those two rows are selected.
            List<String> existNos =existConn.stream().map(conn -> (String)conn.get("basedatabillno")).collect(Collectors.toList());
            for (ListSelectedRow row: allRows){
                int index =row.getRowKey();
                String billNo =row.getBillNo();
                if( existNos.contains(billNo)){
                    selectIndex.add(index);
                }
            }

            BillList bill =(BillList) e.getSource();
            // selectRows takes an int array, so the collected row keys are unboxed.
            int[]  indexes = selectIndex.stream().mapToInt(Integer::valueOf).toArray();// 将List转换为int[]
            bill.selectRows(indexes);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control control =(Control) evt.getSource();
        String key =control.getKey();
        if (key.equals("btnok")){
            IFormView pView = this.getView().getParentView();
            // All rows of the parent's contractrelation entry are deleted before the click itself
            // is handled.
            pView.getModel().deleteEntryData("contractrelation");
        }
    }

}
