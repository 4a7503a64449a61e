/*
 * Drives the cost-sharing form plugins through the Runner's "form" command and checks the compact
 * JSON it prints. shareBill writes one sharing bill whose RULES token is filled with one or two
 * month rule rows. It then opens the bill with ExpenseShareRulePlugin and appends the test's own
 * steps. months pulls the rule rows' months out of that output, so a test can compare them as one
 * string. The other tests write their own record files for the daily reimbursement,
 * share-confirmation, cost center and list cases, then call the Runner directly, using with to
 * join argument arrays.
 */
package kd.fi.er.formplugin.share;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Cost sharing: confirming a sharing bill, its rules (by month) and the rules on a reimbursement's expense rows. */
class ShareRulePluginTest {

    /**
     * Bill 7701 shares one waiting expense row (77011, 300.00) by month, from 2024-03-15 to
     * 2024-03-20. The bare RULES token is not valid JSON, so this text parses only after shareBill
     * has replaced RULES with real rule rows.
     */
    private static final String SHARE_BILL = """
        {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}, {"id": 100010, "name": "Sales", "parent": {"id": 100000}}],
         "er_expensesharebill": [{"id": 7701, "billno": "SH-1", "billstatus": "A", "sharerule": "monthrule", "sharemethod": "amount",
           "costcompany": {"id": 100000}, "costdept": {"id": 100010}, "bizdate": "2024-03-15",
           "sharerule_startdate": "2024-03-15", "sharerule_enddate": "2024-03-20",
           "expenseentryentity_wait": [{"id": 77011, "expenseamount": 300.00}],
           "expenseentryentity_rule": [RULES]}]}
        """;

    /**
     * One rule row tied to waiting row 77011, with the same company 100000 and department 100010
     * as the bill header. The MONTH token is replaced by a month-end date before use.
     */
    private static final String RULE = "{\"entrymonth_monthrule\": \"MONTH\", \"sharewaitid_comrule\": 77011,"
        + " \"entrycostcompany_orgrule\": {\"id\": 100000}, \"entrycostdept_orgrule\": {\"id\": 100010}}";

    /**
     * A rules count above 1 adds exactly one more row, and 0 or 1 both give a single row. The bill
     * therefore holds either a March row or a March and an April row. The steps go after the fixed
     * arguments, in the order given.
     */
    private static String shareBill(Path dir, int rules, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // For rules = 2 this gives two row objects joined by ", ", which fit between the brackets
        // that already surround RULES in SHARE_BILL.
        String r = RULE.replace("MONTH", "2024-03-31") + (rules > 1 ? ", " + RULE.replace("MONTH", "2024-04-30") : "");
        Files.writeString(records, SHARE_BILL.replace("RULES", r));
        String[] head = {"form", "--records", records.toString(), "--form", "er_expensesharebill", "--type", "bill", "--pk", "7701",
            "--plugin", ExpenseShareRulePlugin.class.getName()};
        String[] args = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    /**
     * Collects every entrymonth_monthrule value in output order and joins them with single spaces,
     * giving "" when none is printed. The pattern allows no spaces around the colon, so it matches
     * only compactly printed JSON.
     */
    private static String months(String out) {
        StringBuilder b = new StringBuilder();
        Matcher m = Pattern.compile("\"entrymonth_monthrule\":\"([0-9-]+)\"").matcher(out);
        while (m.find()) {
            b.append(m.group(1)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    void aSharingPeriodGivesOneRuleRowAMonthAtTheMonthsEnd(@TempDir Path dir) throws Exception {
        // Moving the end date from 2024-03-20 to 2024-05-10 spans March, April and May. The one
        // row therefore becomes three, each dated on its month's last day. The new third row
        // carries the same company 100000 and department 100010.
        String out = shareBill(dir, 1, "--value", "sharerule_enddate=2024-05-10");
        assertEquals("2024-03-31 2024-04-30 2024-05-31", months(out), out);
        assertTrue(out.contains("{\"seq\":3,\"entrycostcompany_orgrule\":{\"id\":100000},\"entrycostdept_orgrule\":{\"id\":100010},"), out);
    }

    @Test
    void severalRuleRowsAreRebuiltOnlyWhenTheUserSaysSo(@TempDir Path dir) throws Exception {
        // With two rule rows already present, the end-date change raises the regenerate question.
        // Answering No leaves the March and April rows as they were, while Yes rebuilds them for
        // March through May.
        String out = shareBill(dir, 2, "--value", "sharerule_enddate=2024-05-10", "--confirm", "No");
        assertTrue(out.contains("confirm 是否根据分摊月份重新生成分摊信息表?"), out);
        assertEquals("2024-03-31 2024-04-30", months(out), out);
        out = shareBill(dir, 2, "--value", "sharerule_enddate=2024-05-10", "--confirm", "Yes");
        assertEquals("2024-03-31 2024-04-30 2024-05-31", months(out), out);
    }

    @Test
    void theNewBillOperationIsNotTakenForAddingARuleRow(@TempDir Path dir) throws Exception {
        // Running the "new" operation on the opened bill must neither show the message asking for
        // a waiting row nor report the operation as cancelled.
        String out = shareBill(dir, 1, "--op", "new");
        assertFalse(out.contains("请选择待摊明细行一条费用明细。"), out);
        assertFalse(out.contains("operation new cancelled"), out);
    }

    @Test
    void aStartAfterTheEndMovesTheEnd(@TempDir Path dir) throws Exception {
        // The new start 2024-06-15 lies after the end 2024-03-20, so the end is set equal to the
        // start. The rule rows then shrink to June's single month-end.
        String out = shareBill(dir, 1, "--value", "sharerule_startdate=2024-06-15");
        assertTrue(out.contains("\"sharerule_startdate\":\"2024-06-15\",\"sharerule_enddate\":\"2024-06-15\""), out);
        assertEquals("2024-06-30", months(out), out);
    }

    @Test
    void onAnExpenseRowTheShareAmountIsMirroredAndAMethodChangeZeroesIt(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("daily.json");
        Files.writeString(records, """
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "er_dailyreimbursebill": [{"id": 7801, "billno": "DRB-801", "billstatus": "A", "sharemethod": "amount", "sharerule": "orgrule",
               "expenseentryentity": [{"entrycurrency": {"id": 1}, "expenseamount": 300.00, "expenseentryentity_rule": [
                 {"shareamount_comrule": 100.00, "shareappamount_comrule": 100.00, "sharerate_comrule": 0.00},
                 {"shareamount_comrule": 200.00, "shareappamount_comrule": 200.00, "sharerate_comrule": 0.00}]}]}]}
            """);
        // entrycostdept_orgrule is registered as a base-data edit control for both runs of this
        // daily reimbursement bill.
        String[] open = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "bill", "--pk", "7801",
            "--plugin", EntryShareRulePlugin.class.getName(), "--control", "entrycostdept_orgrule=kd.bos.form.field.BasedataEdit"};
        // Setting shareamount_comrule@1 to 150.00 copies the value into shareappamount_comrule on
        // the same row, and both print as 150.
        String out = Runner.run(with(open, "--value", "shareamount_comrule@1=150.00"));
        assertTrue(out.contains("\"shareamount_comrule\":150,\"shareappamount_comrule\":150"), out);
        // Switching sharemethod from amount to rate zeroes the share amount and the approved share
        // amount on both rule rows, seq 1 and seq 2.
        out = Runner.run(with(open, "--value", "sharemethod=rate"));
        assertTrue(out.contains("\"seq\":1,\"shareamount_comrule\":0,\"shareappamount_comrule\":0")
            && out.contains("\"seq\":2,\"shareamount_comrule\":0,\"shareappamount_comrule\":0"), out);
    }

    /**
     * Returns a new array of head followed by steps. head itself is left untouched, so the same
     * open arguments serve both runs above.
     */
    private static String[] with(String[] head, String... steps) {
        String[] args = Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return args;
    }

    @Test
    void confirmingTheShareSplitsTheWaitingExpenseByTheRuleRates(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("confirm.json");
        // Two rule rows split 60/40 across departments 100010 and 100020. The _fields entry types
        // the expense rows' sharerate as a decimal field.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}, {"id": 100010, "name": "Sales", "parent": {"id": 100000}},
                         {"id": 100020, "name": "Service", "parent": {"id": 100000}}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "_fields": {"er_expensesharebill": {"expenseentryentity.sharerate": "decimal"}},
             "er_expensesharebill": [{"id": 7701, "billno": "SH-1", "billstatus": "A", "sharerule": "orgrule", "sharemethod": "rate",
               "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1}, "sumsharerate": 0.00,
               "expenseentryentity_wait": [{"id": 77011, "entrycurrency_wait": {"id": 1}, "expenseamount_wait": 300.00,
                 "currexpenseamount_wait": 300.00, "expeapproveamount_wait": 300.00, "expeapprovecurramount_w": 300.00,
                 "taxamount_wait": 0.00, "exchangerate_wait": 1.0}],
               "expenseentryentity_rule": [
                 {"sharerate_comrule": 60.00, "entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100010}},
                 {"sharerate_comrule": 40.00, "entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100020}}],
               "expenseentryentity": [{"entrycurrency": {"id": 1}, "expenseamount": 0.00, "currexpenseamount": 0.00, "expeapproveamount": 0.00,
                 "expeapprovecurramount": 0.00, "entrycostcompany": {"id": 100000}, "entrycostdept": {"id": 100010}}]}]}
            """);
        String basedata = "kd.bos.form.field.BasedataEdit";
        // Both plugins run with confirmshare. The rates 60 and 40 add up to sumsharerate 100. The
        // waiting 300.00 becomes an expense row of 300.00 × 60% = 180 for department 100010 and
        // one of 300.00 × 40% = 120 for 100020, and cansharerate ends at 100.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_expensesharebill", "--type", "bill", "--pk", "7701",
            "--plugin", ExpenseShareBillEditPlugin.class.getName(), "--plugin", ExpenseShareRulePlugin.class.getName(),
            "--control", "entryexpenseitem=" + basedata, "--control", "std_entrycostcenter_crule=" + basedata,
            "--control", "std_costcenter=" + basedata, "--control", "std_entrycostcenter=" + basedata,
            "--control", "entrycostdept_orgrule=" + basedata, "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--op", "confirmshare");
        assertTrue(out.contains("\"sumsharerate\":100,"), out);
        assertTrue(out.contains("\"sharerate\":60,\"entrycostcompany\":{\"id\":100000},\"entrycostdept\":{\"id\":100010},\"entrycurrency\":{\"id\":1},"
            + "\"expenseamount\":180,"), out);
        assertTrue(out.contains("\"sharerate\":40,\"entrycostcompany\":{\"id\":100000},\"entrycostdept\":{\"id\":100020},\"entrycurrency\":{\"id\":1},"
            + "\"expenseamount\":120,"), out);
        assertTrue(out.contains("\"cansharerate\":100}"), out);
    }

    @Test
    void aCostCenterWhoseCompanyHasChildrenLeavesTheOpenedBillWithoutACostCompany(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("center.json");
        // Org 100110 sits under 100100 in org view 10, so the cost company 100100 has a child.
        // Cost center 500 is accounted to 100100, and the app parameters set the cost-org use
        // mode.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}, {"id": 100100, "name": "Branch", "iscompany": true},
                         {"id": 100110, "name": "Sub-branch", "structure": [{"viewparent": {"id": 100100},
                           "view": {"id": 10, "_entity": "bos_org_view", "number": "10"}}]}],
             "bos_costcenter": [{"id": 500, "accountorg": {"id": 100100}}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"costorgusemode": "1", "enablecostcompanyedit": "0",
               "expensesassumeshowtypes": "1"}}],
             "er_expensesharebill": [{"id": 7701, "billno": "SH-1", "billstatus": "A", "company": {"id": 100000},
               "costcompany": {"id": 100100}, "std_costcenter": {"id": 500}}]}
            """);
        String basedata = "kd.bos.form.field.BasedataEdit";
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_expensesharebill", "--type", "bill", "--pk", "7701",
            "--plugin", ExpenseShareBillEditPlugin.class.getName(), "--control", "entryexpenseitem=" + basedata,
            "--control", "std_entrycostcenter_crule=" + basedata, "--control", "std_costcenter=" + basedata,
            "--control", "std_entrycostcenter=" + basedata);
        // After opening, the bill still holds cost center 500 but no longer shows 100100 as its
        // cost company.
        assertTrue(out.contains("\"std_costcenter\":{\"id\":500}") && !out.contains("\"costcompany\":{\"id\":100100}"), out);
    }

    @Test
    void outsideTheExpenseAppsTheSharingListHidesVoucherAndUnaudit(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("list.json");
        Files.writeString(records, "{\"er_expensesharebill\": [{\"id\": 7701, \"billno\": \"SH-1\", \"billstatus\": \"E\"}]}");
        // A list of one bill in status E. The plugin hides the voucher and unaudit buttons and
        // limits the company.id F7 to org pattern types 1 and 2.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_expensesharebill", "--type", "list",
            "--plugin", ExpenseShareBillListPlugin.class.getName(), "--filterf7", "company.id");
        assertTrue(out.contains("visible {\"bar_genvoucher\":false,\"bar_unaudit\":false}"), out);
        assertTrue(out.contains("filterF7 company.id filters [orgpattern.patterntype in [[1, 2]]]"), out);
    }
}
