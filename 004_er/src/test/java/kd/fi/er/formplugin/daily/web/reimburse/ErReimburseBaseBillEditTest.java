/*
 * Tests that open daily reimbursement bill 7101 through Runner with four plug-ins bound to the
 * form, apply one step, and match fragments of the printed output. Each test calls open with a
 * company fragment and extra steps. open writes RECORDS into the test's temp directory, puts the
 * fragment in place of COMPANY, and then appends the steps after the fixed form arguments. The
 * seeded bill holds an expense of 100.00, a loan write-off of 80.00 and a payable of 20.00 (100 −
 * 80), and each case changes the expense amount or removes the company.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.web.ExpenseEntryPlugin;
import kd.fi.er.formplugin.daily.web.ReceiveEntryPlugin;
import standin.runner.Runner;

/** Editing a daily reimbursement bill on the web, with the bill's plug-ins as the form binds them. */
class ErReimburseBaseBillEditTest {

    /**
     * COMPANY sits bare inside the bill object, so the JSON only parses once open replaces it with
     * either a whole field plus its trailing comma or the empty string. The bill is balanced: the
     * 100.00 expense is approved, the 80.00 loan is fully written off (accloanamount and
     * totalaccloanamount), and the remaining 20.00 is the receive row and payamount. _fields gives
     * the write-off's accloanamount a field type that references loancurrency.
     */
    static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head office"}],
         "bos_user": [{"id": 1001, "name": "Li Lei"}],
         "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
         "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "creator": {"id": 1001}, "isdefault": true, "currency": {"id": 1}}],
         "er_stdconfig": [{"id": 50, "key": "accentryDiffRange", "value": "0"}],
         "_fields": {"er_dailyreimbursebill": {"writeoffmoney.accloanamount": "amount:loancurrency"}},
         "er_dailyreimbursebill": [{"id": 7101, "billno": "DRB-101", "billstatus": "A", "applier": {"id": 1001}, COMPANY
           "currency": {"id": 1}, "isredoffset": false, "ismultireimburser": false, "automapinvoice": false, "ispaynow": true,
           "payamount": 20.00, "reimburseamount": 100.00, "approveamount": 100.00, "notpayamount": 20.00, "payedamount": 0.00,
           "totalaccloanamount": 80.00,
           "expenseentryentity": [{"entrycurrency": {"id": 1}, "exchangerate": 1.0, "expquotetype": "0", "expenseamount": 100.00,
             "currexpenseamount": 100.00, "expeapproveamount": 100.00, "expeapprovecurramount": 100.00, "taxrate": 0.0, "taxamount": 0.00,
             "approvetax": 0.00, "orientryamount": 100.00, "deductibletax": 0.00, "offset": false, "airportconstructionfee": 0.00,
             "itemfrom": "0", "expisredoffset": false}],
           "accountentry": [{"payertype": "bos_user", "payer": {"id": 9001}, "accountcurrency": {"id": 1}, "accexchangerate": 1.0,
             "accquotetype": "0", "orireceiveamount": 20.00, "receiveamount": 20.00, "accpayedamount": 0.00, "accnotpayamount": 20.00}],
           "writeoffmoney": [{"loanbillno": "LN-001", "sourcesign": true, "loancurrency": {"id": 1}, "loanexchangerate": 1.0,
             "writeoffquotetype": "0", "loanamount": 80.00, "currloanamount": 80.00, "accloanamount": 80.00, "curraccloanamount": 80.00}],
           "writeoffapply": [], "invoiceentry": [], "withholdingentry": []}]}
        """;

    /**
     * pk 7101 must match the bill id in RECORDS. The steps are appended after the head, so they
     * run once the form and its plug-ins are set up.
     */
    static String open(Path dir, String company, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, RECORDS.replace("COMPANY", company));
        // Four plug-ins and three field controls are bound. The controls name the edit classes
        // that the entrycurrency, payer and reimburser fields are bound to.
        String[] head = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "bill", "--pk", "7101",
            "--plugin", ErReimburseBaseBillEdit.class.getName(), "--plugin", ExpenseEntryPlugin.class.getName(),
            "--plugin", ReceiveEntryPlugin.class.getName(), "--plugin", MultiReimburserPlugin.class.getName(),
            "--control", "entrycurrency=kd.bos.form.field.BasedataEdit", "--control", "payer=kd.bos.form.field.BasedataEdit",
            "--control", "reimburser=kd.bos.form.field.UserEdit"};
        // Builds one array from head followed by steps; with no steps, args equals head.
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aNewExpenseAmountIsApprovedWrittenOffAgainstTheLoanAndTheRestPaid(@TempDir Path dir) throws Exception {
        // Expense 250.00 with the 80.00 loan: every expense amount becomes 250 (rate 1.0), the
        // write-off stays at 80, and the payable is 250 − 80 = 170 in both the receive row and the
        // header.
        String out = open(dir, "\"company\": {\"id\": 100000},", "--value", "expenseamount@0=250.00");
        assertTrue(out.contains("\"expenseamount\":250,\"currexpenseamount\":250,\"expeapproveamount\":250,\"expeapprovecurramount\":250"), out);
        assertTrue(out.contains("\"orireceiveamount\":170,\"receiveamount\":170"), out);
        assertTrue(out.contains("\"accloanamount\":80,\"curraccloanamount\":80"), out);
        assertTrue(out.contains("\"payamount\":170,\"reimburseamount\":250,\"approveamount\":250,\"notpayamount\":170"), out);
    }

    @Test
    void anExpenseBelowTheLoanWritesOffOnlyItsAmountAndLeavesNothingToPay(@TempDir Path dir) throws Exception {
        // Expense 50.00 is below the 80.00 loan, so only 50 is written off. loanamount stays 80,
        // nothing is left to pay (50 − 50 = 0), and the header total write-off drops to 50.
        String out = open(dir, "\"company\": {\"id\": 100000},", "--value", "expenseamount@0=50.00");
        assertTrue(out.contains("\"loanamount\":80,\"currloanamount\":80,\"accloanamount\":50,\"curraccloanamount\":50"), out);
        assertTrue(out.contains("\"orireceiveamount\":0,\"receiveamount\":0"), out);
        assertTrue(out.contains("\"payamount\":0,\"reimburseamount\":50,\"approveamount\":50,\"notpayamount\":0"), out);
        assertTrue(out.contains("\"totalaccloanamount\":50"), out);
    }

    @Test
    void withoutTheAppliersCompanyTheBillTellsSoAndCloses(@TempDir Path dir) throws Exception {
        // With no company field, the bill shows a message that the applier's company is empty;
        // "--confirm Yes" answers it and the form is expected to close.
        String out = open(dir, "", "--confirm", "Yes");
        assertTrue(out.contains("message 申请人公司为空，请联系管理员设置。"), out);
        assertTrue(out.contains("\nclosed\n"), out);
    }
}
