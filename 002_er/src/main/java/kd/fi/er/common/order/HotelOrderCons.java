/*
 * Holds one static lookup that loads the localized hotel label from the fi-er-common resource
 * project.
 */
package kd.fi.er.common.order;

import kd.bos.dataentity.resource.ResManager;

/**
 * 酒店订单
 */
public class HotelOrderCons {

    /**
     * 订单的业务类型名称，订单报表用来区分订单来源
     */
    public static String getSERVER_TYPE() {
        return ResManager.loadKDString("酒店", "HotelOrderCons_0", "fi-er-common", new Object[0]);
    }
}
