/*
 * Runs ProjectBillEdit on project change bills and checks three things: the guards on adding and
 * deleting rows, the change type set on a push, and how the mobile list opens an audited project.
 * open() takes a pk and one operation. PJ-11 has two rows linked to different sources, PJ-1 and
 * PJ-2. PJ-12 has one linked row and one manual row (itemfrom 0).
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The project change bill: rows linked from the source projects are kept whole. */
class ProjectBillEditTest {

    private static String open(String pk, String op) {
        return JobRun.form("""
            {"er_applyprojectbill": [
              {"id": 11, "billno": "PJ-11", "billstatus": "C", "detailtype": "biztype_changebill",
               "expenseentryentity": [{"wbsrcbillno": "PJ-1", "itemfrom": "1"}, {"wbsrcbillno": "PJ-2", "itemfrom": "1"}]},
              {"id": 12, "billno": "PJ-12", "billstatus": "A", "detailtype": "biztype_changebill",
               "expenseentryentity": [{"wbsrcbillno": "PJ-1", "itemfrom": "1"}, {"wbsrcbillno": "", "itemfrom": "0"}]}]}
            """, "--form", "er_applyprojectbill", "--pk", pk, "--plugin", ProjectBillEdit.class.getName(), "--op", op);
    }

    @Test
    void changeBillFromSeveralProjectsTakesNoNewRows() {
        // PJ-11's rows come from two source projects, so newentry gets the tip and is cancelled.
        // Its C status also hides bar_trackdown.
        String out = open("11", "newentry");
        assertTrue(out.contains("tip 多对一下推生成的变更单不允许复制或增行。"), out);
        assertTrue(out.contains("operation newentry cancelled"), out);
        // an audited (C) bill hides the downstream tracking
        assertTrue(out.contains("visible {\"bar_trackdown\":false}"), out);
    }

    @Test
    void changeBillJustPushedIsAPlainChange() {
        // A row-less record is enough here. Opened as pushed from er_applyprojectbill, the bill
        // gets changetype A; opened from storage, no changetype appears.
        String records = "{\"er_applyprojectbill\": [{\"id\": 12, \"billno\": \"PJ-12\", \"billstatus\": \"A\", \"detailtype\": \"biztype_changebill\"}]}";
        String pushed = JobRun.form(records, "--form", "er_applyprojectbill", "--pk", "12", "--pushed", "--parent", "er_applyprojectbill",
            "--plugin", ProjectBillEdit.class.getName());
        assertTrue(pushed.contains("\"changetype\":\"A\""), pushed);
        String stored = JobRun.form(records, "--form", "er_applyprojectbill", "--pk", "12", "--plugin", ProjectBillEdit.class.getName());
        assertTrue(!stored.contains("changetype"), stored);
    }

    @Test
    void lastLinkedRowStays() {
        // Deleting a row on PJ-12 gets the tip that the last linked row may not be deleted.
        // newentry succeeds because only one source project is linked.
        String out = open("12", "deleteentry");
        assertTrue(out.contains("tip 关联生成的变更单最后一条分录不允许删除。"), out);
        assertTrue(open("12", "newentry").contains("operation newentry success"));
    }

    @Test
    void mobileListOpensAuditedProjectsReadOnly() {
        // An E-status project opens first in the tab form, carrying billId and FormId, and then as
        // the bill in EDIT with AUDIT bill status.
        String out = JobRun.form("{\"er_applyprojectbill\": [{\"id\": 11, \"billno\": \"PJ-11\", \"billstatus\": \"E\"}]}",
            "--form", "er_applyprojectbill", "--type", "mobilelist", "--plugin", ApplyProjectMobileBillListPlugin.class.getName(),
            "--select", "11", "--open", "11");
        assertTrue(out.contains("shown MobileFormShowParameter{formId=er_dlbill_tabap,"), out);
        assertTrue(out.contains(", billId=11, FormId=er_applyprojectbill}"), out);
        assertTrue(out.contains("shown BillShowParameter{formId=er_applyprojectbill, status=EDIT, billStatus=AUDIT,"), out);
    }
}
