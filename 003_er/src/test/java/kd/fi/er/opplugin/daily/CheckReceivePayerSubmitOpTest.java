/*
 * Runs the submit operation through OpRun with CheckReceivePayerSubmitOp as the plugin, against an
 * inline record store. Bills whose payee rows use only enabled banks move to status B. Disabled
 * banks are reported by their row numbers, and a bill with no payee rows passes.
 */
package kd.fi.er.opplugin.daily;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit checks the payee rows' banks (ErCheckAccountSubmitValidator). */
class CheckReceivePayerSubmitOpTest {
    /**
     * Bank 21 is enabled and bank 22 is disabled. Bill 1 uses bank 22 on its second and third
     * payee rows, bill 2 uses only bank 21, and apply bill 3 has no accountentry at all.
     */
    private static final String RECORDS = """
        {"bd_bebank": [{"id": 21, "name": "Open bank", "enable": true}, {"id": 22, "name": "Closed bank", "enable": false}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "accountentry": [{"payerbank": {"id": 21}}, {"payerbank": {"id": 22}}, {"payerbank": {"id": 22}}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "accountentry": [{"payerbank": {"id": 21}}]}],
         "er_dailyapplybill": [{"id": 3, "billno": "A3", "billstatus": "A"}]}
        """;

    private static String submit(String entity, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", "submit", "--plugin", CheckReceivePayerSubmitOp.class.getName(), "--pk", pk);
    }

    @Test
    void billWithEnabledPayeeBankIsSubmitted() {
        String out = submit("er_dailyreimbursebill", "2");
        assertTrue(out.contains("changed er_dailyreimbursebill 2 {\"billstatus\":\"B\"}"), out);
    }

    @Test
    void disabledBanksAreNamedByRowAndBillsWithoutPayeeRowsPass() {
        String out = submit("er_dailyreimbursebill", "1");
        // Rows 2 and 3 are both expected in a single message, not one error per disabled row.
        assertTrue(out.contains("error 1: 收款信息第2，3行中的开户银行已被禁用。"), out);
        // A bill without an accountentry gives the check nothing to reject, so the whole operation
        // reports success.
        assertTrue(submit("er_dailyapplybill", "3").contains("operation submit success"));
    }
}
