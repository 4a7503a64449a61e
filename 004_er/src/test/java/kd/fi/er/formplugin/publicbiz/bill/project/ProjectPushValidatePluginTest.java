/*
 * Drives the project bill list through JobRun.form over one fixed record set and checks that
 * ProjectPushValidatePlugin either cancels a toolbar push or lets it through. The outcome depends
 * on the bills linked downstream of the selected project and on the ApplyprojectbillRelated
 * setting. Every scenario is built by the helper push. Each test varies only the setting value,
 * the selected project and the push operation, then searches the printed output for tips and
 * operation results.
 */
package kd.fi.er.formplugin.publicbiz.bill.project;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Pushes from the project list are held back while the project has bills in progress downstream. */
class ProjectPushValidatePluginTest {

    /**
     * The setting value is filled into the records with formatted. Project 21 has a contract in
     * status B, 22 a loan in status C and 23 a loan in status G, each linked by sourcebillid. The
     * pk argument picks the selected row, and op becomes the last part of the toolbar item key.
     */
    private static String push(String related, String pk, String op) {
        return JobRun.form("""
            {"er_stdconfig": [{"id": 1, "key": "ApplyprojectbillRelated", "value": "%s"}],
             "er_applyprojectbill": [{"id": 21, "billno": "PJ-21", "billstatus": "E"}, {"id": 22, "billno": "PJ-22", "billstatus": "E"},
                                     {"id": 23, "billno": "PJ-23", "billstatus": "E"}],
             "er_contractbill": [{"id": 31, "billno": "CT-31", "billstatus": "B", "projectentryentity": [{"sourcebillid": 21}]}],
             "er_dailyloanbill": [{"id": 32, "billno": "LN-32", "billstatus": "C", "expenseentryentity": [{"sourcebillid": 22}]},
                                  {"id": 33, "billno": "LN-33", "billstatus": "G", "expenseentryentity": [{"sourcebillid": 23}]}]}
            """.formatted(related), "--form", "er_applyprojectbill", "--type", "list", "--plugin", ProjectPushValidatePlugin.class.getName(),
            "--select", pk, "--item", "toolbarap:bar_push:" + op);
    }

    @Test
    void projectWithAContractInProgressIsNotPushedToALoan() {
        String out = push("1", "21", "pushloan");
        assertTrue(out.contains("tip 单据“PJ-21”已关联合同，不允许同时关联预付/报销。"), out);
        assertTrue(out.contains("operation pushloan cancelled"), out);
        // Project 22 has only a loan and no contract, so the same push succeeds under setting 1.
        assertTrue(push("1", "22", "pushloan").contains("operation pushloan success"));
    }

    @Test
    void publicReimbursementWaitsForLoansInProgress() {
        assertTrue(push("1", "22", "pushpublicreimbursebill").contains("tip 单据“PJ-22”已存在在途下游单据，不允许再推对公报销单。"));
        // a closed loan (G) is no longer in progress
        assertTrue(push("1", "23", "pushpublicreimbursebill").contains("operation pushpublicreimbursebill success"));
    }

    @Test
    void manyToManySettingLetsEverythingThrough() {
        // Under setting 2 no tip is printed at all, even for project 21, whose contract blocked
        // the loan push under setting 1.
        String out = push("2", "21", "pushloan");
        assertFalse(out.contains("tip"), out);
        assertTrue(push("2", "22", "pushpublicreimbursebill").contains("operation pushpublicreimbursebill success"));
    }
}
