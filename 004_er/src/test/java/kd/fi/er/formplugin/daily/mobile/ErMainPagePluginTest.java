/*
 * Opens the mobile expense home page with different records and clicks one block each time. It
 * checks which pending panels are visible and which list form the block opens.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The mobile expense home page: what is pending for the user, and its blocks opening the lists. */
class ErMainPagePluginTest {

    /**
     * Writes the records given and clicks the named block after the page opens.
     */
    private static String open(Path dir, String records, String block) throws Exception {
        Path file = dir.resolve("records.json");
        Files.writeString(file, records);
        return Runner.run("form", "--records", file.toString(), "--form", "er_mainpage_mob", "--type", "mobileform",
            "--plugin", ErMainPagePlugin.class.getName(), "--click", block);
    }

    @Test
    void showsOnlyThePendingFiguresThatAreNotZero(@TempDir Path dir) throws Exception {
        // User 1001 has one trip request in status E and one daily reimbursement in status F with
        // 45.25 not paid.
        String out = open(dir, """
            {"bos_user": [{"id": 1001, "name": "Li Lei"}],
             "er_tripreqbill": [{"id": 5001, "billno": "TR-001", "billstatus": "E", "isloan": "0", "applier": {"id": 1001}}],
             "er_dailyreimbursebill": [{"id": 7002, "billno": "DRB-002", "billstatus": "F", "applier": {"id": 1001}, "notpayamount": 45.25}]}
            """, "mblock_reimburse");
        // With these records, flex_oustangding and amt_query are set hidden.
        assertTrue(out.contains("visible {\"flex_oustangding\":false,\"amt_query\":false}"), out);
        // The reimbursement block opens the list er_reimbursebill_moblist.
        assertTrue(out.contains("shown MobileListShowParameter{formId=er_reimbursebill_moblist"), out);
    }

    @Test
    void nothingPendingHidesThePanel(@TempDir Path dir) throws Exception {
        // With only the user and no bills, every pending figure is zero.
        String out = open(dir, "{\"bos_user\": [{\"id\": 1001, \"name\": \"Li Lei\"}]}", "mblock_loan");
        // All four panels are hidden in this case.
        assertTrue(out.contains("\"flex_waiting\":false,\"flex_oustangding\":false,\"flex_receivable\":false,\"flex_notreimburse\":false"), out);
        // The loan block opens the list er_dlbill_mobtemplate.
        assertTrue(out.contains("shown MobileListShowParameter{formId=er_dlbill_mobtemplate"), out);
    }
}
