/*
 * Tests the open API through which a supplier reports an issued invoice, run via TripRun's api
 * command with one invoice request, its settlement relation and a plane checking bill. The request
 * is found by its batch number, which the call sends as businessCode, and the reported invoice
 * number, code, status and tax are written to it. The rise in tax is then carried to the
 * settlement relation and the checking bill. A call without data or naming an unknown batch is
 * refused with success false.
 */
package kd.fi.er.business.trip.openapi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The supplier's invoice result API, run as the runner's api does: the result is written to its invoice request. */
class TripSyncOpenApiTest {

    private static String call(Path dir, String body) throws Exception {
        return call(dir, body, "");
    }

    /**
     * invoiceFields is appended inside the invoice request record, so it must begin with a comma;
     * the empty default adds nothing, and no scripted server is given because the API only writes
     * records.
     */
    private static String call(Path dir, String body, String invoiceFields) throws Exception {
        return TripRun.run(dir, """
            {"er_invoiceorderbill": [
               {"id": 8301, "billno": "INV-1", "batchno": "B-2024", "server": "XIECHENG", "trdinvoiceid": "8301", "invoicestatus": "2", "invoicetax": 10.00%s}],
             "er_invoicesettle_rel": [{"id": 8401, "invoiceid": 8301, "settleid": 8501, "settleformid": "er_planecheckingbill", "totalamount": 100.00, "taxamount": 10.00}],
             "er_planecheckingbill": [{"id": 8501, "billno": "PC-1", "hasinvoice": "0", "totaltax": 10.00, "serviceamounttax": 0.00, "orderamounttax": 10.00}]}
            """.formatted(invoiceFields), null, "api", "--plugin", TripSyncOpenApi.class.getName(), "--body", body);
    }

    @Test
    void writesTheIssuedInvoiceToItsRequest(@TempDir Path dir) throws Exception {
        String out = call(dir, """
            {"service": "XIECHENG", "method": "invoiceReceiveInvoke", "data": {"businessCode": "B-2024", "CustInvSequence": "8301",
             "InvoiceNo": "0001", "InvoiceCode": "C1", "InvoiceDate": "2024-03-05", "TaxAmount": 12.00, "InvoiceAmount": 212.00, "TaxRate": 0.06}}
            """);
        // resultCode 200 together with success true form the reply returned to the supplier.
        assertTrue(out.contains("\"resultCode\":\"200\"") && out.contains("\"success\":true"), out);
        String invoice = out.substring(out.indexOf("changed er_invoiceorderbill 8301 "));
        for (String field : new String[] {"\"invoicestatus\":\"3\"", "\"invoicenum\":\"0001\"", "\"invoicecode\":\"C1\"", "\"invoicetax\":12"}) {
            assertTrue(invoice.contains(field), out);
        }
        // the 2.00 more tax lands on the settlement of the invoice, which now has its invoice
        assertTrue(out.contains("changed er_invoicesettle_rel 8401 {\"taxamount\":12}"), out);
        // With no serviceitem the rise of 2 goes on orderamounttax, 10 + 2 = 12, totaltax moves
        // from 10 to 12 alike, and hasinvoice turns from 0 to 1.
        assertTrue(out.contains("changed er_planecheckingbill 8501 {\"hasinvoice\":\"1\",\"totaltax\":12,\"orderamounttax\":12}"), out);
    }

    @Test
    void putsTheMoreTaxOfAServiceFeeInvoiceOnTheServiceTax(@TempDir Path dir) throws Exception {
        String out = call(dir, """
            {"service": "XIECHENG", "method": "invoiceReceiveInvoke", "data": {"businessCode": "B-2024", "CustInvSequence": "8301",
             "InvoiceNo": "0001", "InvoiceCode": "C1", "InvoiceDate": "2024-03-05", "TaxAmount": 12.00, "InvoiceAmount": 212.00, "TaxRate": 0.06}}
            """, ", \"serviceitem\": \"SERVICE\"");
        // With serviceitem SERVICE the same rise goes on serviceamounttax instead, 0 + 2 = 2, and
        // orderamounttax is left out of the change.
        assertTrue(out.contains("changed er_planecheckingbill 8501 {\"hasinvoice\":\"1\",\"totaltax\":12,\"serviceamounttax\":2}"), out);
    }

    @Test
    void refusesAnUnknownInvoiceRequest(@TempDir Path dir) throws Exception {
        // Batch B-1999 matches no invoice request, so the reply repeats the batch number alongside
        // the error text.
        String out = call(dir, "{\"service\": \"XIECHENG\", \"method\": \"invoiceReceiveInvoke\", \"data\": {\"businessCode\": \"B-1999\"}}");
        assertTrue(out.contains("不存在对应的开票申请单") && out.contains("B-1999") && out.contains("\"success\":false"), out);
        // A refused call must leave every record unchanged.
        assertFalse(out.contains("changed"), out);
    }

    @Test
    void refusesARequestWithoutData(@TempDir Path dir) throws Exception {
        String out = call(dir, "{\"service\": \"XIECHENG\", \"method\": \"invoiceReceiveInvoke\"}");
        // Without a data object the call is refused before any lookup, and the message names the
        // missing field.
        assertTrue(out.contains("缺少必填项:data") && out.contains("\"success\":false"), out);
    }
}
