/*
 * Submits trip reimbursements through OpRun with TripReimburseLoanValidator and matches the
 * write-off messages. Bills 1 and 2 are checked against one limit for the whole bill:
 * approveamount less monthsettleamount. Bill 3 sets loanchecktype 1, and its write-off rows are
 * judged per loancurrency against the detail rows of the same entrycurrency.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Loan write-offs on a trip reimbursement: within each loan's balance, and within the reimbursement (in total, or per currency). */
class TripReimburseLoanValidatorTest {
    /**
     * In bill 2, the first row writes off 600 against a 500 balance. Its rows total 600 + 300 =
     * 900, above the 800 left after monthsettleamount. In bill 3, 300 USD is written off against
     * 250 USD reimbursed, and 100 CNY is written off with no CNY detail row at all.
     */
    private static final String RECORDS = """
        {"bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
         "er_tripreimbursebill": [
          {"id": 1, "billno": "TB1", "billstatus": "A", "approveamount": 1000.00, "monthsettleamount": 200.00,
           "clearloanentry": [{"loanoribalanceamount": 500.00, "loanclearoriamount": 500.00, "loanclearamount": 500.00},
                              {"loanoribalanceamount": 300.00, "loanclearoriamount": 300.00, "loanclearamount": 300.00}]},
          {"id": 2, "billno": "TB2", "billstatus": "A", "approveamount": 1000.00, "monthsettleamount": 200.00,
           "clearloanentry": [{"loanoribalanceamount": 500.00, "loanclearoriamount": 600.00, "loanclearamount": 600.00},
                              {"loanoribalanceamount": 300.00, "loanclearoriamount": 300.00, "loanclearamount": 300.00}]},
          {"id": 3, "billno": "TB3", "billstatus": "A", "loanchecktype": "1",
           "tripentry": [{"entryentity": [{"entrycurrency": {"id": 2}, "orientryappamount": 250.00}]}],
           "clearloanentry": [{"loancurrency": {"id": 2}, "loanoribalanceamount": 400.00, "loanclearoriamount": 300.00},
                              {"loancurrency": {"id": 1}, "loanoribalanceamount": 400.00, "loanclearoriamount": 100.00}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreimbursebill", "--op", "submit", "--validator", TripReimburseLoanValidator.class.getName(), "--pk", pk);
    }

    @Test
    void writeOffsWithinTheLoansAndTheUnsettledAmountAreSubmitted() {
        // 500 + 300 = 1000 approved less 200 settled by month
        assertTrue(submit("1").contains("changed er_tripreimbursebill 1 {\"billstatus\":\"B\""));
    }

    @Test
    void writeOffsBeyondALoanTheReimbursementOrACurrencysRowsAreRefused() {
        String out = submit("2");
        assertTrue(out.contains("error 2: 冲销金额不能大于借款余额"), out);
        assertTrue(out.contains("error 2: 冲销金额不能大于报销金额。"), out);
        // Both of bill 3's currency errors appear in one output, so a failing currency does not
        // stop the check of the next one.
        out = submit("3");
        assertTrue(out.contains("error 3: 币别USD总冲销金额不能大于该币别总报销金额。"), out);
        assertTrue(out.contains("error 3: 差旅明细中未报销“CNY”，无法冲销。"), out);
    }
}
