/*
 * Runs TripReimburseBillEditNew on the grid-layout trip reimbursement bill 62, with the first trip
 * selected, and checks how its expense lines react to edits. RECORDS has one trip holding a hotel
 * line from 1 to 3 March with daycount 2 and Li Lei as the only traveller. run puts the fixed
 * options first and then the test's steps. The tests cover the airport fee field, the day count, a
 * second trip, the traveller count and new lines.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The grid layout of the trip reimbursement: expense lines under a trip (one hotel line, 1–3 March, Li Lei). */
class TripReimburseBillEditNewTest {

    /**
     * _fields declares the kinds of the nested entry fields; the expense item attributes are 2 for
     * the air ticket and 5 for the hotel.
     */
    private static final String RECORDS = """
        {"_fields": {"er_tripreimbill_grid": {"tripentry.entryentity.trip2travelers": "mulbasedata:bos_user",
           "tripentry.entryentity.expenseitem": "basedata:er_tripexpenseitem", "tripentry.entryentity.entrycurrency": "basedata:bd_currency",
           "tripentry.entryentity.daycount": "int", "tripentry.entryentity.trip2travelerscount": "int",
           "tripentry.entryentity.trip2startdate": "date", "tripentry.entryentity.trip2enddate": "date", "applier": "basedata:bos_user"}},
         "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Meimei"}],
         "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "amtprecision": 2}],
         "er_tripexpenseitem": [{"id": 731, "number": "PLANE", "name": "Air ticket", "attribute": "2"},
                                {"id": 732, "number": "HOTEL", "name": "Hotel", "attribute": "5"}],
         "er_tripreimbill_grid": [{"id": 62, "billno": "TRB-62", "billstatus": "A", "billkind": "1", "company": {"id": 100000},
           "org": {"id": 100000}, "currency": {"id": 1}, "applier": {"id": 1001},
           "tripentry": [{"entryentity": [{"expenseitem": {"id": 732}, "trip2startdate": "2024-03-01", "trip2enddate": "2024-03-03",
             "daycount": 2, "trip2travelers": [{"fbasedataid": {"id": 1001}}], "trip2travelerscount": 1}]}]}]}
        """;

    private static String run(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_tripreimbill_grid", "--pk", "62",
            "--plugin", TripReimburseBillEditNew.class.getName(),
            "--control", "trip2travelers=kd.bos.form.field.MulBasedataEdit", "--control", "trip2tripdate=kd.bos.form.field.DateRangeEdit",
            "--select", "tripentry:0"));
        args.addAll(Arrays.asList(steps));
        return JobRun.form(RECORDS, args.toArray(new String[0]));
    }

    @Test
    void airTicketShowsTheAirportFee() {
        String out = run("--value", "expenseitem@0=731");
        // The fee field is hidden first and then shown again once item 731 is chosen.
        assertTrue(out.contains("  visible false airportconstructionfee\n  visible true airportconstructionfee\n"), out);
    }

    @Test
    void newEndDateRecountsTheDays() {
        String out = run("--value", "trip2enddate@0=2024-03-05");
        // Start 1 March to end 5 March gives 4 days, the same difference that gives the stored 2
        // for 1 to 3 March.
        assertTrue(out.contains("\"trip2enddate\":\"2024-03-05\",\"daycount\":4,"), out);
    }

    @Test
    void aLineOfTheSecondTripKeepsItsOwnDaysAndCurrency() {
        // Appends a second trip with one hotel line from 5 to 6 March, daycount 1, with no
        // currency or travellers. The replace relies on the exact spacing of RECORDS.
        String records = RECORDS.replace("\"trip2travelerscount\": 1}]}]", "\"trip2travelerscount\": 1}]}, {\"entryentity\": [{\"expenseitem\": {\"id\": 732},"
            + " \"trip2startdate\": \"2024-03-05\", \"trip2enddate\": \"2024-03-06\", \"daycount\": 1}]}]");
        // With tripentry:1 selected, "@0" is the first line of the second trip; then a new expense
        // line is added there.
        String[] args = {"--form", "er_tripreimbill_grid", "--pk", "62", "--plugin", TripReimburseBillEditNew.class.getName(),
            "--control", "trip2tripdate=kd.bos.form.field.DateRangeEdit", "--select", "tripentry:1", "--value", "trip2enddate@0=2024-03-08", "--optype", "newentry=newentry:entryentity", "--op", "newentry"};
        String out = JobRun.form(records, args);
        // The first trip's line keeps 3 March and 2 days.
        assertTrue(out.contains("\"trip2enddate\":\"2024-03-03\",\"daycount\":2,"), out);
        // 5 to 8 March on the second trip gives 3 days.
        assertTrue(out.contains("\"trip2enddate\":\"2024-03-08\",\"daycount\":3,"), out);
        // The second trip's new line, seq 2, gets the bill's currency 1.
        assertTrue(out.contains("{\"seq\":2,\"entrycurrency\":{\"id\":1}"), out);
    }

    @Test
    void travellersAreCountedAndCannotBeEmptied() {
        // Two travellers set the count to 2.
        String two = run("--value", "trip2travelers@0=[1001,1002]");
        assertTrue(two.contains("\"trip2travelers\":[{\"fbasedataid\":{\"id\":1001}},{\"fbasedataid\":{\"id\":1002}}],\"trip2travelerscount\":2"), two);
        // An empty list is refused: the line goes back to Li Lei with a count of 1.
        String none = run("--value", "trip2travelers@0=[]");
        assertTrue(none.contains("\"trip2travelers\":[{\"fbasedataid\":{\"id\":1001}}],\"trip2travelerscount\":1"), none);
    }

    @Test
    void newExpenseLineTakesTheBillCurrencyAndTheApplier() {
        // The new line is seq 2 and gets currency 1 and the applier 1001 as its only traveller,
        // counted as 1.
        String out = run("--optype", "newentry=newentry:entryentity", "--op", "newentry");
        assertTrue(out.contains("{\"seq\":2,\"entrycurrency\":{\"id\":1},\"trip2travelers\":[{\"fbasedataid\":{\"id\":1001}}],"
            + "\"trip2travelerscount\":1}"), out);
    }
}
