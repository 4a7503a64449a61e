/*
 * Submits er_dailyreimbursebill records through FeeStandControlOp and checks the runner's printed
 * output for errors or changed fields. Company 100000 turns on fee-standard control and refuses
 * violations. Company 100001 also sets feestandardcontroltype 3, so its violations are only
 * warnings: the bill is still submitted and marked over. Each bill in the fixture triggers one
 * rule: the amount over the control amount, a required dimension left empty, the use count
 * reached, rows of one dimension over in total, a sensitive word, or a missing attachment.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submitting a reimbursement against its fee standards (company parameter feestandardcontrol on): rows over the
 * control amount, missing dimensions, uses over the standard's count, rows of one dimension summed; with
 * feestandardcontroltype 3 only a warning. Also the validators it adds: sensitive words (SensetiveFieldSubmitValidator),
 * required attachments (AttachmentSubmitValidator).
 */
class FeeStandControlOpTest {
    /**
     * R1 spends 450 against 500. R2 spends 600 at the refusing company and R3 spends 600 at the
     * warning one. R4 leaves city empty, though type 81 needs that dimension. R5 uses standard
     * 102, which allows one use a month, already taken by audited R9 earlier that month. R6 and
     * R10 each have two 300 rows on the same dimensions, at the two companies. Type 82 flags
     * "gift" in description and needs an "invoice" attachment: R7 has the word and no file, R8 has
     * neither problem.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"feestandardcontrol": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100001, "params": {"feestandardcontrol": "1", "feestandardcontroltype": "3"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Branch"}],
         "bos_user": [{"id": 1001, "name": "Li"}],
         "bd_currency": [{"id": 1, "name": "CNY"}],
         "er_reimburselevel": [{"id": 61, "name": "L1"}],
         "bd_admindivision": [{"id": 71, "name": "Beijing"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel", "isreimburseamountctl": "3"}],
         "er_standard_dimension": [{"id": 91, "number": "city"}],
         "er_standard_type": [
          {"id": 81, "number": "hotelstd", "dimension": [{"fbasedataid": {"id": 91}}]},
          {"id": 82, "number": "giftstd", "dimension": [],
           "sensetiveentity": [{"verifyfield": "description", "sensetivefield": "gift"}], "attachmententity": [{"attachno": "1", "attachname": "invoice"}]}],
         "er_standardsetting": [
          {"id": 101, "summarycontrol": false, "actualreimexpense": false, "ctlnumber": 0},
          {"id": 102, "summarycontrol": false, "actualreimexpense": false, "ctlnumber": 1, "ctlperiod": "month"}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 450.00, "expenseamount": 450.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 600.00, "expenseamount": 600.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100001}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 600.00, "expenseamount": 600.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 4, "billno": "R4", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": null, "feestandid": {"id": 101},
             "expeapproveamount": 100.00, "expenseamount": 100.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 5, "billno": "R5", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 102},
             "expeapproveamount": 100.00, "expenseamount": 100.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 9, "billno": "R9", "billstatus": "C", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-02",
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 102},
             "expeapproveamount": 100.00, "expenseamount": 100.00, "controlamt": 500.00}]},
          {"id": 6, "billno": "R6", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [
            {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 300.00, "expenseamount": 300.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0},
            {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 300.00, "expenseamount": 300.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 10, "billno": "R10", "billstatus": "A", "company": {"id": 100001}, "bizitem": {"id": 81}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "expenseentryentity": [
            {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 300.00, "expenseamount": 300.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0},
            {"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "reimburselevel": {"id": 61}, "city": {"id": 71}, "feestandid": {"id": 101},
             "expeapproveamount": 300.00, "expenseamount": 300.00, "controlamt": 500.00, "otherfeeamount": 0, "otherstandamount": 0}]},
          {"id": 7, "billno": "R7", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 82}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
           "description": "a GIFT card", "expenseentryentity": []},
  {"id": 8, "billno": "R8", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 82}, "applier": {"id": 1001}, "bizdate": "2024-03-05",
   "description": "a dinner", "expenseentryentity": []}],
 "_attachments": [{"form": "er_dailyreimbursebill", "pk": 8, "panel": "attachmentpanel", "name": "invoice-0301.pdf"}]}
        """;

    /**
     * Submits a single bill by its id with only the fee-standard plugin attached.
     */
    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--plugin", FeeStandControlOp.class.getName(), "--pk", pk);
    }

    @Test
    void aBillWithinItsStandardIsSubmittedNotOver() {
        // Within the standard, the bill moves to status B with stdover false.
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\",\"stdover\":false}"));
    }

    @Test
    void overTheStandardIsRefusedOrWhereTheCompanyOnlyWarnsSubmittedAndMarkedOver() {
        // 600 exceeds the control amount of 500, so the refusing company rejects row 1.
        assertTrue(submit("2").contains("error 2: 第[1]行,“expenseamount”超出“controlamt”"));
        // The same 600 at the warning-only company goes through.
        String out = submit("3");
        assertTrue(out.contains("operation submit success"), out);
        // Both the row's isover and the header's stdover are set.
        assertTrue(out.contains("\"isover\":true}],\"stdover\":true}"), out);
    }

    @Test
    void missingDimensionsUsesBeyondTheCountAndRowsOfOneDimensionOverTogetherAreRefused() {
        // The city dimension of type 81 is empty on row 1, so R4 is refused.
        assertTrue(submit("4").contains("error 4: 第[1]行，请填写“city”"));
        // standard 102 allows one use a month; R9 (audited, same applier and dimensions, March) used it
        assertTrue(submit("5").contains("error 5: 第[1]行已超费用控制次数，已使用单据：[R9]"));
        // Each 300 row is under 500, but the two rows share a dimension and sum to 600, so both
        // rows are named.
        assertTrue(submit("6").contains("error 6: 第[1, 2]行维度重复,“expenseamount”的汇总金额[600]超出“controlamt”[500]"));
    }

    @Test
    void onlyTheBillWhoseRowsOfOneDimensionGoOverTogetherIsMarkedOver() {
        // R10's company only warns: it is submitted and marked over; R1 in the same batch is within its standard
        String out = OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--plugin", FeeStandControlOp.class.getName(),
            "--pk", "10", "--pk", "1");
        // R10 is at the warning company, so its combined 600 marks only it as over.
        assertTrue(out.contains("changed er_dailyreimbursebill 10 {\"billstatus\":\"B\",\"stdover\":true}"), out);
        // R1 in the same batch keeps stdover false, so one bill's result does not spread to the
        // other.
        assertTrue(out.contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\",\"stdover\":false}"), out);
    }

    @Test
    void sensitiveWordsAndMissingAttachmentsOfTheBusinessItemAreRefused() {
        // Both type 82 rules fail on R7, and both errors are reported together.
        String out = submit("7");
        assertTrue(out.contains("error 7: 字段“description”包含敏感字“gift”。"), out);
        assertTrue(out.contains("error 7: 请上传附件：invoice。"), out);
        // R8 has no sensitive word and carries the invoice attachment, so it is submitted.
        assertTrue(submit("8").contains("changed er_dailyreimbursebill 8 {\"billstatus\":\"B\""));
    }

    @Test
    void aSensitiveWordWrittenInMixedCaseIsRefusedToo() {
        // A second records file replaces R10 with a company-100000 bill of type 82 whose
        // description is "a Gift card". The test expects that bill to be the one submitted.
        String out = OpRun.op(RECORDS, "--records", OpRun.file("""
            {"er_dailyreimbursebill": [{"id": 10, "billno": "R10", "billstatus": "A", "company": {"id": 100000}, "bizitem": {"id": 82},
              "applier": {"id": 1001}, "bizdate": "2024-03-05", "description": "a Gift card", "expenseentryentity": []}]}
            """), "--entity", "er_dailyreimbursebill", "--op", "submit", "--plugin", FeeStandControlOp.class.getName(), "--pk", "10");
        // "Gift" is matched against the configured "gift", so the match ignores case.
        assertTrue(out.contains("error 10: 字段“description”包含敏感字“gift”。"), out);
    }
}
