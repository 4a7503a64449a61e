/*
 * Runs the daily reimbursement list with both list plug-ins and presses a toolbar item on chosen
 * bills. Of the four bills, 7201 is audited, 7202 is not, 7203 is already red offset with nothing
 * approved left, and 7204 has a downstream expense share bill linked to it.
 */
package kd.fi.er.formplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The daily reimbursement list with its two list plug-ins: un-audit and red offset of selected bills. */
class DailyReimburseBillListPluginTest {

    /**
     * Writes the four bills and the link, selects the comma-separated ids and clicks the toolbar
     * item whose key and operation both equal op.
     */
    private static String list(Path dir, String selected, String op) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_dailyreimbursebill": [
               {"id": 7201, "billno": "DRB-201", "billstatus": "E", "approveamount": 300.00, "isredoffset": false, "isbeforeshare": false},
               {"id": 7202, "billno": "DRB-202", "billstatus": "C", "approveamount": 300.00, "isredoffset": false, "isbeforeshare": false},
               {"id": 7203, "billno": "DRB-203", "billstatus": "E", "approveamount": 0.00, "isredoffset": true, "isbeforeshare": false},
               {"id": 7204, "billno": "DRB-204", "billstatus": "E", "approveamount": 300.00, "isredoffset": false, "isbeforeshare": true}],
             "er_expensesharebill": [{"id": 7301, "billno": "SH-1"}],
             "_links": [{"from": "er_dailyreimbursebill", "fromId": 7204, "to": "er_expensesharebill", "toId": 7301}]}
            """);
        return Runner.run("form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "list",
            "--plugin", DailyReimburseBillListPlugin.class.getName(), "--plugin", DailyReimburseLayoutListPlugin.class.getName(),
            "--select", selected, "--item", "toolbarap:" + op + ":" + op);
    }

    @Test
    void unauditRunsUnlessTheBillWasSharedOrRedOffset(@TempDir Path dir) throws Exception {
        // An audited bill with no share and no red offset goes through.
        String out = list(dir, "7201", "unaudit");
        assertTrue(out.contains("operation unaudit success pks=[7201]"), out);
        out = list(dir, "7204", "unaudit");
        // The share bill linked to 7204 stops the un-audit with a downstream-bill tip, and the
        // operation is cancelled.
        assertTrue(out.contains("tip 存在下游单据，不能进行反审核。\n  operation unaudit cancelled"), out);
        out = list(dir, "7203", "unaudit");
        // For 7203 the tip comes before any operation starts, so no un-audit line is printed at
        // all.
        assertTrue(out.contains("tip 已红冲的单据不允许反审核。"), out);
        assertTrue(!out.contains("operation unaudit"), out);
    }

    @Test
    void redOffsetTakesOneAuditedUnsharedBillNotYetFullyOffset(@TempDir Path dir) throws Exception {
        String out = list(dir, "7201", "modifyforredoffset");
        // Red offset opens the chosen bill with the red-offset flag in its custom parameters.
        assertTrue(out.contains("shown BillShowParameter{formId=er_dailyreimbursebill") && out.contains("{dailyreimisredoffset=true}"), out);
        // Each failing case stops at one tip: more than one bill, a bill not audited, nothing left
        // to offset, and a bill with an expense share.
        assertTrue(list(dir, "7201,7202", "modifyforredoffset").contains("tip 请选择一条单据进行操作。"));
        assertTrue(list(dir, "7202", "modifyforredoffset").contains("tip 只有审核通过的单据才能红冲。"));
        assertTrue(list(dir, "7203", "modifyforredoffset").contains("tip 不允许超额红冲。"));
        assertTrue(list(dir, "7204", "modifyforredoffset").contains("tip 存在费用分摊的单据不支持红冲。"));
    }
}
