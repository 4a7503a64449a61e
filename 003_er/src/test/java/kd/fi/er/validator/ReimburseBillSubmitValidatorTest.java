/*
 * Submits seven reimbursements through the submit validator, with company 100000 set to require an
 * amount above zero, and checks the log for each refusal. R1 passes every rule, and each later
 * bill breaks one or two of them. The assertions only look for contained text, so a bill may also
 * raise errors that are not checked here.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit checks of a reimbursement: amount above zero (company parameter), no future expense, approved ≥ tax, payee rows = payment, open banks. */
class ReimburseBillSubmitValidatorTest {
    /**
     * Dates are compared with the current date: 2024-03-01 counts as past and 2999-01-01 as
     * future, so R1 relies on the run date being later than 2024-03-01.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isamountlarger": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}],
         "bd_bebank": [{"id": 22, "name": "Closed bank", "enable": false}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [{"happendate": "2024-03-01", "expenseamount": 100.00, "expeapproveamount": 100.00, "taxamount": 6.00, "itemfrom": "0"}],
           "accountentry": [{"receiveamount": 60.00}, {"receiveamount": 40.00}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "approveamount": 0, "payamount": 0,
           "expenseentryentity": [], "accountentry": []},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [{"happendate": "2999-01-01", "expenseamount": 100.00, "expeapproveamount": 5.00, "taxamount": 6.00, "itemfrom": "0"}],
           "accountentry": [{"receiveamount": 100.00}]},
          {"id": 4, "billno": "R4", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [{"happendate": "2024-03-01", "expenseamount": 100.00, "expeapproveamount": 5.00, "taxamount": 6.00, "itemfrom": "0"}],
           "accountentry": [{"receiveamount": 90.00}]},
          {"id": 5, "billno": "R5", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [], "accountentry": [{"receiveamount": 50.00}, {"receiveamount": 50.00, "payerbank": {"id": 22}}]},
          {"id": 6, "billno": "R6", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [], "accountentry": []},
          {"id": 7, "billno": "R7", "billstatus": "A", "company": {"id": 100000}, "approveamount": 100.00, "payamount": 100.00,
           "expenseentryentity": [{"expenseamount": 100.00, "expeapproveamount": 100.00, "taxamount": 6.00, "itemfrom": "0"}],
           "accountentry": [{"receiveamount": 90.00}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--validator", ReimburseBillSubmitValidator.class.getName(), "--pk", pk);
    }

    @Test
    void aDatedTaxedBillPaidToItsPayeeRowsIsSubmitted() {
        // In R1, approved 100 is at least tax 6, and payee rows of 60 plus 40 equal the payment of
        // 100.
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void zeroAmountFutureDatesApprovedBelowTaxMismatchedOrMissingPayeesAndClosedBanksAreRefused() {
        assertTrue(submit("2").contains("error 2: 报销金额必须大于0，请修改。"));
        // R3 also has approved 5 below tax 6, but only its date error is asserted.
        String out = submit("3");
        assertTrue(out.contains("error 3: 费用发生日期要在当前日期之前"), out);
        out = submit("4");
        assertTrue(out.contains("error 4: 核定金额不能小于税额"), out);
        // In R4, approved 5 is below tax 6, and its one payee row of 90 falls short of the payment
        // of 100, so one bill yields both errors.
        assertTrue(out.contains("error 4: 收款信息分录累计金额不等于付现金额。"), out);
        // R5's rows add up to 100, so only the disabled bank 22 on the second row is reported.
        assertTrue(submit("5").contains("error 5: 收款信息第2行中的开户银行已被禁用。"));
        // R6 has a payment of 100 but no payee rows at all, which gets a separate message from the
        // amount mismatch.
        assertTrue(submit("6").contains("error 6: 请填写收款信息"));
        out = submit("7");
        // R7's row has no happen date, and the asserted error is again 90 against the payment of
        // 100.
        assertTrue(out.contains("error 7: 收款信息分录累计金额不等于付现金额。"), out);
    }
}
