/*
 * Submits contract bills through OpRun with ContractToChangeBillOp and reads the printed errors or
 * status change. One apply bill passes, while another breaks five rules, and every message is
 * expected in the same output, so the checks report all failures rather than stopping at the
 * first. A change bill is bounded by the target contract's own balance, and an apply bill with a
 * project row is bounded by that row.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submitting contract apply and change bills: terms unique, payment plan filled and summing to 100 %,
 * change within the contract's balance (inline validator), project amounts (ErContractProjectAmountValidator),
 * contract number unique (ErContractCodeValidator).
 */
class ContractToChangeBillOpTest {
    /**
     * Contract 3 is audited and already holds code C-03, so bill 2's code C-03 collides with it;
     * contract 3 is also change bill 4's source through wbsrcbillid. All submitted bills use the
     * default bill type 71.
     */
    private static final String RECORDS = """
        {"bos_billtype": [{"id": 71, "number": "er_contractbill_BT_S", "billformid": "er_contractbill", "isdefault": "1"}],
         "er_contractbill": [
          {"id": 1, "billno": "HT1", "billstatus": "A", "detailtype": "biztype_applybill", "contractcode": "C-01", "stdbilltype": {"id": 71},
           "frameworkcontract": false, "paybyrata": true, "prorataamount": 1000.00,
           "termentry": [{"itemcode": "T1", "itemname": "Pay"}, {"itemcode": "T2", "itemname": "Deliver"}],
           "expenseentryentity": [{"expenseamount": 300.00, "orientryamount": 300.00, "paypercent": 30}, {"expenseamount": 700.00, "orientryamount": 700.00, "paypercent": 70}],
           "projectentryentity": []},
          {"id": 2, "billno": "HT2", "billstatus": "A", "detailtype": "biztype_applybill", "contractcode": "C-03", "stdbilltype": {"id": 71},
           "frameworkcontract": false, "paybyrata": true, "prorataamount": 1000.00,
           "termentry": [{"itemcode": "T1", "itemname": "Pay"}, {"itemcode": "T1", "itemname": "Pay"}],
           "expenseentryentity": [{"expenseamount": 300.00, "orientryamount": 0, "paypercent": 30}, {"expenseamount": 600.00, "orientryamount": 600.00, "paypercent": 60}],
           "projectentryentity": []},
          {"id": 3, "billno": "HT3", "billstatus": "C", "contractcode": "C-03", "availableamount": 100.00, "oriavailableamount": 100.00},
          {"id": 4, "billno": "BG4", "billstatus": "A", "detailtype": "biztype_changebill", "changetype": "A", "stdbilltype": {"id": 71},
           "frameworkcontract": false, "paybyrata": false, "availableamount": 5000.00, "oriavailableamount": 5000.00, "termentry": [], "projectentryentity": [],
           "expenseentryentity": [{"itemfrom": "0", "wbsrcbillid": 3, "expenseamount": -120.00, "orientryamount": -120.00, "currexpenseamount": -120.00}]},
          {"id": 5, "billno": "HT5", "billstatus": "A", "company": {"id": 100000, "_entity": "bos_org"}, "detailtype": "biztype_applybill",
           "contractcode": "C-05", "stdbilltype": {"id": 71}, "frameworkcontract": false, "paybyrata": false, "termentry": [],
           "expenseentryentity": [{"expenseamount": 300.00, "orientryamount": 300.00, "currexpenseamount": 300.00}],
           "projectentryentity": [{"projectcanamount": 200.00, "projectwriteoffamount": 350.00, "sourcebillid": 0}]}]}
        """;

    /**
     * Every case is a submit of er_contractbill, so apply and change bills share one entity and
     * differ only by detailtype.
     */
    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_contractbill", "--op", "submit", "--plugin", ContractToChangeBillOp.class.getName(), "--pk", pk);
    }

    @Test
    void aContractWithUniqueTermsAndNumberAndAWholePlanIsSubmitted() {
        // 30 % + 70 % = 100 %, 300 + 700 = the contract amount 1000
        String out = submit("1");
        assertTrue(out.contains("changed er_contractbill 1 {\"billstatus\":\"B\"}"), out);
    }

    @Test
    void repeatedTermsAnUnfilledPlanRowPercentagesNotMaking100AndATakenNumberAreRefused() {
        // Each message is matched by its own assertion, so their order in the output does not
        // matter.
        String out = submit("2");
        assertTrue(out.contains("error 2: 合同条款的条款编码\"T1\"重复。"), out);
        assertTrue(out.contains("error 2: 合同条款的条款名称\"Pay\"重复。"), out);
        // Bill 2's first plan row has orientryamount 0, which counts as unfilled, and its
        // percentages 30 and 60 make only 90.
        assertTrue(out.contains("error 2: 请填写\"付款计划\"第1行：\"含税金额\"。"), out);
        assertTrue(out.contains("error 2: 付款比例合计必须等于百分之100,请先修改付款比例。"), out);
        assertTrue(out.contains("error 2: 合同号已存在，请修改后提交。"), out);
    }

    @Test
    void aChangeBeyondTheContractsBalanceIsRefused() {
        // the contract's own balance (100), not the change bill's copy (5000), bounds a change of -120
        assertTrue(submit("4").contains("error 4: 变更金额本位币合计不允许超出合同台账单可用金额。"));
    }

    @Test
    void projectRowsBoundTheAmountAndTheWriteOff() {
        // In bill 5 the row amount of 300 exceeds the project's available 200, and the write-off
        // of 350 exceeds 300, so both messages appear.
        String out = submit("5");
        assertTrue(out.contains("error 5: 含税金额大于立项可用金额，请修改后提交。"), out);
        assertTrue(out.contains("error 5: 冲销金额大于含税金额，请修改后提交。"), out);
    }
}
