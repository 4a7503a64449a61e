/*
 * Drives the er_loanbill_ds list through JobRun with ErLoanBillDsList: it selects one row, clicks
 * an amount column's hyperlink and reads the printed output. Both finished loans, LN-41 and LN-42,
 * stand for er_dailyloanbill. Only LN-41 links down to repayment RP-71, so a repayment click on
 * LN-41 is expected to open the lookup tracker. The other clicks are expected to end in a tip.
 */
package kd.fi.er.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The loan data-source list: the amount links open the loan's repayments, reimbursements or payments. */
class ErLoanBillDsListTest {

    /**
     * Builds the arguments for one hyperlink click on row 0 of the selected pk. When app is
     * non-null, the array grows by two and --app with its value is appended at the end; a null app
     * adds no app argument at all.
     */
    private static String click(String app, String pk, String field) {
        String[] args = {"--form", "er_loanbill_ds", "--type", "list", "--plugin", ErLoanBillDsList.class.getName(), "--select", pk,
            "--hyperlink", field + "@0"};
        if (app != null) {
            args = java.util.Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--app";
            args[args.length - 1] = app;
        }
        return JobRun.form("""
            {"er_loanbill_ds": [{"id": 41, "billno": "LN-41", "billstatus": "G", "formid": "er_dailyloanbill"},
                                {"id": 42, "billno": "LN-42", "billstatus": "G", "formid": "er_dailyloanbill"}],
             "er_dailyloanbill": [{"id": 41, "billno": "LN-41", "billstatus": "G"}, {"id": 42, "billno": "LN-42", "billstatus": "G"}],
             "er_repaymentbill": [{"id": 71, "billno": "RP-71", "billstatus": "E"}],
             "_links": [{"from": "er_dailyloanbill", "fromId": 41, "to": "er_repaymentbill", "toId": 71}]}
            """, args);
    }

    @Test
    void returnedAmountOpensTheRepayments() {
        String out = click(null, "41", "returnedamount");
        assertTrue(out.contains("shown FormShowParameter{formId=botp_lookuptracker"), out);
        assertTrue(out.contains("lookuptype=lookdown}, caption=er_dailyloanbill(LN-41)}"), out);
    }

    @Test
    void missingBillsAndTheEmployeeAppAreSaid() {
        // LN-41 was repaid, not reimbursed; LN-42 has nothing downstream
        assertTrue(click(null, "41", "usedamount").contains("tip 没有找到关联的数据。"));
        assertTrue(click(null, "42", "returnedamount").contains("tip 没有找到关联的数据。"));
        // Under app exp the payment link is refused with a permission tip instead of a lookup,
        // even though LN-41 exists.
        assertTrue(click("exp", "41", "payamount").contains("tip 员工服务云下，没有查询付款单的权限。"));
    }
}
