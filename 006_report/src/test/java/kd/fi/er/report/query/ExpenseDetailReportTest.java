/*
 * Runs the expense detail report as a form page through Runner, with the page plugin and its
 * query, and checks the printed log. The report helper puts a fixed base of arguments first and
 * appends each test's own steps after it, so the tree test's own --records comes after the base
 * one. Tests cover the flat view by year, the tree view by month with group rows, a third
 * organisation level written into a copied JSON, the refusal to query without a dimension, and the
 * sync button guarded by the sync-time records.
 */
package kd.fi.er.report.query;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.report.plugin.ExpenseDetailReportPlugin;
import standin.runner.Runner;

/**
 * The expense detail report and its tree by cost company (runner's report page kind). expensedetail.json: expense rows of
 * South (106.00 paid in March 2024, 50.00 audited in March) and North (30.00 paid in February, 99.00 not submitted), both
 * under HQ in the organisation view 10; the user Li Lei works in South.
 */
class ExpenseDetailReportTest {

    private static String report(String... steps) throws Exception {
        String[] args = {"form", "--records", Path.of(ExpenseDetailReportTest.class.getResource("expensedetail.json").toURI()).toString(),
            "--form", "er_expense_detail_query", "--type", "report", "--plugin", ExpenseDetailReportPlugin.class.getName(),
            "--query", ExpenseDetailReportQuery.class.getName()};
        // copyOf pads the base arguments with nulls up to the full length; the arraycopy below
        // fills those slots with the steps in their order. With no steps, the base is passed on as
        // it is.
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return Runner.run(all);
    }

    @Test
    void costsAreSummedPerCostCompanyAndYearInProgressAndFinishedAndAnAmountOpensItsRows() throws Exception {
        String out = report("--filter", "pstatisticaldimension=costcompany", "--filter", "pstatisticalperiod=\"1\"", "--search",
            "--hyperlink", "reportlistap:inorder@0");
        // South's row for the year: 50 audited counts as in progress and 106 paid as finished, so
        // CURRAPPROVE is 156. The 106 carries 6 of tax and leaves 100 without it, so
        // CURRAPPROVENOTAX is 50 + 100 = 150.
        assertTrue(out.contains("\"costcompany\":{\"id\":100001}") && out.contains("\"INORDER\":50,\"FINISHED\":106,\"INORDER_NOTAX\":50,\"FINISHED_NOTAX\":100,"
            + "\"CURRAPPROVE\":156,\"CURRTAXAMT\":6,\"CURRAPPROVENOTAX\":150,\"ENTRYAMOUNT\":156,\"pid\":\"0\",\"rowid\":\"10000120241\",\"isgroupnode\":false,"
            + "\"statisticalperiodv\":\"2024年\"}"), out);
        // the bill not submitted is not counted
        assertTrue(out.contains("\"INORDER\":0,\"FINISHED\":30,") && out.contains("report 2 rows"), out);
        // The in-progress amount link opens a list of the detail data limited to the same company
        // and the whole year, together with the status rule that decides which rows count.
        assertTrue(out.contains("showForm ListShowParameter{formId=bos_list, status=ADDNEW, billFormId=er_expense_detaildata, filters=[")
            && out.contains("billstatus in [B, C, E, F] and (encashamount > 0) or (billstatus in [B, C] and (encashamount = 0)), costcompany.id = 100001, "
                + "bizdate >= Mon Jan 01 00:00:00 UTC 2024, bizdate <= Tue Dec 31 00:00:00 UTC 2024]"), out);
    }

    @Test
    void asATreeEachCompanyIsUnderItsParentWhichTotalsThem() throws Exception {
        String out = report("--filter", "pstatisticaldimension=costcompany", "--filter", "pstatisticalperiod=\"3\"", "--filter", "showtype=\"1\"",
            "--search", "--hyperlink", "reportlistap:finished@1", "--hyperlink", "reportlistap:finished@0");
        // In the tree, HQ is a group node whose finished total of 136 is South's 106 plus North's
        // 30. Its rowid ends in a plus sign, and its children use that rowid as their pid.
        assertTrue(out.contains("\"costcompany\":{\"id\":100000}") && out.contains("\"INORDER\":50,\"FINISHED\":136,")
            && out.contains("\"rowid\":\"1+\",\"pid\":\"0\",\"isgroupnode\":true"), out);
        assertTrue(out.contains("\"costcompany\":{\"id\":100001}") && out.contains("\"rowid\":\"1\",\"pid\":\"1+\",\"isgroupnode\":false,\"statisticalperiodv\":\"2024-03\"}")
            && out.contains("\"rowid\":\"2\",\"pid\":\"1+\",\"isgroupnode\":false,\"statisticalperiodv\":\"2024-02\"}") && out.contains("report 3 rows"), out);
        // a company's month; the parent: itself and the companies below it
        assertTrue(out.contains("costcompany.id = 100001, bizdate >= Fri Mar 01 00:00:00 UTC 2024, bizdate <= Sun Mar 31 00:00:00 UTC 2024]"), out);
        // Clicking the parent's amount filters on the parent and on every company under it, not
        // only on its own id.
        assertTrue(out.contains("costcompany in [100000, 100001, 100002]]"), out);
    }

    /** A third level: East under South; HQ has a cost paid in April, East one in January (the rows come latest month first). */
    @Test
    void aCompanyBelowAChildIsShownOnceInTheTree(@TempDir Path dir) throws Exception {
        // Each replace adds an element right after an array's opening bracket, so the East
        // organisation, its structure entry and the two cost rows come first and the JSON stays
        // valid.
        String records = Files.readString(Path.of(ExpenseDetailReportTest.class.getResource("expensedetail.json").toURI()))
            .replace("\"bos_org\": [", "\"bos_org\": [{\"id\": 100003, \"number\": \"1000.01.01\", \"name\": \"East\", \"iscompany\": true, \"enable\": \"1\", \"parent\": {\"id\": 100001}}, ")
            .replace("\"bos_org_structure\": [", "\"bos_org_structure\": [{\"id\": 204, \"org\": {\"id\": 100003}, \"parent\": {\"id\": 100001}, \"view\": {\"id\": 10}, "
                + "\"isleaf\": true, \"longnumber\": \"1000!1000.01!1000.01.01\", \"level\": 3}, ")
            .replace("\"er_expense_detaildata\": [", "\"er_expense_detaildata\": [" + cost(5, 100000, "202404") + ", " + cost(6, 100003, "202401") + ", ");
        String out = report("--records", Files.writeString(dir.resolve("tree.json"), records).toString(), "--filter", "pstatisticaldimension=costcompany",
            "--filter", "pstatisticalperiod=\"3\"", "--filter", "showtype=\"1\"", "--search");
        // Splitting with limit -1 keeps trailing empty parts, so a length of 2 means the East
        // company id occurs exactly once in the log.
        assertTrue(out.split("\"costcompany\":\\{\"id\":100003}", -1).length == 2 && out.contains("report 4 rows"), out);
    }

    private static String cost(int id, long company, String month) {
        // Builds one expense detail row for a company used as both company and cost company, with
        // status G, 10.00 in each amount field but a zero deductible tax, for the given year
        // month.
        return "{\"id\": " + id + ", \"company\": {\"id\": " + company + "}, \"costcompany\": {\"id\": " + company + "}, \"currency\": {\"id\": 1}, "
            + "\"billstatus\": \"G\", \"encashamount\": 10.0, \"year\": \"2024\", \"quarter\": \"20241\", \"yearmonth\": \"" + month + "\", "
            + "\"entryappamount\": 10.0, \"curprice\": 10.0, \"deductibletax\": 0.0, \"entryamount\": 10.0}";
    }

    @Test
    void withoutAStatisticalDimensionNothingIsQueried() throws Exception {
        String out = report("--filter", "pstatisticalperiod=\"1\"", "--search");
        // Once the dimension-required error is shown, no report row may be printed.
        assertTrue(out.contains("error 统计维度不允许为空") && !out.contains("report row"), out);
    }

    @Test
    void theDataAreSyncedOnlyWhenNoSyncIsRunningAndTheProgressShowsOnceItStarted(@TempDir Path dir) throws Exception {
        // --return true answers the form that the sync button opens, and the progress bar form
        // must then show as well.
        String out = report("--item", "toolbarap:syncupdate", "--return", "true");
        assertTrue(out.contains("showForm FormShowParameter{formId=er_expense_data_upsync,")
            && out.contains("showForm FormShowParameter{formId=er_progressbar_inh,"), out);
        // A sync-time record in status A makes a sync count as running, so the sync form must not
        // open and only the busy message appears.
        String running = Files.writeString(dir.resolve("running.json"), "{\"er_expensedata_sync_time\": [{\"id\": 9, \"billstatus\": \"A\"}]}").toString();
        out = report("--records", running, "--item", "toolbarap:syncupdate");
        assertTrue(out.contains("当前正在执行同步任务，前稍后再试。") && !out.contains("er_expense_data_upsync"), out);
    }
}
