/*
 * Mobile page for choosing bills to link as contracts on a parent form. initialize filters the
 * billlistap list when the parent is a contract bill, and afterBindData preselects rows already in
 * the parent's contractrelation entry. For the confirm key, beforeClick runs first and clears that
 * entry and the contractsconn field. click then returns the selected rows to the parent, sends the
 * parent's form action and closes the page. Search text changes add or remove a like condition on
 * contractcode.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 移动端关联合同
 */
public class UpDrawConnContractMobPlugin extends AbstractMobFormPlugin implements  MobileSearchTextChangeListener,
        RowClickEventListener {
    /**
     * Key of the list control that the filter, preselection, confirm and search steps all read.
     */
    private static final String entry = "billlistap";//下拉展示列表
    private static Log logger = LogFactory.getLog(UpDrawConnContractMobPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        IFormView parentView = getView().getParentView();
        // Without a parent view no filter is set, and the list keeps its own filtering.
        if (parentView == null) {
            return;
        }
        //获取当前主单标识
        if(ErEntityTypeUtils.isContractBill(parentView.getEntityId())) {
            //过滤申请单类型
            QFilter selectedEntryQfilter = new QFilter("detailtype", "=", "biztype_applybill")
                    //过滤申请单单据状态
                    .and("billstatus", "in", new Object[]{"E", "F"});
            //过滤当前单据人员名录中
            DynamicObject applier = (DynamicObject) parentView.getModel().getValue("applier");
            // A row passes if the parent's applier is among the projectower base-data ids or is
            // the row's applier. This group is ANDed with the type and status conditions.
            QFilter userF = new QFilter("projectower.FBASEDATAID_id", "in", applier.getPkValue())
                    .or("applier", "=", applier.getPkValue());
            selectedEntryQfilter.and(userF);
            BillList billList = (BillList) this.getControl(entry);
            // The filter is applied directly to the list control while the page is initialising.
            billList.setFilter(selectedEntryQfilter);
        }
    }

    /*
    注册监听事件
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // These key strings must match the form's control keys, and beforeClick and click compare
        // against the same spellings.
        this.addClickListeners("cancel","confrim","billlistap");
        MobileSearch mobileSearch = (MobileSearch) getView().getControl("mobilesearchap");
        // Registering this plugin means search text changes arrive in
        // click(MobileSearchTextChangeEvent).
        mobileSearch.addMobileSearchTextChangeListener(this);//添加搜索监听
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList list =(BillList) this.getControl(entry);
        IFormView pView = this.getView().getParentView();
        List<Integer> selectIndex =new ArrayList<>();
        // 已关联的合同分录
        DynamicObjectCollection existConn = pView.getModel().getEntryEntity("contractrelation");
        ListSelectedRowCollection allRows = list.getCurrentListAllRowCollection();
        if (existConn ==null ||allRows == null){
            return;
        }
        // Example: if the entry holds basedatabillno values X and Z, and the loaded rows X, Y and
        // Z have row keys 0, 1 and 2, then rows 0 and 2 are selected.
        List<String> existNos =existConn.stream().map(conn -> (String)conn.get("basedatabillno")).collect(Collectors.toList());
        for (ListSelectedRow row: allRows){
            int index =row.getRowKey();
            String billNo =row.getBillNo();
            if( existNos.contains(billNo)){
                selectIndex.add(index);
            }
        }
        // selectRows takes an int array, so the collected row keys are unboxed.
        int[]  indexes = selectIndex.stream().mapToInt(Integer::valueOf).toArray();// 将List转换为int[]
        list.selectRows(indexes);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt){
        super.beforeClick(evt);
        Control control =(Control) evt.getSource();
        String key =control.getKey();
        //清除原有分录数据
        if (key.equals("confrim")){
            IFormView pView = this.getView().getParentView();//主单视图
            if(pView !=null){
                // This runs before click(), so the entry is already empty when the selected rows
                // are returned to the parent.
                pView.getModel().deleteEntryData("contractrelation");
                logger.info("----清空关联合同分录原有数据----");
                // The contractsconn field on the parent is reset to an empty string together with
                // the entry.
                pView.getModel().setValue("contractsconn","");
            }
        }
    }


    @Override
    public void click(EventObject evt){
        super.click(evt);
        Control menuItem = (Control)evt.getSource();
        String key =menuItem.getKey();
        switch(key){
            case "confrim":
                BillList list =(BillList) this.getControl(entry);
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                IFormView pView = this.getView().getParentView();
                // Only the currently selected rows are handed back. sendFormAction then pushes the
                // parent view's pending changes before this page closes.
                this.getView().returnDataToParent(selectedRows);
                this.getView().sendFormAction(pView);
                this.getView().close();
                break;
            case "cancel":
                // Cancel closes without returning rows, and the parent entry is untouched because
                // beforeClick only clears it on confirm.
                this.getView().close();
                break;
        }
    }

    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String serch = mobileSearchTextChangeEvent.getText();
        BillList billList = (BillList) this.getControl(entry);
        String searchFile ="contractcode";
        // Any earlier contractcode condition is dropped first. Blank search text then only reloads the list.
        billList.getQueryFilterParameter().getQFilters().removeIf(f -> f != null && searchFile.equals(f.getProperty()));
        if (StringUtils.isBlank(serch)) {
            billList.refreshData();
            return;
        } else {
            // Example: the text HT01 adds contractcode like "%HT01%", matching any code that
            // contains HT01. Because of the removeIf above, each new text replaces the previous
            // condition instead of stacking.
            billList.getQueryFilterParameter().getQFilters().add(new QFilter(searchFile, "like", "%" + serch + "%"));
            billList.refreshData();
        }
    }
}
