/*
 * Submits cost estimate bills through OpRun with CostestimateBillOp. It checks that expense rows
 * pointing at the same project apply bill are summed and compared with that bill's available
 * amount.
 */
package kd.fi.er.opplugin.publicbiz.bill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submitting a cost estimate: its rows on a project apply bill stay within that bill's balance (setting ApplyprojectbillRelated=2; CostestimateBillSubmitValidator). */
class CostestimateBillOpTest {
    /**
     * Bill 12 asks for exactly the balance of 100 and passes, so the bound is inclusive; bill 11
     * asks for 60 + 50 = 110 on the same project LX2.
     */
    private static final String RECORDS = """
        {"er_stdconfig": [{"id": 41, "key": "ApplyprojectbillRelated", "value": "2"}],
         "er_applyprojectbill": [{"id": 2, "billno": "LX2", "billstatus": "C", "availableamount": 100.00}],
         "er_costestimatebill": [
          {"id": 11, "billno": "YG1", "billstatus": "A", "expenseentryentity": [
            {"wbsrcbillid": 2, "wbsrcbilltype": "er_applyprojectbill", "expeapprovecurramount": 60.00},
            {"wbsrcbillid": 2, "wbsrcbilltype": "er_applyprojectbill", "expeapprovecurramount": 50.00}]},
          {"id": 12, "billno": "YG2", "billstatus": "A", "expenseentryentity": [
            {"wbsrcbillid": 2, "wbsrcbilltype": "er_applyprojectbill", "expeapprovecurramount": 100.00}]}]}
        """;

    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_costestimatebill", "--op", "submit", "--plugin", CostestimateBillOp.class.getName(), "--pk", pk);
    }

    @Test
    void estimateUpToTheProjectsBalanceIsSubmitted() {
        String out = submit("12");
        // A pass shows up as the status change from A to B.
        assertTrue(out.contains("changed er_costestimatebill 12 {\"billstatus\":\"B\"}"), out);
    }

    @Test
    void rowsOnOneProjectAreSummedAgainstItsBalance() {
        // 60 + 50 > 100
        assertTrue(submit("11").contains("error 11: 申请金额不允许超出立项单“LX2”可用金额。"));
    }
}
