/*
 * Runs unaudit on repayment bills through OpRun with UnAuditMsgOpPlugin and ErUnAuditOp, passes
 * the user's answer to the opinion dialog as an interactionconfirmresult option, and checks the
 * runner's printed output. Bill H1 has an old opinion and a receipt related by hand; bill H2 holds
 * long opinion text for the length limit.
 */
package kd.fi.er.opplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;
import kd.fi.er.opplugin.web.ErUnAuditOp;

/**
 * Unaudit with a reason (UnAuditMsgOpPlugin asks for it and keeps it above the older ones) and, on a repayment
 * bill, the release of the receipts related by hand (ErUnAuditOp).
 */
class UnAuditMsgOpPluginTest {
    /**
     * Three blocks of 400, 400 and 300 characters. The doubled backslash leaves a \r\n escape in
     * the JSON, so the text has three lines whose total passes 1000 characters once a new opinion
     * is added.
     */
    private static final String OLD = "A".repeat(400) + "\\r\\n" + "B".repeat(400) + "\\r\\n" + "C".repeat(300);

    /**
     * The recentry row of H1 is marked manually related to receipt 11, and that receipt's entry
     * points back to H1 through its source and core bill fields.
     */
    private static final String RECORDS = """
        {"bos_user": [{"id": 1001, "number": "u1", "name": "Li"}],
         "er_repaymentbill": [
          {"id": 1, "billno": "H1", "billstatus": "C", "amount": 300.00, "totalactrecamt": 300.00, "totalnotactrecamt": 0, "unauditmsg": "old opinion",
           "recentry": [{"ismanualrelated": true, "actrecamt": 300.00, "recbillid": 11}],
           "repaymententry": [{"orirecamount": 300.00, "recamount": 300.00}]},
          {"id": 2, "billno": "H2", "billstatus": "C", "unauditmsg": "%s"}],
         "cas_recbill": [{"id": 11, "billstatus": "C", "confirmlogo": false,
           "entry": [{"e_sourcebillid": 1, "e_corebillno": "H1", "e_corebilltype": "er_repaymentbill", "e_sourcebillentryid": 5}]}]}
        """.formatted(OLD);

    private static String unaudit(String pk, String answer) {
        // Without an answer, an unrelated "x=" option is passed so the plugin has to ask. With an
        // answer, its quotes are escaped so it fits inside the JSON keyed by the plugin's class
        // name.
        String option = answer == null ? "x=" : "interactionconfirmresult={\"kd.fi.er.opplugin.UnAuditMsgOpPlugin\":\"" + answer.replace("\"", "\\\"") + "\"}";
        return OpRun.op(RECORDS, "--entity", "er_repaymentbill", "--op", "unaudit", "--plugin", UnAuditMsgOpPlugin.class.getName(),
            "--plugin", ErUnAuditOp.class.getName(), "--pk", pk, "--option", option);
    }

    @Test
    void theReasonIsKeptAboveTheOldOnesAndHandRelatedReceiptsAreReleased() {
        // Confirms with the reason "wrong payee".
        String out = unaudit("1", "{\"OP\":\"btnok\",\"msg\":\"wrong payee\"}");
        assertTrue(out.contains("operation unaudit success"), out);
        // The new line, made of the user name, label and reason, sits above the old opinion.
        assertTrue(out.contains(" Li 反审核意见：wrong payee\\r\\nold opinion\""), out);
        // Releasing the 300 that was related by hand moves it from actually received to not
        // received.
        assertTrue(out.contains("\"totalactrecamt\":0,\"totalnotactrecamt\":300"), out);
        assertTrue(out.contains("changed er_repaymentbill 1 {\"billstatus\":\"A\""), out);
        // The receipt's links back to H1 are reset to zero and empty strings.
        assertTrue(out.contains("changed cas_recbill 11 {\"entry\":[{\"seq\":1,\"e_sourcebillid\":0,\"e_corebillno\":\"\",\"e_corebilltype\":\"\",\"e_sourcebillentryid\":0"), out);
    }

    @Test
    void withoutAnAnswerTheUserIsAskedAndCancelStopsTheUnaudit() {
        // With no answer the operation stops and names the dialog form er_unauditmsg.
        assertTrue(unaudit("1", null).contains("operation unaudit failed: interaction: kd.fi.er.opplugin.UnAuditMsgOpPlugin asks the user in form er_unauditmsg"));
        // Answering btncancel fails the unaudit with the cancel message.
        assertTrue(unaudit("1", "{\"OP\":\"btncancel\"}").contains("operation unaudit failed: 用户取消操作。"));
    }

    @Test
    void beyond1000CharactersTheOldestOpinionsAreDropped() {
        String out = unaudit("2", "{\"OP\":\"btnok\",\"msg\":\"x\"}");
        // The new opinion plus the 400-character A block and B block are kept, and the
        // 300-character C block, being the oldest, is dropped.
        assertTrue(out.contains("反审核意见：x\\r\\n" + "A".repeat(400) + "\\r\\n" + "B".repeat(400) + "\""), out);
        assertTrue(!out.contains("CCC"), out);
    }
}
