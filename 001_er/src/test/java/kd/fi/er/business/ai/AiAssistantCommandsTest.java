/*
 * Runs the assistant's trip plugins end to end through Runner.run in its api mode, against the
 * records.json resource next to this class. The test then checks the text Runner returns, which
 * holds result lines and effect lines such as "added", "changed" and "server got:". The api helper
 * builds the fixed argument array and appends any extra options, so a test can pass a second
 * --records file or a --server file. Each test asserts on substrings of that output. Every
 * assertion message carries the whole output, so a failure shows what actually ran.
 */
package kd.fi.er.business.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The assistant's trip commands, run as the runner's api kind does, on records.json beside this class. */
class AiAssistantCommandsTest {

    /**
     * Turns the classpath resource into a filesystem path because Runner takes file paths; if the
     * resource is absent, getResource returns null and the toURI call throws.
     */
    private static String records() throws Exception {
        return Path.of(AiAssistantCommandsTest.class.getResource("records.json").toURI()).toString();
    }

    /**
     * Fixed options come first and the extras after them. A later --records file is combined with
     * records.json rather than replacing it: the reply in
     * aDraftReimbursementAlreadyPushedIsReturnedInstead still carries trip cities that only
     * records.json can hold.
     */
    private static String api(String plugin, String form, String body, String... more) throws Exception {
        String[] args = {"api", "--records", records(), "--plugin", plugin, "--form", form, "--body", body};
        // Two arraycopy calls concatenate args and more; an empty more leaves all equal to args.
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return Runner.run(all);
    }

    @Test
    void saveFillsTheApplierDefaultsAndAnswersWithTheMobileLink() throws Exception {
        // Only the dates and triporiamount are sent, and every other checked field comes from
        // defaults. For example, plandays 2 is the day count between the two dates, and
        // approveamount and tripaccappamount both copy triporiamount 1200.5.
        String out = api(TripReqBillSaveApiPlugin.class.getName(), "er_tripreqbill",
            "{\"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\", \"triporiamount\": 1200.5}");
        assertTrue(out.contains("\"success\":true"), out);
        assertTrue(out.contains("mobile.html#/form/er_tripreqbill_mob?billStatusValue=1&pkId="), out);
        // Takes the first added line for the bill form; if none was written, added is empty and
        // every field check below fails, showing the full output.
        String added = out.lines().filter(l -> l.startsWith("added er_tripreqbill ")).findFirst().orElse("");
        for (String field : new String[] {"\"triptype\":\"Business trip\"", "\"entrycostcompany\":\"Head office\"", "\"currency\":1",
            "\"plandays\":2", "\"approveamount\":1200.5", "\"tripaccappamount\":1200.5", "\"appid\":\"tra\""}) {
            assertTrue(added.contains(field), field + " in " + out);
        }
    }

    @Test
    void preparationStopsWithAMessageAndSavesNothing() throws Exception {
        // Running as user 1002 through --set is expected to reach the empty-company message, with
        // success false.
        String noCompany = api(TripReqBillSaveApiPlugin.class.getName(), "er_tripreqbill",
            "{\"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\"}", "--set", "standin.userId=1002");
        assertTrue(noCompany.contains("\"message\":\"申请人公司为空，请联系管理员设置\",\"success\":false"), noCompany);
        // A slash-separated startdate cannot be parsed, so the date-conversion message comes back
        // instead of a save.
        String badDate = api(TripReqBillSaveApiPlugin.class.getName(), "er_tripreqbill",
            "{\"startdate\": \"2024/03/01\", \"enddate\": \"2024-03-03\"}");
        assertTrue(badDate.contains("\"message\":\"日期转换出错\""), badDate);
        // Neither run may print an added line, because both stops happen before anything is saved.
        assertFalse(noCompany.contains("added ") || badDate.contains("added "), noCompany + badDate);
    }

    @Test
    void submitSavesSubmitsAndNamesTheBillNumber() throws Exception {
        // The billno in the body reaches both the reply text and the saved row; billstatus B on
        // the added line shows that the submit followed the save.
        String out = api(TripReqBillSubmitApiPlugin.class.getName(), "er_tripreqbill",
            "{\"billno\": \"TR-009\", \"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\", \"triporiamount\": 80}");
        assertTrue(out.contains("出差申请单已经提交，单据编号为TR-009"), out);
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_tripreqbill ") && l.contains("\"billstatus\":\"B\"")), out);
    }

    @Test
    void submitNeedsATripTypeWhenTheCompanyHasNoDefault(@TempDir Path dir) throws Exception {
        // This file holds only one trip type, which is not a default. Passed after the default
        // records, it leaves the company without a default type, so submit refuses with the
        // trip-type message and adds nothing.
        Path noDefault = dir.resolve("types.json");
        Files.writeString(noDefault, "{\"er_triptype\": [{\"id\": 11, \"name\": \"Business trip\", \"default\": false, \"enable\": true}]}");
        String out = api(TripReqBillSubmitApiPlugin.class.getName(), "er_tripreqbill",
            "{\"startdate\": \"2024-03-01\", \"enddate\": \"2024-03-03\"}", "--records", noDefault.toString());
        assertTrue(out.contains("\"message\":\"出差类型不允许为空\",\"success\":false"), out);
        assertFalse(out.contains("added "), out);
    }

    @Test
    void reimbursementIsPushedFromTheRequestWithTheInvoiceCloudCard() throws Exception {
        // Pushes a reimbursement from request 5001. The new bill carries origin 3 and the
        // request's description, and the reply carries the invoice-cloud card fields ticketParam
        // and tin plus the request's start and end dates.
        String out = api(AICreateTripReimburseApiPlugin.class.getName(), "er_tripreimbursebill",
            "{\"billId\": 5001, \"AI_DEVICE\": \"APP_CHATBOT\", \"cardId\": \"c1\"}");
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_tripreimbursebill ") && l.contains("\"origin\":3")
            && l.contains("\"description\":\"Visit client\"")), out);
        assertTrue(out.contains("\"ticketParam\":\"10100\""), out);
        assertTrue(out.contains("\"tin\":\"91310000TAX\""), out);
        assertTrue(out.contains("\"startdate\":\"2024-03-01\"") && out.contains("\"enddate\":\"2024-03-03\""), out);
    }

    @Test
    void aDraftReimbursementAlreadyPushedIsReturnedInstead(@TempDir Path dir) throws Exception {
        // A link row from request 5001 to reimbursement 6001 marks the draft as already pushed.
        Path links = dir.resolve("links.json");
        Files.writeString(links, "{\"_links\": [{\"from\": \"er_tripreqbill\", \"fromId\": 5001, \"to\": \"er_tripreimbursebill\", \"toId\": 6001}]}");
        String out = api(AICreateTripReimburseApiPlugin.class.getName(), "er_tripreimbursebill",
            "{\"billId\": 5001, \"AI_DEVICE\": \"APP_CHATBOT\"}", "--records", links.toString());
        // No new bill is added; the answer names 6001 and the trip's from and to cities instead.
        assertFalse(out.contains("added er_tripreimbursebill"), out);
        assertTrue(out.contains("\"billNumber\":6001"), out);
        assertTrue(out.contains("\"from\":\"Shanghai\"") && out.contains("\"to\":\"Beijing\""), out);
    }

    @Test
    void reimbursementSubmitAnswersWithTheTripDates() throws Exception {
        // Submitting 6001 changes only its billstatus to B, and the reply's title comes with the
        // trip's dates.
        String out = api(AITripReimburseSubmitApiPlugin.class.getName(), "er_tripreimbursebill",
            "{\"id\": 6001, \"AI_DEVICE\": \"APP_CHATBOT\"}");
        assertTrue(out.contains("changed er_tripreimbursebill 6001 {\"billstatus\":\"B\"}"), out);
        assertTrue(out.contains("\"title\":\"已成功为你提交。\""), out);
        assertTrue(out.contains("\"startdate\":\"2024-03-01\"") && out.contains("\"enddate\":\"2024-03-03\""), out);
    }

    @Test
    void invoiceCloudSettingsOfTheUsersCostCompany() throws Exception {
        // Reads the invoice-cloud settings of the user's cost company. The card carries client_id,
        // the company name and total 0, and exactly one result line is printed.
        String out = api(AIGetInvoiceCloudCfgApiPlugin.class.getName(), "er_dailyreimbursebill", "{\"cardId\": \"c9\"}");
        assertTrue(out.contains("\"client_id\":\"cid\""), out);
        assertTrue(out.contains("\"ghf_mc\":\"Head office Ltd\""), out);
        assertTrue(out.contains("\"total\":0"), out);
        assertEquals(1, out.lines().filter(l -> l.startsWith("result ")).count(), out);
    }

    @Test
    void theUsersInvoicesOfTheLastTwoMonthsComeFromTheInvoiceCloud() throws Exception {
        String server = Path.of(AiAssistantCommandsTest.class.getResource("server.json").toURI()).toString();
        // With server.json answering the query, both serials S-1 and S-2 come back with total 2.
        String out = api(AIGetInvoiceInfoApiPlugin.class.getName(), "er_dailyreimbursebill", "{\"cardId\": \"c9\"}", "--server", server);
        assertTrue(out.contains("\"serialNo\":\"S-1\"") && out.contains("\"serialNo\":\"S-2\"") && out.contains("\"total\":2"), out);
        // The query goes to the byuser path with tok-1 as access_token and a reqid after it.
        assertTrue(out.contains("server got: POST /m4/invoice/byuser?access_token=tok-1&reqid="), out);
    }

    @Test
    void anExpiredTokenIsRenewedAndTheQueryAskedAgain(@TempDir Path dir) throws Exception {
        // Each path maps to a list of replies taken in turn. The first byuser reply reports an
        // expired token, so the plugin fetches the second token and repeats the query, which the
        // second reply answers.
        Path server = Files.writeString(dir.resolve("server.json"), """
            {"POST /base/oauth/token": [{"body": {"errcode": "0000", "access_token": "tok-1"}}, {"body": {"errcode": "0000", "access_token": "tok-2"}}],
             "POST /m4/invoice/byuser": [{"body": {"errcode": "1300", "responseCode": 403, "description": "token expired"}},
               {"body": {"errcode": "0000", "responseCode": 200, "totalElement": 1, "data": [{"serialNo": "S-1", "totalAmount": 35.5}]}}]}
            """);
        String out = api(AIGetInvoiceInfoApiPlugin.class.getName(), "er_dailyreimbursebill", "{\"cardId\": \"c9\"}", "--server", server.toString());
        // The repeated query must carry tok-2, which shows the token was renewed rather than
        // reused.
        assertTrue(out.contains("server got: POST /m4/invoice/byuser?access_token=tok-2&reqid="), out);
        assertTrue(out.contains("\"serialNo\":\"S-1\"") && out.contains("\"total\":1"), out);
    }
}
