/*
 * Runs three validators against one in-memory record set and checks each outcome by bill primary
 * key. The first test unaudits checking bills; the other two submit the trip reimbursements, once
 * per validator. run picks the entity, operation and validator, so the same trip bills 11 to 13
 * are judged by both trip validators. Company 100000 requires a trip request, while company 100001
 * carries reimdateselectrange 1 instead, and bill 13 belongs to it.
 */
package kd.fi.er.validator.trip.checking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Checking and trip reimbursement checks: unaudit only of an audited checking bill whose invoices weren't pushed
 * (CheckingBillUnAuditValidator); no trip detail ending in the future (TripDateSubmitValidator); a trip request
 * behind the reimbursement where the company needs one (TripReimburseBillRelValidator).
 */
class TripCheckingValidatorsTest {
    /**
     * Checking bills reach their invoices through er_invoicesettle_rel: settle 1 links invoice 21
     * (status 5) and settle 2 links invoice 22 (status 2). Bill 3 has no link and is not audited.
     * Each trip row ends either in the past or in 2999, which is after any run date.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"needtripreq": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100001, "params": {"reimdateselectrange": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Any dates"}],
         "er_invoiceorderbill": [{"id": 21, "invoicestatus": "5"}, {"id": 22, "invoicestatus": "2"}],
         "er_invoicesettle_rel": [{"id": 31, "settleid": 1, "invoiceid": 21}, {"id": 32, "settleid": 2, "invoiceid": 22}],
         "er_checkingbill": [{"id": 1, "billno": "DZ1", "billstatus": "C"}, {"id": 2, "billno": "DZ2", "billstatus": "C"}, {"id": 3, "billno": "DZ3", "billstatus": "A"}],
         "er_mealcheckingbill": [{"id": 4, "billno": "MC4", "billstatus": "A"}],
         "er_tripreimbursebill": [
          {"id": 11, "billno": "TB11", "billstatus": "A", "company": {"id": 100000}, "writeoffapply": [], "clearloanentry": [{"srcbilltype": "er_tripreqbill"}],
           "tripentry": [{"entryentity": [{"trip2enddate": "2024-03-03", "orientryamount": 300.00}, {"trip2enddate": "2999-01-01", "orientryamount": 100.00, "settlementtype": "2"}]}]},
          {"id": 12, "billno": "TB12", "billstatus": "A", "company": {"id": 100000}, "writeoffapply": [], "clearloanentry": [{"srcbilltype": "er_dailyloanbill"}],
           "tripentry": [{"entryentity": []}, {"entryentity": [{"trip2enddate": "2024-03-03", "orientryamount": 300.00}, {"trip2enddate": "2999-01-01", "orientryamount": 100.00}]}]},
          {"id": 13, "billno": "TB13", "billstatus": "A", "company": {"id": 100001}, "writeoffapply": [], "clearloanentry": [],
           "tripentry": [{"entryentity": [{"trip2enddate": "2999-01-01", "orientryamount": 100.00}]}]}]}
        """;

    /**
     * Runs one operation on one record of the given entity with only the given validator and
     * returns the output text.
     */
    private static String run(String entity, String op, Class<?> validator, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", op, "--validator", validator.getName(), "--pk", pk);
    }

    @Test
    void anAuditedCheckingBillWithUnpushedInvoicesIsUnauditedOthersAreNotExceptMealBills() {
        // Bill 1 is audited (C) and its invoice 21 has status 5, so unaudit goes through.
        assertTrue(run("er_checkingbill", "unaudit", CheckingBillUnAuditValidator.class, "1").contains("operation unaudit success"));
        String msg = "只有开票状态为未推送或开票失败，且审核状态为已审核时，才可进行反审核操作。";
        // Bill 2 is audited too, but its invoice 22 has status 2, so it is refused with the
        // message above.
        assertTrue(run("er_checkingbill", "unaudit", CheckingBillUnAuditValidator.class, "2").contains("error 2: " + msg));
        // Bill 3 is still status A, so it fails the audited condition of the same message.
        assertTrue(run("er_checkingbill", "unaudit", CheckingBillUnAuditValidator.class, "3").contains("error 3: " + msg));
        // Meal checking bill 4 passes even though it is status A.
        assertTrue(run("er_mealcheckingbill", "unaudit", CheckingBillUnAuditValidator.class, "4").contains("operation unaudit success"));
    }

    @Test
    void futureTripEndsAreRefusedUnlessSettledMonthlyOrAllowedByTheCompany() {
        // Bill 11's future row carries settlementtype 2, and the bill passes.
        assertTrue(run("er_tripreimbursebill", "submit", TripDateSubmitValidator.class, "11").contains("operation submit success"));
        // Bill 12's first trip has no rows, but the error still counts it, so the future row is
        // reported as trip 2, row 2, both numbered from 1.
        assertTrue(run("er_tripreimbursebill", "submit", TripDateSubmitValidator.class, "12").contains("error 12: 第2个行程，差旅明细第2行程结束日期超过当前日期。"));
        // Bill 13 has a future end date but belongs to company 100001, whose reimdateselectrange
        // is 1.
        assertTrue(run("er_tripreimbursebill", "submit", TripDateSubmitValidator.class, "13").contains("operation submit success"));
    }

    @Test
    void aReimbursementMustComeFromATripRequestWhereTheCompanyNeedsIt() {
        // Bill 11 clears against a row whose source is er_tripreqbill.
        assertTrue(run("er_tripreimbursebill", "submit", TripReimburseBillRelValidator.class, "11").contains("operation submit success"));
        // Bill 12 clears only against er_dailyloanbill, and its company 100000 has needtripreq 1.
        assertTrue(run("er_tripreimbursebill", "submit", TripReimburseBillRelValidator.class, "12").contains("error 12: 请关联出差申请后再提交。"));
        // Bill 13 has no clearing rows at all, yet it passes, since company 100001 sets no
        // needtripreq.
        assertTrue(run("er_tripreimbursebill", "submit", TripReimburseBillRelValidator.class, "13").contains("operation submit success"));
    }
}
