/*
 * Opens mobile loan bill 4401 through the plugin under test with different steps appended. Both
 * expense rows carry sourcebillid 5555 and differ in currency, 1 and 2. The app params for org
 * 100000 set expectedrepaymentdate to 2. The tests check the add button, the repayment date, the
 * refusal of mobile reimbursement, the confirmation before deleting a row, and the reimburser on
 * new multi-reimburser rows.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile loan bill pushed from an expense application. */
class ERDailyloanMobileBillPluginTest {

    private static String open(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // repaymentdate starts null, so any value in the output was set by the plugin.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}, {"id": 2, "number": "USD", "amtprecision": 2}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"expectedrepaymentdate": 2}}],
             "_fields": {"er_loan_expense_entry": {"ismultireimburser": "boolean", "expenseentryentity.reimburser": "ref:bos_user"}},
             "er_dailyloanbill": [{"id": 4401, "billno": "LN-401", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001},
               "currency": {"id": 1}, "costcompany": {"id": 100000}, "ismultireimburser": true, "bizdate": "2024-03-10", "repaymentdate": null, "loanamount": 500.00,
               "expenseentryentity": [{"sourcebillid": "5555", "entrycurrency": {"id": 1}, "expenseamount": 300.00},
                                      {"sourcebillid": "5555", "entrycurrency": {"id": 2}, "expenseamount": 200.00}]}]}
            """);
        // The expenseitem field is bound to a basedata edit control, and the steps follow.
        String[] head = {"form", "--records", records.toString(), "--form", "er_dailyloanbill", "--type", "mobile", "--pk", "4401",
            "--plugin", ERDailyloanMobileBillPlugin.class.getName(), "--control", "expenseitem=kd.bos.form.field.BasedataEdit"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aPushedLoanTakesNoNewRowsAndRepaysMonthsAfterItsDate(@TempDir Path dir) throws Exception {
        String out = open(dir, "--value", "bizdate=2024-04-30");
        // With rows that carry a source bill id, btn_expense_add is hidden.
        assertTrue(out.contains("\"btn_expense_add\":false"), out);
        // Setting bizdate to 2024-04-30 moves repaymentdate two months on to 2024-06-30, matching
        // expectedrepaymentdate 2.
        assertTrue(out.contains("\"bizdate\":\"2024-04-30\",\"repaymentdate\":\"2024-06-30\""), out);
    }

    @Test
    void severalCurrenciesCannotBeReimbursedOnMobileAndDeletingAPushedRowAsksFirst(@TempDir Path dir) throws Exception {
        // deleteexpeentry is given type deleteentry and run on row 1, and the confirmation is
        // answered No.
        String out = open(dir, "--click", "bar_toreimburse", "--optype", "deleteexpeentry=deleteentry",
            "--select", "expenseentryentity:1", "--op", "deleteexpeentry", "--confirm", "No");
        // bar_toreimburse is refused because the rows use two currencies.
        assertTrue(out.contains("error 借款单存在多个币别，移动端不支持多币种报销，请前往pc端报销"), out);
        // The operation is cancelled while the question is shown, and the answer then comes back
        // under the key deleteExpenseEntry.
        assertTrue(out.contains("confirm 费用申请下推的借款单，删除分录后不能再新增分录，请确认是否需要删除？ [deleteExpenseEntry]\n"
            + "  operation deleteexpeentry cancelled\n  answer No to deleteExpenseEntry\n"), out);
    }

    @Test
    void onTheMultiReimburserPageEachNewRowIsTheAppliersUntilChanged(@TempDir Path dir) throws Exception {
        // The common expense entry plugin opens the row page, and the multi-reimburser plugin runs
        // there while two rows are added.
        String out = open(dir, "--plugin", kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin.class.getName(),
            "--click", "btn_expense_add", "--enter", LoanBillMultiReimburseSecondPagePlugin.class.getName(),
            "--newrow", "expenseentryentity", "--newrow", "expenseentryentity");
        // Each new row gets reimburser 1001, the bill's applier, and ismultireimburser is carried
        // in as true.
        assertTrue(out.contains("view er_loan_expense_entry (MobileBillView)\ndata {\"ismultireimburser\":true,\"expenseentryentity\":["
            + "{\"seq\":1,\"reimburser\":{\"id\":1001}},{\"seq\":2,\"reimburser\":{\"id\":1001}}]}"), out);
    }
}
