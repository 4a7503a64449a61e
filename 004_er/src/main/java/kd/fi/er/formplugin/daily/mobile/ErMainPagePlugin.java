/*
 * Drives a mobile expense home page: it registers click listeners on its tiles and buttons, and
 * click routes each control key to a floating list, form or dialog, mostly through showMobList
 * under the "exp" app id, while three lists are built inline under "cexp". After new data is
 * created it may warm a cached travel login token, then initNotReimburse fills the not-yet-at-bank
 * amount label and hides summary panels whose figures are zero. closedCallBack reruns
 * initNotReimburse for every child close it receives, opens the form chosen in the new-bill
 * dialog, and opens the expense list card after either recording form closes.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.pool.mobile.OpenFormUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

public class ErMainPagePlugin extends AbstractMobFormPlugin {
    private static final Log logger = LogFactory.getLog(ErMainPagePlugin.class);
    private static final String CACHE_TAX_REG_NUM="cacheTaxRegNum";

    /**
     * App id for forms opened by showMobList and by the amount query and expense forms;
     * preOpenForm also uses "exp" as its fallback app id.
     */
    private static final String IR_APP_ID = "exp";

    /**
     * App id for the apply-pay, project-apply and contract lists, which are built inline because
     * showMobList always sets "exp".
     */
    private static final String PUB_APP_ID = "cexp";

    private static final String MBLOCK_PUBLICREIMBURSE = "mblock_publicreimburse";

    private final static String MBLOCK_REIMCTLAPPLY = "mblock_reimctlapply";

    private static final String MBLOCK_DAILYVEHICLEBIL = "mblock_dailyvehiclebil";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key registered here has a case in click; a key added here without a matching case
        // reaches default and does nothing.
        this.addClickListeners("mblock_reimburse", "mblock_loan", "floatbuttonap_new", "mcostrequest", "amt_query", "flex_dailylaon",
                "flex_receivable","imag_help", MBLOCK_PUBLICREIMBURSE, "mblock_repay","expense_record",
                "expense_jcl","expense_wdfy", MBLOCK_REIMCTLAPPLY,"mblock_prepaybill","mblock_applypaybill", "wf_mobile", MBLOCK_DAILYVEHICLEBIL,
                "mblock_applyproject", "mblock_mealbill", "mblock_contract");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ShowInvoiceCloudPageUtil.registCheckback(this);

        //按控制策略显示
        this.getView().setVisible(AmountQueryAndReimburseForMobUtils.isCanShowAmtQuery(), "amt_query");

    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);

        // Only when this supplier's server is enabled, a cache key is built from the prefix, the
        // yyyyMMdd date and the unpadded hour of day (0-23), so the key changes every hour; hour 9
        // appends "9" and hour 14 appends "14".
        if (TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name())){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String dateNowStr = sdf.format(new Date());
            int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            String currentTime = "TTRIPLOGINTOKEN"+dateNowStr+hour;
            TravelNoOneSync.getCacheToken(currentTime);
        }
        // Runs on every newly created page, after the optional token step, so the summary panels
        // are set before first display.
        initNotReimburse();
    }

    /**
     * 打开表单前,修改表单的标识
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();

        // A null app id or "tra" becomes "exp", so the page opens under the expense app; any other
        // app id is kept as is.
        if (formShowParameter.getAppId() == null || formShowParameter.getAppId().equals("tra")){
            formShowParameter.setAppId("exp");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Filled only in the flex_dailylaon case; every other case passes null to showMobList, so
        // no custom params are set.
        Map<String, Object> paraMap = new HashMap<>();
        switch (key){
            case "mblock_reimburse":
                showMobList("er_dailyreimbursebill","er_reimbursebill_moblist",null, null);
                break;
            case  MBLOCK_PUBLICREIMBURSE:
                showMobList("er_publicreimbursebill","er_reimbursebill_moblist",null, null);
                break;
            case "mblock_loan":
                showMobList("er_dailyloanbill","er_dlbill_mobtemplate",null, null);
                break;
            case "mblock_repay":
                showMobList("er_repaymentbill","er_repaybill__mobtemplate",null, null);
                break;
            case "floatbuttonap_new":
                // closedCallBack compares its action id with "er_addNew_dialog_daily" using
                // equalsIgnoreCase, which matches this dialog's form id despite the different
                // letter case.
                FormModel formModel = new FormModel("er_addnew_dialog_daily", ResManager.loadKDString("新增", "ErMainPagePlugin_0", "fi-er-formplugin", new Object[0]), "5", true);
                ShowPageUtils.showPage(formModel, this);
                break;
            case "mcostrequest":
                //费用申请单
                showMobList("er_dailyapplybill","er_dapplybill_mobtemplate",null, null);

                break;
            case "amt_query":
                // This tile is visible only when afterBindData's control-strategy check allows it;
                // unlike the recording forms, no close callback is set here.
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setAppId(IR_APP_ID);
                formShowParameter.setFormId("er_employee_amt_query_mb");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                formShowParameter.setCaption(ResManager.loadKDString("额度查询", "ErMainPagePlugin_1", "fi-er-formplugin", new Object[0]));
                getView().showForm(formShowParameter);
                break;
            case "flex_dailylaon":
                //待报销关联查询
                paraMap.put("tabKey", "noReimburse");
                showMobList("er_dailyloanbill","er_dlbill_mobtemplate",paraMap, ResManager.loadKDString("待报销","ErMainPagePlugin_3","fi-er-formplugin",new Object[0]));
                break;
            case "flex_receivable":
               // Opens the same list as mblock_reimburse, with no tab or caption.
               showMobList("er_dailyreimbursebill","er_reimbursebill_moblist",null, null);
                break;
            case "imag_help":
                Map<String, Object> para = new HashMap<>();
                //表单ID
                para.put("formId", "er_todotips");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);

                // When this modal closes, closedCallBack receives "callBackName", which matches
                // neither branch, so only initNotReimburse runs.
                CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
                showParameter.setCloseCallBack(closeCallBack);
                getView().showForm(showParameter);
                break;
            case "expense_record":
                //记费用
                MobileBillShowParameter mfsp = new MobileBillShowParameter();
                // This action id makes closedCallBack open the expense list card once this form
                // closes.
                mfsp.setCloseCallBack(new CloseCallBack(this, "expense_record"));
                mfsp.setAppId(IR_APP_ID);
                mfsp.setFormId("er_expense_recordbill_mob");
                mfsp.getOpenStyle().setShowType(ShowType.Floating);
                mfsp.setCaption(ResManager.loadKDString("记费用", "ErMainPagePlugin_8", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfsp);
                break;
            case "expense_jcl":
                //记差旅
                MobileBillShowParameter mfspJcl = new MobileBillShowParameter();
                // Shares the expense_record branch in closedCallBack, so closing it also opens the
                // expense list card.
                mfspJcl.setCloseCallBack(new CloseCallBack(this, "expense_jcl"));
                mfspJcl.setAppId(IR_APP_ID);
                mfspJcl.setFormId("er_trip_recordbill_mob");
                mfspJcl.getOpenStyle().setShowType(ShowType.Floating);
                mfspJcl.setCaption(ResManager.loadKDString("记差旅", "ErMainPagePlugin_9", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfspJcl);
                break;
            case "expense_wdfy":
                //我的费用
                MobileFormShowParameter mfspWdfy = new MobileFormShowParameter();
                mfspWdfy.setAppId(IR_APP_ID);
                mfspWdfy.setFormId("er_expense_list_card_mb");
                mfspWdfy.getOpenStyle().setShowType(ShowType.Floating);
                mfspWdfy.setCaption(ResManager.loadKDString("我的费用", "ErMainPagePlugin_10", "fi-er-formplugin", new Object[0]));
                getView().showForm(mfspWdfy);
                break;
            case MBLOCK_REIMCTLAPPLY:
                // 申请额度管控申请单
                showMobList("er_reimctlapplybill", "bos_moblist", null, null);
                break;
            case "mblock_prepaybill":
                // 预付单
                showMobList("er_prepaybill", "bos_moblist", null, null);
                break;
            case "mblock_applypaybill":
                // 申请付款单
                MobileListShowParameter applyPayListParameter = new MobileListShowParameter();
                applyPayListParameter.setBillFormId("er_applypaybill");
                applyPayListParameter.setFormId("bos_moblist");
                applyPayListParameter.getOpenStyle().setShowType(ShowType.Floating);
                applyPayListParameter.setAppId(PUB_APP_ID);
                applyPayListParameter.setHasRight(true);
                this.getView().showForm(applyPayListParameter);
                break;
            case MBLOCK_DAILYVEHICLEBIL:
                // 公务用车申请单
                showMobList("er_dailyvehiclebill", "bos_moblist", null, null);
                break;
            case "wf_mobile":
                String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
                // The URL is the client full context path joined directly to the suffix, with no
                // separator added, and reaches the "er_wfmobilelist_mb" form through customParam.
                String url = clientFullContextPath + suffixUrl;
                Map<String, Object> custom_param = new HashMap<>();
                custom_param.put("url", url);
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("formType", "5");
                paramMap.put("formId", "er_wfmobilelist_mb");
                paramMap.put("customParam", custom_param);
                paramMap.put("needCallBack", Boolean.FALSE);
                paramMap.put("formName", ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin", new Object[0]));
                ShowPageUtils.showPage(paramMap, this);
                break;
            case "mblock_applyproject":
                // 项目申请单
                MobileListShowParameter parameter = new MobileListShowParameter();
                parameter.setBillFormId("er_applyprojectbill");
                parameter.setFormId("bos_moblist");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                parameter.setAppId(PUB_APP_ID);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            case "mblock_mealbill":
                // 用餐申请
                showMobList("er_mealapplication_bill", "bos_moblist", null, null);
                break;
            case "mblock_contract":
                // 合同单
                MobileListShowParameter contractBillListShowParameter = new MobileListShowParameter();
                contractBillListShowParameter.setBillFormId("er_contractbill");
                contractBillListShowParameter.setFormId("bos_moblist");
                contractBillListShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                contractBillListShowParameter.setAppId(PUB_APP_ID);
                contractBillListShowParameter.setHasRight(true);
                this.getView().showForm(contractBillListShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 以floating风格打开列表
     * @param billFormId 业务单据标识
     * @param formId 表单标识
     * @param paraMap 自定义参数
     * @param caption 标题
     */
    private void showMobList(String billFormId, String formId, Map<String,Object> paraMap, String caption) {
        // Every list opened here floats under "exp" with the right flag set; caption and custom
        // params are applied only when non-null, otherwise they are left unset.
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        showParameter.setAppId(IR_APP_ID);
        if( caption != null ){
            showParameter.setCaption(caption);
        }
        if( paraMap != null ){
            showParameter.setCustomParams(paraMap);
        }
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转到"选择报销类型"页面
     * @param rawInvoiceLst
     */
    protected void jumpToSelectPage(List rawInvoiceLst) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("invoiceReimburse", rawInvoiceLst);
        // The raw invoice list is passed through unchanged under "invoiceReimburse", with an empty
        // caption.
        FormModel formModel = new FormModel("er_reimtype_select", "", "5", true, customParam);
        logger.info("打开“选择报销类型”界面");
        ShowPageUtils.showPage(formModel, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        // Runs first for every closed child, whatever the action id, so the summary figures
        // refresh even when no branch below matches.
        initNotReimburse();
        String actionId = e.getActionId();
        if ("er_addNew_dialog_daily".equalsIgnoreCase(actionId)) {
            // With null return data nothing is opened; only the refresh above has run.
            if(e.getReturnData() != null){
                FormModel formModel = (FormModel) e.getReturnData();
                if (formModel == null) {
                    return;
                }
                String formId = formModel.getFormId();
                // An empty form id in the returned model shows a coming-soon message instead of
                // opening a form.
                if (StringUtils.isEmpty(formId)) {
                    this.getView().showMessage(ResManager.loadKDString("敬请期待", "ErMainPagePlugin_4", "fi-er-formplugin", new Object[0]));
                    return;
                }
                //创建单据处理
                FormShowParameter formShowParameter = formModel.getFormShowParameter();
                Map<String, Object> params=formModel.getCustomParam();
                // An "appId" custom param overrides the show parameter's app id; the value must be
                // a String or the cast throws.
                if(params != null && params.get("appId")!= null) {
                    formShowParameter.setAppId((String)params.get("appId"));
                }
                // When the model asks for a callback, its form id becomes the action id, so
                // closing that form also reaches this method and refreshes the figures.
                if (formModel.getCallBack()) {
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
                }
                this.getView().showForm(formShowParameter);
            }
        }else if ("expense_record".equalsIgnoreCase(actionId)||"expense_jcl".equalsIgnoreCase(actionId)){
            // The card's action id "er_expense_list_card_mb11" matches no branch here, so closing
            // it only triggers the refresh.
            OpenFormUtil.openMobileFormPage(this.getView(), ResManager.loadKDString("我的费用","ErMainPagePlugin_10","fi-er-formplugin",new Object[0]), "er_expense_list_card_mb", ShowType.Floating, null, new CloseCallBack(this,"er_expense_list_card_mb11"));
        }

    }

    public void initNotReimburse(){
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());
        // The map must hold a non-null Integer under "tripNotReimburseCount"; otherwise the
        // unboxing cast throws.
        int tripNotReimburseCount = (int) countMap.get("tripNotReimburseCount");
        //待报销
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID); // 待销差金额
        //已经报销未到银行的
        Label labelap_receivablev=(Label) this.getView().getControl("labelap_receivablev");
        // Both amounts must be non-null, as the compareTo calls below would throw on null.
        BigDecimal notArrivedBankAmount =CommonServiceHelper.getReceivableInDailyReimburse(currentUserID);//已处理未到账金额
        // The label is formatted with the base currency of the request's organization.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(Long.valueOf(RequestContext.get().getOrgId()));
        AmountFormatsUtil.setAmountLabel(labelap_receivablev, currency, notArrivedBankAmount);
        // Panels are only ever hidden here, never shown again, so a panel hidden on one refresh
        // stays hidden even if a later refresh finds a nonzero figure.
        if (tripNotReimburseCount == 0) {
            this.getView().setVisible(false, new String[]{"flex_waiting"});
        }
        // compareTo is used instead of equals so any zero scale counts as zero; an amount of 0.00
        // hides flex_oustangding.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().setVisible(false, new String[]{"flex_oustangding"});
        }
        if (notArrivedBankAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().setVisible(false, new String[]{"flex_receivable"});
        }
        // The outer panel is hidden only when all three figures are zero; count 0, amount 0 and
        // receivable 12.50 hide the two empty inner panels but keep this one.
        if (tripNotReimburseCount == 0 && amount.compareTo(BigDecimal.ZERO) == 0 && notArrivedBankAmount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().setVisible(false, new String[]{"flex_notreimburse"});
        }
    }

}
