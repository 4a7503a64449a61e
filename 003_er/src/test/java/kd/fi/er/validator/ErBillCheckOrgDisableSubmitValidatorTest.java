/*
 * Submits reimbursements and one trip request, passing the bill kind after a colon in the
 * validator argument, and checks which organisation errors come back. One company parameter is set
 * to 2, and 100002 is the only org that is both disabled and frozen. Each refused case hinges on
 * where 100002 is used: as the applicant org, on an expense row, or as the header cost department.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submit refuses frozen applicant organisations and disabled cost organisations, per row where the company shows
 * cost bearing by row (expensesassumeshowtypes 2), else on the header. The runner creates the validator with the
 * bill kind, as the op plug-in that adds it would.
 */
class ErBillCheckOrgDisableSubmitValidatorTest {
    /**
     * The parameter is set for company 100000 under the expense app's key. Every reimbursement
     * here uses that company except R3, which has no company at all.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"expensesassumeshowtypes": "2"}}],
         "bos_org": [{"id": 100000, "name": "Head", "enable": true}, {"id": 100001, "name": "Dept A", "enable": true}, {"id": 100002, "name": "Old dept", "enable": false}],
         "bos_org_structure": [{"id": 201, "org": {"id": 100000}, "view": {"id": 301, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false},
                               {"id": 202, "org": {"id": 100001}, "view": {"id": 301, "_entity": "bos_org_view", "number": "01"}, "isfreeze": false},
                               {"id": 203, "org": {"id": 100002}, "view": {"id": 301, "_entity": "bos_org_view", "number": "01"}, "isfreeze": true}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "org": {"id": 100001}, "expensesassumeshowtypes": "2",
           "expenseentryentity": [{"entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "org": {"id": 100002}, "expensesassumeshowtypes": "2",
           "expenseentryentity": [{"entrycostdept": {"id": 100001}, "entrycostcompany": {"id": 100000}}, {"entrycostdept": {"id": 100002}, "entrycostcompany": {"id": 100000}}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "org": {"id": 100001}, "expenseentryentity": []}],
         "er_tripreqbill": [{"id": 4, "billno": "T4", "billstatus": "A", "company": {"id": 100000}, "org": {"id": 100001}, "costdept": {"id": 100002}, "costcompany": {"id": 100000}}]}
        """;

    private static String submit(String entity, String kind, String pk) {
        // Each call pairs the entity with its kind: DAILYREIMBURSEBILL for er_dailyreimbursebill
        // and TRIPREQBILL for er_tripreqbill.
        return OpRun.op(RECORDS, "--entity", entity, "--op", "submit", "--validator", ErBillCheckOrgDisableSubmitValidator.class.getName() + ":" + kind, "--pk", pk);
    }

    @Test
    void aBillOfOpenOrganisationsIsSubmitted() {
        assertTrue(submit("er_dailyreimbursebill", "DAILYREIMBURSEBILL", "1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void frozenApplicantDepartmentsDisabledCostDepartmentsByRowOrHeadAndNoCompanyAreRefused() {
        String out = submit("er_dailyreimbursebill", "DAILYREIMBURSEBILL", "2");
        // R2 yields two errors, one for its applicant org on the header and one for its second
        // expense row, so both checks run on the same bill.
        assertTrue(out.contains("error 2: 单头申请人部门已封存, 请重新填写后提交。"), out);
        assertTrue(out.contains("error 2: 第2行费用承担部门已禁用, 请重新填写后提交。"), out);
        assertTrue(submit("er_dailyreimbursebill", "DAILYREIMBURSEBILL", "3").contains("error 3: 申请人公司为空，请联系管理员设置。"));
        // The trip request has no entries, so its cost department is checked on the header.
        assertTrue(submit("er_tripreqbill", "TRIPREQBILL", "4").contains("error 4: 单据单头费用承担部门已禁用, 请重新填写后提交。"));
    }
}
