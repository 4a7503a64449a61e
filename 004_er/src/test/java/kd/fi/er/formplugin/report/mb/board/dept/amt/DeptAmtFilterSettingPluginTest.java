/*
 * Opens the er_m_deptamtfilter mobile form as a child of er_m_deptamt, then sets currency to 1,
 * opens the expense item picker and clicks save, all in one JobRun call. The picker is expected to
 * be the bos_listf7 list filtered on isreimburseamountctl = 2. The parent's data is printed first
 * and must already hold the chosen currency before the filter view's own output begins.
 */
package kd.fi.er.formplugin.report.mb.board.dept.amt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The quota board's filter page starts from the board's filters and offers only quota-controlled expense items. */
class DeptAmtFilterSettingPluginTest {

    @Test
    void startsFromTheBoardAndOffersQuotaItems() {
        String out = JobRun.form("""
            {"_fields": {"er_m_deptamt": {"org": "mulbasedata:bos_org", "currency": "basedata:bd_currency", "expenseitemval": "mulbasedata:er_expenseitemedit"},
                         "er_m_deptamtfilter": {"org": "mulbasedata:bos_org", "currency": "basedata:bd_currency", "expenseitemval": "mulbasedata:er_expenseitemedit"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_currency": [{"id": 1, "number": "CNY", "name": "Renminbi"}]}
            """, "--parent", "er_m_deptamt", "--form", "er_m_deptamtfilter", "--type", "mobileform",
            "--plugin", DeptAmtFilterSettingPlugin.class.getName(), "--control", "expenseitemval=kd.bos.form.field.MulBasedataEdit",
            "--control", "save=kd.bos.form.control.MenuItem", "--value", "currency=1", "--f7", "expenseitemval", "--click", "save");
        assertTrue(out.contains("shown ListShowParameter{formId=bos_listf7,") && out.contains("filters=[isreimburseamountctl = 2]"), out);
        // The index comparison checks order: the currency value must appear in the parent's data
        // block ahead of the filter view's section.
        assertTrue(out.startsWith("view er_m_deptamt (FormView)\ndata {") && out.indexOf("\"currency\":{\"id\":1}") < out.indexOf("view er_m_deptamtfilter"), out);
    }
}
