/*
 * Push step that loads a travel request bill through TripReqbillDao, using pk or the billId
 * parameter. It records the key, and the bill number when the bill is found, in the sync log. A
 * bill that is not found is returned as null for convert.
 */
package kd.fi.er.business.trip.service.function;

import java.util.Map;

import kd.fi.er.business.trip.dao.TripReqbillDao;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.function.template.OutPutFunctionTemp;

/**
 * 出差申请单推送：按单据主键(pk 或参数 billId)取出差申请单，参数 syncStatus 为同步状态(1 推送, 2 关闭, 3 启用, 4 撤销)
 */
public abstract class AbstractTripReqBillInvoke<T> extends OutPutFunctionTemp {

    public AbstractTripReqBillInvoke() {
    }

    public AbstractTripReqBillInvoke(Object pk) {
        super(pk);
    }

    @Override
    protected String supplier() {
        return null;
    }

    @Override
    protected String function() {
        return "tripReqBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        // pk wins when set. When pk is null, params must be a Map holding billId, otherwise this
        // line throws.
        Object billId = pk != null ? pk : ((Map<?, ?>) getParams()).get("billId");
        TripReqbillModel reqbill = new TripReqbillDao().getTripReqbillByPk(billId);
        tripSyncLogParam.setBillid(billId);
        if (reqbill != null) {
            tripSyncLogParam.setBillno(reqbill.getBillNo());
        }
        return reqbill;
    }
}
