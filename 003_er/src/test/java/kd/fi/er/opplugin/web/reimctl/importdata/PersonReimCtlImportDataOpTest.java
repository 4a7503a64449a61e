/*
 * Runs the personal quota import plug-in over five rows, with importtype new or override, and
 * checks the added or changed records and the per-row log. One quota is already stored (id 91:
 * u1002, MEAL, CNY, 2024, 100 a month, total 1200), and the second row targets the same key. The
 * first row is the clean case, and the last three each break one rule: a yearly item, a department
 * item and an unknown employee.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Importing personal quotas: rows checked against the expense item's control (personal, by month), the employee,
 * and quotas already there (new refuses them, override updates them, blank months keeping the stored amounts).
 */
class PersonReimCtlImportDataOpTest {
    /**
     * All three items are enabled. MEAL and TRAIN have personal control (1) and differ only in
     * method, B against A, while OFFICE has department control (2).
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": true}],
         "bos_org_structure": [{"id": 201, "org": {"id": 100000}, "view": {"id": 10, "_entity": "bos_org_view", "number": "10"}, "isfreeze": false}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "enable": true}, {"id": 1002, "number": "u1002", "name": "Wang", "enable": true}],
         "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "enable": true}],
         "er_expenseitemedit": [{"id": 51, "number": "MEAL", "name": "Meals", "enable": true, "isreimburseamountctl": "1", "reimburseamountctlmethod": "B"},
                                {"id": 52, "number": "TRAIN", "name": "Training", "enable": true, "isreimburseamountctl": "1", "reimburseamountctlmethod": "A"},
                                {"id": 53, "number": "OFFICE", "name": "Office", "enable": true, "isreimburseamountctl": "2", "reimburseamountctlmethod": "B"}],
         "er_reimburseamount": [{"id": 91, "company": {"id": 100000}, "employee": {"id": 1002}, "expenseitem": {"id": 51}, "currency": {"id": 1}, "dateyear": "2024", "auditstatus": "0",
           "month1": 100.00, "month2": 100.00, "month3": 100.00, "month4": 100.00, "month5": 100.00, "month6": 100.00, "month7": 100.00, "month8": 100.00, "month9": 100.00, "month10": 100.00, "month11": 100.00, "month12": 100.00, "totalamount": 1200.00}]}
        """;

    /**
     * Every row names the same company and cost company, 1000, so the rows differ only in
     * employee, item and amounts.
     */
    private static final String DATA = """
        [{"data": {"company": {"importprop": "number", "number": "1000"}, "costcompany": {"importprop": "number", "number": "1000"}, "employee": {"importprop": "number", "number": "u1001"},
           "expenseitem": {"importprop": "number", "number": "MEAL"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024",
           "month1": 200, "month2": 200, "month3": 200, "month4": 200, "month5": 200, "month6": 200, "month7": 200, "month8": 200, "month9": 200, "month10": 200, "month11": 200, "month12": 200}, "start": 1, "end": 1},
         {"data": {"company": {"importprop": "number", "number": "1000"}, "costcompany": {"importprop": "number", "number": "1000"}, "employee": {"importprop": "number", "number": "u1002"},
           "expenseitem": {"importprop": "number", "number": "MEAL"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 2, "end": 2},
         {"data": {"company": {"importprop": "number", "number": "1000"}, "costcompany": {"importprop": "number", "number": "1000"}, "employee": {"importprop": "number", "number": "u1001"},
           "expenseitem": {"importprop": "number", "number": "TRAIN"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 3, "end": 3},
         {"data": {"company": {"importprop": "number", "number": "1000"}, "costcompany": {"importprop": "number", "number": "1000"}, "employee": {"importprop": "number", "number": "u1001"},
           "expenseitem": {"importprop": "number", "number": "OFFICE"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 4, "end": 4},
         {"data": {"company": {"importprop": "number", "number": "1000"}, "costcompany": {"importprop": "number", "number": "1000"}, "employee": {"importprop": "number", "number": "u9999"},
           "expenseitem": {"importprop": "number", "number": "MEAL"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 5, "end": 5}]
        """;

    /**
     * The importtype option picks between refusing rows that match a stored quota (new) and
     * updating them (override). The same DATA is used for both.
     */
    private static String importRows(String type) {
        return OpRun.run("import", RECORDS, "--form", "er_reimburseamount", "--plugin", PersonReimCtlImportDataOp.class.getName(),
            "--data", OpRun.file(DATA), "--option", "importtype=" + type);
    }

    @Test
    void aNewMonthlyQuotaIsAddedWithItsYearTotal() {
        String out = importRows("new");
        // The match expects dateyear as the first printed field, followed by month1 at 200, so it
        // depends on the order in which the runner prints fields.
        assertTrue(out.contains("added er_reimburseamount {\"dateyear\":\"2024\",\"month1\":200,"), out);
        // Twelve months of 200 total 2400.
        assertTrue(out.contains("\"totalamount\":2400"), out);
    }

    @Test
    void overrideUpdatesTheStoredQuotaKeepingItsBlankMonths() {
        // month1 300 + eleven stored months of 100
        assertTrue(importRows("override").contains("changed er_reimburseamount 91 {\"month1\":300,\"totalamount\":1400"));
    }

    @Test
    void anExistingQuotaOnNewYearlyOrDepartmentItemsAndUnknownEmployeesAreLogged() {
        String out = importRows("new");
        // Row 2 is refused on new even though it sets only month1. The override test shows the
        // same row updating quota 91.
        assertTrue(out.contains("log 2: 2024年, 职员u1002在1000公司, 费用项目为MEAL, 币别为CNY的报销额度数据已存在,不能新增, 请选择覆盖方式导入"), out);
        assertTrue(out.contains("log 3: 此条费用项目为按年控制, 请使用<额度表维护(按年控制)>模板引入"), out);
        assertTrue(out.contains("log 4: 此条数据中的费用项目不是个人额度控制"), out);
        // u9999 has no bos_user record, so the employee number lookup fails.
        assertTrue(out.contains("log 5: 此条数据中的职员编码不存在, 请修改正确后再导入"), out);
    }
}
