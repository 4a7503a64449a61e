/*
 * Runs the department quota import plug-in over six data rows, once with importtype new and once
 * with override, and checks the added or changed quota records and the per-row log lines. One
 * quota is already stored (id 91: D02, OFFICE, CNY, 2024, 100 a month), and the second row
 * collides with it. Both departments hang under head office, the only org marked as a company.
 * Each row varies one thing to trigger one rule, and all rows go through in one run, so a failing
 * row is expected not to stop the others.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Importing department quotas: the department's company filled in, rows checked against the accounting org and the
 * expense item's control, quotas already there refused on new and updated on override (blank months kept).
 */
class DeptReimCtlImportDataOpTest {
    /**
     * OFFICE and RENT use department control (2), and MEAL uses personal control (1). RENT's
     * method is A rather than B, and its data row carries no amounts.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": true},
                     {"id": 100010, "number": "D01", "name": "Sales", "enable": true, "parent": {"id": 100000}},
                     {"id": 100020, "number": "D02", "name": "Support", "enable": true, "parent": {"id": 100000}}],
         "bos_org_structure": [{"id": 201, "org": {"id": 100000}, "view": {"id": 10, "_entity": "bos_org_view", "number": "10"}, "isfreeze": false},
                               {"id": 202, "org": {"id": 100010}, "view": {"id": 11, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false},
                               {"id": 203, "org": {"id": 100020}, "view": {"id": 11, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false}],
         "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi", "enable": true}],
         "er_expenseitemedit": [{"id": 51, "number": "OFFICE", "name": "Office", "enable": true, "isreimburseamountctl": "2", "reimburseamountctlmethod": "B"},
                                {"id": 52, "number": "MEAL", "name": "Meals", "enable": true, "isreimburseamountctl": "1", "reimburseamountctlmethod": "B"},
                                {"id": 53, "number": "RENT", "name": "Rent", "enable": true, "isreimburseamountctl": "2", "reimburseamountctlmethod": "A"}],
         "er_dept_reimctl": [{"id": 91, "dept": {"id": 100020}, "company": {"id": 100000}, "expenseitem": {"id": 51}, "currency": {"id": 1}, "dateyear": "2024", "auditstatus": "0",
           "month1": 100.00, "month2": 100.00, "month3": 100.00, "month4": 100.00, "month5": 100.00, "month6": 100.00, "month7": 100.00, "month8": 100.00, "month9": 100.00, "month10": 100.00, "month11": 100.00, "month12": 100.00, "totalamount": 1200.00}]}
        """;

    /**
     * Row 1 is a clean new quota, row 2 hits stored quota 91, row 3 uses a personal item, row 4
     * names an unknown accounting org, and row 5 has no amounts. Row 6 is D02 for 2025, so it does
     * not collide with the 2024 quota.
     */
    private static final String DATA = """
        [{"data": {"costcompany": {"importprop": "number", "number": "1000"}, "dept": {"importprop": "number", "number": "D01"},
           "expenseitem": {"importprop": "number", "number": "OFFICE"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024",
           "month1": 500, "month2": 500, "month3": 500, "month4": 500, "month5": 500, "month6": 500, "month7": 500, "month8": 500, "month9": 500, "month10": 500, "month11": 500, "month12": 500}, "start": 1, "end": 1},
         {"data": {"costcompany": {"importprop": "number", "number": "1000"}, "dept": {"importprop": "number", "number": "D02"},
           "expenseitem": {"importprop": "number", "number": "OFFICE"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month2": 400}, "start": 2, "end": 2},
         {"data": {"costcompany": {"importprop": "number", "number": "1000"}, "dept": {"importprop": "number", "number": "D01"},
           "expenseitem": {"importprop": "number", "number": "MEAL"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 3, "end": 3},
         {"data": {"costcompany": {"importprop": "number", "number": "9999"}, "dept": {"importprop": "number", "number": "D01"},
           "expenseitem": {"importprop": "number", "number": "OFFICE"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024", "month1": 300}, "start": 4, "end": 4},
         {"data": {"costcompany": {"importprop": "number", "number": "1000"}, "dept": {"importprop": "number", "number": "D01"},
           "expenseitem": {"importprop": "number", "number": "RENT"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2024"}, "start": 5, "end": 5},
         {"data": {"costcompany": {"importprop": "number", "number": "1000"}, "dept": {"importprop": "number", "number": "D02"},
           "expenseitem": {"importprop": "number", "number": "OFFICE"}, "currency": {"importprop": "number", "number": "CNY"}, "dateyear": "2025", "month1": 300, "month2": 200}, "start": 6, "end": 6}]
        """;

    private static String importRows(String type) {
        // The importtype option picks between refusing rows that match a stored quota (new) and
        // updating them (override). The same DATA is used for both.
        return OpRun.run("import", RECORDS, "--form", "er_dept_reimctl", "--plugin", DeptReimCtlImportDataOp.class.getName(),
            "--data", OpRun.file(DATA), "--option", "importtype=" + type);
    }

    @Test
    void aNewDepartmentQuotaIsAddedForTheDepartmentsCompanyWithItsYearTotal() {
        String out = importRows("new");
        // Row 1's twelve months of 500 total 6000.
        assertTrue(out.contains("\"dept\":{\"id\":100010}") && out.contains("\"totalamount\":6000"), out);
        assertTrue(out.contains("\"company\":{\"id\":100000}"), out);
    }

    @Test
    void overrideUpdatesTheStoredQuotaKeepingItsBlankMonths() {
        // Override replaces only month2 of quota 91: 1200 minus the stored 100 plus 400 gives
        // 1500, and the other eleven months stay at 100.
        assertTrue(importRows("override").contains("changed er_dept_reimctl 91 {\"month2\":400,\"totalamount\":1500"));
    }

    @Test
    void anExistingQuotaOnNewPersonalItemsAndUnknownAccountingOrgsAreLogged() {
        String out = importRows("new");
        // Log lines are numbered by the row's start value, so the collision in the second row is
        // logged as 2.
        assertTrue(out.contains("log 2: 2024年, D02部门, 费用项目为OFFICE, 币别为CNY的报销额度数据已存在,不能新增, 请选择覆盖方式导入"), out);
        assertTrue(out.contains("log 3: 此条数据中的费用项目在系统中不存在或不可用, 请修改费用项目编码"), out);
        assertTrue(out.contains("log 4: 此条数据中的核算组织在系统中不存在。"), out);
    }

    @Test
    void aBlankYearTotalFailsItsRowAndANewQuotaWithBlankMonthsTotalsTheOthers() {
        String out = importRows("new");
        // Row 5 fails, yet a D01 record from row 1 still appears in the same run.
        assertTrue(out.contains("log 5: 总额度不能为空") && out.contains("\"dept\":{\"id\":100010}"), out);
        // Row 6 leaves ten months blank, and its total is just 300 plus 200, so blank months count
        // as nothing on a new quota.
        assertTrue(out.contains("\"dateyear\":\"2025\",\"expenseitem\":{\"id\":51},\"month1\":300,\"month2\":200,\"totalamount\":500"), out);
    }
}
