/*
 * Tests the consumer that pushes approved trip requests to the enabled travel supplier, through
 * TripRun with shared records and scripted supplier replies. For the first supplier the consumer
 * obtains a ticket and then posts the approval carrying it. A reimbursement message instead
 * reaches its source request through the _links record, and a company parameter can stop that
 * path. For the car supplier the approval id it answers is written back onto the request.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** An approved trip request is pushed to the enabled supplier as an approval; a reimbursement's message pushes its source requests. */
class SyncReqBillToTripConsumerTest {

    /**
     * Ticket T-1 from the first endpoint is what the approval body later carries in its Auth
     * block, so the two replies are used in that order.
     */
    private static final String SERVER = """
        {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
         "POST /switchapi/approval.svc/rest/setapproval": {"body": {"SetApprovalResult": {"Status": {"Success": true}}}}}
        """;

    /**
     * params is spliced into company 100000's app parameters: an empty string leaves the default
     * behaviour, while a key and value switch a company option.
     */
    private static String run(Path dir, String params, String message) throws Exception {
        // Request 5001 is linked as the source of reimbursement 6001; its one entry runs from city
        // code BJS to SHA with traveller 1001.
        return TripRun.run(dir, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {%s}}],
             "er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001"}],
             "er_city": [{"id": 601, "name": "Beijing", "code": "BJS", "cityid": "1"}, {"id": 602, "name": "Shanghai", "code": "SHA", "cityid": "2"}],
             "er_tripreqbill": [
               {"id": 5001, "billno": "TR-1", "billstatus": "E", "isloan": false, "applier": {"id": 1001}, "creator": {"id": 1001},
                "org": {"id": 100000}, "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "currency": {"id": 7},
                "tripentry": [{"from": {"id": 601}, "to": {"id": 602}, "startdate": "2024-03-10", "enddate": "2024-03-12", "vehicles": "3,1",
                               "travelers": [{"fbasedataid": {"id": 1001}}]}]}],
             "er_tripreimbursebill": [{"id": 6001, "billno": "TRB-1", "company": {"id": 100000}}],
             "_links": [{"from": "er_tripreqbill", "fromId": 5001, "to": "er_tripreimbursebill", "toId": 6001}]}
            """.formatted(params), SERVER, "consume", "--plugin", SyncReqBillToTripConsumer.class.getName(), "--message", message);
    }

    @Test
    void pushesTheApprovedRequest(@TempDir Path dir) throws Exception {
        // billType er_tripreqbill with syncStatus 1 pushes the request itself.
        String out = run(dir, "", "{\"billType\": \"er_tripreqbill\", \"billId\": 5001, \"approveType\": \"alreadyApproved\", \"syncStatus\": \"1\"}");
        // Only the text after the approval call is searched, so fields from the earlier ticket
        // call cannot satisfy the checks.
        String sent = out.substring(out.indexOf("server got: POST /switchapi/approval.svc/rest/setapproval "));
        // Each expected field traces to the records: bill number TR-1, applier number u1001,
        // currency CNY from currency 7, both city codes in entry order, and the entry's start
        // date.
        for (String part : new String[] {"\"ApprovalNumber\":\"TR-1\"", "\"EmployeeID\":\"u1001\"", "\"Auth\":{\"Ticket\":\"T-1\",\"AppKey\":\"k1\"}",
            "\"DepartCityCodes\":[\"BJS\",\"SHA\"]", "\"CurrencyType\":\"CNY\"", "\"DepartDateBegin\":\"2024-03-10\"", "\"PassengerList\":[{\"EID\":\"u1001\",\"Name\":\"Li Lei\"}]"}) {
            assertTrue(sent.contains(part), out);
        }
    }

    @Test
    void aReimbursementPushesItsSourceRequestUnlessTheCompanyStopsIt(@TempDir Path dir) throws Exception {
        // The message names reimbursement 6001 with syncStatus 3, so the request to push has to be
        // found through the link.
        String message = "{\"billType\": \"er_tripreimbursebill\", \"billId\": 6001, \"approveType\": \"alreadyApproved\", \"syncStatus\": \"3\"}";
        assertTrue(run(dir, "", message).contains("\"ApprovalNumber\":\"TR-1\""));
        // With reqbilltoreimbursecount set to 1 for the company, the same message makes no
        // approval call at all.
        assertFalse(run(dir, "\"reqbilltoreimbursecount\": \"1\"", message).contains("server got: POST /switchapi/approval.svc"));
    }

    @Test
    void keepsTheApprovalIdDiDiAnswers(@TempDir Path dir) throws Exception {
        // The car supplier's flow authorises for a token, reads the member, whose regulation R1 is
        // the number of the one car regulation record, and then creates the approval; keep_all_log
        // is on so the successful call is logged too.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "DIDI", "name": "DiDi", "enable": "1", "appkey": "k1", "appsecurity": "s1", "orationid": "C1"}],
             "er_tripsync_setting": [{"id": 2, "number": "keep_all_log", "value": "true"}],
             "er_trip_carregulation": [{"id": 3, "number": "R1", "scenetype": "2"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}], "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "er_city": [{"id": 601, "name": "Beijing"}, {"id": 602, "name": "Shanghai"}],
             "er_tripreqbill": [{"id": 5001, "billno": "TR-1", "billstatus": "E", "description": "Visit", "applier": {"id": 1001}, "creator": {"id": 1001},
               "org": {"id": 100000}, "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "currency": {"id": 7},
               "tripentry": [{"from": {"id": 601}, "to": {"id": 602}, "startdate": "2024-03-10", "enddate": "2024-03-12", "vehicles": "1",
                              "travelers": [{"fbasedataid": {"id": 1001}}]}]}]}
            """, """
            {"POST /river/Auth/authorize": {"body": {"access_token": "tok"}},
             "GET /river/Member/get": {"body": {"errno": 0, "data": {"total": 1, "records": [{"id": "M1", "regulation_id": ["R1"]}]}}},
             "POST /river/Approval/create": {"body": {"errno": 0, "data": {"approval_id": "9001"}}}}
            """, "consume", "--plugin", SyncReqBillToTripConsumer.class.getName(), "--message",
            "{\"billType\": \"er_tripreqbill\", \"billId\": 5001, \"approveType\": \"alreadyApproved\", \"syncStatus\": \"1\"}");
        // The reply's approval_id, the text 9001, ends up on request TR-1 as outdataid, printed as
        // the number 9001.
        assertTrue(out.contains("\"number\":\"TR-1\",\"outdataid\":9001"), out);
        // The log for tripReqBillInvoke records status A for the successful call.
        assertTrue(out.contains("\"function\":\"tripReqBillInvoke\",\"status\":\"A\""), out);
    }
}
