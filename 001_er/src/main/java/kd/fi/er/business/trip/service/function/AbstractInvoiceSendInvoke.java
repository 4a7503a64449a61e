/*
 * Push base for sending invoice requests. It fixes the function name and takes the invoice bills
 * as pk. It offers an empty hook that subclasses can override to adjust each outgoing JSON body
 * after a bill is converted.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 开票申请推送：pk 为开票申请单(er_invoiceorderbill)数组
 */
public abstract class AbstractInvoiceSendInvoke<T> extends OutPutFunctionTemp {

    public AbstractInvoiceSendInvoke() {
    }

    public AbstractInvoiceSendInvoke(Object invoices) {
        super(invoices);
    }

    @Override
    protected String function() {
        return "invoiceSendInvoke";
    }

    /**
     * 扩展：开票申请单转换为推送报文后的补充处理
     *
     * @param invoice     开票申请单
     * @param invoiceJson 推送报文
     */
    protected void handleInvoiceSendExtDataConvert(DynamicObject invoice, JSONObject invoiceJson) {
    }
}
