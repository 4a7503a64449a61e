/*
 * Selects a project bill with two supplier partners in the mobile list and clicks the push button,
 * checking that the row is refused with an error.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The project-bill mobile list: a bill with several partners is not pushed to reimbursement on mobile. */
class ErBillAddWorkflowInfoMobPluginTest {

    @Test
    void severalPartnersAreRefused() {
        // The records are given inline, followed by the form, plugin and step arguments.
        String out = JobRun.form("""
            {"er_applyprojectbill": [{"id": 51, "billno": "PA-51", "billstatus": "C", "expenseentryentity": [
               {"entrywlunit": {"_entity": "bd_supplier", "id": 61}}, {"entrywlunit": {"_entity": "bd_supplier", "id": 62}}]}]}
            """, "--form", "er_applyprojectbill", "--type", "mobilelist", "--plugin", ErBillAddWorkflowInfoMobPlugin.class.getName(),
            "--select", "51", "--click", "btn_pushpulicreim");
        // The error is logged under the selected row 51, on the line after it.
        assertTrue(out.contains("rows [51]\n  error 移动端不支持立项多往来单位报销，请前往pc端。"), out);
    }
}
