/*
 * Calls CasPayBillSynServiceImpl.execute through Runner's call kind with one payment row and
 * checks three things: the reported result, the expense bill changes and the er_caswriteback
 * record. The row comes from the cashier's pay bill 500, entry 501. The sync helper builds that
 * row against the bundled payment.json and appends extra runner flags, so a case can add a second
 * records file. The cases are: full and part payment, overpayment, a repeat of a recorded
 * write-back, a validate-only operation, a cancelled payment, a cancelled refund and an unknown
 * operation.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/**
 * The cashier's pay bill writes its payment back to the expense bill it was pushed from (runner's call kind, as the
 * cashier calls the service). payment.json: reimbursement 1 unpaid (100.00), reimbursement 3 paid by pay bill 500.
 */
class CasPayBillSynServiceImplTest {

    /**
     * amount is spliced raw into the JSON for both "amount" and "localamt", so a caller can slip
     * extra fields in after it, as the refund case does with refundamt. args is a list holding one
     * list of rows.
     */
    private static String sync(String operate, long bill, long entry, String amount, boolean success, String... more) throws Exception {
        String records = Path.of(CasPayBillSynServiceImplTest.class.getResource("payment.json").toURI()).toString();
        String args = "[[{\"operate\": \"" + operate + "\", \"sourceentity\": \"er_dailyreimbursebill\", \"sourcepk\": " + bill
            + ", \"sourceentrypk\": " + entry + ", \"targetpk\": 500, \"targetentrypk\": 501, \"targetbillno\": \"PAY-500\", \"amount\": "
            + amount + ", \"localamt\": " + amount + ", \"issuccess\": " + success + ", \"paydate\": \"2024-03-05 10:00:00\"}]]";
        String[] head = {"call", "--records", records, "--method", CasPayBillSynServiceImpl.class.getName() + ".execute", "--args", args};
        // Arrays.copyOf pads head with nulls to the full length, then arraycopy fills that tail
        // with the extra flags after the fixed ones.
        String[] all = java.util.Arrays.copyOf(head, head.length + more.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return Runner.run(all);
    }

    @Test
    void aFullPaymentSettlesTheBillAndRecordsThePayBill() throws Exception {
        // Reimbursement 1 owes 100.00, so paying exactly that moves header and payee row to G with
        // nothing left unpaid.
        String out = sync("payOrSync", 1, 11, "100.00", true);
        assertTrue(out.contains("\"success\":true"), out);
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"G\",\"payedamount\":100,\"notpayamount\":0,"
            + "\"accountentry\":[{\"seq\":1,\"id\":11,\"billstatusfield\":\"G\""), out);
        // The payee row's accumulated fields must show 100 paid and 0 unpaid, in both their
        // ori-prefixed and plain forms.
        assertTrue(out.contains("\"oriaccpayedamount\":100,\"accpayedamount\":100,\"oriaccnotpayamount\":0,\"accnotpayamount\":0"), out);
        assertTrue(out.contains("\"targetpayamt\":100,") && out.contains("\"targetbillid\":500,") && out.contains("\"targetpaydate\":\"2024-03-05 10:00:00\""), out);
        assertTrue(out.contains("\"head_paydate\":\"2024-03-05 10:00:00\""), out);
        // The added er_caswriteback row holds pay bill, bill type, operation and entry. The repeat
        // case relies on a row with these values.
        assertTrue(out.contains("added er_caswriteback {\"targetbillid\":500,\"billtype\":\"cas_paybill\",\"operatetype\":\"payOrSync\",\"targetentryid\":501"), out);
    }

    @Test
    void aPartPaymentLeavesTheRestUnpaid() throws Exception {
        // 40.00 of 100.00 leaves 60 unpaid, so header and payee row both stay at F.
        String out = sync("payOrSync", 1, 11, "40.00", true);
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"F\",\"payedamount\":40,\"notpayamount\":60,"), out);
        assertTrue(out.contains("\"billstatusfield\":\"F\""), out);
    }

    @Test
    void aPaymentBeyondTheAmountToReceiveIsRefusedAndNothingChanges() throws Exception {
        // 130.00 exceeds the 100.00 to receive. The message names source bill 1 and the 100.00
        // limit, and the two assertFalse checks confirm neither the bill nor the write-back record
        // was touched.
        String out = sync("payOrSync", 1, 11, "130.00", true);
        assertTrue(out.contains("\"success\":false") && out.contains("对应ID为1的上游单据收款信息的已付金额不能大于收款信息的收款金额100.00"), out);
        assertFalse(out.contains("changed er_dailyreimbursebill"), out);
        assertFalse(out.contains("added er_caswriteback"), out);
    }

    @Test
    void aPaymentAlreadyWrittenBackIsNotWrittenAgain(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // A recorded write-back for the same pay bill, entry, bill type and operation. The call
        // must still report success, but must neither settle the bill nor add another record.
        String done = java.nio.file.Files.writeString(dir.resolve("done.json"), "{\"er_caswriteback\": [{\"id\": 90, \"targetbillid\": 500,"
            + " \"targetentryid\": 501, \"billtype\": \"cas_paybill\", \"operatetype\": \"payOrSync\"}]}").toString();
        String out = sync("payOrSync", 1, 11, "100.00", true, "--records", done);
        assertTrue(out.contains("\"success\":true"), out);
        assertFalse(out.contains("\"billstatus\":\"G\"") || out.contains("added er_caswriteback"), out);
    }

    @Test
    void aPaymentCheckOnlyChecks() throws Exception {
        // payValidate with a valid 40.00 must report success and leave every record as it was.
        String out = sync("payValidate", 1, 11, "40.00", true);
        assertTrue(out.contains("\"success\":true"), out);
        assertFalse(out.contains("changed er_dailyreimbursebill") || out.contains("added er_caswriteback"), out);
    }

    @Test
    void aCancelledPaymentReopensTheBillAndDropsThePayBill() throws Exception {
        // Reimbursement 3 is paid by pay bill 500. cancelPay with issuccess false expects F, 0
        // paid, 100 unpaid and caspayentry emptied, and the cancellation itself is recorded.
        String out = sync("cancelPay", 3, 31, "100.00", false);
        assertTrue(out.contains("changed er_dailyreimbursebill 3 {\"billstatus\":\"F\",\"payedamount\":0,\"notpayamount\":100,"), out);
        assertTrue(out.contains("\"caspayentry\":[]"), out);
        assertTrue(out.contains("added er_caswriteback {\"targetbillid\":500,\"billtype\":\"cas_paybill\",\"operatetype\":\"cancelPay\""), out);
    }

    @Test
    void aCancelledRefundGivesBackOnlyTheRefundedPart(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
        // Bill 4 before the call: 100.00 paid, then 30.00 refunded, leaving 70.00 paid, 30.00
        // unpaid and one caspayentry of 70.00 for pay bill 500.
        String refunded = java.nio.file.Files.writeString(dir.resolve("refunded.json"), "{\"er_dailyreimbursebill\": [{\"id\": 4, \"billno\": \"ER-4\","
            + " \"billstatus\": \"F\", \"applier\": {\"id\": 1001}, \"company\": {\"id\": 100000}, \"currency\": {\"id\": 1}, \"payamount\": 100.0,"
            + " \"payedamount\": 70.0, \"notpayamount\": 30.0, \"accountentry\": [{\"id\": 41, \"billstatusfield\": \"F\", \"orireceiveamount\": 100.0,"
            + " \"receiveamount\": 100.0, \"oriaccpayedamount\": 70.0, \"accpayedamount\": 70.0, \"oriaccnotpayamount\": 30.0, \"accnotpayamount\": 30.0,"
            + " \"oriaccbalamount\": 70.0, \"accbalamount\": 70.0, \"accexchangerate\": 1.0, \"accquotetype\": \"0\", \"buildedamount\": 70.0}],"
            + " \"caspayentry\": [{\"id\": 42, \"targetbillid\": 500, \"targetbillno\": \"PAY-500\", \"targetpayamt\": 70.0, \"targetlocalamount\": 70.0,"
            + " \"targetexchange\": 1.0}]}]}").toString();
        // reimbursement 4: pay bill 500 paid 100.00 of it and 30.00 came back; the cashier now cancels that refund
        String out = sync("cancelRefund", 4, 41, "100.00, \"refundamt\": -30.00", true, "--records", refunded);
        // Cancelling the -30.00 refund puts 30 back: 70 + 30 = 100 paid, 0 unpaid, status G. The
        // existing caspayentry 42 rises to 100 instead of a new row being added.
        assertTrue(out.contains("changed er_dailyreimbursebill 4 {\"billstatus\":\"G\",\"payedamount\":100,\"notpayamount\":0,"), out);
        assertTrue(out.contains("\"caspayentry\":[{\"seq\":1,\"id\":42,\"targetbillid\":500,\"targetbillno\":\"PAY-500\",\"targetpayamt\":100,\"targetlocalamount\":100,"), out);
    }

    @Test
    void anUnknownOperationIsNotWrittenBack() throws Exception {
        // For an operation name execute does not handle, the output shows "result null" and the
        // bill stays unchanged.
        String out = sync("nosuch", 1, 11, "100.00", true);
        assertTrue(out.contains("result null"), out);
        assertFalse(out.contains("changed er_dailyreimbursebill"), out);
    }
}
