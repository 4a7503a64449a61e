package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/**
 * Currency and amounts of a trip reimbursement's trips (tripreimburse-trips.json: bill 61 in CNY,
 * one trip with one USD expense of 100 at 7.1, 6 % tax; rate table USD→CNY 7.1). The PC bill has
 * the trip total labels but not the mobile "totalamountlab" (absent: getControl answers null).
 * er_stdconfig transferouttax.formula is given as "1" (a host preset; its shipped value isn't in
 * the repository).
 */
class ErTripReimburseBillTripEntryFormPluginTest {

    /**
     * totalamountlab=none leaves that label absent, so the plugin's null path runs. Trip row 0 is
     * selected.
     */
    private static String run(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_tripreimbursebill", "--pk", "61",
            "--plugin", ErTripReimburseBillTripEntryFormPlugin.class.getName(),
            "--control", "totalamountlab=none", "--control", "totaltripamtlabel=kd.bos.form.control.Label",
            "--control", "totaltripappamtlabel=kd.bos.form.control.Label", "--select", "tripentry:0"));
        args.addAll(Arrays.asList(steps));
        // The data file is read from the classpath next to this class; a read failure is rethrown
        // unchecked.
        try (InputStream in = ErTripReimburseBillTripEntryFormPluginTest.class.getResourceAsStream("tripreimburse-trips.json")) {
            return JobRun.form(new String(in.readAllBytes(), StandardCharsets.UTF_8), args.toArray(new String[0]));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void newRateOnAnExpenseRecomputesItsLocalAmountsAndTheTotals() {
        // The label first shows 710.00 (100 × 7.1) and then 700.00. At 7.0 every local amount is
        // 100 × 7.0 = 700, and the trip and bill totals follow.
        String out = run("--value", "exchangerate@0=7.0");
        assertTrue(out.contains("control totaltripamtlabel text=710.00"), out);
        assertTrue(out.contains("\"exchangerate\":7,\"detailquotetype\":\"0\",\"price\":100,\"curprice\":700,\"orientryamount\":100,"
            + "\"entryamount\":700,\"orientryappamount\":100,\"entryappamount\":700,"), out);
        assertTrue(out.contains("\"triporiamount\":100,\"tripamount\":700,"), out);
        assertTrue(out.contains("\"amount\":700,\"approveamount\":700,"), out);
        assertTrue(out.contains("control totaltripamtlabel text=700.00"), out);
        assertTrue(out.contains("control totaltripappamtlabel text=700.00"), out);
    }

    @Test
    void expenseInTheBillCurrencyTakesRateOneAndTheTripFollows() {
        // Currency id 1 is the bill's currency, so the rate is 1 and 100 stays 100. The trip takes
        // the same currency and rate.
        String out = run("--value", "entrycurrency@0=1");
        assertTrue(out.contains("{\"seq\":1,\"tripcurrency\":{\"id\":1},\"tripexchangerate\":1,"), out);
        assertTrue(out.contains("\"entrycurrency\":{\"id\":1},\"exchangerate\":1,"), out);
        assertTrue(out.contains("\"entryamount\":100,"), out);
        assertTrue(out.contains("\"amount\":100,\"approveamount\":100,"), out);
        // tax recomputed from the approved amount: 100 × 6 / 106
        assertTrue(out.contains("\"approvetax\":5.66,"), out);
    }

    @Test
    void tripCurrencyStaysTheCurrencyOfItsExpenses() {
        // all expenses of the trip are in USD: a trip currency of CNY is put back to USD at the table rate
        String out = run("--value", "tripcurrency@0=1");
        // All of the trip's expenses are in id 2, so the trip goes back to id 2 at the table rate:
        // 100 × 7.1 = 710.
        assertTrue(out.contains("{\"seq\":1,\"tripcurrency\":{\"id\":2},\"tripexchangerate\":7.1,"), out);
        assertTrue(out.contains("\"amount\":710,\"approveamount\":710,"), out);
    }

    @Test
    void newAmountConvertsAtTheRowRate() {
        String out = run("--value", "orientryamount@0=200");
        // 200 × 7.1 = 1420. Tax is taken from the original amount: 200 × 6 / 106 = 11.32.
        assertTrue(out.contains("\"orientryamount\":200,\"entryamount\":1420,\"orientryappamount\":200,\"entryappamount\":1420,"), out);
        assertTrue(out.contains("\"taxamount\":11.32,"), out);
        assertTrue(out.contains("\"triporiamount\":200,\"tripamount\":1420,"), out);
        assertTrue(out.contains("\"amount\":1420,\"approveamount\":1420,"), out);
    }
}
