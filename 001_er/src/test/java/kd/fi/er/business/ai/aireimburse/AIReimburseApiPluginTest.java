package kd.fi.er.business.ai.aireimburse;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/** The assistant's expense reimbursement commands, run as the runner's api kind does. */
class AIReimburseApiPluginTest {

    private static String api(String plugin, String body) throws Exception {
        String records = Path.of(AIReimburseApiPluginTest.class.getResource("/kd/fi/er/business/ai/records.json").toURI()).toString();
        return Runner.run("api", "--records", records, "--plugin", plugin, "--body", body);
    }

    @Test
    void submitAnswersWithTheBillCard() throws Exception {
        String out = api(AIReimburseBillSubmitApiPlugin.class.getName(), "{\"id\": 7001, \"AI_DEVICE\": \"APP_CHATBOT\", \"cardId\": \"c1\"}");
        assertTrue(out.contains("changed er_dailyreimbursebill 7001 {\"billstatus\":\"B\"}"), out);
        assertTrue(out.contains("\"title\":\"已成功为您提交单据。\""), out);
        assertTrue(out.contains("\"entryEntityList\":[{\"expenseitem\":\"Taxi\",\"entryAmount\":\"¥35.50\""), out);
        assertTrue(out.contains("\"receiveamount\":\"¥35.50\"") && out.contains("\"payerAccount\":\"6222000011112222\""), out);
        assertTrue(out.contains("er_dailyreimbursebill_mob?billStatusValue=1&pkId=7001") && out.contains("app=exp"), out);
    }

    @Test
    void submitWithoutABillIdAsksForIt() throws Exception {
        String out = api(AIReimburseBillSubmitApiPlugin.class.getName(), "{\"AI_DEVICE\": \"APP_CHATBOT\"}");
        assertTrue(out.contains("请求参数缺失，请联系管理员。"), out);
        assertFalse(out.contains("changed "), out);
    }
}
