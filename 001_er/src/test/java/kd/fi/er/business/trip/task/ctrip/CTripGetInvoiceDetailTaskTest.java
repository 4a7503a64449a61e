/*
 * Runs the supplier invoice-detail task plugin through TripRun over three invoice requests and
 * checks the printed output. The requests still at status "2" are sent to the supplier in one
 * call. Each returned result then updates its request: an issued invoice sets status "3" with its
 * number, tax and amount, and a refused one sets status "5". A request already at "3" is left
 * alone, and a disabled supplier causes no call and no change.
 */
package kd.fi.er.business.trip.task.ctrip;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The supplier's invoice results for the invoice requests still being issued are written back to them. */
class CTripGetInvoiceDetailTaskTest {

    /**
     * Replies keyed by method and path: the ticket call succeeds, and the detail call returns an
     * issued invoice for sequence 8301 and a failed result for 8302.
     */
    private static final String SERVER = """
        {"POST /SwitchAPI/Order/Ticket": {"body": {"Status": {"Success": true}, "Ticket": "T-1"}},
         "POST /SwitchApi/CorpSettlement/GetInvoiceDetail": {"body": {"Status": {"ErrorCode": "0"}, "InvoiceList": [
            {"CustInvSequence": "8301", "InvoiceNo": "0001", "InvoiceCode": "C1", "InvoiceDate": "2024-03-05", "TaxAmount": 12.00, "InvoiceAmount": 212.00, "TaxRate": 0.06},
            {"CustInvSequence": "8302", "Success": false}]}}}
        """;

    /**
     * enable is formatted into the supplier record, so one fixture serves both the enabled case
     * ("1") and the disabled case ("0").
     */
    private static String run(Path dir, String enable) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "%s", "appkey": "k1", "appsecurity": "s1"}],
             "er_invoiceorderbill": [
               {"id": 8301, "billno": "INV-1", "server": "XIECHENG", "accountid": "A1", "trdinvoiceid": "8301", "invoicestatus": "2", "invoicetax": 10.00},
               {"id": 8302, "billno": "INV-2", "server": "XIECHENG", "accountid": "A1", "trdinvoiceid": "8302", "invoicestatus": "2", "invoicetax": 0.00},
               {"id": 8303, "billno": "INV-3", "server": "XIECHENG", "accountid": "A1", "trdinvoiceid": "8303", "invoicestatus": "3"}]}
            """.formatted(enable), SERVER, "task", "--plugin", CTripGetInvoiceDetailTask.class.getName());
    }

    @Test
    void writesTheIssuedAndRefusedInvoicesBack(@TempDir Path dir) throws Exception {
        String out = run(dir, "1");
        assertTrue(out.contains("\"AccountID\":\"A1\""), out);
        // Only 8301 and 8302 carry status "2", so 8303 must not appear in the sequence list.
        assertTrue(out.contains("\"CustInvSequenceList\":[\"8301\",\"8302\"]"), out);
        // indexOf gives -1 when the change line is missing, and substring then throws, so the test
        // fails before the field checks run.
        String issued = out.substring(out.indexOf("changed er_invoiceorderbill 8301 "));
        for (String field : new String[] {"\"invoicestatus\":\"3\"", "\"invoicenum\":\"0001\"", "\"invoicetax\":12", "\"invoiceamount\":212"}) {
            assertTrue(issued.contains(field), out);
        }
        // Success false on 8302's result turns the request to status "5".
        assertTrue(out.contains("changed er_invoiceorderbill 8302 {\"invoicestatus\":\"5\""), out);
        assertFalse(out.contains("changed er_invoiceorderbill 8303"), out);
    }

    @Test
    void asksNothingWhenTheSupplierIsNotEnabled(@TempDir Path dir) throws Exception {
        String out = run(dir, "0");
        assertFalse(out.contains("server got"), out);
        assertFalse(out.contains("changed"), out);
    }
}
