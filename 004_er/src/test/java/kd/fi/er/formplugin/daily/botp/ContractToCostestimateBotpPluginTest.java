/*
 * Runs the runner's convert from contract bills to a cost estimate into expenseentryentity: once
 * for one contract, and once with merge for two. The checks read the project number placed on each
 * expense row and the estimate's related business kind.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** A contract pushed to a cost estimate (one expense row per contract): the estimate is a contract one and takes its first project. */
class ContractToCostestimateBotpPluginTest {

    @Test
    void estimateRowsTakeTheContractsFirstProject(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The contract has two project rows. PRJ-9 comes first, so it is the one expected on the
        // row.
        Files.writeString(records, """
            {"er_contractbill": [{"id": 1, "billno": "CT-1", "contractcode": "C-001", "description": "Office lease",
               "projectentryentity": [{"id": 11, "projectbillno": "PRJ-9"}, {"id": 12, "projectbillno": "PRJ-10"}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_contractbill", "--to", "er_costestimatebill",
            "--entry", "expenseentryentity", "--plugin", ContractToCostestimateBotpPlugin.class.getName(), "--pk", "1");
        // The expense row closes right after entryprojectno, which holds PRJ-9.
        assertTrue(out.contains("\"entryprojectno\":\"PRJ-9\"}]"), out);
        assertTrue(out.contains("\"relatedbiz\":\"biztype_contract\""), out);
    }

    @Test
    void contractsMergedIntoOneEstimateKeepTheirOwnProjects(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_contractbill": [{"id": 1, "billno": "CT-1", "contractcode": "C-001", "projectentryentity": [{"id": 11, "projectbillno": "PRJ-9"}]},
               {"id": 2, "billno": "CT-2", "contractcode": "C-002", "projectentryentity": [{"id": 21, "projectbillno": "PRJ-20"}]}]}
            """);
        // --merge with two pks folds both contracts into one estimate, with one expense row per
        // contract.
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_contractbill", "--to", "er_costestimatebill",
            "--entry", "expenseentryentity", "--merge", "--plugin", ContractToCostestimateBotpPlugin.class.getName(), "--pk", "1", "--pk", "2");
        // expenseentryentity_lk_sid ties each row to its source contract, 1 or 2. The project on
        // that row is the contract's own: PRJ-9 for contract 1 and PRJ-20 for contract 2.
        assertTrue(out.contains("\"expenseentryentity_lk_sid\":1,\"id\":1000004}],\"entryprojectno\":\"PRJ-9\"}"), out);
        assertTrue(out.contains("\"expenseentryentity_lk_sid\":2,\"id\":1000005}],\"entryprojectno\":\"PRJ-20\"}"), out);
    }
}
