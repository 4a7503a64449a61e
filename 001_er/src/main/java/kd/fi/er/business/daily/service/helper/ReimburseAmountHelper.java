/*
 * Checks a daily reimbursement bill's expense entries against reimbursement quota rules before
 * saving, and reports each violation as a localized message. doValidate walks the entries, works
 * out each entry's reimburser and control currency, and files each controlled entry into a person
 * group (expense item, currency, reimburser) or a department group (expense item, currency,
 * department), based on the item's control setting. The two process methods then check each
 * group's reimbursement count with a bill query, and its amount with the
 * ReimburseAmountControlService picked by the item's control method. All messages go into one
 * shared list, and that list together with the two group maps decides the bill's abovequota value.
 * isContrl reads the same entry data to decide whether quota control applies to the bill at all.
 */
package kd.fi.er.business.daily.service.helper;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.DeptExpenseItemAndCurrencyBO;
import kd.fi.er.business.daily.service.model.ExpenseItemAndCurrencyBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountBO;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.common.constant.ErExpenseItemConstant;
import kd.fi.er.common.reimctl.ReimburseControlCurrency;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless holder of static methods; its only shared state is the constant status set below.
 */
@Deprecated
public class ReimburseAmountHelper {

    private static final Log log = LogFactory.getLog(ReimburseAmountHelper.class);

    /**
     * Bill status codes left out of both count queries (the "billstatus not in" conditions). The
     * static block fills the set once, and nothing in this class changes it afterwards.
     */
    private static final Set<String> UNFINISHED_STATUS = new HashSet<>();
    static {
        UNFINISHED_STATUS.add("A");
        UNFINISHED_STATUS.add("D");
        UNFINISHED_STATUS.add("H");
    }

    /***************** 校验相关 ****************/

    /**
     * 日常报销单保存前校验
     */
    @Deprecated
    public static List<String> doValidate(final DynamicObject dataEntity) {
        // 结果列表
        List<String> result = Lists.newArrayListWithExpectedSize(0);
        // 申请人
        DynamicObject applierUser = dataEntity.getDynamicObject("applier");
        // 启用代报销
        Boolean multiReimburserFlag = dataEntity.getBoolean("ismultireimburser");

        // With no control company, doValidate returns an empty list at once and leaves abovequota
        // untouched.
        DynamicObject company = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if (company == null) {
            return result;
        }
        Long companyId = (Long) company.getPkValue();

        // Two companies are in play: quota-table lookups use the control company's id, while
        // currency rules and per-item control switches are read through this parameter-setting
        // company.
        DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        // 本位币币别
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));

        // 报销明细 null单据需要处理
        DynamicObjectCollection expenseEntryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // 遍历报销明细, 按照 [费用项目+币别] 和 [申请人] 分组
        Map<ExpenseItemAndCurrencyBO, List<ReimburseAmountBO>> reimburseAmountByExpenseItem = new HashMap<>(
            expenseEntryEntity.size());
        //遍历报销明细,按 [费用项目+币别]和[部门]分组
        Map<DeptExpenseItemAndCurrencyBO, List<ReimburseAmountBO>> deptReimburseAmountByExpenseItem = new HashMap<>(
            expenseEntryEntity.size());
        // Each exit from this loop is a break, not a continue, so one bad entry stops grouping for
        // all the entries after it. Groups already built are still checked below.
        for (int i = 0; i < expenseEntryEntity.size(); i++) {
            DynamicObject expenseEntity = expenseEntryEntity.get(i);
            DynamicObject expenseItemDO = expenseEntity.getDynamicObject("expenseitem");
            final Date happenDateOld = expenseEntity.getDate("happendate");
            if (Objects.isNull(expenseItemDO)) {
                // An entry without an expense item ends the loop without adding a message.
                break;
            }
            if (Objects.isNull(happenDateOld)) {
                result.add(ResManager.loadKDString("请录入费用明细分录上的‘费用发生日期’。", "ReimburseAmountHelper_0",
                    "fi-er-business", new Object[0]));
                // A missing happen date adds a message and stops the loop. The date is only
                // null-checked here and is read again further down.
                break;
            }
            // 获取报销人
            Long reimburseUserId = null;
            // With multi-reimburser on, each entry's own reimburser is used and must be set.
            // Otherwise every entry is charged to the bill's applier.
            if (multiReimburserFlag) {
                if (expenseEntity.getDynamicObject("reimburser") == null) {
                    result.add(ResManager.loadKDString("请录入“费用明细报销人”。", "ReimburseAmountHelper_1", "fi-er-business",
                        new Object[0]));
                    break;
                }
                reimburseUserId = (Long) expenseEntity.getDynamicObject("reimburser").getPkValue();
            } else {
                reimburseUserId = (Long) applierUser.getPkValue();
            }
            // Guards the case where the chosen user object exists but its primary key is null.
            if (null == reimburseUserId) {
                result.add(ResManager.loadKDString("请录入“申请人”或 “费用明细报销人”。", "ReimburseAmountHelper_2",
                    "fi-er-business", new Object[0]));
                break;
            }

            // 费用项目
            Long expenseItemId = (Long) expenseItemDO.getPkValue();

            // 费用发生日期
            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(expenseEntity.getDate("happendate"));

            // Both values stay null when the item's control mode is "0", because that case sets
            // neither.
            BigDecimal reimburseAmount = null;
            Long currencyId = null;

            // 原币币别
            Long oriCurrencyId = (Long) expenseEntity.getDynamicObject("entrycurrency").getPkValue();

            // 费用项目的报销金额限制方式：混合、金额
            String reimCtlType = expenseItemDO.getString("reimctltype");

            // 解析出当前费用项目的报销金额控制方式
            String reimType = expenseItemDO.getString("isreimburseamountctl");

            // 当前费用项目, 报销人是否在限额控制表中存在记录
            boolean hasReimburseAmountData = false;

            // 根据不同的报销金额控制方式, 解析出报销金额
            switch (reimType) {
                // Mode "0": the entry joins no group, so no limit is checked for it.
                case "0":
                    break;
                // Mode "1" (person control): the currency setting picks either the entry's own
                // currency or the bill header currency, and the same setting supplies the matching
                // amount from the entry. Quota data is looked up for the happen date's calendar
                // year.
                case "1":
                    // 根据报销金额控制币别规则设置参数 确定控制币别
                    currencyId =
                        ReimburseControlUtils.getPersonCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO)) == ReimburseControlCurrency.OriCurrency
                            ? oriCurrencyId : baseCurrencyId;
                    // 根据报销金额控制币别计算报销金额
                    reimburseAmount =
                        ReimburseControlUtils.getPersonCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO))
                            .getAmount(expenseEntity);

                    // 获取费用报销人在控制表中是否存在数据
                    hasReimburseAmountData =
                        ReimburseAmountControlService.hasReimburseAmountData(companyId, reimburseUserId, expenseItemId,
                            currencyId, Year.of(happenDate.getYear()));
                    // 混合控制模式, 且控制表中没有数据, 就不做控制
                    if (StringUtils.equals(reimCtlType, "2") && !hasReimburseAmountData) {
                        // This break only leaves the switch, so the entry is skipped and the loop
                        // goes on to the next one.
                        log.info("保存前的校验当前费用项目是混合控制模式, 且额度控制表中没有这个用户的数据");
                        break;
                    }

                    // Entries with the same item, currency and reimburser share one list, so their
                    // amounts are checked together. For example, two taxi entries in the base
                    // currency for one user give one key with two ReimburseAmountBOs.
                    ExpenseItemAndCurrencyBO key =
                        new ExpenseItemAndCurrencyBO(expenseItemId, currencyId, reimburseUserId);
                    if (!reimburseAmountByExpenseItem.containsKey(key)) {
                        reimburseAmountByExpenseItem.put(key, new ArrayList<>());
                    }
                    List<ReimburseAmountBO> reimburseAmountBOs = reimburseAmountByExpenseItem.get(key);
                    reimburseAmountBOs.add(new ReimburseAmountBO(happenDate, reimburseAmount, currencyId));
                    break;
                // Mode "2" (department control): works like person control, but uses the
                // department currency setting and the control department resolved for entry i.
                case "2":   //部门控制
                    //根据部门报销金额控制币别规则设置 计算报销金额
                    currencyId = ReimburseControlUtils.getDeptCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO))
                        == ReimburseControlCurrency.OriCurrency ? oriCurrencyId : baseCurrencyId;
                    reimburseAmount =
                        ReimburseControlUtils.getDeptCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO))
                            .getAmount(expenseEntity);

                    //获取报销单部门
                    DynamicObject deptDO = ReimburseControlUtils.getReimCtlDeptInExpenseEntry(dataEntity, i);
                    Long deptId = ErCommonUtils.getPk(deptDO);

                    //判断部门是否存在记录
                    hasReimburseAmountData =
                        ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId,
                            currencyId, Year.of(happenDate.getYear()));
                    // In mixed mode ("2"), a department with no quota row for that year is not
                    // controlled. In any other mode the entry is always grouped, even without
                    // quota data.
                    if (StringUtils.equals(reimCtlType, "2") && !hasReimburseAmountData) {
                        log.info("保存前的校验当前费用项目是混合控制模式, 且额度控制表中没有这个部门的数据, deptId: " + deptId);
                        break;
                    } else {
                        DeptExpenseItemAndCurrencyBO deptKey =
                            new DeptExpenseItemAndCurrencyBO(expenseItemId, currencyId, deptId);
                        if (!deptReimburseAmountByExpenseItem.containsKey(deptKey)) {
                            deptReimburseAmountByExpenseItem.put(deptKey, new ArrayList<>());
                        }
                        List<ReimburseAmountBO> deptReimburseAmountBOs = deptReimburseAmountByExpenseItem.get(deptKey);
                        deptReimburseAmountBOs.add(new ReimburseAmountBO(happenDate, reimburseAmount, currencyId));
                    }
                    break;
            }
        }

        // Person groups are checked before department groups, so their messages come first in the
        // result.
        processPersonReimCtl(result, dataEntity, companyId, reimburseAmountByExpenseItem);

        processDeptReimCtl(result, dataEntity, companyId, deptReimburseAmountByExpenseItem);

        // 根据校验出的结果设置超出标准字段
        if (reimburseAmountByExpenseItem.isEmpty() && deptReimburseAmountByExpenseItem.isEmpty()) {
            // abovequota "0" means no entry was under control. "1" means at least one message
            // exists, which can include the missing-date or missing-reimburser messages from the
            // loop. "2" means entries were controlled and nothing was reported.
            dataEntity.set("abovequota", "0");
        } else {
            if (!result.isEmpty()) {
                dataEntity.set("abovequota", "1");
            } else {
                dataEntity.set("abovequota", "2");
            }
        }
        return result;
    }

    /**
     * Checks each department group: it skips items switched off for the parameter-setting company,
     * then runs the count check and the amount check, and adds any messages to the shared result.
     */
    private static void processDeptReimCtl(List<String> result, DynamicObject dataEntity, Long companyId,
        Map<DeptExpenseItemAndCurrencyBO, List<ReimburseAmountBO>> deptReimburseAmountByExpenseItem) {
        DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
        // 对按照[费用项目+币别]和[部门]分好组的数据进行校验
        deptReimburseAmountByExpenseItem.forEach((expenseItemAndCurrency, reimburseAmountBOs) -> {

            Long expenseItemId = expenseItemAndCurrency.getExpenseItemId();
            Long currencyId = expenseItemAndCurrency.getCurrencyId();
            Long deptId = expenseItemAndCurrency.getDeptId();

            // 判断费用项目是否需要控制
            boolean isReimburseControl =
                ReimburseAmountControlService.isReimburseLimitControlByExpensenItem(parameterSettingCompanyId,
                    expenseItemId);
            // 费用项目不需要控制, 直接跳过
            if (isReimburseControl) {
                log.info(String.format("需要执行部门额度控制: 公司id:%d, 部门id: %d, 费用项目id:%d", companyId, deptId,
                    expenseItemId));
                // The item is loaded from cache with only the three fields that the control method
                // lookup and the count check read.
                DynamicObject expenseItem = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId,
                    "er_expenseitemedit",
                    "reimburseamountctlmethod,name,reimburseamountctlcount");
                String controlMethod = expenseItem.getString("reimburseamountctlmethod");
                // 费用项目控制方式如果为空, 设置为发生额控制
                controlMethod = StringUtils.defaultIfBlank(controlMethod,
                    ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue());
                // A blank method falls back to Accumulative before the enum lookup, so the map
                // lookup receives a value even when the item has no method set.
                ReimburseAmountControlService controlService = ReimburseAmountControlService.controlServiceMap
                    .get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(controlMethod));
                //排除当前单据id
                List<Long> excludeReimburseBillIds = Lists.newArrayList((Long) dataEntity.getPkValue());
                // The currency condition comes from the department currency setting, so the count
                // query matches bills the same way the grouping picked the currency.
                QFilter currencyQFilter =
                    ReimburseControlUtils.getDeptCtlCurrency(parameterSettingCompanyId).getCurrencyQFilter(currencyId);
                // Count query scope: bills of this department (as resolved for the
                // parameter-setting company), in this currency, with this item on an entry, and
                // not in an excluded status.
                QFilter deptQFilter = ReimburseControlUtils.getReimCtlDeptQFilter(parameterSettingCompanyId, deptId)
                    .and(currencyQFilter).and("expenseentryentity.expenseitem", "=", expenseItemId)
                    .and("billstatus", "not in", UNFINISHED_STATUS);
                // 验证费用项目的控制次数
                String msg =
                    validateExpItemCtlCount(expenseItem, reimburseAmountBOs, deptQFilter, controlService);
                // A count violation and an amount violation are reported separately, so one group
                // can add two messages.
                if (msg != null) {
                    result.add(msg);
                }
                // The current bill's id is passed as excluded, so the amount check does not count
                // this bill's already-saved amounts again.
                ReimburseAmountControlResultBO resultBO = controlService.validateDeptReim(companyId, deptId,
                    expenseItemId, currencyId, reimburseAmountBOs, excludeReimburseBillIds);
                isOverBudget(companyId, result, resultBO);
            }
        });
    }

    /**
     * Counterpart of processDeptReimCtl for person groups. The count query matches the reimburser
     * on expense entries and uses the control company's filter instead of a department filter.
     */
    private static void processPersonReimCtl(List<String> result, DynamicObject dataEntity, Long companyId,
        Map<ExpenseItemAndCurrencyBO, List<ReimburseAmountBO>> reimburseAmountByExpenseItem) {

        DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);

        // 对按照[费用项目+币别]和[申请人] 分好组的数据进行校验
        reimburseAmountByExpenseItem.forEach((expenseItemAndCurrency, reimburseAmountBOs) -> {

            Long expenseItemId = expenseItemAndCurrency.getExpenseItemId();
            Long currencyId = expenseItemAndCurrency.getCurrencyId();
            Long reimburseUserId = expenseItemAndCurrency.getReimburseUserId();

            // 判断费用项目是否需要控制
            boolean isReimburseControl =
                ReimburseAmountControlService.isReimburseLimitControlByExpensenItem(parameterSettingCompanyId,
                    expenseItemId);
            // 费用项目不需要控制, 直接跳过
            if (isReimburseControl) {
                log.info(String.format("需要执行额度控制: 公司id:%d, 用户id: %d, 费用项目id:%d", companyId, reimburseUserId,
                    expenseItemId));
                // 验证当前报销人的报销额度
                // 提前加载出费用项目对象
                DynamicObject expenseItem = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId,
                    "er_expenseitemedit",
                    "reimburseamountctlmethod,name,reimburseamountctlcount");
                String controlMethod = expenseItem.getString("reimburseamountctlmethod");
                // 费用项目控制方式如果为空, 设置为发生额控制
                controlMethod = StringUtils.defaultIfBlank(controlMethod,
                    ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue());
                ReimburseAmountControlService controlService = ReimburseAmountControlService.controlServiceMap
                    .get(ErExpenseItemConstant.ReimburseAmountCtlMethod.getEnumByValue(controlMethod));
                //排除当前单据id
                List<Long> excludeReimburseBillIds = Lists.newArrayList((Long) dataEntity.getPkValue());
                // This filter is built from the control company id, while the currency filter
                // below uses the parameter-setting company.
                QFilter reimCtlCompanyQFilter = ReimburseControlUtils.getPersonReimCtlCompanyQFilter(companyId);
                QFilter currencyQFilter = ReimburseControlUtils
                    .getPersonCtlCurrency(parameterSettingCompanyId).getCurrencyQFilter(currencyId);
                QFilter userQFilter = QFilter.of("expenseentryentity.reimburser=?", reimburseUserId)
                    .and(reimCtlCompanyQFilter).and(currencyQFilter)
                    .and("expenseentryentity.expenseitem", "=", expenseItemId).and("billstatus", "not in",
                        UNFINISHED_STATUS);
                //费用项目报销次数控制
                String msg = validateExpItemCtlCount(expenseItem, reimburseAmountBOs, userQFilter, controlService);
                if (msg != null) {
                    result.add(msg);
                }
                // The amount check gets the grouped entry amounts and the excluded bill id; its
                // result decides whether an over-quota message is added.
                ReimburseAmountControlResultBO resultBO = controlService.validate(companyId, reimburseUserId,
                    expenseItemId, currencyId, reimburseAmountBOs, excludeReimburseBillIds);
                isOverBudget(companyId, result, resultBO);
            }
        });
    }

    /**
     * 是否超预算, 如果超预算往结果集里放数据
     */
    @Deprecated
    protected static void isOverBudget(Long companyId, List<String> result,
        ReimburseAmountControlResultBO resultBO) {
        // Only an over-limit result adds its description. A result within the limit leaves the
        // list unchanged.
        if (resultBO.isOver()) {
            String overDesc = resultBO.getOverDesc();
            result.add(overDesc);
        }
    }

    /**
     * 验证费用项目的控制次数
     */
    private static String validateExpItemCtlCount(DynamicObject expenseItem,
        List<ReimburseAmountBO> reimburseAmountBOs, QFilter userQFilterOrDeptQFilter,
        ReimburseAmountControlService controlService) {
        // Returns a message when saved bills in any happen-date period already reach the item's
        // count limit. Otherwise it returns null.
        int reimburseAmountCtlCount = 0;
        // The assignment inside the condition reads the limit. A missing item or a limit of 0
        // means there is no count control.
        if (expenseItem == null || (reimburseAmountCtlCount = expenseItem.getInt("reimburseamountctlcount")) == 0) {
            return null;
        }
        // Entries are grouped by the year and month of their happen date, and only these month
        // keys drive the queries. For example, entries dated 3 and 20 March plus 2 April give two
        // keys, March and April.
        Map<YearMonth, List<ReimburseAmountBO>> reimburses = reimburseAmountBOs.stream()
            .collect(Collectors.groupingBy(reimburseAmountBO -> YearMonth.from(reimburseAmountBO.getHappenDate())));
        // The date field to filter on is configurable, so it is built into the filter text instead
        // of being fixed.
        String quotaDateField = ErStdConfig.getQuotaDateField();
        String filterStr = "%s >= ? and %s <= ?";
        filterStr = String.format(filterStr, quotaDateField, quotaDateField);
        // The map comes from groupingBy, so months are visited in hash order, and the first month
        // that violates the limit decides the returned message.
        for (YearMonth yearMonth : reimburses.keySet()) {
            Map<String, LocalDate> reimburseBillHappenDatePeriod =
                controlService.getReimburseBillHappenDatePeriod(yearMonth);
            // The control service maps each month to a start and end date, so a period can differ
            // from the calendar month. Both ends are inclusive (>= and <=).
            QFilter qFilter = QFilter.of(filterStr,
                ErCommonUtils.getDateFromLocalDate(reimburseBillHappenDatePeriod.get("start")),
                ErCommonUtils.getDateFromLocalDate(reimburseBillHappenDatePeriod.get("end")));
            // Loads only id and billno for bills matching both the period filter and the person or
            // department filter.
            DynamicObject[] dailyReimburseBills = BusinessDataServiceHelper.load(
                "er_dailyreimbursebill", "id,billno",
                new QFilter[] {qFilter, userQFilterOrDeptQFilter});
            // Reaching the limit is already a violation, because the bill being saved would be one
            // more. With a limit of 2 and two saved bills found, the message reports 2 times and
            // lists both bill numbers.
            if (ArrayUtils.isNotEmpty(dailyReimburseBills)
                && dailyReimburseBills.length >= reimburseAmountCtlCount) {
                List<String> billNos = Arrays.stream(dailyReimburseBills).map(e -> (String) e.get("billno"))
                    .collect(Collectors.toList());
                // The message fills in the item's default-language name, the count found, and the
                // bill numbers joined by commas.
                return String.format(ResManager.loadKDString("%1$s已报销%2$s次（单号:%3$s），当前报销超出限制次数。",
                    "ReimburseAmountHelper_6", "fi-er-business", new Object[0]),
                    ((OrmLocaleValue)expenseItem.get("name")).getDefaultItem(), String.valueOf(dailyReimburseBills.length), String.join(",", billNos));
            }
        }
        // No month reached the limit, including when the entry list is empty.
        return null;
    }

    /**
     * Decides whether quota control applies to the bill. It returns false only when there is no
     * control company, or when an entry in mode "1" or "2" has control type "1", no quota row for
     * its year, the zero-quota setting on and the company's limit control type "3". Every other
     * path ends in true.
     */
    @Deprecated
    public static boolean isContrl(DynamicObject dataEntity) {
        // 启用零控制金额参数
        boolean quotaZeroIsCtrl = ErStdConfig.quotaZeroIsCtrl();
        // 报销明细 null单据需要处理
        DynamicObjectCollection expenseEntryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");

        DynamicObject company = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if (company == null) {
            return false;
        }
        // The limit control type is read for the control company once, before the loop, and is
        // compared in both the person and department cases.
        String reimburseLimitControlType =
            ReimburseAmountControlService.getReimburseLimitControlType((Long) company.getPkValue());
        DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        Long companyId = (Long) company.getPkValue();
        // 申请人
        DynamicObject applierUser = dataEntity.getDynamicObject("applier");
        // 启用代报销
        Boolean multiReimburserFlag = dataEntity.getBoolean("ismultireimburser");
        // 本位币币别
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // Like doValidate, this loop uses break, so entries after a break are never checked for
        // the false case.
        for (int i = 0; i < expenseEntryEntity.size(); i++) {
            DynamicObject expenseEntity = expenseEntryEntity.get(i);
            DynamicObject expenseItemDO = expenseEntity.getDynamicObject("expenseitem");
            final Date happenDateOld = expenseEntity.getDate("happendate");
            // A missing item or happen date ends the scan, and the method then returns true.
            if (Objects.isNull(expenseItemDO) || Objects.isNull(happenDateOld)) {
                break;
            }
            // 获取报销人
            Long reimburseUserId = null;
            if (multiReimburserFlag) {
                if (expenseEntity.getDynamicObject("reimburser") == null) {
                    // A missing reimburser under multi-reimburser returns true right away; entries
                    // after it are not checked.
                    return true;
                }
                reimburseUserId = (Long)expenseEntity.getDynamicObject("reimburser").getPkValue();
            } else {
                reimburseUserId = (Long)applierUser.getPkValue();
            }
            if (null == reimburseUserId) {
                // A null reimburser key also ends the scan, which leads to true.
                break;
            }
            // 费用项目
            Long expenseItemId = (Long)expenseItemDO.getPkValue();
            // 费用发生日期
            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(expenseEntity.getDate("happendate"));
            Long currencyId = null;
            // 原币币别
            Long oriCurrencyId = (Long)expenseEntity.getDynamicObject("entrycurrency").getPkValue();
            // 费用项目的报销金额限制方式：混合、金额
            String reimCtlType = expenseItemDO.getString("reimctltype");
            // 解析出当前费用项目的报销金额控制方式
            String reimType = expenseItemDO.getString("isreimburseamountctl");
            // 当前费用项目, 报销人是否在限额控制表中存在记录
            boolean hasReimburseAmountData = false;
            // 根据不同的报销金额控制方式进行判断
            switch (reimType) {
                case "0":
                    break;
                // Here only the control currency is worked out, because the method needs to know
                // whether quota data exists and does not need an amount.
                case "1":
                    // 根据报销金额控制币别规则设置参数 确定控制币别
                    currencyId = ReimburseControlUtils.getPersonCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO)) == ReimburseControlCurrency.OriCurrency ? oriCurrencyId : baseCurrencyId;
                    // 获取费用报销人在控制表中是否存在数据
                    hasReimburseAmountData =
                        ReimburseAmountControlService.hasReimburseAmountData(companyId, reimburseUserId, expenseItemId,
                            currencyId, Year.of(happenDate.getYear()));
                    // All four conditions must hold for false. For example, with control type "1",
                    // no quota row for 2024, the zero-quota setting on and limit type "3", the
                    // method returns false. If the limit type were "2", the loop would go on.
                    if (StringUtils.equals(reimCtlType, "1") && !hasReimburseAmountData && quotaZeroIsCtrl
                        && "3".equals(reimburseLimitControlType)) {
                        return false;
                    }
                    break;
                // Same test as the person case, but with the department currency setting and the
                // department resolved for entry i.
                case "2":   //部门控制
                    //根据部门报销金额控制币别规则设置 确定控制币别
                    currencyId =
                        ReimburseControlUtils.getDeptCtlCurrency(ErCommonUtils.getPk(parameterSettingCompanyDO))
                            == ReimburseControlCurrency.OriCurrency ? oriCurrencyId : baseCurrencyId;
                    //获取报销单部门
                    DynamicObject deptDO = ReimburseControlUtils.getReimCtlDeptInExpenseEntry(dataEntity, i);
                    Long deptId = ErCommonUtils.getPk(deptDO);
                    //部门是否存在控制数据
                    hasReimburseAmountData =
                        ReimburseAmountControlService.hasDeptReimburseAmountData(companyId, deptId, expenseItemId,
                            currencyId, Year.of(happenDate.getYear()));
                    if (StringUtils.equals(reimCtlType, "1") && !hasReimburseAmountData && quotaZeroIsCtrl
                        && "3".equals(reimburseLimitControlType)) {
                        return false;
                    }
                    break;
            }
        }
        // Reached when no entry met the false condition, including an empty entry list.
        return true;
    }

}
