package kd.fi.er.business.tripstd.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 差旅标准控制
 */
public interface IErTripStdControlService {

    /**
     * 按公司的补贴天数计算方式折算补贴天数
     */
    BigDecimal calDaycount(long dayCount, Long companyId);

    /**
     * 费用明细的座位等级是否超出交通工具标准
     */
    boolean checkCabinIsOver(DynamicObject entry, Long userId, Long companyId);

    /**
     * 费用明细的报销金额是否超出差旅标准
     */
    boolean checkTripStandardAmountIsOver(DynamicObject tripEntry, DynamicObject entry, Long companyId, Long userId);
}
