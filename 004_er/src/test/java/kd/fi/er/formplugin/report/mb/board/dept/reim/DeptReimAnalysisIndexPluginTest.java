/*
 * Runs the mobile reimbursement board er_m_deptreim through JobRun, reading deptreim.json, with
 * the shared and board plugins and every chart, label, container, tab and grid control they touch.
 * Each test adds its own steps, such as filter defaults, value changes, clicks or entered
 * child-page plugins, then reads the printed output. With both bills counted, the board shows one
 * applier, two bills and 420.00 in total. Leaving out the in-approval bill drops DR-32's 120.
 */
package kd.fi.er.formplugin.report.mb.board.dept.reim;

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
 * The mobile department reimbursement board (er_m_deptreim) and the pages it opens.
 * deptreim.json: user 1001 is in charge of Sales (100010); two daily reimbursements of Sales
 * staff Han Mei: DR-31 finished (G) 2026-12-01, 300 on item 701, and DR-32 in approval (C)
 * 2026-11-15, 120 on item 702. The board's filter defaults (month 2026-12, 3 months, all
 * statuses and bill types, CNY) are its designer defaults, given as "_fields" defaults.
 */
class DeptReimAnalysisIndexPluginTest {

    static String board(String... steps) {
        List<String> args = new ArrayList<>(List.of("--form", "er_m_deptreim", "--type", "mobileform",
            "--plugin", DeptAnalysisFormPlugin.class.getName(), "--plugin", DeptReimAnalysisIndexPlugin.class.getName(),
            "--control", "trendchart=kd.bos.form.chart.Chart", "--control", "appliercount=kd.bos.form.control.Label",
            "--control", "billcount=kd.bos.form.control.Label", "--control", "totalamt=kd.bos.form.control.Label",
            "--control", "adv=kd.bos.form.control.Label", "--control", "labelflex=kd.bos.form.container.Container",
            "--control", "entryentity=kd.bos.form.control.EntryGrid", "--control", "tabap=kd.bos.form.container.Tab",
            "--control", "expandall=kd.bos.form.control.Button"));
        // The four group grids share one control class, so a loop registers them instead of one
        // argument pair each.
        for (String grid : new String[] {"expensegroup", "usergroup", "deptgroup", "travelexpensegroup"}) {
            args.addAll(List.of("--control", grid + "=kd.bos.form.control.EntryGrid"));
        }
        args.addAll(Arrays.asList(steps));
        try (InputStream in = DeptReimAnalysisIndexPluginTest.class.getResourceAsStream("deptreim.json")) {
            return JobRun.form(new String(in.readAllBytes(), StandardCharsets.UTF_8), args.toArray(new String[0]));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void boardShowsTheDepartmentsMonths() {
        String out = board();
        assertTrue(out.contains("\"org\":[{\"fbasedataid\":{\"id\":100010}}]"), out);
        // Three months ending at 2026-12 cover October to December. October has no bill, so its
        // bar is 0; November holds DR-32's 120 and December holds DR-31's 300.
        assertTrue(out.contains("  control trendchart x=[2026-10, 2026-11, 2026-12]\n  control trendchart bar =[0, 120.0, 300.0]\n"), out);
        assertTrue(out.contains("control appliercount text=1\n  control billcount text=2\n  control totalamt text=420.00\n"
            + "  control adv text=420.00"), out);
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_m_grouplist"), out);
        assertTrue(out.contains("\"datatag\":1"), out);
    }

    @Test
    void finishedOnlyLeavesTheBillInApprovalOut() {
        // Unchecking all statuses and checking done keeps only finished bills, so only DR-31's 300
        // remains, in December.
        String out = board("--default", "allstatus_checked=false", "--default", "done_checked=true");
        assertTrue(out.contains("control trendchart bar =[0, 0, 300.0]"), out);
        assertTrue(out.contains("control billcount text=1\n  control totalamt text=300.00"), out);
        assertFalse(out.contains("120.0"), out);
    }

    @Test
    void oneMonthRangeShowsThatMonth() {
        // A one-month range around 2026-11-20 keeps only November, so the single bar and the total
        // are both DR-32's 120.
        String out = board("--value", "monthrange=1", "--value", "bizdate=2026-11-20");
        assertTrue(out.contains("control trendchart x=[2026-11]\n  control trendchart bar =[120.0]"), out);
        assertTrue(out.contains("control totalamt text=120.00"), out);
    }

    @Test
    void userInChargeOfNoDepartmentGetsAnEmptyBoard() {
        // Runs as user 1002, who is in charge of no department, so datatag is 0 and neither the
        // chart nor the group list appears.
        List<String> args = new ArrayList<>(List.of("--set", "standin.userId=1002"));
        String out = board(args.toArray(new String[0]));
        assertTrue(out.contains("\"datatag\":0"), out);
        assertFalse(out.contains("control trendchart"), out);
        assertFalse(out.contains("er_m_grouplist"), out);
    }

    @Test
    void groupListRanksItemsPeopleAndDepartmentsByAmount() {
        // Groups are sorted by amount, largest first, so item 701 (300) comes before 702 (120).
        // The single applier and the single department each total 420.
        String out = board("--enter", DeptAnalysisShowDetailGroupPlugin.class.getName(), "--rowclick", "expensegroup@0");
        assertTrue(out.contains("\"expensegroup\":[{\"seq\":1,\"seq1\":1,\"expenseitem\":\"701\",\"expenseitemamt\":300},"
            + "{\"seq\":2,\"seq1\":2,\"expenseitem\":\"702\",\"expenseitemamt\":120}]"), out);
        assertTrue(out.contains("\"usergroup\":[{\"seq\":1,\"seq2\":1,\"userfield\":\"1002\",\"useramt\":420}]"), out);
        assertTrue(out.contains("\"deptgroup\":[{\"seq\":1,\"seq3\":1,\"orgfield\":\"100010\",\"orgamt\":420}]"), out);
        // a row tapped: the full list opens floating, all groups
        assertTrue(out.contains("formId=er_m_grouplist, status=ADDNEW, customParams={"), out);
        assertTrue(out.contains("showall=true"), out);
    }

    @Test
    void statusPageSplitsEachMonthAndOpensItsBills() {
        // Clicking the label container opens the status page. Row 1 is 2026-11, whose 120 is in
        // process, so tapping it opens that month's bill list with dateStr 2026-11.
        String out = board("--click", "labelflex", "--enter", DeptAnalysisShowStatusGroupPlugin.class.getName(),
            "--rowclick", "entryentity@1");
        assertTrue(out.contains("{\"seq\":2,\"bizdate\":\"2026-11\",\"inprocessval\":120,\"totalamt\":120},"
            + "{\"seq\":3,\"bizdate\":\"2026-12\",\"doneval\":300,\"totalamt\":300}"), out);
        assertTrue(out.contains("shown MobileListShowParameter{formId=er_basetemplate, status=ADDNEW, billFormId=er_m_deptreim_detaillist, "
            + "customParams={dateStr=2026-11}}"), out);
    }

    @Test
    void monthsBillsAreListedFromTheBoardsData() {
        // Row 2 is December, so only DR-31 is listed; DR-32 belongs to November and must not
        // appear.
        String out = board("--click", "labelflex", "--enter", DeptAnalysisShowStatusGroupPlugin.class.getName(),
            "--rowclick", "entryentity@2", "--enter", DeptReimDetailListPlugin.class.getName());
        assertTrue(out.contains("customParams={dateStr=2026-12}"), out);
        assertTrue(out.contains("{billno=DR-31, billstatus=G, bizdate="), out);
        assertTrue(out.contains(", entryamount=300.0, expenseitem=701, description=Fair, currency=1, billtype=er_dailyreimbursebill}"), out);
        assertFalse(out.contains("DR-32"), out);
    }
}
