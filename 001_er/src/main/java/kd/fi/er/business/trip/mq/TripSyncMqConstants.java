/*
 * String constants for the trip-sync message bus: the region tag "fi" and topic names, each
 * beginning "fi.er.tripsync.", for reversal and bill-push messages.
 */
package kd.fi.er.business.trip.mq;

public class TripSyncMqConstants {

	public static final String MQ_ER_REQION = "fi"; // 总线 tag

	public static final String TRIPREIMBURSEBILL_REVERSE_ORDERBILL = "fi.er.tripsync.tripReimburseBill.reverse.orderbill";

	public static final String TRIPREQBILL_PUSH = "fi.er.tripsync.tripReqBill.push";

	public static final String DAILYVEHICLEBILL_PUSH = "fi.er.tripsync.dailyvehiclebill.push";

	public static String MEAL_APPLICATIONBILL_PUSH = "fi.er.tripsync.mealApplicationBill.push";

	public static final String DAILYAPPLYEBILL_PUSH = "fi.er.tripsync.dailyapplybill.push";

}
