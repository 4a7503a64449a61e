/*
 * Drives a daily reimbursement bill through the merge and split toolbar items with
 * InvoiceCommonBillPlugin and MergeExpenseOrTripDetailPlugin loaded together. It checks the bill's
 * rows, invoice item links and expense-invoice links in the output. Each case builds the same
 * two-row bill from BILL, varying the second row's origin and cost company to trip the merge
 * checks. The split case also enters the split-count page, sets the count and confirms, then
 * checks how amounts are shared and where the new rows go.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.ExpenseSplitCountPlugin;
import kd.fi.er.formplugin.invoicecloud.v2.plugin.InvoiceCommonBillPlugin;
import standin.runner.Runner;

/**
 * Merging and splitting expense rows: the rules of InvoiceCommonBillPlugin decide, MergeExpenseOrTripDetailPlugin merges,
 * and splits into the count given in the split-count page (ExpenseSplitCountPlugin).
 */
class MergeExpenseOrTripDetailPluginTest {

    /**
     * Template with two placeholders, filled by String.format: the second row's itemfrom and its
     * cost company id. Each row has its own invoice and invoice item entry. Merge rule 7090
     * compares cost companies, and org 100001 exists so it can be the differing company.
     */
    private static final String BILL = """
        {"er_dailyreimbursebill": [
           {"id": 7001, "billno": "DRB-001", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000},
            "currency": {"id": 1}, "automapinvoice": true,
            "expenseentryentity": [
              {"id": 7011, "itemfrom": "1", "expenseitem": {"id": 70}, "entrycostcompany": {"id": 100000}, "expenseamount": 106.00,
               "orientryamount": 100.00, "taxamount": 6.00, "taxrate": 6, "airportconstructionfee": 0, "invoicetypeitem": "1", "invoiceno_entry": "0001"},
              {"id": 7012, "itemfrom": "%s", "expenseitem": {"id": 70}, "entrycostcompany": {"id": %s}, "expenseamount": 53.00,
               "orientryamount": 50.00, "taxamount": 3.00, "taxrate": 6, "airportconstructionfee": 0, "invoicetypeitem": "1", "invoiceno_entry": "0002"}],
            "invoiceentry": [{"id": 7021, "serialno": "S1", "invoiceno": "0001", "totalamount": 106.00, "islinkagedetail": true},
                             {"id": 7022, "serialno": "S2", "invoiceno": "0002", "totalamount": 53.00, "islinkagedetail": true}],
            "invoiceitementry": [{"id": 7031, "invoiceheadentryid": 7021, "itementryid": 7011},
                                 {"id": 7032, "invoiceheadentryid": 7022, "itementryid": 7012}],
            "invoiceandexpense": []}],
         "er_mergerulecfg": [{"id": 7090, "billtype": "er_dailyreimbursebill", "entrycostcompany": true}],
         "bos_org": [{"id": 100001, "number": "2000", "name": "Branch", "iscompany": true}]}
        """;

    /**
     * Loads the filled bill as record 7001, selects rows 0 and 1 of the expense entry and clicks
     * the merge item. In the cases below, secondRowFrom "1" lets the merge go ahead and "0" gets
     * it refused.
     */
    private static String merge(Path dir, String secondRowFrom, long secondRowCostCompany) throws Exception {
        return Runner.run("form", "--records", config(), "--records", file(dir, "bill.json", String.format(BILL, secondRowFrom, secondRowCostCompany)),
            "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", InvoiceCommonBillPlugin.class.getName(), "--plugin", MergeExpenseOrTripDetailPlugin.class.getName(),
            "--select", "expenseentryentity:0,1", "--item", "advcontoolbarap3:merge");
    }

    @Test
    void twoInvoiceRowsBecomeOneWithTheirSums(@TempDir Path dir) throws Exception {
        String out = merge(dir, "1", 100000);
        assertTrue(out.contains("\"expenseentryentity\":[{\"seq\":1,\"id\":7011,"), out);
        assertFalse(out.contains("\"id\":7012,"), out);
        // Sums of the two rows: 106 + 53 = 159, 100 + 50 = 150 and 6 + 3 = 9, with trailing zeros
        // dropped in the output.
        assertTrue(out.contains("\"expenseamount\":159,\"orientryamount\":150,\"taxamount\":9,"), out);
        // The invoice numbers of both rows are joined with a comma in row order.
        assertTrue(out.contains("\"invoiceno_entry\":\"0001,0002\""), out);
        // the second invoice's items now belong to the merged row
        assertTrue(out.contains("{\"seq\":2,\"id\":7032,\"invoiceheadentryid\":7022,\"itementryid\":7011}"), out);
    }

    @Test
    void withoutAutoMatchingTheMergedRowsLinksReplaceTheirOwn(@TempDir Path dir) throws Exception {
        // String.replace must match the exact spacing in BILL. If the template's text changes,
        // these replacements silently do nothing and the case no longer turns automatic matching
        // off.
        String bill = String.format(BILL, "1", 100000).replace("\"automapinvoice\": true", "\"automapinvoice\": false")
            .replace("\"invoiceandexpense\": []", "\"invoiceandexpense\": [{\"id\": 7041, \"expenseentryid\": 7011, \"invoiceentryid\": 7021},"
                + " {\"id\": 7042, \"expenseentryid\": 7012, \"invoiceentryid\": 7022}]");
        String out = Runner.run("form", "--records", config(), "--records", file(dir, "bill.json", bill),
            "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", InvoiceCommonBillPlugin.class.getName(), "--plugin", MergeExpenseOrTripDetailPlugin.class.getName(),
            "--select", "expenseentryentity:0,1", "--item", "advcontoolbarap3:merge");
        // both old links go; the kept row 7011 is linked to both invoices
        assertFalse(out.contains("\"id\":7041,") || out.contains("\"id\":7042,"), out);
        assertTrue(out.contains("\"expenseentryid\":7011,\"invoiceentryid\":7021") && out.contains("\"expenseentryid\":7011,\"invoiceentryid\":7022"), out);
    }

    @Test
    void aRowNotFromTheInvoiceCloudIsNotMerged(@TempDir Path dir) throws Exception {
        // With itemfrom "0" on the second row the merge is refused, so row 7012 is still in the
        // output.
        String out = merge(dir, "0", 100000);
        assertTrue(out.contains("tip 不要选择未关联发票的费用明细进行合并操作。"), out);
        assertTrue(out.contains("\"id\":7012,"), out);
    }

    @Test
    void theBillsMergeRuleWantsOneCostCompany(@TempDir Path dir) throws Exception {
        // Both rows have itemfrom "1" but bear different cost companies, which merge rule 7090
        // (entrycostcompany true) does not allow.
        String out = merge(dir, "1", 100001);
        assertTrue(out.contains("tip 费用承担公司相同才能合并。"), out);
        assertTrue(out.contains("\"id\":7012,"), out);
    }

    @Test
    void aSplitRowSharesItsAmountsTheLastRowTakingTheRest(@TempDir Path dir) throws Exception {
        // Only row 0 is selected. The split-count page is entered, its stepper set to 3 and OK
        // clicked, then the runner leaves it and answers Yes to the confirmation that follows.
        String out = Runner.run("form", "--records", config(), "--records", file(dir, "bill.json", String.format(BILL, "1", 100000)),
            "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", InvoiceCommonBillPlugin.class.getName(), "--plugin", MergeExpenseOrTripDetailPlugin.class.getName(),
            "--select", "expenseentryentity:0", "--item", "advcontoolbarap3:split",
            "--enter", ExpenseSplitCountPlugin.class.getName(), "--value", "stepperfield=3", "--click", "btnok", "--leave",
            "--confirm", "Yes");
        // The count page hands 3 back to the bill as its return data.
        assertTrue(out.contains("returnData {splitcount=3}"), out);
        // 106.00 in three: 35.33, 35.33 and the rest 35.34 (tax 6.00: 2 each), inserted after the split row
        assertTrue(out.contains("\"id\":7011,\"itemfrom\":\"1\",\"expenseitem\":{\"id\":70},\"entrycostcompany\":{\"id\":100000},"
            + "\"expenseamount\":35.33,"), out);
        // The untaxed amount follows the same rule: 100 in three gives 33.33 twice and the rest,
        // 33.34, on the last new row.
        assertTrue(out.contains("\"expenseamount\":35.34,\"taxrate\":6,\"taxamount\":2,\"orientryamount\":33.34,"), out);
        // With two rows inserted after row 1, the former second row 7012 moves to seq 4.
        assertTrue(out.contains("{\"seq\":4,\"id\":7012,"), out);
    }
}
