/*
 * Unaudits one bill from the public reimbursement list with only PublicReimburseLayoutListPlugin
 * loaded. It checks that a link to an expense share bill stops the operation. Bill 51 has such a
 * link and bill 52 has none, so the two calls in the test differ only in that link.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The public reimbursement list: a bill whose cost was already shared out (an expense share bill follows it) is not unaudited. */
class PublicReimburseLayoutListPluginTest {

    /**
     * --op runs the operation directly, not through a toolbar item.
     */
    private static String unaudit(String id) {
        return JobRun.form("""
            {"er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "E"}, {"id": 52, "billno": "PR-52", "billstatus": "E"}],
             "er_expensesharebill": [{"id": 61, "billno": "SH-61", "billstatus": "A"}],
             "_links": [{"from": "er_publicreimbursebill", "fromId": 51, "to": "er_expensesharebill", "toId": 61}]}
            """, "--form", "er_publicreimbursebill", "--type", "list", "--plugin", PublicReimburseLayoutListPlugin.class.getName(),
            "--select", id, "--op", "unaudit");
    }

    @Test
    void sharedBillStaysAudited() {
        String out = unaudit("51");
        assertTrue(out.contains("tip 存在下游单据，不能进行反审核。"), out);
        assertTrue(out.contains("operation unaudit cancelled"), out);
        // A cancelled unaudit writes nothing back to the bill.
        assertFalse(out.contains("changed er_publicreimbursebill"), out);
        String other = unaudit("52");
        assertTrue(other.contains("operation unaudit success pks=[52]"), other);
    }
}
