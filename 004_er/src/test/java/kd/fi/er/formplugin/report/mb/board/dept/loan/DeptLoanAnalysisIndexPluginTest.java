/*
 * Tests the loan tab of the mobile department board. board() runs er_m_deptloan with its two
 * analysis plugins and the grids and button they need, reading deptloan.json unchanged. The pie
 * splits finished loans into not yet due, due soon and overdue by comparing each due date with
 * today and with today plus comingdays. With the default window, DL-42 and TR-51 make 500 not yet
 * due and DL-41 makes 500 overdue. Raising comingdays to 40000 days pulls DL-42's 200 into due
 * soon, while TR-51's 300 stays beyond the window.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;
import kd.fi.er.formplugin.report.mb.DeptAnalysisFormPlugin;

/**
 * The loan tab of the mobile department board (er_m_deptloan). deptloan.json: user 1001 is in
 * charge of Sales (100010); open loans of Sales: DL-41 500 due 2020-01-31 (overdue), DL-42 200
 * due 2099-06-30, trip request TR-51 (a loan) 300 due 2200-01-31, all finished (G); DL-43 900 is
 * still in approval (C) and is not a loan yet. Due dates are far from today so the split doesn't
 * move with the clock; "due soon" is today + comingdays.
 */
class DeptLoanAnalysisIndexPluginTest {

    /**
     * Pie labels and values print on separate lines joined by the platform line separator, so the
     * expected strings use this constant rather than \n.
     */
    private static final String NL = System.lineSeparator();

    static String board(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_m_deptloan", "--type", "mobileform",
            "--plugin", DeptAnalysisFormPlugin.class.getName(), "--plugin", DeptLoanAnalysisIndexPlugin.class.getName(),
            "--control", "tabap=kd.bos.form.container.Tab", "--control", "piechartap=kd.bos.form.chart.Chart",
            "--control", "entryentity=kd.bos.form.control.EntryGrid", "--control", "entryentity1=kd.bos.form.control.EntryGrid",
            "--control", "entryentity2=kd.bos.form.control.EntryGrid", "--control", "expandall=kd.bos.form.control.Button"));
        args.addAll(Arrays.asList(steps));
        try (InputStream in = DeptLoanAnalysisIndexPluginTest.class.getResourceAsStream("deptloan.json")) {
            return JobRun.form(new String(in.readAllBytes(), StandardCharsets.UTF_8), args.toArray(new String[0]));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void loanTabSplitsOpenLoansByDueDate() {
        String out = board("--tab", "tabap:loan");
        assertTrue(out.contains("pie  未到期 " + NL + "¥500.0=500.0"), out);
        // No loan falls in the default window, so the due soon slice is zero, printed with a
        // leading space as " ¥0=0".
        assertTrue(out.contains("pie  即将到期 " + NL + " ¥0=0"), out);
        assertTrue(out.contains("pie  已到期 " + NL + "¥500.0=500.0"), out);
        // DL-43 is still in approval, so its 900 must appear nowhere in the output.
        assertFalse(out.contains("900"), out);
        assertTrue(out.contains("\"loandatatag\":1"), out);
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_m_loangrouplist"), out);
    }

    @Test
    void longerDueSoonWindowMovesTheNextLoanIntoIt() {
        // 40000 days from today reaches past 2099-06-30 but not 2200-01-31, so only DL-42 moves
        // into due soon.
        String out = board("--default", "comingdays=40000", "--tab", "tabap:loan");
        assertTrue(out.contains("pie  未到期 " + NL + "¥300.0=300.0"), out);
        assertTrue(out.contains("pie  即将到期 " + NL + "¥200.0=200.0"), out);
        assertTrue(out.contains("pie  已到期 " + NL + "¥500.0=500.0"), out);
    }

    @Test
    void loanListsShowEachSliceByDueDate() {
        // Each slice fills its own grid: entryentity for overdue, entryentity1 for due soon and
        // entryentity2 for not yet due, with the field names suffixed to match.
        String out = board("--default", "comingdays=40000", "--tab", "tabap:loan", "--enter", DeptLoanShowDetailGroupPlugin.class.getName());
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"billno\":\"DL-41\",\"duedate\":\"2020-01-31\",\"currexpenseamount\":500,\"applier\":1002,"), out);
        assertTrue(out.contains("\"entryentity1\":[{\"seq\":1,\"billno1\":\"DL-42\",\"duedate1\":\"2099-06-30\",\"currexpenseamount1\":200,"), out);
        assertTrue(out.contains("\"entryentity2\":[{\"seq\":1,\"billno2\":\"TR-51\",\"duedate2\":\"2200-01-31\",\"currexpenseamount2\":300,"), out);
    }

    @Test
    void otherTabsOpenTheirPages() {
        // Switching tabs in this order opens the quota page first and then the trip report page.
        String out = board("--tab", "tabap:deptamt", "--tab", "tabap:triptabpage");
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_m_deptamtquerytpl"), out);
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_trip_report"), out);
    }
}
