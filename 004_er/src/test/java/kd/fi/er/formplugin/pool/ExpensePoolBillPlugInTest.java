/*
 * Tests the expense pool plugins through Runner.run over JSON records in a temporary directory.
 * edit() opens expense record 7601 with amount, airport fee and tax rate already typed. Each test
 * adds only its own steps and reads the recalculated tax and net amounts. Two tests open trip
 * reimbursements pushed from records, with the bill and the mobile plugins, and check item order,
 * trip dates, day counts, vehicles and totals. The last test draws a picked record into an open
 * mobile daily reimbursement.
 */
package kd.fi.er.formplugin.pool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The expense pool: the expense record bill, bills pushed from records, and records drawn into a mobile reimbursement. */
class ExpensePoolBillPlugInTest {

    private static String edit(Path dir, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // Record 7601 starts on item 802, named Flight with attribute 2; item 803 has attribute 1.
        // Its invoice entry is empty.
        Files.writeString(records, """
            {"bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 802, "name": "Flight", "attribute": "2"}, {"id": 803, "name": "Meal", "attribute": "1"}],
             "er_expense_recordbill": [{"id": 7601, "billno": "REC-1", "currency": {"id": 1}, "expenseitem": {"id": 802},
               "expenseamount": 0.00, "taxrate": 0.00, "taxamount": 0.00, "orientryamount": 0.00, "airportconstructionfee": 0.00,
               "invoiceentry": []}]}
            """);
        // These three --value steps run before any step passed in, so every test starts from
        // amount 1060.00, airport fee 60.00 and tax rate 9.
        String[] head = {"form", "--records", records.toString(), "--form", "er_expense_recordbill", "--type", "bill", "--pk", "7601",
            "--plugin", ExpensePoolBillPlugIn.class.getName(),
            "--value", "expenseamount=1060.00", "--value", "airportconstructionfee=60.00", "--value", "taxrate=9.00"};
        // copyOf pads the head with nulls up to the full length, and arraycopy then overwrites
        // that tail with the steps.
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void theTaxComesOutOfTheAmountLessTheAirportFee(@TempDir Path dir) throws Exception {
        String out = edit(dir);
        // Tax is taken on the amount less the airport fee: (1060 - 60) / 1.09 × 0.09 = 82.57. The
        // net amount is 1060 - 82.57 = 977.43.
        assertTrue(out.contains("\"expenseamount\":1060,\"taxrate\":9,\"taxamount\":82.57,\"orientryamount\":977.43,\"airportconstructionfee\":60"), out);
    }

    @Test
    void onlyAFlightKeepsItsAirportFeeAndATaxTypedInSetsTheNetAmount(@TempDir Path dir) throws Exception {
        // Switching to item 803 clears the airport fee, so tax is taken on the whole amount: 1060
        // / 1.09 × 0.09 = 87.52, leaving a net of 972.48.
        String out = edit(dir, "--value", "expenseitem=803");
        assertTrue(out.contains("\"taxamount\":87.52,\"orientryamount\":972.48,\"airportconstructionfee\":0"), out);
        // A typed tax replaces the computed one, and the net amount becomes 1060 - 50 = 1010.
        out = edit(dir, "--value", "taxamount=50.00");
        assertTrue(out.contains("\"taxamount\":50,\"orientryamount\":1010"), out);
    }

    @Test
    void aCheckInAfterTheDepartureIsRejectedAndCleared(@TempDir Path dir) throws Exception {
        // A check-in later than the departure is refused with a field tip and cleared, while the
        // departure is kept. The next run types the two dates in the other order, and the
        // departure is cleared instead.
        String out = edit(dir, "--value", "tripdeparturedate=2024-03-08", "--value", "tripcheckindate=2024-03-09");
        assertTrue(out.contains("fieldTip Info tripcheckindate: 入住时间不能大于离店时间"), out);
        assertTrue(out.contains("\"tripdeparturedate\":\"2024-03-08\"") && !out.contains("\"tripcheckindate\":"), out);
        out = edit(dir, "--value", "tripcheckindate=2024-03-05", "--value", "tripdeparturedate=2024-03-01");
        assertTrue(out.contains("fieldTip Info tripdeparturedate: 离店时间不能小于入住时间"), out);
        assertTrue(out.contains("\"tripcheckindate\":\"2024-03-05\"") && !out.contains("\"tripdeparturedate\":"), out);
    }

    @Test
    void aTripReimbursementPushedFromRecordsOrdersItsItemsAndTakesDatesDaysAndVehicles(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("pushed.json");
        // Bill 6701 has one trip dated on a single day and two items: one from record 7601, a
        // hotel stay with check-in and check-out, and one from record 7602, a flight starting a
        // day before the stay.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "er_tripexpenseitem": [{"id": 821, "name": "Flight", "attribute": "2"}, {"id": 822, "name": "Hotel", "attribute": "5"}],
             "_fields": {"er_tripreimbursebill": {"deductibletaxshowtype": "int", "totaloffsetamount": "decimal", "tripentry.tripday": "int",
               "tripentry.tripexchangerate": "decimal", "tripentry.vehicles": "text", "tripentry.entryentity.detailquotetype": "text",
               "tripentry.entryentity.offset": "boolean", "tripentry.entryentity.deductibletax": "decimal", "tripentry.entryentity.taxamount": "decimal",
               "tripentry.entryentity.approvetax": "decimal", "tripentry.entryentity.iteminoutamount": "decimal",
               "tripentry.entryentity.orientryamount": "decimal", "tripentry.entryentity.exchangerate": "decimal",
               "tripentry.entryentity.entryamount": "decimal", "tripentry.entryentity.orientryappamount": "decimal",
               "tripentry.entryentity.entryappamount": "decimal", "tripentry.entryentity.notaxamount": "decimal",
               "tripentry.entryentity.taxrate": "decimal", "tripentry.entryentity.airportconstructionfee": "decimal",
               "tripentry.entryentity.price": "decimal"}},
             "er_tripreimbursebill": [{"id": 6701, "billno": "TRB-701", "billstatus": "A", "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-10",
               "tripentry": [{"tripcurrency": {"id": 1}, "startdate": "2024-03-01", "enddate": "2024-03-01", "entryentity": [
                 {"wbsrcbillid": 7601, "expenseitem": {"id": 822}, "entrycurrency": {"id": 1}, "trip2startdate": "2024-03-05",
                  "checkindate": "2024-03-05", "checkoutdate": "2024-03-08", "orientryamount": 600.00},
                 {"wbsrcbillid": 7602, "expenseitem": {"id": 821}, "entrycurrency": {"id": 1}, "trip2startdate": "2024-03-04",
                  "orientryamount": 900.00}]}]}]}
            """);
        // --pushed with the record bill as parent makes the bill plugin treat 6701 as just created
        // from records.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--type", "bill", "--pk", "6701",
            "--pushed", "--parent", "er_expense_recordbill", "--plugin", PoolToExpenseBillPlugin.class.getName(),
            "--control", "totalamountlab=kd.bos.form.control.Label");
        // Items are sorted by trip2startdate, so the flight from 7602 moves ahead of the hotel
        // while keeping seq 2. The trip's dates widen to the hotel's check-in and check-out.
        assertTrue(out.contains("\"startdate\":\"2024-03-05\",\"enddate\":\"2024-03-08\",\"entryentity\":[{\"seq\":2,\"wbsrcbillid\":7602"), out);
        // The day count is the three-day difference between those dates, and the trip total is 600
        // + 900 = 1500.
        assertTrue(out.contains("\"tripexchangerate\":1,\"tripday\":3,\"vehicles\":\",1,\""), out);
        assertTrue(out.contains("\"triporiamount\":1500,"), out);
        // The mobile plugin, with the mobile card list as parent, hides the next control and fills
        // the trip the same way.
        out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--type", "mobile", "--pk", "6701",
            "--pushed", "--parent", "er_expense_list_card_mb", "--plugin", kd.fi.er.formplugin.pool.botp.mobile.PoolToExpenseMobPlugin.class.getName());
        assertTrue(out.contains("visible {\"next\":false}"), out);
        assertTrue(out.contains("\"startdate\":\"2024-03-05\",\"enddate\":\"2024-03-08\",\"entryentity\":[{\"seq\":2,\"wbsrcbillid\":7602"), out);
        assertTrue(out.contains("\"tripexchangerate\":1,\"tripday\":3,\"vehicles\":\",1,\""), out);
    }

    @Test
    void aTripWithoutRecordsLeavesTheTripsAfterItToBeFilled(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("pushed.json");
        // The first trip holds one item with source id 0 and has no dates. The second trip comes
        // from record 7602, with dates two days apart.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "er_tripexpenseitem": [{"id": 821, "name": "Flight", "attribute": "2"}],
             "_fields": {"er_tripreimbursebill": {"deductibletaxshowtype": "int", "totaloffsetamount": "decimal", "tripentry.tripday": "int",
               "tripentry.tripexchangerate": "decimal", "tripentry.vehicles": "text", "tripentry.entryentity.detailquotetype": "text",
               "tripentry.entryentity.offset": "boolean", "tripentry.entryentity.deductibletax": "decimal", "tripentry.entryentity.taxamount": "decimal",
               "tripentry.entryentity.approvetax": "decimal", "tripentry.entryentity.iteminoutamount": "decimal",
               "tripentry.entryentity.orientryamount": "decimal", "tripentry.entryentity.exchangerate": "decimal",
               "tripentry.entryentity.entryamount": "decimal", "tripentry.entryentity.orientryappamount": "decimal",
               "tripentry.entryentity.entryappamount": "decimal", "tripentry.entryentity.notaxamount": "decimal",
               "tripentry.entryentity.taxrate": "decimal", "tripentry.entryentity.airportconstructionfee": "decimal",
               "tripentry.entryentity.price": "decimal"}},
             "er_tripreimbursebill": [{"id": 6701, "billno": "TRB-701", "billstatus": "A", "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-10", "tripentry": [
                 {"tripcurrency": {"id": 1}, "entryentity": [{"wbsrcbillid": 0, "expenseitem": {"id": 821}, "entrycurrency": {"id": 1},
                  "orientryamount": 100.00}]},
                 {"tripcurrency": {"id": 1}, "startdate": "2024-03-01", "enddate": "2024-03-03", "entryentity": [{"wbsrcbillid": 7602,
                  "expenseitem": {"id": 821}, "entrycurrency": {"id": 1}, "orientryamount": 900.00}]}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--type", "bill", "--pk", "6701",
            "--pushed", "--parent", "er_expense_recordbill", "--plugin", PoolToExpenseBillPlugin.class.getName(),
            "--control", "totalamountlab=kd.bos.form.control.Label");
        // the second trip is still filled, and the totals are recalculated for both
        assertTrue(out.contains("\"tripexchangerate\":1,\"tripday\":2,\"vehicles\":\",1,\",\"triporiamount\":900,"), out);
        // The first trip keeps its own total of 100.
        assertTrue(out.contains("\"triporiamount\":100,"), out);
    }

    @Test
    void recordsPickedOnMobileAreDrawnIntoTheOpenReimbursement(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("draw.json");
        // Daily bill 7101 already has one 100.00 entry; record 7601 holds one 60.00 taxi entry.
        Files.writeString(records, """
            {"bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "bd_expenseitem": [{"id": 801, "number": "TAXI", "name": "Taxi"}],
             "er_expense_recordbill": [{"id": 7601, "billno": "REC-1", "expenseentryentity": [{"expenseitem": {"id": 801},
               "entrycurrency": {"id": 1}, "expenseamount": 60.00, "wbsrcbilltype": "er_expense_recordbill"}]}],
             "er_dailyreimbursebill": [{"id": 7101, "billno": "DRB-101", "billstatus": "A", "currency": {"id": 1},
               "expenseentryentity": [{"expenseitem": {"id": 801}, "entrycurrency": {"id": 1}, "expenseamount": 100.00}]}]}
            """);
        // Clicking recordpooldraw opens the mobile record card list. The --return answer is a draw
        // parameter, typed by its @type key, that selects record 7601 to be drawn into the daily
        // bill.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "mobile", "--pk", "7101",
            "--plugin", kd.fi.er.formplugin.pool.botp.mobile.RecordDrawReimburMobFormPlugin.class.getName(), "--click", "recordpooldraw",
            "--return", "{\"@type\": \"kd.fi.er.formplugin.pool.botp.model.BotpDrawParam\", \"sourceEntityNumber\": \"er_expense_recordbill\","
                + " \"targetEntityNumber\": \"er_dailyreimbursebill\", \"selectedRowsColl\": {\"_rows\": [7601]}}");
        assertTrue(out.contains("showForm MobileFormShowParameter{formId=er_expense_list_card_mb"), out);
        assertTrue(out.contains("data {\"id\":7101,\"billno\":\"DRB-101\""), out);
        // The record's entry is appended as seq 2 after the existing entry, and its link field
        // holds the source bill id 7601.
        assertTrue(out.contains("{\"seq\":2,\"expenseitem\":{\"id\":801},\"entrycurrency\":{\"id\":1},\"expenseamount\":60,"
            + "\"wbsrcbilltype\":\"er_expense_recordbill\""), out);
        assertTrue(out.contains("\"expenseentryentity_lk_sbillid\":7601"), out);
    }
}
