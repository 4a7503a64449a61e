/*
 * Drives the trip request list plugin through JobRun against three fixed bills and checks the
 * printed run log. Bill 51 has status E and no change, bill 52 has status A and a change, and bill
 * 53 has status B and a change. The list helper selects rows by primary key and then appends the
 * test's steps. One test confirms the change prompt and checks that the bill opens for editing;
 * the other test goes through the revoke rules one rejection at a time.
 */
package kd.fi.er.formplugin.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The trip request list: changing a trip asks first and then opens the bill; revoking a change is checked. */
class TripReqBillListTest {

    /**
     * The fixed arguments come first and the caller's steps are appended after them, so every run
     * shares the same form, plugin, list control and selection.
     */
    private static String list(String pks, String... steps) {
        String[] args = {"--form", "er_tripreqbill", "--type", "list", "--plugin", TripReqBillList.class.getName(),
            "--control", "billlistap=kd.bos.list.BillList", "--select", pks};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("""
            {"er_tripreqbill": [{"id": 51, "billno": "TR-51", "billstatus": "E", "ischange": false},
                                {"id": 52, "billno": "TR-52", "billstatus": "A", "ischange": true},
                                {"id": 53, "billno": "TR-53", "billstatus": "B", "ischange": true}]}
            """, all);
    }

    @Test
    void confirmedChangeOpensTheBillForEditing() {
        String out = list("51", "--item", "toolbarap:bar_change:tripchange", "--confirm", "Yes");
        assertTrue(out.contains("confirm 行程变更后，数据无法恢复到原行程。是否确认变更？ [tripchange]"), out);
        assertTrue(out.contains("operation tripchange success pks=[51]"), out);
        // The bill opens in the add-new page status with an editable bill status, keyed to the
        // selected pk 51.
        assertTrue(out.contains("shown BillShowParameter{formId=er_tripreqbill, status=ADDNEW, billStatus=EDIT, pkId=51,"), out);
    }

    @Test
    void onlyAChangedDraftIsRevoked() {
        // Bill 51 was never changed, so the revoke is refused before its status is looked at.
        assertTrue(list("51", "--item", "toolbarap:bar_revoke:triprevoke").contains("tip 不满足操作条件：只有进行过变更的单据才允许撤销变更。"));
        assertTrue(list("53", "--item", "toolbarap:bar_revoke:triprevoke").contains("tip 不满足操作条件：只有“暂存”或“审核不通过”的单据才允许撤销变更。"));
        // Selecting two bills is refused as a batch operation, even though 52 alone would pass.
        assertTrue(list("52,53", "--item", "toolbarap:bar_revoke:triprevoke").contains("tip 不支持多条记录批量操作，请确认只选择一条记录。"));
        assertTrue(list("52", "--item", "toolbarap:bar_revoke:triprevoke").contains("confirm 撤销变更会将数据恢复到原行程，此过程不可逆，是否确认撤销？ [triprevoke]"));
    }
}
