/*
 * Drives the order side of a public reimbursement bill form. It shows the order panel and the
 * choose-order button only when the company's meeting-to-trip parameter is on and the
 * reimbursement type is meetting or entertainment. It also keeps expense rows and order rows in
 * step: an order row points at its expense row through ordexpenseentryid, which holds that expense
 * row's primary key. That link drives the order-number backfill on load, the lower limit on
 * expense amounts, the block on invoice import, the cascade delete of order rows and the hyperlink
 * that opens linked orders. Deleting rows is split over two events that pass the deleted row ids
 * through ActionLocalCache.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.dailybiz.DailyReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;

/**
 *  商旅对公单据编辑插件
 *
 */
public class PublicReimBillOrderEdit extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Key under which beforeDeleteRow leaves the primary keys of expense rows about to be deleted,
     * for afterDeleteRow to read once those rows are gone from the model.
     */
    private static final String DELETE_EXPENSE_ENTRY_IDS = "DELETE_EXPENSE_ENTRY_IDS";
    private static final Log logger = LogFactory.getLog(PublicReimBillOrderEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // Item clicks from this toolbar reach beforeItemClick, and hyperlink clicks on both grids
        // reach hyperLinkClick. The null checks let the plugin run on layouts that lack either
        // grid.
        this.addItemClickListeners(new String[]{"advcontoolbarap3"});
        EntryGrid entryEntityControl = (EntryGrid) this.getControl("expenseentryentity");
        if (entryEntityControl != null) {
            entryEntityControl.addHyperClickListener(this);
        }

        EntryGrid orderEntryControl = (EntryGrid) this.getControl("orderentry");
        if (orderEntryControl != null) {
            orderEntryControl.addHyperClickListener(this);
        }

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");

        boolean meettingToTrip=false;
        boolean isMeet=false;



        String reimbursetype=(String) model.getValue("reimbursetype");
        if(company!=null)
        {
            // The parameter is read per company, so with no company set the panel and button stay
            // hidden.
            meettingToTrip=SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(company));
        }
        if("meetting".equals(reimbursetype)||"entertainment".equals(reimbursetype))
        {
            isMeet=true;
        }
        logger.info(String.format("PublicReimBillOrderEdit,meettingToTrip:%1$s,isMeet:%2$s",meettingToTrip,isMeet));
       // The same visibility rule is repeated in propertyChanged under the reimbursetype case, so
       // both places must change together.
       if(meettingToTrip&&isMeet)
       {
           this.getView().setVisible(true, new String[]{"order_advconap","chooseorder"});
       }
       else
       {
           this.getView().setVisible(false, new String[]{"order_advconap","chooseorder"});
       }
       int entryRowCount=model.getEntryRowCount("orderentry");
       AdvContainer invoiceAdvContainer = (AdvContainer)(Object)getView().getControl("order_advconap");
       // The panel opens expanded only when order rows exist. For example, two order rows leave it
       // open and zero rows collapse it.
       if(entryRowCount>0)
       {
           invoiceAdvContainer.setCollapse(false);
       }
       else
       {
           invoiceAdvContainer.setCollapse(true);
       }

        DynamicObjectCollection orderentrys = model.getEntryEntity("orderentry");
        // With no order rows there is nothing to backfill, so the loop over expense rows is
        // skipped.
        if (orderentrys.size() == 0) {return;}
        DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            //为关联了月结订单的分录行回填订单号
            if (entry.getBoolean("isexistmonthly")) {
                // The helper gets all order rows plus this expense row's primary key. Its string
                // is written to ordernum at index i, which addresses the same row in the model.
                String odernumStr = DailyReimCreateOrderEntrysUtil.getAllOrderNumStr(orderentrys, ErCommonUtils.getPk(entry.getPkValue()));
                model.setValue("ordernum", odernumStr, i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so a change to several rows is judged by
        // its first row alone.
        int rowIndex = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();

        switch (propName) {
            case "expenseamount":
                logger.info("PublicReimBillOrderEdit propertyChanged expenseamount");
                Boolean isexistmonthly = (Boolean) model.getValue("isexistmonthly", rowIndex);
                BigDecimal tripbookamount = (BigDecimal) this.getModel().getValue("tripbookamount", rowIndex);
                BigDecimal expenseamount = (BigDecimal) newValue;

                // Rows without a linked monthly order may take any amount. For example, a
                // tripbookamount of 500 and a new expenseamount of 450 fail the check, so the old
                // value is written back and the notice is shown.
                if (isexistmonthly) {
                    if(expenseamount.compareTo(tripbookamount) < 0) {
                        logger.info("PublicReimBillOrderEdit propertyChanged expenseamount ："+expenseamount+",tripbookamount:"+tripbookamount);
                        //如果是关联商旅订单，不让报销金额小于预订金额
                        model.setValue(propName, oldValue, rowIndex);
                        this.getView().showTipNotification(ResManager.loadKDString("已关联商旅订单的费用明细行报销金额不允许小于商旅预订金额。",
                                "PublicReimBillOrderEdit_0", "fi-er-formplugin", new Object[0]));
                        // Returning here skips the fall-through into the visibility refresh below.
                        return;
                    }
                }
                //未拦截时继续刷新订单面板的可见性
            case "reimbursetype":
                //选择报销类型改变后触发
                DynamicObject company = (DynamicObject) model.getValue("company");
                boolean meettingToTrip=false;
                boolean isMeet=false;

                String reimbursetype=(String) model.getValue("reimbursetype");
                if(company!=null)
                {
                    meettingToTrip=SystemParamterUtil.getMeettingToTrip(ErCommonUtils.getPk(company));
                }
                if("meetting".equals(reimbursetype)||"entertainment".equals(reimbursetype))
                {
                    isMeet=true;
                }
                logger.info(String.format("PublicReimBillOrderEdit,meettingToTrip:%1$s,isMeet:%2$s",meettingToTrip,isMeet));
                if(meettingToTrip&&isMeet) {

                    this.getView().setVisible(true, new String[]{"order_advconap", "chooseorder"});
                }
                else
                {
                    this.getView().setVisible(false, new String[]{"order_advconap","chooseorder"});
                }

                break;
            // exchangerate is listed but gets the same handling as any other property, which is no
            // action.
            case "exchangerate":
            default:
                break;
        }


    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "redexpenseimportinvoice":
            case "entryaddinvoice":
            case "mergebyitem":
                IDataModel model = this.getModel();
                // The check uses the grid's current row. If that row is linked to an order, the
                // click is cancelled before the invoice action runs.
                int rowIndex =model.getEntryCurrentRowIndex("expenseentryentity");
                Boolean isexistmonthly = (Boolean) model.getValue("isexistmonthly", rowIndex);
                if(isexistmonthly){
                    //已关联商旅订单的分录行不允许导入发票
                    this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行导入发票操作。",
                            "PublicReimBillOrderEdit_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity".equals(entryName)) {
            IDataModel model = this.getModel();
            // Keys are captured here because the rows are no longer in the model when
            // afterDeleteRow runs.
            int[] rowIndexs = e.getRowIndexs();
            List<Long> deleteIDS = new ArrayList<>(rowIndexs.length);
            for (int rowIndex : rowIndexs) {
                Long id = ErCommonUtils.getPk(model.getEntryRowEntity(entryName,rowIndex));
                deleteIDS.add(id);
            }
            ActionLocalCache.get().put(DELETE_EXPENSE_ENTRY_IDS,deleteIDS);
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if ("expenseentryentity".equals(entryName)) {
            IDataModel model = this.getModel();
            // With the empty default, a delete that has no captured keys removes no order rows but
            // still refreshes the total below.
            List<Long> deleteIds = (List<Long>) ActionLocalCache.get().getDefaultIfNull(DELETE_EXPENSE_ENTRY_IDS,new ArrayList<>());
            if (deleteIds.size()>0) {
                List<Integer> needDeleteRows = new ArrayList<>();
                DynamicObjectCollection orderEntries = model.getEntryEntity("orderentry");
                // Gathers, in ascending order, the index of every order row whose
                // ordexpenseentryid equals a deleted expense row's key, then removes them all in
                // one deleteEntryRows call.
                for (int i = 0; i < orderEntries.size(); i++) {
                    DynamicObject orderEntry = orderEntries.get(i);
                    Long ordexpenseentryid = orderEntry.getLong("ordexpenseentryid");
                    if (deleteIds.contains(ordexpenseentryid)) {
                        needDeleteRows.add(i);
                    }
                }
                model.deleteEntryRows("orderentry",needDeleteRows.stream().mapToInt(Integer::intValue).toArray());
            }
            //更新月度结算合计金额字段
            BigDecimal monthSettleAmount = AmountUtils.getEntryAmount(model,"expenseentryentity","tripbookcuramount");
            model.setValue("monthsettleamount",monthSettleAmount);
        }
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        int rowIndex = e.getRowIndex();
        IDataModel model = this.getModel();
        switch (fieldName) {
            case "ordernum":
                //打开商旅系统单据
                DynamicObject entry = model.getEntryEntity("expenseentryentity").get(rowIndex);
                Long detailid = ErCommonUtils.getPk(entry);
                DynamicObjectCollection orderEntrys = model.getEntryEntity("orderentry");
                for (DynamicObject orderEntry : orderEntrys) {
                    if (detailid == orderEntry.getLong("ordexpenseentryid")) {
                        String ordernum = orderEntry.getString("ordernumber");
                        String orderformid = orderEntry.getString("orderformid");
                        // 查询单据并打开之
                        TripCommonUtil.openOrderBill(ordernum, orderformid,this.getView());
                    }
                }
                break;
            case "oabillnum":
                //打开OA事前申请单
                String oabillnum = (String) model.getValue("oabillnum", rowIndex);
                //日常申请单。出差申请单
                String formNumber = "er_dailyapplybill";
                // A daily apply bill with this bill number is searched first. Only when none
                // exists is the trip request bill searched, and formNumber is switched to match,
                // so the opened form and id come from the same bill type. If neither holds the
                // number, nothing opens.
                DynamicObject applyBill = QueryServiceHelper.queryOne(formNumber, "id", new QFilter[]{new QFilter("billno", "=", oabillnum)});
                if(applyBill == null){
                    applyBill = QueryServiceHelper.queryOne("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "=", oabillnum)});
                    formNumber = "er_tripreqbill";
                }
                if(applyBill != null){
                    ShowPageUtils.openLinkedForm(Long.valueOf(applyBill.getLong("id")), formNumber, this.getView());
                }
                break;
            case "ordernumber":
                //打开商旅系统单据
                DynamicObject orderEntry = model.getEntryRowEntity("orderentry", rowIndex);
                String ordernum = orderEntry.getString("ordernumber");
                String orderformid = orderEntry.getString("orderformid");
                // 查询单据并打开之
                TripCommonUtil.openOrderBill(ordernum,orderformid,this.getView());
                break;
            default:
                break;
        }

    }
}
