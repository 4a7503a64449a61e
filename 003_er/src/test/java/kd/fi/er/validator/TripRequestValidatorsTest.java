/*
 * Runs two validators on trip requests through one helper that takes the op name and the validator
 * class. The close check looks at reimbursements whose sourcebillid is the request. The date check
 * walks a request's tripentry rows in order and compares each start with the end of the trip
 * before it.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Trip request checks: closing is refused while a live reimbursement of it exists (TripRequestCloseBillValidator);
 * each trip starts no earlier than the previous one ends, unless the request is for travellers (TripRequestDateValidator).
 */
class TripRequestValidatorsTest {
    /**
     * Request 1's only reimbursement is submitted (B) with 100.00 still to pay. Request 2 has one
     * in E with encashamount 0 and one void in H. In request 3, the second trip starts 2024-03-04,
     * before the first ends on 2024-03-05. Its third trip starts on the day the second ends.
     */
    private static final String RECORDS = """
        {"er_tripreqbill": [
          {"id": 1, "billno": "TR1", "billstatus": "E", "formid": "er_tripreqbill"},
          {"id": 2, "billno": "TR2", "billstatus": "E", "formid": "er_tripreqbill"},
          {"id": 3, "billno": "TR3", "billstatus": "A", "istravelers": false,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-05"}, {"startdate": "2024-03-04", "enddate": "2024-03-06"}, {"startdate": "2024-03-06", "enddate": "2024-03-08"}]},
          {"id": 4, "billno": "TR4", "billstatus": "A", "istravelers": true,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-05"}, {"startdate": "2024-03-04", "enddate": "2024-03-06"}]}],
         "er_tripreimbursebill": [
          {"id": 11, "billno": "TB11", "billstatus": "B", "sourcebillid": 1, "encashamount": 100.00},
          {"id": 12, "billno": "TB12", "billstatus": "E", "sourcebillid": 2, "encashamount": 0},
          {"id": 13, "billno": "TB13", "billstatus": "H", "sourcebillid": 2, "encashamount": 50.00}]}
        """;

    /**
     * Returns the full output so that a test can check for the presence and absence of messages.
     */
    private static String run(String op, Class<?> validator, String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreqbill", "--op", op, "--validator", validator.getName(), "--pk", pk);
    }

    @Test
    void aRequestWhoseReimbursementsArePaidOutOrVoidClosesAndOneWithALiveReimbursementDoesNot() {
        assertTrue(run("closebill", TripRequestCloseBillValidator.class, "2").contains("operation closebill success"));
        // Only request 1 has a reimbursement in B. The reimbursements of request 2 are both either
        // fully paid out with encashamount 0 or void, so it closes.
        assertTrue(run("closebill", TripRequestCloseBillValidator.class, "1").contains("error 1: 关闭失败，已存在下游单据。"));
    }

    @Test
    void overlappingTripsAreRefusedExceptOnTravellersRequests() {
        String out = run("submit", TripRequestDateValidator.class, "3");
        assertTrue(out.contains("error 3: 第2程行程期间不能早于第1程行程期间。"), out);
        // The third trip starts on the same date the second ends, and it is not reported. So an
        // equal date counts as not earlier.
        assertTrue(!out.contains("第3程"), out);
        // Request 4 has the same overlap as request 3, but istravelers is true, so it is
        // submitted.
        assertTrue(run("submit", TripRequestDateValidator.class, "4").contains("changed er_tripreqbill 4 {\"billstatus\":\"B\"}"));
    }
}
