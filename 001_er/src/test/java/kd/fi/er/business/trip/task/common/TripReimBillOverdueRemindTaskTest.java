/*
 * Tests the reminder task that counts each booker's overdue, unreimbursed orders under the enabled
 * overdue settings and sends one message per booker. Only setting 1 reminds, for service type 2
 * after 3 days. The records are arranged so that booker 1001 alone is due a reminder, with a count
 * of 2.
 */
package kd.fi.er.business.trip.task.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Each booker gets one reminder with the count of orders overdue under the enabled overdue settings. */
class TripReimBillOverdueRemindTaskTest {

    @Test
    void remindsEachBookerOfTheirOverdueOrders(@TempDir Path dir) throws Exception {
        // Booker 1002 has nothing that counts: order 23 is reimbursed, 24 lies far in the future,
        // 25 has a zero total, and hotel order 31, though past and unreimbursed, is not counted
        // under the one enabled setting.
        String out = TripRun.run(dir, """
            {"er_overtime_setting": [{"id": 1, "remind": true, "isp": "XIECHENG", "servicetype": "2", "remindday": 3},
                                     {"id": 2, "remind": false, "isp": "XIECHENG", "servicetype": "1", "remindday": 3}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_planebill": [
               {"id": 21, "server": "XIECHENG", "ordernum": "P1", "sourcebookedid": {"id": 1001}, "happenddate": "2020-01-01", "totalamount": 100.00, "isreimburse": false},
               {"id": 22, "server": "XIECHENG", "ordernum": "P2", "sourcebookedid": {"id": 1001}, "happenddate": "2020-01-02", "totalamount": 50.00, "isreimburse": false},
               {"id": 23, "server": "XIECHENG", "ordernum": "P3", "sourcebookedid": {"id": 1002}, "happenddate": "2020-01-02", "totalamount": 50.00, "isreimburse": true},
               {"id": 24, "server": "XIECHENG", "ordernum": "P4", "sourcebookedid": {"id": 1002}, "happenddate": "2999-01-02", "totalamount": 50.00, "isreimburse": false},
               {"id": 25, "server": "XIECHENG", "ordernum": "P5", "sourcebookedid": {"id": 1002}, "happenddate": "2020-01-02", "totalamount": 0.00, "isreimburse": false}],
             "er_hotelbill": [
               {"id": 31, "server": "XIECHENG", "ordernum": "H1", "sourcebookedid": {"id": 1002}, "happenddate": "2020-01-01", "totalamount": 100.00, "isreimburse": false}]}
            """, null, "task", "--plugin", TripReimBillOverdueRemindTask.class.getName());
        // Orders 21 and 22 give booker 1001 the count 2 in a single message; the second bracket,
        // which lists channels, is empty here.
        assertTrue(out.contains("message to [1001] [] 报销提醒 / 您有2个商旅订单已超期，请登录系统进行报销"), out);
        // No message at all may go to booker 1002.
        assertFalse(out.contains("message to [1002]"), out);
    }
}
