/*
 * Opens mapping record 7201 with TaxCodeReflectItemFormPlugin and checks two behaviours in the
 * output. On save, entry rows that repeat a goods-name factor or leave it empty are dropped, and
 * the mapped expense item falls back to the first range row. Setting a range row as default makes
 * its item the mapped one.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.config;
import static kd.fi.er.formplugin.invoicecloud.InvoiceCloudRecords.file;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The invoice-to-expense-item mapping setting: default item, and repeated or empty goods-name factors on save. */
class TaxCodeReflectItemFormPluginTest {

    /**
     * Writes the mapping record, then runs the form with the given steps appended after the fixed
     * arguments.
     */
    private static String run(Path dir, String... steps) throws Exception {
        // The first two entry rows are identical and the third has an empty map factor. Neither
        // range row is default, and item 72 comes first.
        String records = file(dir, "mapping.json", """
            {"er_expenseitemedit": [{"id": 72, "number": "EI-TAXI", "name": "Taxi", "isleaf": true}],
             "er_rel_expense_ratetype": [{"id": 7201, "billtype": "1", "status": "A", "enable": "1", "createorg": {"id": 100000},
                "entryentity": [{"invoicefactor": "inv_ext_goodnames", "mapfactor": "餐费", "inv_mappingtype": "1"},
                                {"invoicefactor": "inv_ext_goodnames", "mapfactor": "餐费", "inv_mappingtype": "1"},
                                {"invoicefactor": "inv_ext_goodnames", "mapfactor": "", "inv_mappingtype": "0"}],
                "expitemrange": [{"entryexpenseitem": {"id": 72}, "isdefault": false}, {"entryexpenseitem": {"id": 70}, "isdefault": false}]}]}
            """);
        String[] run = {"form", "--records", config(), "--records", records, "--form", "er_rel_expense_ratetype", "--pk", "7201",
            "--plugin", TaxCodeReflectItemFormPlugin.class.getName(),
            "--control", "bill_org=kd.bos.form.field.BasedataEdit", "--control", "expenseitem=kd.bos.form.field.BasedataEdit"};
        // Copies the fixed arguments and appends the steps, so the steps always come after the
        // form and plugin setup.
        String[] all = java.util.Arrays.copyOf(run, run.length + steps.length);
        System.arraycopy(steps, 0, all, run.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void saveDropsRepeatedAndEmptyFactorsAndTakesTheFirstRangeItem(@TempDir Path dir) throws Exception {
        String out = run(dir, "--op", "save");
        assertTrue(out.contains("operation save success"), out);
        // Cuts the output at the changed-record line so the checks below look only at what was
        // saved. If that line is missing, indexOf gives -1 and substring then throws.
        String saved = out.substring(out.indexOf("changed er_rel_expense_ratetype 7201"));
        assertTrue(saved.contains("\"entryentity\":[{\"seq\":1,\"invoicefactor\":\"inv_ext_goodnames\",\"mapfactor\":\"餐费\","
            + "\"inv_mappingtype\":\"1\",\"id\":"), out);
        // No second entry row survives, and the first range row's item, 72, has become the mapped
        // item.
        assertTrue(!saved.contains("\"seq\":2,\"invoicefactor\"") && saved.contains("\"expenseitem\":{\"id\":72}"), out);
    }

    @Test
    void theDefaultRangeRowIsTheMappedItem(@TempDir Path dir) throws Exception {
        // Index 1 is the second range row, item 70, so marking it default should make 70 the
        // mapped item.
        String out = run(dir, "--value", "isdefault@1=true");
        assertTrue(out.contains("\"expenseitem\":{\"id\":70}"), out);
        assertTrue(out.contains("{\"seq\":1,\"entryexpenseitem\":{\"id\":72},\"isdefault\":false"), out);
    }
}
