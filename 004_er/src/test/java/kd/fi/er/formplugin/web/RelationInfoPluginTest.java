/*
 * Opens contract bill 7 with RelationInfoPlugin, switches to its relation tab and clicks a bill
 * number in the relation card entry. The _links records chain project bill 11 to bill 7 and bill 7
 * to public reimbursement 51, so each side has one linked bill. The control options declare the
 * control classes the plugin looks up.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The relations tab of a bill lists its upstream and downstream bills; a bill number opens that bill. */
class RelationInfoPluginTest {

    @Test
    void relationsTabListsLinkedBillsAndOpensThem() {
        // "@1" is a zero-based row index, so the hyperlink is on the second card row, PR-51, which
        // is why bill 51 is opened.
        String out = JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "er_applyprojectbill": [{"id": 11, "billno": "PJ-11", "creator": {"id": 1001}}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "E", "relationentry": []}],
             "er_publicreimbursebill": [{"id": 51, "billno": "PR-51", "creator": {"id": 1001}}],
             "_links": [{"from": "er_applyprojectbill", "fromId": 11, "to": "er_contractbill", "toId": 7},
                        {"from": "er_contractbill", "fromId": 7, "to": "er_publicreimbursebill", "toId": 51}]}
            """, "--form", "er_contractbill", "--pk", "7", "--plugin", RelationInfoPlugin.class.getName(),
            "--control", "relationentry=kd.bos.form.cardentry.CardEntry", "--control", "tabap=kd.bos.form.container.Tab",
            "--control", "relationbillno=kd.bos.form.field.TextEdit", "--tab", "tabap:relationtab",
            "--hyperlink", "relationentry:relationbillno@1");
        // The upstream bill comes before the downstream one. relationuser is the linked bill's
        // creator, 1001, and billtag with billid identify the bill to open.
        assertTrue(out.contains("\"relationentry\":[{\"seq\":1,\"relationuser\":1001,\"relationbillname\":\"er_applyprojectbill：\","
            + "\"relationname\":\"上游单据\",\"relationbillno\":\"PJ-11\",\"billtag\":\"er_applyprojectbill\",\"billid\":11},"
            + "{\"seq\":2,\"relationuser\":1001,\"relationbillname\":\"er_publicreimbursebill：\",\"relationname\":\"下游单据\","
            + "\"relationbillno\":\"PR-51\",\"billtag\":\"er_publicreimbursebill\",\"billid\":51}]"), out);
        // fewer rows than a page: no "more" link
        assertTrue(out.contains("visible {\"relationtab\":true,\"flod\":false}"), out);
        // The linked bill opens in edit status with pkId 51, matching the clicked row's billid.
        assertTrue(out.contains("shown BillShowParameter{formId=er_publicreimbursebill, status=EDIT, billStatus=EDIT, pkId=51,"), out);
    }
}
