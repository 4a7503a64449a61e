package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The trip dialog of a trip request (er_tripentryedit over er_tripreqbill 51, which has one trip
 * Beijing → Shanghai, 1–5 March). The web bill that opens it is not in the repository; the run
 * passes the parameters that bill hands over (isEnable, tripEntryRowIndex -1 = a new trip).
 * The trip area field's control organisation (designer metadata) is declared: "orgprop": "company".
 * er_triparea 801 "North" covers Beijing (701).
 */
class TripEntryEditTest {

    /**
     * Every new-trip run sets destination 701 before the test's own steps. The trip-area check and
     * the "to" of the new row both depend on it.
     */
    private static String newTrip(String... steps) {
        List<String> all = new ArrayList<>(List.of("--value", "to=701"));
        all.addAll(Arrays.asList(steps));
        return trip(-1, all.toArray(new String[0]));
    }

    /** The dialog on trip row `row` (-1: a new trip). */
    private static String trip(int row, String... steps) {
        // tripEntryRowIndex -1 opens a new trip; 0 or above edits that row of request 51.
        // isquerybudget is always passed as false.
        List<String> args = new ArrayList<>(List.of("--parent", "er_tripreqbill=51", "--form", "er_tripentryedit", "--type", "form",
            "--plugin", TripEntryEdit.class.getName(),
            "--control", "travelers=kd.bos.form.field.MulBasedataEdit", "--control", "tirpdate=kd.bos.form.field.DateRangeEdit",
            "--param", "isEnable=true", "--param", "tripEntryRowIndex=" + row, "--param", "isquerybudget=false"));
        args.addAll(Arrays.asList(steps));
        return JobRun.form(records(), args.toArray(new String[0]));
    }

    private static String records() {
        // tripentry.json is read from the classpath beside this class. If it is absent, `in` is
        // null and the read throws NullPointerException, not IOException.
        try (InputStream in = TripEntryEditTest.class.getResourceAsStream("tripentry.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void newTripStartsWhereThePreviousEndedAndOkAddsItToTheRequest() {
        // Only end date and amount are set. Origin and start are copied from the existing trip,
        // which ends at 702.
        String out = newTrip("--value", "enddate=2024-03-08", "--value", "triporiamount=80", "--click", "btnok");
        // prefilled: from = last destination, start = last end date, the applier travels, cost dept/company of the bill
        assertTrue(out.contains("\"from\":{\"id\":702},\"startdate\":\"2024-03-05\""), out);
        assertTrue(out.contains("\"travelers\":[{\"fbasedataid\":{\"id\":1001}}]"), out);
        assertTrue(out.contains("\"entrycostdept\":{\"id\":100000},\"entrycostcompany\":{\"id\":100000}"), out);
        // OK: a second trip row on the request, approved amount = amount, then the dialog returns and closes
        assertTrue(out.contains("{\"seq\":2,\"triporiamount\":80,\"from\":{\"id\":702},"), out);
        assertTrue(out.contains("\"triporiaccappamount\":80,\"to\":{\"id\":701},\"enddate\":\"2024-03-08\""), out);
        // currentTripEntryIndex 1 is the zero-based index of the added second row, and isUpdate
        // false marks it as added.
        assertTrue(out.contains("returned {\"endDate\":1709856000000,\"isOK\":true,\"currentTripEntryIndex\":1,\"isUpdate\":false,"), out);
        assertTrue(out.contains("\nclosed\n"), out);
    }

    @Test
    void tripStartingBeforeThePreviousEndIsRefused() {
        // The start is set one day before the first trip ends. OK is refused, no second row is
        // written and the dialog stays open.
        String out = newTrip("--value", "startdate=2024-03-04", "--value", "enddate=2024-03-08", "--value", "triporiamount=80",
            "--click", "btnok");
        assertTrue(out.contains("error 第2程行程期间不能早于第1程行程期间。"), out);
        assertFalse(out.contains("\"seq\":2"), out);
        assertFalse(out.contains("closed"), out);
    }

    @Test
    void loanTripWithoutAmountIsRefusedUnderAmountControl() {
        // triporiamouctrltype "2" demands an amount above zero. With no amount set, OK gives a tip
        // and the dialog stays open.
        String out = newTrip("--value", "enddate=2024-03-08", "--value", "triporiamouctrltype=2", "--click", "btnok");
        assertTrue(out.contains("tip 行程金额必须大于0。"), out);
        assertFalse(out.contains("closed"), out);
        // without the control type the same trip is taken
        String free = newTrip("--value", "enddate=2024-03-08", "--click", "btnok");
        assertTrue(free.contains("\"isOK\":true"), free);
    }

    @Test
    void approvedAmountIsCappedAtTheAmount() {
        // An approved 90 over an amount of 80 is lowered to 80 without the error message, and OK
        // still completes.
        String out = newTrip("--value", "enddate=2024-03-08", "--value", "triporiamount=80", "--value", "triporiaccappamount=90",
            "--click", "btnok");
        assertTrue(out.contains("\"triporiaccappamount\":80,"), out);
        assertFalse(out.contains("核定金额不允许超过借款金额"), out);
        assertTrue(out.contains("\"isOK\":true"), out);
    }

    @Test
    void destinationBringsItsTripArea() {
        // Area 801 covers 701 only, so destination 702 leaves triparea unset.
        assertTrue(newTrip().contains("\"to\":{\"id\":701},\"triparea\":{\"id\":801}"));
        String shanghai = trip(-1, "--value", "to=702");
        assertFalse(shanghai.contains("triparea"), shanghai);
    }

    @Test
    void editedTripIsWrittenBackToItsRow() {
        // Row 0 is the existing trip. Its from, to and start are kept, and only end date and
        // amount change.
        String out = trip(0, "--value", "enddate=2024-03-04", "--value", "triporiamount=60", "--click", "btnok");
        // the dialog starts from row 1 of the request
        assertTrue(out.contains("\"from\":{\"id\":701},\"entrycostdept\":{\"id\":100000},\"entrycostcompany\":{\"id\":100000},"), out);
        assertTrue(out.contains("\"tripentry\":[{\"seq\":1,\"from\":{\"id\":701},\"to\":{\"id\":702},\"startdate\":\"2024-03-01\","
            + "\"enddate\":\"2024-03-04\",\"triporiamount\":60,"), out);
        assertTrue(out.contains("\"triporiaccappamount\":60,"), out);
        // isUpdate true with index 0 means the row is replaced in place, so no seq 2 appears.
        assertTrue(out.contains("returned {\"endDate\":1709510400000,\"isOK\":true,\"isUpdate\":true,\"currentTripEntryIndex\":0,"), out);
        assertFalse(out.contains("\"seq\":2"), out);
    }
}
