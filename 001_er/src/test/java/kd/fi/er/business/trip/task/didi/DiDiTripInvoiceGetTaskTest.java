/*
 * Runs the supplier invoice-fetch task through TripRun and checks which invoice requests get
 * filled. Requests are grouped by invoice code, and one GET is sent for each code. Each returned
 * record is matched to a request by invoice number. A matched request gets status "3" with the
 * date, tax and amount from that record.
 */
package kd.fi.er.business.trip.task.didi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The supplier's issued invoices of each invoice code are matched to the invoice requests by invoice number. */
class DiDiTripInvoiceGetTaskTest {

    @Test
    void fillsTheRequestsWhoseInvoiceWasIssued(@TempDir Path dir) throws Exception {
        // The second text block holds the server replies, keyed by method and path; the authorize
        // reply supplies the token used by the invoice query.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "DIDI", "name": "DiDi", "enable": "1", "appkey": "k1", "appsecurity": "s1", "orationid": "C1", "reservedfield1": "sign"}],
             "er_invoiceorderbill": [
               {"id": 8301, "billno": "INV-1", "server": "DIDI", "invoicecode": "IC1", "invoicenum": "N1", "trdinvoiceid": "8301", "invoicestatus": "2", "invoicetax": 0.00},
               {"id": 8302, "billno": "INV-2", "server": "DIDI", "invoicecode": "IC1", "invoicenum": "N2", "trdinvoiceid": "8302", "invoicestatus": "2", "invoicetax": 0.00},
               {"id": 8303, "billno": "INV-3", "server": "DIDI", "invoicecode": "IC2", "invoicenum": "", "trdinvoiceid": "8303", "invoicestatus": "2"}]}
            """, """
            {"POST /river/Auth/authorize": {"body": {"access_token": "tok"}},
             "GET /river/Invoice/get": {"body": {"errno": "0", "data": {"records": [
                {"invoice_no": "N1", "invoice_code": "IC1", "invoice_date": "2024-03-05", "amount": 106.00, "tax_amount": 6.00, "tax_rate": 0.06},
                {"invoice_no": "N9", "invoice_code": "IC1", "invoice_date": "2024-03-05", "amount": 50.00, "tax_amount": 3.00, "tax_rate": 0.06}]}}}}
            """, "task", "--plugin", DiDiTripInvoiceGetTask.class.getName());
        // Request 8303 has an empty invoice number, so its code IC2 is never queried.
        assertTrue(out.contains("server got: GET /river/Invoice/get?invoice_code=IC1&"), out);
        assertFalse(out.contains("invoice_code=IC2"), out);
        // Tax goes from 0.00 to 6 and amount to 106, both taken from the N1 record.
        String issued = out.substring(out.indexOf("changed er_invoiceorderbill 8301 "));
        for (String field : new String[] {"\"invoicestatus\":\"3\"", "\"invoicedate\":\"2024-03-05\"", "\"invoicetax\":6", "\"invoiceamount\":106"}) {
            assertTrue(issued.contains(field), out);
        }
        // N2 has no returned record, and the returned N9 matches no request, so 8302 stays
        // unchanged.
        assertFalse(out.contains("changed er_invoiceorderbill 8302"), out);
    }
}
