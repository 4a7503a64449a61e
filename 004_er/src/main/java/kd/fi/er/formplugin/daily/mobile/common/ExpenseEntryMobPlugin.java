/*
 * Runs the expense-detail section of mobile bill pages. It opens a separate detail form to add or
 * edit an expense row, switches rows between normal and delete mode, folds the section open or
 * shut, and recalculates amounts when a detail form closes or a row is deleted. Add-button clicks
 * and entry-row clicks each build a parameter map, with the form id chosen by bill type plus
 * currency, cost company and budget flags. Each map passes through the overridable doParamMap hook
 * before the page opens with a callback. On callback, recalculation branches by bill type, then
 * common page rules and the expense total run.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.ORM;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.TempEncashAmountUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端 费用明细页面 插件
 *
 */
public class ExpenseEntryMobPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(ExpenseEntryMobPlugin.class);
    private static final String LOAN_EXPENSE_FORM = "er_loan_expense_entry";
    private static final String APPLY_EXPENSE_FORM = "er_apply_expense_entry";
    private static final String REIMBURSE_EXPENSE_FORM = "er_reimburse_expense_mb";
    private static final String PREPAY_EXPENSE_FORM = "er_prepay_expense_entry";
    private static final String APPLY_PROJECT_FORM = "er_apply_project_entry";
    /**
     * Action ids that closedCallBack reacts to. The list holds every form id that click and
     * entryRowClick can choose, so closing any of those detail forms triggers recalculation; any
     * other callback is ignored.
     */
    private static final List<String> EXPENSE_FORM = Lists.newArrayList(LOAN_EXPENSE_FORM, APPLY_EXPENSE_FORM,
            REIMBURSE_EXPENSE_FORM, "er_pub_reim_expense_mb", PREPAY_EXPENSE_FORM, APPLY_PROJECT_FORM,
            "er_reimctl_apply_entry");

    /**
     * Keys of the two buttons that open an empty detail form for a new row; click checks
     * membership with contains, so both take the same path.
     */
    private static final List<String> EXPENSE_ADD_BTN = Lists.newArrayList("btn_expense_add", "btn_next_add_expense");

    /**
     * Initial visibility of the expense section; the current state of each page is kept in that
     * page's cache, so toggling on one bill does not affect another.
     */
    private static boolean showExpenseInfo = true;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The delete and done labels toggle delete mode, and btn_add_invoice is registered here
        // too; all of these pass through the company checks at the top of click.
        this.addClickListeners("btn_expense_add", "btn_next_add_expense", "label_expense_delete",
                "label_expense_done", "btn_add_invoice");
        // Both the section header and its arrow toggle the visibility of the expense entry.
        this.addClickListeners("expenseflex", "flex_arow");

        final AbstractGrid expenseGrid = this.getView().getControl("expenseentryentity");
        // Row clicks on the expense entry reach entryRowClick, which opens the detail form in edit
        // mode.
        expenseGrid.addRowClickListener(this);
        BasedataEdit expItem = this.getControl("expenseitem");
        // Every F7 selection on expenseitem is cancelled, so the base data picker never opens from
        // this page.
        expItem.addBeforeF7SelectListener(args -> {
            args.setCancel(true);
        });
    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);

        // Only row 0 is removed, so a new bill holding one default expense row starts with none;
        // if more rows exist, the later ones remain.
        if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
            this.getModel().deleteEntryRow("expenseentryentity", 0);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Refreshes the expense total once data is bound, so a loaded bill shows its sum without
        // any edit.
        CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // These checks run before the clicked key is read, so every registered click, including
        // the delete toggle and the collapse header, is blocked while company is empty.
        if (this.getModel().getValue("company") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ExpenseEntryMobPlugin_0", "fi-er-formplugin",
                    new Object[0]));
            return;
        }

        // Reimbursement-control apply bills do not need a cost company; every other bill type
        // stops here when it is missing.
        if (!ErEntityTypeUtils.isReimCtlApplyBill(this.getView().getEntityId())
                && this.getModel().getValue("costcompany") == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ExpenseEntryMobPlugin_1", "fi-er-formplugin",
                    new Object[0]));
            return;
        }
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();

        if (EXPENSE_ADD_BTN.contains(key)) {

            // Currency is checked here and again in addExpenseByHand, because subclasses can call
            // that method directly.
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (currency == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币", "ExpenseEntryMobPlugin_2", "fi-er-formplugin",
                        new Object[0]));
                return;
            }

            // When no bill type matches, formid stays empty and addExpenseByHand is still called
            // with that empty id.
            String formid = "";
            if (ErEntityTypeUtils.isDailyApplyBill(entityName)) {
                formid = APPLY_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isDailyLoanBill(entityName)) {
                formid = LOAN_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
                formid = REIMBURSE_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                formid = "er_pub_reim_expense_mb";
            } else if (ErEntityTypeUtils.isPrePayBill(entityName)) {
                formid = PREPAY_EXPENSE_FORM;
            } else if (ErEntityTypeUtils.isReimCtlApplyBill(entityName)) {
                formid = "er_reimctl_apply_entry";
            } else if (ErEntityTypeUtils.isApplyProjectBill((entityName))) {
                formid = APPLY_PROJECT_FORM;
            }
            //添加费用明细
            this.addExpenseByHand(formid);


        } else if ("label_expense_delete".equals(key)) {
            // Enters delete mode by swapping the labels and setting mobiledeldoneflag to 1 on
            // every row; doneVisible undoes both steps.
            this.getView().setVisible(false, "label_expense_delete");
            this.getView().setVisible(true, "label_expense_done");
            for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
                this.getModel().setValue("mobiledeldoneflag", 1, rowIndex);
            }
        } else if ("label_expense_done".equals(key)) {
            this.doneVisible();
        } else if (StringUtils.equals("expenseflex", key) || StringUtils.equals("flex_arow", key)) {
            // Each click on the header or arrow inverts this page's cached flag and applies the
            // result.
            String cachedShow = this.getPageCache().get("showExpenseInfo");
            // With no cached value the page starts from the static initial value. Example: the
            // cache is empty, so show is true; it is inverted to false, cached as "false", and the
            // entry is hidden. The next click reads "false" and shows the entry again.
            boolean show = cachedShow == null ? showExpenseInfo : Boolean.parseBoolean(cachedShow);
            show = !show;
            this.getPageCache().put("showExpenseInfo", String.valueOf(show));
            this.getView().setVisible(show, "expenseentryentity");
        }

    }


    /**
     * Opens the detail form for a new row. It passes only bill-level context, and no row index or
     * entryedit flag, which is how this path differs from the edit path in entryRowClick.
     */
    protected void addExpenseByHand(String formid) {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币", "ExpenseEntryMobPlugin_2", "fi-er-formplugin",
                    new Object[0]));
            return;
        }

        Map<String, Object> param = new HashMap<>();
        param.put("iscurrency", this.getModel().getValue("iscurrency"));
        // The currency key is sent as a string here, while entryRowClick sends the raw primary key
        // value.
        param.put("currency", currency.getPkValue().toString());

        DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
        if (costCompany != null) {
            // Cost company is added only when set; the reimbursement-control apply bill may reach
            // here without it.
            param.put("costcompany", ErCommonUtils.getPk(costCompany));
        }
        param.put("isquerybudget", (Boolean) this.getModel().getValue("isquerybudget"));
        // The multi-reimburser flag is sent only for daily reimbursement bills, matching the edit
        // path.
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
            param.put("ismultireimburser", (Boolean) this.getModel().getValue("ismultireimburser"));
        }

        String formName = "";
        // The project apply form gets its own title; every other form id, including an empty one,
        // gets the expense-detail title.
        if (APPLY_PROJECT_FORM.equals(formid)) {
            formName = ResManager.loadKDString("立项明细", "ExpenseEntryMobPlugin_4", "fi-er-formplugin", new Object[0]);
        } else {
            formName = ResManager.loadKDString("费用明细", "ExpenseEntryMobPlugin_3", "fi-er-formplugin", new Object[0]);
        }

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("formType", "6");
        paramMap.put("formId", formid);
        paramMap.put("customParam", param);
        paramMap.put("needCallBack", Boolean.TRUE);
        paramMap.put("formName", formName);
        // The hook runs after every key is set and just before showing, so an override can replace
        // any entry, formId included.
        this.doParamMap(paramMap);
        ShowPageUtils.showPage(paramMap, this);

    }

    /**
     * Leaves delete mode by restoring the delete label and clearing mobiledeldoneflag on all rows.
     * It is called from the done label and before any row is opened for editing.
     */
    private void doneVisible() {
        this.getView().setVisible(true, "label_expense_delete");
        this.getView().setVisible(false, "label_expense_done");
        for (int rowIndex = 0; rowIndex < this.getModel().getEntryRowCount("expenseentryentity"); rowIndex++) {
            this.getModel().setValue("mobiledeldoneflag", 0, rowIndex);
        }
    }


    /**
     * Recalculates bill-level amounts after a detail form closes. Each bill type refreshes the
     * amounts that depend on expense rows, and then page rules and the expense total run for all
     * types.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {

        IDataModel model = this.getModel();
        if (EXPENSE_FORM.contains(event.getActionId())) {
            String entityId = this.getView().getEntityId();
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                // Both daily and public reimbursement bills rerun the full write-off and
                // receive-amount chain in refreshAmount.
                ExpenseEntryMobPlugin.refreshAmount(model, this.getView());
                if (this.getView() instanceof MobileBillView && ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                    //显示或隐藏 冲销单据标签
                    ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(this.getModel(), this.getView(), false);
                }
                //小计冲销金额
                int entryRowCount = this.getModel().getEntryRowCount("writeoffmoney");
                // Re-renders the current-currency write-off amount for each write-off row so the
                // values refreshAmount computed are displayed.
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().updateView("curraccloanamount", i);
                }
                if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    int count = model.getEntryRowCount("expenseentryentity");
                    String billPayerType = (String) model.getValue("billpayertype");
                    // Account entry rows are refilled only when there is exactly one expense row
                    // and the payer type is bos_user.
                    if (count == 1 && StringUtils.equals(billPayerType, "bos_user")) {
                        //赋值收款明细分录
                        PublicBillUtil.refreshAccountEntry(model);
                    }
                    //合同冲销金额合计
                    PublicBillUtil.writeOffContract(model, PublicContractWriteOffFields.getInstance());
                    String writeOffType = (String) model.getValue("writeofftype");
                    // When the write-off type is "1" and contract rows exist, each contract row's
                    // current write-off amount is recomputed from its own contractwriteoff value.
                    if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
                        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
                        for (int i = 0; i < contracts.size(); i++) {
                            PublicBillUtil.refreshContractCurrWriteAmount(model, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                        }
                    }
                    // The contract write-off display is refreshed whether or not the rows above
                    // were recomputed.
                    PublicBillUtil.updateContractWriteoffView(model, this.getView());
                }
                InvoiceUtils.updateAutomapinvoiceEnable(this.getView(), new String[]{"automapinvoice"});
            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
                TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
            } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
                int count = model.getEntryRowCount("accountentry");
                // A prepay bill gets one empty account row if it has none, so the receive-amount
                // refresh below has a row to fill.
                if (count == 0) {
                    model.createNewEntryRow("accountentry");
                }
                TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
                TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
                DynamicObjectCollection expenseList = model.getEntryEntity("expenseentryentity");
                if (expenseList != null && !expenseList.isEmpty()) {
                    // Each row's unpaid amount is reset to its approved current-currency amount.
                    // Example: a row approved at 300 gets expnonpayamount 300.
                    for (int i = 0; i < expenseList.size(); i++) {
                        BigDecimal expeapprovecurramount = expenseList.get(i).getBigDecimal("expeapprovecurramount");
                        model.setValue("expnonpayamount", expeapprovecurramount, i);
                    }
                }
                PublicBillUtil.calPreContractMoney(model, PrePayContractWriteOffFields.getInstance());
                // 合同冲销 功能支持
                String writeOffType = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "er010");
                if ("1".equals(writeOffType) && model.getEntryRowCount("contractentry") > 0) {
                    DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
                    for (int i = 0; i < contracts.size(); i++) {
                        PublicBillUtil.refreshContractCurrWriteAmount(model, contracts.get(i).getBigDecimal("contractwriteoff"), i);
                    }
                }
                PublicBillUtil.updateContractWriteoffView(model, this.getView());
            } else if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                if (this.getModel().getEntryRowCount("expenseentryentity") > 0) {
                    // The header wltype and wlunit are copied from the first expense row only;
                    // nothing is copied when there are no rows.
                    Object newWltype = this.getModel().getValue("entrywltype", 0);
                    Object newWlunit = this.getModel().getValue("entrywlunit", 0);
                    this.getModel().setValue("wltype", newWltype);
                    this.getModel().setValue("wlunit", newWlunit);
                }
            }
            // Runs for every bill type once the action id matched, including types with no branch
            // above.
            CommonViewControlUtil.expensePageRules(model, this.getView());
            CommonViewControlUtil.setExpenseAmount(model, this.getView());
        }
    }

    /**
     * Static so callers outside this plugin can reuse it. It recalculates the write-off entries,
     * offset totals and receive amount for a reimbursement bill and updates the receive-amount
     * label.
     */
    public static void refreshAmount(IDataModel model, IFormView view) {
        // The write-off recalculation sits between beginInit and endInit; the head totals and
        // labels below are set after endInit.
        model.beginInit();
        String writeOffType = (String) model.getValue("writeofftype");
        // Write-off rows are sorted before amounts are written, so the amounts are allocated in
        // the sorted row order.
        WriteOffMoneyUtils.sortWriteOffEntry(view);
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, view);
        // Only original-currency write-off converts each row to current currency. The loan rows
        // use loanexchangerate and writeoffquotetype, and the apply rows use applyexchangerate and
        // writeoffapplyquotetype.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {//原币冲销
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal) model.getValue("accloanamount", i);
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount",
                            "loanexchangerate", "writeoffquotetype", i);
                }
            }
            if (model.getEntryRowCount("writeoffapply") > 0) {
                for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal) model.getValue("reimbursedamount", i);
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount",
                            "applyexchangerate", "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();
        // The order matters: the head offset sum and write-off label come first, then the total
        // offset amount, and the receive amount is refreshed last from those totals.
        OffsetUtils.setHeadSumOffsetAmount(model);
        CommonUtilHelper.setWriteOffAmountLable(model, view);
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, view);
        model.setValue("totaloffsetamount", totalOffsetAmount);
        WriteOffMoneyUtils.refreshReceiveAmount(model, writeOffType, view);

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // Shows the total of receiveamount across account rows in the label, formatted with the
        // bill currency.
        CommonViewControlUtil.setAmountToLabel(model, view, "accountentry", "receiveamount",
                "label_account_amount", currency);


    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the expense entry trigger a recalculation; other entries are
        // ignored.
        if ("expenseentryentity".equalsIgnoreCase(e.getEntryProp().getName())) {
            int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
            // When the last expense row is removed, the whole view is refreshed.
            if (entryRowCount <= 0) {
                this.getView().updateView();
            }
            //计算总金额
            CommonViewControlUtil.setExpenseAmount(this.getModel(), this.getView());
            //计算收款明细金额
            this.refreshEncashedAmount();
        }
    }

    //删除分录或在分录页面返回之后，计算收款明细金额
    protected void refreshEncashedAmount() {
        // Reimbursement bills refresh the receive amount by write-off type; loan and prepay bills
        // refresh both receive and encashed amounts; other bill types change nothing.
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            String writeOffType = (String) this.getModel().getValue("writeofftype");
            WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)
                || ErEntityTypeUtils.isPrePayBill(entityId)) {
            TempEncashAmountUtils.loan_refreshReceiveAmount(this.getModel());
            TempEncashAmountUtils.loan_getEncashedAmount(this.getModel());
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        CardEntry source = (CardEntry) evt.getSource();
        String parentKey = source.getEntryKey();
        // Apply-pay bills never open the detail form from a row click.
        if ("expenseentryentity".equals(parentKey) && ErEntityTypeUtils.isApplyPayBill(this.getView().getEntityId()) == false) {
            // Rows get ids and delete mode is left before the form opens, so the edited row has a
            // non-zero id.
            this.setAndGetSelectedRowEntryId();
            this.doneVisible();

            String entityId = this.getView().getEntityId();

            Map<String, Object> paramMap = new HashMap<>();
            Map<String, Object> param = new HashMap<>();


            String formName = ResManager.loadKDString("费用明细", "ExpenseEntryMobPlugin_3", "fi-er-formplugin", new Object[0]);

            if (ErEntityTypeUtils.isDailyApplyBill(entityId)) {
                paramMap.put("formId", APPLY_EXPENSE_FORM);
            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
                paramMap.put("formId", LOAN_EXPENSE_FORM);
                //如果该费用明细是由 申请单 单据准入，则 无需再弹出申请单列表来选择，直接赋值
                int i = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                String sourceBillId = this.getModel().getValue("sourcebillid", i).toString();

                // An empty string or "0" means the row has no source apply bill; then no
                // sourcebillid or rowindex is passed, and the form behaves as for a manually added
                // row.
                if (!sourceBillId.isEmpty() && !"0".equals(sourceBillId)) {
                    param.put("sourcebillid", sourceBillId);
                    param.put("rowindex", i);
                }
            } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                paramMap.put("formId", REIMBURSE_EXPENSE_FORM);
                param.put("ismultireimburser", (Boolean) this.getModel().getValue("ismultireimburser"));
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                paramMap.put("formId", "er_pub_reim_expense_mb");
            } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
                paramMap.put("formId", PREPAY_EXPENSE_FORM);
            } else if (ErEntityTypeUtils.isReimCtlApplyBill(entityId)) {
                paramMap.put("formId", "er_reimctl_apply_entry");
            } else if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                paramMap.put("formId", APPLY_PROJECT_FORM);
                formName = ResManager.loadKDString("立项明细", "ExpenseEntryMobPlugin_4", "fi-er-formplugin", new Object[0]);
            }

            paramMap.put("formName", formName);
            paramMap.put("formType", "6");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            param.put("currency", currency.getPkValue());

            DynamicObject costCompany = (DynamicObject) this.getModel().getValue("costcompany");
            if (costCompany != null) {
                param.put("costcompany", ErCommonUtils.getPk(costCompany));
            }
            // The clicked row index and entryedit=true are what mark this as an edit of an
            // existing row rather than an add.
            param.put("index", evt.getRow());
            param.put("entryedit", true);
            param.put("iscurrency", this.getModel().getValue("iscurrency"));
            // Bill status is passed so the detail form knows the bill's current state.
            param.put("billstatus", this.getModel().getValue("billstatus"));
            param.put("isquerybudget", (Boolean) this.getModel().getValue("isquerybudget"));
            // 是否是业务单据被联查
            ShowPageUtils.setFormStatusToCustomParam(param, getView());

            paramMap.put("customParam", param);
            paramMap.put("needCallBack", Boolean.TRUE);

            this.doParamMap(paramMap);
            ShowPageUtils.showPage(paramMap, this);

        }
    }

    // 预留的一个差异钩子
    protected void doParamMap(Map<String, Object> paramMap) {

    }

    /**
     * 为没有存id的行设置一个id
     */
    protected void setAndGetSelectedRowEntryId() {
        DynamicObjectCollection expenceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        
        // One id is generated per row up front, whether or not it will be used, so row i can take
        // ids[i].
        long [] ids = ORM.create().genLongIds(getView().getEntityId(), expenceEntry.size());
        for (int i = 0; i < expenceEntry.size(); i++) {
        	
        	DynamicObject entryEntity = expenceEntry.get(i);
            Long entryId = (Long) entryEntity.getPkValue();
            // Only rows whose primary key is still 0 receive the generated id; rows that already
            // have an id keep it.
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }
    }
    
    
}
