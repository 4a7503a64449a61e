/*
 * Pay conversion for plane checking bills: adds ticketstatus to the query, treats a status of
 * REFOUND in any letter case as a refund that zeroes the ticket tax, and sets operation type 2.
 */
package kd.fi.er.business.trip.botp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;

/**
 * 机票核算单-->对公支付
 *
 */
public class PlaneCheckingBillBOTPCheckingPay extends CheckingBillBOTPCheckingPay {

	private static final String REFOUND = "REFOUND";

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Needed by isRefound below and by the base setTicketNum check on plane bills.
		e.addSrcField("ticketstatus");
	}

	@Override
	protected boolean isRefound(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
		String ticketstatus = (String) propMap.get("ticketstatus").getValue(sourceBill);
		return REFOUND.equalsIgnoreCase(ticketstatus);
	}

	/** 操作类型 */
	@Override
    protected Integer perationtype(Map<String, DynamicProperty> propMap, DynamicObject sourceBill) {
        return 2;
    }

}
