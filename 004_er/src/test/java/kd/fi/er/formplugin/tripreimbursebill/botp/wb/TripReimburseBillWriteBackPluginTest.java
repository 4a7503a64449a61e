/*
 * Tests that saving a trip reimbursement made from a trip request runs the write-back plugin on
 * that request. An approved, non-loan request publishes a sync message for the reimbursement. A
 * loan request lets the save succeed but publishes nothing.
 */
package kd.fi.er.formplugin.tripreimbursebill.botp.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Saving a trip reimbursement made from an approved trip request tells the travel suppliers (a sync message). */
class TripReimburseBillWriteBackPluginTest {

    /**
     * Request 1 is approved and its loan flag comes from the parameter; reimbursement 2 is linked
     * to it through _links. The save op runs with the write-back plugin registered on the request
     * entity.
     */
    private static String save(Path dir, boolean loan) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_tripreqbill": [{"id": 1, "billno": "TR-1", "billstatus": "E", "isloan": %s, "company": {"id": 100000, "_entity": "bos_org"}}],
             "er_tripreimbursebill": [{"id": 2, "billno": "TRB-2", "billstatus": "A"}],
             "_links": [{"from": "er_tripreqbill", "fromId": 1, "to": "er_tripreimbursebill", "toId": 2}]}
            """.formatted(loan));
        return Runner.run("op", "--records", records.toString(), "--entity", "er_tripreimbursebill", "--op", "save", "--pk", "2",
            "--writeback", "er_tripreqbill=" + TripReimburseBillWriteBackPlugin.class.getName());
    }

    @Test
    void approvedRequestSendsTheReimbursementToSync(@TempDir Path dir) throws Exception {
        String out = save(dir, false);
        // The message names the reimbursement, not the request: billType er_tripreimbursebill and
        // billId 2, with approveType alreadyApproved and syncStatus "3".
        assertTrue(out.contains("published fi.er.tripsync.tripReqBill.push {\"approveType\":\"alreadyApproved\",\"billType\":\"er_tripreimbursebill\",\"billId\":2,\"syncStatus\":\"3\"}"), out);
    }

    @Test
    void loanRequestSendsNothing(@TempDir Path dir) throws Exception {
        String out = save(dir, true);
        // The save itself still succeeds; only the sync message is left out.
        assertTrue(out.contains("operation save success"), out);
        assertFalse(out.contains("published"), out);
    }
}
