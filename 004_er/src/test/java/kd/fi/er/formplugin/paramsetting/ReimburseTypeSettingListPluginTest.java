/*
 * Runs the bill type settings list through JobRun.form, which takes the records JSON plus form
 * arguments and returns the log. A new operation while the root group is selected is cancelled
 * with a tip. The reimbursetype column shows the combo name for a set type, and nothing, without
 * failing, for a null one.
 */
package kd.fi.er.formplugin.paramsetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The bill type settings list, grouped by bill type: no new setting under the root ("全部"). */
class ReimburseTypeSettingListPluginTest {

    @Test
    void newUnderTheRootIsRefused() {
        String out = JobRun.form("""
            {"er_reimbursesetting_group": [{"id": 81, "number": "er_dailyreimbursebill"}],
             "er_reimbursesetting": [{"id": 71, "number": "S1", "group": {"id": 81}}]}
            """, "--form", "er_reimbursesetting", "--type", "list", "--plugin", ReimburseTypeSettingListPlugin.class.getName(), "--op", "new");
        // No group is selected, so the list stands on the root and the new operation is cancelled
        // right after the tip.
        assertTrue(out.contains("tip 请选择非”全部“的单据类型。\n  operation new cancelled"), out);
    }

    @Test
    void aRowWithoutTypeDoesNotBreakTheList() {
        String out = JobRun.form("""
            {"_fields": {"er_dailyreimbursebill": {"reimbursetype": "combo:1=Ordinary,2=Special"}},
             "er_reimbursesetting_group": [{"id": 81, "number": "er_dailyreimbursebill"}],
             "er_reimbursesetting": [{"id": 71, "number": "S1", "group": {"id": 81}, "reimbursetype": null, "bizitem": null},
                                     {"id": 72, "number": "S2", "group": {"id": 81}, "reimbursetype": "2", "bizitem": null}]}
            """, "--form", "er_reimbursesetting", "--type", "list", "--plugin", ReimburseTypeSettingListPlugin.class.getName(),
            "--column", "reimbursetype");
        // Row 71 has a null reimbursetype and is listed without a value. Row 72's code 2 is shown
        // as its combo name from the _fields definition.
        assertTrue(out.contains("row 71 ") && out.contains("row 72 {reimbursetype=Special}"), out);
    }
}
