/*
 * Builds the DiDi travel service by filling the inherited handler fields with DiDi-specific invoke
 * objects. getInstance asks TripCommonUtil for an extension-invoke map keyed by the DiDi supplier
 * name. A non-empty map goes through the public constructor, and otherwise the private one is
 * used. Both constructors install the standard handlers first and only then call initExtInvoke, so
 * whatever that call assigns is applied after the standard set.
 */
package kd.fi.er.business.trip.supplier.didi;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripLoginInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripOrgInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.DiDiTripUserInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.checking.DiDiTripCheckingInvoke;
import kd.fi.er.business.trip.supplier.didi.invoke.order.DiDiTripOrderInvoke;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class DiDiTripService extends ITripService
{
  
  private static final long serialVersionUID = 1L;
  
  private static class loadClass
  {
    private static ITripService service = new DiDiTripService();
  }
  
  private static void updateService(ITripService tripService)
  {}
  
  /**
   * getInstance calls this constructor when an extension map was found. A null or empty map is
   * replaced by one holding the single entry disableInvoke. The map is stored before initStdInvoke
   * and initExtInvoke(null) run, so it is already in place for both of them.
   */
  public DiDiTripService(Map extPluginMap)
  {
    if (extPluginMap == null || extPluginMap.size() < 1) {
      extPluginMap = new HashMap();
      extPluginMap.put("disableInvoke", "disableInvoke");
    }
    setExtInvokeMap(extPluginMap);
    initStdInvoke();
    initExtInvoke(null);
  }
  
  public static ITripService getInstance()
  {
    Map extMap = TripCommonUtil.initExtInvokeMap(Supplier.DIDI.name());
    if (extMap != null && extMap.size() > 0) {
      return new DiDiTripService(extMap);
    }
    return new DiDiTripService();
  }
  
  /**
   * getInstance uses this constructor when no extension map exists. The standard handlers are
   * installed first, and then initExtInvoke receives the DiDi supplier name instead of null.
   */
  private DiDiTripService()
  {
    initStdInvoke();
    initExtInvoke(Supplier.DIDI.name());
  }
  
  /**
   * Fills the nine inherited handler fields with new DiDi invoke objects. Each constructor calls
   * it before initExtInvoke.
   */
  private void initStdInvoke()
  {
    this.userInvoke = new DiDiTripUserInvoke();
    this.orgInvoke = new DiDiTripOrgInvoke();
    this.loginInvoke = new DiDiTripLoginInvoke();
    this.tripReqBillInvoke = new DiDiTripReqBillInvoke();
    this.orderInvoke = new DiDiTripOrderInvoke();
    this.checkingInvoke = new DiDiTripCheckingInvoke();
    this.invoiceSendInvoke = new DiDiTripInvoiceSendInvoke();
    this.invoiceReceiveInvoke = new DiDiTripInvoiceReceiveInvoke();
    this.dailyVehicleBillInvoke = new DiDiTripDailyVehicleBillInvoke();
  }
}
