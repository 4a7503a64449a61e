/*
 * Runs the public reimbursement list with PublicReimListPlugin and PublicReimburseLayoutListPlugin
 * together over six bills. It checks the tips and results of red offset, copy, unaudit and a
 * merged push to a payment request. Each bill differs from audited bill 55 in one respect, so each
 * tip traces to one check: status, offset state, shared cost or a downstream link.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The public reimbursement list: red offset opens an audited bill for change; copy, unaudit and merged pushes are checked. */
class PublicReimListPluginTest {

    /**
     * Both plugins are registered, and billlistap is backed by kd.bos.list.BillList. pks is the
     * comma-separated selection and op the toolbar operation. In _links, bill 53 links to payment
     * request 62 and bill 51 links to share bill 61.
     */
    private static String list(String pks, String op) {
        return JobRun.form("""
            {"er_publicreimbursebill": [
              {"id": 51, "billno": "PR-51", "billstatus": "E", "detailtype": "biztype_other", "approveamount": 100.0, "isbeforeshare": false, "isredoffset": false},
              {"id": 52, "billno": "PR-52", "billstatus": "B", "detailtype": "biztype_contract", "approveamount": 100.0, "isbeforeshare": false, "isredoffset": false},
              {"id": 53, "billno": "PR-53", "billstatus": "E", "detailtype": "biztype_other", "approveamount": 100.0, "isbeforeshare": false, "isredoffset": false},
              {"id": 54, "billno": "PR-54", "billstatus": "E", "detailtype": "biztype_other", "approveamount": 0.0, "isbeforeshare": false, "isredoffset": true},
              {"id": 55, "billno": "PR-55", "billstatus": "E", "detailtype": "biztype_other", "approveamount": 80.0, "isbeforeshare": false, "isredoffset": false},
              {"id": 56, "billno": "PR-56", "billstatus": "E", "detailtype": "biztype_other", "approveamount": 80.0, "isbeforeshare": true, "isredoffset": false}],
             "er_expensesharebill": [{"id": 61, "billno": "SH-61", "billstatus": "A"}],
             "er_applypaybill": [{"id": 62, "billno": "AP-62", "billstatus": "A"}],
             "_links": [{"from": "er_publicreimbursebill", "fromId": 53, "to": "er_applypaybill", "toId": 62},
                        {"from": "er_publicreimbursebill", "fromId": 51, "to": "er_expensesharebill", "toId": 61}]}
            """, "--form", "er_publicreimbursebill", "--type", "list", "--plugin", PublicReimListPlugin.class.getName(),
            "--plugin", PublicReimburseLayoutListPlugin.class.getName(), "--control", "billlistap=kd.bos.list.BillList",
            "--select", pks, "--item", "toolbarap:bar:" + op);
    }

    @Test
    void redOffsetOpensTheAuditedBillForChange() {
        String out = list("55", "modifyforredoffset");
        // Audited bill 55, with no share and no downstream bill, is opened as an ADDNEW page in
        // EDIT bill status on its own pk, with isredoffset=true passed as a custom parameter.
        assertTrue(out.contains("shown BillShowParameter{formId=er_publicreimbursebill, status=ADDNEW, billStatus=EDIT, pkId=55, "
            + "customParams={isredoffset=true}"), out);
        assertTrue(out.contains("operation modifyforredoffset success pks=[55]"), out);
    }

    @Test
    void redOffsetChecks() {
        // Bill 52 is in status B, not audited.
        assertTrue(list("52", "modifyforredoffset").contains("tip 只有审核通过的单据才能红冲。"));
        // Bill 54 already has isredoffset set to true and an approved amount of 0.
        assertTrue(list("54", "modifyforredoffset").contains("tip 不允许超额红冲。"));
        // Bill 56 has isbeforeshare set to true.
        assertTrue(list("56", "modifyforredoffset").contains("tip 存在费用分摊的单据不支持红冲。"));
        // Bill 53 is followed by payment request 62.
        assertTrue(list("53", "modifyforredoffset").contains("tip 存在下游单据不能红冲。"));
        // Selecting two bills gives the single-selection tip.
        assertTrue(list("53,55", "modifyforredoffset").contains("tip 请选择一条单据进行操作。"));
    }

    @Test
    void copyUnauditAndMergedPushAreChecked() {
        // Bill 52's detailtype is biztype_contract rather than biztype_other, so copy is refused.
        assertTrue(list("52", "copy").contains("tip 所选报销单的关联业务不为其他，不允许复制。"));
        // a bill already shared (expense share bill downstream) is not unaudited
        assertTrue(list("51", "unaudit").contains("tip 存在下游单据，不能进行反审核。"));
        // Merging 51 and 53 into one payment request first asks for confirmation instead of
        // pushing.
        assertTrue(list("51,53", "pushapplypay").contains("confirm 多张对公报销单合并生成一张付款申请单的前提是："));
    }
}
