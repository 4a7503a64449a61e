/*
 * Runs SyncDilyVehicleBillToTripConsumer through TripRun's consume command and reads what the
 * runner prints: each request the answering server received as "server got: ...", and each record
 * "added" or "changed". Every message names vehicle bill 5101, an operation type and sync status
 * 1. The Ctrip cases build their records in run. The DiDi cases start from DIDI_RECORDS, whose
 * trailing %s lets a test append more record sets. JUnit gives each test its own temporary
 * directory, so tests share no state.
 */
package kd.fi.er.business.trip.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** A submitted or audited vehicle bill is pushed to the enabled supplier as a car approval; other operations push nothing. */
class SyncDilyVehicleBillToTripConsumerTest {

    /** A DiDi car approval setup with vehicle bill 5101; %s takes more records. */
    private static final String DIDI_RECORDS = """
            {"er_biz_info": [{"id": 1, "number": "DIDI", "name": "DiDi", "enable": "1", "appkey": "k1", "appsecurity": "s1", "orationid": "C1"}],
             "er_trip_carregulation": [{"id": 3, "number": "R1", "approvaltype": "2"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001"}],
             "er_city": [{"id": 602, "name": "Shanghai"}],
             "er_dailyvehiclebill": [
               {"id": 5101, "billno": "DV-1", "billstatus": "B", "description": "Visit", "applier": {"id": 1001}, "creator": {"id": 1001},
                "org": {"id": 100000}, "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "vehicletype": "1",
                "startdate": "2024-03-10", "enddate": "2024-03-12", "vehiclecity": {"id": 602}, "vehiclenumber": 2}]%s}
            """;

    /**
     * Makes Ctrip (number XIECHENG) the only enabled supplier and answers both the ticket request
     * and the approval request with success, so a push can reach setapproval. City 602 carries the
     * cityid 2 that the approval sends as Cities. Only the operation type in the message changes
     * between callers.
     */
    private static String run(Path dir, String operation) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001"}],
             "er_city": [{"id": 602, "name": "Shanghai", "code": "SHA", "cityid": "2"}],
             "er_dailyvehiclebill": [
               {"id": 5101, "billno": "DV-1", "billstatus": "B", "applier": {"id": 1001}, "creator": {"id": 1001}, "org": {"id": 100000},
                "company": {"id": 100000}, "costcompany": {"id": 100000}, "costdept": {"id": 100000}, "vehicletype": "1",
                "startdate": "2024-03-10", "enddate": "2024-03-12", "vehiclecity": {"id": 602}, "vehiclenumber": 2}]}
            """, """
            {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
             "POST /switchapi/approval.svc/rest/setapproval": {"body": {"SetApprovalResult": {"Status": {"Success": true}}}}}
            """, "consume", "--plugin", SyncDilyVehicleBillToTripConsumer.class.getName(),
            "--message", "{\"billId\": 5101, \"operationType\": \"" + operation + "\", \"syncStatus\": \"1\"}");
    }

    @Test
    void pushesTheSubmittedVehicleBill(@TempDir Path dir) throws Exception {
        String out = run(dir, "submit");
        // Cuts the output from the approval request onward, so the parts below are matched in that
        // request's body and not in the earlier ticket request. If no approval was sent, indexOf
        // gives -1 and substring throws, which fails the test.
        String sent = out.substring(out.indexOf("server got: POST /switchapi/approval.svc/rest/setapproval "));
        // Each part ties a bill field to the request: billno DV-1 to ApprovalNumber, the applier's
        // number u1001 to EmployeeID, startdate and enddate to the use dates, vehiclenumber 2 to
        // EffectivenessAmount, and the city's cityid 2 to Cities.
        for (String part : new String[] {"\"ApprovalNumber\":\"DV-1\"", "\"EmployeeID\":\"u1001\"", "\"ProductType\":\"10\"",
            "\"BeginUseDate\":\"2024-03-10\"", "\"EndUseDate\":\"2024-03-12\"", "\"EffectivenessAmount\":2", "\"Cities\":\"2\""}) {
            assertTrue(sent.contains(part), out);
        }
    }

    @Test
    void pushesNothingForOtherOperations(@TempDir Path dir) throws Exception {
        // A save operation must send no request at all, so no "server got" line may appear.
        assertFalse(run(dir, "save").contains("server got"));
    }

    @Test
    void aFailedUpdateAtDiDiLeavesThePushFailed(@TempDir Path dir) throws Exception {
        // With DiDi enabled, the answers cover authorize, the member lookup (member M1 with
        // regulation R1, matching er_trip_carregulation), create and update. Create answers with
        // errno 50506 and update with errno 40001, so both calls come back non-zero.
        String out = TripRun.run(dir, DIDI_RECORDS.formatted(""), """
            {"POST /river/Auth/authorize": {"body": {"access_token": "tok"}},
             "GET /river/Member/get": {"body": {"errno": 0, "data": {"total": 1, "records": [{"id": "M1", "regulation_id": ["R1"]}]}}},
             "POST /river/Approval/create": {"body": {"errno": 50506, "errmsg": "exists"}},
             "POST /river/Approval/update": {"body": {"errno": 40001, "errmsg": "rejected"}}}
            """, "consume", "--plugin", SyncDilyVehicleBillToTripConsumer.class.getName(),
            "--message", "{\"billId\": 5101, \"operationType\": \"submit\", \"syncStatus\": \"1\"}");
        // Update is only reached after create has answered. The sync log row must still name the
        // create path, bill DV-1 and status B.
        assertTrue(out.contains("server got: POST /river/Approval/update "), out);
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_tripsync_log ") && l.contains("/river/Approval/create\"")
            && l.contains("\"billno\":\"DV-1\"") && l.contains("\"status\":\"B\"")), out);
    }

    @Test
    void aSecondPushAtDiDiUpdatesTheBillsMappingInPlace(@TempDir Path dir) throws Exception {
        // Two DiDi vehicle mappings already exist: 71 for DV-1 with outdataid 8001, and 72 for
        // another bill, DV-0. Create succeeds and returns approval id 8002.
        String out = TripRun.run(dir, DIDI_RECORDS.formatted("""
            ,
             "er_tripsync_datamapping": [{"id": 71, "server": "DIDI", "datatype": "er_dailyvehicle", "number": "DV-1", "outdataid": 8001},
                                         {"id": 72, "server": "DIDI", "datatype": "er_dailyvehicle", "number": "DV-0", "outdataid": 8000}]"""), """
            {"POST /river/Auth/authorize": {"body": {"access_token": "tok"}},
             "GET /river/Member/get": {"body": {"errno": 0, "data": {"total": 1, "records": [{"id": "M1", "regulation_id": ["R1"]}]}}},
             "POST /river/Approval/create": {"body": {"errno": 0, "data": {"approval_id": "8002"}}}}
            """, "consume", "--plugin", SyncDilyVehicleBillToTripConsumer.class.getName(),
            "--message", "{\"billId\": 5101, \"operationType\": \"submit\", \"syncStatus\": \"1\"}");
        // Only the mapping whose number matches the bill is rewritten, moving its outdataid from
        // 8001 to 8002.
        assertTrue(out.lines().anyMatch(l -> l.startsWith("changed er_tripsync_datamapping 71 ") && l.contains("\"outdataid\":8002")), out);
        // No second mapping may be added for the bill, and the mapping of DV-0 must stay as it
        // was.
        assertFalse(out.contains("added er_tripsync_datamapping") || out.contains("changed er_tripsync_datamapping 72 "), out);
    }
}
