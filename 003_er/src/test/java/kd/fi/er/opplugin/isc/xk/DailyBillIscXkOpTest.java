/*
 * Submits daily loan and reimbursement bills from inline records through OpRun with
 * DailyBillIscXkOp and checks which ones pass. The app parameter isiscxk is set to 1 only for org
 * 100000. Bills of that company must therefore have one payee row, a payee currency matching the
 * expense rows and a single pay mode, while org 100001's bill passes despite a mismatch.
 */
package kd.fi.er.opplugin.isc.xk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Submit checks for companies that sync to the external ERP (parameter isiscxk): one payee row, one currency, one pay mode. */
class DailyBillIscXkOpTest {
    /**
     * Bill 1 is the valid case. Bill 2 has two payee rows, bill 3 a USD payee row against CNY
     * expenses, bill 4 the same mismatch under org 100001, and bill 5 two pay modes in one
     * currency.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isiscxk": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Other"}],
         "bd_currency": [{"id": 1, "name": "CNY"}, {"id": 2, "name": "USD"}],
         "er_settlementtype": [{"id": 31, "name": "Cash"}, {"id": 32, "name": "Bank"}],
         "er_dailyloanbill": [
          {"id": 1, "billno": "J1", "billstatus": "A", "company": {"id": 100000}, "accountentry": [{"accountcurrency": {"id": 1}}], "expenseentryentity": [{"entrycurrency": {"id": 1}}]},
          {"id": 2, "billno": "J2", "billstatus": "A", "company": {"id": 100000}, "accountentry": [{"accountcurrency": {"id": 1}}, {"accountcurrency": {"id": 1}}], "expenseentryentity": []},
          {"id": 3, "billno": "J3", "billstatus": "A", "company": {"id": 100000}, "accountentry": [{"accountcurrency": {"id": 2}}], "expenseentryentity": [{"entrycurrency": {"id": 1}}]},
          {"id": 4, "billno": "J4", "billstatus": "A", "company": {"id": 100001}, "accountentry": [{"accountcurrency": {"id": 2}}], "expenseentryentity": [{"entrycurrency": {"id": 1}}]}],
         "er_dailyreimbursebill": [
          {"id": 5, "billno": "R5", "billstatus": "A", "company": {"id": 100000},
           "accountentry": [{"accountcurrency": {"id": 1}, "paymode": {"id": 31}}, {"accountcurrency": {"id": 1}, "paymode": {"id": 32}}]}]}
        """;

    /**
     * The entity is a parameter, so the same plugin is tried on both loan and reimbursement bills.
     */
    private static String submit(String entity, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", "submit", "--plugin", DailyBillIscXkOp.class.getName(), "--pk", pk);
    }

    @Test
    void aLoanWithOnePayeeRowInTheLoansCurrencyIsSubmitted() {
        assertTrue(submit("er_dailyloanbill", "1").contains("changed er_dailyloanbill 1 {\"billstatus\":\"B\"}"));
    }

    @Test
    void severalPayeeRowsOtherCurrenciesOrPayModesAreRefusedOnlyWhereTheCompanySyncs() {
        assertTrue(submit("er_dailyloanbill", "2").contains("error 2: 申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。"));
        assertTrue(submit("er_dailyloanbill", "3").contains("error 3: 借款明细币别必须与收款明细币别必须相同。"));
        // Bill 4 repeats bill 3's currency mismatch but belongs to org 100001, which has no
        // isiscxk entry, so the submit succeeds.
        assertTrue(submit("er_dailyloanbill", "4").contains("operation submit success"));
        assertTrue(submit("er_dailyreimbursebill", "5").contains("error 5: 收款明细支付方式必须相同。"));
    }
}
