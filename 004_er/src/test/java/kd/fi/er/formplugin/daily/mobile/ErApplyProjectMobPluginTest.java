/*
 * Drives the mobile project application form through the plugin under test. The first test saves
 * bill 4601 and reads the header totals the plugin writes from the head amounts and the two
 * expense rows. The second test clicks the add button alongside the common mobile expense entry
 * plugin, enters the row page with the add-entry plugin, adds one row, and checks what the page
 * copies from the bill.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile project application bill: saving totals its rows. */
class ErApplyProjectMobPluginTest {

    @Test
    void savingTotalsTheRowsAndWorksOutWhatIsStillAvailable(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The head totals start at zero, except nonpayamount 100, costimateamount 200 and
        // contractamount 300, which feed the derived figures.
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_applyprojectbill": [{"id": 4601, "billno": "AP-1", "billstatus": "A", "applier": {"id": 1001}, "detailtype": "biztype_applybill",
               "applyamount": 0.00, "approveamount": 0.00, "balanceamount": 0.00, "billcanloanamount": 0.00, "nonpayamount": 100.00,
               "costimateamount": 200.00, "contractamount": 300.00, "notpayamount": 0.00, "availableamount": 0.00,
               "expenseentryentity": [{"currexpenseamount": 600.00, "expeapprovecurramount": 600.00},
                                      {"currexpenseamount": 400.00, "expeapprovecurramount": 350.00}]}]}
            """);
        // The save operation runs the plugin's totalling before the changed values are printed.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_applyprojectbill", "--type", "mobile", "--pk", "4601",
            "--plugin", ErApplyProjectMobPlugin.class.getName(), "--op", "save");
        // applyamount sums currexpenseamount, 600 + 400 = 1000. approveamount sums the approved
        // amounts, 600 + 350 = 950, and balanceamount and billcanloanamount repeat 950. The
        // expected figures fit 950 − 200 − 300 = 450 for notpayamount and 450 − 100 = 350 for
        // availableamount.
        assertTrue(out.contains("changed er_applyprojectbill 4601 {\"applyamount\":1000,\"approveamount\":950,\"balanceamount\":950,"
            + "\"billcanloanamount\":950,\"notpayamount\":450,\"availableamount\":350}"), out);
        // After the save, btn_expense_add is shown on the status A bill.
        assertTrue(out.contains("\"btn_expense_add\":true"), out);
    }

    @Test
    void theRowPageTakesTheBillsProjectTypeItemAndHeadUnits(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // _fields declares the row page's field types, and the app params give org 100000
        // unitshowtypes 1. The bill has no rows, so the new row is numbered 1.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "er_projecttype": [{"id": 4701, "number": "PT-1", "name": "Marketing"}],
             "bd_expenseitem": [{"id": 801, "number": "TAXI", "name": "Taxi"}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"unitshowtypes": "1"}}],
             "_fields": {"er_apply_project_entry": {"projecttype": "ref:er_projecttype", "expenseitem": "ref:bd_expenseitem",
               "expenseentryentity.entrywltype": "text", "expenseentryentity.entrywlunit": "text"}},
             "er_applyprojectbill": [{"id": 4601, "billno": "AP-1", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "projecttype": {"id": 4701}, "expenseitem": {"id": 801},
               "wltype": "goods", "wlunit": "pcs", "expenseentryentity": []}]}
            """);
        // The expenseitem field is bound to a basedata edit control. The click opens the row page,
        // where the add-entry plugin runs and one expenseentryentity row is added.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_applyprojectbill", "--type", "mobile", "--pk", "4601",
            "--plugin", ErApplyProjectMobPlugin.class.getName(), "--plugin", kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin.class.getName(),
            "--control", "expenseitem=kd.bos.form.field.BasedataEdit", "--click", "btn_expense_add",
            "--enter", ErApplyProjectAddEntryMobEdit.class.getName(), "--newrow", "expenseentryentity");
        // The new row takes entrywltype and entrywlunit from the bill's wltype and wlunit. The
        // page points to the bill's project type 4701 and expense item 801.
        assertTrue(out.contains("view er_apply_project_entry (MobileBillView)\ndata {\"expenseentryentity\":[{\"seq\":1,\"entrywltype\":\"goods\","
            + "\"entrywlunit\":\"pcs\"}],\"projecttype\":{\"id\":4701},\"expenseitem\":{\"id\":801}}"), out);
    }
}
