/*
 * Builds the trip service for the XIECHENG supplier by filling the inherited invoke fields with
 * the Ctrip implementations and then applying extension invokes. getInstance asks TripCommonUtil
 * for an extension map keyed by the supplier name. A non-empty map goes to the public constructor,
 * which stores it and passes null to initExtInvoke. Otherwise the private constructor passes the
 * supplier name to initExtInvoke instead. Both constructors call initStdInvoke before
 * initExtInvoke, so the standard invokes are already set when the extension step runs.
 */
package kd.fi.er.business.trip.supplier.ctrip;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripLoginInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderUpdateInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripReqbillInvoke;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripUserInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * Nested holder whose static field is built by the private constructor the first time the
     * nested class is initialized.
     */
    private static class loadClass {
        private static ITripService service = new CTripService();
    }

    private static void updateService(ITripService tripService) {
    }

    /**
     * A null or empty map is replaced with a one-entry map holding "disableInvoke", so
     * setExtInvokeMap always receives a non-empty map here.
     */
    public CTripService(Map extPluginMap) {
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap();
            extPluginMap.put("disableInvoke", "disableInvoke");
        }
        this.setExtInvokeMap(extPluginMap);
        this.initStdInvoke();
        this.initExtInvoke(null);
    }

    public static ITripService getInstance() {
        Map extMap = TripCommonUtil.initExtInvokeMap(Supplier.XIECHENG.name());
        // The map is only used to pick a constructor; an empty or null map falls back to the
        // supplier-name path.
        return (ITripService)(extMap != null && extMap.size() > 0 ? new CTripService(extMap) : new CTripService());
    }

    private CTripService() {
        this.initStdInvoke();
        this.initExtInvoke(Supplier.XIECHENG.name());
    }

    /**
     * 初始化标准接口
     */
    private void initStdInvoke() {

        // Each service instance gets its own new invoke objects rather than shared ones.
        this.userInvoke = new CTripUserInvoke();
        this.tripReqBillInvoke = new CTripReqbillInvoke();
        this.loginInvoke = new CTripLoginInvoke();
        this.orderInvoke = new CTripOrderInvoke();
        this.checkingInvoke = new CTripCheckingInvoke();
        this.invoiceSendInvoke = new CTripInvoiceSendInvoke();
        this.invoiceReceiveInvoke = new CTripInvoiceReceiveInvoke();
        this.orderUpdateInvoke = new CTripOrderUpdateInvoke();
        this.dailyVehicleBillInvoke = new CTripDailyVehicleBillInvoke();
    }

}
