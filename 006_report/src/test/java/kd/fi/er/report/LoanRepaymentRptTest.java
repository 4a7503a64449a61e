/*
 * Runs the loan and repayment report query over loanrepayment.json for a fixed one-month range. It
 * checks balances per applier, the grouping checkboxes on the scheme form, and which amount cells
 * open a bill list. The report helper adds any extra filter after the fixed begin and end dates.
 * Form-kind runs load LoanRepaymentRptScheme to check the grouping switches, and LoanRepaymentRpt
 * with the query to check cell clicks.
 */
package kd.fi.er.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/**
 * The loan and repayment report, run as the runner's report and form kinds do. loanrepayment.json: Li Lei borrowed
 * 1000.00 in February and 500.00 on 5 March, a reimbursement wrote off 300.00 on 12 March and he repaid 100.00 on
 * 20 March; Han Mei's loan is not audited.
 */
class LoanRepaymentRptTest {

    /**
     * Each extra filter grows args by two and fills the new tail with the flag and its value,
     * keeping the given order after the date filters.
     */
    private static String report(String... filters) throws Exception {
        String records = Path.of(LoanRepaymentRptTest.class.getResource("loanrepayment.json").toURI()).toString();
        String[] args = {"report", "--records", records, "--plugin", LoanRepaymentRptQuery.class.getName(),
            "--filter", "begindate=2024-03-01", "--filter", "enddate=2024-03-31"};
        for (String f : filters) {
            args = java.util.Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--filter";
            args[args.length - 1] = f;
        }
        return Runner.run(args);
    }

    @Test
    void eachApplierHasTheBalanceBeforeTheMovementsOfThePeriodAndTheBalanceAfter() throws Exception {
        // One row per company and applier: 1000 before the period, plus 500 lent, less 300 written
        // off and 100 repaid, gives 1100. The unaudited loan adds no row.
        String out = report();
        assertTrue(out.contains("company | applier | period | beginbalanceamount | loanamount | checkloanamount | repaymentamount | endbalanceamount\n"
            + "100000 | 1001 |  | 1000 | 500 | 300 | 100 | 1100\n1 rows"), out);
    }

    @Test
    void byDayEachDayCarriesTheBalanceOn() throws Exception {
        // By day, each row opens at the previous row's close: 1000 + 500 = 1500, 1500 − 300 =
        // 1200, 1200 − 100 = 1100.
        String out = report("withdaycheck=true");
        assertTrue(out.contains("100000 | 1001 | 2024-03-05 | 1000 | 500 | 0 | 0 | 1500\n"
            + "100000 | 1001 | 2024-03-12 | 1500 | 0 | 300 | 0 | 1200\n"
            + "100000 | 1001 | 2024-03-20 | 1200 | 0 | 0 | 100 | 1100\n3 rows"), out);
    }

    @Test
    void oneGroupingAtATimeAndANewDateClearsThem() throws Exception {
        // Checking month, then day, is expected to run reportquery twice and leave only day
        // checked.
        String out = Runner.run("form", "--form", "er_loanrepaymentrpt", "--type", "form", "--plugin", LoanRepaymentRptScheme.class.getName(),
            "--value", "withmonthcheck=true", "--value", "withdaycheck=true");
        assertTrue(out.contains("  operation reportquery success pks=[]\n  operation reportquery success pks=[]\n"), out);
        assertTrue(out.contains("\"withmonthcheck\":false,\"withdaycheck\":true,\"withseasoncheck\":false"), out);
        // A season grouping followed by a new end date leaves season unchecked. The split into two
        // pieces means reportquery ran only once.
        out = Runner.run("form", "--form", "er_loanrepaymentrpt", "--type", "form", "--plugin", LoanRepaymentRptScheme.class.getName(),
            "--value", "withseasoncheck=true", "--value", "enddate=2024-03-31");
        assertTrue(out.contains("\"withseasoncheck\":false") && out.split("operation reportquery").length == 2, out);
    }

    @Test
    void anAmountOpensTheBillsBehindIt() throws Exception {
        String records = Path.of(LoanRepaymentRptTest.class.getResource("loanrepayment.json").toURI()).toString();
        // After the search, clicks row 0's checkloanamount cell, then its repaymentamount cell.
        String out = Runner.run("form", "--records", records, "--form", "er_loanrepaymentrpt", "--type", "report", "--plugin", LoanRepaymentRpt.class.getName(),
            "--query", LoanRepaymentRptQuery.class.getName(), "--filter", "begindate=2024-03-01", "--filter", "enddate=2024-03-31", "--search",
            "--cellclick", "checkloanamount@0", "--cellclick", "repaymentamount@0");
        // the reimbursements that wrote loans off in the period; the repayment column opens nothing
        assertTrue(out.contains("  showForm ListShowParameter{formId=bos_list, status=ADDNEW, billFormId=er_reimbursebill, filters=[billstatus in [\"E\",\"F\",\"G\",\"I\"] and (bizdate >= ")
            && out.contains("and (totalaccloanamount > 0)]"), out);
        // Two pieces means exactly one showForm in total, from the write-off click.
        assertTrue(out.split("  showForm ").length == 2, out);
    }
}
