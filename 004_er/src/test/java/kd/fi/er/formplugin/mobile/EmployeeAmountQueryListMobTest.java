/*
 * Writes a records file with an organisation, a user, a currency, a controlled expense item and
 * one daily bill, then opens the mobile quota query and checks the quota rows. Each case passes in
 * its own quota records. The year is always the current one, so the bill's date and the quota's
 * year match whenever the test runs.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile quota query: this year's quotas of the user, with what is used and what is left. */
class EmployeeAmountQueryListMobTest {

    /**
     * QUOTAS is replaced by the given quota records, then every YEAR by the current year, which
     * puts the bill's happen date on 5 January of this year.
     */
    private static String open(Path dir, String quotas) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true},
                         {"id": 100010, "number": "1000.10", "name": "Sales", "parent": {"id": 100000}}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 801, "number": "TAXI", "name": "Taxi", "isreimburseamountctl": "1", "reimctltype": "1",
               "reimburseamountctlmethod": "A", "reimburseamountctlcount": 0}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isreimburselimitcontrol": "1", "personctlcurrency": "1"}}],
             "_fields": {"er_employee_amt_query_mb": {"org": "ref:bos_org"}},
             "er_reimburseamount": [QUOTAS],
             "er_dailyreimbursebill": [{"id": 7501, "billno": "DRB-501", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1},
               "expenseentryentity": [{"expenseitem": {"id": 801}, "reimburser": {"id": 1001}, "happendate": "YEAR-01-05",
                 "entrycurrency": {"id": 1}, "expeapproveamount": 150.00, "expeapprovecurramount": 150.00}]}]}
            """.replace("QUOTAS", quotas).replace("YEAR", Year.now().toString()));
        // The org field is registered as a BasedataEdit control, matching _fields, which types it
        // as a reference to bos_org.
        return Runner.run("form", "--records", records.toString(), "--form", "er_employee_amt_query_mb", "--type", "mobile",
            "--plugin", EmployeeAmountQueryListMob.class.getName(), "--control", "org=kd.bos.form.field.BasedataEdit");
    }

    @Test
    void aYearlyQuotaShowsItsTotalWhatWasReimbursedAndTheRest(@TempDir Path dir) throws Exception {
        // A yearly quota of 1200 for user 1001 and item 801, all of it put in month1.
        String out = open(dir, "{\"id\": 5601, \"company\": {\"id\": 100000}, \"employee\": {\"id\": 1001}, \"expenseitem\": {\"id\": 801},"
            + " \"currency\": {\"id\": 1}, \"dateyear\": \"" + Year.now() + "\", \"auditstatus\": \"1\", \"totalamount\": 1200.00,"
            + " \"amounttype\": \"1\", \"month1\": 1200.00}");
        assertTrue(out.contains("\"expenseitemid\":801,\"expensenamelab\":\"Taxi\",\"controlmethodlab\":\"按年控制\""), out);
        // What is left is 1200 minus the 150 approved on the bill: 1050.
        assertTrue(out.contains("\"balanceamount\":1050,\"usedlabe\":\"已报销\",\"usedamount\":150"), out);
        assertTrue(out.contains("\"yeartotalamount\":1200"), out);
    }

    @Test
    void withoutQuotasThePlaceholderShows(@TempDir Path dir) throws Exception {
        // An empty string leaves the quota list as [], so no quota rows exist.
        String out = open(dir, "");
        assertTrue(out.contains("visible {\"defaultflexpanelap\":true,\"amountentryentity\":false}"), out);
    }
}
