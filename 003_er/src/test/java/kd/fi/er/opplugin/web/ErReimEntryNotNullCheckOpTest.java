package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The entry checks on submit, run as the runner's op does. */
class ErReimEntryNotNullCheckOpTest {

    private static final String RECORDS = """
        {"er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "payamount": 80.00,
           "expenseentryentity": [{"expenseamount": 80.00}], "accountentry": []},
          {"id": 2, "billno": "R2", "billstatus": "A", "payamount": 50.00,
           "expenseentryentity": [{"expenseamount": 50.00}], "accountentry": [{"orireceiveamount": 50.00}]}]}
        """;

    private static String submit(Path dir, String pk) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, RECORDS);
        return Runner.run("op", "--records", records.toString(), "--entity", "er_dailyreimbursebill", "--op", "submit",
            "--plugin", ErReimEntryNotNullCheckOp.class.getName(), "--pk", pk);
    }

    @Test
    void emptyAccountEntryStopsSubmitWithThePluginsMessage(@TempDir Path dir) throws Exception {
        String out = submit(dir, "1");
        assertTrue(out.contains("operation submit failed"), out);
        assertTrue(out.contains("error 1: submit失败：收款信息为空。"), out);
        assertTrue(!out.contains("changed er_dailyreimbursebill"), out);
    }

    @Test
    void completeBillIsSubmitted(@TempDir Path dir) throws Exception {
        String out = submit(dir, "2");
        assertTrue(out.contains("operation submit success"), out);
        assertTrue(out.contains("changed er_dailyreimbursebill 2 {\"billstatus\":\"B\"}"), out);
    }
}
