/*
 * Runs the manual repay plugin and its rollback plugin on trip loan requests. Repaying a paid
 * request moves the unused balance into the returned amount, both on the bill and on each trip
 * row, and zeroes the balances. Rollback reverses a manual repayment. Each plugin has its own
 * refusals: unpaid bills or bills with downstream bills in progress for repay, and bills never
 * manually repaid for rollback.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Manual repayment of a paid trip loan (trip request) and its rollback. */
class ErTripReqLoanBillManualRepayOpTest {
    /**
     * Bill 1 is paid (status G) with 1000 approved, 300 used and 700 left. Bill 2 has its full 500
     * left. Bill 3 is in status C. Bill 4 is paid but linked to reimbursement 11, which is in
     * status D. Bill 5 was manually repaid 700.
     */
    private static final String RECORDS = """
        {"er_tripreqbill": [
          {"id": 1, "billno": "T1", "billstatus": "G", "approveamount": 1000.00, "usedamount": 300.00, "returnedamount": 0, "balanceamount": 700.00, "ismanualrepay": false,
           "tripentry": [{"triporiaccappamount": 1000.00, "tripaccappamount": 1000.00, "accusedamount": 300.00, "oriaccusedamount": 300.00, "accbalanceamount": 700.00, "oriaccbalanceamount": 700.00}]},
          {"id": 2, "billno": "T2", "billstatus": "G", "approveamount": 500.00, "usedamount": 0, "returnedamount": 0, "balanceamount": 500.00,
           "tripentry": [{"triporiaccappamount": 500.00, "tripaccappamount": 500.00, "accusedamount": 0, "oriaccusedamount": 0, "accbalanceamount": 500.00, "oriaccbalanceamount": 500.00}]},
          {"id": 3, "billno": "T3", "billstatus": "C", "approveamount": 500.00, "usedamount": 0, "returnedamount": 0, "tripentry": []},
          {"id": 4, "billno": "T4", "billstatus": "G", "approveamount": 500.00, "usedamount": 0, "returnedamount": 0, "tripentry": []},
          {"id": 5, "billno": "T5", "billstatus": "I", "ismanualrepay": true, "approveamount": 1000.00, "returnedamount": 700.00, "balanceamount": 0,
           "tripentry": [{"experepayamount": 700.00, "expeorirepayamount": 700.00, "accbalanceamount": 0, "oriaccbalanceamount": 0}]}],
         "er_tripreimbursebill": [{"id": 11, "billno": "TB11", "billstatus": "D"}],
         "_links": [{"from": "er_tripreqbill", "fromId": 4, "to": "er_tripreimbursebill", "toId": 11}]}
        """;

    /**
     * The operation name is mapped to the save type through "--optype", and the plugin class is
     * chosen by the caller.
     */
    private static String run(String op, Class<?> plugin, String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreqbill", "--op", op, "--optype", op + "=save", "--plugin", plugin.getName(), "--pk", pk);
    }

    @Test
    void whatWasNotReimbursedIsRepaidRowByRow() {
        String out = run("manualrepay", ErTripReqLoanBillManualRepayOp.class, "1");
        assertTrue(out.contains("changed er_tripreqbill 1 {\"billstatus\":\"I\",\"returnedamount\":700,\"balanceamount\":0,\"ismanualrepay\":true"), out);
        // The row's balances drop from 700 to 0, and the same 700 is written as the row's repay
        // amounts.
        assertTrue(out.contains("\"accbalanceamount\":0,\"oriaccbalanceamount\":0,"), out);
        assertTrue(out.contains("\"expeorirepayamount\":700,\"experepayamount\":700}"), out);
        // Bill 2 used nothing, so all 500 approved is returned.
        out = run("manualrepay", ErTripReqLoanBillManualRepayOp.class, "2");
        assertTrue(out.contains("\"returnedamount\":500,\"balanceamount\":0"), out);
        assertTrue(out.contains("\"expeorirepayamount\":500,\"experepayamount\":500}"), out);
    }

    @Test
    void unpaidRequestsAndRequestsWithBillsUnderwayAreRefused() {
        // Bill 3 is refused because its status is C, not paid.
        assertTrue(run("manualrepay", ErTripReqLoanBillManualRepayOp.class, "3").contains("error 3: 非已付款状态单据, 无需手动还款。"));
        // Bill 4 is refused because its linked reimbursement is still in progress.
        assertTrue(run("manualrepay", ErTripReqLoanBillManualRepayOp.class, "4").contains("error 4: 下游存在在途单据, 无法手动还款。"));
    }

    @Test
    void rollbackPutsTheRepaidAmountBackAsBalanceOnlyForManualRepayments() {
        // Bill 5 goes back to status G, and its returned 700 becomes balance again.
        String out = run("cancelrepay", ErTripReqLoanBillManualRepayRollbackOp.class, "5");
        assertTrue(out.contains("changed er_tripreqbill 5 {\"billstatus\":\"G\",\"ismanualrepay\":false,\"returnedamount\":0,\"balanceamount\":700"), out);
        // The row's repay amounts are cleared, and its balances regain the 700.
        assertTrue(out.contains("\"experepayamount\":0,\"expeorirepayamount\":0,\"accbalanceamount\":700,\"oriaccbalanceamount\":700"), out);
        // Bill 2 has no manual repay flag, so the rollback refuses it.
        assertTrue(run("cancelrepay", ErTripReqLoanBillManualRepayRollbackOp.class, "2").contains("error 2: 不是手动还款的单据, 无需取消还款。"));
    }
}
