/*
 * Tests manual repayment of paid loans through ErLoanBillManualRepay, and its undo through
 * ErLoanBillManualRepayRollback. Both run as save-type operations on er_dailyloanbill. Repayment
 * books the approved amount less what was reimbursed as returned, zeroes the header and row
 * balances, sets ismanualrepay and closes the bill as I. Rollback accepts only bills flagged
 * ismanualrepay and moves the returned amount back into the balance with status G. The _links
 * entries supply downstream bills: a linked reimbursement in status B blocks repayment, while a
 * linked cas_paybill does not.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Manual repayment of a paid loan (what was not reimbursed counts as repaid) and its rollback. */
class ErLoanBillManualRepayTest {
    /**
     * Loan 1 is approved at 1000 with 300 reimbursed and a balance of 700. Loan 2 has nothing
     * reimbursed. Loan 3 is only in status E. Loan 4 is paid but has reimbursement 11, in status
     * B, downstream. Loan 5 is already manually repaid, with 700 returned.
     */
    private static final String RECORDS = """
        {"er_dailyloanbill": [
          {"id": 1, "billno": "J1", "billstatus": "G", "approveamount": 1000.00, "appliedreimburseamount": 300.00, "returnedamount": 0, "balanceamount": 700.00, "ismanualrepay": false,
           "expenseentryentity": [{"expeapproveamount": 1000.00, "expeapprovecurramount": 1000.00, "expehasreimamount": 300.00, "expeorihasreimamount": 300.00,
             "expebalanceamount": 700.00, "orgiexpebalanceamount": 700.00, "experepayamount": 0, "expeorirepayamount": 0}]},
          {"id": 2, "billno": "J2", "billstatus": "G", "approveamount": 500.00, "appliedreimburseamount": 0, "returnedamount": 0, "balanceamount": 500.00, "ismanualrepay": false,
           "expenseentryentity": [{"expeapproveamount": 500.00, "expeapprovecurramount": 500.00, "expehasreimamount": 0, "expeorihasreimamount": 0,
             "expebalanceamount": 500.00, "orgiexpebalanceamount": 500.00, "experepayamount": 0, "expeorirepayamount": 0}]},
          {"id": 3, "billno": "J3", "billstatus": "E", "approveamount": 500.00, "appliedreimburseamount": 0, "returnedamount": 0, "expenseentryentity": []},
          {"id": 4, "billno": "J4", "billstatus": "G", "approveamount": 500.00, "appliedreimburseamount": 0, "returnedamount": 0, "expenseentryentity": []},
          {"id": 5, "billno": "J5", "billstatus": "I", "ismanualrepay": true, "approveamount": 1000.00, "returnedamount": 700.00, "balanceamount": 0,
           "expenseentryentity": [{"experepayamount": 700.00, "expeorirepayamount": 700.00, "expebalanceamount": 0, "orgiexpebalanceamount": 0}]}],
         "er_dailyreimbursebill": [{"id": 11, "billno": "R11", "billstatus": "B"}],
         "cas_paybill": [{"id": 21, "billno": "FK21", "billstatus": "B"}],
         "_links": [{"from": "er_dailyloanbill", "fromId": 4, "to": "er_dailyreimbursebill", "toId": 11},
                    {"from": "er_dailyloanbill", "fromId": 2, "to": "cas_paybill", "toId": 21}]}
        """;

    private static String repay(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyloanbill", "--op", "manualrepay", "--optype", "manualrepay=save",
            "--plugin", ErLoanBillManualRepay.class.getName(), "--pk", pk);
    }

    private static String rollback(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyloanbill", "--op", "cancelrepay", "--optype", "cancelrepay=save",
            "--plugin", ErLoanBillManualRepayRollback.class.getName(), "--pk", pk);
    }

    @Test
    void whatWasNotReimbursedIsRepaidAndTheLoanCloses() {
        // approved 1000, reimbursed 300 → repaid 700
        String out = repay("1");
        // 1000 − 300 = 700 goes into returnedamount, experepayamount and the original-currency
        // field beside it. balanceamount and both row balances drop from 700 to 0.
        assertTrue(out.contains("changed er_dailyloanbill 1 {\"billstatus\":\"I\",\"returnedamount\":700,\"balanceamount\":0,\"ismanualrepay\":true"), out);
        assertTrue(out.contains("\"expebalanceamount\":0,\"orgiexpebalanceamount\":0,\"experepayamount\":700,\"expeorirepayamount\":700"), out);
    }

    @Test
    void theRowsKeepWhatWasReimbursed() {
        String out = repay("1");
        // The reimbursed 300 stays on the row in both currencies, so the repaid part is not taken
        // out of it.
        assertTrue(out.contains("\"expehasreimamount\":300,\"expeorihasreimamount\":300,"), out);
    }

    @Test
    void withNothingReimbursedTheWholeLoanIsRepaidAndPayBillsDoNotBlock() {
        // Pay bill 21, in status B, is linked downstream of loan 2, yet the full 500 is still
        // repaid and the loan closes.
        String out = repay("2");
        assertTrue(out.contains("changed er_dailyloanbill 2 {\"billstatus\":\"I\",\"returnedamount\":500,\"balanceamount\":0"), out);
        assertTrue(out.contains("\"experepayamount\":500,\"expeorirepayamount\":500"), out);
    }

    @Test
    void unpaidLoansAndLoansWithBillsUnderwayAreRefused() {
        // Loan 3 is in status E, not G, so it is refused as not yet paid.
        assertTrue(repay("3").contains("error 3: 非已付款状态单据, 无需手动还款。"));
        // Loan 4 is refused because reimbursement 11 is still underway downstream.
        assertTrue(repay("4").contains("error 4: 下游存在在途单据, 无法手动还款。"));
    }

    @Test
    void rollbackPutsTheRepaidAmountBackAsBalanceOnlyForManualRepayments() {
        String out = rollback("5");
        // Rolling back loan 5 reverses its repayment: returnedamount goes from 700 to 0, the
        // header and row balances go from 0 to 700, ismanualrepay becomes false and the status
        // returns to G.
        assertTrue(out.contains("changed er_dailyloanbill 5 {\"billstatus\":\"G\",\"ismanualrepay\":false,\"returnedamount\":0,\"balanceamount\":700"), out);
        assertTrue(out.contains("\"experepayamount\":0,\"expeorirepayamount\":0,\"expebalanceamount\":700,\"orgiexpebalanceamount\":700"), out);
        // Loan 2 carries ismanualrepay false in RECORDS, so rollback refuses it.
        assertTrue(rollback("2").contains("error 2: 不是手动还款的单据，无需取消还款。"));
    }
}
