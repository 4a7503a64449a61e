/*
 * Runs the redoffset operation on public reimbursement bills with RedOffsetOp. It checks one
 * passing bill and three refusals, each built to break exactly one rule.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Red offset of a public reimbursement: not more than the bill's own rows, approved within claimed, paid = payee rows. */
class RedOffsetOpTest {
    /**
     * P1 has a red row of -120 against ordinary rows totalling 150, approved equal to claimed, and
     * paid 30 equal to payee rows of 30. P2's red row of -200 exceeds its ordinary 150, P3
     * approves 150 against 140 claimed, and P4 pays 30 against payee rows of 20.
     */
    private static final String RECORDS = """
        {"er_publicreimbursebill": [
          {"id": 1, "billno": "P1", "billstatus": "C", "payamount": 30.00, "accountentry": [{"receiveamount": 30.00}], "expenseentryentity": [
            {"expisredoffset": false, "expeapprovecurramount": 100.00, "expeapproveamount": 100.00, "expenseamount": 100.00},
            {"expisredoffset": false, "expeapprovecurramount": 50.00, "expeapproveamount": 50.00, "expenseamount": 50.00},
            {"expisredoffset": true, "expeapprovecurramount": -120.00, "expeapproveamount": -120.00, "expenseamount": -120.00}]},
          {"id": 2, "billno": "P2", "billstatus": "C", "payamount": 0, "accountentry": [], "expenseentryentity": [
            {"expisredoffset": false, "expeapprovecurramount": 150.00, "expeapproveamount": 150.00, "expenseamount": 150.00},
            {"expisredoffset": true, "expeapprovecurramount": -200.00, "expeapproveamount": -200.00, "expenseamount": -200.00}]},
          {"id": 3, "billno": "P3", "billstatus": "C", "payamount": 0, "accountentry": [], "expenseentryentity": [
            {"expisredoffset": false, "expeapprovecurramount": 150.00, "expeapproveamount": 150.00, "expenseamount": 140.00}]},
          {"id": 4, "billno": "P4", "billstatus": "C", "payamount": 30.00, "accountentry": [{"receiveamount": 20.00}], "expenseentryentity": []}]}
        """;

    private static String redOffset(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_publicreimbursebill", "--op", "redoffset", "--plugin", RedOffsetOp.class.getName(), "--pk", pk);
    }

    @Test
    void redOffsetWithinTheBillsRowsPasses() {
        // 100 + 50 against a red row of -120; paid 30 = payee rows 30
        String out = redOffset("1");
        assertTrue(out.contains("operation redoffset success"), out);
    }

    @Test
    void overOffsetApprovedAboveClaimedAndPaidUnequalToPayeeRowsAreRefused() {
        assertTrue(redOffset("2").contains("error 2: 不允许超额红冲。"));
        // Bill 3 has no red row, so the approved-above-claimed check applies even without an
        // offset.
        assertTrue(redOffset("3").contains("error 3: 核定金额总计不允许超出报销金额总计。"));
        // Bill 4 has no expense rows, so only the payment-against-payee-rows check can fail.
        assertTrue(redOffset("4").contains("error 4: 收款信息分录累计金额不等于付现金额。"));
    }
}
