/*
 * Runs submit with LoanBillSubmitOp on loan and prepayment bills and checks three rule sets in one
 * run. First, payee rows must add up to the approved amount and use enabled banks. Second, where
 * the company sets controlloan, an applier with an unpaid loan may not borrow again. Third, a
 * prepayment must stay within its contract's available and loanable amounts. A single bill can
 * collect errors from several of these rules at once.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submitting loans and prepayments: payee rows make the loan and their banks are open (LoanBillSubmitValidator), no
 * unpaid loan of the applier where the company controls it (DailyLoanBillSubmitValidator), contract amounts within
 * the contract's limits (PrepayBillSubmitValidator).
 */
class LoanBillSubmitOpTest {
    /**
     * Company 100000 sets controlloan. Loan 9 belongs to applier 1001, is paid (status G) and
     * still has a balance of 80 in currency 1, with the sign ¥ and two decimals. Bank 22 is
     * disabled.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"controlloan": "1"}}],
         "er_stdconfig": [{"id": 41, "key": "ApplyprojectbillRelated", "value": "2"}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Other"}],
         "bos_user": [{"id": 1001, "name": "Li"}, {"id": 1002, "name": "Wang"}],
         "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "sign": "¥", "amtprecision": 2}],
         "bd_bebank": [{"id": 22, "name": "Closed bank", "enable": false}],
         "er_dailyloanbill": [
          {"id": 1, "billno": "J1", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1002}, "approveamount": 500.00,
           "accountentry": [{"receiveamount": 300.00}, {"receiveamount": 200.00}], "expenseentryentity": [{"expeapprovecurramount": 500.00}]},
          {"id": 2, "billno": "J2", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001}, "approveamount": 500.00,
           "accountentry": [{"receiveamount": 300.00, "payerbank": {"id": 22}}], "expenseentryentity": []},
          {"id": 3, "billno": "J3", "billstatus": "A", "company": {"id": 100001}, "applier": {"id": 1001}, "approveamount": 500.00, "accountentry": [], "expenseentryentity": []},
          {"id": 9, "billno": "J9", "billstatus": "G", "company": {"id": 100000}, "applier": {"id": 1001}, "balanceamount": 80.00, "currency": {"id": 1},
           "accountentry": [{"payertype": "er_payeer"}], "expenseentryentity": []}],
         "er_contractbill": [{"id": 31, "billno": "HT31", "availableamount": 800.00, "billcanloanamount": 600.00, "oriavailableamount": 800.00, "oricanloanamount": 600.00}],
         "er_prepaybill": [
          {"id": 5, "billno": "Y5", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1002}, "approveamount": 700.00, "frameworkcontract": false,
           "accountentry": [{"receiveamount": 700.00}],
           "expenseentryentity": [{"wbsrcbillid": 31, "wbsrcbilltype": "er_contractbill", "expeapprovecurramount": 700.00, "expeapproveamount": 500.00}],
           "contractentry": [{"contractsid": 31, "contractcurrwriteoff": 100.00, "contractwriteoff": 100.00}]},
          {"id": 6, "billno": "Y6", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1002}, "approveamount": 100.00, "frameworkcontract": false,
           "accountentry": [{"receiveamount": 100.00}], "expenseentryentity": [], "contractentry": [{"contractsid": 31, "contractcurrwriteoff": 100.00, "contractwriteoff": 100.00}]},
          {"id": 7, "billno": "Y7", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1002}, "approveamount": 700.00, "frameworkcontract": false,
           "accountentry": [{"receiveamount": 700.00}], "expenseentryentity": [], "contractentry": [{"contractsid": 31, "contractcurrwriteoff": 700.00, "contractwriteoff": 700.00}]}]}
        """;

    private static String submit(String entity, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", "submit", "--plugin", LoanBillSubmitOp.class.getName(), "--pk", pk);
    }

    @Test
    void aLoanWhosePayeeRowsMakeItsAmountIsSubmitted() {
        // Applier 1002 has no open loan, and the rows 300 + 200 make up the approved 500.
        assertTrue(submit("er_dailyloanbill", "1").contains("changed er_dailyloanbill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void payeeRowsNotMakingTheLoanAClosedBankAnUnpaidLoanOrNoPayeeAreRefused() {
        // Loan 2 breaks three rules at once. Its only row is 300 of 500, that row uses the
        // disabled bank 22, and applier 1001 still owes 80 on J9 in the company that controls
        // loans.
        String out = submit("er_dailyloanbill", "2");
        assertTrue(out.contains("error 2: 收款信息分录累计金额不等于借款金额。"), out);
        assertTrue(out.contains("error 2: 收款信息第1行中的开户银行已被禁用。"), out);
        // The unpaid-loan message names J9 and its remaining amount, formatted with the currency
        // sign and two decimals as ¥80.00.
        assertTrue(out.contains("error 2: 当前申请人存在未还借款，不允许再次借款。 \n单号:J9,未还金额:¥80.00。"), out);
        // Loan 3 has no payee rows at all.
        assertTrue(submit("er_dailyloanbill", "3").contains("error 3: 请填写收款信息"));
    }

    @Test
    void aPrepaymentStaysWithinTheSmallerOfTheContractsAvailableAndLoanableAmounts() {
        // contract HT31: available 800, loanable 600
        assertTrue(submit("er_prepaybill", "5").contains("error 5: 合同台账单“HT31”的在途待付金额不允许超出可用金额。"));
        // Prepayment 6 writes off only 100 from HT31 and has no expense row sourced from it, so it
        // stays under the limit. Prepayment 5, just above, is refused on its in-transit amount;
        // its expense row is sourced from HT31 and carries 700 in expeapprovecurramount.
        assertTrue(submit("er_prepaybill", "6").contains("changed er_prepaybill 6 {\"billstatus\":\"B\"}"));
        // Prepayment 7 writes off 700 from HT31, which is more than the contract allows.
        assertTrue(submit("er_prepaybill", "7").contains("error 7: 付现金额（原币）不允许超出合同台账单“HT31”可用金额（原币）。"));
    }
}
