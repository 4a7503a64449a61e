/*
 * Exercises ErReimburseBillDsList on the er_reimbursebillds list, whose rows carry a formid naming
 * the bill each row stands for. The track helper selects one row and fires a toolbar item. The
 * tests expect the lookup tracker to open, captioned with the underlying form and bill number. Row
 * 32 is an asset bill, but its links live under er_publicreimbursebill, so tracking down must
 * follow that form. Row 33 has no links at all.
 */
package kd.fi.er.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The reimbursement data-source list: tracking up and down from a row opens the linked bills of the bill it stands for. */
class ErReimburseBillDsListTest {

    /**
     * Runs the list with one selected pk and clicks the toolbarap:bar item named by op, passed
     * exactly as the tests give it.
     */
    private static String track(String pk, String op) {
        return JobRun.form("""
            {"er_reimbursebillds": [{"id": 31, "billno": "DR-31", "billstatus": "E", "formid": "er_dailyreimbursebill"},
                                    {"id": 32, "billno": "PR-32", "billstatus": "E", "formid": "er_publicreimbursebill_asset"},
                                    {"id": 33, "billno": "DR-33", "billstatus": "E", "formid": "er_dailyreimbursebill"}],
             "er_dailyapplybill": [{"id": 21, "billno": "AP-21", "billstatus": "E"}],
             "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "E"}, {"id": 33, "billno": "DR-33", "billstatus": "E"}],
             "er_publicreimbursebill": [{"id": 32, "billno": "PR-32", "billstatus": "E"}],
             "er_applypaybill": [{"id": 41, "billno": "AP-41", "billstatus": "A"}],
             "_links": [{"from": "er_dailyapplybill", "fromId": 21, "to": "er_dailyreimbursebill", "toId": 31},
                        {"from": "er_publicreimbursebill", "fromId": 32, "to": "er_applypaybill", "toId": 41}]}
            """, "--form", "er_reimbursebillds", "--type", "list", "--plugin", ErReimburseBillDsList.class.getName(),
            "--select", pk, "--item", "toolbarap:bar:" + op);
    }

    @Test
    void trackingUpOpensTheSourceBillsOfTheRow() {
        String out = track("31", "ErTrackup");
        assertTrue(out.contains("shown FormShowParameter{formId=botp_lookuptracker"), out);
        assertTrue(out.contains("lookuptype=lookup}, caption=er_dailyreimbursebill(DR-31)}"), out);
    }

    @Test
    void assetBillIsTrackedAsItsPublicReimbursementAndMissingLinksAreSaid() {
        String out = track("32", "Ertrackdown");
        assertTrue(out.contains("lookuptype=lookdown}, caption=er_publicreimbursebill(PR-32)}"), out);
        // DR-33 exists in er_dailyreimbursebill, but no _links entry starts or ends at 33, so
        // tracking down yields the no-data tip.
        assertTrue(track("33", "Ertrackdown").contains("tip 没有找到关联的数据。"));
    }

    @Test
    void listLeavesOutDraftsRejectedAndClosedBills() {
        String out = JobRun.form("""
            {"er_reimbursebillds": [{"id": 31, "billno": "DR-31", "billstatus": "E", "formid": "er_dailyreimbursebill"},
                                    {"id": 32, "billno": "DR-32", "billstatus": "A", "formid": "er_dailyreimbursebill"},
                                    {"id": 33, "billno": "DR-33", "billstatus": "H", "formid": "er_dailyreimbursebill"},
                                    {"id": 34, "billno": "DR-34", "billstatus": "C", "formid": "er_dailyreimbursebill"}]}
            """, "--form", "er_reimbursebillds", "--type", "list", "--plugin", ErReimburseBillDsList.class.getName());
        // The rows hold statuses E, A, H and C. The filter drops A and H, and no row has D, so
        // rows 31 and 34 remain, in id order.
        assertTrue(out.contains("list filters [billstatus not in [A, D, H]]\n  rows [31, 34]"), out);
    }
}
