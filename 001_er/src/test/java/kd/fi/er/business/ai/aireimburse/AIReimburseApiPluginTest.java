/*
 * Runs the assistant's expense reimbursement plugins through Runner.run in api mode against the ai
 * package's shared records.json and checks the printed output. The api helper streams the fixed
 * options ahead of any extra ones, so a test can add its own records and server files. Unlike the
 * trip tests, no --form is passed here.
 */
package kd.fi.er.business.ai.aireimburse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The assistant's expense reimbursement commands, run as the runner's api kind does. */
class AIReimburseApiPluginTest {

    private static String api(String plugin, String body, String... more) throws Exception {
        // The leading slash makes the resource path absolute, so this class reads the same
        // records.json as AiAssistantCommandsTest in the parent package.
        String records = Path.of(AIReimburseApiPluginTest.class.getResource("/kd/fi/er/business/ai/records.json").toURI()).toString();
        return Runner.run(Stream.concat(Stream.of("api", "--records", records, "--plugin", plugin, "--body", body), Stream.of(more)).toArray(String[]::new));
    }

    @Test
    void submitAnswersWithTheBillCard() throws Exception {
        // Submitting bill 7001 changes only its status and answers with a card. Entry and receive
        // amounts are shown with a currency sign and two decimals, and the mobile link names bill
        // 7001 and the exp app.
        String out = api(AIReimburseBillSubmitApiPlugin.class.getName(), "{\"id\": 7001, \"AI_DEVICE\": \"APP_CHATBOT\", \"cardId\": \"c1\"}");
        assertTrue(out.contains("changed er_dailyreimbursebill 7001 {\"billstatus\":\"B\"}"), out);
        assertTrue(out.contains("\"title\":\"已成功为您提交单据。\""), out);
        assertTrue(out.contains("\"entryEntityList\":[{\"expenseitem\":\"Taxi\",\"entryAmount\":\"¥35.50\""), out);
        assertTrue(out.contains("\"receiveamount\":\"¥35.50\"") && out.contains("\"payerAccount\":\"6222000011112222\""), out);
        assertTrue(out.contains("er_dailyreimbursebill_mob?billStatusValue=1&pkId=7001") && out.contains("app=exp"), out);
    }

    @Test
    void submitWithoutABillIdAsksForIt() throws Exception {
        // Without id the plugin answers with the missing-parameter message and changes no bill.
        String out = api(AIReimburseBillSubmitApiPlugin.class.getName(), "{\"AI_DEVICE\": \"APP_CHATBOT\"}");
        assertTrue(out.contains("请求参数缺失，请联系管理员。"), out);
        assertFalse(out.contains("changed "), out);
    }

    @Test
    void anInvoiceCloudErrorIsTheAnswerAndNothingMoreIsSaved(@TempDir Path dir) throws Exception {
        // These records point the query service at /m4/invoice/query and register the common
        // invoice service class for an enabled provider.
        Path cloud = Files.writeString(dir.resolve("cloud.json"), """
            {"er_stdconfig": [{"id": 44, "key": "invoicecloud.queryInvoice", "value": "/m4/invoice/query"}],
             "er_invoicecloudprovider": [{"id": 63, "enable": "1", "status": "C", "invoiceserviceentry": [{"servicename":
               "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService", "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl"}]}]}
            """);
        // The token request succeeds, but the query path answers with a non-zero errcode and a
        // description.
        Path server = Files.writeString(dir.resolve("server.json"), """
            {"POST /base/oauth/token": {"body": {"errcode": "0000", "access_token": "tok-1"}},
             "POST /m4/invoice/query": {"body": {"errcode": "1102", "description": "no such invoice"}}}
            """);
        String out = api(AICreateReimBillAndImportInvoiceApiPlugin.class.getName(), "{\"invoceId\": \"S-1\", \"AI_DEVICE\": \"APP_CHATBOT\"}",
            "--records", cloud.toString(), "--server", server.toString());
        assertTrue(out.contains("result {\"data\":{\"content\":\"【发票云】异常"), out);
        // The invoice-cloud error becomes the reply content, and only one save line is printed, so
        // nothing more is saved after the failed import.
        assertEquals(1, out.lines().filter(l -> l.startsWith("ran save ")).count(), out);
    }
}
