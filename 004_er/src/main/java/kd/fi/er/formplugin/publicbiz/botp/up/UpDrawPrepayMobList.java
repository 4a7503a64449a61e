/*
 * Drives a mobile list from which a parent form picks expense bill entries to draw. When created,
 * it reads the parent's applier, payer, companies and existing write-off rows, plus project
 * numbers for public reimbursement bills, and builds one filter on the bill list from them. A
 * search box adds a text condition over bill number, description, payer name and applier name. On
 * confirm, the selected entries must share one payer. The rows then go back to the parent, the
 * parent view is sent the form action, and this form closes.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 手机端上拉单据选择列表插件：按付款对象、申请人等过滤可选分录，确认时校验往来单位一致
 */
public class UpDrawPrepayMobList extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, RowClickEventListener {

    /**
     * Key of the bill list control; the initial filter, the search handler and the confirm check
     * all read it.
     */
    private static final String entry = "billlistap";
    

    private static Log logger = LogFactory.getLog(UpDrawPrepayMobList.class);

    
    @Override
    public void initialize() {
        super.initialize();
        // With no parent view no filter is set, so the list keeps only its own setup.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
           
            DynamicObject applier = (DynamicObject) parentModel.getValue("applier");
            // Entries already present in the parent's write-off rows are excluded by their source
            // entry id, so the same entry cannot be drawn twice.
            List<Long> selectedProjEntryIDs = (List)parentModel.getEntryEntity("writeoffmoney").stream()
            		.map(r -> r.getLong("sourceentryid")).collect(Collectors.toList());
            // Only bills in status G whose entry still has a positive remaining balance are
            // offered.
            QFilter selectedEntryQfilter = new QFilter("expenseentryentity.id", "not in", selectedProjEntryIDs)
            		.and("billstatus", "=", "G").and("expenseentryentity.orgiexpebalanceamount", ">", BigDecimal.ZERO);
            // -- 添加付款对象
            DynamicObject billpayerid = (DynamicObject) parentModel.getValue("billpayerid");
            String billpayertype = (String) parentModel.getValue("billpayertype");
            Set<Long> ids = new HashSet<>();
            // For suppliers and customers, every record sharing the payer's masterid is collected,
            // so a bill matches whichever of those records it used. For example, masterid 7 held
            // by ids 7 and 12 gives the set {7, 12}.
            if (StringUtils.equalsAny(billpayertype,new CharSequence[]{"bd_supplier", "bd_customer"})){
                Long billpayer_masterid = billpayerid!=null ? (Long) billpayerid.get("masterid") : null;
                if (billpayer_masterid!=null){
                    ids = QueryServiceHelper.
                            query(billpayertype, "id", new QFilter[]{new QFilter("masterid", "=", billpayer_masterid)}).
                            stream().
                            filter((dynamicObject) -> {
                                return dynamicObject.get("id") != null;
                            }).
                            map((dynamicObject) -> {
                                return dynamicObject.getLong("id");
                            }).
                            collect(Collectors.toSet());
                }
            } else {
                Long billpayer_id = billpayerid!=null? (Long) billpayerid.get("id") : null;
                ids.add(billpayer_id);
            }
            // When the set is empty, for example a supplier without a masterid, no payer condition
            // is joined.
            if (ids.size() > 0){
                selectedEntryQfilter.and("billpayerid", "in", ids);
            }
         // -- 公共单过滤项目
            if (ErEntityTypeUtils.isPublicReimburseBill(parentView.getEntityId())) {
            	 String detailtype = (String) parentModel.getValue("detailtype");
                 String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                 // Project filtering applies only to project-type details when the standard config
                 // value is "2". Entries must then come from a project application bill whose
                 // number appears among the parent's expense entry project numbers.
                 if ("biztype_project".equals(detailtype) && "2".equals(applyprojectbillRelated)) {
                     selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill");
                     DynamicObjectCollection expenseEntrys =   parentModel.getEntryEntity("expenseentryentity");
                     Set<String> projectNoList = expenseEntrys.stream().map(exp -> {
                         return exp.getString("entryprojectno");
                     }).collect(Collectors.toSet());
                     selectedEntryQfilter.and("expenseentryentity.wbsrcbillno", "in", projectNoList);
                 }
            }
            
           
            QFilter qFilter = PublicUpBillUtil.getPublicUpBillQfilter(ErCommonUtils.getPk(applier),
                    ErCommonUtils.getPk(parentModel.getValue("company")),
                    ErCommonUtils.getPk(parentModel.getValue("costcompany")),"costcompany");
            // -- 添加申请人过滤项
            Optional.ofNullable(qFilter).ifPresent(selectedEntryQfilter::and);
            
            
             
            BillList billList = getControl(entry);
            billList.setFilter(selectedEntryQfilter);
        }
        
    }
    @SuppressWarnings("deprecation")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The keys must match those tested in click; the confirm button is registered as confrim.
        this.addClickListeners("cancel", "confrim", "cardflexpanelap8", entry);


        // Registering this plugin routes search text changes to
        // click(MobileSearchTextChangeEvent).
        MobileSearch mobileSearch = (MobileSearch) this.getView().getControl("mobilesearchap");
        mobileSearch.addMobileSearchTextChangeListener(this);
        this.addClickListeners(new String[]{entry});

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control menuItem = (Control) evt.getSource();
        switch (menuItem.getKey()) {
            case "confrim":
                BillList list = (BillList) this.getControl(entry);
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
        	    IFormView pView = this.getView().getParentView();
                // If the payer check fails, the form stays open with its selection, so the user
                // can choose again.
                if(!checkUnit(evt, list.getSelectedRows())){
                        return;
                }
                getView().returnDataToParent(selectedRows);
                // The rows are returned and the parent view receives the action while this view
                // still exists. Only then does the form close.
                this.getView().sendFormAction(pView);
                this.getView().close();
                break;
            case "cancel":
                this.getView().close();


                break;
        }
    }


    @Override
    public void click(MobileSearchTextChangeEvent mobileSearchTextChangeEvent) {
        String serch = mobileSearchTextChangeEvent.getText();
        BillList billList = (BillList) this.getControl(entry);
        billList.getQueryFilterParameter().getQFilters().removeIf(
            f -> "billno".equals(f.getProperty()) && "like".equals(f.getCP()));
        // A blank term only refreshes, so clearing the box shows the list under its base filter
        // alone.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(serch)) {
            billList.refreshData();
        } else {
            // Each non-blank search adds one OR group to the list's filters; the group of an
            // earlier search is removed first, so only the current term applies.
            billList.getQueryFilterParameter().getQFilters().add(
                new QFilter("billno", "like", "%" + serch + "%")
                    .or(new QFilter("description", "like", "%" + serch + "%"))
                    .or(new QFilter("billpayerid.name", "like", "%" + serch + "%"))
                    .or(new QFilter("applier.name", "like", "%" + serch + "%"))
            );
            billList.refreshData();
        }

    }


    public boolean checkUnit(EventObject evt, ListSelectedRowCollection selectedRows) {
        IFormView view = this.getView();
        // Without a bound entity the list cannot be queried, so confirm is refused.
        String bindEntityId = ((BillList)this.getControl(entry)).getEntityId();
        if (bindEntityId==null) {
            return false;

        }
        if ((selectedRows!=null && !selectedRows.isEmpty())) {
            String selectFieIds = "billpayerid";
            // Several selected rows can carry the same entry key; duplicates are dropped before
            // the query.
            Long[] entityIds = selectedRows.stream()
                    .map((row) -> row.getEntryPrimaryKeyValue())
                    .distinct()
                    .toArray(Long[]::new);

            QFilter entryQfilter = new QFilter("expenseentryentity.id", "in", entityIds);
            DynamicObjectCollection wlunits = QueryServiceHelper.query(
                    bindEntityId, selectFieIds, new QFilter[]{entryQfilter});


            // Passes only when exactly one distinct payer is found. Payers 100 and 100 give a
            // count of 1. Payers 100 and 200 give 2 and show the tip. A query returning no rows
            // gives 0 and also fails.
            boolean isSame = wlunits.stream().map(row -> row.get(0)).distinct().count() == 1;
            if (!isSame) {
	            view.showTipNotification(ResManager.loadKDString("往来单位不一致，请重新选择。", "UpDrawProjOrContMobPlugin_0", "fi-er-formplugin", new Object[0]));
	            return false;
            }

            if (wlunits.size() > 0) {
                // The single payer id is handed to the parent view as its deal unit.
                ErCommonUtils.setDealUnit(view.getParentView(),(Long)wlunits.get(0).get(0));
            }
        }
        // A null or empty selection skips the check and returns true, so confirm then passes that
        // selection to the parent.
        return true;

    }

}
