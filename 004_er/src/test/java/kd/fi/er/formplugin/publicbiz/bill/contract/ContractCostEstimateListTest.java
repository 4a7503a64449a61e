/*
 * Pushes the estimate-change operation from the cost estimate list on two E-status estimates and
 * checks that only the estimate whose expense row's wbsrcbilltype is er_contractbill is refused.
 * JobRun prints the tip and whether the operation was cancelled or succeeded.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Cost estimates made from a framework contract are not pushed to a change. */
class ContractCostEstimateListTest {

    /**
     * --optype maps pushestimatechange to a push operation. CE-91's row comes from er_contractbill
     * and CE-92's from er_applyprojectbill.
     */
    private static String change(String pk) {
        return JobRun.form("""
            {"er_costestimatebill": [
              {"id": 91, "billno": "CE-91", "billstatus": "E", "expenseentryentity": [{"wbsrcbilltype": "er_contractbill"}]},
              {"id": 92, "billno": "CE-92", "billstatus": "E", "expenseentryentity": [{"wbsrcbilltype": "er_applyprojectbill"}]}]}
            """, "--form", "er_costestimatebill", "--type", "list", "--plugin", ContractCostEstimateList.class.getName(),
            "--optype", "pushestimatechange=push", "--select", pk, "--item", "toolbarap:bar_change:pushestimatechange");
    }

    @Test
    void estimateFromAFrameworkContractIsNotChanged() {
        String out = change("91");
        assertTrue(out.contains("tip 关联了框架合同的暂估单不支持变更。"), out);
        assertTrue(out.contains("operation pushestimatechange cancelled"), out);
        // The project-sourced estimate goes through, with no tip printed at all.
        String other = change("92");
        assertTrue(other.contains("operation pushestimatechange success"), other);
        assertFalse(other.contains("tip"), other);
    }
}
