package kd.fi.er.business.reimamountctl.method;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.reimamountctl.model.ExpItemAmountBO;
import kd.fi.er.business.reimamountctl.model.QuotaAmountBO;

/**
 * 额度控制方式：期间、金额汇总与额度计算
 */
public interface QuotaCtlMethodService {

    /**
     * 已报销金额的统计期间：start、end；没有报销日期时返回null
     */
    Map<String, LocalDate> genHappenDatePeriod(QuotaAmountBO quotaAmountBO);

    /**
     * 按报销年月汇总本次报销金额
     */
    Map<YearMonth, BigDecimal> groupAmountDataByHappendate(List<ExpItemAmountBO> expItemAmountBOS);

    /**
     * 个人额度
     */
    BigDecimal getEmpQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO);

    /**
     * 部门额度
     */
    BigDecimal getDeptQuotaAmountByCltMethod(DynamicObject quota, QuotaAmountBO reimAmountBO);
}
