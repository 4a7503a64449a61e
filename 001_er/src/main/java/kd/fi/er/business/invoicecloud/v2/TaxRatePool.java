/*
 * Holds a fixed EnumSet of six invoice types and answers membership through containInvoiceType.
 * That method returns false for null, so callers can pass a type that failed to map without
 * checking it first.
 */
package kd.fi.er.business.invoicecloud.v2;

import java.util.EnumSet;
import java.util.Set;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;

/**
 * 税率池：按票面金额计算可抵扣进项税的旅客运输票据类型（火车票、飞机票、客运票、轮船票及其数电票）。
 */
public class TaxRatePool {

    private static final Set<InvoiceTypeEnum> INVOICE_TYPES = EnumSet.of(InvoiceTypeEnum.key_9,
            InvoiceTypeEnum.key_10, InvoiceTypeEnum.key_16, InvoiceTypeEnum.key_20, InvoiceTypeEnum.key_28,
            InvoiceTypeEnum.key_29);

    public static boolean containInvoiceType(InvoiceTypeEnum invoiceType) {
        return invoiceType != null && INVOICE_TYPES.contains(invoiceType);
    }
}
