/*
 * Opens daily reimbursement bill 31 with ReimburseTipsPlugin through JobRun and checks how its
 * company's tips are shown. The records hold one enabled tips record of company 100000, whose
 * entry for this bill type carries the tip text. They also hold first-login record 61 for user
 * 1001 on this page. The two-argument open assumes the page was already seen. The three-argument
 * open writes both the flag and the tip text into the records.
 */
package kd.fi.er.formplugin.web.tips;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Reimbursement tips (er_reimbursetips) of the bill's company shown on the bill. */
class ReimburseTipsPluginTest {

    private static String open(String tips, String... steps) {
        return open(true, tips, steps);
    }

    /**
     * The seen value goes into isfirstlogin; false makes the open count as a first visit.
     */
    private static String open(boolean seen, String tips, String... steps) {
        String records = """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_devp_firstlogin": [{"id": 61, "userid": 1001, "pageid": "er_dailyreimbursebill", "isfirstlogin": %s}],
             "er_reimbursetips": [{"id": 51, "number": "T1", "name": "Tips", "enable": true, "createorg": {"id": 100000}, "ctrlstrategy": "1",
               "modifytime": "2024-01-01", "tipsinfoentry": [{"billtype": "er_dailyreimbursebill", "multtipscontent": "%s", "isdefaultshow": true}]}],
             "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "A", "company": {"id": 100000}, "text_tips": ""}]}
            """.formatted(seen, tips);
        String[] args = {"--form", "er_dailyreimbursebill", "--pk", "31", "--plugin", ReimburseTipsPlugin.class.getName()};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form(records, all);
    }

    @Test
    void companyTipsOpenExpandedAndFold() {
        // The tip is two lines because of the escaped newline in the JSON; clicking the close
        // label then folds it.
        String out = open("Keep receipts\\nSubmit within 30 days", "--click", "lbl_closereimburtips");
        assertTrue(out.contains("\"text_tips\":\"Keep receipts\\nSubmit within 30 days\""), out);
        assertTrue(out.contains("  visible true text_tips,lbl_closereimburtips\n"), out);
        // After the fold, the full text and the close label are hidden, and the simple label and
        // the show label appear.
        assertTrue(out.contains("visible {\"text_tips\":false,\"lbl_closereimburtips\":false,\"lbl_reimbursetips_simple\":true,\"lbl_showreimburtips\":true}"), out);
    }

    @Test
    void oneLineTipShowsAsPlainText() {
        String out = open("Keep receipts");
        // A single line skips the text area: only the simple label is shown, and it holds the
        // text.
        assertTrue(out.contains("  visible false lbl_closereimburtips,lbl_showreimburtips,text_tips\n  visible true lbl_reimbursetips_simple\n"), out);
        assertTrue(out.contains("control lbl_reimbursetips_simple text=Keep receipts"), out);
        // A page already seen never opens the first-show tips page.
        assertTrue(!out.contains("er_reimtipsfirstshowpage"), out);
    }

    @Test
    void firstOpenShowsTheTipsPageOnce() {
        String out = open(false, "Keep receipts");
        assertTrue(out.contains("shown FormShowParameter{formId=er_reimtipsfirstshowpage, status=ADDNEW, "
            + "customParams={formid=er_dailyreimbursebill, tips=Keep receipts}, caption=温馨提示}"), out);
        // After the tips page is shown, the first-login record is set to 1 so that it does not
        // show again.
        assertTrue(out.contains("changed bos_devp_firstlogin 61 {\"isfirstlogin\":\"1\"}"), out);
    }
}
