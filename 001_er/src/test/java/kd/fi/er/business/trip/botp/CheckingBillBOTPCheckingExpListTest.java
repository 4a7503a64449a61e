/*
 * Converts two vehicle checking bills into one er_checking_exp_list by running the convert kind
 * with --merge and both primary keys, then searches the added record's JSON. Both bills belong to
 * department 100010 and company 100000. User 1001 is marked isincharge 1 in that department and
 * user 1002 is not, which decides who the list is addressed to. The pushed flag on the second bill
 * switches between a successful merge and a refused conversion.
 */
package kd.fi.er.business.trip.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Checking bills merge into one corporate expense list: totalled, vehicle types named, addressed to the department's heads. */
class CheckingBillBOTPCheckingExpListTest {

    /**
     * The pushed argument is formatted into pushcheckingexplist of VC-2 only, while VC-1 always
     * carries 0. No outside-server answers are given.
     */
    private static String convert(Path dir, String pushed) throws Exception {
        return TripRun.run(dir, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}, {"id": 100010, "number": "1010", "name": "Sales"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "enable": "1", "entryentity": [{"dpt": {"id": 100010}, "isincharge": "1"}]},
                          {"id": 1002, "number": "u1002", "name": "Han Mei", "enable": "1", "entryentity": [{"dpt": {"id": 100010}, "isincharge": "0"}]}],
             "er_vehiclecheckingbill": [
               {"id": 8601, "billno": "VC-1", "billstatus": "C", "pushcheckingexplist": "0", "period": "2024.03", "ordernum": "C-100", "vehicletype": "1",
                "totalamount": 53.50, "settledept": {"id": 100010}, "settlemain": {"id": 100000}},
               {"id": 8602, "billno": "VC-2", "billstatus": "C", "pushcheckingexplist": "%s", "period": "2024.03", "ordernum": "C-101", "vehicletype": "2",
                "totalamount": 20.00, "settledept": {"id": 100010}, "settlemain": {"id": 100000}}]}
            """.formatted(pushed), null, "convert", "--from", "er_vehiclecheckingbill", "--to", "er_checking_exp_list",
            "--plugin", CheckingBillBOTPCheckingExpList.class.getName(), "--entry", "entryentity", "--merge", "--pk", "8601", "--pk", "8602");
    }

    @Test
    void mergesTheCheckingBillsIntoOneList(@TempDir Path dir) throws Exception {
        String out = convert(dir, "0");
        // Only the text from the added line onward is searched, so earlier log lines cannot
        // satisfy the assertions.
        String list = out.substring(out.indexOf("added er_checking_exp_list "));
        // The checking total 73.5 is 53.50 plus 20.00. Vehicle type codes 1 and 2 come out as
        // their Chinese names, and the dotted year.month period becomes the first day of that
        // month.
        for (String part : new String[] {"\"period\":\"2024-03-01\"", "\"ordernum\":\"C-100\",\"vehicletype\":\"公务车\"", "\"ordernum\":\"C-101\",\"vehicletype\":\"日租车\"",
            "\"checkingtotalamount\":73.5", "\"costdept_id\":100010", "\"costcompany_id\":100000", "\"needsend\":\"0\"", "\"user\":[{\"seq\":1,\"fbasedataid_id\":1001,"}) {
            assertTrue(list.contains(part), out);
        }
        // User 1002 works in the same department but is not its head, so it must not be a
        // recipient.
        assertFalse(list.contains("\"fbasedataid_id\":1002"), out);
    }

    @Test
    void makesNothingWhenABillWasAlreadyListed(@TempDir Path dir) throws Exception {
        // A bill whose flag is 1 makes the whole merged conversion fail, so VC-1 gets no list
        // either.
        String out = convert(dir, "1");
        assertTrue(out.contains("conversion er_vehiclecheckingbill -> er_checking_exp_list failed"), out);
        assertFalse(out.contains("added er_checking_exp_list"), out);
    }
}
