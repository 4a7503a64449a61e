/*
 * Runs TripIntegrationTask through TripRun's task command with a single er_trip_fieldmapping
 * record and checks the requests sent and the records written. A push mapping builds the request
 * body from the source records its queryentry selects. A pull mapping reads orders from the
 * server's answer and stores them as bills. The "number" parameter picks the mapping; without it
 * nothing is sent.
 */
package kd.fi.er.business.trip.v2.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The task runs the field mapping its "number" parameter names. */
class TripIntegrationTaskTest {

    /**
     * Puts --plugin and the task class name in front of the given options, so each test passes
     * only its --param pairs. With no params the array holds just those two entries.
     */
    private static String run(Path dir, String... params) throws Exception {
        String[] options = new String[2 + params.length];
        options[0] = "--plugin";
        options[1] = TripIntegrationTask.class.getName();
        System.arraycopy(params, 0, options, 2, params.length);
        // C_PushUsers selects users whose enable is 1, so u1001 goes and u1002 does not. Its map
        // entries place number and name into EmployeeList.[0] and the fixed value k1 into Appkey.
        // The ignoreexentry pair Result/Success is what the server answers.
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "enable": "1"},
                          {"id": 1002, "number": "u1002", "name": "Han Mei", "enable": "0"}],
             "er_trip_fieldmapping": [
               {"id": 300, "number": "C_PushUsers", "name": "Ctrip users", "enable": "1", "synctype": "1",
                "server": {"id": 1}, "function": {"id": "bos_user", "_entity": "bos_entityobject", "number": "bos_user", "name": "user"},
                "classforname": "kd.fi.er.business.trip.v2.function.PushInvoke#execute", "method": "POST", "url": "${server}/ctrip/employee/sync",
                "queryentry": [{"querystatus": "1", "queryfield": "enable", "querycondition": "=", "queryvalue": "1"}],
                "fieldmapentry": [
                  {"mapstatus": "1", "maptargetfield": "EmployeeList.[0].EmployeeID", "mapprimarykey": true, "maptype": "1", "mapsourcefield": "number"},
                  {"mapstatus": "1", "maptargetfield": "EmployeeList.[0].Name", "mapprimarykey": false, "maptype": "1", "mapsourcefield": "name"},
                  {"mapstatus": "1", "maptargetfield": "Appkey", "mapprimarykey": false, "maptype": "2", "mapdesign": "k1"}],
                "ignoreexentry": [{"exstatus": "1", "exfield": "Result", "exnumber": "Success"}]}]}
            """, """
            {"POST /ctrip/employee/sync": {"body": {"Result": "Success"}}}
            """, "task", options);
    }

    @Test
    void runsTheNamedMapping(@TempDir Path dir) throws Exception {
        // The body is checked whole: Appkey k1, and a single employee u1001, because Han Mei has
        // enable 0.
        String out = run(dir, "--param", "number=C_PushUsers");
        assertTrue(out.contains("server got: POST /ctrip/employee/sync {\"Appkey\":\"k1\",\"EmployeeList\":[{\"EmployeeID\":\"u1001\",\"Name\":\"Li Lei\"}]}"), out);
        // The run also adds an er_trip_log row that names the mapping number.
        assertTrue(out.contains("added er_trip_log ") && out.contains("\"fieldmappingnumber\":\"C_PushUsers\""), out);
    }

    @Test
    void doesNothingWithoutANumber(@TempDir Path dir) throws Exception {
        // Without --param no mapping is named, so no request reaches the server.
        String out = run(dir);
        assertFalse(out.contains("server got"), out);
    }

    @Test
    void givesAPulledOrderTheAuditStatusOfItsApplication(@TempDir Path dir) throws Exception {
        // C_PullCar maps the first order's OrderId and JourneyNo to ordernum and oabillnum and
        // sets server to XIECHENG. The car-order path has two answers listed: one with order C-100
        // for journey TR-1, then an empty body. Trip request TR-1 has billstatus E, and _fields
        // declares the text fields of both order entities.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1"}],
             "er_tripreqbill": [{"id": 5001, "billno": "TR-1", "billstatus": "E"}],
             "er_trip_fieldmapping": [
               {"id": 300, "number": "C_PullCar", "name": "Ctrip car orders", "enable": "1", "synctype": "1",
                "server": {"id": 1}, "function": {"id": "er_vehiclebill", "_entity": "bos_entityobject", "number": "er_vehiclebill", "name": "car order"},
                "classforname": "kd.fi.er.business.trip.v2.server.OrderCommonInvoke#execute", "method": "POST", "url": "${server}/ctrip/car/orders",
                "queryentry": [{"querystatus": "1", "queryfield": "Appkey", "queryvalue": "k1"}],
                "fieldmapentry": [
                  {"mapstatus": "1", "maptargetfield": "ordernum", "mapprimarykey": true, "maptype": "1", "mapsourcefield": "Orders.[0].OrderId"},
                  {"mapstatus": "1", "maptargetfield": "oabillnum", "mapprimarykey": false, "maptype": "1", "mapsourcefield": "Orders.[0].JourneyNo"},
                  {"mapstatus": "1", "maptargetfield": "server", "mapprimarykey": false, "maptype": "2", "mapdesign": "XIECHENG"}]}],
             "_fields": {"er_vehiclebill": {"server": "text", "ordernum": "text", "oabillnum": "text"},
                         "er_allorderbill": {"server": "text", "ordernum": "text", "oabillnum": "text", "billauditstatus": "text"}}}
            """, """
            {"POST /ctrip/car/orders": [{"body": {"Orders": [{"OrderId": "C-100", "JourneyNo": "TR-1"}]}}, {"body": {}}]}
            """, "task", "--plugin", TripIntegrationTask.class.getName(), "--param", "number=C_PullCar");
        // The pulled order is added to er_allorderbill with oabillnum TR-1. Its billauditstatus is
        // 审核通过, which comes from application TR-1.
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_allorderbill ") && l.contains("\"oabillnum\":\"TR-1\"")
            && l.contains("\"billauditstatus\":\"审核通过\"")), out);
    }
}
