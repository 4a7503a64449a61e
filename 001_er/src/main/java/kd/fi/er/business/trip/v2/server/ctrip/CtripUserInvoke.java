package kd.fi.er.business.trip.v2.server.ctrip;

import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * ctrip-人员
 */
public class CtripUserInvoke extends PushInvoke {
}
