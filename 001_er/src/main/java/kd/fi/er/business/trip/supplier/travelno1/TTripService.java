/*
 * Builds the trip service for the CHAILVYIHAO supplier. Each invoke field inherited from
 * ITripService is filled with this supplier's own implementation: organisation, user, application
 * bill, login, order, image, checking, invoice, daily vehicle and meal. Extension setup runs after
 * that. getInstance chooses the constructor from the supplier's extension configuration: a
 * non-empty map goes to the public constructor, otherwise the private one is used. Either way,
 * every call creates a new instance.
 */
package kd.fi.er.business.trip.supplier.travelno1;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripLoginInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripMealBillInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripOrgInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripReqbillInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.TTripUserInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.checking.TTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.order.TTripImageInvoke;
import kd.fi.er.business.trip.supplier.travelno1.invoke.order.TTripOrderInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TTripService extends ITripService {

	private static final long serialVersionUID = 3936337665920445317L;


	/**
     * 内部类加载对象,采用延迟加载方式
     * */
    private static class loadClass {
        private static ITripService service = new TTripService();
    }
    private static void updateService(ITripService tripService) {
    }

    /**
     * 此方法用于高级配置中设置特殊处理策略
     * */
    public TTripService(Map extPluginMap){
        // A null or empty map is replaced by a one-entry map holding disableInvoke. initExtInvoke
        // then receives null instead of the supplier name.
        if (extPluginMap == null || extPluginMap.size() < 1) {
            extPluginMap = new HashMap<>();
            extPluginMap.put("disableInvoke","disableInvoke");
        }
        this.setExtInvokeMap(extPluginMap);
        initStdInvoke();
        this.initExtInvoke(null);
    }

    public static ITripService getInstance() {
        Map<String, String> extMap = TripCommonUtil.initExtInvokeMap(Supplier.CHAILVYIHAO.name());
        if (extMap != null && extMap.size() > 0)
            return new TTripService(extMap);
        return new TTripService();
    }

    /**
     * With no preset extension map, initExtInvoke is given the supplier name.
     */
    private TTripService(){
        initStdInvoke();
        this.initExtInvoke(Supplier.CHAILVYIHAO.name());
    }
    /**
     * Both constructors call this before initExtInvoke, so the standard invokes are already set
     * when the extension setup runs.
     */
    private void initStdInvoke() {
        this.orgInvoke = new TTripOrgInvoke();
        this.userInvoke = new TTripUserInvoke();
        this.tripReqBillInvoke = new TTripReqbillInvoke();
        this.loginInvoke = new TTripLoginInvoke();
        this.orderInvoke = new TTripOrderInvoke();
        this.imageInvoke = new TTripImageInvoke();
        this.checkingInvoke = new TTripCheckingInvoke();
        this.invoiceReceiveInvoke = new TTripInvoiceReceiveInvoke();
        this.dailyVehicleBillInvoke = new TTripDailyVehicleBillInvoke();
        this.mealApplicationBillInvoke = new TTripMealBillInvoke();
    }

}
