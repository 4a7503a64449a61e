/*
 * Pay conversion for train checking bills: the refund test defers to the base class, so the source
 * ticket tax is always kept, and each generated row carries operation type 4.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 火车票核算单-->对公支付
 *
 */
public class TrainCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

	private static final String REFOUND = "3";

	@Override
	protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		return super.isRefound(propMap, sourceBill);
	}

	/** 操作类型 */
	@Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 4;
    }

}
