/*
 * Runs the reqbillretry operation on the er_tripsync_log list with TripSyncLogListPlugin and one
 * or more selected log ids. The records hold an enabled supplier, one trip request 5001 (TR-1)
 * with a single Beijing to Shanghai leg, and two logs of the tripReqBillInvoke function pointing
 * at that request. The answers file serves a login ticket and accepts the approval push. One test
 * expects the retry to send the logged bill number, and the other expects a refusal before any
 * request when two logs are selected.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Retrying a failed request sync from the log list pushes the logged request again, one log at a time. */
class TripSyncLogListPluginTest {

    /**
     * The selected argument goes to --select as a comma-separated id list. Logs 11 and 12 are
     * identical except for their id, so only the count of selected logs separates the two tests.
     */
    private static String run(Path dir, String selected) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_city": [{"id": 601, "name": "Beijing", "code": "BJS", "cityid": "1"}, {"id": 602, "name": "Shanghai", "code": "SHA", "cityid": "2"}],
             "er_tripreqbill": [
               {"id": 5001, "billno": "TR-1", "billstatus": "E", "applier": {"id": 1001}, "creator": {"id": 1001},
                "org": {"id": 100000}, "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "currency": {"id": 7},
                "tripentry": [{"from": {"id": 601}, "to": {"id": 602}, "startdate": "2024-03-10", "enddate": "2024-03-12", "vehicles": "1",
                               "travelers": [{"fbasedataid": {"id": 1001}}]}]}],
             "er_tripsync_log": [{"id": 11, "server": "XIECHENG", "function": "tripReqBillInvoke", "status": "B", "billid": "5001", "billno": "TR-1"},
                                 {"id": 12, "server": "XIECHENG", "function": "tripReqBillInvoke", "status": "B", "billid": "5001", "billno": "TR-1"}]}
            """, """
            {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
             "POST /switchapi/approval.svc/rest/setapproval": {"body": {"SetApprovalResult": {"Status": {"Success": true}}}}}
            """, "form", "--form", "er_tripsync_log", "--type", "list", "--plugin", TripSyncLogListPlugin.class.getName(),
            "--select", selected, "--op", "reqbillretry");
    }

    @Test
    void retriesTheLoggedRequest(@TempDir Path dir) throws Exception {
        // Retrying log 11 must put TR-1 in the approval message and must not report the bill as
        // missing, which means billid 5001 resolved to the request.
        String out = run(dir, "11");
        assertTrue(out.contains("\"ApprovalNumber\":\"TR-1\""), out);
        assertFalse(out.contains("单据不存在"), out);
    }

    @Test
    void refusesSeveralLogsAtOnce(@TempDir Path dir) throws Exception {
        // Two ids trigger the no-batch tip. The absence of any server got line shows that nothing
        // was sent.
        String out = run(dir, "11,12");
        assertTrue(out.contains("tip 不支持批量操作，请重新选择数据。"), out);
        assertFalse(out.contains("server got"), out);
    }
}
