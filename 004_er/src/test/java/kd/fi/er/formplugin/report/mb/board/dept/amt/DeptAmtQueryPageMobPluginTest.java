/*
 * Opens the department board er_m_deptloan with its analysis plugins, switches to the deptamt tab
 * and enters DeptAmtQueryPageMobPlugin. Each test then applies its extra steps and checks the
 * printed charts, data and shown pages. Records come from deptamt.json, with the year and
 * first-of-month placeholders filled from today's date so the quota rows fall in the current year.
 * The expected figures follow from the quotas: Trade fair's 600 less DR-31's 100 leaves 500
 * available, and Client visit's 240, with nothing used, stays 240.
 */
package kd.fi.er.formplugin.report.mb.board.dept.amt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;
import kd.fi.er.formplugin.report.mb.DeptAnalysisFormPlugin;
import kd.fi.er.formplugin.report.mb.board.dept.loan.DeptLoanAnalysisIndexPlugin;

/**
 * Department quota use (er_m_deptamtquerytpl), opened from the board's "deptamt" tab. deptamt.json:
 * Sales (100010) has this year's audited quotas (er_dept_reimctl) for Trade fair 701 (600, all in
 * January) and Client visit 702 (240), both accumulative; DR-31 (in approval) used 100 of
 * Trade fair this month. The page reads "this year" from the clock, so the records are dated
 * from today (@YEAR@, @MONTH1@).
 */
class DeptAmtQueryPageMobPluginTest {

    /**
     * The base arguments come first and the test's steps are appended after them, so every step
     * runs after the deptamt tab has been entered.
     */
    private static String page(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_m_deptloan", "--type", "mobileform",
            "--plugin", DeptAnalysisFormPlugin.class.getName(), "--plugin", DeptLoanAnalysisIndexPlugin.class.getName(),
            "--control", "tabap=kd.bos.form.container.Tab", "--control", "piechartap=kd.bos.form.chart.Chart",
            "--control", "deptamtchartap=kd.bos.form.chart.Chart", "--control", "segmented=kd.bos.form.control.SegmentedControl",
            "--control", "entryentity=kd.bos.form.control.EntryGrid",
            "--tab", "tabap:deptamt", "--enter", DeptAmtQueryPageMobPlugin.class.getName()));
        args.addAll(Arrays.asList(steps));
        LocalDate today = LocalDate.now();
        // The resource is read from this class's package, and try-with-resources closes the
        // stream. A read failure is rethrown unchecked so the helper keeps a plain signature.
        try (InputStream in = DeptAmtQueryPageMobPluginTest.class.getResourceAsStream("deptamt.json")) {
            String records = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("@YEAR@", String.valueOf(today.getYear())).replace("@MONTH1@", today.withDayOfMonth(1).toString());
            return JobRun.form(records, args.toArray(new String[0]));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void quotaAndWhatIsLeftPerExpenseItem() {
        String out = page();
        // items bottom-up: Client visit, Trade fair
        assertTrue(out.contains("control deptamtchartap bar 本年可用额度=[240.0, 500.0]"), out);
        assertTrue(out.contains("control deptamtchartap bar 本期额度=[240.0, 600.0]"), out);
        assertTrue(out.contains("\"org\":{\"id\":100010}"), out);
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_m_deptamtquery_period"), out);
    }

    @Test
    void chosenExpenseItemsOnly() {
        // Picking item 702 alone, switching to last year and then back to this year leaves one bar
        // of 240. The trailing newline proves that no second value follows.
        String out = page("--value", "expenseitemval=[702]", "--value", "datafilter=ly", "--value", "datafilter=ty");
        assertTrue(out.contains("control deptamtchartap bar 本期额度=[240.0]\n"), out);
    }

    @Test
    void lastYearWithoutQuotaIsEmpty() {
        String out = page("--value", "datafilter=ly");
        // Last year has no quotas, so datatag is 0 and expenseitemval is empty while org and
        // currency keep their values.
        assertTrue(out.contains("\"datafilter\":\"ly\",\"org\":{\"id\":100010},\"currency\":{\"id\":1},\"expenseitemval\":[],\"datatag\":0"), out);
    }

    @Test
    void detailRowsOpenTheUseOfAnItemThatWasUsed() {
        // Enters the detail-list plugin and taps rows 0 and 1. Row 0 is Trade fair (600 term, 500
        // left, 100 used) and row 1 is Client visit (240 term, 240 left, no used field).
        String out = page("--enter", DeptAmtQueryDetailEntryPlugin.class.getName(), "--rowclick", "entryentity@0", "--rowclick", "entryentity@1");
        int year = LocalDate.now().getYear();
        assertTrue(out.contains("{\"seq\":1,\"row\":1,\"expenseitemname\":\"Trade fair\",\"expenseitemid\":{\"id\":701},\"reimburseamountctl\":\"1\","
            + "\"currency\":{\"id\":1},\"deptid\":{\"id\":100010},\"datayear\":" + year + ",\"thisterm\":600,\"thistermbalance\":500,"
            + "\"thisyearusedamount\":100}"), out);
        assertTrue(out.contains("\"thisterm\":240,\"thistermbalance\":240}"), out);
        // only Trade fair has a use to show
        String shown = "shown MobileFormShowParameter{formId=er_reimctl_usedetail_mb, status=VIEW, customParams={isDeptAmount=true";
        assertTrue(out.contains(shown), out);
        // Searching past the first match shows the use page opens exactly once, because tapping
        // the Client visit row, which has no use, opens nothing.
        assertFalse(out.substring(out.indexOf(shown) + shown.length()).contains(shown), out);
    }

    @Test
    void yearViewShowsTheYearsQuotaAndUse() {
        String out = page("--segment", "segmented:year", "--enter", DeptAmtQueryDetailEntryPlugin.class.getName());
        // In year view the used bar reads 0 for Client visit and 100.0 for Trade fair, and the
        // total bar repeats the full quotas of 240.0 and 600.0.
        assertTrue(out.contains("control deptamtchartap bar 本年已用额度=[0, 100.0]\n  control deptamtchartap bar 年总额度=[240.0, 600.0]"), out);
        assertTrue(out.contains("  visible true yearflex\n  visible false periodflex\n"), out);
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_m_deptamtquery_year"), out);
        // the year list: total quota and used this year
        assertTrue(out.contains("\"expenseitemname\":\"Trade fair\""), out);
        // In the year list, thistermbalance holds 100, the amount used, where the period list
        // shows the 500 left.
        assertTrue(out.contains("\"thisterm\":600,\"thistermbalance\":100,\"thisyearusedamount\":100}"), out);
    }
}
