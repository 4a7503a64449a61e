/*
 * Checks the apply-pay bill plugins on three forms: the web edit form, the mobile edit form and
 * the mobile list. Each is run through JobRun.form with in-memory records. The web tests open bill
 * 41 or 42 and inspect the serialized model. The mobile tests click controls or open list rows and
 * inspect the "shown" show-parameter lines and the visibility changes.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The apply-pay bill: project rows come from their project bills; the approved amount is capped by the requested one. */
class ApplyPayBillEditTest {

    /**
     * Covers two effects at once: filling expense rows from their project bill and capping the
     * approved amount.
     */
    @Test
    void projectRowsAreFilledAndApprovalCapped() {
        // The bill holds two expense rows for the same project PJ-21, the first with blank
        // figures, and project bill 21 holds the real ones. Setting accapproveamount on account
        // row 0 to 500 exceeds that row's requested 300.
        String out = JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "er_applyprojectbill": [{"id": 21, "billno": "PJ-21", "projectnamedesc": "Plant upgrade", "acapproveamount": 5000.0,
                                      "usedamount": 1200.0, "balanceamount": 3800.0, "currency": {"id": 1}, "bizdate": "2024-02-01"}],
             "er_applypaybill": [{"id": 41, "billno": "AP-41", "billstatus": "A", "detailtype": "biztype_project", "company": {"id": 100000},
               "currency": {"id": 1}, "loanamount": 0.0, "approveamount": 0.0, "notpayamount": 0.0,
               "expenseentryentity": [{"entryprojectno": "PJ-21", "entryprojectname": "", "totalamount": 0.0, "expusedamount": 0.0,
                                       "expreimbursableamount": 0.0, "entrycurrency": null, "signingdate": null}, {"entryprojectno": "PJ-21"}],
               "accountentry": [{"orireceiveamount": 300.0, "receiveamount": 300.0, "accapproveamount": 0.0, "accapprovecurramount": 0.0,
                 "accexchangerate": 1.0, "accquotetype": "0", "oriaccpayedamount": 50.0, "accpayedamount": 50.0,
                 "oriaccnotpayamount": 0.0, "accnotpayamount": 0.0}]}]}
            """, "--form", "er_applypaybill", "--pk", "41", "--plugin", ApplyPayBillEdit.class.getName(),
            "--value", "accapproveamount@0=500.0");
        // the second row of the same project goes; the first takes the project's figures
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"entryprojectno\":\"PJ-21\",\"entryprojectname\":\"Plant upgrade\",\"totalamount\":5000,"
            + "\"expusedamount\":1200,\"expreimbursableamount\":3800,\"entrycurrency\":{\"id\":1},\"signingdate\":\"2024-02-01\",\"id\":"), out);
        // Splitting on the key gives one piece more than its occurrences, so a length of 2 means
        // exactly one expense row is left.
        assertTrue(out.split("\"entryprojectno\"").length == 2, out);
        // 500 asked, 300 requested: 300 approved, 50 of it paid
        assertTrue(out.contains("\"approveamount\":300,\"notpayamount\":250,"), out);
        // With accexchangerate 1.0, the local-currency approved amount equals the original 300.
        assertTrue(out.contains("\"accapproveamount\":300,\"accapprovecurramount\":300,"), out);
        // Not-paid is approved minus paid: 300 - 50 = 250 in both currencies, matching the header
        // notpayamount checked above.
        assertTrue(out.contains("\"oriaccnotpayamount\":250,\"accnotpayamount\":250,"), out);
    }

    /**
     * The totalling happens only when the bill is opened as pushed, so the same records are opened
     * twice.
     */
    @Test
    void billPushedFromPublicReimbursementsTotalsItsPayeeRows() {
        // Bill 42 has two payee rows of 100 and 50 and zero header amounts.
        String records = """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
             "er_applypaybill": [{"id": 42, "billno": "AP-42", "billstatus": "A", "detailtype": "biztype_other", "company": {"id": 100000},
               "currency": {"id": 1}, "loanamount": 0.0, "approveamount": 0.0, "expenseentryentity": [],
               "accountentry": [{"orireceiveamount": 100.0, "receiveamount": 100.0}, {"orireceiveamount": 50.0, "receiveamount": 50.0}]}]}
            """;
        // --pushed with parent er_publicreimbursebill opens the bill as if it had been pushed from
        // a public reimbursement.
        String pushed = JobRun.form(records, "--form", "er_applypaybill", "--pk", "42", "--pushed", "--parent", "er_publicreimbursebill",
            "--plugin", ApplyPayBillEdit.class.getName());
        // The payee rows are summed, 100 + 50 = 150, and the sum is written to both loanamount and
        // approveamount.
        assertTrue(pushed.contains("\"loanamount\":150,\"approveamount\":150,"), pushed);
        // the saved bill opened again keeps its amounts
        String stored = JobRun.form(records, "--form", "er_applypaybill", "--pk", "42", "--plugin", ApplyPayBillEdit.class.getName());
        // Opened normally, the stored zeros stay, so the sum is not recomputed on every open.
        assertTrue(stored.contains("\"loanamount\":0,\"approveamount\":0,"), stored);
    }

    @Test
    void mobileBillOpensItsPublicReimbursementReadOnly() {
        // Bill 41 links to public reimbursement PR-51. The CardEntry and Label controls are
        // registered so the mobile plugin can reach them. Two clicks follow: first the expense
        // delete button, then the reimbursement number field.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "E"}],
             "er_applypaybill": [{"id": 41, "billno": "AP-41", "billstatus": "A", "applier": {"id": 1001}, "publicreimbillno": "PR-51",
               "expenseentryentity": [{"entryprojectno": "PJ-21"}, {"entryprojectno": "PJ-22"}], "accountentry": []}]}
            """, "--form", "er_applypaybill", "--type", "mobile", "--pk", "41", "--plugin", ApplyPayMobEdit.class.getName(),
            "--control", "expenseentryentity=kd.bos.form.cardentry.CardEntry", "--control", "accountentry=kd.bos.form.cardentry.CardEntry",
            "--control", "label_exp_count=kd.bos.form.control.Label", "--click", "applypay_expense_delete", "--click", "flexpublicreimbillno_mob");
        // The number PR-51 is looked up to id 51 and opened in the tab form. The custom params
        // carry that bill id, the mobile form id, the preview flag and the hidden toolbar flag.
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_dlbill_tabap_inh, status=ADDNEW, customParams={Status=2, billId=51, "
            + "FormId=er_publicreimbursebill_mob, isDrawPreViewBill=true, hiddenmtoolbarap=true}"), out);
        // After the delete click, the done button shows and the delete button hides.
        assertTrue(out.contains("visible {\"applypay_expense_done\":true,\"applypay_expense_delete\":false"), out);
    }

    @Test
    void mobileListOpensTheBillInTheTabForm() {
        // Two bills: 41 with status C and 42 with status A, so their opened states can be
        // compared.
        String records = "{\"er_applypaybill\": [{\"id\": 41, \"billno\": \"AP-41\", \"billstatus\": \"C\"},"
            + " {\"id\": 42, \"billno\": \"AP-42\", \"billstatus\": \"A\"}]}";
        // Selects and opens row 41 from the mobile list.
        String audited = JobRun.form(records, "--form", "er_applypaybill", "--type", "mobilelist", "--plugin", ApplyPayListPlugin.class.getName(),
            "--select", "41", "--open", "41");
        // The tab form is shown first, with Status=4 and a page id; the page id varies, so only
        // the prefix is matched.
        assertTrue(audited.contains("shown MobileFormShowParameter{formId=er_dlbill_tabap, status=ADDNEW, customParams={Status=4, PageId="), audited);
        // The tab form's params point back at bill 41 on the apply-pay form.
        assertTrue(audited.contains(", billId=41, FormId=er_applypaybill}"), audited);
        // The bill form itself is also shown, in edit status with billStatus AUDIT for the status
        // C bill.
        assertTrue(audited.contains("shown BillShowParameter{formId=er_applypaybill, status=EDIT, billStatus=AUDIT,"), audited);
        // The same open on draft bill 42, which has status A.
        String draft = JobRun.form(records, "--form", "er_applypaybill", "--type", "mobilelist", "--plugin", ApplyPayListPlugin.class.getName(),
            "--select", "42", "--open", "42");
        // The draft bill opens with billStatus EDIT instead of AUDIT.
        assertTrue(draft.contains("billStatus=EDIT,"), draft);
    }
}
