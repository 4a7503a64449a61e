/*
 * Runs audit and unaudit with ErInitialSchemeAuditPlugin on implementation schemes. Audit adds one
 * er_initialprogress record for each org. Its totalprogress is the share of the scheme's configs
 * that the org has completed according to er_progressunit. Unaudit deletes the progress records
 * that point at the scheme.
 */
package kd.fi.er.opplugin.deliveryInitial;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Auditing an implementation scheme starts a progress record for each org that may use it; unaudit removes them. */
class ErInitialSchemeAuditPluginTest {
    /**
     * Scheme 1 covers configs 81 and 82 under group 71, and config 83 under group 72. Head office
     * 100000 has completed 81, while branch 100001 has an unfinished unit for it. Progress record
     * 51 already points at scheme 2.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Branch"}],
         "er_initialgroup": [{"id": 71, "name": "Basics"}, {"id": 72, "name": "Bills"}],
         "er_initialconfig": [{"id": 81, "name": "Expense items"}, {"id": 82, "name": "Payees"}, {"id": 83, "name": "Reimbursement"}],
         "er_progressunit": [
          {"id": 91, "baseaccorg": {"id": 100000}, "initialgroup": {"id": 71}, "initialconfig": {"id": 81}, "completed": true},
          {"id": 92, "baseaccorg": {"id": 100001}, "initialgroup": {"id": 71}, "initialconfig": {"id": 81}, "completed": false}],
         "er_initialscheme": [{"id": 1, "number": "S1", "status": "B", "ctrlstrategy": "5",
           "entryentity": [{"initgroup": {"id": 71}, "subentryentity": [{"initconfig": {"id": 81}}, {"initconfig": {"id": 82}}]},
                           {"initgroup": {"id": 72}, "subentryentity": [{"initconfig": {"id": 83}}]}]},
           {"id": 2, "number": "S2", "status": "C", "ctrlstrategy": "5", "entryentity": []}],
         "er_initialprogress": [{"id": 51, "baseaccorg": {"id": 100000}, "initialscheme": 2, "totalprogress": 0.5}]}
        """;

    private static String run(String op, String pk) {
        return OpRun.op(RECORDS, "--entity", "er_initialscheme", "--op", op, "--plugin", ErInitialSchemeAuditPlugin.class.getName(), "--pk", pk);
    }

    @Test
    void eachOrgGetsTheShareOfTheSchemesConfigsItHasCompleted() {
        // three configs; the head office has completed one of them
        String out = run("audit", "1");
        // One of three configs completed gives 1/3, asserted only up to 0.33.
        assertTrue(out.contains("added er_initialprogress {\"baseaccorg\":100000,\"initialscheme\":1,\"totalprogress\":0.33"), out);
        // The branch's unfinished unit for config 81 counts as not done, so its share is 0.
        assertTrue(out.contains("added er_initialprogress {\"baseaccorg\":100001,\"initialscheme\":1,\"totalprogress\":0,"), out);
    }

    @Test
    void unauditRemovesTheSchemesProgress() {
        // Unauditing scheme 2 deletes progress record 51, the one that refers to it.
        assertTrue(run("unaudit", "2").contains("deleted er_initialprogress 51"));
    }
}
