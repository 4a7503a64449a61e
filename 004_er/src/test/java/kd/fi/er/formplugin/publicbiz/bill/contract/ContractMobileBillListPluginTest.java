/*
 * Runs the mobile contract list plugin on three contracts and checks freezing, unfreezing, opening
 * and stakeholder change through JobRun's output. list() selects the given pk first and joins the
 * fixed arguments with the test's steps using Arrays.copyOf and System.arraycopy. Freezing stores
 * the previous status in beforefrozenstatu, and unfreezing writes it back.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The mobile contract list: freezing keeps the status to go back to; frozen contracts open read-only. */
class ContractMobileBillListPluginTest {

    private static String list(String pk, String... steps) {
        String[] args = {"--form", "er_contractbill", "--type", "mobilelist", "--plugin", ContractMobileBillListPlugin.class.getName(),
            "--select", pk};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        // CT-7 has status F, CT-8 is frozen (J) with E kept, and CT-9 is a draft (A). The app
        // parameter sets stakeholderschange to "1" for org 100000.
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"stakeholderschange": "1"}}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "F", "detailtype": "biztype_applybill"},
                                 {"id": 8, "billno": "CT-8", "billstatus": "J", "detailtype": "biztype_applybill", "beforefrozenstatu": "E"},
                                 {"id": 9, "billno": "CT-9", "billstatus": "A", "detailtype": "biztype_applybill"}]}
            """, all);
    }

    @Test
    void freezingKeepsTheStatusUnfreezingPutsItBack() {
        String frozen = list("7", "--item", "toolbar:bar_frozen:frozen");
        // Freezing CT-7 writes J and keeps F to return to. It also hides the stakeholder-change
        // button.
        assertTrue(frozen.contains("changed er_contractbill 7 {\"billstatus\":\"J\",\"beforefrozenstatu\":\"F\"}"), frozen);
        assertTrue(frozen.contains("visible {\"btn_changprojectower\":false}"), frozen);
        // Unfreezing CT-8 restores E from beforefrozenstatu.
        assertTrue(list("8", "--item", "toolbar:bar_unfrozen:unfrozen").contains("changed er_contractbill 8 {\"billstatus\":\"E\"}"));
    }

    @Test
    void onlyRunningContractsFreezeAndOnlyFrozenOnesUnfreeze() {
        // A draft (A) may not be frozen: the tip shows and nothing is written.
        String draft = list("9", "--item", "toolbar:bar_frozen:frozen");
        assertTrue(draft.contains("tip 仅审核通过或执行中的单据允许冻结。"), draft);
        assertFalse(draft.contains("changed"), draft);
        assertTrue(list("7", "--item", "toolbar:bar_unfrozen:unfrozen").contains("tip 仅冻结的单据允许解冻。"));
        // F is not frozen, so unfreezing CT-7 is refused. Frozen CT-8 opens as the bill in EDIT
        // with AUDIT bill status.
        assertTrue(list("8", "--open", "8").contains("shown BillShowParameter{formId=er_contractbill, status=EDIT, billStatus=AUDIT,"));
    }

    @Test
    void anApprovedContractOpensInTheTabFormInAuditStatus() {
        // Status=4 is passed to the tab form in customParams.
        String out = list("7", "--open", "7");
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_dlbill_tabap, status=ADDNEW, customParams={Status=4, PageId="), out);
    }

    @Test
    void aStakeholderChangeThatNeedsApprovalDoesNotStartOnMobile() {
        // The tip says mobile does not support stakeholder changes that need approval; the
        // operation is cancelled and no form opens.
        String out = list("7", "--item", "toolbar:btn_changprojectower:changedprojectower");
        assertTrue(out.contains("tip 移动端暂不支持需要流程审批的干系人变更。"), out);
        assertTrue(out.contains("operation changedprojectower cancelled"), out);
        assertFalse(out.contains("showForm"), out);
    }
}
