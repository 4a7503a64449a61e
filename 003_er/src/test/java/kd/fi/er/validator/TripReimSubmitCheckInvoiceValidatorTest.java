/*
 * Submits trip reimbursements through OpRun with TripReimSubmitCheckInvoiceValidator. The company
 * parameters in _appparams decide which checks apply to a bill. Company 100000 requires invoices
 * on detail rows, and company 100001 maps invoices to cloud images.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit checks of a trip reimbursement's invoices: detail rows needing an invoice (by trip and row), the image template. */
class TripReimSubmitCheckInvoiceValidatorTest {
    /**
     * Each of bill 1's four detail rows escapes the invoice rule in a different way: the first has
     * an invoice number, the second an item marked noinvoice, the third an orderformid, and the
     * fourth is in USD rather than CNY.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"invoceismust": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100001, "params": {"ismapinvoicecloudimage": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Images"}],
         "bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel", "noinvoice": false}, {"id": 52, "name": "Allowance", "noinvoice": true}],
         "er_tripreimbursebill": [
          {"id": 1, "billno": "TB1", "billstatus": "A", "company": {"id": 100000}, "invoiceentry": [], "invoiceitementry": [],
           "tripentry": [{"entryentity": [
             {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "orientryamount": 300.00, "invoiceno_entry": "N1"},
             {"expenseitem": {"id": 52}, "entrycurrency": {"id": 1}, "orientryamount": 100.00},
             {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "orientryamount": 500.00, "orderformid": "er_hotelbill"},
             {"expenseitem": {"id": 51}, "entrycurrency": {"id": 2}, "orientryamount": 50.00}]}]},
          {"id": 2, "billno": "TB2", "billstatus": "A", "company": {"id": 100000}, "invoiceentry": [], "invoiceitementry": [],
           "tripentry": [{"entryentity": []},
                         {"entryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "orientryamount": 0},
                                          {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "orientryamount": 80.00}]}]},
          {"id": 3, "billno": "TB3", "billstatus": "A", "company": {"id": 100001}, "invoiceentry": [{"serialno": "S-3"}], "invoiceitementry": [],
           "tripentry": []}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreimbursebill", "--op", "submit", "--validator", TripReimSubmitCheckInvoiceValidator.class.getName(), "--pk", pk);
    }

    @Test
    void rowsWithInvoicesOrdersItemsNeedingNoneOrOtherCurrenciesAreSubmitted() {
        // The success line shows that none of bill 1's rows needs an invoice under invoceismust.
        assertTrue(submit("1").contains("changed er_tripreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void aRowNeedingAnInvoiceIsNamedByTripAndRowAndAMissingImageTemplateIsRefused() {
        // Bill 2's first trip has no rows, and its second trip has a zero-amount row and then an
        // 80.00 row. The message names trip 2, row 2, so trips and rows are both counted from 1,
        // and an empty trip still takes its number.
        assertTrue(submit("2").contains("error 2: 第2条行程，第2行差旅明细需要导入发票或关联发票。"));
        // Bill 3 belongs to company 100001, which sets the image parameter, and has an invoice
        // row. RECORDS holds no image template, so the submit is refused.
        assertTrue(submit("3").contains("error 3: 未设置单据影像模板，请联系管理员设置！"));
    }
}
