/*
 * Imports two invoices into an expense record bill through the all-in-one item and checks that
 * they land on that one record. The checks cover its key, mapped expense items, summed amount,
 * joined invoice numbers and invoice count.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.cloud;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Expense pool: all imported invoices go into the one expense record the bill is. */
class ImportInvoiceForPoolPCInOneExpenseItemTest {

    @Test
    void invoicesAddUpOnTheExpenseRecord(@TempDir Path dir) throws Exception {
        // The record starts with no rows and an invoice count of 0, so every value checked below
        // comes from the import.
        String bill = file(dir, "bill.json", """
            {"er_expense_recordbill": [
               {"id": 9001, "billno": "ER-001", "billstatus": "A", "applier": {"id": 1001}, "company": {"id": 100000},
                "costcompany": {"id": 100000}, "currency": {"id": 1}, "bizdate": "2024-03-05", "invoicetotalcount": 0,
                "expenseentryentity": [], "invoiceentry": [], "invoiceitementry": []}]}
            """);
        // The canned cloud() server answers invoice requests, and --return gives the picker's
        // reply with serials S1 and S2.
        String out = Runner.run("form", "--records", config(), "--records", bill, "--server", cloud(),
            "--form", "er_expense_recordbill", "--pk", "9001", "--plugin", ImportInvoiceForPoolPCInOneExpenseItem.class.getName(),
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--item", "tbmain:selectinvoiceallinone", "--return", "{\"state\": \"0\", \"msg\": \"S1,S2\"}");
        // The key joins the entity name and the pk 9001 with an underscore.
        assertTrue(out.contains("\"bxd_key\":\"er_expense_recordbill_9001\""), out);
        // the record's trip expense and expense item come from the mapping rules, its amount is both invoices'
        assertTrue(out.contains("\"expenseitem\":{\"id\":71},"), out);
        assertTrue(out.contains("\"expenseitemedit\":{\"id\":70}"), out);
        // The sum matches the one-a-row import's two rows from the same cloud() data: 106 + 53 =
        // 159.
        assertTrue(out.contains("\"expenseamount\":159,"), out);
        assertTrue(out.contains("\"invoiceno_entry\":\"0001,0002\""), out);
        // The count rises from 0 by one per imported invoice.
        assertTrue(out.contains("\"invoicetotalcount\":2"), out);
    }
}
