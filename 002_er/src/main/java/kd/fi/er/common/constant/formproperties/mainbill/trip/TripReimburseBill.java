package kd.fi.er.common.constant.formproperties.mainbill.trip;

import kd.fi.er.common.constant.formproperties.mainbill.ErTripBaseBill;

/**
 * 差旅报销单
 */
public class TripReimburseBill extends ErTripBaseBill {

    /**
     * Set by the high-season standard check when a trip ends in a high season. The check only sets
     * it when the thread has a value already: a caller that wants the flag puts false first.
     */
    public static final ThreadLocal<Boolean> objectThreadLocal = new ThreadLocal<>();
}
