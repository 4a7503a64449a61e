/*
 * Runs the reverse-order plugin on a public reimbursement bill's audit and delete operations
 * against one fixed record set and checks the writes that the runner's output reports. A meal
 * checking bill links to the reimbursement bill and points at an all-order record, and a meal
 * order carries the same order number. Audit is expected to stamp both order records with the
 * bill's form id and bill number and to move the checking bill's reimbursement status from A to B.
 * Delete is expected to reset the approve and reimburse flags to 0 and remove the bill.
 */
package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** A public reimbursement pushed from a meal checking bill writes its state back to the orders. */
class PublicReimBillReverseOrderOpTest {
    /**
     * The reimbursement bill reaches the checking bill only through the link row, and the checking
     * bill reaches all-order 21 through allorderbase. Meal order 31 is tied in only by sharing
     * ordernum "ORD-1". Both orders start with an empty form id and number, so any value the audit
     * writes shows up in the output.
     */
    private static final String RECORDS = """
        {"er_allorderbill": [{"id": 21, "ordernum": "ORD-1", "isapprove": 1, "isreimburse": 1, "billstatus": "A", "reimbillformid": "", "reimbursenum": ""}],
         "er_mealbill": [{"id": 31, "ordernum": "ORD-1", "isapprove": 1, "isreimburse": 1, "billstatus": "A", "reimbursestatus": "A", "reimbillformid": "", "reimbursenum": ""}],
         "er_mealcheckingbill": [{"id": 11, "billno": "MC1", "billstatus": "C", "reimbursestatus": "A", "allorderbase": {"id": 21}}],
         "er_publicreimbursebill": [{"id": 1, "billno": "P1", "billstatus": "B"}],
         "_links": [{"from": "er_mealcheckingbill", "fromId": 11, "to": "er_publicreimbursebill", "toId": 1}]}
        """;

    /**
     * Every test runs against reimbursement bill 1 with this plugin, so the tests differ only in
     * the operation name.
     */
    private static String run(String op) {
        return OpRun.op(RECORDS, "--entity", "er_publicreimbursebill", "--op", op, "--plugin", PublicReimBillReverseOrderOp.class.getName(), "--pk", "1");
    }

    @Test
    void auditMarksTheOrdersApprovedAndReimbursedByTheBill() {
        String out = run("audit");
        assertTrue(out.contains("changed er_mealbill 31 {\"isapprove\":1,\"isreimburse\":1,\"billstatus\":\"C\",\"reimbursestatus\":\"B\",\"reimbillformid\":\"er_publicreimbursebill\",\"reimbursenum\":\"P1\"}"), out);
        assertTrue(out.contains("changed er_mealcheckingbill 11 {\"reimbursestatus\":\"B\"}"), out);
        assertTrue(out.contains("changed er_allorderbill 21 {\"isapprove\":1,\"isreimburse\":1,\"billstatus\":\"C\",\"reimbillformid\":\"er_publicreimbursebill\",\"reimbursenum\":\"P1\"}"), out);
    }

    @Test
    void deletingTheBillReleasesTheOrders() {
        // Only the two flags returning to 0 and the bill's removal are asserted, because the form
        // id and number were never filled in these records.
        String out = run("delete");
        assertTrue(out.contains("changed er_mealbill 31 {\"isapprove\":0,\"isreimburse\":0}"), out);
        assertTrue(out.contains("changed er_allorderbill 21 {\"isapprove\":0,\"isreimburse\":0}"), out);
        assertTrue(out.contains("deleted er_publicreimbursebill 1"), out);
    }
}
