/*
 * Clicks btnok on the er_tripsync_pullsel form with TripSyncPullSelPlugin, supplier number
 * XIECHENG and opcode order. The order numbers are put into the ordernums field, and tab
 * ordernumtab is selected on the tabap control. The answers file returns a login ticket and one
 * car order C-100 that refers to journey TR-1. That order is expected to be saved as an
 * er_vehiclebill. Eleven numbers are expected to be refused with a tip and no outside call.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The pull window fetches the supplier's orders by the numbers on its current tab page and saves them; at most ten numbers at once. */
class TripSyncPullSelPluginTest {

    /**
     * The _fields entry declares server, ordernum and oabillnum as text fields of er_vehiclebill,
     * so the saved order can carry them.
     */
    private static String run(Path dir, String ordernums) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s1", "checkingcurrency": {"id": 7}}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "_fields": {"er_vehiclebill": {"server": "text", "ordernum": "text", "oabillnum": "text"}}}
            """, """
            {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
             "POST /switchapi/Order/SearchOrder": {"body": {"Status": {"Success": true}, "ItineraryList": [{"CarQuickOrderInfoList": [{
               "BasicInfo": {"OrderId": "C-100", "CreateTime": "2024-03-10 09:00:00", "JouneryID": "TR-1", "PaymentType": "ACCNT", "OrderStatus": "Successful",
                             "PreEmployeeID": "u1001", "EmployeeId": "u1001"},
               "PassengerInfo": {"PassengerName": "Li Lei"},
               "OrderProduct": {"DepartAddress": {"Address": "Airport"}, "ArriveAddress": {"Address": "Office"}, "Vendor": {}, "Vehicle": {"VehicleId": "1"}}}]}]}}}
            """, "form", "--form", "er_tripsync_pullsel", "--type", "form", "--plugin", TripSyncPullSelPlugin.class.getName(),
            "--control", "tabap=kd.bos.form.container.Tab", "--param", "number=XIECHENG", "--param", "opcode=order",
            "--value", "ordernums=" + ordernums, "--tab", "tabap:ordernumtab", "--click", "btnok");
    }

    @Test
    void pullsTheOrdersByNumber(@TempDir Path dir) throws Exception {
        String out = run(dir, "C-100");
        // The search body carries the ticket T-1 from the ticket answer and app key k1 from
        // er_biz_info, with the single number sent as OrderID.
        assertTrue(out.contains("server got: POST /switchapi/Order/SearchOrder {\"Auth\":{\"Ticket\":\"T-1\",\"AppKey\":\"k1\"},\"OrderID\":\"C-100\"}"), out);
        String order = out.substring(out.indexOf("added er_vehiclebill "));
        // The answer's JouneryID TR-1 is expected as oabillnum, next to the order number and the
        // supplier number.
        assertTrue(order.contains("\"ordernum\":\"C-100\"") && order.contains("\"server\":\"XIECHENG\"") && order.contains("\"oabillnum\":\"TR-1\""), out);
        assertTrue(out.contains("message 操作成功，请根据商旅集成日志确认最终结果。"), out);
    }

    @Test
    void refusesMoreThanTenNumbers(@TempDir Path dir) throws Exception {
        // Eleven comma-separated numbers exceed the limit of ten; the tip must appear before any
        // request reaches the server.
        String out = run(dir, "1,2,3,4,5,6,7,8,9,10,11");
        assertTrue(out.contains("tip 订单号不允许超过10个。"), out);
        assertFalse(out.contains("server got"), out);
    }
}
