/*
 * Runs ReimburseTypeSettingValidator on daily reimbursements through OpRun's submit over the
 * in-memory RECORDS, then matches the printed output. The setting group names reimbursetype as its
 * control field, and its one enabled setting is for type 1. The three bills differ only in their
 * type and in which must-input fields they leave empty.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** The must-input fields of the bill setting for the bill's reimbursement type (header and entry rows, by their own caption). */
class ReimburseTypeSettingValidatorTest {
    /**
     * Bill 2 leaves the header description empty and the remark empty in its second expense row,
     * so both rules fire. Bill 3 has the same gaps but is type 2, for which the group holds no
     * setting.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}],
         "er_setting_group": [{"id": 71, "number": "er_dailyreimbursebill", "controlfield": "reimbursetype"}],
         "er_bill_setting": [{"id": 81, "number": "S1", "enable": "1", "group": {"id": 71}, "reimbursetype": "1",
           "entryentity": [{"fieldnumber": "description", "mustinput": true, "diyname": "Purpose"}, {"fieldnumber": "expenseentryentity.remark", "mustinput": true}]}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "reimbursetype": "1", "description": "Client visit",
           "expenseentryentity": [{"remark": "taxi"}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "reimbursetype": "1", "description": "",
           "expenseentryentity": [{"remark": "taxi"}, {"remark": ""}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100000}, "reimbursetype": "2", "description": "",
           "expenseentryentity": [{"remark": ""}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit", "--validator", ReimburseTypeSettingValidator.class.getName(), "--pk", pk);
    }

    @Test
    void aBillWithTheSettingsFieldsFilledIsSubmitted() {
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void emptyMustInputFieldsAreRefusedOnlyForTheTypeTheSettingIsFor() {
        String out = submit("2");
        // The header field is reported by its diyname. The entry field has no diyname, so it is
        // reported by the part of its fieldnumber after the dot, with the row counted from 1.
        assertTrue(out.contains("error 2: 请填写“Purpose”"), out);
        assertTrue(out.contains("error 2: 第[2]行，请填写“remark”"), out);
        // Bill 3 leaves the same fields empty and still passes, so the rules apply only to bills
        // of the setting's type.
        assertTrue(submit("3").contains("operation submit success"));
    }
}
