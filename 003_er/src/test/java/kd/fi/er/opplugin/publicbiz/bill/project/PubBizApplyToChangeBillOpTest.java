/*
 * Audits project apply bills through OpRun with PubBizApplyToChangeBillOp and checks the printed
 * changes. An apply bill's approved row amounts and head total are copied into their ac-prefixed
 * counterparts. Change bills are checked against the balance of the project named by wbsrcbillid.
 */
package kd.fi.er.opplugin.publicbiz.bill.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Auditing a project apply bill fills its actually-approved amounts; a change bill stays within the project's balance (ProjectBillValidator). */
class PubBizApplyToChangeBillOpTest {
    /**
     * LX2 holds 100; BG3 lowers it by 150 and is refused, while BG4 lowers it by exactly 100 and
     * is audited to C, so a zero balance is allowed.
     */
    private static final String RECORDS = """
        {"er_applyprojectbill": [
          {"id": 1, "billno": "LX1", "billstatus": "B", "detailtype": "biztype_applybill", "approveamount": 500.00,
           "expenseentryentity": [{"taxamount": 30.00, "orientryamount": 500.00, "expeapproveamount": 500.00, "expeapprovecurramount": 500.00, "price": 250.00, "curprice": 265.00}]},
          {"id": 2, "billno": "LX2", "billstatus": "C", "availableamount": 100.00},
          {"id": 3, "billno": "BG3", "billstatus": "B", "detailtype": "biztype_changebill", "availableamount": 900.00,
           "expenseentryentity": [{"wbsrcbillid": 2, "currexpenseamount": -150.00}]},
          {"id": 4, "billno": "BG4", "billstatus": "B", "detailtype": "biztype_changebill", "availableamount": 900.00,
           "expenseentryentity": [{"wbsrcbillid": 2, "currexpenseamount": -100.00}]}]}
        """;

    private static String audit(String pk) {
        // Every case is an audit, including the change bills.
        return OpRun.op(RECORDS, "--entity", "er_applyprojectbill", "--op", "audit", "--plugin", PubBizApplyToChangeBillOp.class.getName(), "--pk", pk);
    }

    @Test
    void auditedApplyBillGetsItsApprovedAmountsAsActuallyApproved() {
        String out = audit("1");
        // Amounts print without trailing zeros, so 30.00 appears as 30.
        assertTrue(out.contains("\"actaxamount\":30,\"acorientryamount\":500,\"acexpeapproveamount\":500,\"acexpeapprovecurramount\":500,\"acprice\":250,\"accurprice\":265}],\"acapproveamount\":500}"), out);
    }

    @Test
    void aChangeMayTakeTheProjectsBalanceDownToZeroButNotBelow() {
        // the project LX2's balance (100), not the change bill's copy (900)
        assertTrue(audit("3").contains("error 3: 变更金额本位币合计不允许超出立项单可用金额。"));
        assertTrue(audit("4").contains("changed er_applyprojectbill 4 {\"billstatus\":\"C\"}"));
    }
}
