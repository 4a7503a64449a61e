/*
 * Drives ProjectTypeSettingPlugin through JobRun.form, which runs the form on in-memory JSON
 * records plus command-line style arguments and returns printed output that the tests match as
 * text. Both tests open the setting form with pkIds naming the project types. They tick the
 * setrelate cell of one bill-type grid row and press the save toolbar item. Then they look for the
 * grid contents and for "changed er_projecttype" lines that hold the saved relbill rows.
 */
package kd.fi.er.formplugin.publicbiz.basedata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Project types and the bill types they may be used on: the ticked bill types are saved on every chosen project type. */
class ProjectTypeSettingPluginTest {

    @Test
    void tickedBillTypesAreSavedOnEachProjectType() {
        // pkIds=[901,902] passes both project types as form parameters. --select puts focus on
        // grid row 1, which is bill type 912, the second row. --value ticks setrelate on that same
        // row before bar_save runs.
        String out = JobRun.form("""
            {"_fields": {"er_projecttypesetting": {"erprojecttype": "mulbasedata:er_projecttype", "erprojecttyperelbill": "mulbasedata:er_billtype",
                           "billtypeentry.billtypenumber": "basedata:er_billtype", "billtypeentry.billtypename": "basedata:er_billtype"}},
             "er_billtype": [{"id": 911, "number": "er_prepaybill", "name": "Prepay", "enable": true},
                             {"id": 912, "number": "er_publicreimbursebill", "name": "Public reimbursement", "enable": true},
                             {"id": 913, "number": "er_old", "name": "Old", "enable": false}],
             "er_projecttype": [{"id": 901, "number": "PT1", "name": "Construction", "relbill": [{"fbasedataid": {"id": 911}}]},
                                {"id": 902, "number": "PT2", "name": "Consulting", "relbill": []}]}
            """, "--form", "er_projecttypesetting", "--type", "form", "--plugin", ProjectTypeSettingPlugin.class.getName(),
            "--param", "pkIds=[901,902]", "--select", "billtypeentry:1", "--value", "setrelate@1=true", "--item", "toolbarap:bar_save");
        // the grid lists the enabled bill types, the one already used ticked
        assertTrue(out.contains("\"billtypeentry\":[{\"seq\":1,\"billtypenumber\":{\"id\":911},\"billtypename\":{\"id\":911},\"setrelate\":true},"
            + "{\"seq\":2,\"billtypenumber\":{\"id\":912},"), out);
        // Bill type 913 has enable false, so the grid must not list it.
        assertFalse(out.contains("\"id\":913}"), out);
        assertTrue(out.contains("success 保存成功。"), out);
        // Project type 902 had no relbill rows, so the ticked 912 becomes its first one.
        assertTrue(out.contains("changed er_projecttype 902 {\"relbill\":[{\"fbasedataid\":{\"id\":912},"), out);
        // Project type 901 also gets 912, although only 911 was linked to it before.
        assertTrue(out.contains("changed er_projecttype 901 {\"relbill\":[{\"fbasedataid\":{\"id\":912},"), out);
        // [^\n]* keeps the match on 901's changed line, so 911 must still be present beside the
        // new 912 rather than being replaced.
        assertTrue(out.matches("(?s).*changed er_projecttype 901 \\{[^\\n]*\"fbasedataid\":\\{\"id\":911\\}.*"), out);
    }

    /**
     * Focus and tick differ here: row 0 has focus while row 1 is ticked.
     */
    @Test
    void theTickedRowCountsNotTheFocusedOne() {
        // The only project type is 902, which has no linked bills, so whatever it saves shows
        // which row the plugin read.
        String out = JobRun.form("""
            {"_fields": {"er_projecttypesetting": {"erprojecttype": "mulbasedata:er_projecttype", "erprojecttyperelbill": "mulbasedata:er_billtype",
                           "billtypeentry.billtypenumber": "basedata:er_billtype", "billtypeentry.billtypename": "basedata:er_billtype"}},
             "er_billtype": [{"id": 911, "number": "er_prepaybill", "name": "Prepay", "enable": true},
                             {"id": 912, "number": "er_publicreimbursebill", "name": "Public reimbursement", "enable": true}],
             "er_projecttype": [{"id": 902, "number": "PT2", "name": "Consulting", "relbill": []}]}
            """, "--form", "er_projecttypesetting", "--type", "form", "--plugin", ProjectTypeSettingPlugin.class.getName(),
            "--param", "pkIds=[902]", "--select", "billtypeentry:0", "--value", "setrelate@1=true", "--item", "toolbarap:bar_save");
        // 902 gets 912, the ticked row, and not 911, the focused one.
        assertTrue(out.contains("changed er_projecttype 902 {\"relbill\":[{\"fbasedataid\":{\"id\":912},"), out);
    }
}
