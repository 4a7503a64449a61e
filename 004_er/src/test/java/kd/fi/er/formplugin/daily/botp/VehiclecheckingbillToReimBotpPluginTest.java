/*
 * Checks the guard on pushing a vehicle checking bill to a public reimbursement by running one
 * push per combination of status, vehicle type and reimbursed flag. The order bill is matched to
 * the checking bill by ordernum VC-1, and isbalance is always 1.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Vehicle checking bills go to a reimbursement only when audited, balanced, not business travel and not yet reimbursed. */
class VehiclecheckingbillToReimBotpPluginTest {

    /**
     * Rebuilds the records on every call, writing the reimbursed flag into isreimburse as "1" or
     * "0".
     */
    private static String push(Path dir, String status, String vehicleType, boolean reimbursed) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_vehiclecheckingbill": [{"id": 1, "billno": "VC-1", "billstatus": "%s", "isbalance": "1", "vehicletype": "%s"}],
             "er_allorderbill": [{"id": 2, "ordernum": "VC-1", "isreimburse": "%s"}]}
            """.formatted(status, vehicleType, reimbursed ? "1" : "0"));
        return Runner.run("convert", "--records", records.toString(), "--from", "er_vehiclecheckingbill", "--to", "er_publicreimbursebill",
            "--plugin", VehiclecheckingbillToReimBotpPlugin.class.getName(), "--pk", "1");
    }

    @Test
    void billsThatCannotBeReimbursedAreHeldBack(@TempDir Path dir) throws Exception {
        // One message covers every failed condition, so each refused case expects the same text.
        String refused = "report 1: 单据状态不为“已审核”、“已对平”、“未报销”，用车类型为差旅用车不能进行报销。";
        // Each of these three cases breaks exactly one condition while the others hold: status B
        // instead of C, vehicle type 1 instead of 2, and an order already reimbursed.
        assertTrue(push(dir, "B", "2", false).contains(refused));
        assertTrue(push(dir, "C", "1", false).contains(refused));
        assertTrue(push(dir, "C", "2", true).contains(refused));
        // Only status C, vehicle type 2 and an unreimbursed order passes. It raises no report and
        // adds a reimbursement.
        String ok = push(dir, "C", "2", false);
        assertFalse(ok.contains("report 1"), ok);
        assertTrue(ok.contains("added er_publicreimbursebill"), ok);
    }
}
