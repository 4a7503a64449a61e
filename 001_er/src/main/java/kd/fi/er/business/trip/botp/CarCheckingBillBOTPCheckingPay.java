/*
 * Pay conversion for car checking bills that keeps the base refund rule, under which tickets are
 * never refunded, and writes operation type 3 on every generated row.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 车票核算单-->对公支付
 *
 */
public class CarCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

    @Override
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return super.isRefound(propMap, sourceBill);
    }

    /**操作类型*/
    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 3;
    }
}
