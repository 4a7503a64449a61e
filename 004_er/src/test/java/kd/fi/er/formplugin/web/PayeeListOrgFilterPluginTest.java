/*
 * Runs PayeeListOrgFilterPlugin on the er_payeer list through JobRun.form and checks how the
 * organisation filters are built. list adds ten fixed options (form, list type, app, plugin and
 * the useorg.id filter column) in front of each test's steps. It uses one set of records: two
 * companies with organisation patterns 1 and 2, Li Lei's department with pattern 4 under Head
 * office, and one payee created by each company. One test checks the expense app ("em"); the other
 * checks the "er" app.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/**
 * The payee list (er_payeer): the "use organisation" filter is replaced, in the expense apps, by a
 * "created by" choice of companies (organisation pattern 1 or 2), starting at the user's company.
 * Li Lei works in Sales dept (pattern 4) of Head office.
 */
class PayeeListOrgFilterPluginTest {

    private static String list(String app, String... steps) {
        // The fixed options number exactly 10, and both arraycopy calls and the array size rely on
        // that count; adding a fixed option means changing all three.
        String[] args = new String[steps.length + 10];
        System.arraycopy(new String[] {"--form", "er_payeer", "--type", "list", "--app", app, "--plugin", PayeeListOrgFilterPlugin.class.getName(),
            "--filtercolumn", "useorg.id"}, 0, args, 0, 10);
        System.arraycopy(steps, 0, args, 10, steps.length);
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true, "enable": "1", "orgpattern": {"id": 1, "_entity": "bos_orgpattern"}},
                         {"id": 100001, "number": "1001", "name": "Branch", "iscompany": true, "enable": "1", "orgpattern": {"id": 2, "_entity": "bos_orgpattern"}},
                         {"id": 100010, "number": "1010", "name": "Sales dept", "enable": "1", "parent": {"id": 100000}, "orgpattern": {"id": 4, "_entity": "bos_orgpattern"}}],
             "bos_orgpattern": [{"id": 1, "patterntype": "1"}, {"id": 2, "patterntype": "2"}, {"id": 4, "patterntype": "4"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100010}, "ispartjob": false}]}],
             "er_payeer": [{"id": 91, "payer": {"id": 1001, "_entity": "bos_user"}, "payeraccount": "6222-01", "createorg": {"id": 100000, "_entity": "bos_org"}, "status": "C"},
                           {"id": 92, "payer": {"id": 1001, "_entity": "bos_user"}, "payeraccount": "6222-02", "createorg": {"id": 100001, "_entity": "bos_org"}, "status": "C"}]}
            """, args);
    }

    @Test
    void expenseAppOffersTheCompaniesAsCreatingOrganisation() {
        // --filterf7 asks for the picker filter of createorg.id as well as the filter list.
        String out = list("em", "--filterf7", "createorg.id");
        // Both companies are offered, and the department is not. The default 100000 is the parent
        // of Li Lei's department 100010.
        assertTrue(out.contains("  filter createorg items [100001 Branch, 100000 Head office] default 100000\n"), out);
        assertFalse(out.contains("filter useorg.id"), out);
        // the organisation picker of that filter lists companies only
        assertTrue(out.contains("filterF7 createorg.id filters [orgpattern.patterntype in "), out);
    }

    @Test
    void otherAppsKeepNoOrganisationFilter() {
        // With app "er" no createorg filter is added and the useorg.id filter is still removed, so
        // both payees, 91 and 92, are listed unfiltered.
        String out = list("er");
        assertFalse(out.contains("filter createorg"), out);
        assertFalse(out.contains("filter useorg.id"), out);
        assertTrue(out.contains("rows [91, 92]"), out);
    }
}
