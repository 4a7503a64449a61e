/*
 * Runs the vehicle bill write-back plugin on two bills at once and checks that audit and unaudit
 * write a status text to the all-order records whose oabillnum matches the first bill's number.
 * The all-order record that matches the second bill, which shares its number with a trip request,
 * is expected to stay unchanged.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Auditing or unauditing a vehicle bill writes the audit status to its orders, but not to orders of a trip request with the same number. */
class DailyVehicleBillWriteBackOpTest {
    /**
     * Order 21 matches bill "YC1". Order 22 matches bill "TR-SAME", whose number is also the trip
     * request's. Order 23 matches no bill and must stay unchanged.
     */
    private static final String RECORDS = """
        {"er_dailyvehiclebill": [{"id": 1, "billno": "YC1", "billstatus": "B"}, {"id": 2, "billno": "TR-SAME", "billstatus": "B"}],
         "er_tripreqbill": [{"id": 9, "billno": "TR-SAME", "billstatus": "E"}],
         "er_allorderbill": [
          {"id": 21, "oabillnum": "YC1", "ordernum": "ORD-1", "billauditstatus": ""},
          {"id": 22, "oabillnum": "TR-SAME", "ordernum": "ORD-2", "billauditstatus": ""},
          {"id": 23, "oabillnum": "YC9", "ordernum": "ORD-3", "billauditstatus": ""}]}
        """;

    /**
     * Every run covers both bills, so a single output shows both the order that changes and the
     * orders that must not.
     */
    private static String run(String op) {
        return OpRun.op(RECORDS, "--entity", "er_dailyvehiclebill", "--op", op, "--plugin", DailyVehicleBillWriteBackOp.class.getName(),
            "--pk", "1", "--pk", "2");
    }

    @Test
    void theBillsOrdersTakeItsAuditStatus() {
        String out = run("audit");
        assertTrue(out.contains("changed er_allorderbill 21 {\"billauditstatus\":\"审核通过\"}"), out);
        assertTrue(!out.contains("er_allorderbill 22") && !out.contains("er_allorderbill 23"), out);
        // Unaudit writes a different status text to the same order 21.
        assertTrue(run("unaudit").contains("changed er_allorderbill 21 {\"billauditstatus\":\"审核未通过\"}"));
    }
}
