/*
 * Saves public reimbursement PR-3 through the runner's op command, with the write-back plugin
 * bound to er_contractbill, and checks the printed changes. Contracts CT-1 and CT-2 both link to
 * PR-3 and both start in status C. Only CT-1 is flagged isimport, so the expected output shows
 * CT-1 moved to billstatus F and no change line at all for CT-2.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Saving a public reimbursement pushed from contracts closes (status F) the imported contracts only. */
class PublicReimWriteBackPluginTest {

    @Test
    void importedContractIsClosed(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_contractbill": [{"id": 1, "billno": "CT-1", "billstatus": "C", "isimport": true},
                                 {"id": 2, "billno": "CT-2", "billstatus": "C", "isimport": false}],
             "er_publicreimbursebill": [{"id": 3, "billno": "PR-3", "billstatus": "A"}],
             "_links": [{"from": "er_contractbill", "fromId": 1, "to": "er_publicreimbursebill", "toId": 3},
                        {"from": "er_contractbill", "fromId": 2, "to": "er_publicreimbursebill", "toId": 3}]}
            """);
        String out = Runner.run("op", "--records", records.toString(), "--entity", "er_publicreimbursebill", "--op", "save", "--pk", "3",
            "--writeback", "er_contractbill=" + PublicReimWriteBackPlugin.class.getName());
        assertTrue(out.contains("changed er_contractbill 1 {\"billstatus\":\"F\"}"), out);
        // The check matches on the id 2 prefix alone, so any change to contract 2 fails the test,
        // not just a status change.
        assertFalse(out.contains("changed er_contractbill 2"), out);
    }
}
