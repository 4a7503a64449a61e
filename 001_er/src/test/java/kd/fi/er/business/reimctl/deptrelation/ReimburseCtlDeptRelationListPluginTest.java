/*
 * Opens the er_reimctldept_relation list with ReimburseCtlDeptRelationListPlugin through
 * Runner.run in form mode, naming a filter column and the F7 field behind it. It checks the items
 * and filters the plugin supplies.
 */
package kd.fi.er.business.reimctl.deptrelation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The list of department quota relations, run as the runner's form kind does (a list with its filter column). */
class ReimburseCtlDeptRelationListPluginTest {

    @Test
    void expenseItemFiltersOfferOnlyEnabledCommonQuotaItems(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Only Taxi has both isreimburseamountctl 2 and enable true; Hotel is disabled and Meals
        // has 1. The relation row 91 links item 51.
        Files.writeString(records, """
            {"er_expenseitemedit": [
               {"id": 51, "name": "Taxi", "isreimburseamountctl": "2", "enable": true, "createorg": {"id": 100000}},
               {"id": 52, "name": "Hotel", "isreimburseamountctl": "2", "enable": false, "createorg": {"id": 100000}},
               {"id": 53, "name": "Meals", "isreimburseamountctl": "1", "enable": true, "createorg": {"id": 100000}}],
             "er_reimctldept_relation": [{"id": 91, "expenseitems": [{"fbasedataid": {"id": 51}}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_reimctldept_relation", "--type", "list",
            "--plugin", ReimburseCtlDeptRelationListPlugin.class.getName(),
            "--filtercolumn", "expenseitems.fbasedataid.name", "--filterf7", "expenseitems.fbasedataid.id");
        // The name column therefore offers just 51 Taxi.
        assertTrue(out.contains("filter expenseitems.fbasedataid.name items [51 Taxi]"), out);
        // The F7 filter list starts with the same two conditions; the trailing comma and space
        // allow further filters that this test does not pin down.
        assertTrue(out.contains("filterF7 expenseitems.fbasedataid.id filters [isreimburseamountctl = 2, enable = true, "), out);
    }
}
