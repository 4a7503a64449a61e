/*
 * Runs the save operation with MergeRuleAddServicePlugin on merge rule records. A rule is refused
 * when another stored rule shares its number, its name or its bill type, or when its number is
 * empty.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a merge rule: number, name and bill type are each unique, the number is needed. */
class MergeRuleAddServicePluginTest {
    /**
     * Rule 1 is the one the others clash with: rule 2 repeats its number M1, rule 3 its name, and
     * rule 4 its bill type. Rule 5 shares nothing, and rule 6 has an empty number.
     */
    private static final String RECORDS = """
        {"er_mergerulecfg": [
          {"id": 1, "number": "M1", "name": "By payee", "billtype": "er_dailyreimbursebill"},
          {"id": 2, "number": "M1", "name": "Other", "billtype": "er_tripreimbursebill"},
          {"id": 3, "number": "M3", "name": "By payee", "billtype": "er_publicreimbursebill"},
          {"id": 4, "number": "M4", "name": "New", "billtype": "er_dailyreimbursebill"},
          {"id": 5, "number": "M5", "name": "Fine", "billtype": "er_dailyloanbill"},
          {"id": 6, "number": "", "name": "Empty", "billtype": "er_repaymentbill"}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_mergerulecfg", "--op", "save",
            "--plugin", MergeRuleAddServicePlugin.class.getName(), "--pk", pk);
    }

    @Test
    void aRuleWithItsOwnNumberNameAndBillTypeIsSaved() {
        String out = save("5");
        assertTrue(out.contains("operation save success"), out);
        // "pks [5]" checks that rule 5 is the record the save reports.
        assertTrue(out.contains("pks [5]"), out);
    }

    @Test
    void aRuleSharingNumberNameOrBillTypeOrWithoutNumberIsRefused() {
        assertTrue(save("2").contains("error 2: \"编码\"已经存在，不允许重复。"));
        assertTrue(save("3").contains("error 3: \"名称\"已经存在，不允许重复。"));
        assertTrue(save("4").contains("error 4: \"单据类型\"已经存在，不允许重复。"));
        // The empty string in rule 6 counts as a number not filled in.
        assertTrue(save("6").contains("error 6: \"编码\"不能为空。"));
    }
}
