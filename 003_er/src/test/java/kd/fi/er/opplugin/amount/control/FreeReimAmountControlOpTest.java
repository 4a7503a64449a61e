/*
 * Runs freeze and unfreeze through FreeReimAmountControlOp on three quota records, whose status
 * values are 1, 3 and 0. A successful run sets the other status and records modifier 1001; a quota
 * in any other status is refused with an error.
 */
package kd.fi.er.opplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Freezing and unfreezing a quota: audited (1) ⇄ frozen (3). */
class FreeReimAmountControlOpTest {
    /**
     * Quota 1 is audited, quota 2 is frozen and quota 3 is in status 0, which fits neither
     * operation.
     */
    private static final String RECORDS = """
        {"er_reimburseamount": [
          {"id": 1, "auditstatus": "1", "totalamount": 1000.00},
          {"id": 2, "auditstatus": "3", "totalamount": 1000.00},
          {"id": 3, "auditstatus": "0", "totalamount": 1000.00}]}
        """;

    private static String run(String op, String pk) {
        return OpRun.op(RECORDS, "--entity", "er_reimburseamount", "--op", op, "--plugin", FreeReimAmountControlOp.class.getName(), "--pk", pk);
    }

    @Test
    void auditedQuotaIsFrozenAndFrozenQuotaUnfrozen() {
        String out = run("freeze", "1");
        // Freezing audited quota 1 sets auditstatus 3.
        assertTrue(out.contains("changed er_reimburseamount 1 {\"auditstatus\":3,\"modifier\":\"1001\""), out);
        out = run("unfreeze", "2");
        assertTrue(out.contains("changed er_reimburseamount 2 {\"auditstatus\":1,\"modifier\":\"1001\""), out);
    }

    @Test
    void onlyAuditedQuotaFreezesAndOnlyFrozenQuotaUnfreezes() {
        // Quota 2 is already frozen and quota 3 was never audited, so both freeze attempts fail.
        assertTrue(run("freeze", "2").contains("error 2: 只能冻结已审核的数据。"));
        assertTrue(run("freeze", "3").contains("error 3: 只能冻结已审核的数据。"));
        // Quota 1 is not frozen and quota 3 is neither, so both unfreeze attempts fail.
        assertTrue(run("unfreeze", "1").contains("error 1: 只能解冻已冻结的数据。"));
        assertTrue(run("unfreeze", "3").contains("error 3: 只能解冻已冻结的数据。"));
    }
}
