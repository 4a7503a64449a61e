/*
 * Opens one of two daily reimbursements through JobRun with the budget plugin. The org's
 * showbudgetbills parameter is set to a list of form ids. The checks read each row's budget
 * message and which budget fields are shown. Bill 31 is a draft (status A) with two rows, and bill
 * 32 is in status E.
 */
package kd.fi.er.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Budget on a bill: for the bills the company's parameters name, each row asks the budget application. */
class BillShowBudgetTest {

    /**
     * bills fills the showbudgetbills list, and pk chooses which bill is opened.
     */
    private static String open(String bills, String pk) {
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"showbudgetbills": "%s", "budgemsgcontrol": "1"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "er_dailyreimbursebill": [
              {"id": 31, "billno": "DR-31", "billstatus": "A", "company": {"id": 100000}, "expenseentryentity": [
                {"expenseamount": 80.0, "budgetamount": 0.0, "budgetmsg": ""}, {"expenseamount": 20.0, "budgetamount": 0.0, "budgetmsg": ""}]},
              {"id": 32, "billno": "DR-32", "billstatus": "E", "company": {"id": 100000}, "expenseentryentity": [
                {"expenseamount": 80.0, "budgetamount": 0.0, "budgetmsg": ""}]}]}
            """.formatted(bills), "--form", "er_dailyreimbursebill", "--pk", pk, "--plugin", BillShowBudget.class.getName());
    }

    @Test
    void draftRowsShowTheBudgetAnswer() {
        String out = open("er_dailyreimbursebill, er_tripreimbursebill", "31");
        // no budget application here: each row says there is no budget control
        assertTrue(out.contains("{\"seq\":1,\"expenseamount\":80,\"budgetmsg\":\"无预算控制\","), out);
        assertTrue(out.contains("{\"seq\":2,\"expenseamount\":20,\"budgetmsg\":\"无预算控制\","), out);
        // On a bill that shows budget, the message fields are visible and the amount fields are
        // hidden.
        assertTrue(out.contains("visible {\"budgetmsg\":true,\"entrybudgetmsg\":true,\"budgetamount\":false,\"entrybudgetamount\":false}"), out);
    }

    @Test
    void auditedBillsAndBillsNotNamedShowNoBudget() {
        String audited = open("er_dailyreimbursebill", "32");
        assertFalse(audited.contains("无预算控制"), audited);
        // For bill 32 the budget amount, message and flex_budget are all hidden.
        assertTrue(audited.contains("\"budgetamount\":false,\"budgetmsg\":false,\"flex_budget\":false"), audited);
        // Draft 31 is opened, but the list names only the trip form, so the daily bill shows no
        // budget and viewbudget is hidden.
        String other = open("er_tripreimbursebill", "31");
        assertFalse(other.contains("无预算控制"), other);
        assertTrue(other.contains("visible {\"viewbudget\":false,"), other);
    }
}
