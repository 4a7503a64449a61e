package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/**
 * The cashier's agent-pay bill writes its payment back to the reimbursement it was pushed from (runner's call kind; the
 * cashier hands its bills in "info"). payment.json: reimbursements 1 (unpaid) and 3 (paid); agentpay.json: agent-pay
 * bill 700 from bill 1 paying 100.00, agent-pay bill 710 from bill 3 refunding 30.00.
 */
class AgentpayBillSyncServiceImplTest {

    private static String sync(String operate, long agentBill) throws Exception {
        // The agent-pay bill reaches the service only as an id inside "info", as an array of
        // entity references.
        return Runner.run("call", "--records", resource("payment.json"), "--records", resource("agentpay.json"),
            "--method", AgentpayBillSyncServiceImpl.class.getName() + ".execute",
            "--args", "[{\"operate\": \"" + operate + "\", \"info\": {\"_array\": [{\"_entity\": \"cas_agentpaybill\", \"id\": " + agentBill + "}]}}]");
    }

    private static String resource(String name) throws Exception {
        return Path.of(AgentpayBillSyncServiceImplTest.class.getResource(name).toURI()).toString();
    }

    @Test
    void anAgentPaymentSettlesTheBillItWasPushedFrom() throws Exception {
        // Paying 100 of bill 1's 100 settles it: status G and 0 unpaid. A write-back record logs
        // bill 700 and its entry 701.
        String out = sync("payOrSync", 700);
        assertTrue(out.contains("\"success\":true"), out);
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"G\",\"payedamount\":100,\"notpayamount\":0,"), out);
        assertTrue(out.contains("\"targetbillno\":\"AP-700\"") && out.contains("\"head_paydate\":\"2024-03-06 11:00:00\""), out);
        assertTrue(out.contains("added er_caswriteback {\"targetbillid\":700,\"billtype\":\"cas_agentpaybill\",\"operatetype\":\"payOrSync\",\"targetentryid\":701"), out);
    }

    @Test
    void aRefundTakesTheRefundedAmountOffThePaidBill() throws Exception {
        // A 30 refund on bill 3's paid 100 leaves 70 paid and 30 unpaid and reopens it to status
        // F.
        String out = sync("refund", 710);
        assertTrue(out.contains("changed er_dailyreimbursebill 3 {\"billstatus\":\"F\",\"payedamount\":70,\"notpayamount\":30,"), out);
        assertTrue(out.contains("\"buildedamount\":70"), out);
    }
}
