/*
 * Tests for the approval panel plug-in on a daily reimbursement bill, and for a list plug-in on
 * the same entity. open seeds bill 7201 with status A and bill 7202 with status E, then opens the
 * chosen pk with the split container and approval-record controls bound. The output is checked for
 * the panel's fold state and for the approval record's parameters. The list case runs Runner
 * directly with its own records file.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The approval panel beside a daily reimbursement bill. */
class ErDailyWorkflowFlexEditTest {

    private static String open(Path dir, String pk, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_dailyreimbursebill": [{"id": 7201, "billno": "DRB-201", "billstatus": "A"}, {"id": 7202, "billno": "DRB-202", "billstatus": "E"}]}
            """);
        String[] head = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "bill", "--pk", pk,
            "--plugin", ErDailyWorkflowFlexEdit.class.getName(), "--control", "hasrecordorder=kd.bos.form.control.SplitContainer",
            "--control", "approvalrecordap=kd.bos.workflow.component.ApprovalRecord"};
        // Arrays.copyOf pads the copy with nulls up to the final length, and arraycopy then writes
        // the steps over those slots.
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aDraftOutsideTheWorkflowFoldsThePanelAndFillsNoRecords(@TempDir Path dir) throws Exception {
        // Status A draft: the right side of the split is folded (right=true) and the approval
        // record is told not to fill its data.
        String out = open(dir, "7201");
        assertTrue(out.contains("control hasrecordorder flex right=true\n  control approvalrecordap parameters={noAutoFillData=noAutoFillData}"), out);
    }

    @Test
    void anAuditedBillKeepsItsPanelAndMovingToTheNextBillUnfoldsIt(@TempDir Path dir) throws Exception {
        // "next" is mapped to a do-nothing operation type. Running it on audited bill 7202
        // succeeds and unfolds the panel (right=false), and noAutoFillData never appears.
        String out = open(dir, "7202", "--optype", "next=donothing", "--op", "next");
        assertTrue(out.contains("  operation next success pks=[7202]\n  control hasrecordorder flex right=false\n"), out);
        assertTrue(!out.contains("noAutoFillData"), out);
    }

    @Test
    void onTheListTheAuditorLinkShowsTheFlowchartInsteadOfTheBill(@TempDir Path dir) throws Exception {
        // A separate list file holds bill 7201 with status B, so the list case does not share
        // open's records.
        Path records = dir.resolve("list.json");
        Files.writeString(records, "{\"er_dailyreimbursebill\": [{\"id\": 7201, \"billno\": \"DRB-201\", \"billstatus\": \"B\"}]}");
        String[] list = {"form", "--records", records.toString(), "--form", "er_dailyreimbursebill", "--type", "list",
            "--plugin", ErWorkFlowFlexListForOtherPlugin.class.getName(), "--filtercolumn", "company.name", "--column", "nextauditor",
            "--select", "7201", "--filterf7", "company.name", "--hyperlink", "nextauditor@0"};
        String out = Runner.run(list);
        // The row shows the nextauditor column, whose value is null in the seeded data.
        assertTrue(out.contains("row 7201 {nextauditor=null}"), out);
        // Opening the company F7 filter adds an organisation pattern type condition (values 1 and
        // 2) to an empty filter list.
        assertTrue(out.contains("filterF7 company.name filters [] set [orgpattern.patterntype in [[1, 2]]]"), out);
        assertTrue(!out.contains("showForm"), out);
        // The hyperlink target is the last element, so overwriting it reruns the same list with a
        // click on billno. That click is expected to show the bill form, while the nextauditor
        // click shows no form.
        list[list.length - 1] = "billno@0";
        assertTrue(Runner.run(list).contains("showForm BillShowParameter{formId=er_dailyreimbursebill"));
    }
}
