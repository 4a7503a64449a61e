/*
 * Drives the employee loan report through Runner in two ways: as a form page, where the employee
 * plugin and the query class run together and hyperlinks are clicked, and as a bare report run
 * with the finance plugin alone. Each test builds the Runner arguments, takes back the printed log
 * as one string and checks it by substring or regex. Every assertion passes the whole log as its
 * failure message, so a failing run shows what was printed. All runs read the same JSON records;
 * the car order test first edits a copy of them in a temporary folder.
 */
package kd.fi.er.report.query;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.report.plugin.EmployeeLoanRepayReportPlugin;
import standin.runner.Runner;

/**
 * Employee loans still to repay (runner's report page and report kinds). employeeloan.json: Li Lei's loan LN-1 of
 * 1000.00 (300.00 written off, 100.00 repaid by repayment RP-8), Han Mei's loan LN-2 of 500.00; the user is Li Lei.
 */
class EmployeeLoanRepayReportTest {

    /**
     * Resolves the JSON beside this class on the test classpath to a file path, because Runner
     * takes a path; going through toURI keeps paths with spaces or non-ASCII characters readable.
     */
    private static String records() throws Exception {
        return Path.of(EmployeeLoanRepayReportTest.class.getResource("employeeloan.json").toURI()).toString();
    }

    @Test
    void anEmployeeSeesHisLoansWithSubtotalAndTotalAndOpensWhatIsBehindThem() throws Exception {
        String out = Runner.run("form", "--records", records(), "--form", "er_employee_loan_repay", "--type", "report",
            "--plugin", EmployeeLoanRepayReportPlugin.class.getName(), "--query", EmployeeLoanRepayReport.class.getName(), "--search",
            "--hyperlink", "reportlistap:billno@0", "--hyperlink", "reportlistap:repayamountori@0", "--hyperlink", "reportlistap:clearamountori@0");
        // The open amount follows from its parts: 1000 lent, less 300 written off and 100 repaid,
        // leaves 600, in both the original and the accounting currency.
        assertTrue(out.contains("report row {\"id\":1,\"bizdate\":\"2024-03-01\",\"billno\":\"LN-1\",\"currency\":1,\"detailcurrency\":1,"
            + "\"loanamountori\":1000,\"loanamountacc\":1000,\"clearamountori\":300,\"clearamountacc\":300,\"repayamountori\":100,\"repayamountacc\":100,"
            + "\"norepayamountori\":600,\"norepayamountacc\":600,\"repaydate\":\"2024-04-01\",\"repaystatus\":0,"), out);
        // Subtotal and total rows are marked by summarytype 2 and 1, with their labels in the
        // loanpayer column.
        assertTrue(out.contains("\"loanamountacc\":1000,") && out.contains("\"summarytype\":2,\"loanpayer\":\"小计\"")
            && out.contains("\"summarytype\":1,\"loanpayer\":\"合计\""), out);
        // Three rows are the one own loan plus its subtotal and total; the other employee's loan
        // must not reach this user.
        assertTrue(out.contains("report 3 rows") && !out.contains("LN-2"), out);
        // the bill number opens the loan, the repaid amount the repayments behind it; nothing wrote the loan off
        assertTrue(out.contains("showForm BaseShowParameter{formId=er_dailyloanbill, status=VIEW") && out.contains("pkId=1"), out);
        assertTrue(out.contains("showForm FormShowParameter{formId=botp_lookuptracker"), out);
        assertTrue(out.contains("tip 没有找到关联的数据。"), out);
    }

    @Test
    void financeSeesEveryonesLoans() throws Exception {
        // The finance plugin runs with no page at all and prints a table; five rows is more than
        // the three the employee saw, since both loans are listed.
        String out = Runner.run("report", "--records", records(), "--plugin", EmployeeLoanRepayReportForFI.class.getName());
        assertTrue(out.contains("| LN-1 |") && out.contains("| LN-2 |") && out.contains("| 合计 |") && out.contains("\n5 rows"), out);
    }

    @Test
    void aRepaidFilterKeepsOnlyLoansWithNothingLeft() throws Exception {
        String out = Runner.run("report", "--records", records(), "--plugin", EmployeeLoanRepayReportForFI.class.getName(),
            "--filter", "paramstatus=1", "--filter", "billtype=er_dailyloanbill");
        // Both loans still have an amount open, so a repaid filter on the daily loan bill type
        // drops both of them.
        assertFalse(out.contains("LN-1") || out.contains("LN-2"), out);
    }

    /** Li Lei's unreimbursed car order CAR-1 is listed with the car order's bill type and form. */
    @Test
    void aCarOrderIsShownAsACarOrder(@TempDir Path dir) throws Exception {
        // The replace inserts a vehicle bill array just before the repayment array key, so the
        // edited JSON stays valid as long as that key occurs once in the file.
        String records = Files.readString(Path.of(records())).replace("\"er_repaymentbill\":", "\"er_vehiclebill\": [{\"id\": 41, \"ordernum\": \"CAR-1\", "
            + "\"orderdate\": \"2024-03-05\", \"currency\": {\"id\": 1}, \"totalamount\": 45.0, \"isreimburse\": false, \"isapprove\": \"0\", \"company\": {\"id\": 100000}, "
            + "\"bookeddept\": {\"id\": 100010}, \"bookedname\": \"Li Lei\", \"sourcebookedid\": 1001}], \"er_repaymentbill\":");
        String out = Runner.run("report", "--records", Files.writeString(dir.resolve("car.json"), records).toString(),
            "--plugin", EmployeeLoanRepayReportForFI.class.getName());
        // The (?s) flag lets .* cross lines, while [^\n]* keeps the order number and the vehicle
        // bill type on the same table line.
        assertTrue(out.matches("(?s).*\\| CAR-1 \\|[^\\n]*\\| 5 \\| er_vehiclebill \\|.*"), out);
    }
}
