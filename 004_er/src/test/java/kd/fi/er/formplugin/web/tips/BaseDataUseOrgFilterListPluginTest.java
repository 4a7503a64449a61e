/*
 * Opens the reimbursement tips list with BaseDataUseOrgFilterListPlugin through JobRun and checks
 * which filter each filter-column F7 receives.
 */
package kd.fi.er.formplugin.web.tips;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Base data lists: the use-organisation filter offers companies and business units only. */
class BaseDataUseOrgFilterListPluginTest {

    @Test
    void useOrgFilterOffersCompaniesAndBusinessUnits() {
        String out = JobRun.form("{\"bos_org\": [{\"id\": 100000, \"number\": \"1000\", \"name\": \"Head office\"}]}",
            "--form", "er_reimbursetips", "--type", "list", "--plugin", BaseDataUseOrgFilterListPlugin.class.getName(),
            "--filtercolumn", "useorg.id", "--filterf7", "useorg.id", "--filterf7", "createorg.id");
        assertTrue(out.contains("filterF7 useorg.id filters [orgpattern.patterntype in [[1, 2]]]"), out);
        // The createorg.id column gets no filter, so the plugin restricts only the
        // use-organisation column, to org pattern types 1 and 2.
        assertTrue(out.contains("filterF7 createorg.id filters []"), out);
    }
}
