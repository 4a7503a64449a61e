/*
 * Runs the close-bill operation on reimbursement R11 with the upstream-close plug-in attached,
 * then checks the returned log to see which linked apply bills get a budget release. Three apply
 * bills feed R11, and one of them also feeds R12.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** After a bill's operation, its closed upstream bills with no downstream bill still underway get their budget released. */
class InvokeCloseUpStreamBillOPTest {
    /**
     * There are four links: SQ1, SQ2 and SQ3 all point to R11, and only SQ3 also points to R12,
     * the link that keeps SQ3 out of the release.
     */
    private static final String RECORDS = """
        {"er_dailyapplybill": [{"id": 1, "billno": "SQ1", "billstatus": "I"}, {"id": 2, "billno": "SQ2", "billstatus": "E"}, {"id": 3, "billno": "SQ3", "billstatus": "I"}],
         "er_dailyreimbursebill": [{"id": 11, "billno": "R11", "billstatus": "E"}, {"id": 12, "billno": "R12", "billstatus": "B"}],
         "_links": [{"from": "er_dailyapplybill", "fromId": 1, "to": "er_dailyreimbursebill", "toId": 11},
                    {"from": "er_dailyapplybill", "fromId": 2, "to": "er_dailyreimbursebill", "toId": 11},
                    {"from": "er_dailyapplybill", "fromId": 3, "to": "er_dailyreimbursebill", "toId": 11},
                    {"from": "er_dailyapplybill", "fromId": 3, "to": "er_dailyreimbursebill", "toId": 12}]}
        """;

    @Test
    void onlyClosedSourcesWithoutSubmittedOrAuditingTargetsAreReleased() {
        // SQ2 is not closed; SQ3 still has R12 submitted
        String out = OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "closebill", "--plugin", InvokeCloseUpStreamBillOP.class.getName(), "--pk", "11");
        assertTrue(out.contains("ran releasebudget er_dailyapplybill [1] success"), out);
        // Both forms are ruled out, so SQ3 may appear neither in a release of its own nor
        // alongside SQ1.
        assertTrue(!out.contains("[3]") && !out.contains("[1, 3]"), out);
    }
}
