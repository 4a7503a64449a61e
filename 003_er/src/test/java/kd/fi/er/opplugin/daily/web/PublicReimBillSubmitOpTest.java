/*
 * Runs submit with PublicReimBillSubmitOp on public reimbursement bills. It checks that payee rows
 * exist, that loan write-offs stay within each loan's balance and within the expense rows'
 * reimbursed amount, and that amounts paid or still to pay against a contract or project stay
 * within what it has available. Bill 4 shows that the contract and project checks each report
 * their own error in the same run.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submitting a public reimbursement: payee rows make the payment (ReimbAccEntryForPayableValidator), loan write-offs
 * within the loans (ReimbWrLoanEntryForPayableValidator), contract payments and amounts still to pay within the
 * contract's and the project's balance (RelationContractAmountValidator, PublicReimOnWayAmountValidator).
 */
class PublicReimBillSubmitOpTest {
    /**
     * Project LX21 has 100 available and contract HT31 has 500. Bill 1 stays within all limits:
     * 100 still to pay on the project, 200 against the contract, and a write-off of 50 on J9,
     * whose loan amount is 80.
     */
    private static final String RECORDS = """
        {"er_stdconfig": [{"id": 41, "key": "ApplyprojectbillRelated", "value": "2"}],
         "er_applyprojectbill": [{"id": 21, "billno": "LX21", "availableamount": 100.00}],
         "er_contractbill": [{"id": 31, "billno": "HT31", "availableamount": 500.00, "oriavailableamount": 500.00}],
         "er_publicreimbursebill": [
          {"id": 1, "billno": "P1", "billstatus": "A", "payamount": 300.00, "accountentry": [{"receiveamount": 300.00}],
           "writeoffmoney": [{"loanbillnov1": "J9", "accloanamount": 50.00, "loanamount": 80.00, "curraccloanamount": 50.00, "currloanamount": 80.00}],
           "expenseentryentity": [{"wbsrcbillid": 21, "wbsrcbilltype": "er_applyprojectbill", "expnonpayamount": 100.00}],
           "contractentry": [{"contractsid": 31, "contractcurrwriteoff": 200.00, "contractwriteoff": 200.00, "contractnonpayamount": 200.00, "oricontractnonpayamount": 200.00}]},
          {"id": 2, "billno": "P2", "billstatus": "A", "payamount": 300.00, "accountentry": [], "expenseentryentity": []},
          {"id": 3, "billno": "P3", "billstatus": "A", "payamount": -20.00, "accountentry": [],
           "writeoffmoney": [{"loanbillnov1": "J9", "accloanamount": 120.00, "loanamount": 80.00, "curraccloanamount": 120.00, "currloanamount": 80.00}],
           "expenseentryentity": []},
          {"id": 4, "billno": "P4", "billstatus": "A", "payamount": 600.00, "accountentry": [{"receiveamount": 600.00}],
           "expenseentryentity": [{"wbsrcbillid": 21, "wbsrcbilltype": "er_applyprojectbill", "expnonpayamount": 150.00}],
           "contractentry": [{"contractsid": 31, "contractcurrwriteoff": 600.00, "contractwriteoff": 600.00, "contractnonpayamount": 100.00, "oricontractnonpayamount": 600.00}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_publicreimbursebill", "--op", "submit", "--plugin", PublicReimBillSubmitOp.class.getName(), "--pk", pk);
    }

    @Test
    void aBillWithinItsPayeeRowsLoansContractAndProjectIsSubmitted() {
        assertTrue(submit("1").contains("changed er_publicreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void noPayeeRowsAndWriteOffsBeyondTheLoanOrThePaymentAreRefused() {
        // Bill 2 has a payamount of 300 but no payee rows at all.
        assertTrue(submit("2").contains("error 2: 请填写收款信息"));
        // Bill 3 writes off 120 from J9, whose balance is 80. It also has no expense rows, so the
        // same 120 exceeds their reimbursed total.
        String out = submit("3");
        assertTrue(out.contains("error 3: 借款单“J9”的冲销金额不能大于借款余额。"), out);
        assertTrue(out.contains("error 3: 核销借款金额之和不能大于费用明细的报销金额之和"), out);
    }

    @Test
    void paymentsAndAmountsStillToPayBeyondTheContractOrProjectBalanceAreRefused() {
        // In bill 4, the 600 paid against the contract exceeds HT31's 500, and 150 still to pay
        // exceeds LX21's 100. The contract's still-to-pay error names the original currency, the
        // field where the bill holds 600 rather than 100.
        String out = submit("4");
        assertTrue(out.contains("error 4: 付现金额（原币）不允许超出合同台账单“HT31”可用金额（原币）。"), out);
        assertTrue(out.contains("error 4: 立项单“LX21”的在途待付金额不允许超出可用金额。"), out);
        assertTrue(out.contains("error 4: 合同台账单“HT31”的在途待付金额（原币）不允许超出可用金额（原币）。"), out);
    }
}
