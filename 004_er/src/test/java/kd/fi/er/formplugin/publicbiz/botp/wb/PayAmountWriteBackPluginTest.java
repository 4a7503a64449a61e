/*
 * Saves prepay bill 2 through Runner.run op with PayAmountWriteBackPlugin registered as the
 * write-back for er_contractbill, and checks what it writes to contract 1. BILLS holds the
 * contract and the prepay bill without enclosing braces. That lets save put an optional
 * er_stdconfig entry in front and wrap both in one JSON object.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Saving a prepay bill pushed from a contract recomputes the contract's unpaid and available amounts. */
class PayAmountWriteBackPluginTest {

    /**
     * Prepay row 21 carries wbsrcbillid 1 and approves 300 in both amount fields against the
     * contract's unpaid 1000.
     */
    private static final String BILLS = """
        "er_contractbill": [{"id": 1, "billno": "CT-1", "contractcode": "C-001", "billstatus": "E", "notpayamount": 1000.00, "orinotpayamount": 1000.00}],
        "er_prepaybill": [{"id": 2, "billno": "PP-2", "billstatus": "B",
           "expenseentryentity": [{"id": 21, "wbsrcbillid": 1, "expeapprovecurramount": 300.00, "expeapproveamount": 300.00}]}],
        "_links": [{"from": "er_contractbill", "fromId": 1, "to": "er_prepaybill", "toId": 2}]
        """;

    private static String save(Path dir, String config) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, "{" + config + BILLS + "}");
        return Runner.run("op", "--records", records.toString(), "--entity", "er_prepaybill", "--op", "save", "--pk", "2",
            "--writeback", "er_contractbill=" + PayAmountWriteBackPlugin.class.getName());
    }

    @Test
    void contractAmountsAreRecomputed(@TempDir Path dir) throws Exception {
        // The isInvokePayamountWriteBack setting with value 2 turns the recompute on.
        String out = save(dir, "\"er_stdconfig\": [{\"id\": 90, \"key\": \"isInvokePayamountWriteBack\", \"value\": \"2\"}],");
        // Unpaid amounts become 300, and available amounts become 1000 - 300 = 700, in both
        // currency fields.
        assertTrue(out.contains("changed er_contractbill 1 {\"nonpayamount\":300,\"availableamount\":700,\"orinonpayamount\":300,\"oriavailableamount\":700}"), out);
    }

    @Test
    void nothingIsRecomputedUnlessTheSettingIsOn(@TempDir Path dir) throws Exception {
        // Without a setting record the save succeeds and the contract is not written.
        String out = save(dir, "");
        assertTrue(out.contains("operation save success"), out);
        assertFalse(out.contains("changed er_contractbill"), out);
    }

    @Test
    void aBillWhoseLinkedRowWasDeletedStillSaves(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The link now names entry row 22, which the prepay bill does not have; only row 21
        // exists.
        Files.writeString(records, "{\"er_stdconfig\": [{\"id\": 90, \"key\": \"isInvokePayamountWriteBack\", \"value\": \"2\"}],"
            + BILLS.replace("\"toId\": 2}", "\"toId\": 2, \"toEntry\": \"expenseentryentity\", \"toEntryId\": 22}") + "}");
        String out = Runner.run("op", "--records", records.toString(), "--entity", "er_prepaybill", "--op", "save", "--pk", "2",
            "--writeback", "er_contractbill=" + PayAmountWriteBackPlugin.class.getName());
        // The save still succeeds with the link pointing at a missing row.
        assertTrue(out.contains("operation save success"), out);
    }
}
