/*
 * Runs the invoice-unbind form through the runner in two cases and checks its output log. With the
 * invoice-cloud settings and a canned cloud reply, the form requests an auth code and points its
 * iframe at the unbind page with that code. For organisation 100001, opening is cancelled before
 * any iframe is set or any request is sent. Both cases register iframeap as an IFrame control so
 * the plugin can set its src.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Unbinding invoices: the page shows the invoice cloud's unbind page, signed in with an auth code it hands out. */
class InvoiceUnbindPCPluginTest {

    @Test
    void thePageOpensTheUnbindPageWithTheCloudsAuthCode(@TempDir Path dir) throws Exception {
        // The test and non-test keys carry the same URLs, so the expectations hold whichever pair
        // the plugin reads.
        String settings = file(dir, "settings.json", """
            {"er_stdconfig": [
               {"id": 49, "key": "invoicecloud_auth_code_test", "value": "https://api.invoicecloud.example/m4/auth/code"},
               {"id": 50, "key": "invoicecloud_auth_code", "value": "https://api.invoicecloud.example/m4/auth/code"},
               {"id": 51, "key": "invoicecloud_unbind_src_test", "value": "https://www.invoicecloud.example/unbind?auth_code="},
               {"id": 52, "key": "invoicecloud_unbind_src", "value": "https://www.invoicecloud.example/unbind?auth_code="}]}
            """);
        // The served auth code ends in a space, but the last assertion expects the src to end at
        // AC-77, so that space must not reach the iframe.
        String cloud = file(dir, "cloud.json", "{\"POST /m4/auth/code\": {\"body\": {\"errcode\": \"0000\", \"auth_code\": \"AC-77 \"}}}");
        String out = Runner.run("form", "--records", config(), "--records", settings, "--server", cloud,
            "--form", "er_invoiceunbind", "--type", "form", "--plugin", InvoiceUnbindPCPlugin.class.getName(),
            "--control", "iframeap=kd.bos.form.control.IFrame");
        // The request body is checked only in pieces: its opening fields here and client_id on the
        // next line, so the order of the later fields is not pinned down.
        assertTrue(out.contains("POST /m4/auth/code {\"eid\":1001,\"phone\":\"13800000000\","), out);
        assertTrue(out.contains("\"client_id\":\"C1\""), out);
        assertTrue(out.contains("control iframeap src=https://www.invoicecloud.example/unbind?auth_code=AC-77\n"), out);
    }

    @Test
    void anOrganisationWithoutInvoiceCloudCannotOpenIt() {
        // No settings file or canned server is passed, and the org is set to 100001, for which the
        // open is expected to be cancelled.
        String out = Runner.run("form", "--records", config(), "--set", "standin.orgId=100001",
            "--form", "er_invoiceunbind", "--type", "form", "--plugin", InvoiceUnbindPCPlugin.class.getName(),
            "--control", "iframeap=kd.bos.form.control.IFrame");
        assertTrue(out.contains("open cancelled: 当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。"), out);
        // Neither an iframe src nor any request logged by the server may appear, so the check must
        // stop the open before the plugin reaches the cloud.
        assertFalse(out.contains("control iframeap") || out.contains("server got"), out);
    }
}
