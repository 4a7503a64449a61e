/*
 * Runs the supplement chooser, opened from public bill 71, twice: once picking entries 711 and
 * 713, and once picking nothing. It checks the rows listed, the cache written and the value
 * returned to the bill.
 */
package kd.fi.er.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The mobile chooser of a public bill's expense entries for a supplement: the entries picked go back to the bill. */
class ErPublicReimSupplementChooseEntryMobPluginTest {

    @Test
    void theEntriesPickedGoBackWithTheirRowKeys() {
        // Bill 72 has its own entry 721, which must not appear in the chooser opened from bill 71.
        String records = """
            {"er_publicreimbursebill": [
               {"id": 71, "billno": "PR-71", "billstatus": "A", "expenseentryentity": [{"id": 711}, {"id": 712}, {"id": 713}]},
               {"id": 72, "billno": "PR-72", "billstatus": "A", "expenseentryentity": [{"id": 721}]}]}
            """;
        // The chooser list is bound to the expense entries of er_publicreimbursebill, and its
        // parent is bill 71.
        String[] chooser = {"--parent", "er_publicreimbursebill=71", "--form", "er_reimburse_supplement", "--type", "mobileform",
            "--plugin", ErPublicReimSupplementChooseEntryMobPlugin.class.getName(), "--control", "mobilesearchap=kd.bos.list.MobileSearch",
            "--listentity", "billlistap=er_publicreimbursebill:expenseentryentity"};
        // The click goes to the control named confrim after 711 and 713 are selected.
        String out = JobRun.form(records, concat(chooser, "--select", "711,713", "--click", "confrim"));
        // Only bill 71's three rows are listed.
        assertTrue(out.contains("control billlistap rows [711, 712, 713]\n"), out);
        // The cache maps each picked id to its row index, 711 to 0 and 713 to 2. Map order is not
        // fixed, so both orders are accepted.
        assertTrue(out.contains("cache {er_reimburse_supplement={713:2,711:0}}") || out.contains("cache {er_reimburse_supplement={711:0,713:2}}"), out);
        // The returned ids hold the two picks in either order.
        assertTrue(out.contains("returned {\"ids\":[713,711]}") || out.contains("returned {\"ids\":[711,713]}"), out);
        String none = JobRun.form(records, concat(chooser, "--click", "confrim"));
        // With nothing selected, the form only closes: nothing is returned and no cache is
        // written.
        assertTrue(none.contains("closed") && !none.contains("returned") && !none.contains("cache"), none);
    }

    /**
     * Builds a new array holding the fixed chooser arguments followed by one run's own steps.
     */
    private static String[] concat(String[] a, String... b) {
        return java.util.stream.Stream.concat(java.util.Arrays.stream(a), java.util.Arrays.stream(b)).toArray(String[]::new);
    }
}
