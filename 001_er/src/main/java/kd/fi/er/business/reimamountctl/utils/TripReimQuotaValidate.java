/*
 * Checks trip reimbursement bills against person and department quotas and returns one message for
 * each breach. It keeps only the passed bills whose control company matches the current bill and
 * gathers their trip rows and travel-detail rows. It stops early with an error message for any
 * trip row that has no expense item. Each travel detail is then put into a group keyed by expense
 * item, currency, traveler or department, and a row count. Each group is checked by a control mode
 * built from a new QuotaAmountBO that QuotaCtrlUtil fills. The current bill's abovequotaemp and
 * abovequotadept fields record whether any quota applied and whether it was exceeded.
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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlMode;
import kd.fi.er.business.reimamountctl.mode.QuotaCtrlModeFactory;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.ExpItemCurrencyReimerBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimQuotaValidate {
    public static void genQuotaAmount(QuotaAmountBO quotaAmountBO, DynamicObject expItem) {
    }

    public static void genExpenseQuotaAmount(Long companyId, DynamicObject expenseDO) {
    }


    /**
     * Returns an empty list when the control company is missing or no quota is exceeded. Returns
     * expense-item-missing messages when a trip row lacks an item, and null when the kept bills
     * have no travel-detail rows. dataEntity's own rows are counted only if it is among
     * dataEntities. The two flag fields are written only on the full path.
     */
    public static List<String> validTripReimQuota(DynamicObject dataEntity, ExtendedDataEntity[] dataEntities) {
        List<String> result = Lists.newArrayListWithExpectedSize(0);

        // 只保留与当前单据控制单位相同的单据
        List<DynamicObject> longSet = Arrays.stream(dataEntities)
                .map(ite -> ite.getDataEntity())
                .filter(entity -> ErCommonUtils
                        .getPk(ReimburseControlUtils.getReimburseControlCompany(dataEntity)) //行级组织
                        .equals(ErCommonUtils.getPk(ReimburseControlUtils.getReimburseControlCompany(entity))))
                .collect(Collectors.toList());

        // 当前单据id
        Long currBillId = (Long) dataEntity.getPkValue();
        // 控制组织
        // 控制组织为空的时候，不执行额度
        DynamicObject quotaCtrlCompany = ReimburseControlUtils.getReimburseControlCompany(dataEntity);
        // A missing control company ends the check with no messages and leaves both flag fields
        // unchanged.
        if (quotaCtrlCompany == null) {
            return result;
        }
        Long quotaCtrlCompanyId = ErCommonUtils.getPk(quotaCtrlCompany);

        // 参数设置单位
        DynamicObject company = ReimburseControlUtils.getParameterSettingCompany(dataEntity);
        // Parameters come from the parameter-setting company, which is looked up separately from
        // the control company used above. The two currency parameters choose original ("0") or
        // base currency separately for person and department quotas.
        Long companyId = ErCommonUtils.getPk(company);

        // 单据本位币
        Long baseCurrencyId = ErCommonUtils.getPk(dataEntity.getDynamicObject("currency"));
        // 人员额度控制币别（0原币/1本位币）
        String personCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        // 部门额度控制币别（0原币/1本位币）
        String deptCtrlCurrency = (String) ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");

        // Flattened across every kept bill: tripEntries collects all trip rows and travelList all
        // their travel details, so each group below can mix rows from several bills.
        DynamicObjectCollection travelList = new DynamicObjectCollection();
        DynamicObjectCollection tripEntries=new DynamicObjectCollection();
        for (DynamicObject item : longSet) {
            // 行程分录
            DynamicObjectCollection tripEntry = item.getDynamicObjectCollection("tripentry");
            tripEntries.addAll(tripEntry);

            for (DynamicObject trip : tripEntry) {
                // 差旅费用明细
                DynamicObjectCollection travelEntries = trip.getDynamicObjectCollection("entryentity");
                travelList.addAll(travelEntries);
                // Each trip row without an expense item adds the same message. All such messages
                // are returned before any quota is checked.
                if(trip.getDynamicObject("tripexpenseitem")==null){
                    result.add(ResManager.loadKDString("费用项目不能为空。", "TripReimQuotaValidate_0", "fi-er-business",new Object[0]));
                }
            }
        }
        if(result.size()>0){
            return result;
        }
        // With no travel details there is nothing to check, so null is returned rather than an
        // empty list, and the flag fields stay unchanged.
        if (travelList.isEmpty()) {
            return null;
        }

        // <费用项目，币别，人/部门ID，条数>, 费用明细金额
        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> empExpItemAmount =
                new HashMap<>(travelList.size());

        Map<ExpItemCurrencyReimerBO, List<ExpItemAmountBO>> deptExpItemAmount =
                new HashMap<>(travelList.size());

        // Groups all trip rows by expense item id, with a null key for rows that have none. A
        // group's size is the default row count for that item.
        Map<Object,List<DynamicObject>>  collect=tripEntries.stream().collect(Collectors.groupingBy(v->{
            return v.getDynamicObject("tripexpenseitem")!=null?v.getDynamicObject("tripexpenseitem").getPkValue():null;
        }));

        // For items whose reimburseamountctlmethod is "B", trip rows are grouped again by item id,
        // year and month of triphappendate, joined without separators. For example, item 5 with
        // year Y and month 11 gives the key "5Y11".
        Map<Object,List<DynamicObject>>  second=tripEntries.stream().filter(ite->ite.getDynamicObject("tripexpenseitem")!=null&&"B".equals(
                ite.getDynamicObject("tripexpenseitem").get("reimburseamountctlmethod"))).
                collect(Collectors.groupingBy(v->{
                    Date date = v.getDate("triphappendate");
                    LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(date);
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder=new StringBuilder();
                    builder.append(v.getDynamicObject("tripexpenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    return builder.toString();
                }));

        // 分录为明细粒度，所以一条费用明细，就是一个单据项目粒度。
        for (DynamicObject travel : travelList) {

            // Details without an expense item are skipped and count toward no quota.
            DynamicObject travelexpenseitem = travel.getDynamicObject("travelexpenseitem");
            if (travelexpenseitem == null) {
                continue;
            }
            Long expItemId = (Long) travelexpenseitem.getPkValue();
            Long oriCurrency = (Long) travel.getDynamicObject("entrycurrency").getPkValue();

            LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(travel.getDate("travelhappendate"));

            // The control mode comes from the detail's own expense item reference. "1" goes to
            // person quotas, "2" to department quotas, and any other value to neither.
            String ctrlMode = travelexpenseitem.getString("isreimburseamountctl");
            if ("1".equals(ctrlMode)) {
                // 人员额度控制
                // 币别
                Long currencyId;
                BigDecimal reimedAmount;
                // Any value other than "0" uses the bill's base currency and the base-currency
                // approved amount.
                if ("0".equals(personCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = travel.getBigDecimal("orientryappamount");
                } else {
                    currencyId = baseCurrencyId;
                    reimedAmount = travel.getBigDecimal("entryappamount");
                }
                // Only the first traveler on the detail is used as the key, so the detail's whole
                // amount goes to that traveler's group.
                Long travelerId = (Long) travel.getDynamicObjectCollection("trip2travelers").get(0)
                        .get("fbasedataid.id");

                // The count starts at 1. It becomes the number of trip rows with this item, and
                // for method "B" items it becomes the number of those rows in the same year and
                // month as this detail. For example, three trip rows for item 5, two of them in
                // the detail's month under method B, give 2.
                Integer size = 1;
                if (travel.getDynamicObject("travelexpenseitem") != null &&
                        collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue())!=null
                )
                    size = collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()).size();

                if(travel.getDynamicObject("travelexpenseitem")!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder=new StringBuilder();
                    builder.append(travel.getDynamicObject("travelexpenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    if(second.get(builder.toString())!=null)
                        size = second.get(builder.toString()).size();
                }

                // The key also carries the count. Details with equal keys share one list, and each
                // detail adds one ExpItemAmountBO holding its happen date, amount and currency.
                ExpItemCurrencyReimerBO empKey = new ExpItemCurrencyReimerBO(expItemId,
                        currencyId, travelerId, size);
                if (!empExpItemAmount.containsKey(empKey)) {
                    empExpItemAmount.put(empKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> reimburseAmountBOs = empExpItemAmount.get(empKey);
                reimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId));
            } else if ("2".equals(ctrlMode)) {
                // 部门额度控制
                Long currencyId;
                // Same currency choice as the person branch but driven by the department
                // parameter. The department comes from the detail's travelquotactldept, which has
                // to be set for department-controlled items.
                BigDecimal reimedAmount;
                if ("0".equals(deptCtrlCurrency)) {
                    currencyId = oriCurrency;
                    reimedAmount = travel.getBigDecimal("orientryappamount");
                } else {
                    currencyId =baseCurrencyId;
                    reimedAmount = travel.getBigDecimal("entryappamount");
                }
                // 额度控制单据部门
                Long deptId = (Long) travel.getDynamicObject("travelquotactldept").getPkValue();

                // The row count is worked out by the same rule as in the person branch.
                Integer size = 1;
                if (travel.getDynamicObject("travelexpenseitem") != null &&
                    collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue())!=null)
                    size = collect.get(travel.getDynamicObject("travelexpenseitem").getPkValue()).size();

                if(travel.getDynamicObject("travelexpenseitem")!=null){
                    int year = happenDate.getYear();
                    int month = happenDate.getMonth().getValue();
                    StringBuilder builder=new StringBuilder();
                    builder.append(travel.getDynamicObject("travelexpenseitem").getPkValue());
                    builder.append(year);
                    builder.append(month);
                    if(second.get(builder.toString())!=null)
                        size = second.get(builder.toString()).size();
                }

                ExpItemCurrencyReimerBO deptKey = new ExpItemCurrencyReimerBO(expItemId,
                        currencyId, deptId, size);
                if (!deptExpItemAmount.containsKey(deptKey)) {
                    deptExpItemAmount.put(deptKey, new ArrayList<>());
                }
                List<ExpItemAmountBO> deptReimburseAmountBOs = deptExpItemAmount.get(deptKey);
                deptReimburseAmountBOs.add(new ExpItemAmountBO(happenDate, reimedAmount, currencyId));
            }
        }
        // The bill-type lists for person and department quotas are loaded once and shared by every
        // model built below.
        List<String> empCltList = SystemParamterUtil.getEmpCltBillList(companyId);
        List<String> deptCltList = SystemParamterUtil.getDeptCltBillList(companyId);
        // ==== 开始校验控制 ====
        AtomicBoolean isHaveEmpQuota = new AtomicBoolean(false);
        AtomicBoolean isOverEmpQuota = new AtomicBoolean(false);
        // 人员额度
        empExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
            // Reaching this lambda means at least one person group exists, which rules out flag
            // "0" below.
            isHaveEmpQuota.set(true);
            QuotaAmountBO quotaAmountBO = new QuotaAmountBO();
            quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
            quotaAmountBO.setEmpCtlBill(empCltList);
            quotaAmountBO.setDeptCtlBill(deptCltList);
            quotaAmountBO.setNotInIds(Lists.newArrayList(currBillId));
            // Each group gets its own model: the control company, both bill-type lists, the
            // current bill id passed as the id to exclude, and the traveler as userOrDeptId.
            quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
            // 设置报销的 quotaAmountBO
            QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
            // 额度币别
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, personCtrlCurrency,
                    expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());
            // 构建校验模式
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);

            // 获取校验结果

            ReimburseAmountControlResultBO res =
                    quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
            // The mode is chosen after genQuotaExpItem and genQuotaCurrency have filled the model.
            // The group's currency is passed as both the original and the base id, and the group's
            // row count goes to validate. An over result adds its own message when that is
            // non-empty, otherwise its standard description.
            if (res.isOver()) {
                isOverEmpQuota.set(true);
                if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                    result.add(res.getSelfMsg());
                } else {
                    result.add(res.getOverDesc());
                }
            }
        });

        // "0" means no person quota applied, "1" means at least one group was exceeded, and "2"
        // means every group stayed within quota.
        if (!isHaveEmpQuota.get()) {
            dataEntity.set("abovequotaemp", "0");
        } else if (isOverEmpQuota.get()) {
            dataEntity.set("abovequotaemp", "1");
        } else {
            dataEntity.set("abovequotaemp", "2");
        }

        // Separate flags so department results are recorded independently of person results.
        AtomicBoolean isHaveDeptQuota = new AtomicBoolean(false);
        AtomicBoolean isOverDeptQuota = new AtomicBoolean(false);
        // 部门额度
        deptExpItemAmount.forEach((expItemCurrencyReimerBO, expItemAmountBOs) -> {
            isHaveDeptQuota.set(true);
            QuotaAmountBO quotaAmountBO = new QuotaAmountBO();

            quotaAmountBO.setCompanyId(quotaCtrlCompanyId);
            quotaAmountBO.setEmpCtlBill(empCltList);
            quotaAmountBO.setDeptCtlBill(deptCltList);
            quotaAmountBO.setNotInIds(Lists.newArrayList(currBillId));
            // Same model setup as the person loop, except that the department is userOrDeptId and
            // the department currency parameter is used.
            quotaAmountBO.setUserOrDeptId(expItemCurrencyReimerBO.getUserOrDeptId());
            // 设置报销的 quotaAmountBO
            QuotaCtrlUtil.genQuotaExpItem(quotaAmountBO, expItemCurrencyReimerBO.getExpItemId());
            // 额度币别
            QuotaCtrlUtil.genQuotaCurrency(quotaAmountBO, deptCtrlCurrency,
                    expItemCurrencyReimerBO.getCurrencyId(), expItemCurrencyReimerBO.getCurrencyId());

            // 构建校验模式
            QuotaCtrlMode quotaCtrlMode = QuotaCtrlModeFactory.getQuotaCtrlMode(quotaAmountBO);
            // 获取校验结果
            ReimburseAmountControlResultBO res =
                    quotaCtrlMode.validate(expItemAmountBOs, quotaAmountBO, expItemCurrencyReimerBO.getExpItemSize());
            // An exceeded department quota adds its message after all person messages, using the
            // same message choice as the person loop.
            if (res.isOver()) {
                isOverDeptQuota.set(true);
                if (StringUtils.isNotEmpty(res.getSelfMsg())) {
                    result.add(res.getSelfMsg());
                } else {
                    result.add(res.getOverDesc());
                }
            }
        });

        // The same three-state flag as for persons, written to abovequotadept.
        if (!isHaveDeptQuota.get()) {
            dataEntity.set("abovequotadept", "0");
        } else if (isOverDeptQuota.get()) {
            dataEntity.set("abovequotadept", "1");
        } else {
            dataEntity.set("abovequotadept", "2");
        }
        // Person messages come before department messages, and the list is empty when nothing was
        // exceeded.
        return result;
    }
}
