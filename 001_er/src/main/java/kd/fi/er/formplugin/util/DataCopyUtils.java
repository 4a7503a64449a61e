/*
 * Reworks a bill that has just been copied so that its applicant, organisations, currencies,
 * expense items, receipt rows and amounts fit current master data before the form is shown.
 * handleData is the main entry. It sets origin, revalidates the applicant, checks the cost-bearing
 * organisations and resets the base currency. It then dispatches on the entity type to one copy
 * routine, which recomputes rates and converted amounts, clears disabled or out-of-scope expense
 * items and refreshes receipt rows, and it finally levels approval, balance and receivable amounts
 * inside beginInit/endInit blocks. afterCopyBill is a separate entry that wipes entries which must
 * not be carried over and relinks share rules to expense rows. All state passes through the
 * IDataModel and IFormView arguments; the class itself holds only a logger and constant names.
 */
package kd.fi.er.formplugin.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers only. Every method works on the model and view it is given, so several routines
 * can be chained on one form without shared setup.
 */
public class DataCopyUtils {

    private static final Log logger = LogFactory.getLog(DataCopyUtils.class);
    /**
     * Property name read on expense items, trip types, withholding types and settlement types. On
     * expense items it is read as a string, and "0" means disabled. On trip and withholding types
     * it is filtered as true. On pay modes it is read as a boolean.
     */
    private static final String ENABLE = "enable";
    /**
     * Entries that afterCopyBill wipes from a copied bill. Each name is checked with getProperty
     * first, so a name the bill lacks is skipped and one list serves every bill type.
     */
    private static final String[] needDeleteEntry = {"caspayentry", "clearloanentry", "invoiceentry", "invoiceitementry", "invoiceandexpense",
            "writeoffapply", "writeoffmoney", "withholdingentry", "writeofftriprelate", "sharedetailentry"};

    /**
     * Reads the iscopy custom parameter. A missing value and an explicit false both give false, so
     * callers never receive null.
     */
    public static Boolean isCopyBill(IFormView view) {
        Boolean isCopy = (Boolean) view.getFormShowParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            return true;
        }
        return false;
    }

    /**
     * @param view
     * @return boolean
     * @description: 判断是否是PC端界面
     */
    public static boolean isPCView(IFormView view) {
        // Any view that is not an IMobileView counts as PC, so isPCView and isMobView give
        // opposite answers for every view.
        boolean isPCView = false;
        if (!( view instanceof IMobileView )) {
            isPCView = true;
        }
        return isPCView;
    }

    /**
     * @param view
     * @return boolean
     * @description: 判断是否是移动端界面
     */
    public static boolean isMobView(IFormView view) {
        boolean isMobView = false;
        if (view instanceof IMobileView) {
            isMobView = true;
        }
        return isMobView;
    }

    /**
     * The order of the first steps matters. updateUserInfo may replace the applicant, org, cost
     * department and cost company, and checkCostDept may clear the cost company. The base currency
     * below is then derived from whatever company and cost company remain. A missing company stops
     * the method after the notice, so no bill-specific handling runs and iscopy is not removed.
     */
    public static void handleData(IDataModel model, IFormView view) {
        MainEntityType entityType = model.getDataEntityType();
        String entityId = entityType.getName();
        // 复制单据，设置单据origin字段的类型
        setOriginValue(view);
        // 设置申请人相关信息
        updateUserInfo(model, view);
        // Runs before the currency step. If the cost company is sealed, it is cleared, the branch
        // below is then skipped and the copied base currency is kept.
        checkCostDept(model, view);

        //复制单据，重新设置本位币
        if (model.getValue("company") == null) {
            view.showTipNotification(ResManager.loadKDString("申请人公司或部门信息存在异常, 请联系管理员", "DataCopyUtils_2", "fi-er-business"));
            return;
        }
        // The base currency is recomputed only when a cost company is still set, from the pair of
        // applicant company and cost company.
        if (model.getValue("costcompany") != null) {
            Long newCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"), model.getValue("costcompany"));
            model.setValue("currency", newCurrency);
        }
        // At most one branch runs, chosen by entity type, and no branch matches for other types.
        // Where refreshOffset follows a copy routine, it reads the expense items left after
        // disabled and out-of-scope ones were cleared, so offset flags never come from a removed
        // item.
        if (ErEntityTypeUtils.isTripReqBill(entityId)) {
            logger.info("出差申请单复制 - " + entityId);
            copyReqBill(model, view);
        } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            logger.info("差旅报销单 - " + entityId);
            copyReimburseBill(model, view);
            refreshOffset(model, view);
        } else if (ErEntityTypeUtils.isDailyLoanBill(entityId)) {
            logger.info("借款单复制 - " + entityId);
            copyDailyLoanBill(model, view);
        } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            logger.info("费用报销单复制 - " + entityId);
            // The daily reimbursement routine is wrapped in beginInit/endInit, the same init mode
            // the code elsewhere uses to avoid triggering automatic field assignment. The offset
            // refresh, the tax display and expItemHandle then run outside that block.
            model.beginInit();
            copyDailyReimBill(model, view);
            model.endInit();
            refreshOffset(model, view);
            // 复制后税额显示
            CommonServiceHelper.getDeductibleTaxShowType(model, view);
            expItemHandle(model, view);
        } else if (ErEntityTypeUtils.isDailyApplyBill(entityId)) {
            logger.info("费用申请单复制 - " + entityId);
            copyDailyApplyBill(model, view);
        } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            logger.info("对公费用报销单复制 - " + entityId);
            copyPublicReimburseBill(model, view);
            refreshOffset(model, view);
        } else if (ErEntityTypeUtils.isWithholdingBill(entityId)) {
            logger.info("费用预提单复制 - " + entityId);
            copyWithholdingBill(model, view);
        } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            logger.info("预付单复制- " + entityId);
            copyPrePayBill(model, view);
        }

        logger.info("设置报销单的核销类型");
        // Write-off type and loan check type both receive the same company parameter value. Each
        // is written only if the bill declares that property, so bills without either field are
        // untouched.
        Object company = model.getValue("company");
        if (company != null) {
            IDataEntityProperty writeOffType = model.getProperty("writeofftype");
            IDataEntityProperty loanCheckType = model.getProperty("loanchecktype");
            // The parameter is read for the applicant company's primary key, not for the cost
            // company.
            String typeFlag = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "er010");
            if (writeOffType != null) {
                model.setValue("writeofftype", typeFlag);
            }
            if (loanCheckType != null) {
                model.setValue("loanchecktype", typeFlag);
            }
        }

        //系统参数要求取账户币别时，复制后将单据勾选为多币别
        String isgetaccountcurrency = "0";
        // When the company parameter returns "1", the bill is marked multi-currency so that
        // receipt rows may carry their account currency. Any other value, or a missing company,
        // leaves iscurrency as copied.
        if (model.getValue("company") != null) {
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ( (DynamicObject) model.getValue("company") ).getPkValue());
        }
        if ("1".equals(isgetaccountcurrency)) {
            model.setValue("iscurrency", Boolean.TRUE);
        }

        //复制操作后的抹平数据处理
        if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)
                || ErEntityTypeUtils.isPrePayBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            dailyReimAfterCopyData(model, view, entityId);
        }
        // Trip requests and travel reimbursements share one leveling routine; setTripAmount tells
        // them apart by entity id.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isTripReqBill(entityId)) {
            tripReimAfterCopyData(model, view);
        }
        // Removes the copy flag from the show parameters and re-caches them, so that later reads
        // of iscopy on this form no longer see it.
        view.getFormShowParameter().getCustomParams().remove("iscopy");
        view.cacheFormShowParameter();
    }

    /**
     * 复制对公费用报销单
     *
     * @param model
     * @param view
     */
    private static void copyPublicReimburseBill(IDataModel model, IFormView view) {
        updateExpEntry(model, view);
        expItemHandle(model, view);
        updateAccountEntry(model, view);
        checkProject(model, view);
        //是否显示可抵扣进项税单选框与金额
        CommonServiceHelper.getDeductibleTaxShowType(model, view);
        //清空关联合同分录信息
        model.deleteEntryData("contractentry");
        logger.info("复制的数据不应该包含关联合同分录");

    }

    private static void checkProject(IDataModel model, IFormView view) {
    }

    /**
     * 复制单据，设置单据origin字段的类型
     *
     * @param view
     */
    public static void setOriginValue(IFormView view) {
        IDataModel model = view.getModel();
        if (model.getDataEntity().getDataEntityType().getProperties().get("origin")!=null) {
            if (isMobView(view)) {
                model.setValue("origin", 2);
            } else if (isPCView(view)) {
                model.setValue("origin", 1);
            }
        }
    }

    /**
     * Resets the edit marker, validates the trip type, and for a multi-currency request with a
     * loan recomputes each trip row's rate and converted amount from the kept original amount,
     * summing them into the loan totals. It then clears trip expense items that are disabled or no
     * longer leaf items and recomputes the repayment date. A missing currency or company returns
     * early, which also skips the item cleanup and the repayment date.
     */
    private static void copyReqBill(IDataModel model, IFormView view) {
        model.setValue("editentry", 0);
        // 复制单据时保留原始金额，按最新汇率重算多币种金额
        Boolean isLoan = (Boolean) model.getValue("isloan");
        // A null isloan counts as no loan, so the rate recomputation below is skipped.
        isLoan = isLoan == null ? Boolean.FALSE : isLoan;
        Boolean isCurrncy = (Boolean) model.getValue("iscurrency");
        if (isCurrncy == null) {
            isCurrncy = Boolean.FALSE;
        }
        DynamicObject tripType = (DynamicObject) model.getValue("triptype");
        // A trip type that is no longer enabled, or no longer found, is cleared and the user is
        // asked to choose again. The copy carries on either way.
        if (tripType != null && !checkTripType((Long) tripType.getLong("id"))) {
            model.setValue("triptype", null);
            view.showTipNotification(ResManager.loadKDString("出差类型不可用, 请重新选择", "DataCopyUtils_0", "fi-er-business"));
        }

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            logger.info("公司本位币>>>>>>>>" + currency);
            view.showErrorNotification(ResManager.loadKDString("未设置本位币, 请联系管理员设置公司本位币", "DataCopyUtils_1", "fi-er-business"));
            return;
        }

        // ==申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(ResManager.loadKDString("申请人公司或部门信息存在异常, 请联系管理员", "DataCopyUtils_2",
                    "fi-er-business"));
            logger.info("申请人公司有问题>>>>>>");
            return;
        }
        if (isLoan && isCurrncy) {
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            // ==本位币小数位
            int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
            // Running total of the converted trip amounts. After the loop, loanamount,
            // approveamount and amount are all set to this sum, so the three agree right after
            // copying. For example, trips converted to 300 and 200 give 500 in all three.
            BigDecimal loanAmount = BigDecimal.ZERO;
            // ==费用承担公司
            Object costCompany = model.getValue("costcompany");
            for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
                DynamicObject tripCurrency = (DynamicObject) model.getValue("tripcurrency", rowIndex);
                // ==根据汇率取数逻辑获取汇率和报价方式
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany,
                        tripCurrency.getLong("id"), currency.getLong("id"), model);
                // A missing rate defaults to 1 and a missing quote type to "0". A row whose
                // currency pair has no configured rate is therefore converted at rate 1 rather
                // than failing.
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"),
                        BigDecimal.ONE);
                String tripQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                model.setValue("tripexchangerate", exchangeRate, rowIndex);
                // 行程原币申请金额 triporiamount
                BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount", rowIndex);
                // 按汇率折算后的本位币金额
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount,
                        (BigDecimal) model.getValue("tripexchangerate", rowIndex), currencyPrecision, tripQuoteType);
                loanAmount = loanAmount.add(tripAmount);
                // 行程汇率报价方式
                model.setValue("tripquotetype", tripQuoteType, rowIndex);
                // 行程申请币原币折算后金额 tripamount
                model.setValue("tripamount", tripAmount, rowIndex);
                // 行程本位币申请金额 tripaccappamount
                model.setValue("tripaccappamount", tripAmount, rowIndex);
            }
            // 借款申请币合计金额 loanamount
            model.setValue("loanamount", loanAmount);
            // 申请金额（本位币合计） approveamount
            model.setValue("approveamount", loanAmount);
            // 高级.金额
            model.setValue("amount", loanAmount);
            // 刷新借款账户
            updateAccountEntry(model, view);
        }
        // Collects the 1-based numbers of rows whose item was disabled, each followed by a
        // full-width comma, and the last comma is cut before formatting. Rows 2 and 5 give the
        // buffer "2，5，" and the text "2，5".
        StringBuilder rowReccorder = new StringBuilder();
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");

        // 常用行程的费用项目 && 仅F7的费用项目不在使用范围之内，做清空处理
        Set<Long> validItemIDSet = validateNonLeafExpItem(tripEntry, "tripexpenseitem");
        for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
            // 行程信息中的费用项目
            Object tripexpenseitemOb = model.getValue("tripexpenseitem", rowIndex);
            if (tripexpenseitemOb != null) {
                DynamicObject tripexpenseitem = (DynamicObject) tripexpenseitemOb;
                String enable = tripexpenseitem.getString(ENABLE);
                // A disabled item ("0") is cleared and reported. An enabled item is cleared only
                // when it is not in the leaf set, with no row number recorded.
                if (enable.equals("0")) {
                    model.setValue("tripexpenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1);
                    rowReccorder.append('，');
                } else {
                    if (!validItemIDSet.contains(ErCommonUtils.getPk(tripexpenseitem))) {
                        model.setValue("tripexpenseitem", null, rowIndex);
                    }
                }
            }
        }
        if (rowReccorder.length() != 0) {
            String rows = rowReccorder.toString().substring(0, rowReccorder.lastIndexOf("，"));
            String format = String.format(
                    ResManager.loadKDString("行程信息第%s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_3", "fi-er-business"), rows);
            view.showTipNotification(format);
        }

        //实际还款日期置值
        setRePayDate(model);
    }

    /**
     * Refreshes a copied travel reimbursement. The steps are the trip type check, receipt rows,
     * trip and detail rates for multi-currency bills, and disabled or non-leaf items on the
     * header, trips and details. The details' amounts are re-set to rerun their linked
     * calculations, the three kinds of message are merged into one notice, and the repayment date
     * is reset. A trip holding a monthly-settled detail empties the whole trip entry. A missing
     * currency or company returns before any of the item and message handling.
     */
    private static void copyReimburseBill(IDataModel model, IFormView view) {
        model.setValue("editentry", 0);
        DynamicObject tripType = (DynamicObject) model.getValue("triptype");
        if (tripType != null && !checkTripType((Long) tripType.getLong("id"))) {
            model.setValue("triptype", null);
            view.showTipNotification(ResManager.loadKDString("出差类型不可用, 请重新选择", "DataCopyUtils_0", "fi-er-business"));
        }
        // Receipt rows are refreshed before the currency and company checks, so they get new rates
        // and pay modes even when the method returns early below.
        updateAccountEntry(model, view);

        Boolean isCurrncy = (Boolean) model.getValue("iscurrency");
        if (isCurrncy == null) {
            isCurrncy = Boolean.FALSE;
        }
        // 复制单据时保留原始金额，按最新汇率重算多币种金额
        // ==本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("本位币不存在, 请联系管理员设置本位币", "DataCopyUtils_4", "fi-er-business"));
            return;
        }
        // ==申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(ResManager.loadKDString("申请人公司或部门信息存在异常, 请联系管理员", "DataCopyUtils_2",
                    "fi-er-business"));
            return;
        }
        if (isCurrncy) {
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            // ==费用承担公司
            Object costCompany = model.getValue("costcompany");
            // ==本位币小数精度
            int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
            for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
                DynamicObject trip = tripEntry.get(rowIndex);
                DynamicObject tripCurrency = trip.getDynamicObject("tripcurrency");
                // Only trips whose currency object is not the base currency get a new rate and
                // converted amount. Other trips keep their copied converted amounts, and their
                // details are still scanned below.
                if (tripCurrency != null && tripCurrency != currency) {
                    // ==根据汇率取数逻辑获取汇率和报价方式
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company,
                            costCompany, tripCurrency.getLong("id"), currency.getLong("id"), model);
                    BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                            .defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                    String tripQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                    logger.info(">>>>>行程汇率 " + exchangeRate);
                    model.setValue("tripexchangerate", exchangeRate, rowIndex);
                    // ==原币总金额
                    BigDecimal tripOriAmount = (BigDecimal) model.getValue("triporiamount", rowIndex);
                    BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount,
                            (BigDecimal) model.getValue("tripexchangerate", rowIndex), currencyPrecision, tripQuoteType);
                    model.setValue("tripquotetype", tripQuoteType, rowIndex);
                    model.setValue("tripamount", tripAmount, rowIndex);
                    // tripappamount is set to the same converted value as tripamount here.
                    // tripReimAfterCopyData later recomputes it as the sum of the details'
                    // entryappamount.
                    model.setValue("tripappamount", tripAmount, rowIndex);
                }
                // 刷新行程明细的汇率和报价方式
                boolean isMonthly = false;
                // Set when any detail of this trip has settlement type "2", which the check below
                // treats as monthly settlement.
                DynamicObjectCollection expenseDetail = trip.getDynamicObjectCollection("entryentity");
                for (int expRowIndex = 0; expRowIndex < expenseDetail.size(); expRowIndex++) {
                    DynamicObject expItem = expenseDetail.get(expRowIndex);
                    // 含月结明细的行程不允许复制
                    String setType = expItem.getString("settlementtype");
                    if ("2".equals(setType)) {
                        isMonthly = true;
                        break;
                    }
                    DynamicObject expCurrency = expItem.getDynamicObject("entrycurrency");
                    if (expCurrency != null && expCurrency != currency) {
                        Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company,
                                costCompany, expCurrency.getLong("id"), currency.getLong("id"), model);
                        BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                                .defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                        String detailQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                        // 单据币别/汇率的报价方式
                        model.setValue("detailquotetype", detailQuoteType, expRowIndex, rowIndex);
                        model.setValue("exchangerate", exchangeRate, expRowIndex, rowIndex);
                    }
                }
                if (isMonthly) {
                    view.showTipNotification(ResManager.loadKDString("行程中包含月结,不允许复制", "DataCopyUtils_5", "fi-er-business"));
                    // Clearing the collection and refreshing the view drops every trip, not only
                    // the monthly one. The break then ends the trip loop, and the cleanup loops
                    // below find an empty entry.
                    tripEntry.clear();
                    view.updateView("tripentry");
                    break;
                }
            }
        }

        //复制后的税额处理
        CommonServiceHelper.getDeductibleTaxShowType(model, view);

        // The form id decides the message layout. In the travel grid form, trip-row messages are
        // suppressed and detail messages carry no trip number.
        String formId = view.getFormShowParameter().getFormId();
        StringBuilder rowReccorder = new StringBuilder();
        // 复制单据后的提示信息
        String detailMsgs = "";
        // Message about the header item. Depending on which other messages exist, it may be shown
        // alone, prepended to the detail messages, or left out.
        String headMsgs = "";
        // 基本信息费用项目 && 仅F7的费用项目不在使用范围之内，做清空处理
        Object headexpenseitemOb = model.getValue("headexpenseitem");
        if (headexpenseitemOb != null) {
            DynamicObject headexpenseitem = (DynamicObject) headexpenseitemOb;
            String enable = headexpenseitem.getString(ENABLE);
            if (enable.equals("0")) {
                model.setValue("headexpenseitem", null);
                headMsgs = String.format(
                        ResManager.loadKDString("基本信息存在禁用的费用项目，已清空处理。", "DataCopyUtils_6", "fi-er-business"));
            } else {
                // 仅F7的控制
                DynamicObject item = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", "id",
                        new QFilter[]{new QFilter("id", "in", headexpenseitem.get("id")), new QFilter("isleaf", "=", true)});
                if (item == null) {
                    model.setValue("headexpenseitem", null);
                }
            }
        }
        DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");

        // 记录 明细分录行程的分录索引
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");

        // One set of leaf item ids covers every trip row, which avoids a lookup per row.
        Set<Long> validItemIDSet = validateNonLeafExpItem(tripEntry, "tripexpenseitem");
        for (int rowIndex = 0; rowIndex < tripEntry.size(); rowIndex++) {
            // 行程信息中的费用项目
            Object tripexpenseitemOb = model.getValue("tripexpenseitem", rowIndex);
            if (tripexpenseitemOb != null) {
                DynamicObject tripexpenseitem = (DynamicObject) tripexpenseitemOb;
                String enable = tripexpenseitem.getString(ENABLE);
                if (enable.equals("0")) {
                    model.setValue("tripexpenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1);
                    rowReccorder.append('，');
                } else {
                    if (!validItemIDSet.contains(ErCommonUtils.getPk(tripexpenseitem))) {
                        model.setValue("tripexpenseitem", null, rowIndex);
                    }
                }
            }

            DynamicObjectCollection reimburseDetails = tripEntry.get(rowIndex)
                    .getDynamicObjectCollection("entryentity");
            if (reimburseDetails.size() > 0) {
                // 删除的分录
                List<Integer> needRemoveRows = Lists.newArrayList();
                // 删除的行程动态对象集合
                DynamicObjectCollection needRemoveObs = new DynamicObjectCollection();

                StringBuilder detailReccorder = new StringBuilder();

                // Runs over every detail, including disabled ones. The removals wait until after
                // the loop so that the index j used in setValue still points at the same detail.
                for (int j = 0; j < reimburseDetails.size(); j++) {

                    DynamicObject reimburseDetail = reimburseDetails.get(j);
                    DynamicObject tripItemDO = reimburseDetail.getDynamicObject("expenseitem");
                    if (tripItemDO != null) {
                        // 判断出差费用项目是否禁用
                        String enable = tripItemDO.getString(ENABLE);
                        if (enable.equals("0")) {
                            if (tripEntryIndex == rowIndex) {
                                needRemoveRows.add(j);
                            } else {
                                needRemoveObs.add(reimburseDetail);
                            }

                            detailReccorder.append(j + 1);
                            detailReccorder.append('，');
                        }
                    }

                    // 先改值再还原，触发明细金额的联动计算
                    BigDecimal orientryamount = reimburseDetails.get(j)
                            .getBigDecimal("orientryamount");
                    // For an amount of 200, the model receives 199 and then 200, so the value
                    // changes twice and the linked calculation reruns with the copied amount.
                    model.setValue("orientryamount", orientryamount.subtract(BigDecimal.ONE), j, rowIndex);
                    model.setValue("orientryamount", orientryamount, j, rowIndex);
                }
                // Removal by index is used only for the focused trip; the indexes were gathered in
                // ascending order during the scan.
                if (!needRemoveRows.isEmpty()) {
                    model.deleteEntryRows("entryentity", needRemoveRows.stream().mapToInt(Integer::intValue).toArray());
                }
                // For other trips, the detail objects are removed straight from their collection.
                if (!needRemoveObs.isEmpty()) {
                    reimburseDetails.removeAll(needRemoveObs);
                }

                if (detailReccorder.length() != 0) {
                    String rows = detailReccorder.toString().substring(0,
                            detailReccorder.lastIndexOf("，"));

                    // In the grid form, each trip's message replaces the previous one, so only the
                    // last trip with disabled details is reported. Other forms add one line per
                    // trip with its number, joined by CRLF.
                    if ("er_tripreimbill_grid".equals(formId)) {
                        detailMsgs = String.format(
                                ResManager.loadKDString("第%s行差旅明细存在禁用的差旅项目，已清空处理。", "DataCopyUtils_7",
                                        "fi-er-business"),
                                rows);
                    } else {
                        if (detailMsgs.length() != 0) {
                            detailMsgs = detailMsgs + "\r\n" + String.format(
                                    ResManager.loadKDString("行程信息第%1$s行中第%2$s行差旅明细存在禁用的差旅项目，已清空处理。",
                                            "DataCopyUtils_8", "fi-er-business"),
                                    rowIndex + 1, rows);
                        } else {
                            detailMsgs = detailMsgs + String.format(
                                    ResManager.loadKDString("行程信息第%1$s行中第%2$s行差旅明细存在禁用的差旅项目，已清空处理。",
                                            "DataCopyUtils_8", "fi-er-business"),
                                    rowIndex + 1, rows);
                        }
                    }
                }
            }
        }

        String msgs = "";
        // The trip-row message is built only outside the grid form.
        if (rowReccorder.length() != 0 && !"er_tripreimbill_grid".equals(formId)) {
            String rows = rowReccorder.toString().substring(0, rowReccorder.lastIndexOf("，"));
            msgs = String.format(
                    ResManager.loadKDString("行程信息第%s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_3", "fi-er-business"), rows);
        }

        // Picks one notice from the three messages. Trip only shows the trip message. Details only
        // shows header plus details when a header message exists. Trip and details shows both,
        // without the header. Neither shows the header message if any. For example, header and
        // trip messages without details show only the trip message.
        if ((msgs.length() != 0) && (detailMsgs.length() == 0)) {
            view.showTipNotification(msgs);
        } else if ((msgs.length() == 0) && (detailMsgs.length() != 0)) {
            if (headMsgs.length() != 0) {
                detailMsgs = headMsgs + "\r\n" + detailMsgs;
            }
            view.showTipNotification(detailMsgs);
        } else if ((msgs.length() != 0) && (detailMsgs.length() != 0)) {
            view.showTipNotification(msgs + "\r\n" + detailMsgs);
        } else {
            if (headMsgs.length() != 0) {
                view.showTipNotification(headMsgs);
            }
        }

        //实际还款日期置值
        setRePayDate(model);
    }

    /**
     * The repayment date is recomputed outside init mode. The expense and receipt refresh then run
     * inside one init block.
     */
    private static void copyDailyLoanBill(IDataModel model, IFormView view) {
        // 复制借款单时刷新预计还款日期
        refreshRepaymentDate(model);

        model.beginInit();
        updateExpEntry(model, view);
        updateAccountEntry(model, view);
        model.endInit();
    }

    /**
     * Receipt rows are refreshed before expense rows. handleData already wraps this call in
     * beginInit/endInit.
     */
    private static void copyDailyReimBill(IDataModel model, IFormView view) {
        updateAccountEntry(model, view);
        updateExpEntry(model, view);
    }

    /**
     * Draft bills first have approved, balance and loanable amounts reset from the copied amounts.
     * updateExpEntry then refreshes rates and converted amounts, and clears items.
     */
    private static void copyDailyApplyBill(IDataModel model, IFormView view) {
        //申请单：暂存状态的单据需要调整费用明细金额
        updateApplyBillExpEntry(model, view);
        updateExpEntry(model, view);
    }

    /**
     * Clears a withholding type that is no longer enabled, refreshes its view even when nothing
     * changed, then refreshes expense rows.
     */
    private static void copyWithholdingBill(IDataModel model, IFormView view) {
        DynamicObject withholdingType = (DynamicObject) model.getValue("withholdingtype");
        if (withholdingType != null && !checkWithholdingType((Long) withholdingType.getLong("id"))) {
            model.setValue("withholdingtype", null);
            view.showTipNotification(
                    ResManager.loadKDString("单头存在禁用的预提类型，已清空处理。", "DataCopyUtils_20", "fi-er-business"));
        }
        view.updateView("withholdingtype");
        updateExpEntry(model, view);
        checkProject(model, view);
    }

    /**
     * Item filtering by cost department and company comes last, so it sees only the items that
     * survived the disabled and leaf checks in updateExpEntry.
     */
    private static void copyPrePayBill(IDataModel model, IFormView view) {
        // 1.费用信息
        updateExpEntry(model, view);
        // 2.收款信息
        updateAccountEntry(model, view);
        // 3.过滤费用信息，费用承担信息不合条件的
        updateExepenseItem(model, view);
    }

    // 过滤费用信息，费用承担信息不合条件的
    private static void updateExepenseItem(IDataModel model, IFormView view) {
        // The row index i is used both on this collection and in setValue, so the collection is
        // read from the model's own data entity to keep the two in the same row order.
        DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // Map<Long/*费用承担部门id*/,Map<Long/*费用承担公司id*/,Set<Long/*费用项目id*/>>>
        Map<Long, Map<Long, Set<Long>>> expenseItemMap = new HashMap<>(3);

        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            DynamicObject entryCostDept = row.getDynamicObject("entrycostdept");
            DynamicObject entryCostCompany = row.getDynamicObject("entrycostcompany");
            DynamicObject expenseitem = row.getDynamicObject("expenseitem");
            // An incomplete row cannot be scoped, so its item is cleared rather than left
            // unchecked.
            if (entryCostDept == null || entryCostCompany == null || expenseitem == null) {
                model.setValue("expenseitem", null, i);
                continue;
            }
            // Builds the query for one department and company pair: the related-item filter for
            // prepayment bills combined with the company's base data filter, returning the
            // matching ids.
            BiFunction<Long, Long, Set<Long>> queryFun = (costDeptPk, costCompany) -> {
                QFilter relExpItemsFilter = ExpenseItemServiceHelper.getRelExpItemsFilter("er_prepaybill", costDeptPk);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany);
                relExpItemsFilter.and(baseDataFilter);
                return QueryServiceHelper
                        .query("er_expenseitemedit", "id", new QFilter[]{relExpItemsFilter })
                        .stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            };
            Long costDeptPk = ErCommonUtils.getPk(entryCostDept);
            Long costCompanyPk = ErCommonUtils.getPk(entryCostCompany);
            Set<Long> relExpItems;
            // First time this department is seen: query the pair and start its inner map.
            if (!expenseItemMap.containsKey(costDeptPk)) {
                HashMap<Long, Set<Long>> temp = new HashMap<>();
                relExpItems = queryFun.apply(costDeptPk, costCompanyPk);
                temp.put(costCompanyPk, relExpItems);
                expenseItemMap.put(costDeptPk, temp);
            } else {
                Map<Long, Set<Long>> temp = expenseItemMap.get(costDeptPk);
                relExpItems = temp.get(costCompanyPk);
                // The department is known but this company is new for it, so query once and add
                // the result to the inner map.
                if (relExpItems == null) {
                    relExpItems = queryFun.apply(costDeptPk, costCompanyPk);
                    temp.put(costCompanyPk, relExpItems);
                }
            }

            if (!relExpItems.contains(ErCommonUtils.getPk(expenseitem))) {
                model.setValue("expenseitem", null, i);
            }
        }
    }

    /**
     * 更新申请人信息：公司、部门、电话、岗位、头像
     *
     * @param model 数据模型
     * @param view  上下文
     */
    public static void updateUserInfo(IDataModel model, IFormView view) {
        String telStr = null;
        String deptStr = null;
        String positionStr = null;
        String applierPicUrl = null;
        String nameStr = null;

        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // The applier must be present on the copied bill; its id decides whether the delegation
        // check runs.
        Long applierId = applier.getLong("id");

        Long currentUserID = CommonServiceHelper.getCurrentUserID();

        // 处理委托人：委托关系已不存在时，申请人重置为登录人
        Object keepapplier = ErCommonUtils.getEMParameter(OrgUnitServiceHelper.getRootOrgId(), "keepapplier");
        // Compares the primitive values, because comparing two Long objects with != would compare
        // references.
        if (applierId.longValue() != currentUserID.longValue()) {// 申请人和当前登录人不是同一个
            // === 构建委托关系过滤条件
            QFilter trustReimFilter = new QFilter("trustee", "=", currentUserID);
            trustReimFilter.and(new QFilter("consignor", "=", applierId));
            trustReimFilter.and(new QFilter("enable", "=", true));
            // A delegation counts only if it is enabled and its start and end dates enclose the
            // current moment.
            Date currentDate = new Date();
            trustReimFilter.and(new QFilter("startdate", "<=", currentDate));
            trustReimFilter.and(new QFilter("enddate", ">=", currentDate));
            // === 查询委托关系对象
            DynamicObject trustReim = BusinessDataServiceHelper.loadSingleFromCache("er_entrustreimburse",
                    "consignor.id", new QFilter[]{trustReimFilter});

            // ===查询不到委托关系
            if (trustReim == null && !"copy".equals(keepapplier)) {

                view.showTipNotification(ResManager.loadKDString("委托关系已不存在，已重置单据申请人信息为登录人员的信息。",
                        "DataCopyUtils_9", "fi-er-business"));

                applierId = currentUserID;

                // ===使用currentUserID 填充申请人组织相关的信息
                Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId);
                // ===申请人组织
                DynamicObject org = (DynamicObject) userMap.get("org");
                if (org == null) {
                    view.showTipNotification(ResManager.loadKDString("申请人组织信息异常", "DataCopyUtils_10",
                            "fi-er-business"));
                } else {
                    model.setValue("org", ErCommonUtils.getPk(org));
                }

                // ===申请人
                model.setValue("applier", applierId);
                // 重新设置费用承担部门和费用承担公司
                final Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(
                        Long.valueOf(RequestContext.get().getUserId()));

                final Object costdept = billMap.get("costdept");
                final Object costcompany = billMap.get("costcompany");
                // ===费用承担部门
                model.setValue("costdept", ErCommonUtils.getObjectValue(costdept));
                // ===费用承担公司
                model.setValue("costcompany", ErCommonUtils.getObjectValue(costcompany));
                // 申请人变更后重新初始化收款信息分录
                initAccountEntry(model, view);
            }
            // 处理申请人头像
            if (isPCView(view)) {
                Image applierPic = (Image) view.getControl("applierpic");
                applierPic.setUrl(ErCommonUtils.getUserImageFullPath(applierId));
            } else {
                Control imageap_photo = view.getControl("imageap_photo");
                if (imageap_photo != null) {
                    ((Image) imageap_photo).setUrl(ErCommonUtils.getUserImageFullPath(applierId));
                }
            }
        }

        // 处理申请人基础信息
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(applierId);
        nameStr = ( (OrmLocaleValue) userMap.get("name") ).getLocaleValue();
        telStr = (String) userMap.get("tel");

        // 获取申请人所在组织信息
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            org = (DynamicObject) userMap.get("org");// 申请人组织
            positionStr = (String) userMap.get("applierpositionstr");// 申请人所属岗位
        } else {
            // 如果当前使用的是其他单据的组织信息, 则需要校验是否在组织中包含该岗位
            QFilter filter = new QFilter("user.id", "=", applierId);
            filter.and(new QFilter("org.id", "=", org.getLong("id")));
            DynamicObject userPosition = BusinessDataServiceHelper.loadSingleFromCache("bos_userposition", "org,position",
                    new QFilter[]{filter});
            if (userPosition == null) {
                view.showTipNotification(ResManager.loadKDString("组织信息已变更,申请人公司部门信息已重置",
                        "DataCopyUtils_11", "fi-er-business"));
                org = (DynamicObject) userMap.get("org");
                positionStr = (String) userMap.get("applierpositionstr");
            } else {
                // If reading the position fails, a notice is shown and positionStr stays null; the
                // method carries on.
                try {
                    ILocaleString position = userPosition.getLocaleString("position");
                    positionStr = position.getLocaleValue();
                } catch (Exception e) {
                    view.showTipNotification(ResManager.loadKDString("申请人职位信息不存在,请联系管理员", "DataCopyUtils_12",
                            "fi-er-business"));
                }
            }
        }

        // 申请人组织不存在时不再设置申请人信息
        if (org == null) {// 申请人组织不存在
            view.showTipNotification(ResManager.loadKDString("找不到人员部门信息!!", "DataCopyUtils_13", "fi-er-business"));
            return;
        }
        logger.info("model中的org：" + ErCommonUtils.getPk(model.getValue("org")) + ",setvalue的org："
                + ErCommonUtils.getPk(org));

        // 申请人组织
        model.setValue("org", ErCommonUtils.getPk(org));

        // 以初始化方式设置公司等信息，避免触发申请人组织引起的公司部门自动赋值
        model.beginInit();

        deptStr = org.getString("name");// 申请人部门名称
        Long deptId = org.getLong("id");// 申请人部门id

        // 申请人部门所在的公司
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(deptId);
        // The company is overwritten only when a nonzero id is found for the department; otherwise
        // the copied company stays.
        if (companyId != null && companyId != 0) {
            model.setValue("company", companyId);
        }
        model.setValue("tel", telStr);// 申请人电话
        model.setValue("applierpositionstr", positionStr);// 申请人岗位

        model.endInit();

        // Only the phone field is refreshed in the view here; the applicant details shown as text
        // go through the labels below.
        view.updateView("tel");

        // 初始化UI控件值：申请人部门，申请人电话，申请人岗位，申请人姓名
        if (isPCView(view)) {// PC
            lableSetting(view, "orgv", deptStr);// 申请人部门
            lableSetting(view, "telv", telStr);// 申请人电话
            lableSetting(view, "applierv", nameStr);// 申请人姓名
            lableSetting(view, "applierpositionv", positionStr);// 申请人岗位
        } else {// 移动
            lableSetting(view, "lb_org", deptStr);// 申请人部门
            // 需要更新label
            if (ErEntityTypeUtils.isTripReqBill(view.getEntityId())
                    || ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                lableSetting(view, "label_appiler", nameStr);// 申请人姓名
            } else {
                lableSetting(view, "lb_name", nameStr);// 申请人姓名
            }
        }
    }

    /**
     * Sets text only when the control exists and is a Label. Missing controls and other control
     * types are ignored, so one caller can cover forms that lack some labels.
     */
    private static void lableSetting(IFormView view, String controlName, String controlValue) {
        Control control = view.getControl(controlName);
        if (control instanceof Label) {
            ( (Label) control ).setText(controlValue);
        }
    }

    /**
     * 检查费用承担公司和费用承担部门是否被冻结
     *
     * @param model
     * @param view
     */
    private static void checkCostDept(IDataModel model, IFormView view) {
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if (costCompany != null) {
            if (!checkOrg((Long) costCompany.getLong("id"))) {
                model.setValue("costcompany", null);
                model.setValue("costdept", null);
                view.showTipNotification(ResManager.loadKDString("费用承担公司已被封存, 请重新选择。",
                        "DataCopyUtils_14", "fi-er-business"));
            } else {
                DynamicObject costDept = (DynamicObject) model.getValue("costdept");
                if (costDept != null) {
                    if (!checkOrg((Long) costDept.getLong("id"))) {
                        model.setValue("costdept", null);
                        view.showTipNotification(
                                ResManager.loadKDString("费用承担部门已被封存, 请重新选择。", "DataCopyUtils_15",
                                        "fi-er-business"));
                    }
                }
            }
        }
    }

    /**
     * 校验组织是否被冻结、封存
     *
     * @param orgId
     * @return
     */
    public static Boolean checkOrg(Long orgId) {
        QFilter freeze = new QFilter("isfreeze", "=", true);
        QFilter orgFilter = new QFilter("org.id", "=", orgId);
        QFilter viewType = new QFilter("view.id", "=", 1);
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "id",
                new QFilter[]{freeze, orgFilter, viewType});
        if (org != null) {
            return false;
        }
        return true;
    }

    /**
     * True only when a trip type with this id is found and is enabled; a deleted type gives false
     * as well.
     */
    public static Boolean checkTripType(Long triptypeid) {
        QFilter tripTypeFilter = new QFilter("id", "=", triptypeid);
        tripTypeFilter.and(new QFilter(ENABLE, "=", true));
        DynamicObject tripType = BusinessDataServiceHelper.loadSingleFromCache("er_triptype", "id",
                new QFilter[]{tripTypeFilter});
        if (tripType != null) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as checkTripType, for withholding types.
     */
    public static Boolean checkWithholdingType(Long withholdingtypeid) {
        QFilter qFilter = new QFilter("id", "=", withholdingtypeid);
        qFilter.and(new QFilter(ENABLE, "=", Boolean.TRUE));
        DynamicObject withholdingType = BusinessDataServiceHelper.loadSingleFromCache("er_withholdingtype",
                "id", new QFilter[]{qFilter});
        if (withholdingType != null) {
            return true;
        }
        return false;
    }

    // 费用项目处理：按系统参数清空不适用于当前单据类型的费用项目
    public static void expItemHandle(IDataModel model, IFormView view) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }
        Object isShowParentBillExpItem = ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company),
                "isshowparentbillexpitem");
        DynamicObjectCollection expEntry = model.getEntryEntity("expenseentryentity");
        // 记录每条分录对应的费用项目行号
        Map<DynamicObject, Set<Integer>> recorderOfExpItem = new HashMap<>();
        Set<Long> expenseItemSet = new HashSet<>();
        for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
            Object expenseItem = model.getValue("expenseitem", rowIndex);
            if (expenseItem != null) {
                DynamicObject expenseItemId = (DynamicObject) expenseItem;
                // The item ids are collected separately so that the related-item lookup is a
                // single call for the whole entry.
                expenseItemSet.add((Long) expenseItemId.getPkValue());
                Set<Integer> indexes;
                if (recorderOfExpItem.containsKey(expenseItemId)) {
                    indexes = recorderOfExpItem.get(expenseItemId);
                } else {
                    indexes = new HashSet<>();
                }
                indexes.add(rowIndex);
                recorderOfExpItem.put(expenseItemId, indexes);
            }
        }
        // With no items there is nothing to check, so the related-item lookup is skipped.
        if (recorderOfExpItem.size() == 0) {
            return;
        }
        // 系统参数开启时，清空不在单据类型关联范围内的费用项目
        if (Objects.nonNull(isShowParentBillExpItem) && StringUtils.equalsIgnoreCase("1",
                isShowParentBillExpItem.toString())) {
            List<Long> relatedExpenseItemByBillType = CommonServiceHelper.getRelatedExpenseItemForBillType(
                    view.getEntityId(), expenseItemSet);
            // Row indexes are gathered into a set before clearing, so each row is written once.
            recorderOfExpItem.entrySet().stream()
                    .filter(e -> !relatedExpenseItemByBillType.contains(ErCommonUtils.getPk(e.getKey())))
                    .flatMap(e -> e.getValue().stream()).collect(Collectors.toSet())
                    .forEach(r -> {
                        model.setValue("expenseitem", null, r);
                    });
        }
    }

    /**
     * For each expense row, the amount is rewritten to rerun its linked calculations. Rows in a
     * foreign currency get a fresh rate, quote type and converted amount, and the approved amounts
     * copy the original and converted values. Disabled items are cleared and reported;
     * out-of-scope items are cleared silently except on special reimbursement types. Loan bills
     * check scope per row through validateExpItem, and other bills use one leaf set for the whole
     * entry. A missing currency or company stops with a notice.
     */
    private static void updateExpEntry(IDataModel model, IFormView view) {
        // ==本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("未设置本位币, 请联系管理员设置本位币", "DataCopyUtils_16",
                    "fi-er-business"));
            return;
        }
        // 不管是不是多币别都需要更新汇率
        // ==申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            view.showTipNotification(ResManager.loadKDString("申请人公司或部门信息存在异常, 请联系管理员", "DataCopyUtils_2",
                    "fi-er-business"));
            return;
        }
        DynamicObjectCollection expEntry = model.getEntryEntity("expenseentryentity");
        // 删除费用项目行号集合
        StringBuilder rowReccorder = new StringBuilder();
        // 分录key行号 value-分录对应的费用项目的id集合
        Map<Integer, Set<Long>> validItemMap = new HashMap(0);
        Set<Long> validItemIDSet = null;
        if (!ErEntityTypeUtils.isDailyLoanBill(view.getEntityId())) {
            validItemIDSet = validateNonLeafExpItem(expEntry, "expenseitem");
        } else {
            // 借款单按每一个费用分录行校验费用项目
            validItemMap = validateExpItem(model, expEntry, "expenseitem");
        }

        // ==本位币小数精度
        int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
        for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
            BigDecimal expAmount = (BigDecimal) model.getValue("expenseamount", rowIndex);
            expAmount = expAmount == null ? BigDecimal.ZERO : expAmount;
            // Writes zero and then the original value so the model sees a change even though the
            // amount is unchanged; a null amount becomes zero.
            model.setValue("expenseamount", BigDecimal.ZERO, rowIndex);
            model.setValue("expenseamount", expAmount, rowIndex);

            DynamicObject entrycurrency = (DynamicObject) model.getValue("entrycurrency", rowIndex);
            // Base-currency rows keep their copied rate and converted amounts.
            if (entrycurrency != null && currency != entrycurrency) {
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(company,
                        model.getValue("costcompany"), entrycurrency.getLong("id"), currency.getLong("id"), model);
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                        .defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                String expQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");

                model.setValue("expquotetype", expQuoteType, rowIndex);
                model.setValue("exchangerate", exchangeRate, rowIndex);

                // The converted amount uses the rate just written, read back from the model, with
                // the quote type from the lookup.
                BigDecimal expOrrAmount = AmountUtils.getCurrencyAmount(expAmount,
                        (BigDecimal) model.getValue("exchangerate", rowIndex), currencyPrecision, expQuoteType);
                model.setValue("currexpenseamount", expOrrAmount, rowIndex);

                // 复制单据时保留原始金额
                model.setValue("expeapproveamount", expAmount, rowIndex);
                model.setValue("expeapprovecurramount", expOrrAmount, rowIndex);
            }
            Object expenseItem = model.getValue("expenseitem", rowIndex);
            if (expenseItem != null) {
                DynamicObject expenseItemId = (DynamicObject) expenseItem;
                String enable = expenseItemId.getString(ENABLE);
                if (enable.equals("0")) {
                    model.setValue("expenseitem", null, rowIndex);
                    rowReccorder.append(rowIndex + 1);
                    rowReccorder.append("，");
                } else {
                    // For a loan bill the scope set is swapped for this row's own set, taken from
                    // the department and use-org filters. A null set skips the scope check.
                    if (ErEntityTypeUtils.isDailyLoanBill(view.getEntityId())) {
                        validItemIDSet = validItemMap.get(rowIndex);
                    }
                    if (validItemIDSet != null) {
                        if (!validItemIDSet.contains(ErCommonUtils.getPk(expenseItem))) {
                            // 特殊报销类型的单据不清空费用项目
                            if (!specialBill(model)) {
                                model.setValue("expenseitem", null, rowIndex);
                            }
                        }
                    }
                }
            }
        }
        // Rows 1 and 3 give "1，3", and the entry name makes the message read differently on
        // prepayment, loan and other bills.
        if (rowReccorder.length() != 0) {
            String rows = rowReccorder.toString().substring(0, rowReccorder.lastIndexOf("，"));
            // 分录名称：预付单为预付信息，借款单为借款明细，否则为费用明细
            String entryName = getEntryName(model.getDataEntityType().getName());
            String format = String.format(ResManager.loadKDString("%1$s第%2$s行存在禁用的费用项目，已清空处理。", "DataCopyUtils_17",
                    "fi-er-business"), entryName, rows);
            view.showTipNotification(format);
        }
        view.updateView("expenseentryentity");
    }

    /**
     * 按分录行校验费用项目的适用范围，返回每行仍然可用的费用项目id集合
     *
     * @param model
     * @param entry
     * @param itemPropName
     * @return Map<Integer, Set < Long>> 分录行号对应的可用费用项目id集合
     */
    private static Map<Integer, Set<Long>> validateExpItem(IDataModel model, DynamicObjectCollection entry, String itemPropName) {
        Set<Long> expenseItemIdSet = entry.stream().filter(row -> row.getDynamicObject(itemPropName) != null).map(
                row -> row.getDynamicObject(itemPropName).getLong("id")).collect(Collectors.toSet());
        QFilter validateFilter = new QFilter("isleaf", "=", true);

        validateFilter.and("id", "in", expenseItemIdSet);

        // 过滤没有适用"借款单"的费用项目
        validateFilter.and(ExpenseItemServiceHelper.getRelBillFilter("er_dailyloanbill"));
        // 上游单据的费用项目同样视为可用
        List<Long> upBillItem = ExpenseItemServiceHelper.getUpBillExpItemId(model.getDataEntity(true));
        validateFilter.or("id", "in", upBillItem);

        // 按分录取费用承担部门和使用组织
        String entryName = entry.getDynamicObjectType().getName();

        Map<Integer, Set<Long>> expItemIds = new HashMap<>(entry.size());

        for (int rowIndex = 0; rowIndex < entry.size(); rowIndex++) {
            DynamicObject dyn = entry.get(rowIndex);

            Long deptId = 0L;
            Long useId = 0L;

            // The mapping is keyed by the entry type name: item1 is the cost department property
            // and item2 the use-org property.
            ThreeTuple<String, String, String> tuple = ErCostCenterUtil.COSTDEPT_COSTCENTER_MAP.get(entryName);
            if (tuple != null) {
                String deptProp = tuple.item1;
                String userProp = tuple.item2;
                // A row with no department or use org uses 0 for that id.
                deptId = dyn.getDynamicObject(deptProp) != null ? (Long) dyn.getDynamicObject(deptProp).getPkValue()
                        : Long.valueOf("0");
                useId = dyn.getDynamicObject(userProp) != null ? (Long) dyn.getDynamicObject(userProp).getPkValue()
                        : Long.valueOf("0");
            }

            QFilter deptFilter = ExpenseItemServiceHelper.getRelDeptFilter(deptId);
            QFilter userFilter = ExpenseItemServiceHelper.getUseOrgFilter(useId);
            deptFilter.and(userFilter);
            // The combined filter for this row is passed as a single QFilter.
            Map<Object, DynamicObject> entryItemMap = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id",
                    new QFilter[]{deptFilter.and(validateFilter)});
            expItemIds.put(rowIndex,
                    entryItemMap.entrySet().stream().map(item -> (Long) item.getKey()).collect(Collectors.toSet()));
        }
        return expItemIds;
    }

    /**
     * True when the bill has reimbursetype and its value is neither "expense" nor "asset", which
     * includes a null value. Bills without the property are never special.
     */
    private static boolean specialBill(IDataModel model) {
        if (model.getProperty("reimbursetype") != null) {
            Object reimbursetype = model.getValue("reimbursetype");
            if (!( "expense".equals(reimbursetype) || "asset".equals(reimbursetype) )) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the entry label for the disabled-item message: prepayment and loan bills have their
     * own names, and every other bill uses the expense detail name.
     */
    private static String getEntryName(String billType) {
        if (ErEntityTypeUtils.isPrePayBill(billType)) {
            return ResManager.loadKDString("预付信息", "DataCopyUtils_21", "fi-er-business");
        }

        if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
            return ResManager.loadKDString("借款明细", "DataCopyUtils_22", "fi-er-business");
        }
        return ResManager.loadKDString("费用明细", "DataCopyUtils_23", "fi-er-business");
    }

    /**
     * @description: 更新收款信息，获取最新的汇率、汇率报价方式，替换已不可用的收款方式；本位币+公司
     */
    private static void updateAccountEntry(IDataModel model, IFormView view) {
        // ==申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        Long companyId = company == null ? OrgUnitServiceHelper.getRootOrgId() : company.getLong("id");
        // ==本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        if (currency == null) {
            view.showTipNotification(ResManager.loadKDString("本位币不存在, 请联系管理员设置本位币 !!",
                    "DataCopyUtils_18", "fi-er-business"));
            return;
        }
        DynamicObjectCollection accEntryEntity = model.getEntryEntity("accountentry");
        // 更新收款信息，获取最新的汇率和汇率报价方式
        for (int rowIndex = 0; rowIndex < accEntryEntity.size(); rowIndex++) {
            DynamicObject accEntryCurrency = (DynamicObject) model.getValue("accountcurrency", rowIndex);
            if (accEntryCurrency != null && currency != accEntryCurrency) {
                Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateFromSysParams(companyId,
                        model.getValue("costcompany"), accEntryCurrency.getLong("id"), currency.getLong("id"), model);
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                        .defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
                String accQuoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                model.setValue("accquotetype", accQuoteType, rowIndex);
                model.setValue("accexchangerate", exchangeRate, rowIndex);
            }

            DynamicObject paymode = (DynamicObject) model.getValue("paymode", rowIndex);
            if (paymode != null) {
                // Reloads only the enable field of the pay mode, which is all the check needs.
                paymode = BusinessDataServiceHelper.loadSingleFromCache(paymode.getPkValue(), "bd_settlementtype", ENABLE);
                if (paymode == null || !paymode.getBoolean(ENABLE)) {
                    paymode = PayeeServiceHelper.getDefaultPayMode();
                    model.setValue("paymode", paymode, rowIndex);
                }
            }
        }
    }

    /**
     * @description: 申请人变更时，重新初始化收款信息分录并带入申请人的默认账户
     */
    private static void initAccountEntry(IDataModel model, IFormView view) {

        String formId = view.getFormShowParameter().getFormId();
        // 是否出差申请单->借款申请
        Boolean isLoan = Boolean.FALSE;
        if (ErEntityTypeUtils.isTripReqBill(formId)) {
            isLoan = (Boolean) model.getValue("isloan");
            if (isLoan == null) {
                isLoan = Boolean.FALSE;
            }
        }
        if (isLoan || ErEntityTypeUtils.isTripReimburseBill(formId)
                || ErEntityTypeUtils.isDailyReimburseBill(formId)
                || ErEntityTypeUtils.isDailyLoanBill(formId)) {
            model.deleteEntryData("accountentry");// 删除分录

            // 重新设置默认行，带入申请人的默认账户信息
            DynamicObject applier = (DynamicObject) model.getValue("applier");// 应该从model中取申请人（reset后的申请人）
            Long applierId = applier.getLong("id");
            if (applierId == null || applierId == 0) {
                applierId = Long.valueOf(RequestContext.get().getUserId());
            }
            DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(applierId);
            // 新增行数据
            final int rowIndex = model.createNewEntryRow("accountentry");
            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        }
    }

    /**
     * Collects the distinct item ids from the rows and returns those that are leaf items, in one
     * cached load. Callers treat any item missing from the result as out of scope.
     */
    private static Set<Long> validateNonLeafExpItem(DynamicObjectCollection entry, String entryNumber) {
        Set<Long> expenseItemIdSet = entry.stream().filter(row -> row.getDynamicObject(entryNumber) != null).map(
                row -> row.getDynamicObject(entryNumber).getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> expItemMap = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("id", "in", expenseItemIdSet), new QFilter("isleaf", "=", true)});
        return expItemMap.entrySet().stream().map(item -> (Long) item.getKey()).collect(Collectors.toSet());
    }

    //实际还款日期置值
    private static void setRePayDate(IDataModel model) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        Date baseDate = (Date) model.getValue("bizdate");
        //复制获得时间为空，直接返回，不置值
        if (baseDate == null) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(baseDate);
        if (SystemParamterUtil.getRepaymentDateBase(companyId.longValue()) == 1) {
            Date payDate = (Date) model.getValue("head_paydate");
            if (payDate != null) {
                calendar.setTime(payDate);
            }
        }
        calendar.add(Calendar.MONTH, SystemParamterUtil.getExpectedRepaymentDate(companyId));
        model.setValue("repaymentdate", calendar.getTime());
    }

    /**
     * For draft bills, the approved, balance and loanable amounts are set from each row's
     * requested and converted amounts. The header totals are set to the sum of the converted
     * amounts, so rows converted to 100 and 50 give 150 in every header total. All writes happen
     * in init mode and the entry view is refreshed afterwards.
     */
    private static void updateApplyBillExpEntry(IDataModel model, IFormView view) {
        // 暂存状态的单据：按申请金额重置审批、余额、可借款等金额
        if (StringUtils.equalsIgnoreCase("A", model.getValue("billStatus").toString())) {
            DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
            if (expenseEntry != null && expenseEntry.size() > 0) {
                model.beginInit();
                BigDecimal balanceamount = BigDecimal.ZERO;
                for (int i = 0; i < expenseEntry.size(); i++) {
                    DynamicObject expnese = expenseEntry.get(i);
                    BigDecimal entryApplyAmount = expnese.getBigDecimal("expenseamount");
                    BigDecimal entryApplyCurrAmount = expnese.getBigDecimal("currexpenseamount");

                    model.setValue("expeapproveamount", entryApplyAmount, i);
                    model.setValue("expeapprovecurramount", entryApplyCurrAmount, i);
                    model.setValue("orgiexpebalanceamount", entryApplyAmount, i);
                    model.setValue("expebalanceamount", entryApplyCurrAmount, i);
                    model.setValue("canloanamount", entryApplyAmount, i);
                    model.setValue("canloancurramount", entryApplyCurrAmount, i);
                    balanceamount = balanceamount.add(entryApplyCurrAmount);
                }
                model.setValue("applyamount", balanceamount);// 申请金额
                model.setValue("approveamount", balanceamount);// 报销金额
                model.setValue("balanceamount", balanceamount);// 扣款金额
                model.setValue("billcanloanamount", balanceamount);// 单据可借款余额
                // cancontractamount exists only on some apply bills, so it is written only when
                // declared.
                if (model.getProperty("cancontractamount") != null) {// 单据可用合同预算
                    model.setValue("cancontractamount", balanceamount);
                }
                model.endInit();
                view.updateView("expenseentryentity");
            }
        }
    }

    /**
     * Levels expense and receipt amounts in init mode, then refreshes their views. For
     * er_dailyreimbursebill it also sets payamount to the sum of the rows' approved converted
     * amounts, shows it on the PC or mobile label and rewrites origin.
     */
    private static void dailyReimAfterCopyData(IDataModel model, IFormView view, String entityId) {
        model.beginInit();
        setExpenseAmount(model, entityId);
        setReceiveAmount(model);
        model.endInit();
        view.updateView("expenseentryentity");
        view.updateView("accountentry");
        view.updateView("approveamount");
        if (StringUtils.equals("er_dailyreimbursebill", entityId)) {
            model.setValue("payamount",
                    AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount"));
            WriteOffMoneyUtils.showPayAmount(model,
                    isPCView(view) ? (Label) view.getControl("totalencashamountlabel")
                            : (Label) view.getControl("label_account_amount"));
            if (view instanceof IMobileView) {
                model.setValue("origin", 2);
            } else {
                model.setValue("origin", 1);
            }
        }
    }

    /**
     * Levels trip and receipt amounts in init mode and refreshes their views. On mobile, the next
     * control is hidden when any trip row exists.
     */
    private static void tripReimAfterCopyData(IDataModel model, IFormView view) {
        model.beginInit();
        setTripAmount(model, view);
        setReceiveAmount(model);
        model.endInit();
        view.updateView("tripentry");
        view.updateView("encashamount");
        view.updateView("accountentry");
        if (isMobView(view)) {
            int entryRowCount = model.getEntryRowCount("tripentry");
            if (entryRowCount > 0) {
                view.setVisible(false, "next");
            }
        }
    }

    private static void refreshRepaymentDate(IDataModel model) {
        model.setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(model));
    }

    /**
     * For each row, the approved amounts equal the requested amounts and the unit price is
     * recomputed. The balance amounts are reset too, except on daily and public reimbursements.
     * approveamount becomes the sum of the rows' approved converted amounts. An empty entry still
     * sets approveamount, to the entry sum.
     */
    private static void setExpenseAmount(IDataModel model, String entityId) {
        // 根据币别及汇率重新设置本币相关信息
        DynamicObjectCollection expenseEntry = model.getEntryEntity("expenseentryentity");
        if (expenseEntry != null && !expenseEntry.isEmpty()) {
            for (int i = 0; i < expenseEntry.size(); i++) {
                DynamicObject expnese = expenseEntry.get(i);
                model.setValue("expeapproveamount", expnese.get("expenseamount"), i);
                // Runs after the approved amount is written, because the price is derived from it.
                setPrice(model, i, expnese);
                model.setValue("expeapprovecurramount", expnese.get("currexpenseamount"), i);
                if (!ErEntityTypeUtils.isDailyReimburseBill(entityId) && !ErEntityTypeUtils.isPublicReimburseBill(entityId)) {//日常报销单和对公费用报销单不修改余额
                    model.setValue("orgiexpebalanceamount", expnese.get("expenseamount"), i);
                    model.setValue("expebalanceamount", expnese.get("currexpenseamount"), i);
                }

            }
        }
        // 审批金额
        model.setValue("approveamount",
                AmountUtils.getEntryAmount(model, "expenseentryentity", "expeapprovecurramount"));
    }

    //设置单价和本位币单价
    private static void setPrice(IDataModel model, int rowIndex, DynamicObject expnese) {
        if (model.getProperty("price") != null) {
            String formulaType = ErStdConfig.getApproveTaxFormulaType();
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal expeapproveAmount = expnese.getBigDecimal("expeapproveamount");
            if (StringUtils.equals(formulaType, "1")) {
                BigDecimal deductibleTax = expnese.getBigDecimal("deductibletax");
                price = expeapproveAmount.subtract(deductibleTax);
            } else {
                BigDecimal approveTax = expnese.getBigDecimal("approvetax");
                price = expeapproveAmount.subtract(approveTax);
            }
            model.setValue("price", price, rowIndex);
            IDataEntityProperty curPriceProp = model.getProperty("curprice");
            if (( price != null ) & ( curPriceProp != null )) {
                BigDecimal exchangeRate = expnese.getBigDecimal("exchangerate");
                exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) != 0 ? exchangeRate : BigDecimal.ONE;
                // 本位币单价
                BigDecimal curPrice = BigDecimal.ZERO;
                // Uses quote type "0" when the bill has no expquotetype property or the row value
                // is null.
                String quoteType = StringUtils.isEmpty("expquotetype") || model.getProperty("expquotetype") == null ? "0" :
                        (String) ObjectUtils.defaultIfNull(model.getValue("expquotetype", rowIndex), "0");
                if (StringUtils.equals("1", quoteType)) {
                    curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"),
                            RoundingMode.HALF_UP);
                } else {
                    curPrice = price.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model,
                            "currency"), RoundingMode.HALF_UP);
                }
                model.setValue("curprice", curPrice, rowIndex);
            }
        }
    }

    /**
     * With exactly one receipt row, its base receive amount becomes the bill's approved amount,
     * and the original amount is converted back with the row rate. Rates smaller than 1e-8 in
     * size, or null, count as 1. Precision comes from the row currency, or from the base currency
     * when the row has none. Every row's unpaid amounts then copy its receive amounts, and
     * notpayamount is their sum.
     */
    private static void setReceiveAmount(IDataModel model) {
        // 根据币别及汇率重新设置收款信息以及合计金额
        DynamicObjectCollection accountEntry = model.getEntryEntity("accountentry");
        BigDecimal notpayamount = BigDecimal.ZERO;
        if (accountEntry != null && accountEntry.size() > 0) {
            // 只有一条收款信息时，按审批金额设置收款金额
            if (accountEntry.size() == 1) {
                BigDecimal approveAmount = (BigDecimal) model.getValue("approveamount");
                model.setValue("receiveamount", approveAmount, 0);
                BigDecimal exchangeRate = (BigDecimal) model.getValue("accexchangerate", 0);
                exchangeRate = exchangeRate != null && exchangeRate.abs().compareTo(BigDecimal.valueOf(0.00000001)) >= 0
                        ? exchangeRate : BigDecimal.ONE;
                DynamicObject currency = (DynamicObject) model.getValue("accountcurrency", 0);
                int amtprecision = currency == null ? ( (DynamicObject) model.getValue("currency") ).getInt("amtprecision") :
                                           currency.getInt("amtprecision");
                String accQuoteType = model.getProperty("accquotetype") == null ? "0" :
                                              (String) ObjectUtils.defaultIfNull(model.getValue("accquotetype", 0), "0");
                BigDecimal approveAmountOri = AmountUtils.getOriAmount(approveAmount, exchangeRate, amtprecision,
                        accQuoteType);
                model.setValue("orireceiveamount", approveAmountOri, 0);
            }

            // Runs for every row. With two or more rows, the copied receive amounts are used as
            // they stand.
            for (int i = 0; i < accountEntry.size(); i++) {
                DynamicObject account = accountEntry.get(i);
                model.setValue("oriaccnotpayamount", account.get("orireceiveamount"), i);
                model.setValue("accnotpayamount", account.get("receiveamount"), i);
                BigDecimal accnotpayamount = (BigDecimal) account.get("accnotpayamount");
                notpayamount = notpayamount.add(accnotpayamount);
            }
            model.setValue("notpayamount", notpayamount);// 应付金额
        }
    }

    /**
     * For travel reimbursements, each trip's approved amounts are the sums over its details. For
     * trip requests, the approved amounts equal the requested ones. approveamount is the sum over
     * trips. The encash amount is approved minus the monthly settled amount for reimbursements,
     * and the approved amount for loan requests; otherwise it is zero.
     */
    private static void setTripAmount(IDataModel model, IFormView view) {
        // 本币相关信息
        DynamicObjectCollection tripEntry = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        if (tripEntry != null && tripEntry.size() > 0) {
            for (int i = 0; i < tripEntry.size(); i++) {
                DynamicObject trip = tripEntry.get(i);
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    DynamicObjectCollection entrys = trip
                            .getDynamicObjectCollection("entryentity");
                    // 原币审批金额
                    model.setValue("tripapporiamount", AmountChangeUtil.sumAmountBy(entrys, "orientryappamount"),
                            i);
                    // 本位币审批金额
                    model.setValue("tripappamount", AmountChangeUtil.sumAmountBy(entrys, "entryappamount"), i);
                } else if (ErEntityTypeUtils.isTripReqBill(view.getEntityId())) {
                    model.setValue("tripaccappamount", trip.get("tripamount"), i);
                    // 复制单据时保留原始金额
                    model.setValue("triporiaccappamount", trip.get("triporiamount"), i);
                }
            }
        }
        BigDecimal encashAmount = BigDecimal.ZERO;
        if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
            model.setValue("approveamount", AmountUtils.getEntryAmount(model, "tripentry", "tripappamount"));
            BigDecimal settleAmount = (BigDecimal) model.getValue("monthsettleamount");
            BigDecimal approveAmount = (BigDecimal) model.getValue("approveamount");
            settleAmount = settleAmount == null ? BigDecimal.ZERO : settleAmount;
            approveAmount = approveAmount == null ? BigDecimal.ZERO : approveAmount;
            // Null settled and approved amounts count as zero, so 1000 approved and 300 settled
            // gives 700, and a null settled amount gives 1000.
            encashAmount = approveAmount.subtract(settleAmount);
            BigDecimal amount = encashAmount;
            Label encashamountlabel = isPCView(view) ? (Label) view.getControl("totalencashamountlabel")
                    : (Label) view.getControl("label_account_amount");
            String currencySign = "";
            // Without a bill currency the label gets no sign and precision 4, and the amount is
            // not rounded first.
            int amountPrecition = 4;
            DynamicObject currency = (DynamicObject) model.getValue("currency");
            if (currency != null) {
                currencySign = currency.getString("sign");
                amountPrecition = currency.getInt("amtprecision");
                amount = amount.setScale(amountPrecition, RoundingMode.HALF_UP);
            }

            String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, amount, amountPrecition);
            encashamountlabel.setText(amountStr);
        } else if (ErEntityTypeUtils.isTripReqBill(view.getEntityId())) {
            model.setValue("approveamount", AmountUtils.getEntryAmount(model, "tripentry", "tripaccappamount"));
            // A request without a loan keeps encashamount at zero.
            if (Boolean.TRUE.equals(model.getValue("isloan"))) {
                encashAmount = (BigDecimal) model.getValue("approveamount");
            }
        }
        model.setValue("encashamount", encashAmount);
    }

    /**
     * @param model
     * @param view
     * @return void
     * @description: 复制单据数据处理（此处一般只做全局处理，如清空配置项目中的某个分录数据）
     */
    public static void afterCopyBill(IDataModel model, IFormView view) {
        if (model.getProperty("accountentry") != null) {
            if (ErStdConfig.getNumCopyAccountEntry() == 0) {
                model.deleteEntryData("accountentry");
            } else {
                if (ErStdConfig.getNumCopyAccountEntry() == 2) {
                    for (int index = 0; index < model.getEntryRowCount("accountentry"); index++) {
                        String payertype = (String) model.getValue("payertype", index);
                        // Unknown payer types fall to default and keep their copied account.
                        switch (payertype) {
                            case "bd_supplier":
                                setAccountInfoByPayer(model, view, "bd_supplier", "supplier", index);
                                break;
                            case "bd_customer":
                                setAccountInfoByPayer(model, view, "bd_customer", "customer", index);
                                break;
                            case "bos_org":
                                setAccountInfoByPayer(model, view, "bos_org", "casorg", index);
                                break;
                            case "er_payeer":
                                setAccountInfoByPayer(model, view, "er_payeer", "payer", index);
                                break;
                            default:
                                break;
                        }
                    }
                }
                //应收款金额清空
                for (int index = 0; index < model.getEntryRowCount("accountentry"); index++) {
                    model.setValue("orireceiveamount", 0, index);
                    model.setValue("receiveamount", 0, index);
                }
            }
        }
        //需要删除的分录
        for (String entry : needDeleteEntry) {
            if (model.getProperty(entry) != null) {
                model.deleteEntryData(entry);
            }
        }
        // 分摊规则重新关联待分摊分录
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()) || ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
            String entityProp;
            // Share bills link rules to the waiting entry, and other reimbursements link them to
            // the expense entry.
            if (ErEntityTypeUtils.isShareBill(view.getEntityId())) {
                entityProp = "expenseentryentity_wait";
            } else {
                entityProp = "expenseentryentity";
            }
            DynamicObjectCollection rules = model.getEntryEntity("expenseentryentity_rule");
            DynamicObjectCollection expenses = model.getEntryEntity(entityProp);
            Object shareMethod = model.getValue("sharemethod");
            Object shareRule = model.getValue("sharerule");
            // Relinking is done only for amount share or expense-item rule share, and only when
            // both rules and expense rows exist.
            if ((StringUtils.equals("amount", String.valueOf(shareMethod)) || StringUtils.equals("expenseitemrule", String.valueOf(shareRule)))
                    && rules.size() > 0 && expenses.size() > 0) {
                ORM orm = ORM.create();
                // Reserves one new id per rule up front. A target row whose id is 0 gets the next
                // unused id, and a second rule pointing at the same row then finds the id already
                // set and reuses it.
                long[] ids = orm.genLongIds(view.getEntityId(), rules.size());
                int i = 0;
                for (DynamicObject r : rules) {
                    int seq = r.getInt("sharewaitseq_comrule");
                    // sharewaitseq_comrule is 1-based, so seq 3 targets the third expense row;
                    // rules with seq 0 or beyond the entry size stay unlinked.
                    if (seq > 0 && seq <= expenses.size()) {
                        Long entryId = (Long) expenses.get(seq - 1).getPkValue();
                        if (Objects.equals(entryId, 0L)) {
                            entryId = ids[i];
                            i++;
                            expenses.get(seq - 1).set("id", entryId);
                        }
                        r.set("sharewaitid_comrule", entryId);
                    }
                }
            }
            // Runs for every rule, whether or not the relink condition held: the approved share
            // amount is reset to the share amount.
            for (DynamicObject r : rules) {
                r.set("shareappamount_comrule", r.getBigDecimal("shareamount_comrule"));
            }
        }
        //更新origin
        setOriginValue(view);
    }

    //根据收款人信息查询收款信息
    private static void setAccountInfoByPayer(IDataModel model, IFormView view, String payertype, String payername, int index) {
        DynamicObject payer = (DynamicObject) model.getValue(payername, index);
        if (payer == null) {
            return;
        }
        if (payertype.equals(PayerTypeEnum.PAYER.getType())) {
            // Matches on the payer number, default flag and enabled flag; queryOne returns a
            // single record for the filter.
            QFilter fil = new QFilter("payer.number", "=", payer.get("payer.number"));
            DynamicObject payerObj = QueryServiceHelper.queryOne(payertype, "payer,payeraccount,payeraccountname,payerbank,currency", new QFilter[]{fil,
                    new QFilter("isdefault", "=", '1'), new QFilter("enable", "=", '1')});
            if (payerObj == null) {
                model.setValue("payer", null, index);
                model.setValue("payeraccount", null, index);
                model.setValue("payeraccountname", null, index);
                model.setValue("payerbank", null, index);
                model.setValue("accountcurrency", null, index);
                String format = String.format(
                        ResManager.loadKDString("%s未设置默认收款信息，请手动添加。", "DataCopyUtils_19", "fi-er-business"),
                        model.getValue("payername", index));
                view.showTipNotification(format);
            } else {
                model.setValue("payer", payerObj.get("payer"), index);
                model.setValue("payeraccount", payerObj.get("payeraccount"), index);
                // The typed account fields are refreshed right after the account number is set, so
                // they describe the new account.
                refreshPayerAcount(model, index, payerObj.get("payeraccount"));
                model.setValue("payeraccountname", payerObj.get("payeraccountname"), index);
                model.setValue("payerbank", payerObj.get("payerbank"), index);
                //系统参数要求取账户币别时，按收款人的默认收款信息设置收款账户币别，否则不取币别
                String isgetaccountcurrency = "0";
                if (model.getValue("company") != null) {
                    isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ( (DynamicObject) model.getValue("company") ).getPkValue());
                }
                // The account currency and its rate are taken only when the company parameter
                // returns "1"; otherwise the copied currency stays.
                if ("1".equals(isgetaccountcurrency)) {
                    model.setValue("accountcurrency", payerObj.get("currency"), index);
                    accountCurrencyChange(index, (DynamicObject) model.getValue("accountcurrency", index), model);
                }
            }
        }
        if (payertype.equals(PayerTypeEnum.SUPPLIER.getType()) || payertype.equals(PayerTypeEnum.CUSTOMER.getType())
                || payertype.equals(PayerTypeEnum.CASORG.getType())) {

            AccountInfo accountInfo = PublicReimbursePayerAcctUtils.getPayerDefaultInfo(payertype, (Long) payer.getPkValue());
            // fillBankInfo is called with the looked-up info even when it is null. The notice
            // below then asks the user to add the account manually.
            PublicReimbursePayerAcctUtils.fillBankInfo(model, accountInfo, index);

            if (accountInfo == null) {
                String format = String.format(ResManager.loadKDString("%s未设置默认收款信息，请手动添加。", "DataCopyUtils_19", "fi-er-business"), model.getValue("payername", index));
                view.showTipNotification(format);
            }
        }
    }

    /**
     * @description: 收款账户币别改变时获取汇率和报价方式
     */
    public static void accountCurrencyChange(int rowIndex, DynamicObject accountCurrency, IDataModel model) {
        Map<String, Object> exchangerateMap = refreshExchangeRate("accexchangerate",
                accountCurrency, model);
        BigDecimal accexchangerate = (BigDecimal) ObjectUtils
                .defaultIfNull(exchangerateMap.get("exchangeRate"), BigDecimal.ONE);
        String quoteType = (String) ObjectUtils.defaultIfNull(exchangerateMap.get("quoteType"), "0");
        if (accexchangerate == null && accountCurrency != null) {
            logger.info(String.format("币别id:%s 未设置汇率", accountCurrency.getPkValue()));
            accexchangerate = BigDecimal.ONE;
        }
        if (model.getProperty("accquotetype") != null) {
            model.setValue("accquotetype", quoteType, rowIndex);
        }
        model.setValue("accexchangerate", accexchangerate, rowIndex);
    }

    /**
     * @description: 刷新汇率和报价方式
     */
    protected static Map<String, Object> refreshExchangeRate(String exchangeRateProp,
                                                             DynamicObject entryCurrency,
                                                             IDataModel model) {
        // ==本位币
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // ==申请人公司
        DynamicObject company = (DynamicObject) model.getValue("company");
        // ==费用承担公司
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // ==如果费用币别、本位币、申请人公司为空，则直接返回
        if (entryCurrency == null || currency == null || company == null) {
            return new HashMap<>();
        }
        Long srcCurrencyId = (Long) entryCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();
        // ==根据汇率取数逻辑获取汇率和报价方式
        return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId,
                model);
    }

    /**
     * 刷新各类型收款账户
     */
    public static void refreshPayerAcount(IDataModel model, int rowIndex, Object propValue) {
        Map<String, String> map = PayeeServiceHelper.getAllTypePayerAccount((String) propValue);
        model.setValue("payeraccount01", map.get("payeraccount01"), rowIndex);
        model.setValue("payeraccount02", map.get("payeraccount02"), rowIndex);
    }

    //根据系统参数和纳税人抵扣设置刷新分录的进项税抵扣标识
    public static void refreshOffset(IDataModel model, IFormView view) {

        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company == null) {
            return;
        }

        boolean expenseOffset = SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());

        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);

        if (model.getProperty("expenseentryentity") != null) {
            DynamicObjectCollection expEntry = model.getEntryEntity("expenseentryentity");
            for (int rowIndex = 0; rowIndex < expEntry.size(); rowIndex++) {
                // 费用项目
                Object expenseItem = model.getValue("expenseitem", rowIndex);
                // Bills that lack the offset or expenseitem property skip every row, so no flag is
                // written.
                if (model.getProperty("offset") == null || model.getProperty("expenseitem") == null) {
                    continue;
                }
                if (expenseOffset && isOrgOffset) {
                    // With offset allowed but no item on the row, the copied flag is left as it
                    // is.
                    if (expenseItem != null) {
                        Object offset = ( (DynamicObject) expenseItem ).get("offset");
                        model.setValue("offset", offset, rowIndex);
                    }
                } else {
                    model.setValue("offset", false, rowIndex);
                }
            }
        } else if (model.getProperty("tripentry") != null) {
            DynamicObjectCollection tripEntry = model.getEntryEntity("tripentry");
            for (int parentIndex = 0; parentIndex < tripEntry.size(); parentIndex++) {
                DynamicObjectCollection entryEntity = tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity");
                for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
                    // Detail rows are addressed by (detail row, trip row) so each trip's details
                    // are updated under their own parent.
                    Object expenseItem = model.getValue("expenseitem", rowIndex, parentIndex);
                    if (model.getProperty("offset") == null || model.getProperty("expenseitem") == null) {
                        continue;
                    }
                    if (expenseOffset && isOrgOffset) {
                        if (expenseItem != null) {
                            Object offset = ( (DynamicObject) expenseItem ).get("isoffset");
                            model.setValue("offset", offset, rowIndex, parentIndex);
                        }
                    } else {
                        model.setValue("offset", false, rowIndex, parentIndex);
                    }
                }
            }
        }
    }
}
