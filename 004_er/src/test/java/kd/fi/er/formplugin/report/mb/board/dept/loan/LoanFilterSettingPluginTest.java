/*
 * Opens er_m_loanfilter as a child of er_m_deptloan, sets the due-soon days, currency,
 * organisation and loan bill type, and clicks save. Both forms declare the same four fields. The
 * parent's data is expected at the very start of the output holding exactly the chosen values,
 * with org as a multi-basedata row, and the filter view is then expected to close.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The department loan board's filter page: the filters chosen go back to the board on save. */
class LoanFilterSettingPluginTest {

    @Test
    void savedFiltersGoBackToTheBoard() {
        String out = JobRun.form("""
            {"_fields": {"er_m_deptloan": {"comingdays": "int", "org": "mulbasedata:bos_org", "currency": "basedata:bd_currency", "loanbilltype": "text"},
                         "er_m_loanfilter": {"comingdays": "int", "org": "mulbasedata:bos_org", "currency": "basedata:bd_currency", "loanbilltype": "text"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi"}]}
            """, "--parent", "er_m_deptloan", "--form", "er_m_loanfilter", "--type", "mobileform",
            "--plugin", LoanFilterSettingPlugin.class.getName(), "--control", "save=kd.bos.form.control.MenuItem",
            "--value", "comingdays=30", "--value", "currency=1", "--value", "org=[100000]", "--value", "loanbilltype=er_dailyloanbill",
            "--click", "save");
        // startsWith requires the parent's data to print before anything else, and the closing
        // brace shows it holds no other fields.
        assertTrue(out.startsWith("view er_m_deptloan (FormView)\ndata {\"org\":[{\"fbasedataid\":{\"id\":100000}}],\"comingdays\":30,"
            + "\"currency\":{\"id\":1},\"loanbilltype\":\"er_dailyloanbill\"}"), out);
        assertTrue(out.contains("view er_m_loanfilter (MobileFormView)\n  close\n"), out);
    }
}
