/*
 * Submits trip reimbursements through OpRun with TripStandardValidator and matches its messages.
 * The messages name the trip and the detail row, each counted from 1, and the expense item by
 * name. The two items differ in attribute, 5 for Hotel and 2 for Flight, and only the Flight rows
 * draw the seat grade and over-description messages.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Travel standards on a trip reimbursement (company parameters tripstandard, tripstandcontype strict, vehiclecontype description): over-standard rows refused or needing a reason, vehicle rows needing a seat grade. */
class TripStandardValidatorTest {
    /**
     * In bill 1, the Hotel row is within standard (isover 0), and the over-standard Flight row has
     * a seat grade and an overdesc. Bill 2 has an over Hotel row, an over Flight row with an empty
     * overdesc, and a within-standard Flight row with an empty mulseatgrade.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"tripstandard": "1", "tripstandcontype": "1", "vehiclecontype": "2"}}],
         "bos_org": [{"id": 100000, "name": "Head"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel", "attribute": "5"}, {"id": 52, "name": "Flight", "attribute": "2"}],
         "er_triparea": [{"id": 81, "name": "Tier 1"}],
         "er_tripreimbursebill": [
          {"id": 1, "billno": "TB1", "billstatus": "A", "company": {"id": 100000},
           "tripentry": [{"entryentity": [
             {"expenseitem": {"id": 51}, "isover": "0", "orientryamount": 300.00, "triparea": {"id": 81}},
             {"expenseitem": {"id": 52}, "isover": "1", "orientryamount": 900.00, "mulseatgrade": "2", "overdesc": "last seat", "triparea": {"id": 81}}]}]},
          {"id": 2, "billno": "TB2", "billstatus": "A", "company": {"id": 100000},
           "tripentry": [{"entryentity": [
             {"expenseitem": {"id": 51}, "isover": "1", "orientryamount": 800.00, "triparea": {"id": 81}},
             {"expenseitem": {"id": 52}, "isover": "1", "orientryamount": 900.00, "mulseatgrade": "2", "overdesc": "", "triparea": {"id": 81}},
             {"expenseitem": {"id": 52}, "isover": "0", "orientryamount": 500.00, "mulseatgrade": "", "triparea": {"id": 81}}]}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreimbursebill", "--op", "submit", "--validator", TripStandardValidator.class.getName(), "--pk", pk);
    }

    @Test
    void rowsWithinStandardOrExplainedAreSubmitted() {
        assertTrue(submit("1").contains("operation submit success"));
    }

    @Test
    void strictlyControlledOverrunsUnexplainedVehicleOverrunsAndMissingSeatGradesAreRefused() {
        String out = submit("2");
        // tripstandcontype is 1, so the over-standard Hotel row is refused outright. The Flight
        // row instead falls under vehiclecontype 2, which asks for a reason.
        assertTrue(out.contains("error 2: 第1段行程，第1行明细Hotel已超标，不允许提交。"), out);
        assertTrue(out.contains("error 2: 第1段行程，第2行明细Flight已超标，请填写超标说明。"), out);
        // The missing seat grade is reported on a row that is within standard, so this check does
        // not depend on isover.
        assertTrue(out.contains("error 2: 第1段行程，第3行明细mulseatgrade不能为空。"), out);
    }
}
