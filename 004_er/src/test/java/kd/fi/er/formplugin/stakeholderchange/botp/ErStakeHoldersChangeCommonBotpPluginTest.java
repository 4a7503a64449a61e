/*
 * Converts daily application AP-1 into a stakeholder change bill through the runner's convert
 * command, using the push plugin and the change bill's write-back plugin. The applier 1001 and the
 * project owners 1002 and 1003 are stored as user ids. The change row is expected to record the
 * source form and id, the applier's name Li Lei, and the owners' names joined by a semicolon in
 * stored order: Han Mei;Wang Wu.
 */
package kd.fi.er.formplugin.stakeholderchange.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.stakeholderchange.writeback.ErStakeHoldersChangeBillWriteBackPlugin;
import standin.runner.Runner;

/** A bill pushed to a stakeholder change bill: each change row records the bill, its applier and its project owners before the change. */
class ErStakeHoldersChangeCommonBotpPluginTest {

    @Test
    void changeRowsRecordTheBillsStakeholdersBeforeTheChange(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // _fields declares projectower as a multi-valued user field, so its fbasedataid rows
        // resolve to bos_user names.
        Files.writeString(records, """
            {"_fields": {"er_dailyapplybill": {"projectower": "mulbasedata:bos_user"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}, {"id": 1002, "name": "Han Mei", "number": "U1002"},
                          {"id": 1003, "name": "Wang Wu", "number": "U1003"}],
             "er_dailyapplybill": [{"id": 1, "billno": "AP-1", "applier": {"id": 1001},
                "projectower": [{"fbasedataid": {"id": 1002}}, {"fbasedataid": {"id": 1003}}], "changeentryentity": [{"id": 11}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_dailyapplybill", "--to", "er_stakeholderchangebill",
            "--plugin", ErStakeHoldersChangeCommonBotpPlugin.class.getName(),
            "--writeback", ErStakeHoldersChangeBillWriteBackPlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("\"oribilltype\":\"er_dailyapplybill\",\"applierbefore\":\"Li Lei\""), out);
        assertTrue(out.contains("\"stakeholderbefore\":\"Han Mei;Wang Wu\",\"oribillid\":1}"), out);
    }
}
