/*
 * Shared contract for bill amount services: implementations compute the current pay amount and
 * read back the stored one, and the default approve amount comes from the expenseentryentity rows.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 单据金额计算服务
 *
 */
public interface IBillAmountService {
    /**
     * 计算本次支付金额
     */
    BigDecimal calcPayAmount(DynamicObject billObj);

    /**
     * 查看本次支付金额
     */
    BigDecimal getPayAmountNow(DynamicObject billObj);

    /**
     * 本次审批金额（本次审批金额单据体合计）
     */
    default BigDecimal calcCurrApproveAmount(DynamicObject billObj) {
        // Implementations whose bills keep amounts on other entries override this default.
        return AmountUtils.getEntryAmount(billObj.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
    }
}
