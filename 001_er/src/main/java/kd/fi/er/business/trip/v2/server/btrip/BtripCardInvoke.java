/*
 * A push invoker that adds nothing to PushInvoke except its own logger.
 */
package kd.fi.er.business.trip.v2.server.btrip;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class BtripCardInvoke extends PushInvoke {

	private static Log logger = LogFactory.getLog(BtripCardInvoke.class);
}
