/*
 * Opens daily reimbursement 31 with the budget plug-in, clicks the external budget toolbar button,
 * and checks which form opens and which controls are visible.
 */
package kd.fi.er.ext.formplugin.budget;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The external ERP budget on a bill: its button opens the budget balance form of the bill. */
class BillShowBudgetEASTest {

    @Test
    void budgetButtonOpensTheBalanceForm() {
        // The bill is a draft (status A) at company 100000 with one expense row; the last argument
        // clicks bar_vieweasbudget on tbmain.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "A", "company": {"id": 100000}, "isbeforeshare": false,
               "expenseentryentity": [{"expenseamount": 80.0, "budgetamount": 0.0}]}]}
            """, "--form", "er_dailyreimbursebill", "--pk", "31", "--plugin", BillShowBudgetEAS.class.getName(),
            "--item", "tbmain:bar_vieweasbudget");
        assertTrue(out.contains("shown FormShowParameter{formId=er_showeasbudget, status=ADDNEW, customParams={}, caption=预算余额查询}"), out);
        // The budget button stays visible while the budgetamount field is hidden.
        assertTrue(out.contains("visible {\"bar_vieweasbudget\":true,\"budgetamount\":false}"), out);
    }
}
