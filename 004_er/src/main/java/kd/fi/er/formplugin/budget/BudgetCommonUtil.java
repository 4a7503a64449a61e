/*
 * Works out, per form, which entry carries the budget fields, builds a bill to query with and asks
 * the budget application's BudgetQueryService for an amount or a message. A row query sends a copy
 * of the bill cut down to that one row, while a head query sends the whole bill; a failed query or
 * a missing row ends as the no-budget text. The page-cache flags are stored as the strings true
 * and false. Each getter therefore reads a missing flag as false, except the share flag, which
 * returns null.
 */
package kd.fi.er.formplugin.budget;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Budget display on the expense bills: whether a bill shows its budget, the page-cache flags the
 * budget plugins share, and the budget amount or message of each expense row, queried from the
 * budget application.
 */
public class BudgetCommonUtil {

    private static final Log logger = LogFactory.getLog(BudgetCommonUtil.class);

    private static final String CACHE_ISQUERYBUDGET = "isquerybudget";
    private static final String CACHE_ISQUERYEASBUDGET = "isqueryeasbudget";
    private static final String CACHE_ISTRIPREQSHOWEXPENSEITEM = "istripreqshowexpenseitem";
    private static final String CACHE_ISQUERYEASBGBYSHARE = "isqueryeasbgbyshare";

    /** 参数：启用预算查询的单据（多选，逗号分隔的单据标识） */
    private static final String PARAM_SHOWBUDGETBILLS = "showbudgetbills";
    /** 集成设置：不查 EAS 预算的公司（逗号分隔的组织 id） */
    private static final String ISC_EAS_BG_EXCLUDE_ORG = "eas_bg_exclude_org";

    private static final String BUDGETAMOUNT = "budgetamount";
    private static final String BUDGETMSG = "budgetmsg";
    private static final String LAB_BUDGETBALANCE = "lab_budgetbalance";
    /**
     * Searched in this order when the form has neither budget field, so expenseentryentity wins
     * over entryentity and tripentry.
     */
    private static final String[] BUDGET_ENTRYS = {"expenseentryentity", "entryentity", "tripentry"};

    /**
     * 公司参数是否对该单据开启预算查询
     */
    public static boolean isShowBudget(String formId, Long companyId) {
        // A blank form id, a null company or an unset parameter all mean no budget.
        if (StringUtils.isBlank(formId) || companyId == null) {
            return false;
        }
        Object bills = ErCommonUtils.getEMParameter(companyId, PARAM_SHOWBUDGETBILLS);
        if (bills == null) {
            return false;
        }
        // Tokens are trimmed and compared exactly: with the parameter "er_dailyreimbursebill,
        // er_tripreimbursebill", form er_tripreimbursebill matches but er_trip does not.
        return Arrays.stream(bills.toString().split(",")).map(String::trim).anyMatch(formId::equals);
    }

    public static void setIsQueryBudgetFlag(IPageCache pageCache, Boolean flag) {
        // A null flag is stored as false, so the cache only ever holds true or false for this key.
        pageCache.put(CACHE_ISQUERYBUDGET, String.valueOf(Boolean.TRUE.equals(flag)));
    }

    public static Boolean getIsQueryBudgetFlag(IPageCache pageCache) {
        // A key that was never put reads as false.
        return Boolean.parseBoolean(pageCache.get(CACHE_ISQUERYBUDGET));
    }

    public static void setIsQueryEASBudgetFlag(IPageCache pageCache, Boolean flag) {
        pageCache.put(CACHE_ISQUERYEASBUDGET, String.valueOf(Boolean.TRUE.equals(flag)));
    }

    public static Boolean getIsQueryEASBudgetFlag(IPageCache pageCache) {
        return Boolean.parseBoolean(pageCache.get(CACHE_ISQUERYEASBUDGET));
    }

    public static void setIsTripReqShowExpenseitemFlag(IPageCache pageCache, Boolean flag) {
        pageCache.put(CACHE_ISTRIPREQSHOWEXPENSEITEM, String.valueOf(Boolean.TRUE.equals(flag)));
    }

    public static Boolean getIsTripReqShowExpenseitemFlag(IPageCache pageCache) {
        return Boolean.parseBoolean(pageCache.get(CACHE_ISTRIPREQSHOWEXPENSEITEM));
    }

    public static void setIsQueryEASBgByShare(IPageCache pageCache, Boolean flag) {
        pageCache.put(CACHE_ISQUERYEASBGBYSHARE, String.valueOf(Boolean.TRUE.equals(flag)));
    }

    /**
     * @return null until the share-budget check has run for the page
     */
    public static Object getIsQueryEASBgByShare(IPageCache pageCache) {
        String value = pageCache.get(CACHE_ISQUERYEASBGBYSHARE);
        // A missing key returns null, so callers can tell an unchecked page from a false result.
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * 预算显示方式：参数 budgeMsgControl 为 1 时显示预算提示，否则显示预算金额
     */
    public static void setBudgeInfoVisible(String budgeMsgValue, IFormView view) {
        // Only the value 1 selects the message; null or any other value shows the amount, and
        // exactly one of the two fields stays visible.
        boolean showMsg = "1".equals(budgeMsgValue);
        view.setVisible(!showMsg, BUDGETAMOUNT);
        view.setVisible(showMsg, BUDGETMSG);
    }

    /**
     * 不查 EAS 预算的公司
     */
    public static Set<Long> getEASBgExcludeOrg() {
        String orgs = IscHelper.getISCSettingValue(ISC_EAS_BG_EXCLUDE_ORG);
        if (StringUtils.isBlank(orgs)) {
            return Collections.emptySet();
        }
        // Non-numeric tokens are dropped, so "100000, x,100001" gives {100000, 100001}; a blank
        // setting gives an empty set.
        return Arrays.stream(orgs.split(",")).map(String::trim).filter(StringUtils::isNumeric)
                .map(Long::valueOf).collect(Collectors.toSet());
    }

    /**
     * 刷新所有费用行的预算
     */
    public static void buildBudgetAmountField(IFormView view) {
        // Null means the budget fields sit on the head, which buildBudgetAmountFieldByHead
        // handles.
        String entryName = getBudgetEntry(view.getModel());
        if (entryName == null) {
            return;
        }
        int rowCount = view.getModel().getEntryRowCount(entryName);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            buildBudgetAmountField(view, rowIndex);
        }
    }

    /**
     * 刷新一行费用的预算：预算金额或预算提示，查不到预算时提示“无预算控制”
     */
    public static void buildBudgetAmountField(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        String entryName = getBudgetEntry(model);
        // An out-of-range row is ignored rather than queried.
        if (entryName == null || rowIndex < 0 || rowIndex >= model.getEntryRowCount(entryName)) {
            return;
        }
        // A failed query or a missing row yields null, which clears the amount and writes the
        // no-budget text as the message.
        Map<String, Object> budget = queryBudget(view, genBgDynamicObject(view, rowIndex));
        // Each field is written only if the form has it, so a form with just one of the two fields
        // works.
        if (model.getProperty(BUDGETAMOUNT) != null) {
            model.setValue(BUDGETAMOUNT, budget == null ? null : budget.get(BUDGETAMOUNT), rowIndex);
        }
        if (model.getProperty(BUDGETMSG) != null) {
            model.setValue(BUDGETMSG, budget == null ? noBudgetMsg() : budget.get(BUDGETMSG), rowIndex);
        }
    }

    /**
     * 单头显示预算：预算余额标签显示整张单据的可用预算
     */
    public static void buildBudgetAmountFieldByHead(IFormView view) {
        Map<String, Object> budget = queryBudget(view, view.getModel().getDataEntity(true));
        String text = noBudgetMsg();
        // The amount wins when it is a BigDecimal and is shown without an exponent. Otherwise the
        // message is used, and failing that the no-budget text.
        if (budget != null && budget.get(BUDGETAMOUNT) instanceof BigDecimal) {
            text = ((BigDecimal) budget.get(BUDGETAMOUNT)).toPlainString();
        } else if (budget != null && budget.get(BUDGETMSG) != null) {
            text = budget.get(BUDGETMSG).toString();
        }
        Control label = view.getControl(LAB_BUDGETBALANCE);
        // A form without the label is left unchanged.
        if (label instanceof Label) {
            ((Label) label).setText(text);
        }
    }

    /**
     * 查询预算用的单据：当前单据的副本，费用分录只保留该行
     *
     * @return null when the row does not exist
     */
    public static DynamicObject genBgDynamicObject(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        String entryName = getBudgetEntry(model);
        DynamicObject bill = model.getDataEntity(true);
        // When the budget fields sit on the head, the live bill itself is returned, not a copy.
        if (entryName == null) {
            return bill;
        }
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        if (rows == null || rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        // The rows are cut down on a deep copy, so the model's own rows are never cleared.
        DynamicObject bgDO = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
        DynamicObjectCollection bgRows = getEntryOf(bgDO, entryName);
        // When the entry is not on the head, it is taken from the detail rows of the trip
        // currently selected in the model, replacing the first trip that getEntryOf falls back to.
        if (!bgDO.containsProperty(entryName) && bgDO.containsProperty("tripentry")) {
            int tripIndex = model.getEntryCurrentRowIndex("tripentry");
            DynamicObjectCollection trips = bgDO.getDynamicObjectCollection("tripentry");
            if (tripIndex >= 0 && tripIndex < trips.size() && trips.get(tripIndex).containsProperty(entryName)) {
                bgRows = trips.get(tripIndex).getDynamicObjectCollection(entryName);
            }
        }
        // Rows are trimmed only when the copy has as many rows as the model's entry. With 3 and 3,
        // only row rowIndex is kept; on a size mismatch the copy is sent with all its rows.
        if (bgRows != null && bgRows.size() == rows.size()) {
            DynamicObject row = bgRows.get(rowIndex);
            bgRows.clear();
            bgRows.add(row);
        }
        return bgDO;
    }

    private static Map<String, Object> queryBudget(IFormView view, DynamicObject bgDO) {
        if (bgDO == null) {
            return null;
        }
        try {
            // Calls the budget application with the form id and the query bill; the result is cast
            // unchecked to a field-name map.
            return (Map<String, Object>) DispatchServiceHelper.invokeBizService("fi", "bgm", "BudgetQueryService",
                    "queryBudget", new Object[]{view.getEntityId(), bgDO});
        } catch (Exception e) {
            logger.error("查询预算失败: " + view.getEntityId(), e);
            return null;
        }
    }

    /**
     * The entry that holds the budget fields on this form (the expense rows, the trip detail rows or
     * the trips), null when the budget fields sit on the head.
     */
    private static String getBudgetEntry(IDataModel model) {
        IDataEntityProperty budgetProp = model.getProperty(BUDGETAMOUNT);
        if (budgetProp == null) {
            budgetProp = model.getProperty(BUDGETMSG);
        }
        // A budget field inside one of BUDGET_ENTRYS names that entry.
        if (budgetProp != null && budgetProp.getParent() != null
                && Arrays.asList(BUDGET_ENTRYS).contains(budgetProp.getParent().getName())) {
            return budgetProp.getParent().getName();
        }
        for (String entryName : BUDGET_ENTRYS) {
            // The fallback applies only when the form has neither budget field; a budget field on
            // the head skips it and returns null.
            if (budgetProp == null && model.getProperty(entryName) != null) {
                return entryName;
            }
        }
        return null;
    }

    private static DynamicObjectCollection getEntryOf(DynamicObject bill, String entryName) {
        if (bill.containsProperty(entryName)) {
            return bill.getDynamicObjectCollection(entryName);
        }
        // trip detail rows sit under the trips
        if (bill.containsProperty("tripentry") && !bill.getDynamicObjectCollection("tripentry").isEmpty()) {
            // Only the first trip's detail rows are used here; genBgDynamicObject swaps in the
            // current trip's rows when it can.
            DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
            if (trip.containsProperty(entryName)) {
                return trip.getDynamicObjectCollection(entryName);
            }
        }
        return null;
    }

    private static String noBudgetMsg() {
        // Localized text shown wherever no budget is found.
        return ResManager.loadKDString("无预算控制", "BudgetCommonUtil_0", "fi-er-formplugin");
    }
}
