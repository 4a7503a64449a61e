/*
 * Calls ErViewInvoicePlugin.view through Runner's call kind with bill ids grouped by entity number
 * and checks that each bill gets either an invoice page or an error message. The records set up
 * the invoice cloud config keys, one enabled provider with its service class and the company's
 * cloud settings. A scripted HTTP server answers the token and invoice-status requests. The case
 * also checks that bill 1's invoice serial numbers are posted to the status endpoint with the
 * token fetched beforehand.
 */
package kd.fi.er.mservice.voucher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * The voucher page asks for the invoices of the bills behind a voucher (runner's call kind, as the general ledger calls
 * the plug-in); the stand-in invoice cloud takes the bill's serial numbers first.
 */
class ErViewInvoicePluginTest {

    @Test
    void eachBillGetsItsInvoicePageOrTheReasonWhyNot(@TempDir Path dir) throws Exception {
        String records = Files.writeString(dir.resolve("records.json"), """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "HQ", "iscompany": true}],
             "er_stdconfig": [{"id": 40, "key": "invoicecloud.domain_prod", "value": "api.invoicecloud.example"},
               {"id": 41, "key": "invoicecloud.httpOfPC", "value": "http://"}, {"id": 42, "key": "invoicecloud.tokenAction", "value": "/m4/oauth/token"},
               {"id": 43, "key": "invoicecloud.updateInvoiceStatus", "value": "/m4/bill/invoice/status"}],
             "er_bd_kdinvoicecloudcfg": [{"id": 50, "org": {"id": 100000}, "enable": true, "taxregnum": "91000000000000000B", "client_id": "C1", "client_secret": "S"}],
             "er_invoicecloudprovider": [{"id": 51, "enable": "1", "status": "C", "invoiceserviceentry": [
               {"servicename": "kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService",
                "serviceclass": "kd.fi.er.business.invoicecloud.provider.service.std.CommonInvoiceServiceImpl"}]}],
             "er_dailyreimbursebill": [
               {"id": 1, "billno": "ER-1", "costcompany": {"id": 100000}, "invoiceentry": [{"id": 11, "serialno": "S-1"}, {"id": 12, "serialno": "S-2"}]},
               {"id": 2, "billno": "ER-2", "costcompany": {"id": 100000}, "invoiceentry": []}],
             "er_checkingpaybill": [{"id": 3, "billno": "CP-3", "invoiceentry": [{"id": 31, "serialno": "S-3"}]}]}
            """).toString();
        // Each key pairs a method with a path. The token reply supplies access_token T1, which the
        // status request must carry as a query parameter.
        String server = Files.writeString(dir.resolve("server.json"), """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/bill/invoice/status": {"body": {"errcode": "0000"}}}
            """).toString();
        // Bill 9 does not exist, bill 2 has no invoice rows, checking pay bill 3 has no
        // costcompany, and only bill 1 has both.
        String out = Runner.run("call", "--records", records, "--server", server, "--method", ErViewInvoicePlugin.class.getName() + ".view",
            "--args", "[{\"er_dailyreimbursebill\": [1, 2, 9], \"er_checkingpaybill\": [3], \"er_repaymentbill\": [4]}]");
        assertTrue(out.contains("{\"billId\":9,\"entityId\":\"er_dailyreimbursebill\",\"errorMsg\":\"未查询到单据信息。\"}"), out);
        assertTrue(out.contains("{\"billId\":2,\"entityId\":\"er_dailyreimbursebill\",\"errorMsg\":\"单据无发票信息。\"}"), out);
        // Bill 3 has an invoice row but no cost company, so it is refused for the missing company.
        assertTrue(out.contains("{\"billId\":3,\"entityId\":\"er_checkingpaybill\",\"errorMsg\":\"费用承担公司为空。\"}"), out);
        assertTrue(out.contains("{\"billId\":1,\"entityId\":\"er_dailyreimbursebill\",\"formShowParameter\":") && out.contains("\"formId\":\"er_invoicecloudpage_pc\""), out);
        // The request parameter is a JSON string nested inside the output, hence the escaped
        // quotes. Its billId joins entity number and bill id.
        assertTrue(out.contains("\"showInvoiceUrlReqParam\":\"{\\\"billId\\\":\\\"er_dailyreimbursebill_1\\\",\\\"billNumber\\\":\\\"ER-1\\\""), out);
        // Both serial numbers, S-1 and S-2, are posted, each with canBeDeduction "0".
        assertTrue(out.contains("server got: POST /m4/bill/invoice/status?access_token=T1") && out.contains("\"serialNo\":\"S-1\"},{\"canBeDeduction\":\"0\",\"serialNo\":\"S-2\"}]"), out);
        // Repayment bill 4 must produce no entry at all, not even an error.
        assertTrue(!out.contains("er_repaymentbill"), out);
    }
}
