/*
 * Drives the mobile daily reimbursement bill through Runner with three plug-ins attached, against
 * records holding one saved bill whose figures add up: a 100.00 expense row, 80.00 written off
 * against a loan, and so 20.00 left on the single payee row and as the pay amount. The open helper
 * writes those records into the test's temp directory, opens the bill and then plays the steps
 * each test passes. The tests check that a row added on the expense page is folded back into the
 * totals, that editing an applied amount leaves the loan write-off untouched, and that the row
 * page refuses to open without a company.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import standin.runner.Runner;

/** The mobile daily reimbursement bill and its expense rows. */
class ErDailyReimburseBillEditPluginTest {

    /**
     * Rewrites records.json on every call, so each run starts from the same bill 7101; the
     * returned string is Runner's printed trace, which the assertions search.
     */
    private static String open(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head office"}],
             "bos_user": [{"id": 1001, "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 801, "number": "TAXI", "name": "Taxi", "isreimburseamountctl": "0"}],
             "er_payeer": [{"id": 9001, "payer": {"id": 1001}, "creator": {"id": 1001}, "isdefault": true, "currency": {"id": 1}}],
             "er_stdconfig": [{"id": 50, "key": "accentryDiffRange", "value": "0"}],
             "er_entitytype_setting": [{"id": 51, "number": "setting",
               "entryentity": [{"entitytype": "DAILYREIMBURSEBILL", "entityid": "er_reimburse_expense_mb"}]}],
             "_fields": {"er_dailyreimbursebill": {"deductibletaxshowtype": "int", "writeoffmoney.accloanamount": "amount:loancurrency"},
               "er_reimburse_expense_mb": {"currency": "ref:bd_currency", "costcompany": "ref:bos_org", "company": "ref:bos_org",
                 "automapinvoice": "boolean", "ismultireimburser": "boolean", "billstatus": "text",
                 "expenseentryentity.expenseitem": "ref:bd_expenseitem", "expenseentryentity.entrycurrency": "ref:bd_currency",
                 "expenseentryentity.reimburser": "ref:bos_user", "expenseentryentity.expquotetype": "text",
                 "expenseentryentity.itemfrom": "text", "expenseentryentity.offset": "boolean", "expenseentryentity.expisredoffset": "boolean",
                 "expenseentryentity.is_special_invoice": "int", "expenseentryentity.expenseamount": "decimal",
                 "expenseentryentity.currexpenseamount": "decimal", "expenseentryentity.expeapproveamount": "decimal",
                 "expenseentryentity.expeapprovecurramount": "decimal", "expenseentryentity.exchangerate": "decimal",
                 "expenseentryentity.taxrate": "decimal", "expenseentryentity.taxamount": "decimal", "expenseentryentity.approvetax": "decimal",
                 "expenseentryentity.orientryamount": "decimal", "expenseentryentity.deductibletax": "decimal",
                 "expenseentryentity.airportconstructionfee": "decimal"}},
             "er_dailyreimbursebill": [{"id": 7101, "billno": "DRB-101", "billstatus": "A", "applier": {"id": 1001},
               "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1}, "iscurrency": false,
               "isredoffset": false, "ismultireimburser": false, "automapinvoice": false, "ispaynow": true, "writeofftype": "0",
               "deductibletaxshowtype": 0, "totaloffsetamount": 0.00, "payamount": 20.00, "reimburseamount": 100.00,
               "approveamount": 100.00, "notpayamount": 20.00, "payedamount": 0.00, "totalaccloanamount": 80.00,
               "expenseentryentity": [{"expenseitem": {"id": 801}, "entrycurrency": {"id": 1}, "exchangerate": 1.0, "expquotetype": "0",
                 "expenseamount": 100.00, "currexpenseamount": 100.00, "expeapproveamount": 100.00, "expeapprovecurramount": 100.00,
                 "taxrate": 0.0, "taxamount": 0.00, "approvetax": 0.00, "orientryamount": 100.00, "deductibletax": 0.00, "offset": false,
                 "airportconstructionfee": 0.00, "itemfrom": "0", "expisredoffset": false}],
               "accountentry": [{"payertype": "bos_user", "payer": {"id": 9001}, "accountcurrency": {"id": 1}, "accexchangerate": 1.0,
                 "accquotetype": "0", "orireceiveamount": 20.00, "receiveamount": 20.00, "accpayedamount": 0.00, "accnotpayamount": 20.00}],
               "writeoffmoney": [{"loanbillno": "LN-001", "sourcesign": true, "loancurrency": {"id": 1}, "loanexchangerate": 1.0,
                 "writeoffquotetype": "0", "loanamount": 80.00, "currloanamount": 80.00, "accloanamount": 80.00, "curraccloanamount": 80.00}],
               "writeoffapply": [{"applycurrency": {"id": 1}, "applyexchangerate": 1.0, "writeoffapplyquotetype": "0",
                 "reimbursedamount": 30.00, "reimbursedcurramount": 30.00}],
               "invoiceentry": [], "withholdingentry": []}]}
            """);
        // Fixed part of the command: the bill form opened by primary key in mobile mode, the three
        // plug-ins in the order listed, and the two cost centre fields bound to BasedataEdit
        // controls.
        String[] head = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "mobile", "--pk", "7101",
            "--plugin", ErDailyReimburseBillEditPlugin.class.getName(), "--plugin", ExpenseEntryMobPlugin.class.getName(),
            "--plugin", ErDailyReimExpAmountControlPluginMob.class.getName(),
            "--control", "std_costcenter=kd.bos.form.field.BasedataEdit", "--control", "std_entrycostcenter=kd.bos.form.field.BasedataEdit"};
        // copyOf pads the array with nulls that arraycopy then fills with the caller's steps, so
        // the steps always run after the bill has been opened.
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aRowAddedOnTheExpensePageJoinsTheBillWhichIsWrittenOffAndPaidAgain(@TempDir Path dir) throws Exception {
        // Opens the expense page, hands it to its add plug-in, fills the page's first row with the
        // taxi item and 120.00, and saves it back to the bill.
        String out = open(dir, "--click", "btn_expense_add", "--enter", ErDailyReimburseExpenseAddEdit.class.getName(),
            "--value", "expenseitem@0=801", "--value", "expenseamount@0=120.00", "--click", "btn_save");
        // The row page opens as its own mobile bill view, and the trace shows it closed after the
        // save.
        assertTrue(out.contains("view er_reimburse_expense_mb (MobileBillView)") && out.contains("\nclosed\n"), out);
        // The new row lands as seq 2 after the existing one, with original and approved amounts
        // both 120.
        assertTrue(out.contains("{\"seq\":2,\"orientryamount\":120,\"expeapproveamount\":120,"), out);
        // Payee amount traced: expenses 100 + 120 = 220, less the 80 loan write-off, gives 140.
        assertTrue(out.contains("\"orireceiveamount\":140,\"receiveamount\":140"), out);
        // The header labels show the expense total 220.00 and the payee total 140.00 at the
        // currency's two decimals.
        assertTrue(out.contains("control label_expense_amount text=220.00") && out.contains("control label_account_amount text=140.00"), out);
        // The pay amount follows the payee row from 20 to 140.
        assertTrue(out.contains("\"payamount\":140,"), out);
    }

    @Test
    void changingAnAppliedCurrencyAmountKeepsTheWriteOffRows(@TempDir Path dir) throws Exception {
        String out = open(dir, "--value", "reimbursedcurramount@0=50.00");
        // At exchange rate 1 the original applied amount follows the edited amount to 50, and the
        // row keeps its currency and quote type.
        assertTrue(out.contains("\"writeoffapply\":[{\"seq\":1,\"applycurrency\":{\"id\":1},\"applyexchangerate\":1,\"writeoffapplyquotetype\":\"0\","
            + "\"reimbursedamount\":50,\"reimbursedcurramount\":50,"), out);
        // The loan write-off row for LN-001 is still there after the change.
        assertTrue(out.contains("\"writeoffmoney\":[{\"seq\":1,\"loanbillno\":\"LN-001\""), out);
        // Its loan amounts stay at 80.
        assertTrue(out.contains("\"accloanamount\":80,\"curraccloanamount\":80,"), out);
    }

    @Test
    void noRowPageWithoutTheCompany(@TempDir Path dir) throws Exception {
        // The company is cleared before the add button is pressed.
        String out = open(dir, "--value", "company=null", "--click", "btn_expense_add");
        // The plug-in reports that the applier's company is empty and that the administrator
        // should set it.
        assertTrue(out.contains("error 申请人公司为空，请联系管理员设置。"), out);
        // No form with the row page's id is shown.
        assertTrue(!out.contains("formId=er_reimburse_expense_mb"), out);
    }
}
