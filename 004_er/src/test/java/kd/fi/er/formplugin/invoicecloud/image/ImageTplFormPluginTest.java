/*
 * Tests for the bill image template form, which opens record 7302, sets one field value and checks
 * the template entry rows. Bill entity ERDRB0001 has two enabled print templates: PT0001 is the
 * default (isdefault "1") and PT0002 is not. Row 0 of the entry already holds PT0002 with a
 * condition, and row 1 is empty.
 */
package kd.fi.er.formplugin.invoicecloud.image;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The bill image template setting: a chosen bill brings its default print template; another app clears the rows. */
class ImageTplFormPluginTest {

    /**
     * Ids here are strings, such as ERDRB0001, not numbers. The empty {} gives the entry a second,
     * blank row for the first test.
     */
    private static String run(Path dir, String value) throws Exception {
        String records = file(dir, "tpl.json", """
            {"bos_entityobject": [{"id": "ERDRB0001", "number": "er_dailyreimbursebill", "name": "Daily reimbursement"}],
             "bos_formmeta": [{"id": "PT0001", "number": "er_drb_image", "name": "Image of the daily reimbursement"},
                              {"id": "PT0002", "number": "er_drb_print", "name": "Print of the daily reimbursement"}],
             "bos_manageprinttpl": [{"id": 7301, "billformid": {"id": "ERDRB0001"}, "printtplid": {"id": "PT0001"}, "enable": "1", "isdefault": "1"},
                                    {"id": 7304, "billformid": {"id": "ERDRB0001"}, "printtplid": {"id": "PT0002"}, "enable": "1", "isdefault": "0"}],
             "er_imagetpl": [{"id": 7302, "bizapp": {"id": 7303, "_entity": "bos_devportal_bizapp"},
                "print_tpl_entry": [{"entitymeta": {"id": "ERDRB0001"}, "printtpl": {"id": "PT0002"}, "conditionname": "金额大于100"}, {}]}]}
            """);
        // One "--value" step sets a single field; its form is "field@row=value", or "field=value"
        // for a header field.
        return Runner.run("form", "--records", records, "--form", "er_imagetpl", "--pk", "7302",
            "--plugin", ImageTplFormPlugin.class.getName(),
            "--control", "entitymeta=kd.bos.form.field.BasedataEdit", "--control", "printtpl=kd.bos.form.field.BasedataEdit",
            "--value", value);
    }

    @Test
    void aChosenBillGetsItsDefaultPrintTemplate(@TempDir Path dir) throws Exception {
        // Choosing the bill on blank row 1 fills its print template with the default PT0001, not
        // PT0002.
        String out = run(dir, "entitymeta@1=ERDRB0001");
        assertTrue(out.contains("\"entitymeta\":{\"id\":\"ERDRB0001\"},\"printtpl\":{\"id\":\"PT0001\"}}]"), out);
        // Row 0 keeps the PT0002 it had before.
        assertTrue(out.contains("\"printtpl\":{\"id\":\"PT0002\"}"), out);
    }

    @Test
    void anotherBusinessAppClearsEveryRow(@TempDir Path dir) throws Exception {
        // An empty bizapp value resets the entry to one row (seq 1), and none of row 0's bill,
        // template or condition remain.
        String out = run(dir, "bizapp=");
        assertTrue(out.contains("\"print_tpl_entry\":[{\"seq\":1,"), out);
        assertTrue(!out.contains("ERDRB0001\"}") && !out.contains("PT0002\"}") && !out.contains("金额大于100"), out);
    }
}
