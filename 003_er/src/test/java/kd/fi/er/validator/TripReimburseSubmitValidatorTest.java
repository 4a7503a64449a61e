/*
 * Drives TripReimburseSubmitValidator through OpRun over one shared RECORDS set and matches the
 * printed outcome. Bills are submitted one id at a time. Bill 1 is built to pass, and bills 2 to 7
 * and 11 each carry the gap that their assertion names. Bills 8 and 9 are never submitted; they
 * appear only as downstream links of the trip requests. Bill 10 shows a linked request passing
 * because its other reimbursement is void.
 */
package kd.fi.er.validator;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Submit checks of a trip reimbursement: trip dates, tax within the amount, trip amount = its rows, payees = the cash
 * payment with open banks, orders not reimbursed elsewhere, no other live reimbursement of a written-off request.
 */
class TripReimburseSubmitValidatorTest {
    /**
     * Bill 1's numbers agree: the trip's 300.00 equals its one row, the 18.00 tax is below the row
     * amount, and the CNY payee row receives the full 300.00 encashamount. _links ties request 41
     * to bills 7 and 8, and request 42 to bills 10 and 9. Both requests are in status E and are
     * written off by billno in writeoffapply.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}],
         "bd_currency": [{"id": 1, "name": "CNY"}],
         "bd_bebank": [{"id": 22, "name": "Closed bank", "enable": false}],
         "er_expenseitemedit": [{"id": 51, "number": "002", "name": "Hotel"}],
         "er_allorderbill": [{"id": 31, "ordernum": "ORD-9", "isreimburse": "1", "reimbursenum": "TB-OTHER"}],
         "er_tripreqbill": [{"id": 41, "billno": "TR41", "billstatus": "E"}, {"id": 42, "billno": "TR42", "billstatus": "E"}],
         "er_tripreimbursebill": [
          {"id": 1, "billno": "TB1", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "expenseitem": {"id": 51}, "orientryamount": 300.00, "taxamount": 18.00, "entryamount": 300.00, "ordernum": "ORD-1"}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 300.00}]},
          {"id": 2, "billno": "TB2", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "tripamount": 300.00, "entryentity": []}], "accountentry": []},
          {"id": 3, "billno": "TB3", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "expenseitem": {"id": 51}, "orientryamount": 10.00, "taxamount": 18.00, "entryamount": 10.00}]}], "accountentry": []},
          {"id": 4, "billno": "TB4", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 250.00, "entryamount": 250.00}]}], "accountentry": []},
          {"id": 5, "billno": "TB5", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 300.00, "entryamount": 300.00}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 100.00}, {"accountcurrency": {"id": 1}, "receiveamount": 200.00, "payerbank": {"id": 22}}]},
          {"id": 6, "billno": "TB6", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 300.00, "entryamount": 300.00, "ordernum": "ORD-9"}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 300.00}]},
          {"id": 7, "billno": "TB7", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 300.00, "entryamount": 300.00, "ordernum": "ORD-7"}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 300.00}], "writeoffapply": [{"applybillno": "TR41"}]},
          {"id": 10, "billno": "TB10", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 300.00, "entryamount": 300.00, "ordernum": "ORD-10"}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 300.00}], "writeoffapply": [{"applybillno": "TR42"}]},
          {"id": 11, "billno": "TB11", "billstatus": "A", "billkind": "0", "company": {"id": 100000}, "approveamount": 300.00, "encashamount": 300.00,
           "tripentry": [{"startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00,
             "entryentity": [{"exchangerate": 1, "orientryamount": 100.00, "entryamount": 100.00},
                             {"exchangerate": 1, "orientryamount": 200.00, "entryamount": 200.00, "ordernum": "ORD-9"}]}],
           "accountentry": [{"accountcurrency": {"id": 1}, "receiveamount": 300.00}]},
          {"id": 8, "billno": "TB8", "billstatus": "B"},
          {"id": 9, "billno": "TB9", "billstatus": "H"}],
         "_links": [{"from": "er_tripreqbill", "fromId": 41, "to": "er_tripreimbursebill", "toId": 7},
                    {"from": "er_tripreqbill", "fromId": 41, "to": "er_tripreimbursebill", "toId": 8},
                    {"from": "er_tripreqbill", "fromId": 42, "to": "er_tripreimbursebill", "toId": 10},
                    {"from": "er_tripreqbill", "fromId": 42, "to": "er_tripreimbursebill", "toId": 9}]}
        """;

    /**
     * Returns the whole output of one submit, so a test can look for any line in it.
     */
    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreimbursebill", "--op", "submit", "--validator", TripReimburseSubmitValidator.class.getName(), "--pk", pk);
    }

    @Test
    void aCompleteTripReimbursementIsSubmitted() {
        // The prefix is matched without the closing brace, so other fields written with billstatus
        // do not break the test.
        assertTrue(submit("1").contains("changed er_tripreimbursebill 1 {\"billstatus\":\"B\""));
        // the request's other reimbursement is void (H)
        assertTrue(submit("10").contains("operation submit success"));
    }

    @Test
    void missingDatesTaxAboveAmountRowsNotMakingTheTripAndAClosedBankAreRefused() {
        // Bill 2's trip has a startdate but no enddate; the message counts trips from 1.
        assertTrue(submit("2").contains("error 2: 第1段行程开始时间，结束时间不能为空。"));
        // Bill 3 records 18.00 tax on a row of only 10.00.
        assertTrue(submit("3").contains("error 3: 不能存在税额大于报销金额"));
        // Bill 4's single row is 250.00, against a tripamount of 300.00.
        assertTrue(submit("4").contains("error 4: 行程金额必须等于明细金额之和。"));
        // Bill 5's payee rows add up to 100.00 + 200.00 = 300.00, the encashamount. The refusal
        // therefore points at the second row's bank, which bd_bebank marks disabled.
        assertTrue(submit("5").contains("error 5: 收款信息第2行中的开户银行已被禁用。"));
    }

    @Test
    void anOrderReimbursedElsewhereAndARequestAlreadyReimbursedAreRefused() {
        // In er_allorderbill, ORD-9 is marked reimbursed, with a different reimbursenum.
        assertTrue(submit("6").contains("error 6: 第1段行程，第1行明细商旅订单已报销，请修改。"));
        // a row without an order beside it
        assertTrue(submit("11").contains("error 11: 第1段行程，第2行明细商旅订单已报销，请修改。"));
        // Request TR41 already has bill 8, in status B, downstream beside bill 7. For TR42, the
        // other downstream bill 9 is in status H, which is why bill 10 passes.
        assertTrue(submit("7").contains("error 7: 冲申请分录关联单据已存在下游单据，请清理后操作。"));
    }
}
