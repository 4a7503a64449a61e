/*
 * Checks the reimbursed amounts on daily reimbursement bills against expense-item quotas and
 * returns the over-quota messages. When several bills in the batch share the quota-control company
 * of dataEntity, their expense entries are merged so they are checked together. Entries are
 * counted by expense item and year, month or quarter, then summed by item, currency and either
 * person or department. Each resulting group is passed to a QuotaCtrlMode chosen by
 * QuotaCtrlModeFactory. Afterwards the bill's abovequota field is set to reflect whether any quota
 * was checked or exceeded.
 */
package kd.fi.er.business.reimamountctl.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常报销单额度校验
 *
 */
public class DailyReimQuotaValidate {

    //日常报销单额度实时校验
    public static List<String> validDailyReimQuota(DynamicObject dataEntity, String billEntityType, ExtendedDataEntity[] dataEntities) {

        // This starts empty and is returned unchanged on the early exits below; over-quota
        // messages are appended to it later.
        List<String> result = Lists.newArrayListWithExpectedSize(0);

        //多张单据一起校验时，合并同一额度控制公司下各单据的费用明细
        List<DynamicObject> longSet = Arrays.stream(dataEntities)
            .map(ExtendedDataEntity::getDataEntity)
            .filter(entity -> Objects.equals(ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(entity)), ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity))))
            .collect(Collectors.toList());
        // When more than one bill in the batch matches, the merged collection holds every matching
        // bill's entries. Otherwise only dataEntity's own entries are used, which includes the
        // case where dataEntities is empty.
        DynamicObjectCollection expenseEntrys;
        if (longSet.size() > 1) {
            expenseEntrys = new DynamicObjectCollection();
            for (DynamicObject item : longSet) {
                expenseEntrys.addAll(item.getDynamicObjectCollection("expenseentryentity"));
            }
        } else {
            expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        // When there are no entries, the method returns before abovequota is set, so that field
        // keeps its previous value.
        if (expenseEntrys == null || expenseEntrys.isEmpty()) {
            return result;
        }

        // This id becomes the only not-in id of each QuotaAmountBO built below; the ids of the
        // other merged bills are not added.
        Long currBillId = (Long) dataEntity.getPkValue();
        DynamicObject quotaCtrlCompany = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        if (quotaCtrlCompany == null) {
            return result;
        }
        Long quotaCtrlCompanyId = ErCommonUtils.getPk(quotaCtrlCompany);

        DynamicObject company = dataEntity.getDynamicObject("company");
        Long companyId = ErCommonUtils.getPk(company);

        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // Both control-currency parameters are read for the bill's own company rather than the
        // quota-control company. A value of "0" selects the entry currency with expeapproveamount;
        // any other value selects the bill currency with expeapprovecurramount.
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");

        //按费用项目+币别+人员/部门汇总报销金额
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> empExpItemAmount = new HashMap<>(expenseEntrys.size());
        // The keys carry the expense item, currency, person or department id, and an entry count;
        // the values list each entry's date, amount and currency.
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> deptExpItemAmount = new HashMap<>(expenseEntrys.size());

        //按费用项目+年度分组
        Map<Object, List<DynamicObject>> collect = expenseEntrys.stream()
            .collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
                // The yearly grouping key is the expense item pk, a dash and the year, for example
                // "100-2024". An entry without an expense item gets "-2024". All entries go into
                // this map.
                @Override
                public Object apply(DynamicObject dynamicObject) {

                    Date date = dynamicObject.getDate("happendate");
                    // When the standard config quotaDateField is "2", the bill's bizdate replaces
                    // each entry's happendate when placing the entry in a period. The loop below
                    // follows the same rule, so its lookups produce the same keys.
                    boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
                    if (bizDateQuotaDate) {
                        date = dataEntity.getDate("bizdate");
                    }

                    LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                    int year = happenDate.getYear();


                    StringBuilder builder = new StringBuilder();
                    builder.append(dynamicObject.getDynamicObject("expenseitem") != null ? dynamicObject.getDynamicObject("expenseitem").getPkValue() : "");
                    builder.append("-");
                    builder.append(year);
                    return builder.toString();
                }
            }));

        //按月控制的费用项目，按费用项目+年月分组
        Map<Object, List<DynamicObject>> second = expenseEntrys.stream()
            .filter(ite -> ite.getDynamicObject("expenseitem") != null &&
                "B".equals(ite.getDynamicObject("expenseitem").get("reimburseamountctlmethod")))
            .collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
                // Only items whose reimburseamountctlmethod is "B" are grouped by month. The key
                // joins the pk, year and month with no separator, for example pk 100 in March 2024
                // gives "10020243".
                @Override
                public Object apply(DynamicObject dynamicObject) {
                    Date date = dynamicObject.getDate("happendate");
                    boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
                    if (bizDateQuotaDate) {
                        date = dataEntity.getDate("bizdate");
                    }
                    LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();


                    StringBuilder builder = new StringBuilder();
                    builder.append(dynamicObject.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    return builder.toString();
                }
            }));

        //按季度控制的费用项目，按费用项目+年度+季度分组
        Map<Object, List<DynamicObject>> secondOnd = expenseEntrys.stream()
            .filter(ite -> ite.getDynamicObject("expenseitem") != null &&
                "E".equals(ite.getDynamicObject("expenseitem").get("reimburseamountctlmethod")))
            .collect(Collectors.groupingBy(new Function<DynamicObject, Object>() {
                // Only items with method "E" are grouped by quarter. (month - 1) / 3 maps months
                // 1-3 to 0, 4-6 to 1, 7-9 to 2 and 10-12 to 3, so May 2024 for pk 100 gives
                // "10020241".
                @Override
                public Object apply(DynamicObject dynamicObject) {
                    Date date = dynamicObject.getDate("happendate");
                    boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
                    if (bizDateQuotaDate) {
                        date = dataEntity.getDate("bizdate");
                    }
                    LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();


                    StringBuilder builder = new StringBuilder();
                    builder.append(dynamicObject.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append((month - 1) / 3);
                    return builder.toString();
                }
            }));

        Date bizDate = dataEntity.getDate("bizdate");
        // The config is read once for the loop; the grouping functions above read it again for
        // each entry.
        boolean bizDateQuotaDate = "2".equals(ErStdConfig.get("quotaDateField"));
        for (DynamicObject expenseEntry : expenseEntrys) {
            DynamicObject entryExpenseitem = expenseEntry.getDynamicObject("expenseitem");
            // Entries without an expense item take no part in quota control, although they are
            // still counted in the yearly map under the "-year" key.
            if (entryExpenseitem == null) {
                continue;
            }
            Long expItemId = (Long) entryExpenseitem.getPkValue();

            Long oriCurrency = (Long) expenseEntry.getDynamicObject("entrycurrency").getPkValue();

            Date date = expenseEntry.getDate("happendate");
            if (bizDateQuotaDate) {
                date = bizDate;
            }
            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);

            // Only "1" (person dimension) and "2" (department dimension) are collected; entries
            // with any other value are not checked.
            String ctrlMode = entryExpenseitem.getString("isreimburseamountctl");
            if ("1".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                if ("0".equals(personCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = expenseEntry.getBigDecimal("expeapproveamount");
                } else {
                    currencyId = baseCurrencyId;
                    reimedAmount = expenseEntry.getBigDecimal("expeapprovecurramount");
                }
                // 对公报销单取申请人作为控制人，其他取分录报销人
                Long travelerId;
                // For public reimbursement bills, every entry is charged to the bill's applier;
                // for other bills, each entry is charged to its own reimburser.
                if (ErEntityTypeUtils.isPublicReimburseBill(billEntityType)) {
                    travelerId = (Long) dataEntity.getDynamicObject("applier").getPkValue();
                } else {
                    travelerId = (Long) expenseEntry.getDynamicObject("reimburser").getPkValue();
                }

                // size ends up as the number of entries for the same item in the entry's control
                // period. It starts as the yearly count, is replaced by the monthly count for
                // method "B" items, and is replaced by the quarterly count for method "E" items.
                // For example, if item 100 is method "B" and has three entries in 2024, two of
                // them in March, then each March entry gets size 2. If the item were neither "B"
                // nor "E", each entry would get size 3.
                Integer size = 1;

                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append("-");
                    builder.append(happenDate.getYear());
                    // This lookup always finds a group, because the key is built with the same
                    // date rule and format used to build the yearly map.
                    size = collect.get(builder.toString()).size();
                }

                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    StringBuilder builder = new StringBuilder();
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    // This map has no group for items not controlled by month, so the null check
                    // keeps the yearly count for them.
                    if (second.get(builder.toString()) != null) {
                        size = second.get(builder.toString()).size();
                    }
                }


                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();

                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append((month - 1) / 3);
                    // Likewise, this lookup returns a group only for quarter-controlled items.
                    if (secondOnd.get(builder.toString()) != null) {
                        size = secondOnd.get(builder.toString()).size();
                    }
                }

                // The entry count is stored in the key and later handed to validate through
                // getExpItemSize.
                ExpItemCurrencyReimerBO empKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, travelerId, size);
                if (!empExpItemAmount.containsKey(empKey)) {
                    empExpItemAmount.put(empKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> reimburseAmountBOs = empExpItemAmount.get(empKey);
                // Each entry is added separately with its date, so the quota mode receives every
                // individual amount rather than a pre-summed total.
                reimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId));
            } else if ("2".equals(ctrlMode)) {
                Long currencyId;
                BigDecimal reimedAmount;
                if ("0".equals(deptCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = expenseEntry.getBigDecimal("expeapproveamount");
                } else {
                    currencyId = baseCurrencyId;
                    reimedAmount = expenseEntry.getBigDecimal("expeapprovecurramount");
                }
                // The department dimension is charged to the entry's reimctldept, not to the
                // applier or reimburser.
                Long deptId = (Long) expenseEntry.getDynamicObject("reimctldept").getPkValue();
                // Within the department branch, size is derived the same way as in the person
                // branch.
                Integer size = 1;

                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append("-");
                    builder.append(happenDate.getYear());
                    size = collect.get(builder.toString()).size();
                }

                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    StringBuilder builder = new StringBuilder();
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    if (second.get(builder.toString()) != null) {
                        size = second.get(builder.toString()).size();
                    }
                }

                if (expenseEntry.getDynamicObject("expenseitem") != null) {
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();

                    StringBuilder builder = new StringBuilder();
                    builder.append(expenseEntry.getDynamicObject("expenseitem").getPkValue());
                    builder.append(year);
                    builder.append((month - 1) / 3);
                    if (secondOnd.get(builder.toString()) != null) {
                        size = secondOnd.get(builder.toString()).size();
                    }
                }

                // This key uses the same key type as the person map, with the department id in the
                // person-or-department slot.
                ExpItemCurrencyReimerBO deptKey = new ExpItemCurrencyReimerBO(expItemId, currencyId, deptId, size);
                if (!deptExpItemAmount.containsKey(deptKey)) {
                    deptExpItemAmount.put(deptKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> deptReimburseAmountBOs = deptExpItemAmount.get(deptKey);
                deptReimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId));
            }
        }

        // Both bill-type lists come from system parameters of the bill's company. They are set on
        // every QuotaAmountBO, for the person dimension and the department dimension alike.
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);

        // AtomicBoolean is used so the forEach lambdas below can change these flags; plain local
        // booleans would have to be effectively final.
        AtomicBoolean isHaveQuota = new AtomicBoolean(false);
        AtomicBoolean isOverQuota = new AtomicBoolean(false);

        //个人维度额度校验
        empExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
            // This flag becomes true as soon as any person or department group exists, which means
            // at least one entry had control mode "1" or "2".
            isHaveQuota.set(true);
            QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
            quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
            quotaAmountBO.setEmpCtlBill(empCltList);
            quotaAmountBO.setDeptCtlBill(deptCltList);
            // A new list is created for each group, so no two QuotaAmountBO objects share the same
            // not-in list.
            quotaAmountBO.setNotInIds(Lists.newArrayList(currBillId));
            quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
            // 设置费用项目
            QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());

            // 按参数设置额度币别（原币或本位币）
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
            // The factory picks the control mode from the QuotaAmountBO that has just been filled,
            // so every setter above must run before this call.
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
            ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO,expItemCurrencyReimerBO.getExpItemSize());
            if (res.isOver()) {
                isOverQuota.set(true);
                // When the result carries its own message, that message is used; otherwise the
                // standard over-quota description is added.
                if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                    result.add(res.getSelfMsg());
                } else {
                    result.add(res.getOverDesc());
                }
            }
        });

        //部门维度额度校验
        deptExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
            // This block repeats the person-dimension check for department groups, with the
            // department currency parameter in place of the person one.
            isHaveQuota.set(true);
            QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
            quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
            quotaAmountBO.setEmpCtlBill(empCltList);
            quotaAmountBO.setDeptCtlBill(deptCltList);
            quotaAmountBO.setNotInIds(Lists.newArrayList(currBillId));
            quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
            // 设置费用项目
            QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());

            // 按参数设置额度币别（原币或本位币）
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtrlCurrency, expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
            ReimburseAmountControlResultBO res = quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO,expItemCurrencyReimerBO.getExpItemSize());
            if (res.isOver()) {
                isOverQuota.set(true);
                if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                    result.add(res.getSelfMsg());
                } else {
                    result.add(res.getOverDesc());
                }
            }
        });
        // abovequota is "0" when no entry was under person or department control. It is "1" when
        // any group, in either dimension, exceeded its quota, and "2" when all groups passed.
        if (!isHaveQuota.get()) {
            dataEntity.set("abovequota", "0");
        } else if (isOverQuota.get()) {
            dataEntity.set("abovequota", "1");
        } else {
            dataEntity.set("abovequota", "2");
        }
        // The returned list is empty when nothing exceeded a quota, and holds one message per
        // group that did.
        return result;
    }
}
