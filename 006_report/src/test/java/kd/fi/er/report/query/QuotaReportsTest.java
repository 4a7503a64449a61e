package kd.fi.er.report.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.report.plugin.AmountQueryReportPlugin;
import kd.fi.er.report.plugin.DeptAmountQueryReportPlugin;
import standin.runner.Runner;

/**
 * The quota reports by employee, finance and department (runner's report page kind). quota.json: the 2024 meal quotas of
 * Li Lei (100.00 a month, January to March) and Han Mei, of Sales (500.00 in January, 400.00 in December) and Audit;
 * Li Lei's reimbursement ER-1 (Sales) used 80.00 in February and 30.00 in March, ER-2 is not submitted. The user is Li
 * Lei, who works in Sales. The report columns' kinds are declared in "_fields", as the report's layout gives them.
 */
class QuotaReportsTest {

    /**
     * Every report reads the given records, keeps the year 2024 and searches first; the extra
     * steps go after "--search", so they act on the rows the search produced.
     */
    private static String report(String form, String plugin, String query, String... steps) throws Exception {
        String[] args = {"form", "--records", Path.of(QuotaReportsTest.class.getResource("quota.json").toURI()).toString(), "--form", form,
            "--type", "report", "--plugin", plugin, "--query", query, "--filter", "dateyear_filter=2024", "--search"};
        // Steps are copied in the order given, since the runner performs them in that order.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void anEmployeeSeesHisQuotaWithWhatHeUsedAndOpensTheUseAndTheQuota() throws Exception {
        // "@0" is the first row: one link opens the use detail, the other opens the quota bill of
        // that row.
        String out = report("er_employee_amount_query", AmountQueryReportPlugin.class.getName(), EmployeeAmountQueryReport.class.getName(),
            "--hyperlink", "reportlistap:thisyearusedamount@0", "--hyperlink", "reportlistap:yeartotalamount@0");
        // Used 110 is ER-1's 80 in February plus 30 in March; the unsubmitted ER-2 adds nothing.
        assertTrue(out.contains("report row {\"id\":90,") && out.contains("\"yeartotalamount\":1200,")
            && out.contains("\"controlcount\":0,\"thisyearusedamount\":110,\"thistermamount\":0,\"thistermbalanceamount\":0,"), out);
        assertTrue(out.contains("report 1 rows"), out);
        // The employee report opens the detail with isDeptAmount=false.
        assertTrue(out.contains("showForm FormShowParameter{formId=er_reimctl_usedetail, status=VIEW") && out.contains("isDeptAmount=false"), out);
        // pkId 90 is the id of the report row whose quota bill is opened.
        assertTrue(out.contains("showForm BaseShowParameter{formId=er_reimburseamount, status=VIEW") && out.contains("pkId=90"), out);
    }

    @Test
    void financeSeesEveryEmployeesQuota() throws Exception {
        String out = report("er_finance_amount_query", AmountQueryReportPlugin.class.getName(), FinanceAmountQueryReport.class.getName());
        // Finance gets every employee's row, not only the user's own: 90 and 91.
        assertTrue(out.contains("report row {\"id\":90,") && out.contains("report row {\"id\":91,") && out.contains("report 2 rows"), out);
        // Employee 1002 has a quota but no bills, so row 91 shows 0 used rather than being left
        // out.
        assertTrue(out.contains("\"employee\":{\"id\":1002}") && out.matches("(?s).*\"id\":91,.*\"thisyearusedamount\":0,.*"), out);
    }

    @Test
    void departmentsShowTheirQuotaForThePeriodAndWhatTheirRowsUsed() throws Exception {
        // The controls are declared with their types so the entered detail page can fill them.
        // Tree node 3 is March, because node 0 is the year.
        String out = report("er_dept_amount_query", DeptAmountQueryReportPlugin.class.getName(), DeptFinanceAmountQueryReport.class.getName(),
            "--control", "monthtree=kd.bos.form.control.TreeView", "--control", "usedetailentity=kd.bos.form.control.EntryGrid",
            "--hyperlink", "reportlistap:thisyearusedamount@0", "--enter", kd.fi.er.report.reimctl.ErReimCtlUseDetailPlugin.class.getName(),
            "--treenode", "monthtree:3");
        // a past year counts to its December
        assertTrue(out.contains("\"dept\":{\"id\":100010},") && out.contains("\"yeartotalamount\":900,")
            && out.contains("\"thisyearusedamount\":110,\"thistermamount\":400,\"thistermbalanceamount\":400}"), out);
        // Audit has a quota row but nothing used and no quota for the term, so all three amounts
        // are 0.
        assertTrue(out.contains("\"dept\":{\"id\":100020},") && out.contains("\"thisyearusedamount\":0,\"thistermamount\":0,\"thistermbalanceamount\":0}"), out);
        // The department report opens the same detail form, with isDeptAmount=true.
        assertTrue(out.contains("showForm FormShowParameter{formId=er_reimctl_usedetail, status=VIEW") && out.contains("isDeptAmount=true"), out);
        // the use of Sales by month against its quota; March's bills
        assertTrue(out.contains("control monthtree nodes [0 2024年（110.00）, 1 1月（0.00/500.00）, 2 2月（80.00/0.00）, 3 3月（30.00/0.00）,")
            && out.contains("12 12月（0.00/400.00）]"), out);
        // Only ER-1's March use of 30 is listed under March; its 80 for February is not.
        assertTrue(out.contains("\"usedetailentity\":[{\"seq\":1,\"billname\":\"er_dailyreimbursebill\",\"metakey\":\"er_dailyreimbursebill\",\"billno\":\"ER-1\","
            + "\"billid\":1,\"currencyid\":1,\"usedamount\":30}]"), out);
    }

    @Test
    void anEmployeeSeesOnlyTheQuotaOfHisOwnDepartments() throws Exception {
        // The user works in Sales only, so Audit (100020) must not appear anywhere in the output.
        String out = report("er_deptemp_amount_query", DeptAmountQueryReportPlugin.class.getName(), DeptEmployeeQueryReport.class.getName());
        assertTrue(out.contains("\"dept\":{\"id\":100010},") && out.contains("report 1 rows"), out);
        assertFalse(out.contains("100020"), out);
    }
}
