/*
 * Tests how the daily loan bill list behaves per app, passed with --app. In em, view loans opens
 * the finance loan report of the one selected bill. In exp it opens the user's own report with
 * nothing selected. kdem hides the push and receive buttons, and tracking up accepts a single row
 * only. A shared helper builds every run from fixed arguments plus the test's steps over two loans
 * by different appliers.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Bill lists by app: which loan report "view loans" opens, and the buttons the integrated app hides. */
class BtnSettingPluginForBillListTest {

    /**
     * Fixed list arguments come first and the test's steps are appended after them by copying both
     * arrays into one.
     */
    private static String list(String app, String... steps) {
        String[] args = {"--form", "er_dailyloanbill", "--type", "list", "--plugin", BtnSettingPluginForBillList.class.getName(), "--app", app};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_dailyloanbill": [{"id": 41, "billno": "LN-41", "billstatus": "E", "applier": {"id": 1002}, "company": {"id": 100000}},
                                  {"id": 42, "billno": "LN-42", "billstatus": "E", "applier": {"id": 1001}, "company": {"id": 100000}}]}
            """, all);
    }

    @Test
    void financeAppOpensTheFinanceLoanReportOfTheSelectedBill() {
        assertTrue(list("em", "--select", "41", "--item", "toolbarap:bar_viewloan")
            .contains("shown ReportShowParameter{formId=er_employee_loan_repay_fi,"));
        // In em a missing selection gives a tip instead of a report.
        assertTrue(list("em", "--item", "toolbarap:bar_viewloan").contains("tip 请选择要执行的数据。"));
        // the employee app shows the user's own loans with nothing selected
        assertTrue(list("exp", "--item", "toolbarap:bar_viewloan").contains("shown ReportShowParameter{formId=er_employee_loan_repay,"));
        // In exp more than one selected bill is refused with a tip asking for a single row.
        assertTrue(list("exp", "--select", "41,42", "--item", "toolbarap:bar_viewloan").contains("tip 请选择单条数据。"));
    }

    @Test
    void integratedAppHidesPushesAndTrackingTakesOneRow() {
        // All nine push and receive items are hidden in one visibility call, in this order.
        assertTrue(list("kdem").contains("visible false bar_pushrec,bar_push,baritemap4,bar_receive,pushpay,baritemap,baritemap2,baritemap3,bar_selrec"));
        // Tracking up with two selected rows is refused with a one-row tip.
        assertTrue(list("exp", "--select", "41,42", "--item", "toolbarap:bar_trackup").contains("tip 只能选择一行数据进行上查。"));
    }
}
