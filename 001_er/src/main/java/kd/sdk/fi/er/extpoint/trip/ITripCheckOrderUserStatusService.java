package kd.sdk.fi.er.extpoint.trip;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：校验商旅订单的出行人使用状态(FI_ER_TRIP_CHECKORDERUSERSTATUS)
 */
public interface ITripCheckOrderUserStatusService {

    /**
     * @param orderBill 商旅订单
     * @return 订单是否可用(未使用)
     */
    boolean checkOrderUserStatus(DynamicObject orderBill);
}
