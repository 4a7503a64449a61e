/*
 * Tests the web daily reimbursement import plug-ins through Runner. importInvoices clicks
 * selectinvoice on bill 7001 for a given cost company, optionally with the cloud page's return.
 * importWith adds extra records, a cloud reply file, a plug-in class and a toolbar item. The tests
 * cover merging, disabled item relations, the airport fee, tax refresh after a row delete, linking
 * by typed number, a company without invoice cloud, and a failed pick.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Daily reimbursement on the web: invoices picked in the invoice cloud's page become invoice and expense rows. */
class ImportInvoiceForDailyReimPCPluginTest {

    /**
     * %s takes the cost company id. 100000 is the company the working tests use, while 100001 is a
     * branch defined here and named as lacking invoice cloud.
     */
    private static final String BILL = """
        {"er_dailyreimbursebill": [
           {"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
            "costcompany": {"id": %s}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": true, "specialbill": "A",
            "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": []}],
         "bos_org": [{"id": 100001, "number": "2000", "name": "Branch without invoice cloud", "iscompany": true}]}
        """;

    /**
     * With no pageReturns the run ends at the click, which lets a test check that no page was
     * opened. Only the first element is ever used.
     */
    private static String importInvoices(Path dir, long costCompany, String... pageReturns) throws Exception {
        String[] run = {"form", "--records", config(), "--records", file(dir, "bill.json", String.format(BILL, costCompany)),
            "--server", cloud(), "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", ImportInvoiceForDailyReimPCPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--item", "tbmain:selectinvoice"};
        return Runner.run(pageReturns.length == 0 ? run : concat(run, "--return", pageReturns[0]));
    }

    /** The bill, with `extra` records, imports the invoices `msg` the cloud `server` gives through `plugin`'s toolbar item. */
    private static String importWith(Path dir, String extra, String server, String plugin, String item, String msg) throws Exception {
        // Always uses cost company 100000. extra.json is loaded after config and the bill, which
        // is how a test adds records such as an item relation.
        return Runner.run("form", "--records", config(), "--records", file(dir, "bill.json", String.format(BILL, 100000)),
            "--records", file(dir, "extra.json", extra), "--server", server, "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", plugin, "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--item", "tbmain:" + item,
            "--return", "{\"state\": \"0\", \"msg\": \"" + msg + "\"}");
    }

    /**
     * Returns a new array holding a followed by b, leaving both inputs unchanged.
     */
    private static String[] concat(String[] a, String... b) {
        String[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    void selectedInvoicesAreQueriedAndMergedIntoOneExpenseRow(@TempDir Path dir) throws Exception {
        // The page returns the picked serials as one comma-separated string.
        String out = importInvoices(dir, 100000, "{\"state\": \"0\", \"msg\": \"S1,S2\"}");
        assertTrue(out.contains("showForm FormShowParameter{formId=er_invoicecloudpage_pc"), out);
        assertTrue(out.contains("POST /m4/invoice/query?access_token=T1&"), out);
        assertTrue(out.contains("\"serialNo\":\"S1,S2\""), out);
        // the merge rule of type 1 invoices ("0": merge) puts both invoices' items on one row of the mapped item
        assertTrue(out.contains("\"expenseitem\":{\"id\":70},"), out);
        // 159 is S1's 106 plus S2's 53 on one row. A separate 106 row must not appear.
        assertTrue(out.contains("\"expenseamount\":159,"), out);
        assertFalse(out.contains("\"expenseamount\":106,"), out);
        assertTrue(out.contains("\"serialno\":\"S1\"") && out.contains("\"serialno\":\"S2\""), out);
    }

    @Test
    void anItemNotEnabledForTheBillTypeIsNotMapped(@TempDir Path dir) throws Exception {
        // the meal item's relation to the daily reimbursement is disabled
        String out = importWith(dir, "{\"er_expenseitembill\": [{\"id\": 57, \"billtype\": {\"id\": 55}, \"expenseitem\": {\"id\": 70}, \"enable\": \"0\"}]}",
            cloud(), ImportInvoiceForDailyReimPCPlugin.class.getName(), "selectinvoice", "S1,S2");
        assertTrue(out.contains("\"expenseamount\":159,"), out);
        assertFalse(out.contains("\"expenseitem\":{\"id\":70}"), out);
    }

    @Test
    void allInOneRowTakesTheAirportFeeOfAnInvoiceOnceWhateverItsItems(@TempDir Path dir) throws Exception {
        // S3's 209.00 total is 100 + 6 + 50 + 3 from its two items, plus the 50.00 airport fee.
        String server = file(dir, "cloud.json", """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/bill/attachment": {"body": {"errcode": "0000", "data": []}},
             "POST /m4/invoice/query": {"body": {"errcode": "0000", "data": [
               {"serialNo": "S3", "invoiceType": "1", "invoiceCode": "044001", "invoiceNo": "0003", "invoiceDate": "2024-03-01",
                "totalAmount": 209.00, "taxAmount": 9.00, "airportConstructionFee": 50.00, "items": [
                  {"goodsName": "*餐饮服务*餐费", "taxRate": 0.06, "taxAmount": 6.00, "detailAmount": 100.00},
                  {"goodsName": "*餐饮服务*餐费", "taxRate": 0.06, "taxAmount": 3.00, "detailAmount": 50.00}]}]}}}
            """);
        String out = importWith(dir, "{}", server, ImportInvoiceForDailyReimPCInOneExpenseItem.class.getName(), "selectinvoiceallinone", "S3");
        // The fee lands once as 50, not 100 (once per item), although S3 has two items.
        assertTrue(out.contains("\"airportconstructionfee\":50,"), out);
    }

    @Test
    void aRowWithoutTaxTakesTheRateAndTaxOfItsOwnInvoiceItems(@TempDir Path dir) throws Exception {
        // Each row is linked through invoiceitementry to its own invoice's item. Item 7031 has
        // rate 0.06 and tax 6 for row 7011, and item 7032 has rate 0.06 and tax 3 for row 7012.
        // Both rows start with zero tax.
        String bill = file(dir, "bill.json", """
            {"er_dailyreimbursebill": [
               {"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "automapinvoice": true,
                "expenseentryentity": [
                  {"id": 7011, "itemfrom": "1", "expenseitem": {"id": 70}, "expenseamount": 106.00, "taxrate": 0, "taxamount": 0},
                  {"id": 7012, "itemfrom": "1", "expenseitem": {"id": 70}, "expenseamount": 53.00, "taxrate": 0, "taxamount": 0}],
                "invoiceentry": [{"id": 7021, "serialno": "S1", "invoicetype": "1"}, {"id": 7022, "serialno": "S2", "invoicetype": "1"}],
                "invoiceitementry": [
                  {"id": 7031, "invoiceheadentryid": 7021, "itementryid": 7011, "invoiceitemtaxrate": 0.06, "invoiceitemtaxamout": 6.00, "invoiceitemoffset": true},
                  {"id": 7032, "invoiceheadentryid": 7022, "itementryid": 7012, "invoiceitemtaxrate": 0.06, "invoiceitemtaxamout": 3.00, "invoiceitemoffset": true}]}]}
            """);
        // deleting the second row refreshes the offset of the rows left
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", ImportInvoiceForDailyReimPCPlugin.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--delrow", "expenseentryentity@1");
        // After row 7012 (index 1) is deleted, row 7011 takes rate 6 (0.06 shown as a percentage)
        // and tax 6 from its own item 7031, not from 7032.
        assertTrue(out.contains("\"id\":7011,\"itemfrom\":\"1\",\"expenseitem\":{\"id\":70},\"expenseamount\":106,\"taxrate\":6,\"taxamount\":6}"), out);
    }

    @Test
    void invoiceNumbersTypedWithSpacesAreLinkedByNumber(@TempDir Path dir) throws Exception {
        // automapinvoice is false. The row's typed numbers are 0001, 0002, with a space after the
        // comma.
        String bill = file(dir, "bill.json", """
            {"er_dailyreimbursebill": [
               {"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "automapinvoice": false,
                "expenseentryentity": [{"id": 7011, "itemfrom": "0", "expenseitem": {"id": 70}, "expenseamount": 159.00, "invoiceno_entry": "0001, 0002"}],
                "invoiceentry": [{"id": 7021, "serialno": "S1", "invoicetype": "1", "invoiceno": "0001"},
                                 {"id": 7022, "serialno": "S2", "invoicetype": "1", "invoiceno": "0002"}],
                "invoiceitementry": [], "invoiceandexpense": []}]}
            """);
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_dailyreimbursebill", "--pk", "7001",
            "--plugin", ImportInvoiceForDailyReimPCWithoutExpenseItem.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--item", "advcontoolbarap22:mapinvoicebyinvoiceno");
        assertTrue(out.contains("success 票号自动关联成功"), out);
        // Both invoices link to row 7011, so 0002 is matched despite the space typed before it.
        assertTrue(out.contains("\"expenseentryid\":7011,\"invoiceentryid\":7021") && out.contains("\"expenseentryid\":7011,\"invoiceentryid\":7022"), out);
    }

    @Test
    void aCostCompanyWithoutInvoiceCloudOpensNoPage(@TempDir Path dir) throws Exception {
        // The cost company is branch 100001 and no page return is given.
        String out = importInvoices(dir, 100001);
        assertTrue(out.contains("tip 当前组织未启用发票云，请先启用。"), out);
        assertFalse(out.contains("showForm"), out);
        // Only a tip is shown: no page opens and no cloud request is made.
        assertFalse(out.contains("server got"), out);
    }

    @Test
    void aFailedPickShowsTheCloudsMessageAndImportsNothing(@TempDir Path dir) throws Exception {
        // State 1 marks a failed pick, and its msg is shown as an error.
        String out = importInvoices(dir, 100000, "{\"state\": \"1\", \"msg\": \"会话已过期\"}");
        assertTrue(out.contains("error 会话已过期"), out);
        assertFalse(out.contains("/m4/invoice/query"), out);
        // No query is sent and both entries stay empty.
        assertTrue(out.contains("\"expenseentryentity\":[],\"invoiceentry\":[]"), out);
    }
}
