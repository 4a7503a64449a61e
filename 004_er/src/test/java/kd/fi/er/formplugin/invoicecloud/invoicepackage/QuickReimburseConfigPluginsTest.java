/*
 * Runs the two one-click reimbursement settings plug-ins through Runner and checks the log it
 * prints. The form test loads record 7501 from a temporary JSON file and then changes the menu
 * picture field. The list test clicks a toolbar item and expects a list form to open.
 */
package kd.fi.er.formplugin.invoicecloud.invoicepackage;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** One-click reimbursement settings: the menu picture follows its field; the list opens the invoice plug-in list. */
class QuickReimburseConfigPluginsTest {

    @Test
    void thePreviewShowsTheMenuPicture(@TempDir Path dir) throws Exception {
        String records = file(dir, "cfg.json", "{\"er_quickreimcfg\": [{\"id\": 7501, \"menuimg\": \"/images/quick.png\"}]}");
        String out = Runner.run("form", "--records", records, "--form", "er_quickreimcfg", "--pk", "7501",
            "--plugin", QuickReimburseConfigFormPlugin.class.getName(), "--control", "imageap=kd.bos.form.control.Image",
            "--value", "menuimg=/images/other.png");
        // The two URLs must sit on consecutive log lines in this order: the stored value shown on
        // load, then the changed one. This proves the picture follows a field change, not only the
        // form's opening.
        assertTrue(out.contains("control imageap url=/images/quick.png\n  control imageap url=/images/other.png"), out);
    }

    @Test
    void theListOpensThePluginSettings() {
        String out = Runner.run("form", "--form", "er_quickreimcfg", "--type", "list",
            "--plugin", QuickReimburseConfigListPlugin.class.getName(), "--item", "toolbarap:openpluginconfig");
        assertTrue(out.contains("billFormId=er_invoicepginfo"), out);
    }
}
