/*
 * Holds one static lookup that loads the localized flight label from the fi-er-common resource
 * project.
 */
package kd.fi.er.common.order;

import kd.bos.dataentity.resource.ResManager;

/**
 * 机票订单
 */
public class PlaneOrderCons {

    /**
     * 订单的业务类型名称，订单报表用来区分订单来源
     */
    public static String getSERVER_TYPE() {
        return ResManager.loadKDString("机票", "PlaneOrderCons_0", "fi-er-common", new Object[0]);
    }
}
