/*
 * Feeds department-relation rows through the Excel import plug-in of the quota relation form and
 * checks the import log and the saved records. Each call builds one batch: a single expense-item
 * field naming one or more items, plus one relation row per department pair. A bad row or a bad
 * item is expected to refuse the whole batch.
 */
package kd.fi.er.opplugin.web.reimctl.deptrelation;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Importing department quota relations: department-controlled expense items only, known and open departments, their org structures filled in. */
class ReimCtlDeptRelationExcelImportTest {
    /**
     * D03 is frozen in the admin org structure and has no row in the plain org structure. The
     * relation is expected to store the org-structure ids 301 and 302, not the admin structure ids
     * 201 and 202. OFFICE has quota control 2, and MEAL has control 1, the personal kind.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "enable": true},
                     {"id": 100010, "number": "D01", "name": "Sales", "enable": true}, {"id": 100020, "number": "D02", "name": "Support", "enable": true},
                     {"id": 100030, "number": "D03", "name": "Closed", "enable": true}],
         "bos_adminorg_structure": [{"id": 201, "org": {"id": 100010}, "view": {"id": 11, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false},
                                    {"id": 202, "org": {"id": 100020}, "view": {"id": 11, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false},
                                    {"id": 203, "org": {"id": 100030}, "view": {"id": 11, "_entity": "bos_org_view", "number": "01"}, "isfreeze": true}],
         "bos_org_structure": [{"id": 301, "org": {"id": 100010}, "view": {"id": 1, "_entity": "bos_org_view", "number": "01"}},
                               {"id": 302, "org": {"id": 100020}, "view": {"id": 1, "_entity": "bos_org_view", "number": "01"}}],
         "er_expenseitemedit": [{"id": 51, "number": "OFFICE", "name": "Office", "enable": true, "isreimburseamountctl": "2"},
                                {"id": 52, "number": "MEAL", "name": "Meals", "enable": true, "isreimburseamountctl": "1"}]}
        """;

    private static String importRows(String items, String... relations) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < relations.length; i++) {
            // Each relation is written as dept>reimdept. A leading > leaves an empty department
            // number, and a string with no > has no second element and throws here.
            String[] d = relations[i].split(">");
            // Row numbers start at 1, the same numbers the expected log lines carry, so the second
            // relation's error is logged as 2.
            rows.append(i == 0 ? "" : ",").append("{\"rowNum\": ").append(i + 1).append(", \"dept\": {\"importprop\": \"number\", \"number\": \"")
                .append(d[0]).append("\"}, \"reimdept\": {\"importprop\": \"number\", \"number\": \"").append(d[1]).append("\"}}");
        }
        // Item numbers go into one field, comma-joined as given, and the batch spans rows 1 to the
        // relation count.
        String data = "[{\"data\": {\"expenseitems\": {\"importprop\": \"number\", \"number\": \"" + items + "\"}, \"deptrelation\": [" + rows
            + "]}, \"start\": 1, \"end\": " + relations.length + "}]";
        return OpRun.run("import", RECORDS, "--form", "er_reimctldept_relation", "--plugin", ReimCtlDeptRelationExcelImport.class.getName(),
            "--data", OpRun.file(data));
    }

    @Test
    void aRelationIsImportedWithBothDepartmentsOrgStructures() {
        String out = importRows("OFFICE", "D01>D02");
        assertTrue(out.contains("\"deptstruct\":{\"id\":301}") && out.contains("\"reimdeptstruct\":{\"id\":302}"), out);
        assertTrue(out.contains("\"dept\":{\"id\":100010},\"reimdept\":{\"id\":100020}"), out);
        assertTrue(out.contains("result {\"data\":1,\"success\":true}"), out);
    }

    @Test
    void personalItemsFrozenDepartmentsAndMissingNumbersRefuseTheBatch() {
        assertTrue(importRows("OFFICE,MEAL", "D01>D02").contains("log 1: 该费用项目不是采用部门额度控制"));
        assertTrue(importRows("OFFICE", "D01>D02", "D03>D02").contains("log 2: 编码为：[D03] 的组织已被封存，请修改后重新引入。"));
        assertTrue(importRows("OFFICE", "D01>D09").contains("log 1: 编码为：[D09]未找到相应的组织，请修改后重新引入。"));
        assertTrue(importRows("OFFICE", ">D02").contains("log 1: 部门编码为空，不允许引入。"));
    }

    @Test
    void anUnknownExpenseItemNumberRefusesTheBatch() {
        String out = importRows("OFFICE,NOPE", "D01>D02");
        // The log line proves the unknown number was caught, and the missing added line proves
        // OFFICE was not saved on its own.
        assertTrue(out.contains("log 1: 费用项目编码在系统中查不到对应的数据") && !out.contains("added er_reimctldept_relation"), out);
    }
}
