/*
 * Exercises four mobile list plugins over the same records, each run through the list helper with
 * tabap bound to a tab control. The tests check the tab captions, the filter each list applies and
 * the rows it yields, and the form and status used when a bill is opened. Steps such as --open,
 * --menu and --tab are appended after the fixed arguments.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.daily.mobile.apply.ErDailyApplyBillListPlugin;
import kd.fi.er.formplugin.daily.mobile.loan.ERDailyloanMobileListPlugin;
import kd.fi.er.formplugin.daily.mobile.reimburse.ErDailyReimburseBillListPlugin;
import kd.fi.er.formplugin.daily.reimctl.mobile.ErApplyReimburseAmountListMobPlugin;
import standin.runner.Runner;

/** The mobile bill lists: their status tabs and the opening of a bill in its tab page. */
class MobileBillListsTest {

    /**
     * Writes the records fresh on each call. copyOf and arraycopy place the steps after the head
     * arguments.
     */
    private static String list(Path dir, String entity, Class<?> plugin, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // The four reimbursements pair statuses with encashamount so each tab's filter splits
        // them.
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei"}],
             "er_dailyreimbursebill": [
               {"id": 7301, "billno": "DRB-301", "billstatus": "A", "encashamount": 100.00},
               {"id": 7302, "billno": "DRB-302", "billstatus": "E", "encashamount": 50.00},
               {"id": 7303, "billno": "DRB-303", "billstatus": "E", "encashamount": 0.00},
               {"id": 7304, "billno": "DRB-304", "billstatus": "G", "encashamount": 0.00}],
             "er_dailyapplybill": [{"id": 7311, "billno": "AP-1", "billstatus": "A"}, {"id": 7312, "billno": "AP-2", "billstatus": "E"}],
             "er_dailyloanbill": [{"id": 7321, "billno": "LN-1", "billstatus": "A"}, {"id": 7322, "billno": "LN-2", "billstatus": "G"}],
             "er_reimctlapplybill": [{"id": 7331, "billno": "RC-1", "billstatus": "A"}, {"id": 7332, "billno": "RC-2", "billstatus": "C"}]}
            """);
        String[] head = {"form", "--records", records.toString(), "--form", entity, "--type", "mobilelist", "--plugin", plugin.getName(),
            "--control", "tabap=kd.bos.form.container.Tab"};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void theReimbursementsInProgressAreListedAndOneOpensInItsTabPage(@TempDir Path dir) throws Exception {
        String out = list(dir, "er_dailyreimbursebill", ErDailyReimburseBillListPlugin.class, "--open", "7304", "--menu", "menuap:add_reimburse");
        // The reimbursement list names its tabs doingtab and didtab with Chinese captions.
        assertTrue(out.contains("control doingtab {text={zh_CN=报销中}}\n  control didtab {text={zh_CN=已完成}}"), out);
        // The doing tab admits statuses A–D and F, plus E when encashamount is above zero. 7301
        // (A) and 7302 (E, 50.00) pass; 7303 (E, 0.00) and 7304 (G) do not.
        assertTrue(out.contains("list filters [billstatus in [A, B, C, D, F] or (billstatus = E and (encashamount > 0))]\n  rows [7301, 7302]"), out);
        // Opening 7304 shows the tab page er_dlbill_tabap, whose parameters carry the bill id and
        // entity.
        assertTrue(out.contains("showForm MobileFormShowParameter{formId=er_dlbill_tabap") && out.contains("billId=7304, FormId=er_dailyreimbursebill}"), out);
        // The run also shows the mobile reimbursement bill form er_dailyreimbursebill_mob.
        assertTrue(out.contains("shown MobileBillShowParameter{formId=er_dailyreimbursebill_mob"), out);
    }

    @Test
    void applicationAndLoanListsStartOnTheirFirstTab(@TempDir Path dir) throws Exception {
        String out = list(dir, "er_dailyapplybill", ErDailyApplyBillListPlugin.class, "--open", "7312");
        // The apply list admits only A–D, so 7311 (A) stays and 7312 (E) drops out.
        assertTrue(out.contains("list filters [billstatus in [A, B, C, D]]\n  rows [7311]"), out);
        // Opening 7312 still gives an edit view in audit bill status.
        assertTrue(out.contains("BillShowParameter{formId=er_dailyapplybill, status=EDIT, billStatus=AUDIT"), out);
        out = list(dir, "er_dailyloanbill", ERDailyloanMobileListPlugin.class);
        // The loan list's first tab admits A–F, leaving out 7322 in status G.
        assertTrue(out.contains("control doingtab {text={zh_CN=已借款}}") && out.contains("list filters [billstatus in [A, B, C, D, E, F]]\n  rows [7321]"), out);
        out = list(dir, "er_reimctlapplybill", ErApplyReimburseAmountListMobPlugin.class, "--open", "7332");
        // Both 7331 (A) and 7332 (C) are listed, and opening 7332 passes its id and entity.
        assertTrue(out.contains("rows [7331, 7332]") && out.contains("billId=7332, FormId=er_reimctlapplybill"), out);
    }

    @Test
    void aBillPastSubmissionOpensInItsTabPageInAuditStatus(@TempDir Path dir) throws Exception {
        // BillOperationStatus.AUDIT is 4
        String out = list(dir, "er_dailyreimbursebill", ErDailyReimburseBillListPlugin.class, "--open", "7304");
        // Bill 7304, in status G, opens with Status 4 in its customParams.
        assertTrue(out.contains("customParams={Status=4, PageId="), out);
        out = list(dir, "er_dailyapplybill", ErDailyApplyBillListPlugin.class, "--open", "7312");
        // The apply bill 7312 in status E carries Status 4 beside its id and form.
        assertTrue(out.contains("billId=7312, FormId=er_dailyapplybill, Status=4}"), out);
        out = list(dir, "er_dailyloanbill", ERDailyloanMobileListPlugin.class, "--open", "7322");
        // The loan bill 7322 in status G also opens with Status 4.
        assertTrue(out.contains("customParams={Status=4, PageId="), out);
    }

    @Test
    void theFinishedTabListsPaidAndClosedBills(@TempDir Path dir) throws Exception {
        // Switching to didtab reapplies the list filter.
        String out = list(dir, "er_dailyreimbursebill", ErDailyReimburseBillListPlugin.class, "--tab", "tabap:didtab");
        // The finished tab admits G, H and I, plus E when encashamount is zero or less. It lists
        // 7303 and 7304, exactly the four bills the doing tab left out.
        assertTrue(out.contains("list filters [billstatus in [G, H, I] or (billstatus = E and (encashamount <= 0))]\n  rows [7303, 7304]"), out);
    }
}
