/*
 * Converts plane and train checking bills into one er_checkingpaybill through the convert kind,
 * using the named plugin from this package, --merge and one --pk per bill. The bill helper fills a
 * fixed template, and convert wraps the bills after the shared PEOPLE records to form the records
 * object. Assertions read the added pay bill's JSON and expect a ticket row per bill, plus a
 * service row when the bill has a service fee. They also expect tax to be split out at the bill's
 * rates and links back to the source bill.
 */
package kd.fi.er.business.trip.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Settled checking bills become a checking pay bill: a ticket row and a service-fee row each, linked back to their bill. */
class CheckingBillBOTPCheckingPayTest {

    /**
     * This is a fragment, not a full object: it ends with a comma so that convert can append the
     * entity's bill array right after it. User 1001 sits in org 100000, which the bills also use
     * as settle dept and booker.
     */
    private static final String PEOPLE = """
        "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
        "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
        """;

    /**
     * The totals and ticket arguments are raw key-value fragments spliced in unquoted, so callers
     * must pass valid JSON pairs. The formid repeats the entity name, and billno is PC- followed
     * by the id. The service rate 0.06 and order rate 0.09 are the same for every bill.
     */
    private static String bill(String entity, long id, String status, long paybillid, String totals, String ticket) {
        return ("{\"id\": %d, \"billno\": \"PC-%d\", \"billstatus\": \"%s\", \"isbalance\": \"1\", \"paybillid\": %d, \"formid\": \"%s\", "
            + "\"settledept\": {\"id\": 100000}, \"sourcebookedid\": {\"id\": 1001}, %s, \"servicedeductrate\": 0.06, \"orderdeductrate\": 0.09, "
            + "\"paybillnum\": \"\", \"checkingbillnum\": \"CK-1\", %s}").formatted(id, id, status, paybillid, entity, totals, ticket);
    }

    /**
     * The plugin argument is a simple class name that gets prefixed with this package. Every pk
     * listed is merged into a single target bill.
     */
    private static String convert(Path dir, String entity, String plugin, String bills, String... pks) throws Exception {
        List<String> options = new ArrayList<>(List.of("--from", entity, "--to", "er_checkingpaybill",
            "--plugin", "kd.fi.er.business.trip.botp." + plugin, "--entry", "entryentity", "--merge"));
        for (String pk : pks) {
            options.add("--pk");
            options.add(pk);
        }
        return TripRun.run(dir, "{" + PEOPLE + "\"" + entity + "\": [" + bills + "]}", null, "convert", options.toArray(new String[0]));
    }

    @Test
    void splitsPlaneBillsIntoTicketAndServiceRows(@TempDir Path dir) throws Exception {
        // For 8501 the ticket part is 1106 minus the 106 service fee, which is 1000. Its tax is 90
        // at 0.09, so the net is 910. Its service part is 106 with tax 6 at 0.06, so the net is
        // 100. Bill 8502 has ticketstatus REFOUND and no service fee.
        String out = convert(dir, "er_planecheckingbill", "PlaneCheckingBillBOTPCheckingPay",
            bill("er_planecheckingbill", 8501, "C", 0, "\"totalamount\": 1106.00, \"servicefee\": 106.00, \"serviceamounttax\": 6.00, \"orderamounttax\": 90.00",
                "\"orderstatus\": \"1\", \"ticketstatus\": \"USED\", \"ticketnum\": \"999-123\", \"trainticketnum\": \"\"") + ","
            + bill("er_planecheckingbill", 8502, "C", 0, "\"totalamount\": 500.00, \"servicefee\": 0.00, \"serviceamounttax\": 0.00, \"orderamounttax\": 40.00",
                "\"orderstatus\": \"1\", \"ticketstatus\": \"REFOUND\", \"ticketnum\": \"999-124\", \"trainticketnum\": \"\""), "8501", "8502");
        // Searching starts at the added line, so only the pay bill's own JSON can match.
        String pay = out.substring(out.indexOf("added er_checkingpaybill "));
        assertTrue(pay.contains("\"serviceitem\":\"TICKET\",\"actentryamount\":1000,\"taxrate\":0.09,\"taxamount\":90,\"notaxoriamount\":910,"
            + "\"entry_operationtype\":2,\"checkingbillno\":\"CK-1\",\"travelbill\":true,\"ticketnum\":\"999-123\""), out);
        assertTrue(pay.contains("\"serviceitem\":\"SERVICE\",\"actentryamount\":106,\"taxrate\":0.06,\"taxamount\":6,\"notaxoriamount\":100"), out);
        // the refunded ticket carries no tax and is no travel bill; a bill without service fee has no service row
        assertTrue(pay.contains("\"checkingbillid\":8502,\"checkingbillnum\":\"PC-8502\",\"dept_id\":100000,\"user_id\":1001,\"serviceitem\":\"TICKET\","
            + "\"actentryamount\":500,\"taxrate\":0,\"taxamount\":0,\"notaxoriamount\":500,\"entry_operationtype\":2,\"checkingbillno\":\"CK-1\",\"entryentity_lk\""), out);
        // Bill 8502 has a service fee of 0, so no SERVICE row may follow its bill number.
        assertFalse(pay.contains("\"checkingbillid\":8502,\"checkingbillnum\":\"PC-8502\",\"dept_id\":100000,\"user_id\":1001,\"serviceitem\":\"SERVICE\""), out);
        // The link fields point back to bill 8501 as both the source bill id and the source row
        // id.
        assertTrue(pay.contains("\"entryentity_lk_sbillid\":8501,\"entryentity_lk_sid\":8501"), out);
        assertTrue(pay.contains("\"applier_id\":1001,\"appliercompany_id\":100000,\"applierdept_id\":100000"), out);
    }

    @Test
    void takesTrainTicketNumbersUnlessRefunded(@TempDir Path dir) throws Exception {
        // Both train bills share these totals; only the order status and train ticket number
        // differ.
        String totals = "\"totalamount\": 100.00, \"servicefee\": 0.00, \"serviceamounttax\": 0.00, \"orderamounttax\": 9.00";
        // Bill 8701 has orderstatus 1 and keeps E-1 as its ticketnum with operation type 4. Bill
        // 8702 has orderstatus 3, and E-2 must not appear anywhere in the output.
        String out = convert(dir, "er_traincheckingbill", "TrainCheckingBillBOTPCheckingPay",
            bill("er_traincheckingbill", 8701, "C", 0, totals, "\"orderstatus\": \"1\", \"ticketnum\": \"\", \"trainticketnum\": \"E-1\"") + ","
            + bill("er_traincheckingbill", 8702, "C", 0, totals, "\"orderstatus\": \"3\", \"ticketnum\": \"\", \"trainticketnum\": \"E-2\""), "8701", "8702");
        assertTrue(out.contains("\"entry_operationtype\":4,\"checkingbillno\":\"CK-1\",\"travelbill\":true,\"ticketnum\":\"E-1\""), out);
        assertFalse(out.contains("E-2"), out);
    }

    @Test
    void makesNothingWhenASelectedBillIsAlreadyPaid(@TempDir Path dir) throws Exception {
        String totals = "\"totalamount\": 100.00, \"servicefee\": 0.00, \"serviceamounttax\": 0.00, \"orderamounttax\": 9.00";
        String ticket = "\"orderstatus\": \"1\", \"ticketstatus\": \"USED\", \"ticketnum\": \"999-1\", \"trainticketnum\": \"\"";
        // Bill 8502 carries paybillid 9001, so the merged conversion fails as a whole and no pay
        // bill is added, even for bill 8501, which has 0.
        String out = convert(dir, "er_planecheckingbill", "PlaneCheckingBillBOTPCheckingPay",
            bill("er_planecheckingbill", 8501, "C", 0, totals, ticket) + "," + bill("er_planecheckingbill", 8502, "C", 9001, totals, ticket), "8501", "8502");
        assertTrue(out.contains("conversion er_planecheckingbill -> er_checkingpaybill failed"), out);
        assertFalse(out.contains("added er_checkingpaybill"), out);
    }
}
