/*
 * Opens daily reimbursements under one er_trialorg rule, clicks mblock_reimburse and checks the
 * messages shown. The rule lists only Pilot branch (100001), and trialstyle is substituted on each
 * call. With 0, a bill of another company, or of no company, gets the pilot messages. With 1, the
 * listed company is the one stopped.
 */
package kd.fi.er.formplugin.trial;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Pilot organisations (er_trialorg): a bill of a company outside the pilot is stopped on open and on its buttons. */
class TrialOrgPluginTest {

    /**
     * style fills the rule's trialstyle, and pk picks one of three bills: 31 of Head office, 32 of
     * Pilot branch, or 33 with a null company.
     */
    private static String open(String style, String pk) {
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Pilot branch"}],
             "er_trialorg": [{"id": 41, "function": "er_dailyreimbursebill", "enable": "1", "trialstyle": "%s",
                              "entryentity": [{"trialorg": {"id": 100001}}]}],
             "er_dailyreimbursebill": [{"id": 31, "billno": "DR-31", "billstatus": "A", "company": {"id": 100000}},
                                       {"id": 32, "billno": "DR-32", "billstatus": "A", "company": {"id": 100001}},
                                       {"id": 33, "billno": "DR-33", "billstatus": "A", "company": null}]}
            """.formatted(style), "--form", "er_dailyreimbursebill", "--pk", pk, "--plugin", TrialOrgPlugin.class.getName(),
            "--click", "mblock_reimburse");
    }

    @Test
    void companyOutsideThePilotIsStopped() {
        String out = open("0", "31");
        assertTrue(out.contains("message 该组织不在试点组织范围内，请切换申请人公司。"), out);
        assertTrue(out.contains("message 您暂时不在试点部门范围内，暂不能使用该功能。"), out);
        assertFalse(open("0", "32").contains("message"));
    }

    @Test
    void aBillWithoutCompanyIsCheckedWithoutFailing() {
        // A null company must not make the check fail. With style 0 the bill still gets the pilot
        // department message; with style 1 it gets no message at all.
        String out = open("0", "33");
        assertTrue(out.contains("message 您暂时不在试点部门范围内，暂不能使用该功能。") && !out.contains("failed"), out);
        out = open("1", "33");
        assertFalse(out.contains("message") || out.contains("failed"), out);
    }

    @Test
    void blacklistStopsTheListedCompany() {
        assertTrue(open("1", "32").contains("message 该组织不在试点组织范围内"));
        assertFalse(open("1", "31").contains("message"));
    }
}
