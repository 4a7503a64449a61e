/*
 * Maps a mobile bill form identifier to the handler for its multi-account entries. Both trip
 * reimbursement forms get a trip handler, daily reimbursement and loan forms get the daily
 * handler, and any other form yields null. Each call builds a new handler.
 */
package kd.fi.er.business.factory;

import kd.fi.er.business.handler.DailyAccountEntryMobHandler;
import kd.fi.er.business.handler.MultiAccountEntryHandler;
import kd.fi.er.business.handler.TripMultiAccountEntryMobHandler;

public class MultiAccFactory {
	public static MultiAccountEntryHandler getMultiAccHandler(String billForm){
        MultiAccountEntryHandler handler = null;
        // A null billForm throws NullPointerException at this switch instead of reaching default.
        switch (billForm){

            case "er_tripreim_grid_mb"://差旅报销手机单据
            case "er_tripreimbursebill_mob"://差旅报销
                handler = new TripMultiAccountEntryMobHandler();
                break;
            case "er_dailyreimbursebill_mob":
            case "er_dailyloanbill_mob":
                handler = new DailyAccountEntryMobHandler();
                break;
            // Unmatched forms leave handler null, so callers must check the result before using
            // it.
            default:
                break;
        }
	    return handler;
    }
}
