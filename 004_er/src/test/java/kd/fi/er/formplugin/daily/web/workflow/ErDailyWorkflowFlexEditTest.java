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
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void aDraftOutsideTheWorkflowFoldsThePanelAndFillsNoRecords(@TempDir Path dir) throws Exception {
        String out = open(dir, "7201");
        assertTrue(out.contains("control hasrecordorder flex right=true\n  control approvalrecordap parameters={noAutoFillData=noAutoFillData}"), out);
    }

    @Test
    void anAuditedBillKeepsItsPanelAndMovingToTheNextBillUnfoldsIt(@TempDir Path dir) throws Exception {
        String out = open(dir, "7202", "--optype", "next=donothing", "--op", "next");
        assertTrue(out.contains("  operation next success pks=[7202]\n  control hasrecordorder flex right=false\n"), out);
        assertTrue(!out.contains("noAutoFillData"), out);
    }
}
