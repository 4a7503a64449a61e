/*
 * Fills a QuotaAmountBO for reimbursement quota checks, resolves the department a quota applies
 * to, and limits which expense dates can be picked. genQuotaExpItem copies an expense item's
 * control settings into the model, and genQuotaCurrency then sets the currency id and the field
 * paths for expense and trip amounts. The trip validator runs these two in that order on a new
 * model before it picks a control mode. getQuotaCtrlDeptId maps a bill's company, department and
 * cost org to the department whose quota is checked. The happen-date pair works out the selectable
 * date window and applies it to date editors.
 */
package kd.fi.er.business.reimamountctl.utils;

import java.time.LocalDate;
import java.time.Month;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;

public class QuotaCtrlUtil {

    /**
     * Used only by setHappenDateSelectedRange, to record the date window it applied.
     */
    private final static Log log = LogFactory.getLog(QuotaCtrlUtil.class);

    /**
     * 报销额度控制,获取费用项目属性。
     *
     * @param quotaAmountBO
     *            额度控制模型
     * @param expItemId
     *            费用项目ID
     */
    public static void genQuotaExpItem(QuotaAmountBO quotaAmountBO, Long expItemId) {
        // Only the five listed fields are loaded, so any other expense item field the model needs
        // has to be added to this selector string.
        DynamicObject expItem = BusinessDataServiceHelper.loadSingleFromCache(expItemId,
                "er_expenseitemedit", "isreimburseamountctl,reimctltype,reimburseamountctlmethod,name,reimburseamountctlcount");
        quotaAmountBO.setExpenseItemId(expItemId);
        quotaAmountBO.setCtrlMode(expItem.getString("isreimburseamountctl"));
        quotaAmountBO.setCtrlType(expItem.getString("reimctltype"));
        quotaAmountBO.setCtrlMethod(expItem.getString("reimburseamountctlmethod"));
        quotaAmountBO.setCtrlCount(expItem.getInt("reimburseamountctlcount"));
    }

    /**
     * 报销额度控制报账币别统一为原币或者本位币。
     *
     * @param quotaAmountBO
     *            额度控制模型
     * @param ctrlCurrency
     *            控制币别 0 原币 1 本位币
     * @param oriCurrencyId
     *            原币ID
     * @param baseCurrencyId
     *            本位币ID
     */

    public static void genQuotaCurrency(QuotaAmountBO quotaAmountBO, String ctrlCurrency,
            Long oriCurrencyId, Long baseCurrencyId) {
        // Any value other than "0", including null, takes the base-currency branch. The
        // original-currency branch reads each row's own currency and approved amount. The base
        // branch uses the bill-level "currency" field, which is the field the trip validator reads
        // as the bill's base currency.
        if ("0".equals(ctrlCurrency)) {
            quotaAmountBO.setCurrencyId(oriCurrencyId);
            quotaAmountBO.setExpenseCurrencyKey("expenseentryentity.entrycurrency");
            quotaAmountBO.setExpenseAmountKey("expenseentryentity.expeapproveamount");
            quotaAmountBO.setTripCurrencyKey("tripentry.entryentity.entrycurrency");
            quotaAmountBO.setTripAmountKey("tripentry.entryentity.orientryappamount");
        } else {
            quotaAmountBO.setCurrencyId(baseCurrencyId);
            quotaAmountBO.setExpenseCurrencyKey("currency");
            quotaAmountBO.setExpenseAmountKey("expenseentryentity.expeapprovecurramount");
            quotaAmountBO.setTripCurrencyKey("currency");
            quotaAmountBO.setTripAmountKey("tripentry.entryentity.entryappamount");
        }
    }

    /**
     * 取报销控制单据行级组织
     * 
     * @param expItem
     * @param entryCostOrg
     * @param model
     * @return
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expItem, DynamicObject entryCostOrg,
            IDataModel model) {
        // Takes the company from the model's "company" field and passes the model's "org" field as
        // the cost-bearing department. The entry-level org only fills the cost-org argument.
        return getQuotaCtrlDeptId(expItem, (DynamicObject) model.getValue("company"),
                (DynamicObject) model.getValue("org"), entryCostOrg);
    }

    /**
     * 取单据行级组织，按参数选择费用承担部门或费用会签部门，再按控制部门关系映射
     *
     * @param company
     *            报销单位
     * @param dept
     *            费用承担部门
     * @param entryCostOrg
     *            费用会签部门
     * @return
     */
    public static Long getQuotaCtrlDeptId(DynamicObject expItem, DynamicObject company, DynamicObject dept,
            DynamicObject entryCostOrg) {
        // With no expense item or no company, 0 is returned rather than null.
        if (expItem == null) {
            return 0L;
        }
        if(company==null) {
            return 0L;
        }
        Long companyId = (Long) company.getPkValue();
        // A missing department or cost org becomes 0, so the later filter and equals comparison
        // never receive null.
        Long deptId = 0L;
        if (dept != null) {
            deptId = (Long) dept.getPkValue();
        }
        Long costorgId = 0L;
        if (entryCostOrg != null) {
            costorgId = (Long) entryCostOrg.getPkValue();
        }
        // 费用项目对象不含额度控制字段时，从缓存中重新加载
        String amountCtrlField = "isreimburseamountctl";
        String isreimburseamountctl = null;
        // The passed item may be a partial object without the control field. In that case the
        // field is fetched by id from the item's own entity type. A missing record gives an empty
        // string, which leads to the non-control path.
        if(expItem.getDynamicObjectType().getProperty(amountCtrlField) == null){
            DynamicObject queryOne = BusinessDataServiceHelper.loadSingleFromCache(expItem.getDataEntityType().getName(), amountCtrlField, new QFilter[]{new QFilter("id","=", expItem.getPkValue())});
            isreimburseamountctl = queryOne == null ? "" : queryOne.getString(amountCtrlField);
        }else {
            isreimburseamountctl = expItem.getString(amountCtrlField);
        }
        // Stays null unless the control mode is "2", so any other mode returns null, while missing
        // inputs return 0.
        Long quotaCtrlDeptId = null;
        if ("2".equals(isreimburseamountctl)) {
            // This company-level parameter picks the starting department: "1" uses the
            // cost-bearing department, and any other value uses the entry cost org.
            String reimcontrolorgname = (String) ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname");
            if ("1".equals(reimcontrolorgname)) {
                quotaCtrlDeptId = deptId;
            } else {
                quotaCtrlDeptId = costorgId;
            }
            // Finds an enabled relation record that lists this expense item and has a row for the
            // chosen department. Only one record is loaded, so if several match, only one is used.
            QFilter quotaCtrlRelationFilter = new QFilter("expenseitems.fbasedataId", "=", expItem.getPkValue())
                .and(new QFilter("deptrelation.dept", "=", quotaCtrlDeptId))
                .and(new QFilter("enable", "=", "1"));
            DynamicObject quotaCtrlRelation = BusinessDataServiceHelper.loadSingleFromCache("er_reimctldept_relation",
                    "id,deptrelation,deptrelation.dept,deptrelation.reimdept,dept,reimdept", new QFilter[] {quotaCtrlRelationFilter});
            if(quotaCtrlRelation != null) {
                DynamicObjectCollection deptrelation = quotaCtrlRelation.getDynamicObjectCollection("deptrelation");
                Iterator<DynamicObject> iterator = deptrelation.iterator();
                // Scans the relation rows for the one whose dept equals the chosen department and
                // takes its reimdept. For example, chosen department 100 with a row 100→200
                // returns 200. With no matching record or row, 100 is returned unchanged.
                while (iterator.hasNext()) {
                    DynamicObject deptRelation = iterator.next();
                    Object deptKey = deptRelation.getDynamicObject("dept").getPkValue();
                    if(quotaCtrlDeptId.equals(deptKey)) {
                        quotaCtrlDeptId = (Long) deptRelation.getDynamicObject("reimdept").getPkValue();
                        break;
                    }
                }
            }
        }
        return quotaCtrlDeptId;
    }

    public static void setHappenDateSelectedRange(IDataModel model,DateEdit... dateEdits) {
        // An empty map, which comes back when no control company is found, leaves the editors
        // untouched.
        Map<String,LocalDate> datePeriod = getHappenDateSelectedRange(model);
        if (datePeriod == null || datePeriod.size() < 1) {
            return ;
        }
        // The "start" entry holds the current date and "end" holds the earliest allowed date, so
        // they become the upper and lower bounds respectively.
        LocalDate currentLocalDate = datePeriod.get("start");
        LocalDate minLocalDate = datePeriod.get("end");
        for (DateEdit dateEdit : dateEdits) {
            // The config flag is read once per editor. Today's date is set as the upper bound
            // unless future dates are allowed and the bill is a daily or public reimbursement
            // bill. Every editor gets the lower bound.
            boolean isFuture = ErStdConfig.getBoolean("happendate_future_permission");
            if (!isFuture || (!ErEntityTypeUtils.isDailyReimburseBill(model.getDataEntityType().getName())
                    && !ErEntityTypeUtils.isPublicReimburseBill(model.getDataEntityType().getName())))
                dateEdit.setMaxDate(ErCommonUtils.getDateFromLocalDate(currentLocalDate));
            dateEdit.setMinDate(ErCommonUtils.getDateFromLocalDate(minLocalDate));
        }
        log.info(String.format("设置费用发生日期的区间为:%s~%s",minLocalDate.toString(),currentLocalDate.toString()));
    }

    public static Map<String,LocalDate> getHappenDateSelectedRange(IDataModel model) {
        // The window depends on the reimbursement-control company of the current data entity.
        // Without one, an empty map is returned and the setter applies no limits.
        DynamicObject paramSettingCompanyDO = ReimburseControlUtils.getReimburseControlCompany(model.getDataEntity(true));
        if (paramSettingCompanyDO == null) return new HashMap<>();
        Long paramSettingCompanyId = (Long) paramSettingCompanyDO.getPkValue();
        LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
        // 获取费用发生日可选的最早日期
        LocalDate minLocalDate = LocalDate.of(currentLocalDate.getYear(), 1, 1);
        //判断是否允许补充上一年数据
        boolean allowPreviousYear = ReimburseControlUtils.isAllowPreviousYear(paramSettingCompanyId);
        // Previous-year entries are allowed only up to and including the deadline month. For
        // example, with deadline month 3, a current month of 3 moves the lower bound to 1 January
        // of the previous year. A current month of 4 keeps it at 1 January of the current year.
        if (allowPreviousYear) {
            Month deadlineMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(paramSettingCompanyId);
            // 当前日期还没有大于截至日期，则返回上一年1月1日
            if (currentLocalDate.getMonthValue() <= deadlineMonth.getValue()) {
                minLocalDate = LocalDate.of(currentLocalDate.getYear() - 1, 1, 1);
            }
        }
        // "start" maps to the current date and "end" to the earliest allowed date.
        Map<String,LocalDate> datePeriod = new HashMap<>(2);
        datePeriod.put("start",currentLocalDate);
        datePeriod.put("end",minLocalDate);
        return datePeriod;
    }
}
