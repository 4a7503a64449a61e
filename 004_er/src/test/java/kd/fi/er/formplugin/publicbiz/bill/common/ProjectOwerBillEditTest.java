/*
 * Checks ProjectOwerBillEdit by changing the applier of contract bill 7 from 1001 to 1002. The
 * company's defaultprojectower parameter is set to each value in turn, and the projectower list
 * that results is read back.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Stakeholders of a public bill follow its applier, as the company's "defaultprojectower" parameter says. */
class ProjectOwerBillEditTest {

    /**
     * param is formatted into the defaultprojectower parameter of org 100000. The bill starts with
     * an empty stakeholder list, so only what the plugin adds appears.
     */
    private static String changeApplier(String param) {
        return JobRun.form("""
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"defaultprojectower": "%s"}}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001},
                                  "creator": {"id": 1001}, "projectower": []}]}
            """.formatted(param), "--form", "er_contractbill", "--pk", "7", "--plugin", ProjectOwerBillEdit.class.getName(),
            "--value", "applier=1002");
    }

    @Test
    void newApplierBecomesTheStakeholder() {
        String out = changeApplier("0");
        // With parameter 0, only the new applier 1002 becomes a stakeholder, and the creator 1001
        // is left out.
        assertTrue(out.contains("\"applier\":{\"id\":1002},\"creator\":{\"id\":1001},\"projectower\":[1002]}"), out);
    }

    @Test
    void applierAndCreatorWhenTheParameterSaysSo() {
        String out = changeApplier("1");
        // With parameter 1, the list holds the applier 1002 and then the creator 1001, in that
        // order.
        assertTrue(out.contains("\"projectower\":[1002,1001]}"), out);
    }
}
