/*
 * Runs the invoice report page through Runner against two JSON files: one holds the records and
 * one holds the invoice cloud server's answers. Each run is filtered to the daily reimbursement
 * bill type and searched before the test's own steps. Tests check the ordering and total rows and
 * opening a bill from its number. They also check releasing an invoice, which posts to the server
 * only for a bill whose status allows it.
 */
package kd.fi.er.report.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.report.plugin.ErInvoiceInfoReportPlugin;
import standin.runner.Runner;

/**
 * The invoices on bills (runner's report page kind). invoices.json: saved reimbursement ER-1 with invoices 0001
 * (106.00, 1 March) and 0002 (53.00, deductible, 2 March), audited reimbursement ER-2 with invoice 0009 (10.00, 1
 * February); the invoice cloud of the company. invoicecloud.json: the stand-in invoice cloud's answers.
 */
class InvoiceInfoReportTest {

    private static String report(String... steps) throws Exception {
        // The filter and --search are part of the base, so every appended step acts on a report
        // that has already been searched.
        String[] args = {"form", "--records", resource("invoices.json"), "--server", resource("invoicecloud.json"), "--form", "er_invoiceinfo_query",
            "--type", "report", "--plugin", ErInvoiceInfoReportPlugin.class.getName(), "--query", ErInvoiceInfoReportQuery.class.getName(),
            "--filter", "custombilltype=er_dailyreimbursebill", "--search"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Runner.run(all);
    }

    private static String resource(String name) throws Exception {
        return Path.of(InvoiceInfoReportTest.class.getResource(name).toURI()).toString();
    }

    @Test
    void theBillsInvoicesAreListedNewestFirstWithTheirGoodsAndATotal() throws Exception {
        String out = report("--hyperlink", "reportlistap:billno@0");
        int i2 = out.indexOf("\"invoiceno\":\"0002\""), i1 = out.indexOf("\"invoiceno\":\"0001\""), i9 = out.indexOf("\"invoiceno\":\"0009\"");
        // indexOf returns -1 when a string is missing, so requiring i2 > 0 plus the chain of
        // less-than checks proves that all three invoices are present and in newest-first order.
        assertTrue(i2 > 0 && i2 < i1 && i1 < i9, out);
        assertTrue(out.contains("\"totalamount\":53,\"taxrate_invoice\":0.06,\"alltaxrate\":\" \",") && out.contains("\"goodsname\":\"*餐饮服务*饮料\""), out);
        // The total row has no invoice code or number, and it sums 106 + 53 + 10 = 169.
        assertTrue(out.contains("\"invoicetype\":\"999\",\"invoicecode\":null,\"invoiceno\":null,\"totalamount\":169,"), out);
        assertTrue(out.contains("report 4 rows"), out);
        assertTrue(out.contains("showForm BillShowParameter{formId=er_dailyreimbursebill, status=VIEW") && out.contains("pkId=1"), out);
    }

    @Test
    void releasingASavedBillsInvoiceFreesItInTheInvoiceCloudUnderTheBillsKey() throws Exception {
        String out = report("--select", "reportlistap:1", "--op", "releaseinvoice");
        assertTrue(out.contains("success 解除绑定成功"), out);
        // The request goes to the invoice status endpoint with the token from the server file. The
        // bill key joins the bill type and the bill id with an underscore.
        assertTrue(out.contains("server got: POST /m4/bill/invoice/status?access_token=T1")
            && out.contains("{\"billNumber\":\"ER-1\",\"bxd_key\":\"er_dailyreimbursebill_1\",\"invoiceData\":[{\"canBeDeduction\":\"0\",\"serialNo\":\"S-1\"}],\"invoiceStatus\":\"0\""), out);
    }

    @Test
    void anAuditedBillsInvoiceIsNotReleased() throws Exception {
        String out = report("--select", "reportlistap:2", "--op", "releaseinvoice");
        assertTrue(out.contains("message 解除绑定失败，失败原因： | 单据状态为暂存、审核不通过、废弃的发票才可解除绑定"), out);
        assertFalse(out.contains("/m4/bill/invoice/status"), out);
    }
}
