/*
 * Checks the quota balance column on daily reimbursement bill 7502 and the quota release settings
 * form. The open helper writes the company's quota control switch and the expense item's control
 * method into the records, then opens the bill. One 2024 person quota grants 500.00 for March and
 * 200.00 for April; an audited bill already reimbursed 120.00 in March, and the open bill claims
 * 80.00 on 2024-03-20.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.reimctl.AmountFreedEditPlugin;
import standin.runner.Runner;

/** The quota balance shown on a daily reimbursement bill, and the quota release settings. */
class ReimburseAmountControlFormPluginTest {

    /**
     * control replaces the CONTROL placeholder and method the METHOD placeholder in the records
     * text before it is written.
     */
    private static String open(Path dir, String control, String method, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 801, "name": "Taxi", "isreimburseamountctl": "1", "reimctltype": "1",
               "reimburseamountctlmethod": "METHOD", "reimburseamountctlcount": 0}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isreimburselimitcontrol": "CONTROL",
               "empquotaapplicablebill": "1,3", "deptquotaapplicablebill": "", "isshowbalanceamtinexpdeta": "1", "personctlcurrency": "1"}}],
             "er_reimburseamount": [{"id": 5601, "company": {"id": 100000}, "employee": {"id": 1001}, "expenseitem": {"id": 801},
               "currency": {"id": 1}, "dateyear": "2024", "auditstatus": "1", "month3": 500.00, "month4": 200.00}],
             "er_dailyreimbursebill": [
               {"id": 7501, "billno": "DRB-501", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1},
                "expenseentryentity": [{"expenseitem": {"id": 801}, "reimburser": {"id": 1001}, "happendate": "2024-03-02",
                  "entrycurrency": {"id": 1}, "expeapproveamount": 120.00, "expeapprovecurramount": 120.00}]},
               {"id": 7502, "billno": "DRB-502", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
                "expenseentryentity": [{"expenseitem": {"id": 801}, "reimburser": {"id": 1001}, "happendate": "2024-03-20",
                  "entrycurrency": {"id": 1}, "expeapproveamount": 80.00, "expeapprovecurramount": 80.00, "amount_balanceamount": ""}]}]}
            """.replace("CONTROL", control).replace("METHOD", method));
        String[] head = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "bill", "--pk", "7502",
            "--plugin", ReimburseAmountControlFormPlugin.class.getName(), "--control", "expenseitem=kd.bos.form.field.BasedataEdit",
            "--control", "happendate=kd.bos.form.field.DateEdit", "--control", "reimbursecontrolinfo=kd.bos.form.control.Label",
            "--control", "entryexpenseitem=kd.bos.form.field.BasedataEdit"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void eachExpenseRowShowsTheMonthsQuotaLessWhatWasReimbursed(@TempDir Path dir) throws Exception {
        String out = open(dir, "1", "B");
        assertTrue(out.contains("visible {\"amount_balanceamount\":true}"), out);
        // March balance traced: the 500 quota less the 120 already reimbursed on 7501 gives 380;
        // the open bill's own 80 is not taken off.
        assertTrue(out.contains("\"amount_balanceamount\":\"¥380.00\""), out);
        // Moving the row's date into April triggers the limitcontrol client callback and
        // recomputes the balance.
        out = open(dir, "1", "B", "--value", "happendate@0=2024-04-02");
        assertTrue(out.contains("clientCallBack limitcontrol"), out);
        // April has 200 of quota and nothing reimbursed against it.
        assertTrue(out.contains("\"amount_balanceamount\":\"¥200.00\""), out);
    }

    @Test
    void accumulatedControlCountsTheWholeYearOfAPastYear(@TempDir Path dir) throws Exception {
        String out = open(dir, "1", "C");
        // With method C the year's months add up: 500 + 200 = 700, less 120, gives 580.
        assertTrue(out.contains("\"amount_balanceamount\":\"¥580.00\""), out);
    }

    @Test
    void withoutQuotaControlTheBalanceIsHidden(@TempDir Path dir) throws Exception {
        // With the switch at 0 the column is hidden and each row shows two dashes.
        String out = open(dir, "0", "B");
        assertTrue(out.contains("visible {\"amount_balanceamount\":false}"), out);
        assertTrue(out.contains("\"amount_balanceamount\":\"--\""), out);
    }

    @Test
    void releasingNextMonthSetsTheRatioRowsAsideAndUntickingBringsThemBack(@TempDir Path dir) throws Exception {
        // Uses its own records for release setting 5701, whose two ratio rows release 50 percent
        // after 10 days and 100 percent after 20.
        Path records = dir.resolve("freed.json");
        Files.writeString(records, """
            {"er_amountfreed": [{"id": 5701, "nextmonthfree": false, "expenseitem": {"id": 801, "_entity": "bd_expenseitem"},
              "entryentity": [{"freedday": 10, "freedrate": 50.00}, {"freedday": 20, "freedrate": 100.00}]}]}
            """);
        String[] open = {"form", "--records", records.toString(), "--form", "er_amountfreed", "--type", "bill", "--pk", "5701",
            "--plugin", AmountFreedEditPlugin.class.getName(), "--value", "nextmonthfree=true"};
        // Ticking next-month release empties the ratio rows.
        assertTrue(Runner.run(open).contains("\"entryentity\":[]"));
        // The same run, extended by unticking the box again.
        String[] back = java.util.Arrays.copyOf(open, open.length + 2);
        System.arraycopy(new String[] {"--value", "nextmonthfree=false"}, 0, back, open.length, 2);
        String out = Runner.run(back);
        // The advanced panel collapses when the box is ticked and expands when it is unticked.
        assertTrue(out.contains("control advconap collapse=true\n  control advconap collapse=false"), out);
        // Both ratio rows come back in order with their values.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"freedday\":10,\"freedrate\":50},{\"seq\":2,\"freedday\":20,\"freedrate\":100}]"), out);
    }
}
