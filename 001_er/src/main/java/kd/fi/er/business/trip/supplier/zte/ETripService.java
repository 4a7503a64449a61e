package kd.fi.er.business.trip.supplier.zte;

import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * ZHONGXING supplier service. There are no standard invokes for this supplier: every function is
 * bound from the extension invokes configured for ZHONGXING.
 */
public class ETripService extends ITripService {

    private static final long serialVersionUID = 1L;

    /**
     * getInstance builds a new instance on every call; there is no shared singleton.
     */
    private ETripService() {
        // Every function comes from the ZHONGXING extension invokes; nothing else is bound here.
        this.initExtInvoke(Supplier.ZHONGXING.name());
    }

    public static ITripService getInstance() {
        return new ETripService();
    }
}
