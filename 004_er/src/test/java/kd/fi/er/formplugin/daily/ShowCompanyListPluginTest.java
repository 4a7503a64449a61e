/*
 * Opens the daily reimbursement list with one bill, asks for the F7 filters of three columns, and
 * reads the filters each one ends with.
 */
package kd.fi.er.formplugin.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The company filter of the bill lists offers financial and business organisations only. */
class ShowCompanyListPluginTest {

    @Test
    void theCompanyFiltersOfferOnlyFinancialAndBusinessOrganisations(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, "{\"er_dailyreimbursebill\": [{\"id\": 7201, \"billno\": \"DRB-201\", \"billstatus\": \"E\"}]}");
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "list",
            "--plugin", ShowCompanyListPlugin.class.getName(), "--filtercolumn", "company.name",
            "--filterf7", "company.id", "--filterf7", "company.name", "--filterf7", "applier.name");
        // company.id gets a filter that keeps org pattern types 1 and 2.
        assertTrue(out.contains("filterF7 company.id filters [orgpattern.patterntype in [[1, 2]]]"), out);
        // company.name starts with an empty filter list and has the same pattern rule set on it.
        assertTrue(out.contains("filterF7 company.name filters [] set [orgpattern.patterntype in [[1, 2]]]"), out);
        // The trailing newline makes sure applier.name keeps an empty filter list with nothing set
        // after it.
        assertTrue(out.contains("filterF7 applier.name filters []\n"), out);
    }
}
