/*
 * Runs the reimbursement payment report query over reimpayment.json and checks four things: the
 * unpaid balance per applier, month grouping, the payment list opened from the paid cell, and the
 * grouping switches on the scheme form. The report helper takes the begin date so a case can reach
 * back into earlier months, while the end date stays fixed.
 */
package kd.fi.er.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import standin.runner.Runner;

/**
 * The reimbursement payment report, run as the runner's report kind does. reimpayment.json: Li Lei's reimbursement of
 * 400.00 in February is unpaid; his reimbursement of 900.00 on 3 March wrote off a 200.00 loan and was paid 700.00 on
 * 15 March.
 */
class ReimPaymentRptTest {

    /**
     * Extra filters are appended in pairs after the two date filters, keeping the order given.
     */
    private static String report(String begin, String... filters) throws Exception {
        String records = Path.of(ReimPaymentRptTest.class.getResource("reimpayment.json").toURI()).toString();
        String[] args = {"report", "--records", records, "--plugin", ReimPaymentRptQuery.class.getName(),
            "--filter", "begindate=" + begin, "--filter", "enddate=2024-03-31"};
        for (String f : filters) {
            args = java.util.Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--filter";
            args[args.length - 1] = f;
        }
        return Runner.run(args);
    }

    @Test
    void theUnpaidAmountMovesWithReimbursementsWriteOffsAndPayments() throws Exception {
        // Opening unpaid 400, plus 900 reimbursed, less 200 written off and 700 paid, ends at 400.
        String out = report("2024-03-01");
        assertTrue(out.contains("company | applier | period | beginnotpayamount | reimamount | checkloanamount | payamount | endnotpayamount\n"
            + "100000 | 1001 |  | 400 | 900 | 200 | 700 | 400\n1 rows"), out);
    }

    @Test
    void byMonthEachMonthStartsWhereTheLastEnded() throws Exception {
        // With the range starting two months earlier, the first month opens at 0 and ends at 400.
        // The next month carries that 400 as its opening balance.
        String out = report("2024-01-01", "withmonthcheck=true");
        assertTrue(out.contains("100000 | 1001 | 2024-02 | 0 | 400 | 0 | 0 | 400\n100000 | 1001 | 2024-03 | 400 | 900 | 200 | 700 | 400\n2 rows"), out);
    }

    @Test
    void thePaidAmountOpensThePaymentsOfTheReimbursementsPaidInThePeriod() throws Exception {
        String records = Path.of(ReimPaymentRptTest.class.getResource("reimpayment.json").toURI()).toString();
        // Row 0's payamount click should open pay_payment rows whose source is reimbursement 2,
        // the one paid in the period.
        String out = Runner.run("form", "--records", records, "--form", "er_reimpaymentrpt", "--type", "report", "--plugin", ReimPaymentRpt.class.getName(),
            "--query", ReimPaymentRptQuery.class.getName(), "--filter", "begindate=2024-03-01", "--filter", "enddate=2024-03-31", "--search",
            "--cellclick", "payamount@0");
        assertTrue(out.contains("showForm ListShowParameter{formId=bos_list, status=ADDNEW, billFormId=pay_payment, "
            + "filters=[sourcebilltype = er_reimbursebill and (sourcebillid in [2])]"), out);
    }

    @Test
    void oneGroupingAtATimeAndANewDateClearsThem() throws Exception {
        // Checking day, then season, is expected to leave only season checked and to run
        // reportquery twice.
        String out = Runner.run("form", "--form", "er_reimpaymentrpt", "--type", "form", "--plugin", ReimPaymentRptScheme.class.getName(),
            "--value", "withdaycheck=true", "--value", "withseasoncheck=true");
        assertTrue(out.contains("  operation reportquery success pks=[]\n  operation reportquery success pks=[]\n"), out);
        assertTrue(out.contains("\"withdaycheck\":false,\"withmonthcheck\":false,\"withseasoncheck\":true"), out);
        // Month followed by a new begin date leaves month unchecked, with a single reportquery
        // run.
        out = Runner.run("form", "--form", "er_reimpaymentrpt", "--type", "form", "--plugin", ReimPaymentRptScheme.class.getName(),
            "--value", "withmonthcheck=true", "--value", "begindate=2024-03-01");
        assertTrue(out.contains("\"withmonthcheck\":false") && out.split("operation reportquery").length == 2, out);
    }
}
