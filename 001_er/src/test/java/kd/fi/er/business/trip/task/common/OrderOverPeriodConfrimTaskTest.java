/*
 * Tests the scheduled task that confirms orders past the confirmation period, run through
 * TripRun's task command. Only companies whose phtautosend app parameter is 1 take part, orders
 * that carry feedback are skipped, and an order's er_allorderbill summary row, matched by orderid,
 * is confirmed with it. The second test checks that a large run of skipped orders does not keep a
 * later qualifying order from being confirmed.
 */
package kd.fi.er.business.trip.task.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Orders past the confirmation period are confirmed, with their summary rows, where the company sends automatically. */
class OrderOverPeriodConfrimTaskTest {

    @Test
    void confirmsOldOrdersWithoutFeedbackInAutoSendCompanies(@TempDir Path dir) throws Exception {
        // Order 21 is the only one that qualifies: 22 has feedback, 23 happens far in the future,
        // and 24 belongs to company 100001, which has no auto-send parameter.
        String out = TripRun.run(dir, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"phtautosend": "1"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Branch"}],
             "er_planebill": [
               {"id": 21, "company": {"id": 100000}, "ordernum": "P1", "happenddate": "2020-01-01", "isconfirm": false},
               {"id": 22, "company": {"id": 100000}, "ordernum": "P2", "happenddate": "2020-01-01", "isconfirm": false, "feedback": "wrong price"},
               {"id": 23, "company": {"id": 100000}, "ordernum": "P3", "happenddate": "2999-01-01", "isconfirm": false},
               {"id": 24, "company": {"id": 100001}, "ordernum": "P4", "happenddate": "2020-01-01", "isconfirm": false}],
             "er_allorderbill": [{"id": 41, "orderid": "21", "isconfirm": false}, {"id": 42, "orderid": "22", "isconfirm": false}]}
            """, null, "task", "--plugin", OrderOverPeriodConfrimTask.class.getName());
        assertTrue(out.contains("changed er_planebill 21 {\"isconfirm\":true}"), out);
        // Summary row 41 holds orderid 21 as text and is confirmed alongside it, while row 42
        // points at the skipped order 22.
        assertTrue(out.contains("changed er_allorderbill 41 {\"isconfirm\":true}"), out);
        for (String other : new String[] {"er_planebill 22", "er_planebill 23", "er_planebill 24", "er_allorderbill 42"}) {
            assertFalse(out.contains("changed " + other + " "), out);
        }
    }

    @Test
    void ordersLeftUnconfirmedDoNotKeepTheOthersWaiting(@TempDir Path dir) throws Exception {
        // A thousand orders with feedback come first, each past the period yet never confirmable.
        String withFeedback = IntStream.rangeClosed(1, 1000).mapToObj(i -> "{\"id\": " + i
            + ", \"company\": {\"id\": 100000}, \"happenddate\": \"2020-01-01\", \"isconfirm\": false, \"feedback\": \"wrong price\"}")
            .collect(Collectors.joining(", "));
        String out = TripRun.run(dir, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"phtautosend": "1"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "er_planebill": [%s, {"id": 2001, "company": {"id": 100000}, "happenddate": "2020-01-01", "isconfirm": false}]}
            """.formatted(withFeedback), null, "task", "--plugin", OrderOverPeriodConfrimTask.class.getName());
        // Order 2001 comes after all of them, so its confirmation shows the task goes on past the
        // skipped orders.
        assertTrue(out.contains("changed er_planebill 2001 {\"isconfirm\":true}"), out);
    }
}
