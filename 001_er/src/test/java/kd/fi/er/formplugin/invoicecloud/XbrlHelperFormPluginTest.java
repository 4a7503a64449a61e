/*
 * Drives the e-archive test form (pk 7801) through Runner in form mode, with records, invoice
 * cloud replies and the archive service bound by name. Querying lists the bills whose number
 * matches the helper's bill number. Exporting a selected row asks the service for that bill's
 * tickets and offers the JSON as a file. The serial-number button gets an invoice cloud token,
 * queries the serial numbers held in textareafield and writes back invoice details keyed by serial
 * number.
 */
package kd.fi.er.formplugin.invoicecloud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The e-archive test form: finds bills by number and asks the archive service (erGetBizBillInfoImpl) for their tickets. */
class XbrlHelperFormPluginTest {

    private static String run(Path dir, String... steps) throws Exception {
        // textareafield maps ticket type to organisation id to serial numbers; er_aeftickettype
        // links that ticket type to invoice type 53.
        Path records = Files.writeString(dir.resolve("records.json"), """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_stdconfig": [{"id": 40, "key": "invoicecloud.domain_test", "value": "api.invoicecloud.example"},
               {"id": 41, "key": "invoicecloud.domain_prod", "value": "api.invoicecloud.example"},
               {"id": 43, "key": "invoicecloud.tokenAction", "value": "/m4/oauth/token"},
               {"id": 44, "key": "invoicecloud.queryInvoice", "value": "/m4/invoice/query"}],
             "er_bd_kdinvoicecloudcfg": [{"id": 50, "org": {"id": 100000}, "enable": true, "taxregnum": "91000000000000000B",
               "firmname": "Head office", "client_id": "C1", "client_secret": "SECRET"}],
             "er_invoicecloudprovider": [{"id": 51, "enable": "1", "status": "C", "invoiceserviceentry": [
               {"servicename": "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService",
                "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl"}]}],
             "er_invoicetype": [{"id": 53, "number": "1", "name": "E-invoice", "enable": "1"}],
             "er_aeftickettype": [{"id": 7802, "invoicetype": {"id": 53}, "tickettype": "EINV_ORD_RECEIVER"}],
             "er_dailyreimbursebill": [{"id": 7001, "billno": "DRB-001", "billstatus": "G", "applier": {"id": 1001}, "createtime": "2024-03-05 10:00:00"},
               {"id": 7002, "billno": "DRB-002", "billstatus": "G", "applier": {"id": 1001}, "createtime": "2024-03-06 10:00:00"}],
             "er_xbrlhelper": [{"id": 7801, "billtype": "er_dailyreimbursebill", "billno": "DRB-001", "entryentity": [],
               "textareafield": "{\\"EINV_ORD_RECEIVER\\": {\\"100000\\": [\\"S1\\"]}}"}]}
            """);
        // The token reply's access token T1 is then sent with the query, which returns one invoice
        // for serial S1.
        Path cloud = Files.writeString(dir.resolve("cloud.json"), """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/invoice/query": {"body": {"errcode": "0000", "data": [{"serialNo": "S1", "invoiceType": "1", "invoiceCode": "044001",
               "invoiceNo": "0001", "invoiceDate": "2024-03-01", "totalAmount": 106.00, "taxAmount": 6.00, "amount": 100.00}]}}}
            """);
        // --service binds the service name fi.er/erGetBizBillInfoImpl to ErGetBizBillInfoImpl, the
        // service the export asks for tickets.
        String[] run = {"form", "--records", records.toString(), "--server", cloud.toString(),
            "--service", "fi.er/erGetBizBillInfoImpl=kd.fi.er.business.aef.ErGetBizBillInfoImpl",
            "--form", "er_xbrlhelper", "--type", "form", "--pk", "7801", "--plugin", XbrlHelperFormPlugin.class.getName()};
        // copyOf pads the array with nulls to the full length, and arraycopy then fills that tail
        // with the steps.
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void theBillFoundByNumberHasItsTicketsExported(@TempDir Path dir) throws Exception {
        String out = run(dir, "--item", "tbmain:query", "--select", "entryentity:0", "--item", "tbmain:getjson");
        // Only DRB-001 matches the helper's bill number, so DRB-002 is not listed.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"billid\":7001,\"billno1\":\"DRB-001\",\"applier\":1001,"), out);
        assertTrue(out.contains("openUrl tempfile/") && out.contains("/ErGetBizBillInfoImpl.json"), out);
    }

    @Test
    void serialNumbersGetTheirInvoicesFromTheInvoiceCloud(@TempDir Path dir) throws Exception {
        String out = run(dir, "--item", "tbmain:getseqnoandjsonnew");
        assertTrue(out.contains("POST /m4/invoice/query?access_token=T1&"), out);
        assertTrue(out.contains("\"serialNo\":\"S1\"}"), out);
        // textareafield becomes a JSON string keyed by S1, so its inner quotes appear escaped in
        // the output.
        assertTrue(out.contains("\"textareafield\":\"{\\\"S1\\\":{"), out);
        assertTrue(out.contains("\\\"invoicenumber\\\":\\\"0001\\\""), out);
        // The total amount 106.00 keeps its two decimals.
        assertTrue(out.contains("\\\"taxincludedamountinfigure\\\":106.00"), out);
    }
}
