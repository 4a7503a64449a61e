package kd.fi.er.formplugin.pool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The expense record (expense pool) bill: its tax split. */
class ExpensePoolBillPlugInTest {

    private static String edit(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 802, "name": "Flight", "attribute": "2"}, {"id": 803, "name": "Meal", "attribute": "1"}],
             "er_expense_recordbill": [{"id": 7601, "billno": "REC-1", "currency": {"id": 1}, "expenseitem": {"id": 802},
               "expenseamount": 0.00, "taxrate": 0.00, "taxamount": 0.00, "orientryamount": 0.00, "airportconstructionfee": 0.00,
               "invoiceentry": []}]}
            """);
        String[] head = {"form", "--records", records.toString(), "--form", "er_expense_recordbill", "--type", "bill", "--pk", "7601",
            "--plugin", ExpensePoolBillPlugIn.class.getName(),
            "--value", "expenseamount=1060.00", "--value", "airportconstructionfee=60.00", "--value", "taxrate=9.00"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void theTaxComesOutOfTheAmountLessTheAirportFee(@TempDir Path dir) throws Exception {
        String out = edit(dir);
        assertTrue(out.contains("\"expenseamount\":1060,\"taxrate\":9,\"taxamount\":82.57,\"orientryamount\":977.43,\"airportconstructionfee\":60"), out);
    }

    @Test
    void onlyAFlightKeepsItsAirportFeeAndATaxTypedInSetsTheNetAmount(@TempDir Path dir) throws Exception {
        String out = edit(dir, "--value", "expenseitem=803");
        assertTrue(out.contains("\"taxamount\":87.52,\"orientryamount\":972.48,\"airportconstructionfee\":0"), out);
        out = edit(dir, "--value", "taxamount=50.00");
        assertTrue(out.contains("\"taxamount\":50,\"orientryamount\":1010"), out);
    }
}
