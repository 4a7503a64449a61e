/*
 * Checks ExpenseEntryHyperlinkEdit by clicking hyperlink cells on public reimbursement 51 and
 * reading which bill the plugin shows. The records hold two contract bills built so that one
 * number, HT-2024-7, is bill 7's contract code and bill 8's bill number. Which of them opens
 * therefore shows how the number was matched.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Contract and project numbers on a public bill's rows open the contract or project they name. */
class ExpenseEntryHyperlinkEditTest {

    /**
     * relation is formatted into the relationcontract parameter of org 100000. link names one cell
     * as entity:field@row.
     */
    private static String click(String relation, String link) {
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"relationcontract": "%s"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "contractcode": "HT-2024-7", "detailtype": "biztype_applybill"},
                                 {"id": 8, "billno": "HT-2024-7", "contractcode": "HT-OTHER", "detailtype": "biztype_applybill"}],
             "er_applyprojectbill": [{"id": 11, "billno": "PJ-11"}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "company": {"id": 100000},
               "expenseentryentity": [{"entrycontractno": "HT-2024-7", "wbsrcbilltype": "er_contractbill", "wbsrcbillid": 0, "entryprojectno": "PJ-11"}],
               "contractentry": [{"contractcode": "HT-2024-7", "contractsid": 0}]}]}
            """.formatted(relation), "--form", "er_publicreimbursebill", "--pk", "51", "--plugin", ExpenseEntryHyperlinkEdit.class.getName(),
            "--hyperlink", link);
    }

    @Test
    void contractNumberOpensItsContract() {
        // the number is matched as a contract code when the company relates them, else as a bill number
        assertTrue(click("1", "expenseentryentity:entrycontractno@0").contains("shown BillShowParameter{formId=er_contractbill, status=VIEW, "
            + "billStatus=ADDNEW, pkId=7,"));
        // With relationcontract 0, HT-2024-7 is matched by bill number and opens bill 8.
        assertTrue(click("0", "expenseentryentity:entrycontractno@0").contains("formId=er_contractbill, status=VIEW, billStatus=ADDNEW, pkId=8,"));
        // The contract row's code opens bill 7 even with the parameter at 0, so that column is
        // always matched as a contract code.
        assertTrue(click("0", "contractentry:contractcode@0").contains("pkId=7,"));
        // Project number PJ-11 opens project bill 11 in view status.
        assertTrue(click("0", "expenseentryentity:entryprojectno@0").contains("shown BillShowParameter{formId=er_applyprojectbill, status=VIEW, "
            + "billStatus=ADDNEW, pkId=11,"));
    }
}
