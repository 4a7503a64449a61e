/*
 * Builds records with a monthly quota for one employee and a past expense, then opens trip
 * reimbursement 6501 on the web. Checks the balance shown on its expense row and head label, and
 * the reset of several travelers on a quota-controlled item. A last test opens the trip entry page
 * under the same bill. ITEM and TRAVELERS are placeholders filled in per test.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The quota balance on a trip reimbursement's expense rows, on the web. */
class NewTripReimAmountControlPCFormPluginTest {

    /**
     * Item 801 is quota-controlled and 803 is not. Quota 5601 gives user 1001 500 for March 2024
     * on item 801. Daily bill 7501 has already spent 120 on 801 in March, so the expected balance
     * is 500 - 120 = 380.
     */
    private static Path records(Path dir, String item, String travelers) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "name": "Li Lei"}, {"id": 1002, "name": "Han Mei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 801, "name": "Taxi", "isreimburseamountctl": "1", "reimctltype": "1",
               "reimburseamountctlmethod": "B", "reimburseamountctlcount": 0}, {"id": 803, "name": "Meal", "isreimburseamountctl": "0"}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isreimburselimitcontrol": "1",
               "empquotaapplicablebill": "1,2,3", "deptquotaapplicablebill": "", "isshowbalanceamtinexpdeta": "1", "personctlcurrency": "1"}}],
             "_fields": {"er_tripreimbursebill": {"tripentry.entryentity.trip2travelers": "mulbasedata:bos_user"},
               "er_tripentry_pc": {"tripexpenseitem": "ref:bd_expenseitem", "travelers": "mulbasedata:bos_user",
                 "tripcurrency": "ref:bd_currency", "triphappendate": "date", "tripbalanceamount": "text"}},
             "er_reimburseamount": [{"id": 5601, "company": {"id": 100000}, "employee": {"id": 1001}, "expenseitem": {"id": 801},
               "currency": {"id": 1}, "dateyear": "2024", "auditstatus": "1", "month3": 500.00}],
             "er_dailyreimbursebill": [{"id": 7501, "billno": "DRB-501", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1},
               "expenseentryentity": [{"expenseitem": {"id": 801}, "reimburser": {"id": 1001}, "happendate": "2024-03-02",
                 "entrycurrency": {"id": 1}, "expeapproveamount": 120.00, "expeapprovecurramount": 120.00}]}],
             "er_tripreimbursebill": [{"id": 6501, "billno": "TRB-501", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
               "applier": {"id": 1001}, "ismultiexpitem": true,
               "tripentry": [{"entryentity": [{"travelexpenseitem": {"id": ITEM}, "entrycurrency": {"id": 1},
                 "travelhappendate": "2024-03-10", "trip2travelers": [TRAVELERS], "travelbalanceamount": ""}]}]}]}
            """.replace("ITEM", item).replace("TRAVELERS", travelers));
        return records;
    }

    /**
     * Declares the control types the plug-in looks up on the bill (travelers, items, dates and the
     * head balance label) and appends any extra steps.
     */
    private static String open(Path dir, String item, String travelers, String... steps) throws Exception {
        String b = "kd.bos.form.field.BasedataEdit";
        String[] head = {"form", "--records", records(dir, item, travelers).toString(), "--form", "er_tripreimbursebill", "--type", "bill", "--pk", "6501",
            "--plugin", NewTripReimAmountControlPCFormPlugin.class.getName(), "--control", "trip2travelers=kd.bos.form.field.MulBasedataEdit",
            "--control", "travelexpenseitem=" + b, "--control", "headexpenseitem=" + b, "--control", "headhappendate=kd.bos.form.field.DateEdit",
            "--control", "travelhappendate=kd.bos.form.field.DateEdit", "--control", "lab_headbalanceamount=kd.bos.form.control.Label"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void theRowAndTheHeadShowTheTravelersMonthBalance(@TempDir Path dir) throws Exception {
        // One traveler on item 801 in March: both the row and the head label show 380.
        String out = open(dir, "801", "{\"fbasedataid\": {\"id\": 1001}}");
        assertTrue(out.contains("\"travelbalanceamount\":\"¥380.00\""), out);
        assertTrue(out.contains("control lab_headbalanceamount text=可用余额 ¥380.00"), out);
    }

    @Test
    void personalControlTakesOneTravelerSoSeveralAreResetToTheApplier(@TempDir Path dir) throws Exception {
        // Item 803 is not controlled, so two travelers are allowed and the balance shows "--".
        String out = open(dir, "803", "{\"fbasedataid\": {\"id\": 1001}}, {\"fbasedataid\": {\"id\": 1002}}");
        assertTrue(out.contains("\"travelbalanceamount\":\"--\""), out);
        // Changing row 0 to item 801 with two travelers shows the tip, cuts the travelers down to
        // the applier 1001 and shows 380.
        out = open(dir, "803", "{\"fbasedataid\": {\"id\": 1001}}, {\"fbasedataid\": {\"id\": 1002}}", "--value", "travelexpenseitem@0=801");
        assertTrue(out.contains("tip 不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。"), out);
        assertTrue(out.contains("\"trip2travelers\":[{\"fbasedataid\":{\"id\":1001}}],\"travelbalanceamount\":\"¥380.00\""), out);
    }

    @Test
    void theTripEntryPageShowsTheBalanceOfItsSingleTraveler(@TempDir Path dir) throws Exception {
        // The entry page opens under parent bill 6501. The date 2024-03-12 still falls in March,
        // and the travelers [1001, 1002] are set before item 801.
        String out = Runner.run("form", "--records", records(dir, "801", "{\"fbasedataid\": {\"id\": 1001}}").toString(),
            "--parent", "er_tripreimbursebill=6501", "--form", "er_tripentry_pc", "--type", "form",
            "--plugin", TripReimAmountControlPCEntryFormPlugin.class.getName(), "--control", "travelers=kd.bos.form.field.MulBasedataEdit",
            "--control", "tripexpenseitem=kd.bos.form.field.BasedataEdit", "--control", "triphappendate=kd.bos.form.field.DateEdit",
            "--value", "tripcurrency=1", "--value", "triphappendate=2024-03-12", "--value", "travelers=[1001,1002]",
            "--value", "tripexpenseitem=801");
        assertTrue(out.contains("tip 不支持多出差人的个人额度控制，出差人已重置，请重新选择单个出差人。"), out);
        // After the reset only traveler 1001 remains, and the page shows the 380 balance.
        assertTrue(out.contains("data {\"tripbalanceamount\":\"¥380.00\",") && out.contains("\"travelers\":[{\"fbasedataid\":{\"id\":1001}}]"), out);
    }
}
