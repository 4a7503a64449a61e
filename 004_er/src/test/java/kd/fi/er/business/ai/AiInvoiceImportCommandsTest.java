/*
 * Runs two invoice-import api plug-ins with the runner, taking records from import.json and the
 * server setup from import-server.json. It then reads the printed output for the record each
 * plug-in added or changed, the reply text shown to the user and the request the server received.
 * The helper puts the runner's fixed arguments first and any extra arguments after them.
 */
package kd.fi.er.business.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.business.ai.aireimburse.AICreateReimBillAndImportInvoiceApiPlugin;
import standin.runner.Runner;

/**
 * The assistant's commands that import invoices into bills (001_er business/ai), run as the
 * runner's api kind does. They hand the invoices to the bills' import plug-ins of 004_er, so they
 * are tested here, where both parts are built. The invoice cloud is the stand-in server (import-server.json).
 */
class AiInvoiceImportCommandsTest {

    /**
     * Both files are resolved from the classpath next to this class and passed by path, followed
     * by the plug-in class name and the JSON request body.
     */
    private static String api(String plugin, String body, String... more) throws Exception {
        String records = Path.of(AiInvoiceImportCommandsTest.class.getResource("import.json").toURI()).toString();
        String server = Path.of(AiInvoiceImportCommandsTest.class.getResource("import-server.json").toURI()).toString();
        String[] head = {"api", "--records", records, "--server", server, "--plugin", plugin, "--body", body};
        String[] all = new String[head.length + more.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return Runner.run(all);
    }

    @Test
    void aNewExpenseReimbursementGetsARowFromTheChosenInvoice() throws Exception {
        // The body names invoice S-1 under the key "invoceId". The assertions expect a new daily
        // reimbursement whose expense row takes item 70 and amount 106 from that invoice.
        String out = api(AICreateReimBillAndImportInvoiceApiPlugin.class.getName(),
            "{\"invoceId\": \"S-1\", \"AI_DEVICE\": \"APP_CHATBOT\", \"description\": \"Client dinner\", \"bizdate\": \"2024-03-05\"}");
        // Keeps the first "added" line for the bill, or an empty string, so the asserts fail with
        // the whole output as their message.
        String added = out.lines().filter(l -> l.startsWith("added er_dailyreimbursebill ")).findFirst().orElse("");
        assertTrue(added.contains("\"costcompany\":{\"id\":100000}") && added.contains("\"origin\":\"语音助手\""), out);
        assertTrue(added.contains("\"expenseitem\":{\"id\":70}") && added.contains("\"expenseamount\":106"), out);
        assertTrue(added.contains("\"serialno\":\"S-1\"") && added.contains("\"reimburseamount\":106"), out);
        assertTrue(out.contains("\"title\":\"已生成相关明细，请完善费用明细后提交。\"") && out.contains("\"entryAmount\":\"¥106.00\""), out);
        // The server line shows that the invoice was looked up by its serial number through a POST
        // query.
        assertTrue(out.contains("server got: POST /m4/invoice/query?") && out.contains("\"serialNo\":\"S-1\"}"), out);
    }

    @Test
    void theChosenInvoiceBecomesATripExpenseRowOfTheReimbursement() throws Exception {
        // Here the body names an existing trip reimbursement, 6001, so the output shows a change
        // to it rather than a new bill.
        String out = api(AITripReimImportInvoiceApiPlugin.class.getName(),
            "{\"billId\": 6001, \"invoceId\": \"S-1\", \"AI_DEVICE\": \"APP_CHATBOT\", \"cardId\": \"c1\"}");
        String changed = out.lines().filter(l -> l.startsWith("changed er_tripreimbursebill 6001 ")).findFirst().orElse("");
        assertTrue(changed.contains("\"expenseitem\":{\"id\":71}") && changed.contains("\"entryamount\":106"), out);
        assertTrue(changed.contains("\"serialno\":\"S-1\""), out);
        // The reply lists the row's expense item name and its amount to two decimals, plus the
        // trip's start and end dates.
        assertTrue(out.contains("\"expenseitems\":[\"Train\"]") && out.contains("\"reimamount\":[\"106.00\"]"), out);
        assertTrue(out.contains("\"startdate\":\"2024-03-01\"") && out.contains("\"enddate\":\"2024-03-03\""), out);
    }
}
