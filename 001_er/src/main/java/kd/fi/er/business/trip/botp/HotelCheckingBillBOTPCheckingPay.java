/*
 * Pay conversion for hotel checking bills; the refund test is the base one, which never reports a
 * refund, and every ticket and service-fee row gets operation type 1.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 酒店核算单-->对公支付
 *
 */
public class HotelCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

    private static final String REFOUND = "10";

    @Override
    protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return super.isRefound(propMap, sourceBill);
    }

    /** 操作类型 */
    @Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 1;
    }

}
