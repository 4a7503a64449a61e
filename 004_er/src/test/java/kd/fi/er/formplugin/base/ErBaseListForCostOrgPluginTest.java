/*
 * Opens the cost centre list with the organisation tree plug-in. Clicks tree nodes, sets "include
 * children" and opens a row, then checks the tree root, the useorg filters, the rows listed and
 * the parameters of the opened bill.
 */
package kd.fi.er.formplugin.base;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Lists with the organisation tree on the left (cost centres): the rows are those of the chosen
 * organisation and its direct children, or of all below it with "include children".
 * Head office 1000 → Branch 1001 → Branch East 1002; cost centres CC1, CC2, CC3 used by each.
 */
class ErBaseListForCostOrgPluginTest {

    /**
     * Fixed arguments declare the tree and its search control; steps such as --node, --value and
     * --open follow. The organisation chain 100000 → 100001 → 100002 is given through
     * bos_org_structure in view 10.
     */
    private static String list(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "bos_costcenter", "--type", "list",
            "--plugin", ErBaseListForCostOrgPlugin.class.getName(),
            "--control", "treeview=kd.bos.form.control.TreeView", "--control", "searchap_tree=kd.bos.form.control.Search"));
        args.addAll(Arrays.asList(steps));
        return JobRun.form("""
            {"_fields": {"bos_costcenter": {"useorg": "basedata:bos_org", "chkincludechild": "boolean"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": "1"},
                         {"id": 100001, "number": "1001", "name": "Branch", "iscompany": true, "enable": "1", "parent": {"id": 100000}},
                         {"id": 100002, "number": "1002", "name": "Branch East", "iscompany": true, "enable": "1", "parent": {"id": 100001}}],
             "bos_org_structure": [
               {"id": 1, "org": {"id": 100001, "_entity": "bos_org"}, "parent": {"id": 100000, "_entity": "bos_org"}, "view": {"id": 10, "_entity": "bos_org_viewschema"}},
               {"id": 2, "org": {"id": 100002, "_entity": "bos_org"}, "parent": {"id": 100001, "_entity": "bos_org"}, "view": {"id": 10, "_entity": "bos_org_viewschema"}}],
             "bos_costcenter": [{"id": 11, "number": "CC1", "name": "HQ admin", "useorg": {"id": 100000}},
                                {"id": 12, "number": "CC2", "name": "Branch sales", "useorg": {"id": 100001}},
                                {"id": 13, "number": "CC3", "name": "East sales", "useorg": {"id": 100002}}]}
            """, args.toArray(new String[0]));
    }

    @Test
    void treeStartsAtTheRootAndANodeShowsItsOwnAndItsChildrensRows() {
        String out = list("--node", "100001");
        // The first filter comes from the root 100000 and covers it and its direct child only, so
        // rows 11 and 12 show.
        assertTrue(out.contains("  tree root 100000 Head office\n  list filters [useorg in [100000, 100001] and "), out);
        // Clicking 100001 covers it and 100002, so rows 12 and 13 show, and 11 drops out.
        assertTrue(out.contains("  rows [11, 12]\n  list filters [useorg in [100001, 100002] and "), out);
        assertTrue(out.contains("  rows [12, 13]\n"), out);
    }

    @Test
    void includeChildrenTakesEveryLevelAndOpenedBillsKnowTheNode() {
        String out = list("--value", "chkincludechild=true", "--node", "100000", "--open", "13");
        // With include children at the root, all three levels are in the filter and rows 11, 12
        // and 13 show.
        assertTrue(out.contains("list filters [useorg in [100000, 100001, 100002] and "), out);
        assertTrue(out.contains("  rows [11, 12, 13]\n"), out);
        // Opening cost centre 13 passes the clicked node 100000 as clickOrgId.
        assertTrue(out.contains("shown BillShowParameter{formId=bos_costcenter, status=EDIT, billStatus=EDIT, pkId=13, customParams={clickOrgId=100000}}"), out);
    }
}
