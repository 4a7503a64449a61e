/*
 * Opens public reimbursement PR-51 on mobile with its plugin and checks what changing detailtype
 * or the applier does to the rows, the amount label and the add buttons. edit() joins the fixed
 * arguments with the test's steps and passes inline records: a company, two users, a CNY currency
 * with precision 2, and the bill itself.
 */
package kd.fi.er.formplugin.publicbiz.bill.prepay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The public reimbursement on mobile: another kind of related business empties the bill's rows and shows its own add buttons. */
class PublicReimburseBillMobFormPluginTest {

    private static String edit(String... steps) {
        String[] args = {"--form", "er_publicreimbursebill", "--type", "mobile", "--pk", "51",
            "--plugin", PublicReimburseBillMobFormPlugin.class.getName(), "--control", "detailtype=kd.bos.form.field.ComboEdit"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        // PR-51 starts as biztype_project with one 100 expense row and one payee row receiving
        // 100, so emptying them shows in the output. deductibletaxshowtype is declared int to
        // match its stored 1.
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"relationcontract": "0"}}],
             "_fields": {"er_publicreimbursebill": {"deductibletaxshowtype": "int"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2, "sign": "¥"}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A", "detailtype": "biztype_project", "company": {"id": 100000},
               "applier": {"id": 1001}, "currency": {"id": 1}, "frameworkcontract": false, "relationcontract": "0", "iscurrency": false,
               "deductibletaxshowtype": 1, "reimburseamount": 0.0, "expenseamount": 0.0, "approveamount": 0.0,
               "expenseentryentity": [{"expenseamount": 100.0, "expeapproveamount": 100.0, "expeapprovecurramount": 100.0}],
               "invoiceentry": [], "invoiceitementry": [], "invoiceandexpense": [], "accountentry": [{"receiveamount": 100.0}],
               "writeoffapply": [], "contractentry": []}]}
            """, all);
    }

    @Test
    void newRelatedBusinessEmptiesTheRows() {
        // Switching to biztype_contract clears the expense and payee rows and sets the expense
        // label to 0.00. It shows the contract add button and hides the project one.
        String out = edit("--value", "detailtype=biztype_contract");
        assertTrue(out.contains("\"expenseentryentity\":[],"), out);
        assertTrue(out.contains("\"accountentry\":[],"), out);
        assertTrue(out.contains("control label_expense_amount text=0.00"), out);
        assertTrue(out.contains("\"btn_contract_add\":true"), out);
        assertTrue(out.contains("\"btn_project_add\":false"), out);
    }

    @Test
    void newApplierResetsTheRelatedBusiness() {
        // Changing the applier from 1001 to 1002 resets detailtype to biztype_other, clears the
        // expense rows and shows the expense add button.
        String out = edit("--value", "applier=1002");
        assertTrue(out.contains("\"detailtype\":\"biztype_other\""), out);
        assertTrue(out.contains("\"expenseentryentity\":[],"), out);
        assertTrue(out.contains("\"btn_expense_add\":true"), out);
    }
}
