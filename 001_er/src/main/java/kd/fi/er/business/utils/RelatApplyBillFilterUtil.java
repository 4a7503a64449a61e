/*
 * Builds the query filter for choosing which apply bills a reimbursement may link to, and rechecks
 * existing links after the company changes. The base filter keeps bills in status E with a
 * positive balance. The company's "relatapplybillfilterrange" parameter then narrows it by
 * applicant, department or company. checkApplyBillAfterCompanyChanged applies the same filter to
 * the ids that are already linked.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.common.sysparam.RelatApplyBillFilterRangeEnum;

/**
 * <p>F7过滤条件的类</p>
 */
public class RelatApplyBillFilterUtil {

    /**
     * 获取申请单过滤条件
     *
     * @param applierId
     * @param orgId
     * @param companyId
     * @return
     */
    public static QFilter getCondition(Long applierId, Long orgId, Long companyId) {
        // Uses the expense entry's "orgiexpebalanceamount" as the balance field.
        return getCondition(applierId, orgId, companyId, "expenseentryentity.orgiexpebalanceamount");
    }


    /**
     * 获取申请单过滤条件
     *
     * @param applierId        申请人
     * @param orgId            申请部门
     * @param companyId        申请公司
     * @param balanceFieldName 余额字段名称
     * @return
     */
    public static QFilter getCondition(Long applierId, Long orgId, Long companyId, String balanceFieldName) {
        // 关联单据：只可选择单据状态为E且余额大于0的申请单
        QFilter qFilter = new QFilter("billstatus", "=", "E");
        qFilter.and(balanceFieldName, ">", BigDecimal.ZERO);
        // Without a company no parameter can be read, so only the status and balance conditions
        // apply.
        if (companyId == null) {
            return qFilter;
        }
        // 关联申请单范围
        String filterType = ErCommonUtils.getEMParameter(companyId, "relatapplybillfilterrange").toString();
        // The personal range requires both the applicant or a project member and the company,
        // while the applicant range drops the company condition; a range matching none of the four
        // branches adds nothing.
        RelatApplyBillFilterRangeEnum rangeEnum = RelatApplyBillFilterRangeEnum.getSelectRangeByType(filterType);
        // 个人
        if (rangeEnum == RelatApplyBillFilterRangeEnum.APPLIER) {
            // 申请人或项目成员是当前申请人，且属于申请公司
            qFilter.and(new QFilter("applier", "=", applierId).or("projectower.FBASEDATAID_id", "in", Collections.singletonList(applierId)));
            qFilter.and(new QFilter("company", "=", companyId));
        } else if (rangeEnum == RelatApplyBillFilterRangeEnum.DEPT) {
            qFilter.and(new QFilter("org", "=", orgId));
        } else if (rangeEnum == RelatApplyBillFilterRangeEnum.COMPANY) {
            // 对应配置:申请公司
            qFilter.and(new QFilter("company", "=", companyId));
        } else if (rangeEnum == RelatApplyBillFilterRangeEnum.APPLICANT) {
            // 对应配置:申请人
            qFilter.and(new QFilter("applier", "=", applierId).or("projectower.FBASEDATAID_id", "in", Collections.singletonList(applierId)));
        }
        return qFilter;
    }

    /**
     * 申请单公司切换导致有申请单无法关联
     *
     * @param applierId
     * @param orgId
     * @param existIds  当前已关联的申请单id
     * @return 返回当前id可关联申请单id
     */
    public static List checkApplyBillAfterCompanyChanged(Long applierId, Long orgId, Long companyId,
                                                         List<Long> existIds) {
        // Rebuilds the filter for the new company and keeps only ids in existIds, so linked bills
        // no longer allowed are left out of the returned primary keys.
        QFilter qFilter = getCondition(applierId, orgId, companyId);
        qFilter.and(new QFilter("id", "in", existIds));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("er_dailyapplybill",
                "id", new QFilter[]{qFilter});
        return map.values().stream().map(e -> e.getPkValue()).collect(Collectors.toList());
    }
}
