/*
 * Supplies the trip service with its standard user, org, login, order and meal-application
 * invokers. It serves either a process-wide instance or a fresh one built around a given extension
 * map, and both constructors assign the standard invokers before calling initExtInvoke.
 */
package kd.fi.er.business.trip.supplier.meituan;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanLoginInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanMealApplicationBillInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanTripOrgInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.MeiTuanTripUserInvoke;
import kd.fi.er.business.trip.supplier.meituan.invoke.order.MTripOrderInvoke;

/**
 * 美团出行集成服务
 */
public class MeiTuanTripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * Holder class: the shared instance is built by the private constructor only when getInstance
     * first reads this field, and class initialisation makes that happen once.
     */
    private static class loadClass {
        private static ITripService service = new MeiTuanTripService();
    }

    private static void updateService(ITripService tripService) {
        loadClass.service = tripService;
    }

    public MeiTuanTripService(Map extPluginMap) {
        // A null or empty map is replaced by one holding the single disableInvoke entry, so
        // setExtInvokeMap never receives an empty map.
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap();
            extPluginMap.put("disableInvoke", "disableInvoke");
        }
        setExtInvokeMap(extPluginMap);
        this.initStdInvoke();
        this.initExtInvoke(null);
    }

    public static ITripService getInstance() {
        return MeiTuanTripService.loadClass.service;
    }

    private MeiTuanTripService() {
        this.initStdInvoke();
        this.initExtInvoke(Supplier.MEITUAN.name());
    }

    private void initStdInvoke() {
        userInvoke = new MeiTuanTripUserInvoke();
        orgInvoke = new MeiTuanTripOrgInvoke();
        loginInvoke = new MeiTuanLoginInvoke();
        orderInvoke = new MTripOrderInvoke();
        mealApplicationBillInvoke = new MeiTuanMealApplicationBillInvoke();
    }
}
