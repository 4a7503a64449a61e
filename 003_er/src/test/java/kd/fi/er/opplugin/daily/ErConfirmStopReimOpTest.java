/*
 * Drives the confirmstopreim operation with ErConfirmStopReimOp on reimbursement, apply-pay and
 * prepayment bills that are all in status E. The tests pin which final status a stopped bill gets.
 * They also pin which amount mismatches block the stop: approved below paid, payee rows not adding
 * up to the approved amount, and a single payee row whose approved amount is below what that row
 * has paid.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Stopping a bill at its approved amount: paid in full → paid (G), nothing paid → ended (I). */
class ErConfirmStopReimOpTest {
    /**
     * Bill 2 is paid 100 of 100, with rows 60 + 40 = 100, so it becomes G. Bill 1 is all zero, so
     * it becomes I. Bill 3 is approved at 80 but paid 100. Bill 4's rows total 90 against 100
     * approved. Bill 5 passes on its totals, but row 2 is approved at 40 and has paid 45. Bill 6
     * has paid 120 against 100 approved.
     */
    private static final String RECORDS = """
        {"er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "E", "payamount": 0, "notpayamount": 0, "approveamount": 0, "accountentry": [{"receiveamount": 0}]},
          {"id": 2, "billno": "R2", "billstatus": "E", "payamount": 100.00, "notpayamount": 0, "approveamount": 100.00,
           "accountentry": [{"receiveamount": 60.00}, {"receiveamount": 40.00}]},
          {"id": 3, "billno": "R3", "billstatus": "E", "payamount": 100.00, "notpayamount": 50, "approveamount": 80.00, "accountentry": [{"receiveamount": 80.00}]},
          {"id": 4, "billno": "R4", "billstatus": "E", "payamount": 0, "notpayamount": 100, "approveamount": 100.00, "accountentry": [{"receiveamount": 90.00}]}],
         "er_applypaybill": [
          {"id": 5, "billno": "F5", "billstatus": "E", "payamount": 50.00, "notpayamount": 0, "approveamount": 100.00,
           "accountentry": [{"accapprovecurramount": 60.00, "accpayedamount": 20.00}, {"accapprovecurramount": 40.00, "accpayedamount": 45.00}]},
          {"id": 6, "billno": "F6", "billstatus": "E", "payamount": 120.00, "notpayamount": 0, "approveamount": 100.00, "accountentry": []}],
         "er_prepaybill": [{"id": 7, "billno": "Y7", "billstatus": "E", "payamount": 80.00, "notpayamount": 0, "approveamount": 80.00,
           "accountentry": [{"receiveamount": 80.00}], "expenseentryentity": [{"expeapprovecurramount": 80.00, "expnonpayamount": 0}]}]}
        """;

    private static String stop(String entity, String pk) {
        // The --optype argument tells the runner that confirmstopreim is a save-type operation.
        return OpRun.op(RECORDS, "--entity", entity, "--op", "confirmstopreim", "--optype", "confirmstopreim=save",
            "--plugin", ErConfirmStopReimOp.class.getName(), "--pk", pk);
    }

    @Test
    void aBillPaidInFullIsPaidAndOneWithNothingPaidEnds() {
        assertTrue(stop("er_dailyreimbursebill", "2").contains("changed er_dailyreimbursebill 2 {\"billstatus\":\"G\"}"));
        assertTrue(stop("er_dailyreimbursebill", "1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"I\"}"));
    }

    @Test
    void aStoppedPrepaymentHasItsApprovedAmountLeftUnpaidAgain() {
        String out = stop("er_prepaybill", "7");
        // Prepayment 7 has paid 80 of 80 and becomes G. Its expense row's expnonpayamount goes
        // from 0 to the approved 80.
        assertTrue(out.contains("changed er_prepaybill 7 {\"billstatus\":\"G\",\"expenseentryentity\":[{\"seq\":1,\"expeapprovecurramount\":80,\"expnonpayamount\":80"), out);
    }

    @Test
    void approvedBelowPaidAndPayeeRowsNotMakingTheApprovedAmountAreRefused() {
        // Bills 3 and 6 fail the operation as a whole, while bills 4 and 5 produce per-bill "error
        // <pk>" lines, so the asserted text has two shapes.
        assertTrue(stop("er_dailyreimbursebill", "3").contains("operation confirmstopreim failed: 核定金额不允许小于已付金额。"));
        assertTrue(stop("er_dailyreimbursebill", "4").contains("error 4: 收款信息分录累计金额不等于付现金额。"));
        assertTrue(stop("er_applypaybill", "5").contains("error 5: \"收款信息分录\"第2行核定金额不允许小于已付金额。"));
        assertTrue(stop("er_applypaybill", "6").contains("operation confirmstopreim failed: 本次核定付款金额不允许小于已付金额。"));
    }
}
