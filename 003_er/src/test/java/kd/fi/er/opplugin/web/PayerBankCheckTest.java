/*
 * Submits repayment bills through the payer-bank validator and reads each outcome from the
 * returned log. Success shows as the bill moving to status B; refusals show as error lines keyed
 * by the bill id. Each repayment links one receipt row, and the receipts vary one property at a
 * time (status, confirmation, presence, amount), so each bill trips a single rule, except H1,
 * which trips two.
 */
package kd.fi.er.opplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** The repayment bill's submit check of the payer bank and the linked receipts (the runner adds it: --validator). */
class PayerBankCheckTest {
    /**
     * The isIncludeFee switch adds a receipt's fee to its local amount before the total is
     * compared with the repayment's approved amount. Receipt 31 is linked by both H1 and H2, which
     * sets up the case of a receipt already taken by another repayment.
     */
    private static final String RECORDS = """
        {"bd_bebank": [{"id": 22, "name": "Closed bank", "enable": false}],
         "er_stdconfig": [{"id": 41, "key": "isIncludeFee", "value": "true"}],
         "cas_recbill": [
          {"id": 31, "billno": "SK1", "billstatus": "D", "confirmlogo": true, "localamt": 100.00, "fee": 2.00},
          {"id": 32, "billno": "SK2", "billstatus": "C", "confirmlogo": true, "localamt": 50.00},
          {"id": 33, "billno": "SK3", "billstatus": "D", "confirmlogo": false, "localamt": 50.00},
          {"id": 34, "billno": "SK4", "billstatus": "D", "confirmlogo": true, "localamt": 100.00, "fee": 2.00},
          {"id": 35, "billno": "SK5", "billstatus": "D", "confirmlogo": true, "localamt": 100.00, "fee": 2.00}],
         "er_repaymentbill": [
          {"id": 1, "billno": "H1", "billstatus": "A", "payerbank": {"id": 22}, "approveamount": 102.00,
           "recentry": [{"recbillno": "SK1", "recbillid": 31, "actrecamt": 100.00}]},
          {"id": 2, "billno": "H2", "billstatus": "A", "approveamount": 102.00, "recentry": [{"recbillno": "SK1", "recbillid": 31, "actrecamt": 100.00}]},
          {"id": 3, "billno": "H3", "billstatus": "A", "approveamount": 50.00, "recentry": [{"recbillno": "SK2", "recbillid": 32, "actrecamt": 50.00}]},
          {"id": 4, "billno": "H4", "billstatus": "A", "approveamount": 50.00, "recentry": [{"recbillno": "SK3", "recbillid": 33, "actrecamt": 50.00}]},
          {"id": 5, "billno": "H5", "billstatus": "A", "approveamount": 50.00, "recentry": [{"recbillno": "SK9", "recbillid": 39, "actrecamt": 50.00}]},
          {"id": 6, "billno": "H6", "billstatus": "A", "approveamount": 102.00, "recentry": [{"recbillno": "SK4", "recbillid": 34, "actrecamt": 90.00}]},
          {"id": 7, "billno": "H7", "billstatus": "A", "approveamount": 101.85, "recentry": [{"recbillno": "SK5", "recbillid": 35, "actrecamt": 100.00}]}]}
        """;

    private static String submit(String pk) {
        // The validator is named by a plain string rather than a class reference, so the compiler
        // does not catch a rename of it.
        return OpRun.op(RECORDS, "--entity", "er_repaymentbill", "--op", "submit", "--validator", "kd.fi.er.opplugin.web.payerBankCheck", "--pk", pk);
    }

    @Test
    void repaymentMatchingItsReceiptAmountAndFeeIsSubmitted() {
        // receipt SK4: its local amount 100 (not the row's 90) plus the fee 2 (isIncludeFee) = 102
        String out = submit("6");
        assertTrue(out.contains("operation submit success"), out);
        assertTrue(out.contains("changed er_repaymentbill 6 {\"billstatus\":\"B\"}"), out);
    }

    @Test
    void disabledBankAndReceiptsTakenElsewhereUnpaidUnconfirmedMissingOrOffByMoreThanATenthAreRefused() {
        // H1 must show both the disabled-bank error and the SK1-already-linked error, so the
        // validator reports more than the first failed rule.
        String out = submit("1");
        assertTrue(out.contains("error 1: 付款银行已禁用。"), out);
        assertTrue(out.contains("error 1: 关联收款单（SK1）已被还款单（H2）关联，请重新关联收款单。"), out);
        // SK2 is the only receipt with status C instead of D.
        assertTrue(submit("3").contains("error 3: 关联收款单（SK2）不是已收款状态，请重新关联收款单。"));
        assertTrue(submit("4").contains("error 4: 关联收款单（SK3）未认款，请重新关联收款单。"));
        // Receipt id 39 has no cas_recbill record.
        assertTrue(submit("5").contains("error 5: 关联收款单（SK9）不存在，请重新关联收款单。"));
        // For H7, receipt 100 plus fee 2 gives 102, and 102 minus 101.85 is 0.15, more than a
        // tenth.
        assertTrue(submit("7").contains("error 7: 还款总金额（本位币）不等于收款总金额（本位币）。"));
    }
}
