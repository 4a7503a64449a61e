/*
 * Calls AppMainPageService.getMainAppData through Runner's call command and checks the JSON text
 * it returns. The service reads records from a JSON file in a temporary folder, with the current
 * user fixed at 1001. The first test supplies an organisation, a currency with a sign and two
 * decimals, and an accounting system that ties them together, so amounts print with that sign and
 * with thousands grouping. The second test leaves out the currency and the accounting system and
 * expects bare numbers. Each assertion passes the whole output as its message, so a failure shows
 * what the cards held.
 */
package kd.fi.er.web.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The home-page card "my expenses", run as the runner's call does. */
class AppMainPageServiceTest {

    @Test
    void cardCountsAndSumsTheUsersOpenBills(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Users 1001 and 2002 each own bills in several statuses, so the totals asserted below
        // show which bills were picked.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "HQ", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "CNY", "sign": "$", "amtprecision": 2}],
             "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 1}}],
             "er_tripreqbill": [
               {"id": 11, "billstatus": "E", "isloan": "0", "applier": {"id": 1001}, "creator": {"id": 1001}},
               {"id": 12, "billstatus": "A", "isloan": "0", "applier": {"id": 1001}, "creator": {"id": 1001}},
               {"id": 13, "billstatus": "E", "isloan": "0", "applier": {"id": 2002}, "creator": {"id": 2002}}],
             "er_tripreimbursebill": [
               {"id": 21, "billstatus": "E", "applier": {"id": 1001}, "notpayamount": 100.25},
               {"id": 22, "billstatus": "F", "applier": {"id": 1001}, "notpayamount": 1000.00},
               {"id": 23, "billstatus": "A", "applier": {"id": 1001}, "notpayamount": 7.00}],
             "er_dailyreimbursebill": [
               {"id": 31, "billstatus": "C", "applier": {"id": 1001}, "notpayamount": 30.00},
               {"id": 32, "billstatus": "B", "applier": {"id": 2002}, "notpayamount": 5.00}]}
            """);
        String out = Runner.run("call", "--records", records.toString(), "--set", "standin.userId=1001",
            "--method", "kd.fi.er.web.service.AppMainPageService.getMainAppData");
        assertTrue(out.contains("\"value\":\"1笔\""), out);
        // Only bills 21 and 22 make this total (100.25 + 1000.00 = 1100.25); adding bill 23's 7.00
        // would give 1107.25.
        assertTrue(out.contains("\"value\":\"$1,100.25\""), out);
        // This is bill 31 alone; bill 32 belongs to user 2002.
        assertTrue(out.contains("\"value\":\"$30.00\""), out);
    }

    @Test
    void withoutABaseCurrencyTheAmountsArePlainNumbers(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "HQ", "iscompany": true}],
             "er_tripreimbursebill": [{"id": 21, "billstatus": "E", "applier": {"id": 1001}, "notpayamount": 100.25}],
             "er_dailyreimbursebill": [{"id": 31, "billstatus": "C", "applier": {"id": 1001}, "notpayamount": 30.00}]}
            """);
        String out = Runner.run("call", "--records", records.toString(), "--set", "standin.userId=1001",
            "--method", "kd.fi.er.web.service.AppMainPageService.getMainAppData");
        // With no trip request records, this card still appears and counts zero.
        assertTrue(out.contains("\"title\":\"待报销(出差申请)\",\"value\":\"0笔\""), out);
        assertTrue(out.contains("\"value\":\"100.25\"") && out.contains("\"value\":\"30.00\""), out);
    }
}
