/*
 * Opens a mobile daily reimbursement bill without automatic matching, clicks the relate label to
 * enter the relate page, picks one expense row and one invoice there, and confirms. The checks
 * follow the data both ways. The relate page's rows carry the bill's row ids, and the picked ids
 * come back as return data. The bill then holds one expense-invoice link and shows the invoice
 * number on the related row.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob.noautomap;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * Relating by hand on mobile (no automatic matching): the relate page lists the bill's expense rows and invoices, and
 * the rows picked there are related on the bill.
 */
class ErInvoiceRelateExpenseMobPluginTest {

    @Test
    void thePickedExpenseRowIsRelatedToThePickedInvoice(@TempDir Path dir) throws Exception {
        // Automatic matching is off and no link exists yet, and the invoice item is tied to no row
        // (itementryid 0). The _fields block gives the relate page's field types, including the
        // two long entry-id fields that carry the bill's row ids into the page.
        String bill = file(dir, "bill.json", """
            {"er_stdconfig": [{"id": 60, "key": "transferouttax.formula", "value": "1"}],
             "er_dailyreimbursebill": [{"id": 7001, "billno": "DRB-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
               "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "automapinvoice": false, "deductibletaxshowtype": 1,
               "expenseentryentity": [
                 {"id": 7011, "expenseitem": {"id": 70}, "entrycurrency": {"id": 1}, "exchangerate": 1.0, "expenseamount": 106.0, "orientryamount": 106.0,
                  "invoiceno_entry": "", "invoicelink": "", "remark": "lunch", "happendate": "2024-03-01", "itemfrom": "0", "taxrate": 0.0,
                  "approvetax": 0.0, "taxamount": 0.0, "deductibletax": 0.0, "iteminoutamount": 0.0, "offset": false, "is_special_invoice": false, "price": 0.0},
                 {"id": 7012, "expenseitem": {"id": 70}, "entrycurrency": {"id": 1}, "exchangerate": 1.0, "expenseamount": 53.0, "orientryamount": 53.0,
                  "invoiceno_entry": "", "invoicelink": "", "remark": "dinner", "happendate": "2024-03-02", "itemfrom": "0", "taxrate": 0.0,
                  "approvetax": 0.0, "taxamount": 0.0, "deductibletax": 0.0, "iteminoutamount": 0.0, "offset": false, "is_special_invoice": false, "price": 0.0}],
               "invoiceentry": [{"id": 7021, "serialno": "S1", "invoicetype": "1", "invoiceno": "0001", "invoicedate": "2024-03-01", "totalamount": 106.0,
                  "taxamount_invoice": 6.0, "alltaxrate": "6", "offset_invoice": false, "offsetamount": 0.0, "inoutamount": 0.0, "ismapexpense": "0"}],
               "invoiceitementry": [{"id": 7031, "invoiceheadentryid": 7021, "itementryid": 0, "invoiceitemtaxrate": 0.06, "invoiceitemtaxamout": 6.0,
                  "excludeamount": 100.0, "goodsname": "餐费"}],
               "invoiceandexpense": [], "accountentry": [], "writeoffmoney": [], "writeoffapply": []}],
             "_fields": {"er_invoice_relate_expense": {"expenseentryentity.expenseitem": "ref:er_expenseitemedit",
               "expenseentryentity.expenseamount": "decimal", "expenseentryentity.invoiceno_entry": "text", "expenseentryentity.remark": "text",
               "expenseentryentity.happendate": "date", "expenseentryentity.expenseentryentityentryid": "long", "invoiceentry.invoicetype": "combo",
               "invoiceentry.totalamount": "decimal", "invoiceentry.invoiceno": "text", "invoiceentry.invoicedate": "date",
               "invoiceentry.invoiceentryentryid": "long"}}}
            """);
        // The steps run in order: click relatelabelap on the bill, enter the relate page under its
        // plugin, select expense row 0 and invoice row 0, then click confrim.
        String out = Runner.run("form", "--records", config(), "--records", bill, "--form", "er_dailyreimbursebill", "--type", "mobile",
            "--pk", "7001", "--plugin", ErNoAutoMapMobPlugin.class.getName(),
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel", "--control", "vectorap111=kd.bos.form.control.Vector",
            "--control", "expensesearchap=kd.bos.list.MobileSearch", "--control", "invoicesearchap=kd.bos.list.MobileSearch",
            "--click", "relatelabelap", "--enter", ErInvoiceRelateExpenseMobPlugin.class.getName(),
            "--select", "expenseentryentity:0", "--select", "invoiceentry:0", "--click", "confrim");
        // the relate page lists the bill's rows, keeping the bill's row ids
        assertTrue(out.contains("\"remark\":\"dinner\",\"expenseamount\":53,\"invoiceno_entry\":\"\",\"expenseentryentityentryid\":7012"), out);
        // The picked rows come back as lists of the bill's ids, 7011 and 7021.
        assertTrue(out.contains("returnData {expenseentryentity=[7011], invoiceentry=[7021]}"), out);
        assertTrue(out.contains("success 关联成功。"), out);
        // The link list holds exactly one element, joining row 7011 to invoice 7021, so row 7012
        // stays unlinked.
        assertTrue(out.contains("\"invoiceandexpense\":[{\"seq\":1,\"expenseentryid\":7011,\"invoiceentryid\":7021}]"), out);
        // The related row takes invoice number 0001 into its invoiceno_entry field, which was
        // empty before.
        assertTrue(out.contains("\"id\":7011,") && out.contains("\"invoiceno_entry\":\"0001\""), out);
    }
}
