/*
 * Runs two plugins on trip request bills and checks the outcomes. The change plugin copies each
 * trip row into the change-history entry and sets the change flag. It refuses loans, unaudited
 * bills and bills already reimbursed. The revoke plugin rebuilds the trip rows from their latest
 * history, drops rows that have no history, recomputes totals and sets the status to C. Only bills
 * in status A or D may be revoked. Both plugins run on one shared record set, with separate bills
 * for each case.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Changing an audited trip request keeps its trip rows as history; revoking the change puts the latest history back and re-audits. */
class TripEntryInfoChangeOPTest {
    /**
     * Bill 1 is the valid change case. Bills 2 to 4 each fail one precondition: a loan, status C,
     * and reimbursetime 1. Bills 5 and 7 are changed bills in statuses A and D whose history rows
     * hold each row's state from before the change. Bill 6, in status B, cannot be revoked.
     */
    private static final String RECORDS = """
        {"bos_user": [{"id": 1001, "name": "Li"}],
         "er_tripreqbill": [
          {"id": 1, "billno": "TR1", "billstatus": "E", "isloan": false, "reimbursetime": 0, "ischange": false,
           "tripentry": [{"id": 11, "startdate": "2024-03-01", "enddate": "2024-03-03", "tripamount": 300.00, "triporiamount": 300.00}],
           "tripchangehistoryentry": []},
          {"id": 2, "billno": "TR2", "billstatus": "E", "isloan": true, "reimbursetime": 0, "tripentry": []},
          {"id": 3, "billno": "TR3", "billstatus": "C", "isloan": false, "reimbursetime": 0, "tripentry": []},
          {"id": 4, "billno": "TR4", "billstatus": "E", "isloan": false, "reimbursetime": 1, "tripentry": []},
          {"id": 5, "billno": "TR5", "billstatus": "A", "isloan": false, "ischange": true, "amount": 580.00,
           "tripentry": [{"id": 51, "startdate": "2024-03-01", "enddate": "2024-03-05", "tripamount": 500.00, "triporiamount": 500.00},
                         {"id": 52, "startdate": "2024-03-06", "enddate": "2024-03-07", "tripamount": 80.00, "triporiamount": 80.00}],
           "tripchangehistoryentry": [
             {"srcentryid": 51, "changetime": "2024-03-10 10:00:00", "historystartdate": "2024-03-01", "historyenddate": "2024-03-03", "historyamount": 300.00, "historyoriamount": 300.00,
              "historyappamount": 280.00, "historyoriappamount": 280.00}]},
          {"id": 6, "billno": "TR6", "billstatus": "B", "tripentry": [], "tripchangehistoryentry": []},
          {"id": 7, "billno": "TR7", "billstatus": "D", "ischange": true, "amount": 900.00,
           "tripentry": [{"id": 71, "startdate": "2024-04-01", "enddate": "2024-04-09", "tripamount": 900.00, "triporiamount": 900.00}],
           "tripchangehistoryentry": [
             {"srcentryid": 71, "changetime": "2024-04-10 10:00:00", "historystartdate": "2024-04-01", "historyenddate": "2024-04-02", "historyamount": 200.00, "historyoriamount": 200.00,
              "historyappamount": 200.00, "historyoriappamount": 200.00}]}]}
        """;

    /**
     * Runs the tripchange operation with the change plugin on one bill.
     */
    private static String change(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreqbill", "--op", "tripchange", "--plugin", TripEntryInfoChangeOP.class.getName(), "--pk", pk);
    }

    /**
     * Runs the revokechange operation with the revoke plugin on one bill.
     */
    private static String revoke(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreqbill", "--op", "revokechange", "--plugin", TripEntryInfoRevokeOP.class.getName(), "--pk", pk);
    }

    @Test
    void changeRecordsEachTripRowAsHistory() {
        String out = change("1");
        // The history row takes the trip row's id as srcentryid and starts numbering at 1. The
        // changer is recorded as user 1001, the only user in the records.
        assertTrue(out.contains("changed er_tripreqbill 1 {\"ischange\":true,\"tripchangehistoryentry\":[{\"seq\":1,\"srcentryid\":11,"), out);
        assertTrue(out.contains("\"changer_id\":1001"), out);
        assertTrue(out.contains("\"historystartdate\":\"2024-03-01\""), out);
        assertTrue(out.contains("\"historyenddate\":\"2024-03-03\",\"historyamount\":300"), out);
    }

    @Test
    void onlyAuditedUnreimbursedRequestsThatAreNoLoansChange() {
        // Bill 2 is refused only because it is a loan.
        assertTrue(change("2").contains("error 2: 出差借款单不能变更。"));
        // Bill 3 is refused because its status is C rather than E.
        assertTrue(change("3").contains("error 3: 只有审核通过的出差申请单才能变更。"));
        // Bill 4 is refused because reimbursetime is above 0.
        assertTrue(change("4").contains("error 4: 出差申请单已经报销，不能变更。"));
    }

    @Test
    void revokeRestoresTheRowsBeforeTheChangeAndTheirTotalsThenAudits() {
        // row 52 came with the change and goes; row 51 gets its dates and amount back
        String out = revoke("5");
        // The total amount falls from 580 to 300, because row 52's 80.00 goes with the row and row
        // 51 gets back its history amount of 300.
        assertTrue(out.contains("changed er_tripreqbill 5 {\"billstatus\":\"C\",\"ischange\":false,\"amount\":300,\"tripentry\":[{\"seq\":1,\"id\":51,\"startdate\":\"2024-03-01\",\"enddate\":\"2024-03-03\",\"tripamount\":300,"), out);
        assertTrue(!out.contains("\"id\":52"), out);
        // The history is emptied once it has been applied. The approve, encash and loan totals all
        // take row 51's historyappamount of 280, not its trip amount of 300.
        assertTrue(out.contains("\"tripchangehistoryentry\":[],\"approveamount\":280,\"encashamount\":280,\"loanamount\":280"), out);
        // Bill 6 in status B is refused, while bills 5 and 7, in statuses A and D, pass.
        assertTrue(revoke("6").contains("error 6: 只有单据状态为“暂存”或“审核不通过”的单据才允许撤销变更。"));
    }

    @Test
    void revokingSeveralRequestsRestoresEachOfThem() {
        // Both keys go into one operation, so each bill must be restored from its own history
        // rows.
        String out = OpRun.op(RECORDS, "--entity", "er_tripreqbill", "--op", "revokechange", "--plugin", TripEntryInfoRevokeOP.class.getName(),
            "--pk", "5", "--pk", "7");
        assertTrue(out.contains("changed er_tripreqbill 5 {\"billstatus\":\"C\",\"ischange\":false,\"amount\":300,"), out);
        // Bill 7 drops from 900 to row 71's history amount of 200, and its end date returns to the
        // history end date.
        assertTrue(out.contains("changed er_tripreqbill 7 {\"billstatus\":\"C\",\"ischange\":false,\"amount\":200,\"tripentry\":[{\"seq\":1,\"id\":71,\"startdate\":\"2024-04-01\",\"enddate\":\"2024-04-02\""), out);
    }
}
