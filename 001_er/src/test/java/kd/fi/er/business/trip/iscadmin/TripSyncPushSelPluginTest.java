/*
 * Clicks btnok on the er_tripsync_pushsel form with TripSyncPushSelPlugin. Two tests pass the
 * supplier number and opcode req as params and type request numbers into reqs. A third opens saved
 * record 9, whose opcode is user, and pushes the users chosen there. The answers files serve login
 * tickets, the approval push and the corporate user save. The output is checked for what reached
 * the server and for the final message or tip.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The push window sends the chosen users, or the trip requests given by number, to the supplier; it stops at a number that doesn't exist. */
class TripSyncPushSelPluginTest {

    /**
     * The reqs argument is a comma-separated list of request numbers. The only request, TR-1, has
     * billstatus C and one leg between two cities that have supplier codes.
     */
    private static String run(Path dir, String reqs) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_city": [{"id": 601, "name": "Beijing", "code": "BJS", "cityid": "1"}, {"id": 602, "name": "Shanghai", "code": "SHA", "cityid": "2"}],
             "er_tripreqbill": [
               {"id": 5001, "billno": "TR-1", "billstatus": "C", "applier": {"id": 1001}, "creator": {"id": 1001},
                "org": {"id": 100000}, "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "currency": {"id": 7},
                "tripentry": [{"from": {"id": 601}, "to": {"id": 602}, "startdate": "2024-03-10", "enddate": "2024-03-12", "vehicles": "1",
                               "travelers": [{"fbasedataid": {"id": 1001}}]}]}]}
            """, """
            {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
             "POST /switchapi/approval.svc/rest/setapproval": {"body": {"SetApprovalResult": {"Status": {"Success": true}}}}}
            """, "form", "--form", "er_tripsync_pushsel", "--type", "form", "--plugin", TripSyncPushSelPlugin.class.getName(),
            "--control", "users=kd.bos.form.field.BasedataEdit", "--control", "orgs=kd.bos.form.field.BasedataEdit",
            "--param", "number=XIECHENG", "--param", "opcode=req", "--value", "reqs=" + reqs, "--click", "btnok");
    }

    @Test
    void pushesTheRequestsByNumber(@TempDir Path dir) throws Exception {
        String out = run(dir, "TR-1");
        // a request that is not yet audited is pushed as rejected (status 2 → 0)
        assertTrue(out.contains("\"Status\":0") && out.contains("\"ApprovalNumber\":\"TR-1\""), out);
        // The success message says to confirm the final result in the integration log; it appears
        // once the push went out.
        assertTrue(out.contains("message 操作成功，请根据商旅集成日志确认最终结果。"), out);
    }

    @Test
    void stopsAtAnUnknownNumber(@TempDir Path dir) throws Exception {
        // TR-9 comes first and does not exist, so the run stops with the tip naming it, before
        // TR-1 is pushed and before any server call.
        String out = run(dir, "TR-9,TR-1");
        assertTrue(out.contains("tip 添加同步单据编号:TR-9不存在。"), out);
        assertFalse(out.contains("server got"), out);
    }

    @Test
    void pushesTheChosenUsers(@TempDir Path dir) throws Exception {
        // Here no params are passed. Record 9 supplies number XIECHENG and opcode user, and its
        // users list holds only user 1001 even though two users are on file. The answers use the
        // corporate ticket and save endpoints instead of the switch API.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1", "orationid": "CORP1",
                              "lastsyncpeopletamp": "2024-01-01 00:00:00"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001", "modifytime": "2024-03-01",
                           "usertypes": [{"fbasedataid": {"id": 1, "_entity": "bos_usertype"}}], "entryentity": [{"dpt": {"id": 100000}, "ispartjob": "0"}]},
                          {"id": 1002, "number": "u1002", "name": "Han Mei", "phone": "13800000002", "modifytime": "2024-03-01",
                           "usertypes": [{"fbasedataid": {"id": 1, "_entity": "bos_usertype"}}], "entryentity": [{"dpt": {"id": 100000}, "ispartjob": "0"}]}],
             "er_tripsync_pushsel": [{"id": 9, "number": "XIECHENG", "opcode": "user", "users": [{"fbasedataid": {"id": 1001}}]}]}
            """, """
            {"POST /corpservice/authorize/getticket": {"body": {"Status": {"Success": true}, "Ticket": "T-2"}},
             "POST /corpservice/CorpCustService/SaveCorpCustInfoList": {"body": {"Result": "Success"}}}
            """, "form", "--form", "er_tripsync_pushsel", "--type", "form", "--pk", "9", "--plugin", TripSyncPushSelPlugin.class.getName(),
            "--control", "users=kd.bos.form.field.BasedataEdit", "--control", "orgs=kd.bos.form.field.BasedataEdit", "--click", "btnok");
        // Searching starts at the save request, so the ticket request body cannot satisfy the
        // checks.
        String sent = out.substring(out.indexOf("server got: POST /corpservice/CorpCustService/SaveCorpCustInfoList "));
        // The body is expected to carry the user's number as EmployeeID, the phone, the ticket T-2
        // from the getticket answer and the supplier's orationid CORP1 as CorporationID.
        for (String part : new String[] {"\"EmployeeID\":\"u1001\"", "\"MobilePhone\":\"13800000001\"", "\"Valid\":\"A\"",
            "\"Ticket\":\"T-2\"", "\"CorporationID\":\"CORP1\""}) {
            assertTrue(sent.contains(part), out);
        }
        // User 1002 was not chosen on record 9, so it must not be sent.
        assertFalse(sent.contains("u1002"), out);
    }
}
