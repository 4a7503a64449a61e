/*
 * Submits reimbursements through the invoice validator. Company 100000 makes invoices mandatory,
 * and company 100001 instead maps invoices to cloud images. Bills R1 to R3 belong to 100000 and
 * test which expense rows may go without an invoice. R4 belongs to 100001, has one invoice entry,
 * and tests the image template check.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit checks of a reimbursement's invoices: rows needing an invoice where the company makes them mandatory, the image template. */
class ReimSubmitCheckInvoiceValidatorTest {
    /**
     * Allowance is flagged noinvoice on the item itself, while R3 sets noinvoice on the whole
     * bill; the tests expect both exemptions to pass.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"invoceismust": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100001, "params": {"ismapinvoicecloudimage": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Images"}],
         "bd_currency": [{"id": 1, "name": "CNY"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel", "noinvoice": false}, {"id": 52, "name": "Allowance", "noinvoice": true}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "invoiceentry": [], "invoiceitementry": [],
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "expenseamount": 100.00, "invoiceno_entry": "N1"},
                                  {"expenseitem": {"id": 52}, "entrycurrency": {"id": 1}, "expenseamount": 30.00}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "invoiceentry": [], "invoiceitementry": [],
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "expenseamount": 0},
                                  {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "expenseamount": 100.00}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100000}, "noinvoice": true, "invoiceentry": [], "invoiceitementry": [],
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "expenseamount": 100.00}]},
          {"id": 4, "billno": "R4", "billstatus": "A", "company": {"id": 100001}, "invoiceentry": [{"serialno": "S-4"}], "invoiceitementry": [],
           "expenseentryentity": []}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--validator", ReimSubmitCheckInvoiceValidator.class.getName(), "--pk", pk);
    }

    @Test
    void rowsWithInvoicesOrItemsNeedingNoneAreSubmitted() {
        // R1's first row carries invoice number N1 and its second row is the Allowance item, so
        // neither row needs an invoice.
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
        assertTrue(submit("3").contains("operation submit success"));
    }

    @Test
    void aRowWithAmountButNoInvoiceAndAMissingImageTemplateAreRefused() {
        // R2's first row has amount 0 and is not reported; only the second row, for 100, is
        // reported, numbered from 1.
        assertTrue(submit("2").contains("error 2: 第2行费用明细分录需要导入发票或关联发票。"));
        // No image template appears anywhere in the records, so the image mapping on company
        // 100001 is enough to raise this error.
        assertTrue(submit("4").contains("error 4: 未设置单据影像模板，请联系管理员设置！"));
    }
}
