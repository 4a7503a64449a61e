/*
 * Converts one meal checking bill into a public reimbursement and checks the header, amounts and
 * payer fields the plugin sets. In the first test every row is in currency 7, and the applier data
 * comes from user 1001. The supplier is found through the er_biz_info record whose number matches
 * the bill's server field. The second test adds a row in currency 8 and an accounting system for
 * org 100000 with base currency 7 and rate table 3, so the foreign row is converted before
 * summing.
 */
package kd.fi.er.formplugin.daily.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** A meal checking bill pushed to a public reimbursement: the applier's data, amounts summed, the supplier paid. */
class MealCheckingBillToReimBotpPluginTest {

    @Test
    void reimbursementSumsTheMealsAndPaysTheSupplier(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // User 1001 has one job row that is not part-time, in department 200, and org 200's parent
        // is 100000.
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "phone": "138", "entryentity": [{"id": 1101, "dpt": {"id": 200}, "ispartjob": false, "position": "Clerk"}]}],
             "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}, {"id": 200, "name": "Sales", "number": "S", "parent": {"id": 100000}}],
             "bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "er_biz_info": [{"id": 50, "number": "MEITUAN", "provider": {"id": 60, "_entity": "bd_supplier"}}],
             "bd_supplier": [{"id": 60, "name": "Meal Co", "entry_bank": [{"id": 61, "bankaccount": "3333", "accountname": "Meal Co", "isdefault_bank": true}]}],
             "er_mealcheckingbill": [
               {"id": 1, "billno": "MC-1", "billstatus": "C", "server": "MEITUAN", "happenddate": "2024-03-05",
                "costcompany": {"id": 100000}, "currency": {"id": 7},
                "expenseentryentity": [
                  {"id": 11, "entrycurrency": {"id": 7}, "expenseamount": 100.00, "taxamount": 6.00, "expeapproveamount": 100.00, "approvetax": 6.00},
                  {"id": 12, "entrycurrency": {"id": 7}, "expenseamount": 50.50, "taxamount": 0.00, "expeapproveamount": 50.50, "approvetax": 0.00}]}]}
            """);
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_mealcheckingbill", "--to", "er_publicreimbursebill",
            "--plugin", MealCheckingBillToReimBotpPlugin.class.getName(), "--pk", "1");
        // Department 200 becomes org_id and its parent 100000 becomes company_id. tel and
        // applierpositionstr come from user 1001's record and its job row.
        assertTrue(out.contains("\"org_id\":200,\"company_id\":100000,\"tel\":\"138\",\"applier_id\":1001,\"applierpositionstr\":\"Clerk\""), out);
        // The description joins the cost company's name, the month of happenddate (3) and a fixed
        // text. approveamount and payamount are the two rows summed: 100.00 + 50.50 = 150.5.
        assertTrue(out.contains("\"description\":\"Head Co3月用餐费用报销。\",\"approveamount\":150.5,\"payamount\":150.5,"), out);
        // amount without tax: 100 - 6
        assertTrue(out.contains("\"orientryamount\":94,"), out);
        // The supplier's bank row with isdefault_bank set supplies the payer name and account.
        assertTrue(out.contains("\"payername\":\"Meal Co\",\"payeraccount\":\"3333\""), out);
        // The supplier's entity name becomes payertype, and its id 60 fills supplier.
        assertTrue(out.contains("\"payertype\":\"bd_supplier\",\"supplier\":60"), out);
    }

    @Test
    void aMealInAnotherCurrencyIsPaidInTheBaseCurrency(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Rate table 3 holds 7.0 from currency 8 to currency 7, matching the base currency of org
        // 100000's accounting system. Row 12 names 100000 as its own cost company.
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}, {"id": 200, "name": "Sales", "number": "S", "parent": {"id": 100000}}],
             "bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}, {"id": 8, "name": "USD", "amtprecision": 2}],
             "bd_accountingsys": [{"id": 2, "org": {"id": 100000}, "basecurrency": {"id": 7}, "exratetable": {"id": 3, "_entity": "bd_exratetable"}}],
             "bd_exrate": [{"id": 4, "exratetable": {"id": 3, "_entity": "bd_exratetable"}, "orgcur": {"id": 8}, "cur": {"id": 7}, "excval": 7.0}],
             "er_mealcheckingbill": [
               {"id": 1, "billno": "MC-1", "billstatus": "C", "server": "MEITUAN", "happenddate": "2024-03-05",
                "costcompany": {"id": 100000}, "currency": {"id": 7},
                "expenseentryentity": [
                  {"id": 11, "entrycurrency": {"id": 7}, "expenseamount": 100.00, "taxamount": 6.00, "expeapproveamount": 100.00, "approvetax": 6.00},
                  {"id": 12, "entrycurrency": {"id": 8}, "entrycostcompany": {"id": 100000}, "expenseamount": 10.00, "taxamount": 0.00, "expeapproveamount": 10.00, "approvetax": 0.00}]}]}
            """);
        // This run gives no user, supplier or er_biz_info data, so it checks only the amounts.
        String out = Runner.run("convert", "--records", records.toString(), "--from", "er_mealcheckingbill", "--to", "er_publicreimbursebill",
            "--plugin", MealCheckingBillToReimBotpPlugin.class.getName(), "--pk", "1");
        // 100 CNY + 10 USD at 7
        assertTrue(out.contains("\"approveamount\":170,"), out);
        // Every receive and not-paid field, in both original and local form, holds the same
        // converted total, 100 + 10 × 7.0 = 170.
        assertTrue(out.contains("\"orireceiveamount\":170,\"receiveamount\":170,\"oriaccnotpayamount\":170,\"accnotpayamount\":170"), out);
    }
}
