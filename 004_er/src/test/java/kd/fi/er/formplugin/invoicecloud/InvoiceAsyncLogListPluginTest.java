/*
 * Tests for "update by hand" on the invoice-cloud async log list. handUpdate writes two pending
 * logs and a cloud answer file, then runs the list with the shared config records, the logs and
 * the cloud server. Log 7411's operation (submit) is asynchronous and log 7412's (audit) is
 * synchronous. The tests check which request is sent and the success and failure counts.
 */
package kd.fi.er.formplugin.invoicecloud;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The invoice-cloud async log list: "update by hand" resends the selected pending logs of asynchronous operations. */
class InvoiceAsyncLogListPluginTest {

    /**
     * The status path comes from the er_stdconfig row, and both logs have reqstatus "0". Only the
     * sync flag of their operations differs.
     */
    private static String handUpdate(Path dir, String cloudAnswer, String... select) throws Exception {
        String records = file(dir, "logs.json", """
            {"er_stdconfig": [{"id": 47, "key": "invoicecloud.updateInvoiceStatus", "value": "/m4/bill/expense/status"}],
             "er_operation": [{"id": 7401, "number": "submit", "sync": false}, {"id": 7402, "number": "audit", "sync": true}],
             "er_invoiceasynclog": [
               {"id": 7411, "billno": "DRB-001", "org": {"id": 100000}, "invoicecloudoper": "update", "reqstatus": "0",
                "param_tag": "{\\"bxd_key\\":\\"er_dailyreimbursebill_7001\\",\\"invoiceStatus\\":\\"30\\"}", "billoper": {"id": 7401}, "isworkflow": false},
               {"id": 7412, "billno": "DRB-002", "org": {"id": 100000}, "invoicecloudoper": "update", "reqstatus": "0",
                "param_tag": "{}", "billoper": {"id": 7402}, "isworkflow": false}]}
            """);
        // The token call always answers T1. The status endpoint answers with cloudAnswer, so each
        // test picks success or refusal.
        String cloud = file(dir, "cloud.json", """
            {"POST /m4/oauth/token": {"body": {"errcode": "0000", "access_token": "T1"}},
             "POST /m4/bill/expense/status": {"body": %s}}
            """.formatted(cloudAnswer));
        // The shared configuration file comes before the test's own logs file.
        String[] run = {"form", "--records", config(), "--records", records, "--server", cloud, "--form", "er_invoiceasynclog",
            "--type", "list", "--plugin", InvoiceAsyncLogListPlugin.class.getName()};
        // Only select[0] is used, so several pks go in as one comma-joined string such as
        // "7411,7412". With no select, the toolbar item is pressed with nothing chosen.
        String[] steps = select.length == 0 ? new String[] {"--item", "toolbarap:handupdate"}
            : new String[] {"--select", select[0], "--item", "toolbarap:handupdate"};
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void onlyThePendingLogOfAnAsyncOperationIsResent(@TempDir Path dir) throws Exception {
        // Both logs are selected, but only 7411 is resent, because its operation is asynchronous.
        // The count is 1 success and 0 failures.
        String out = handUpdate(dir, "{\"errcode\": \"0000\"}", "7411,7412");
        // The token fetched first is passed as the access_token query parameter.
        assertTrue(out.contains("POST /m4/bill/expense/status?access_token=T1&"), out);
        // The request body is 7411's stored param_tag.
        assertTrue(out.contains("{\"bxd_key\":\"er_dailyreimbursebill_7001\",\"invoiceStatus\":\"30\"}"), out);
        assertTrue(out.contains("success 已对符合条件的数据进行发票状态更新，成功1条，失败0条。"), out);
    }

    @Test
    void aRefusedResendCountsAsFailed(@TempDir Path dir) throws Exception {
        // An errcode other than "0000" counts the resend as failed: 0 succeeded, 1 failed.
        String out = handUpdate(dir, "{\"errcode\": \"1001\", \"description\": \"bill not found\"}", "7411");
        assertTrue(out.contains("成功0条，失败1条。"), out);
    }

    @Test
    void nothingSelectedSendsNothing(@TempDir Path dir) throws Exception {
        // With no selection, only a tip asks for a row, and the server never receives a request.
        String out = handUpdate(dir, "{\"errcode\": \"0000\"}");
        assertTrue(out.contains("tip 请先选择一行数据。"), out);
        assertFalse(out.contains("server got"), out);
    }
}
