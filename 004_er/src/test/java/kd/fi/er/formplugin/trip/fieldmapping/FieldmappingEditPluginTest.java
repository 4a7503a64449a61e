/*
 * Tests the trip field-mapping flow from several forms. A pull mapping's JSON data sample is
 * turned into the formula designer's field tree, and the formula returned from that designer lands
 * in the mapping row. The designer itself checks formulas only for bill fields. A sample can be
 * viewed as pretty-printed JSON, and a sync log row's mapping number opens the mapping or reports
 * that it is gone. The field picker hands back the id of the clicked tree node.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.trip.dailybiz.TripLogBillList;
import standin.runner.Runner;

/** Field mapping: a pull mapping's data sample becomes the formula designer's field tree, and the formula comes back to the row. */
class FieldmappingEditPluginTest {

    /**
     * Double-encoded on purpose: a Java string holding a JSON string whose content is itself JSON,
     * with order holding orderNo and amount, so the tree gets the nested path order.amount.
     */
    private static final String SAMPLE = "\"{\\\"order\\\":{\\\"orderNo\\\":\\\"A1\\\",\\\"amount\\\":2.5}}\"";

    @Test
    void formulaOnAPulledFieldLandsInTheMappingRow() {
        // Porttype pull and a new row with maptype 2 make mapdesign open the formula designer;
        // --return supplies what that dialog hands back on close.
        String out = Runner.run("form", "--form", "er_trip_fieldmapping", "--plugin", FieldmappingEditPlugin.class.getName(),
            "--control", "server=kd.bos.form.field.BasedataEdit", "--value", "porttype=pull", "--value", "datajson_tag=" + SAMPLE,
            "--newrow", "fieldmapentry", "--value", "maptype@0=2", "--click", "mapdesign", "--return", "{\"expression\":\"order.amount * 2\"}");
        assertTrue(out.contains("showForm FormShowParameter{formId=er_formula"), out);
        assertTrue(out.contains("\"id\":\"order.amount\""), out);
        // The returned expression is written into row 0's mapdesign, beside its maptype 2.
        assertTrue(out.contains("\"maptype\":2,\"mapdesign\":\"order.amount * 2\"}]"), out);
    }

    @Test
    void sourceFieldMappingNeedsNoFormula() {
        // With maptype 1 the mapdesign click opens nothing and only shows a tip that the field
        // needs no value.
        String out = Runner.run("form", "--form", "er_trip_fieldmapping", "--plugin", FieldmappingEditPlugin.class.getName(),
            "--control", "server=kd.bos.form.field.BasedataEdit", "--value", "porttype=pull",
            "--newrow", "fieldmapentry", "--value", "maptype@0=1", "--click", "mapdesign");
        assertTrue(out.contains("tip 取值方式为源单字段与商旅映射编码时，此字段无需赋值。"), out);
    }

    /**
     * Builds a run of the formula form with every button registered as a control so the plugin can
     * bind to them. Extra params are passed through, then the expression is typed and OK is
     * clicked.
     */
    private static String formula(String expression, String... params) {
        List<String> args = new ArrayList<>(List.of("form", "--form", "er_formula", "--type", "form", "--plugin", FormulaEdit.class.getName(),
            "--control", "tv_fields=kd.bos.form.control.TreeView", "--control", "searchfield=kd.bos.form.control.Search"));
        for (String b : new String[] {"plus", "subtract", "multiple", "divide", "equal", "less", "greater", "lessequal", "greaterequal",
            "squarebrackets", "leftparentheses", "rightparentheses", "and", "or", "if", "clr", "backspace", "btnok", "btncancel"}) {
            args.add("--control");
            args.add(b + "=kd.bos.form.control.Button");
        }
        for (String p : params) {
            args.add("--param");
            args.add(p);
        }
        // The expression goes in last, after all controls and params are registered.
        args.addAll(List.of("--value", "formulatxt=" + expression, "--click", "btnok"));
        return Runner.run(args.toArray(new String[0]));
    }

    @Test
    void formulaDesignerChecksFormulasOnBillFieldsOnly() {
        // fields of a bill (push): the formula is checked
        String bill = formula("IF(amount > 2, 1");
        // The unclosed IF is rejected here: with no treenodes param the fields count as bill
        // fields and the formula is checked.
        assertTrue(bill.contains("tip 表达式有误:"), bill);
        // fields of a data sample (pull): the expression is handed back as written
        String sample = formula("IF(order.amount > 2, 1", "treenodes=\"{\\\"id\\\":\\\"\\\",\\\"text\\\":\\\"JSON\\\"}\"");
        // A treenodes param whose root has an empty id and the text JSON marks sample fields, so
        // the same unbalanced expression is returned untouched.
        assertTrue(sample.contains("returned {\"expression\":\"IF(order.amount > 2, 1\"}"), sample);
    }

    @Test
    void sampleMessageAndSyncLogLeadToTheMapping(@TempDir Path dir) throws Exception {
        // The params JSON is shown tab-indented, one key per line, and a null value is kept as
        // null.
        String json = Runner.run("form", "--form", "er_viewjson", "--type", "form", "--param", "params={\"orderNo\":\"A1\",\"amount\":null}",
            "--plugin", ViewJsonEdit.class.getName(), "--control", "codeeditap=kd.bos.form.control.CodeEdit");
        assertTrue(json.contains("control codeeditap text={\n\t\"orderNo\":\"A1\",\n\t\"amount\":null\n}"), json);

        Path records = dir.resolve("records.json");
        // Log 1 points to mapping number FM-1, which exists with id 2; log 3 points to FM-GONE,
        // which has no mapping.
        Files.writeString(records, """
            {"er_trip_log": [{"id": 1, "billno": "L1", "traceid": "t1", "fieldmappingnumber": "FM-1"},
                             {"id": 3, "billno": "L3", "traceid": "t3", "fieldmappingnumber": "FM-GONE"}],
             "er_trip_fieldmapping": [{"id": 2, "number": "FM-1"}]}
            """);
        // Clicks the hyperlink on the fieldmappingnumber cell of row 0 of the selected log.
        String log = Runner.run("form", "--records", records.toString(), "--form", "er_trip_log", "--type", "list",
            "--plugin", TripLogBillList.class.getName(), "--select", "1", "--hyperlink", "fieldmappingnumber@0");
        assertTrue(log.contains("showForm BillShowParameter{formId=er_trip_fieldmapping, status=VIEW"), log);
        assertTrue(log.contains("pkId=2"), log);
        String gone = Runner.run("form", "--records", records.toString(), "--form", "er_trip_log", "--type", "list",
            "--plugin", TripLogBillList.class.getName(), "--select", "3", "--hyperlink", "fieldmappingnumber@0");
        // A missing mapping gives a tip and opens no form at all.
        assertTrue(gone.contains("tip 该商旅字段映射不存在，可能已被删除。") && !gone.contains("showForm"), gone);
    }

    @Test
    void fieldPickerHandsBackTheClickedField() {
        // The tree root JSON holds one child whose id is the full path; the node is picked by that
        // id before OK.
        String out = Runner.run("form", "--form", "er_selectfield", "--type", "form",
            "--param", "treenodes=\"{\\\"id\\\":\\\"\\\",\\\"text\\\":\\\"JSON\\\",\\\"children\\\":[{\\\"id\\\":\\\"order.amount\\\",\\\"text\\\":\\\"amount\\\"}]}\"",
            "--plugin", SelectFieldList.class.getName(), "--control", "tv_fields=kd.bos.form.control.TreeView",
            "--control", "searchfield=kd.bos.form.control.Search", "--treenode", "tv_fields:order.amount", "--click", "btnok");
        assertTrue(out.contains("control tv_fields nodes [ JSON [order.amount amount]]"), out);
        // The picker returns the node id (the path), not its display text.
        assertTrue(out.contains("returned \"order.amount\""), out);
    }
}
