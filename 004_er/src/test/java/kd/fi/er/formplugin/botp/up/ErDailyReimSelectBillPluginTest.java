/*
 * Runs three pick forms through the runner's form command: the web pick for a reimbursement, the
 * mobile pick, and the repayment pick of receipts. The first two write the shared LOANS records to
 * a temp file for each test. Each run passes the form's parameters, selects entry rows and clicks
 * the confirm button. The checks read which bills were listed and what was handed back.
 */
package kd.fi.er.formplugin.botp.up;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.botp.ErDailyReimUpBillMobPlugin;
import standin.runner.Runner;

/** Pulling source bills into a reimbursement: the pick forms list the applier's loans with a balance and hand back the chosen rows. */
class ErDailyReimSelectBillPluginTest {

    /**
     * Four bills, all in status G in company 100000. LN-1 has 300 left on expense row 41, LN-2 has
     * 0 on row 42, LN-3 belongs to applier 1002, and trip request TL-1 has 120 left on trip row
     * 31. The org's loandrawrange is "0". _fields gives the mobile form's entry columns and their
     * types.
     */
    static final String LOANS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"loandrawrange": "0"}}],
         "_fields": {"er_dailyreimupbill_mob": {"entryentity.billid": "long", "entryentity.billno": "text", "entryentity.entryid": "long",
                     "entryentity.entrykey": "text", "entryentity.srcbilltype": "text", "entryentity.description": "text"}},
         "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}],
         "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}, {"id": 1002, "name": "Han Mei", "number": "U1002"}],
         "bd_currency": [{"id": 7, "name": "CNY"}],
         "er_dailyloanbill": [
           {"id": 4001, "billno": "LN-1", "billstatus": "G", "description": "Trip cash", "company": {"id": 100000}, "applier": {"id": 1001},
            "currency": {"id": 7}, "expenseentryentity": [{"id": 41, "orgiexpebalanceamount": 300.00, "expebalanceamount": 300.00}]},
           {"id": 4002, "billno": "LN-2", "billstatus": "G", "description": "Paid back", "company": {"id": 100000}, "applier": {"id": 1001},
            "currency": {"id": 7}, "expenseentryentity": [{"id": 42, "orgiexpebalanceamount": 0.00, "expebalanceamount": 0.00}]},
           {"id": 4003, "billno": "LN-3", "billstatus": "G", "description": "Han's", "company": {"id": 100000}, "applier": {"id": 1002},
            "currency": {"id": 7}, "expenseentryentity": [{"id": 43, "orgiexpebalanceamount": 50.00, "expebalanceamount": 50.00}]}],
         "er_tripreqbill": [
           {"id": 3001, "billno": "TL-1", "billstatus": "G", "description": "Trip loan", "company": {"id": 100000}, "applier": {"id": 1001},
            "currency": {"id": 7}, "tripentry": [{"id": 31, "oriaccbalanceamount": 120.00, "accbalanceamount": 120.00}]}]}
        """;

    @Test
    void webPickListsOpenLoansAndReturnsTheChosenRows(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, LOANS);
        // Both source types are named in filterentity, filterbill is an empty map and writeofftype
        // is true. Selection 0,1 takes the two rows that are listed.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbure_botp", "--type", "form",
            "--param", "company=100000", "--param", "applier=1001", "--param", "filterentity=[\"er_dailyloanbill\",\"er_tripreqbill\"]",
            "--param", "filterbill={}", "--param", "writeofftype=true", "--plugin", ErDailyReimSelectBillPlugin.class.getName(),
            "--select", "entryentity:0,1", "--click", "btn_ok");
        // only the applier's loans with a balance: LN-1 and the trip loan
        assertTrue(out.contains("\"reason\":\"Trip cash\""), out);
        assertTrue(out.contains("\"reason\":\"Trip loan\""), out);
        // LN-2's balance is zero, so it is not listed.
        assertFalse(out.contains("Paid back"), out);
        // LN-3 belongs to applier 1002, not 1001.
        assertFalse(out.contains("Han's"), out);
        // grouped by source bill type, each row with its entry
        assertTrue(out.contains("\"er_dailyloanbill\":[{\"billNo\":\"LN-1\",\"entryEntityKey\":\"expenseentryentity\",\"entryPrimaryKeyValue\":41,"), out);
        // Each source type is its own key, and each row carries its entry key and entry id:
        // expenseentryentity 41 for the loan, tripentry 31 for the trip request.
        assertTrue(out.contains("\"er_tripreqbill\":[{\"billNo\":\"TL-1\",\"entryEntityKey\":\"tripentry\",\"entryPrimaryKeyValue\":31,"), out);
    }

    @Test
    void mobilePickReturnsTheChosenLoan(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, LOANS);
        // The mobile form draws from loans only, for applier 1001 in company, org and cost company
        // 100000. mobilesearchap is registered as a MobileSearch control, and the click uses the
        // key confrim.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_dailyreimupbill_mob", "--type", "mobileform",
            "--param", "drawSourceEntity=er_dailyloanbill", "--param", "applierId=1001", "--param", "companyId=100000",
            "--param", "orgId=100000", "--param", "costCompanyId=100000", "--plugin", ErDailyReimUpBillMobPlugin.class.getName(),
            "--control", "mobilesearchap=kd.bos.list.MobileSearch", "--select", "entryentity:0", "--click", "confrim");
        assertTrue(out.contains("returned [{\"billNo\":\"LN-1\","), out);
        // formID and primaryKeyValue 4001 point back to LN-1 as the returned bill.
        assertTrue(out.contains("\"formID\":\"er_dailyloanbill\",\"pageIndex\":0,\"primaryKeyValue\":4001"), out);
        // LN-2 has a zero balance.
        assertFalse(out.contains("LN-2"), out);
        // LN-3 belongs to another applier.
        assertFalse(out.contains("LN-3"), out);
    }

    @Test
    void repaymentPickOffersOnlyReceiptsFreeToLink(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Repayment 1 has no receipt rows, and repayment 2 already links receipt 12. Receipts 12
        // to 14 each differ from REC-11 in one way: 12 is linked, 13 is in status A, and 14 comes
        // from account 9999 instead of 6222.
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_repaymentbill": [
               {"id": 1, "billno": "RP-1", "applier": {"id": 1001}, "payeraccount": "6222", "recentry": []},
               {"id": 2, "billno": "RP-2", "applier": {"id": 1001}, "payeraccount": "6222", "recentry": [{"id": 21, "recbillid": 12}]}],
             "cas_recbill": [
               {"id": 11, "billno": "REC-11", "billstatus": "C", "payeracctbanknum": "6222", "sourcebilltype": "cas_recbill", "actrecamt": 100.00},
               {"id": 12, "billno": "REC-12", "billstatus": "C", "payeracctbanknum": "6222", "sourcebilltype": "cas_recbill", "actrecamt": 50.00},
               {"id": 13, "billno": "REC-13", "billstatus": "A", "payeracctbanknum": "6222", "sourcebilltype": "cas_recbill", "actrecamt": 70.00},
               {"id": 14, "billno": "REC-14", "billstatus": "C", "payeracctbanknum": "9999", "sourcebilltype": "cas_recbill", "actrecamt": 90.00}]}
            """);
        // Opens the pick in select mode for repayment 1, whose payer account is 6222, and confirms
        // the first listed row.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_repayment_selectbill", "--type", "form",
            "--param", "repaymentbillId=1", "--param", "selType=select", "--plugin", ErReapymentSelectBillPlugin.class.getName(),
            "--select", "entryentity:0", "--click", "btn_ok");
        // REC-12 is linked to another repayment, REC-13 not yet received, REC-14 from another account
        assertTrue(out.contains("billno=REC-11"), out);
        assertFalse(out.contains("REC-12"), out);
        assertFalse(out.contains("REC-13"), out);
        assertFalse(out.contains("REC-14"), out);
        // The selected row is handed back as return data of the entry.
        assertTrue(out.contains("returnData [entryentity{"), out);
    }
}
