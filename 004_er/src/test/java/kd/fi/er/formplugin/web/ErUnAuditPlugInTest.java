/*
 * Runs ErUnAuditPlugIn on a list of daily reimbursement bills, and ErUnAuditMsgPlugIn on its
 * reason form, through JobRun.form, then checks the text that comes back. RECORDS is filled per
 * call with the earlier reason of bill 33. unaudit selects bills and clicks the unaudit toolbar
 * item. When an answer is given, it is passed as what the reason form returns. The tests cover
 * asking for a reason, cancelling, the one-audited-bill rule, trimming past a thousand characters,
 * and the reason form's own result.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Unaudit from a bill list asks for a reason (er_unauditmsg) and keeps it, newest first, on the bill. */
class ErUnAuditPlugInTest {

    /**
     * Bills 31 and 33 have status E and bill 32 has B; only bill 33 takes the %s, so callers that
     * select 31 or 32 can pass an empty earlier reason.
     */
    private static final String RECORDS = """
        {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
         "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "E", "unauditmsg": "2024-01-02 10:00 Han Mei 反审核意见：first"},
                                   {"id": 32, "billno": "DR-32", "billstatus": "B"},
                                   {"id": 33, "billno": "DR-33", "billstatus": "E", "unauditmsg": "%s"}]}
        """;

    /**
     * answer works as an optional single value: its first element is the serialised JSON the
     * reason form returns, and any further elements are ignored.
     */
    private static String unaudit(String pks, String previous, String... answer) {
        String[] args = {"--form", "er_dailyreimbursebill", "--type", "list", "--plugin", ErUnAuditPlugIn.class.getName(),
            "--select", pks, "--item", "toolbarap:tblunaudit:unaudit", "--return", answer.length > 0 ? answer[0] : null};
        // With no answer, copyOf drops the trailing "--return" and its null value, so the run gets
        // no return for the reason form.
        return JobRun.form(RECORDS.formatted(previous), answer.length > 0 ? args : java.util.Arrays.copyOf(args, args.length - 2));
    }

    @Test
    void reasonIsAskedAndPutBeforeTheEarlierOnes() {
        String out = unaudit("31", "", "\"{\\\"OP\\\":\\\"btnok\\\",\\\"msg\\\":\\\"wrong amount\\\"}\"");
        assertTrue(out.contains("shown FormShowParameter{formId=er_unauditmsg"), out);
        assertTrue(out.contains("operation unaudit success pks=[31]"), out);
        // The new reason comes first, then the escaped line break, then the earlier reason. The
        // match starts at the user name, so the text written before it is not checked.
        assertTrue(out.contains(" Li Lei 反审核意见：wrong amount\\r\\n2024-01-02 10:00 Han Mei 反审核意见：first\"}"), out);
    }

    @Test
    void cancelledReasonLeavesTheBill() {
        String out = unaudit("31", "", "\"{\\\"OP\\\":\\\"btncancel\\\",\\\"msg\\\":\\\"\\\"}\"");
        assertFalse(out.contains("operation unaudit success"), out);
        assertFalse(out.contains("changed er_dailyreimbursebill"), out);
    }

    @Test
    void onlyOneAuditedBillAtATime() {
        // Without an answer there is no --return. Bill 32 is not audited, and selecting two
        // audited bills, 31 and 33, is refused as a batch.
        assertTrue(unaudit("32", "").contains("tip 单据不是审核通过状态，不能进行反审核。"));
        assertTrue(unaudit("31,33", "").contains("tip 单据不支持批量反审核。"));
    }

    @Test
    void reasonsBeyondAThousandCharactersLoseTheOldest() {
        String older = "o".repeat(600);
        String oldest = "x".repeat(600);
        // Stored text is 600 + 2 (CR LF) + 600 = 1202 characters before the new reason is added.
        // The result must drop the oldest 600-character block while the newer one stays after
        // "again".
        String out = unaudit("33", older + "\\r\\n" + oldest, "\"{\\\"OP\\\":\\\"btnok\\\",\\\"msg\\\":\\\"again\\\"}\"");
        assertTrue(out.contains("反审核意见：again\\r\\n" + older + "\"}"), out);
        assertFalse(out.contains(oldest), out);
    }

    @Test
    void reasonFormReturnsTheAnswer() {
        // The reason form runs on its own: msg is typed and btnok clicked, and it must return msg
        // and OP as a JSON string, then close.
        String out = JobRun.form("{}", "--form", "er_unauditmsg", "--type", "form", "--plugin", ErUnAuditMsgPlugIn.class.getName(),
            "--value", "msg=wrong amount", "--click", "btnok");
        assertTrue(out.contains("returned \"{\\\"msg\\\":\\\"wrong amount\\\",\\\"OP\\\":\\\"btnok\\\"}\""), out);
        assertTrue(out.contains("\nclosed\n"), out);
    }
}
