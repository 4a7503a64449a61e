/*
 * Tests the checking pay bill's edit plugins. Ticket rows are matched to invoices whose number
 * contains the ticket number, and the supplier's default bank account fills the payer fields.
 * Upload actions are guarded when no rows are selected or the invoice cloud is off. The mobile
 * page shows counts and sums of settlements and invoices. Each run opens bill 1 from freshly
 * written records and clicks one toolbar item of the invoice container.
 */
package kd.fi.er.formplugin.trip.payinvoice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The checking pay bill: ticket rows matched to invoices, and the invoice upload's guards. */
class CheckingPayBillEditPluginTest {

    /**
     * Payer is declared as a reference to bd_supplier. The bill's server number leads through
     * er_biz_info to provider 60, whose second bank row (account 2222, bank 71) is the default.
     * Rows 11 and 13 share ticket 7812, but 13 is a service row; invoice E-7812-01 contains 7812,
     * while E-9999 matches nothing.
     */
    private static final String BILL = """
        {"_fields": {"er_checkingpaybill": {"payer": "ref:bd_supplier"}},
         "er_biz_info": [{"id": 50, "number": "CHAILVYIHAO", "name": "T1", "provider": {"id": 60}}],
         "bd_supplier": [{"id": 60, "name": "Travel One Ltd", "entry_bank": [
            {"id": 61, "bankaccount": "1111", "accountname": "T1 old", "bank": {"id": 70, "_entity": "bd_bebank"}, "isdefault_bank": false},
            {"id": 62, "bankaccount": "2222", "accountname": "T1 main", "bank": {"id": 71, "_entity": "bd_bebank"}, "isdefault_bank": true}]}],
         "er_checkingpaybill": [{"id": 1, "billno": "CP-1", "server": "CHAILVYIHAO", "payertype": "bd_supplier", "costcompany": {"id": 100000, "_entity": "bos_org"},
           "entryentity": [
             {"id": 11, "travelbill": true, "serviceitem": "TICKET", "ticketnum": "7812", "match": false},
             {"id": 12, "travelbill": true, "serviceitem": "TICKET", "ticketnum": "5555", "match": false},
             {"id": 13, "travelbill": false, "serviceitem": "SERVICE", "ticketnum": "7812", "match": false}],
           "invoiceentry": [{"id": 21, "invoiceno": "E-7812-01", "invoicematch": false}, {"id": 22, "invoiceno": "E-9999", "invoicematch": false}]}]}
        """;

    /**
     * The BILL records are rewritten each time, so each call starts from unmatched rows. The
     * plugin class is passed by name and the item is clicked on the advcontoolbarap toolbar.
     */
    private static String open(Path dir, String plugin, String item) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, BILL);
        return Runner.run("form", "--records", records.toString(), "--form", "er_checkingpaybill", "--pk", "1", "--plugin", plugin,
            "--control", "payeraccount=kd.bos.form.field.TextEdit", "--control", "applierpic=kd.bos.form.control.Image",
            "--control", "attachmentpanel=kd.bos.form.control.AttachmentPanel",
            "--control", "invoice_entry_container=kd.bos.form.container.AdvContainer", "--item", "advcontoolbarap:" + item);
    }

    @Test
    void ticketsAreMatchedToTheInvoicesThatCarryTheirNumber(@TempDir Path dir) throws Exception {
        String out = open(dir, CheckingPayBillEditPlugin.class.getName(), "invoicedetailmatch");
        assertTrue(out.contains("\"id\":11,\"travelbill\":true,\"serviceitem\":\"TICKET\",\"ticketnum\":\"7812\",\"match\":true"), out);
        // Ticket 5555 appears in no invoice number, so its row stays unmatched.
        assertTrue(out.contains("\"ticketnum\":\"5555\",\"match\":false"), out);
        // a service-fee row is no ticket
        assertTrue(out.contains("\"serviceitem\":\"SERVICE\",\"ticketnum\":\"7812\",\"match\":false"), out);
        assertTrue(out.contains("\"invoiceno\":\"E-7812-01\",\"invoicematch\":true"), out);
        // An invoice is flagged only when some ticket row matched it, so E-9999 stays false.
        assertTrue(out.contains("\"invoiceno\":\"E-9999\",\"invoicematch\":false"), out);
        // the supplier's default account is the bill's payee account
        assertTrue(out.contains("\"payeraccount\":\"2222\",\"payerbank\":71,\"payer\":{\"id\":60}"), out);
    }

    @Test
    void invoiceUploadNeedsRowsAndTheInvoiceCloud(@TempDir Path dir) throws Exception {
        // Opening selects no entry rows, so the upload stops with an error asking for rows first.
        String noRows = open(dir, CheckingPayBillInvoiceEntryEditPlugin.class.getName(), "uploadinvoiceattachment");
        assertTrue(noRows.contains("error 请先选择结算单明细，再点击“一键上传发票影像附件”操作项。"), noRows);
        // The one-click upload is refused because the organisation has no invoice cloud enabled.
        String noCloud = open(dir, CheckingPayBillInvoiceEntryEditPlugin.class.getName(), "oneclickuploadinvoice");
        assertTrue(noCloud.contains("tip 当前组织未启用发票云，请先启用。"), noCloud);
    }

    @Test
    void mobilePageSumsTheSettlementsAndInvoices(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The currency has amount precision 2, so 300.00 + 120.50 shows as 420.50 and the single
        // invoice total as 400.00.
        Files.writeString(records, """
            {"bd_currency": [{"id": 7, "name": "CNY", "amtprecision": 2}],
             "er_checkingpaybill": [{"id": 1, "billno": "CP-1", "currency": {"id": 7},
               "entryentity": [{"id": 11, "actentryamount": 300.00}, {"id": 12, "actentryamount": 120.50}],
               "invoiceentry": [{"id": 21, "totalamount": 400.00, "serialno": "S1"}]}]}
            """);
        // Runs the mobile form type with the mobile plugin; the four labels are asserted in the
        // order they are set.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_checkingpaybill", "--type", "mobile", "--pk", "1",
            "--plugin", kd.fi.er.formplugin.trip.payinvoice.mobile.CheckingPayBillMobEditPlugin.class.getName());
        assertTrue(out.contains("control lbl_checking_count text=2\n  control lbl_checking_amount text=420.50\n"
            + "  control lbl_invoice_count text=1\n  control lbl_invoice_amount text=400.00"), out);
    }
}
