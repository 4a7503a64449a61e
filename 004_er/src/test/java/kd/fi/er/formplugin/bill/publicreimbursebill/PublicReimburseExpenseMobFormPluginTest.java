/*
 * Opens the mobile expense page of public reimbursement bill 51 as a child of that bill through
 * JobRun, then reads the printed output for the data the page copies from its parent and for
 * whether the pre-application button is shown. Each call varies only the bill's business kind, so
 * the two results differ in that one field.
 */
package kd.fi.er.formplugin.bill.publicreimbursebill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The expense page of a mobile public reimbursement takes the bill's business kind, project type and invoice settings. */
class PublicReimburseExpenseMobFormPluginTest {

    /**
     * The detailtype slot is filled by formatted, so both calls see the same project type 961,
     * invoice flag and mapping value "1".
     */
    private static String open(String detailType) {
        return JobRun.form("""
            {"er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "billstatus": "A", "detailtype": "%s",
              "projecttype": {"id": 961, "_entity": "er_projecttype"}, "isenableinvoice": true, "automapinvoice": "1"}]}
            """.formatted(detailType), "--parent", "er_publicreimbursebill=51", "--form", "er_publicreimbursebill", "--type", "mobile",
            "--plugin", PublicReimburseExpenseMobFormPlugin.class.getName());
    }

    @Test
    void pageTakesTheBillsSettings() {
        String project = open("biztype_project");
        assertTrue(project.contains("data {\"projecttype\":{\"id\":961},\"isenableinvoice\":true,\"automapinvoice\":\"1\",\"detailtype\":\"biztype_project\"}"), project);
        // a project bill draws no pre-application
        assertTrue(project.contains("visible {\"buttonap\":false}"), project);
        // Any kind other than the project one, here biztype_other, leaves the button shown.
        assertTrue(open("biztype_other").contains("visible {\"buttonap\":true}"));
    }
}
