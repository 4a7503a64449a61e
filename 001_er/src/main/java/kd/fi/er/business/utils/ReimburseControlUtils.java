/*
 * Reads a company's expense-module parameters and turns each one into a flag, month, count or
 * control mode for reimbursement quota control, with a fixed default when a parameter is blank. It
 * also finds the company or department that controls a quota from the bill data. It builds the
 * query filters that select quota rows by that company or department, and looks up user and
 * organisation names. The class keeps no mutable state, so results come from the parameters,
 * configuration or cached data read at call time.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSON;

import java.time.LocalDate;
import java.time.Month;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.ErPermissionServiceHelper;
import kd.fi.er.common.reimctl.ReimburseControlCurrency;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销额度控制相关的工具类
 */
public class ReimburseControlUtils {
    private static final Log log = LogFactory.getLog(ReimburseControlUtils.class);
    /**
     * Value of the "reimcontrolorgname" parameter that selects the expense row's "entrycostdept"
     * as the control organisation; any other value, blank included, falls back to the bill's
     * "org".
     */
    private static final String COST_DEPT = "2";

    /**
     * 获取指定报销额度的控制组织
     * 控制组织字段取自配置项，未配置时为费用归属公司
     *
     * @param reimburseData
     * @return
     */
    public static DynamicObject getReimburseControlCompany(DynamicObject reimburseData) {
        // The field name comes from configuration and defaults to "company", so with no
        // configuration the control company is the same field that getParameterSettingCompany
        // reads.
        String controlOrgName = getPersonReimCtlCompanyField();
        return reimburseData.getDynamicObject(controlOrgName);
    }

    /**
     * Company whose expense parameters apply to the bill; it is always read from the "company"
     * field, whatever control field is configured.
     */
    public static DynamicObject getParameterSettingCompany(DynamicObject reimburseData) {
        return reimburseData.getDynamicObject("company");
    }

    /**
     * 是否启用人员与员工档案关联
     *
     * @param companyId
     * @return
     */
    public static boolean isUserRelateWithCompany(Long companyId) {
        String isUserRelateCompanyStr = (String) ErCommonUtils.getEMParameter(companyId, "isuserrelatecompany");
        if (StringUtils.isBlank(isUserRelateCompanyStr)) { // 如果用户未配置系统参数，默认人员与员工档案有关联关系
            return true;
        }
        // Only "0" breaks the link: a blank parameter or any other value gives true, so "1" and,
        // for example, "2" both return true.
        switch (isUserRelateCompanyStr) {
            case "1":
                return true;
            case "0":
                return false;
            default: // 正常情况不会执行到这里
                return true;
        }
    }

    /**
     * 是否允许跨年
     *
     * @param companyId
     * @return
     */
    public static boolean isAllowPreviousYear(Long companyId) {
        String isAllowPreviousYearStr = (String) ErCommonUtils.getEMParameter(companyId, "isallowpreviousyear");
        if (StringUtils.isBlank(isAllowPreviousYearStr)) {
            // 如果用户未配置系统参数，默认允许跨年
            return true;
        }
        // As with the relation flag, only "0" returns false; blank and unknown values both allow
        // the previous year.
        switch (isAllowPreviousYearStr) {
            case "1":
                return true;
            case "0":
                return false;
            default:
                // 正常情况不会执行到这里
                return true;
        }
    }

    /**
     * 允许跨年的情况下，截止月份
     *
     * @param companyId
     * @return
     */
    public static Month deadlineMonthOfAllowPreviousYes(Long companyId) {
        String monthString = (String) ErCommonUtils.getEMParameter(companyId, "deadlinemonth");
        if (StringUtils.isBlank(monthString)) {
            return Month.DECEMBER;
        }
        // "3" gives MARCH; values outside 1 to 12 make Month.of throw DateTimeException, and
        // non-numeric text makes parseInt throw NumberFormatException.
        return Month.of(Integer.parseInt(monthString));
    }

    /**
     * Number read from "reimusefullife", or 12 when blank; non-numeric text makes Integer.valueOf
     * throw NumberFormatException.
     */
    public static Integer reimUsefulLife(Long companyId) {
        String reimUsefulLife = (String) ErCommonUtils.getEMParameter(companyId, "reimusefullife");
        if (StringUtils.isBlank(reimUsefulLife)) {
            return 12;
        }
        return Integer.valueOf(reimUsefulLife);
    }

    public static Boolean manuallyaddexpenseoffset(Long companyId) {
        String manuallyaddexpenseoffset = (String) ErCommonUtils.getEMParameter(companyId, "manuallyaddexpenseoffset");
        // Blank counts as enabled here, so only a value that is neither blank nor "1", such as
        // "0", returns false.
        if (StringUtils.isBlank(manuallyaddexpenseoffset) || StringUtils.equals(manuallyaddexpenseoffset, "1")) {
            return true;
        }
        return false;
    }

    public static Boolean invoiceIsMust(Long companyId) {
        String invoceismust = (String) ErCommonUtils.getEMParameter(companyId, "invoceismust");
        // Unlike the other flags, blank means not required: only the exact value "1" returns true.
        if (StringUtils.isNotBlank(invoceismust) && StringUtils.equals(invoceismust, "1")) {
            return true;
        }
        return false;
    }

    /**
     * 获取当前的日期
     *
     * @return
     */
    public static LocalDate currentLocalDate() {
        return LocalDate.now();
    }

    /**
     * 判断用户是否允许在指定的组织下添加报销申请单(总部报销)
     *
     * @param companyId
     * @return
     */
    public static boolean isAllowAddReimburseAmountInCompany(Long companyId, Long curUserId) {
        // 人员是否与档案关联
        final boolean isUserRelateWithCompany = isUserRelateWithCompany(companyId);
        // When users are not tied to the company through employee records, no organisation check
        // runs and adding is always allowed.
        if (!isUserRelateWithCompany) {
            return true;
        }
        //公司所有下级
        boolean isContainSelf = true;//是否包含自身
        Long viewType = 1L;
        List<Long> companyList = Collections.singletonList(companyId);
        // Asks for the subordinate organisations of the company in view type 1, with the company
        // itself included in the list.
        List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(viewType, companyList, isContainSelf);
        //当前用户所有任职信息所在的组织
        DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(curUserId, "bos_user", "id,entryentity.id,entryentity.dpt");
        // True when at least one of the user's position rows has a department whose primary key is
        // in that list; a user with no position rows gets false.
        boolean isAllowAddReimburseAmount = userDO.getDynamicObjectCollection("entryentity")
                .stream()
                .anyMatch(entry -> allOrgList.contains(entry.getDynamicObject("dpt").getPkValue()));
        // Logging runs after the result is computed and writes both the organisation list and the
        // whole user object as JSON.
        log.info(String.format("公司:%d, 所有子公司为: %s", companyId, JSON.toJSONString(allOrgList)));
        log.info(String.format("当前用户:%s", SerializationUtils.toJsonString(userDO)));
        return isAllowAddReimburseAmount;
    }

    /**
     * 获取指定单据类型指定权限主体具备查询权限的组织列表
     *
     * @param billFormId
     * @param permItemId
     * @return
     */
    public static List<Long> getCompanysWithQueryPerm(String billFormId, String permItemId) {
        return ErPermissionServiceHelper.getOrgListWithQueryPerm(billFormId, permItemId);
    }

    /**
     * 是否启用超申请控制: [是否只超申请比例控制]
     *
     * @param companyId
     * @return
     */
    public static boolean isOverApplyControl(Long companyId) {
        String isOverApplyControlStr = (String) ErCommonUtils.getEMParameter(companyId, "isoverapplycontrol");
        if (StringUtils.isBlank(isOverApplyControlStr)) { // 如果用户未配置系统参数，默认启用超申请控制
            return true;
        }
        // Blank and unknown values enable over-application control; only "0" turns it off.
        switch (isOverApplyControlStr) {
            case "1":
                return true;
            case "0":
                return false;
            default: // 正常情况不会执行到这里
                return true;
        }
    }

    /**
     * 根据报销管理单主单获取报销部门控制维度对应的组织
     *
     * @param reimburseId
     * @param reimburseData
     * @param entryIndex 费用明细行号
     * @return
     */
    @Deprecated
    public static DynamicObject getDeptReimbureControlOrg(Long reimburseId, DynamicObject reimburseData, int entryIndex) {
        // Picks the expense row by position and delegates to the row-based overload; the index
        // must lie within the "expenseentryentity" rows or get throws.
        return getDeptReimbureControlOrg(reimburseId, reimburseData,
                reimburseData.getDynamicObjectCollection("expenseentryentity").get(entryIndex));
    }

    /**
     * 根据报销管理单主单获取报销部门控制维度对应的组织
     *
     * @param reimburseId
     * @param reimburseData
     * @return
     */
    @Deprecated
    public static DynamicObject getDeptReimbureControlOrg(Long reimburseId, DynamicObject reimburseData, DynamicObject expenseEntryDO) {
        DynamicObject parameterSettingCompany = getParameterSettingCompany(reimburseData);
        // The "reimcontrolorgname" parameter is read for the primary key of the bill's "company"
        // value.
        reimburseId = ErCommonUtils.getPk(parameterSettingCompany);
        String controlOrgName = (String) ErCommonUtils.getEMParameter(reimburseId, "reimcontrolorgname");
        DynamicObject controlOrg = null;
        if (StringUtils.equals(controlOrgName, COST_DEPT)) { // 如果维度选的是费用承担部门
            controlOrg = expenseEntryDO.getDynamicObject("entrycostdept");
        } else { // 如果维度选的是费用归属部门/部门未配置取控制维度参数
            controlOrg = reimburseData.getDynamicObject("org");
        }
        return controlOrg;
    }

    /**
     * 返回部门控制维度的QFilter
     *
     * @param companyId
     * @param deptId
     * @return
     */
    public static QFilter getReimCtlDeptQFilter(Long companyId, Long deptId) {
        log.info("companyid = " + companyId + ",  deptId = " + deptId);
        // Matches quota rows on the expense entry's "reimctldept" equal to deptId.
        return QFilter.of("expenseentryentity.reimctldept=?", deptId);
    }

    /**
     * 获取人员报销额度控制公司的字段名
     *
     * @return
     */
    public static String getPersonReimCtlCompanyField() {
        // Key read from the standard configuration; trimming the result lets a value with stray
        // spaces still name a field.
        String ctlCompanyField = ErStdConfig.get("reimctl.person.ctlCompanyField");
        if (StringUtils.isBlank(ctlCompanyField)) {
            ctlCompanyField = "company"; //默认为“费用归属业务单元”控制报销额度
        }
        return ctlCompanyField.trim();
    }

    public static QFilter getPersonReimCtlCompanyQFilter(Long ctlCompanyId) {
        // Uses the same configured field as getReimburseControlCompany, so the filter and the
        // company read from a bill refer to one field.
        return new QFilter(getPersonReimCtlCompanyField(), "=", ctlCompanyId);
    }

    /**
     * 根据用户ID获取用户名
     *
     * @param userId, 报销人ID
     * @return
     */
    public static String getUserName(Long userId) {
        // Loads the "bos_user" record from cache and returns its name in the current locale.
        return BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user")
                .getLocaleString("name")
                .getLocaleValue();
    }

    /**
     * 根据组织ID获取组织名称
     *
     * @param orgId
     * @return
     */
    public static String getOrgName(Long orgId) {
        // Same approach as getUserName, but for a "bos_org" record.
        DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        return orgDO.getLocaleString("name").getLocaleValue();
    }

    /**
     * 人员报销额度返回增量,还是存量
     *
     * @return
     */
    public static ReimburseControlCurrency getPersonCtlCurrency(Long orgId) {
        String personCltCurrency = SystemParamterUtil.getPersonCtlCurrency(orgId);
        return ReimburseControlCurrency.of(personCltCurrency);
    }

    /**
     * 部门报销额度返回增量,还是存量
     *
     * @return
     */
    public static ReimburseControlCurrency getDeptCtlCurrency(Long orgId) {
        String personCltCurrency = SystemParamterUtil.getDeptCtlCurrency(orgId);
        return ReimburseControlCurrency.of(personCltCurrency);
    }

    /**
     * 返回该从什么纬度控制报销额度
     * true: 人员
     *
     * @return
     */
    public static boolean isPersonReimCtl(DynamicObject expenseItemDO) {
        // "isreimburseamountctl" holds "1" for person control and "2" for department control, so
        // an item with any other value, null included, is neither, and the two checks never both
        // return true.
        String reimType = expenseItemDO.getString("isreimburseamountctl");
        return StringUtils.equals(reimType, "1");
    }

    /**
     * 返回该从什么纬度控制报销额度
     * true: 部门
     *
     * @return
     */
    public static boolean isDeptReimCtl(DynamicObject expenseItemDO) {
        String reimType = expenseItemDO.getString("isreimburseamountctl");
        return StringUtils.equals(reimType, "2");
    }

    /**
     * 查询费用项目和部门对应的报销额度控制部门
     *
     * @param expenseItemId 费用项目ID
     * @param deptId        控制部门ID
     * @return
     */
    @Deprecated
    public static Long getRelativeReimCtlDept(Long expenseItemId, Long deptId) {
        // If either id is missing, the method returns null without running a query.
        if (expenseItemId == null || deptId == null) {
            return null;
        }
        //启用 AND 状态为审核通过
        QFilter qFilter = QFilter.of("enable='1' and status= 'C' " +
                        "and expenseitems.fbasedataId=? " +
                        "and deptrelation.dept.id=?"
                , expenseItemId, deptId);
        log.info(String.format("getRelativeReimCtlDept(expenseItemId:%d, expenseItemId:%d)", expenseItemId, deptId));
        DataSet deptRelationDataSet = QueryServiceHelper.queryDataSet(ReimburseControlUtils.class.getName() +
                        ".getRelativeReimCtlDept",
                "er_reimctldept_relation",
                "deptrelation.dept.id as deptId, deptrelation.reimdept.id as reimdeptId",
                new QFilter[]{qFilter}, null);
        // The finally block closes the dataset on both the empty and the found path.
        try {
            if (deptRelationDataSet.isEmpty()) {
                return null;
            }
            // Takes the control department of the first row returned; with several matching
            // relations, the one picked depends on dataset order, since no order is given.
            final Long resultId = deptRelationDataSet.iterator().next().getLong("reimdeptId");
            log.info(String.format("getRelativeReimCtlDept(expenseItemId:%d, expenseItemId:%d) return %d",
                    expenseItemId, deptId, resultId));
            return resultId;
        } finally {
            deptRelationDataSet.close();
        }
    }

    /**
     * 返回行上指定的报销额度控制部门
     * @param dataEntity
     * @param expenseEntryRowIndex
     * @return
     */
    public static DynamicObject getReimCtlDeptInExpenseEntry(DynamicObject dataEntity, int expenseEntryRowIndex) {
        // Throws if the row index is outside the expense entry rows.
        return (dataEntity.getDynamicObjectCollection("expenseentryentity"))
                .get(expenseEntryRowIndex)
                .getDynamicObject("reimctldept");
    }




}
