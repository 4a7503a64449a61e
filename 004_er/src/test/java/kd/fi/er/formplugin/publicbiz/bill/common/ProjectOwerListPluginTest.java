/*
 * Checks ProjectOwerListPlugin from the contract bill list. change selects bills, presses the
 * changedprojectower toolbar item and may answer the user picker through --return. The tests then
 * read the tip, shown and changed lines. Bill 7 starts with stakeholder 1002; bill 8 has none.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Changing the stakeholders of one bill from its list: the users picked replace the old ones. */
class ProjectOwerListPluginTest {

    /**
     * pks is the --select value, one id or a comma list. picked holds extra arguments, usually
     * --return with the picker's answer.
     */
    private static String change(String pks, String... picked) {
        // The optype maps changedprojectower to donothing, so the button runs only the plugin's
        // own handling.
        String[] args = {"--form", "er_contractbill", "--type", "list", "--plugin", ProjectOwerListPlugin.class.getName(),
            "--optype", "changedprojectower=donothing", "--select", pks, "--item", "toolbarap:changedprojectower:changedprojectower"};
        // Grows the array to hold picked after the fixed arguments.
        String[] all = java.util.Arrays.copyOf(args, args.length + picked.length);
        System.arraycopy(picked, 0, all, args.length, picked.length);
        return JobRun.form("""
            {"bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"},
                          {"id": 1003, "number": "u1003", "name": "Wang Wu"}],
             "er_contractbill": [{"id": 7, "billno": "CT-7", "billstatus": "E", "projectower": [{"fbasedataid": {"id": 1002}}]},
                                 {"id": 8, "billno": "CT-8", "billstatus": "E", "projectower": []}]}
            """, all);
    }

    @Test
    void pickedUsersReplaceTheStakeholders() {
        String out = change("7", "--return", "[1001,1003]");
        // The user picker opens on bos_user with a caption.
        assertTrue(out.contains("shown ListShowParameter{formId=bos_listf7, status=ADDNEW, billFormId=bos_user, customParams={}, caption=变更干系人}"), out);
        // The picked users 1001 and 1003 are written as the new stakeholder rows, in pick order.
        assertTrue(out.contains("changed er_contractbill 7 {\"projectower\":[{\"fbasedataid\":1001,"), out);
        assertTrue(out.contains("{\"fbasedataid\":1003,"), out);
        // The old stakeholder 1002 no longer appears anywhere, so the pick replaced it rather than
        // adding to it.
        assertFalse(out.contains("1002"), out);
    }

    @Test
    void oneBillAtATimeAndNoPickKeepsThem() {
        // Two selected bills give a tip and no change.
        assertTrue(change("7,8").contains("tip 请选择一行数据进行变更干系人操作。"));
        // An empty pick changes no bill.
        assertFalse(change("7", "--return", "[]").contains("changed er_contractbill"));
    }
}
