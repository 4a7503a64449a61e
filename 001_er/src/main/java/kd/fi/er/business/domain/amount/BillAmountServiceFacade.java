/*
 * Maps a bill entity name to its amount service. The four services are created once and shared by
 * every caller. getService tests the name in a fixed order (daily loan, daily reimburse, trip
 * reimburse, trip request) and returns the first match. A name that matches none gives null, so
 * callers must check for null before use.
 */
package kd.fi.er.business.domain.amount;

import kd.fi.er.business.domain.amount.imp.DailyLoanBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.DailyReimBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.TripReimBillAmountServiceImp;
import kd.fi.er.business.domain.amount.imp.TripReqBillAmountServiceImp;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 单据金额服务入口: the amount service of a bill type.
 */
public class BillAmountServiceFacade {

    /**
     * Static singletons: every call that resolves to the same bill type gets the same instance.
     */
    private static final IBillAmountService DAILY_LOAN = new DailyLoanBillAmountServiceImp();
    private static final IBillAmountService DAILY_REIMBURSE = new DailyReimBillAmountServiceImp();
    private static final IBillAmountService TRIP_REIMBURSE = new TripReimBillAmountServiceImp();
    private static final IBillAmountService TRIP_REQ = new TripReqBillAmountServiceImp();

    /**
     * Private, so the class is used only through its static method.
     */
    private BillAmountServiceFacade() {
    }

    /**
     * @param entityName 单据标识
     * @return the service, null for a bill type without one
     */
    public static IBillAmountService getService(String entityName) {
        if (ErEntityTypeUtils.isDailyLoanBill(entityName)) {
            return DAILY_LOAN;
        }
        if (ErEntityTypeUtils.isDailyReimburseBill(entityName)) {
            return DAILY_REIMBURSE;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(entityName)) {
            return TRIP_REIMBURSE;
        }
        if (ErEntityTypeUtils.isTripReqBill(entityName)) {
            return TRIP_REQ;
        }
        // Reached for any name, including null, that none of the four type checks accept.
        return null;
    }
}
