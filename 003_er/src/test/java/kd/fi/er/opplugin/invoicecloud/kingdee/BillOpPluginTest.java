/*
 * Runs the daily reimbursement bill's save, audit, delete and supplementary-invoice plugins
 * against server answer files, then checks the requests printed as sent to the invoice cloud and
 * the record changes. Save sends status 2, audit sends 3, delete sends 0 plus a separate delete
 * request, and invoices added later send 3. Refusals cover invoices already on another bill, a
 * company without the cloud, a cloud that rejects the update and a batch bill with no number.
 */
package kd.fi.er.opplugin.invoicecloud.kingdee;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.opplugin.invoicecloud.InvoiceCloudRun;

/**
 * A bill's operations tell the invoice cloud (stand-in server) its invoices' new status: save → submitted (2),
 * audit → audited (3), delete → unused (0) and the link dropped. Saving checks the invoices first.
 */
class BillOpPluginTest {
    /**
     * Each key becomes its own --pk pair, so several keys make one batch run of the plugin.
     */
    private static String op(String server, String op, Class<?> plugin, String... pks) {
        java.util.List<String> args = new java.util.ArrayList<>(java.util.List.of("--entity", "er_dailyreimbursebill", "--op", op, "--plugin", plugin.getName()));
        for (String pk : pks) {
            args.add("--pk");
            args.add(pk);
        }
        return InvoiceCloudRun.op(server, args.toArray(new String[0]));
    }

    @Test
    void savingSendsTheInvoicesAsSubmittedWithTheirDeductibleAmounts() {
        String out = op("server.json", "save", BillSavePlugin.class, "1");
        assertTrue(out.contains("operation save success"), out);
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"invokeinvoicecloud\":true}"), out);
        // deducted 6 + transferred out 1 (the default post-back type)
        assertTrue(out.contains("server got: POST /m4/bill/status?access_token=tok-1"), out);
        assertTrue(out.contains("\"billNumber\":\"R1\",\"bxd_key\":\"er_dailyreimbursebill_1\""), out);
        assertTrue(out.contains("\"invoiceData\":[{\"canBeDeduction\":\"1\",\"entryAmount\":7.00,\"outputAmount\":1.00,\"outputReason\":\"\",\"serialNo\":\"S-1\"}],\"invoiceStatus\":\"2\""), out);
    }

    @Test
    void auditSendsAuditedAndDeleteSendsUnusedAndDropsTheLink() {
        assertTrue(op("server.json", "audit", BillAuditPlugin.class, "1").contains("\"serialNo\":\"S-1\"}],\"invoiceStatus\":\"3\""));
        String out = op("server.json", "delete", BillDeletePlugin.class, "1");
        assertTrue(out.contains("\"serialNo\":\"S-1\"}],\"invoiceStatus\":\"0\""), out);
        // Only the text up to reqid= is matched, so the request id's value goes unchecked, and the
        // body carries the entity_key form, not the bill number.
        assertTrue(out.contains("server got: POST /m4/bill/delete?access_token=tok-1&reqid=") && out.contains("{\"billNumber\":\"er_dailyreimbursebill_1\"}"), out);
        assertTrue(out.contains("deleted er_dailyreimbursebill 1"), out);
    }

    @Test
    void invoicesAddedAfterwardsAreSentAsAudited() {
        // The custom operation saveinvoice is passed with --optype saveinvoice=save and runs the
        // supplement plugin instead of BillSavePlugin.
        String out = InvoiceCloudRun.op("server.json", "--entity", "er_dailyreimbursebill", "--op", "saveinvoice", "--optype", "saveinvoice=save",
            "--plugin", BillSupplementSavePlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"invokeinvoicecloud\":true"), out);
        assertTrue(out.contains("\"serialNo\":\"S-1\"}],\"invoiceStatus\":\"3\""), out);
    }

    @Test
    void invoicesOnAnotherBillOrOfACompanyWithoutTheCloudAreRefused() {
        assertTrue(op("server.json", "save", BillSavePlugin.class, "4").contains("error 4: 发票(N4)已被费用报销单(R5)引用"));
        assertTrue(op("server.json", "save", BillSavePlugin.class, "3").contains("error 3: 该单据有发票云导入的发票，但目前未启用发票云，不允许提交。"));
    }

    @Test
    void theCloudsRefusalFailsTheOperationAndABillWithoutNumberIsLeftOutOfABatch() {
        // refusing.json makes the server reject the status update, and that rejection fails the
        // whole operation.
        String out = op("refusing.json", "save", BillSavePlugin.class, "1");
        assertTrue(out.contains("operation save failed: 单据R1执行保存失败，原因：更新发票状态失败"), out);
        // Bill 2 has no number, so it gets an error and only key 1 goes on; no invoice of bill 2
        // is sent.
        out = op("server.json", "save", BillSavePlugin.class, "1", "2");
        assertTrue(out.contains("error 2: 单据执行保存失败，原因：单据编号为空！"), out);
        assertTrue(out.contains("pks [1]"), out);
        assertTrue(!out.contains("\"serialNo\":\"S-2\""), out);
    }

    @Test
    void theBillLeftOfABatchIsSentOnce() {
        String out = op("server.json", "save", BillSavePlugin.class, "1", "2");
        // Equal first and last indexes mean the status request appears exactly once in the batch
        // run.
        assertTrue(out.indexOf("POST /m4/bill/status") == out.lastIndexOf("POST /m4/bill/status"), out);
    }
}
