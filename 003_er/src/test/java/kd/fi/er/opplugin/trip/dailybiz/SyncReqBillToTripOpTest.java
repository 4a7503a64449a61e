/*
 * Runs the trip-sync plugin on trip requests, trip reimbursements, vehicle bills and daily
 * application bills, and checks what it publishes and what its validators refuse. Published
 * messages carry the bill type, the bill id, usually the operation, and a sync status. Trip
 * requests add an approve type. Refusals come from orders that match a request by oabillnum, from
 * an order already reimbursed by another bill, and from meeting applications in an org whose app
 * parameter is set. Every run uses one record set and a single primary key.
 */
package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Trip requests, trip reimbursements and vehicle bills tell the travel suppliers (a message) what happened to them;
 * withdrawing or closing a request, submitting a reimbursement and unauditing a meeting application are first
 * checked against their travel orders (TripReqCheckOrderValidator, TripReimburseCheckOrderValidator,
 * DailyApplyCheckOrderValidator).
 */
class SyncReqBillToTripOpTest {
    /**
     * The meettingtotrip parameter is set only for org 100000. Daily application bill 51 is a
     * meeting in that org. Bill 52 is not a meeting. Bill 53 is a meeting in org 100001, which has
     * no parameter. User 1002 is whitelisted. All-order 22 has already been reimbursed by "TB8".
     * Plane order 31 for request "TR3" has a total of 0.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"meettingtotrip": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Other"}],
         "er_biz_info": [{"id": 81, "number": "CHAILVYIHAO", "enable": "1"}],
         "er_dailyapplybill": [
          {"id": 51, "billno": "SQ51", "billstatus": "C", "reimbursetype": "meetting", "company": {"id": 100000}},
          {"id": 52, "billno": "SQ52", "billstatus": "C", "reimbursetype": "other", "company": {"id": 100000}},
          {"id": 53, "billno": "SQ53", "billstatus": "C", "reimbursetype": "meetting", "company": {"id": 100001}}],
         "bos_user": [{"id": 1001, "name": "Li"}, {"id": 1002, "name": "Wang"}],
         "er_businesswhitelist": [{"id": 91, "user": {"id": 1002}, "enble": "1"}],
         "er_tripreqbill": [
          {"id": 1, "billno": "TR1", "billstatus": "B", "isloan": false, "ischange": false, "applier": {"id": 1001}, "company": {"id": 100000}},
          {"id": 2, "billno": "TR2", "billstatus": "B", "isloan": false, "ischange": false, "applier": {"id": 1002}, "company": {"id": 100000}},
          {"id": 3, "billno": "TR3", "billstatus": "E", "isloan": false, "ischange": false, "applier": {"id": 1001}, "company": {"id": 100000}},
          {"id": 4, "billno": "TR4", "billstatus": "B", "isloan": true, "applier": {"id": 1001}, "company": {"id": 100000}},
          {"id": 5, "billno": "TR5", "billstatus": "C", "isloan": false, "ischange": false, "applier": {"id": 1001}, "company": {"id": 100000}}],
         "er_allorderbill": [
          {"id": 21, "oabillnum": "TR3", "ordernum": "ORD-3", "isreimburse": "0", "isapprove": "0"},
          {"id": 22, "oabillnum": "TR9", "ordernum": "ORD-9", "isreimburse": "1", "reimbursenum": "TB8"}],
         "er_planebill": [{"id": 31, "oabillnum": "TR3", "ordernum": "ORD-3", "isreimburse": "0", "isapprove": "0", "totalamount": 0}],
         "er_tripreimbursebill": [
          {"id": 11, "billno": "TB11", "billstatus": "A", "tripentry": [{"entryentity": [{"ordernum": "ORD-9"}]}]},
          {"id": 12, "billno": "TB12", "billstatus": "A", "tripentry": [{"entryentity": [{"ordernum": "ORD-3"}]}]}],
         "er_dailyvehiclebill": [{"id": 41, "billno": "YC41", "billstatus": "B", "company": {"id": 100000}, "applier": {"id": 1001}}]}
        """;

    /**
     * The entity is a parameter because one plugin serves every bill type tested here.
     */
    private static String run(String entity, String op, String pk) {
        return OpRun.op(RECORDS, "--entity", entity, "--op", op, "--plugin", SyncReqBillToTripOp.class.getName(), "--pk", pk);
    }

    @Test
    void submittedAndAuditedRequestsArePublishedForTheSuppliers() {
        // Submitting a request publishes approve type "checkIsVip" with sync status "1".
        assertTrue(run("er_tripreqbill", "submit", "1").contains(
            "published fi.er.tripsync.tripReqBill.push {\"approveType\":\"checkIsVip\",\"billType\":\"er_tripreqbill\",\"billId\":1,\"operationType\":\"submit\",\"syncStatus\":\"1\"}"));
        // Auditing the same request publishes "alreadyApproved" instead.
        assertTrue(run("er_tripreqbill", "audit", "1").contains(
            "published fi.er.tripsync.tripReqBill.push {\"approveType\":\"alreadyApproved\",\"billType\":\"er_tripreqbill\",\"billId\":1,\"operationType\":\"audit\",\"syncStatus\":\"1\"}"));
        // Vehicle bills go to their own topic with no approve type.
        assertTrue(run("er_dailyvehiclebill", "audit", "41").contains(
            "published fi.er.tripsync.dailyvehiclebill.push {\"billType\":\"er_dailyvehiclebill\",\"billId\":41,\"operationType\":\"audit\",\"syncStatus\":\"1\"}"));
        // Submitting reimbursement 12 passes because its order "ORD-3" is not yet reimbursed. The
        // message has sync status "2" and no operation type.
        assertTrue(run("er_tripreimbursebill", "submit", "12").contains(
            "published fi.er.tripsync.tripReqBill.push {\"approveType\":\"alreadyApproved\",\"billType\":\"er_tripreimbursebill\",\"billId\":12,\"syncStatus\":\"2\"}"));
    }

    @Test
    void loansAndWhitelistedAppliersAreNotPublishedOnAudit() {
        // Request 2's applier is the whitelisted user 1002, so nothing is published.
        assertTrue(!run("er_tripreqbill", "audit", "2").contains("published"));
        // Request 4 is a loan, so nothing is published.
        assertTrue(!run("er_tripreqbill", "audit", "4").contains("published"));
    }

    @Test
    void requestsWithOrdersAreHeldUnlessClosedWithSettledOrZeroOrders() {
        // Request 3 has orders matched by oabillnum, so unaudit is refused.
        assertTrue(run("er_tripreqbill", "unaudit", "3").contains("error 3: 出差申请发生预订，存在商旅订单，不允许进行处理。"));
        // Closing the same request is allowed. Its zero-total plane order is marked reimbursed and
        // approved, and the close is published with sync status "2".
        String out = run("er_tripreqbill", "closebill", "3");
        assertTrue(out.contains("changed er_planebill 31 {\"isreimburse\":\"1\",\"isapprove\":\"1\"}"), out);
        assertTrue(out.contains("\"operationType\":\"closebill\",\"syncStatus\":\"2\"}"), out);
        // Request 5 is in status C, not B, so it cannot be withdrawn.
        assertTrue(run("er_tripreqbill", "unsubmit", "5").contains("error 5: 只有提交状态的单据才可以撤销。"));
    }

    @Test
    void ordersReimbursedElsewhereAndBookedMeetingsBlockReimbursementAndUnaudit() {
        // Reimbursement 11's row names order "ORD-9", which another bill, "TB8", has already
        // reimbursed.
        assertTrue(run("er_tripreimbursebill", "submit", "11").contains("error 11: 商旅订单ORD-9已被报销单TB8报销，不能重复报销。"));
        // Bill 51 is refused because it is a meeting in org 100000, where the parameter is set.
        assertTrue(run("er_dailyapplybill", "unaudit", "51").contains("error 51: 已在差旅壹号预订，存在商旅订单，无法反审核。"));
        // Bill 52 passes because its type is not meeting.
        assertTrue(run("er_dailyapplybill", "unaudit", "52").contains("operation unaudit success"));
        // Bill 53 is a meeting, but its org has no parameter, so it passes.
        assertTrue(run("er_dailyapplybill", "unaudit", "53").contains("operation unaudit success"));
    }
}
