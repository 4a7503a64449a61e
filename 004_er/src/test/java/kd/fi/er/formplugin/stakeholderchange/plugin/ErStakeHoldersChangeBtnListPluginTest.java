/*
 * Covers two stakeholder change plugins. RECORDS is a template whose single %s is the
 * stakeholderschange app parameter, filled per test, so the same bills run with the change flow on
 * (1) or off (0). push selects one daily reimbursement on the list and fires the pushstakeholders
 * item. The picker test opens er_stakeholderrelatebill for user 1001 and expects the open bills
 * where that user is applier or project owner.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Stakeholder change: the list's change button, and the picker of the bills a user may change stakeholders of. */
class ErStakeHoldersChangeBtnListPluginTest {

    /**
     * DR-31 already links to change bill SC-41, DR-33 is closed (H), and DR-34 names user 1001
     * neither as applier nor as owner; these are the cases the tests expect to be rejected.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"stakeholderschange": "%s"}}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
         "er_dailyreimbursebill": [
           {"id": 31, "billno": "DR-31", "billstatus": "E", "bizdate": "2024-03-01", "description": "Fair", "creator": {"id": 1001},
            "applier": {"id": 1001}, "projectower": [{"fbasedataid": {"id": 1002}}]},
           {"id": 32, "billno": "DR-32", "billstatus": "E", "bizdate": "2024-03-02", "description": "Visit", "creator": {"id": 1002},
            "applier": {"id": 1002}, "projectower": [{"fbasedataid": {"id": 1001}}]},
           {"id": 33, "billno": "DR-33", "billstatus": "H", "bizdate": "2024-03-03", "description": "Closed", "creator": {"id": 1001},
            "applier": {"id": 1001}, "projectower": []},
           {"id": 34, "billno": "DR-34", "billstatus": "E", "bizdate": "2024-03-04", "description": "Other", "creator": {"id": 1002},
            "applier": {"id": 1002}, "projectower": []}],
         "er_stakeholderchangebill": [{"id": 41, "billno": "SC-41", "billstatus": "B"}],
         "_links": [{"from": "er_dailyreimbursebill", "fromId": 31, "to": "er_stakeholderchangebill", "toId": 41}]}
        """;

    private static String push(String mode, String pk) {
        return JobRun.form(RECORDS.formatted(mode), "--form", "er_dailyreimbursebill", "--type", "list",
            "--plugin", ErStakeHoldersChangeBtnListPlugin.class.getName(), "--select", pk, "--item", "toolbarap:changestakeholderflow:pushstakeholders");
    }

    @Test
    void billWithAChangeInProgressIsNotChangedAgain() {
        // With the flow on, DR-31 is refused because of its link to SC-41, while DR-32, which has
        // no link, pushes. The toolbar shows the flow button and hides the direct change one.
        String out = push("1", "31");
        assertTrue(out.contains("tip 对应单据已存在变更申请流程，请等流程结束后再进行变更。"), out);
        assertTrue(out.contains("visible {\"changedprojectower\":false,\"changestakeholderflow\":true}"), out);
        assertTrue(push("1", "32").contains("operation pushstakeholders success pks=[32]"));
        // With the parameter at 0 the visible buttons swap: the flow button is hidden and
        // changedprojectower is shown.
        assertTrue(push("0", "32").contains("visible {\"changestakeholderflow\":false,\"changedprojectower\":true}"));
    }

    @Test
    void pickerOffersTheUsersOpenBillsWithTheirStakeholders() {
        String out = JobRun.form(RECORDS.formatted("1"), "--form", "er_stakeholderrelatebill", "--type", "form",
            "--plugin", ErStakeHoldersRelateBillListNewPlugin.class.getName(), "--param", "entryId=er_dailyreimbursebill",
            "--param", "currentUserId=1001");
        assertTrue(out.contains("\"billno\":\"DR-31\",\"bizdate\":\"2024-03-01\",\"description\":\"Fair\""), out);
        assertTrue(out.contains("\"projectname\":\"Han Mei\""), out);
        // a bill where the user is a stakeholder only
        assertTrue(out.contains("\"billno\":\"DR-32\""), out);
        assertFalse(out.contains("DR-33"), out);
        assertFalse(out.contains("DR-34"), out);
        // Passing billNos with DR-31 drops that bill from the picker's rows.
        String without = JobRun.form(RECORDS.formatted("1"), "--form", "er_stakeholderrelatebill", "--type", "form",
            "--plugin", ErStakeHoldersRelateBillListNewPlugin.class.getName(), "--param", "entryId=er_dailyreimbursebill",
            "--param", "currentUserId=1001", "--param", "billNos=[\"DR-31\"]");
        assertFalse(without.contains("DR-31"), without);
    }
}
