/*
 * Sends one payment row from pay bill 500 through CasPayBillSynServiceImpl.execute for each kind
 * of source bill. It checks how that bill, and any bill tied to it, is changed or refused. The pay
 * helper fills in the source entity and id, defaults issuccess to true and appends runner flags.
 * Each --optype flag names an entity's wbsourcebill operation for Runner, and the expected "ran
 * wbsourcebill" lines show which bills went through it. The cases cover checking pay bills, trip
 * reimbursements, loans, apply-pay, a trip request, daily and public reimbursements and a prepay
 * bill.
 */
package kd.fi.er.mservice.botp.writeback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.mservice.botp.CasPayBillSynServiceImpl;
import standin.runner.Runner;

/**
 * Each bill type's write-back service, as the cashier's pay bill 500 reaches it through the payment sync (the factory
 * picks the service by the source entity). writeback.json: checking pay bills 7 (80.00 due) and 9 (50.00 due), hotel
 * checking bill 8 of bill 7, trip reimbursements 2 (100.00 to encash) and 4 (50.00 to encash, 100.00 to receive), loan
 * bills 5 (unpaid) and 6 (paid by 500, repaid by repayment 63), apply-pay bill 10 for public reimbursement 11, trip
 * request 12, daily reimbursement 13 (two payees: 60.00 and 40.00), prepay bill 14 (90.00), public reimbursement 15
 * (70.00). "wbsourcebill" is the bills' save-type operation that writes back to their own source bills.
 */
class WriteBackServicesTest {

    /**
     * row carries the rest of the row's JSON. issuccess true is added only when row does not
     * already contain the text "issuccess", which lets a cancel case pass false. sourceentrypk is
     * sent only when row includes it.
     */
    private static String pay(String operate, String entity, long bill, String row, String... more) throws Exception {
        String records = Path.of(WriteBackServicesTest.class.getResource("writeback.json").toURI()).toString();
        String args = "[[{\"operate\": \"" + operate + "\", \"sourceentity\": \"" + entity + "\", \"sourcepk\": " + bill
            + ", \"targetpk\": 500, \"targetentrypk\": 501, " + (row.contains("issuccess") ? "" : "\"issuccess\": true, ") + row + "}]]";
        String[] head = {"call", "--records", records, "--method", CasPayBillSynServiceImpl.class.getName() + ".execute", "--args", args};
        String[] all = java.util.Arrays.copyOf(head, head.length + more.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return Runner.run(all);
    }

    @Test
    void aPaidCheckingPayBillTakesThePaidAmountAndMarksItsCheckingBillPaid() throws Exception {
        // Bill 7 has 80.00 due, so 80.00 settles it at G and its hotel checking bill 8 gets
        // paybillstatus "1".
        String out = pay("payOrSync", "er_checkingpaybill", 7, "\"amount\": 80.00");
        assertTrue(out.contains("changed er_checkingpaybill 7 {\"billstatus\":\"G\",\"payamount\":80,"), out);
        assertTrue(out.contains("changed er_hotelcheckingbill 8 {\"paybillstatus\":\"1\"}"), out);
    }

    @Test
    void aCheckingPayBillPaidBeyondWhatIsDueIsRefused() throws Exception {
        // Bill 9 has only 50.00 due, so 80.00 is refused with success false and no change to any
        // checking pay bill.
        String out = pay("payOrSync", "er_checkingpaybill", 9, "\"amount\": 80.00");
        assertTrue(out.contains("\"success\":false") && out.contains("该笔付款关联的付款申请单已付金额大于应付金额。"), out);
        assertFalse(out.contains("changed er_checkingpaybill"), out);
    }

    @Test
    void aRefundLeavesTheCheckingPayBillWithThePaymentLessTheRefunds() throws Exception {
        // The expected 130 for both payamount and paybillwriteback, with status F, comes from a
        // row carrying amount 80.00 and refundamt 30.00.
        String out = pay("refund", "er_checkingpaybill", 7, "\"amount\": 80.00, \"refundamt\": 30.00");
        assertTrue(out.contains("changed er_checkingpaybill 7 {\"billstatus\":\"F\",\"payamount\":130,\"paybillwriteback\":130,"), out);
    }

    @Test
    void aPaidTripReimbursementTakesItsPaidAndUnpaidTotals() throws Exception {
        // Trip reimbursement 2 has 100.00 to encash, so 100.00 leaves 0 unpaid and status G.
        String out = pay("payOrSync", "er_tripreimbursebill", 2, "\"sourceentrypk\": 21, \"amount\": 100.00");
        assertTrue(out.contains("changed er_tripreimbursebill 2 {\"billstatus\":\"G\",\"payamount\":100,\"notpayamount\":0,"), out);
    }

    @Test
    void aTripReimbursementPaidBeyondItsAmountToEncashIsRefused() throws Exception {
        // Bill 4 has 50.00 to encash but 100.00 to receive. 100.00 is refused, with a message
        // naming TR-4, the 100.00 total and the 50.00 encash amount, so the check goes by the
        // encash amount.
        String out = pay("payOrSync", "er_tripreimbursebill", 4, "\"sourceentrypk\": 41, \"amount\": 100.00");
        assertTrue(out.contains("单据TR-4加上此次付款，单据累计已付金额¥100.00， 单据付现金额为¥50.00,误差较大，付款失败。"), out);
        assertFalse(out.contains("changed er_tripreimbursebill 4 {\"billstatus\""), out);
    }

    @Test
    void aPaidLoanTakesItsPaidAndBalanceAmountsAndIsSavedThroughItsWriteBackOperation() throws Exception {
        // Loan 5 is unpaid. 1000.00 sets payamount and balanceamount to 1000 and notpayamount to
        // 0, and the save is expected to run through the loan's wbsourcebill operation.
        String out = pay("payOrSync", "er_dailyloanbill", 5, "\"sourceentrypk\": 51, \"amount\": 1000.00", "--optype", "er_dailyloanbill/wbsourcebill=save");
        assertTrue(out.contains("changed er_dailyloanbill 5 {\"billstatus\":\"G\",\"payamount\":1000,\"balanceamount\":1000,\"notpayamount\":0,"), out);
        assertTrue(out.contains("ran wbsourcebill er_dailyloanbill [5] success"), out);
    }

    @Test
    void aLoanAlreadyRepaidCannotHaveItsPaymentCancelled() throws Exception {
        // Loan 6 was already repaid by repayment 63, so cancelling its payment is refused and no
        // status change is written.
        String out = pay("cancelPay", "er_dailyloanbill", 6, "\"sourceentrypk\": 61, \"amount\": 1000.00, \"issuccess\": false",
            "--optype", "er_dailyloanbill/wbsourcebill=save");
        assertTrue(out.contains("该笔付款关联的借款单已发生报销或还款业务，不允许取消付款或退票"), out);
        assertFalse(out.contains("changed er_dailyloanbill 6 {\"billstatus\""), out);
    }

    @Test
    void aPaidApplyPayBillAlsoWritesBackThePublicReimbursementItPays() throws Exception {
        // Apply-pay bill 10 pays public reimbursement 11, so both entities get an --optype flag.
        // The expected output runs wbsourcebill on 10 first, then on 11.
        String out = pay("payOrSync", "er_applypaybill", 10, "\"sourceentrypk\": 101, \"amount\": 200.00",
            "--optype", "er_applypaybill/wbsourcebill=save", "--optype", "er_publicreimbursebill/wbsourcebill=save");
        assertTrue(out.contains("changed er_applypaybill 10 {\"billstatus\":\"G\",\"payamount\":200,\"balanceamount\":200,\"notpayamount\":0,"), out);
        assertTrue(out.contains("ran wbsourcebill er_applypaybill [10] success\nran wbsourcebill er_publicreimbursebill [11] success"), out);
    }

    @Test
    void aPaidTripRequestIsSavedDirectly() throws Exception {
        // No --optype is given and no wbsourcebill run is expected, since the trip request is
        // saved without that operation.
        String out = pay("payOrSync", "er_tripreqbill", 12, "\"sourceentrypk\": 121, \"amount\": 300.00");
        assertTrue(out.contains("changed er_tripreqbill 12 {\"billstatus\":\"G\",\"payamount\":300,\"balanceamount\":300,\"notpayamount\":0,"), out);
        assertFalse(out.contains("ran wbsourcebill"), out);
    }

    @Test
    void payingOneOfTwoPayeesLeavesADailyReimbursementPartlyPaidWithItsPaidAndUnpaidTotals() throws Exception {
        // Bill 13 has two payees, 60.00 and 40.00. Paying payee row 131 its 60.00 leaves 40
        // unpaid, so the header stays at F.
        String out = pay("payOrSync", "er_dailyreimbursebill", 13, "\"sourceentrypk\": 131, \"amount\": 60.00");
        assertTrue(out.contains("changed er_dailyreimbursebill 13 {\"billstatus\":\"F\",\"payedamount\":60,\"notpayamount\":40,"), out);
    }

    @Test
    void aPaidPrepayBillIsSavedThroughItsWriteBackOperation() throws Exception {
        // Prepay bill 14 paid its full 90.00 goes to G with balanceamount 90 and is saved through
        // wbsourcebill.
        String out = pay("payOrSync", "er_prepaybill", 14, "\"sourceentrypk\": 141, \"amount\": 90.00", "--optype", "er_prepaybill/wbsourcebill=save");
        assertTrue(out.contains("changed er_prepaybill 14 {\"billstatus\":\"G\",\"payamount\":90,\"balanceamount\":90,\"notpayamount\":0,"), out);
        assertTrue(out.contains("ran wbsourcebill er_prepaybill [14] success"), out);
    }

    @Test
    void aPaidPublicReimbursementIsSavedThroughItsWriteBackOperation() throws Exception {
        // Like daily reimbursements, public reimbursement 15 is expected to use payedamount. 70.00
        // of 70.00 leaves 0 unpaid.
        String out = pay("payOrSync", "er_publicreimbursebill", 15, "\"sourceentrypk\": 151, \"amount\": 70.00",
            "--optype", "er_publicreimbursebill/wbsourcebill=save");
        assertTrue(out.contains("changed er_publicreimbursebill 15 {\"billstatus\":\"G\",\"payedamount\":70,\"notpayamount\":0,"), out);
        assertTrue(out.contains("ran wbsourcebill er_publicreimbursebill [15] success"), out);
    }
}
