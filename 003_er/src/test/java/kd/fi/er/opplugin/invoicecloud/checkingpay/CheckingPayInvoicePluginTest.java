/*
 * Drives the checking pay bill's save, submit and audit plugins through InvoiceCloudRun against
 * server.json and checks the printed output. It looks at the invoice status codes sent to the
 * cloud, the bill status changes, and the refusal of bill 12, whose head amount differs from its
 * rows.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.opplugin.invoicecloud.InvoiceCloudRun;

/** The checking pay bill's save, submit and audit: the payable head equals its rows, the company's invoice cloud gets the status. */
class CheckingPayInvoicePluginTest {
    /**
     * Every call works on er_checkingpaybill with server.json, and only the operation, the plugin
     * class and the key vary.
     */
    private static String op(String op, Class<?> plugin, String pk) {
        return InvoiceCloudRun.op("server.json", "--entity", "er_checkingpaybill", "--op", op, "--plugin", plugin.getName(), "--pk", pk);
    }

    @Test
    void savingSubmittingAndAuditingSendTheStatusesToTheCompanysCloud() {
        String out = op("save", SavePlugin.class, "11");
        assertTrue(out.contains("\"billNumber\":\"S11\",\"bxd_key\":\"er_checkingpaybill_11\""), out);
        assertTrue(out.contains("\"serialNo\":\"S-11\"}],\"invoiceStatus\":\"2\""), out);
        out = op("submit", SubmitPlugin.class, "11");
        assertTrue(out.contains("changed er_checkingpaybill 11 {\"billstatus\":\"B\""), out);
        assertTrue(out.contains("\"invoiceStatus\":\"2\""), out);
        // Audit sends invoice status 3, where save and submit both send 2.
        out = op("audit", AuditPlugin.class, "11");
        assertTrue(out.contains("changed er_checkingpaybill 11 {\"billstatus\":\"C\""), out);
        assertTrue(out.contains("\"serialNo\":\"S-11\"}],\"invoiceStatus\":\"3\""), out);
    }

    @Test
    void aHeadNotEqualToItsRowsIsRefusedOnSubmitAndAudit() {
        assertTrue(op("submit", SubmitPlugin.class, "12").contains("error 12: 单头应付金额不等于结算单关联信息上的应付金额之和。"));
        assertTrue(op("audit", AuditPlugin.class, "12").contains("error 12: 单头应付金额不等于结算单关联信息上的应付金额之和。"));
    }
}
