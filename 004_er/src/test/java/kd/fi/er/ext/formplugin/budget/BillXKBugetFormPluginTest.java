/*
 * Clicks the budget query button on two bills and compares the output: the draft is saved before
 * the budget list opens, and the other bill opens the list without a save.
 */
package kd.fi.er.ext.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The external ERP budget query on a bill: a draft is saved first, then the budget balances open. */
class BillXKBugetFormPluginTest {

    /**
     * Bill 31 has status A and bill 32 has status C; the same toolbar click runs on the bill
     * chosen by pk.
     */
    private static String query(String pk) {
        return JobRun.form("""
            {"er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "A"}, {"id": 32, "billno": "DR-32", "billstatus": "C"}]}
            """, "--form", "er_dailyreimbursebill", "--pk", pk, "--plugin", BillXKBugetFormPlugin.class.getName(),
            "--item", "tbmain:bar_xkbugetquery");
    }

    @Test
    void draftIsSavedBeforeTheBudgetOpens() {
        String out = query("31");
        // Status A bill 31 is saved before the list form opens.
        assertTrue(out.contains("operation save success pks=[31]"), out);
        assertTrue(out.contains("shown ListShowParameter{formId=bos_list, status=ADDNEW, billFormId=er_xkbugetview, customParams={}, caption=预算余额查询}"), out);
        String audited = query("32");
        // Status C bill 32 gets no save, but the budget list still opens.
        assertFalse(audited.contains("operation save"), audited);
        assertTrue(audited.contains("billFormId=er_xkbugetview"), audited);
    }
}
