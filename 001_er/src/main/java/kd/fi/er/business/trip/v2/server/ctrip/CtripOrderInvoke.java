/*
 * A pull invoker on AbstractPullInvoke that overrides no behaviour and only declares its own
 * logger.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.template.AbstractPullInvoke;

/**
 * 不接入订单相关方法
 */
public class CtripOrderInvoke extends AbstractPullInvoke {
    private static Log logger = LogFactory.getLog(CtripOrderInvoke.class);
}
