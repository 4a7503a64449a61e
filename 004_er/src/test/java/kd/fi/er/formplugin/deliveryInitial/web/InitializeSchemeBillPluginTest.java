/*
 * Tests for the implementation scheme bill plug-in with a limit of eight task groups. groups
 * builds the entry rows of a stored scheme, and open seeds three schemes: 831 with eight groups,
 * 832 with ten and 833 with two. It then opens one of them with the given steps. "addgroup" is
 * mapped to a new-entry operation so the plug-in can cancel it.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Implementation schemes: at most eight task groups, each group once. */
class InitializeSchemeBillPluginTest {

    /**
     * Row i points at group 810 + i. For example, groups(2) gives 811 and 812, and groups(10) runs
     * up to 820.
     */
    private static String groups(int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // A comma goes before each row except the first, so the result can be pasted straight
            // into a JSON array.
            s.append(i > 1 ? ", " : "").append("{\"initgroup\": {\"id\": ").append(810 + i).append(", \"_entity\": \"er_initgroup\"}}");
        }
        return s.toString();
    }

    private static String open(String pk, String... steps) {
        String[] args = {"--form", "er_initialscheme", "--pk", pk, "--plugin", InitializeSchemeBillPlugin.class.getName(),
            "--control", "initgroup=kd.bos.form.field.BasedataEdit", "--control", "initconfig=kd.bos.form.field.BasedataEdit",
            "--optype", "addgroup=newentry"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("{\"er_initialscheme\": [{\"id\": 831, \"number\": \"SCH1\", \"name\": \"Scheme\", \"entryentity\": [" + groups(8) + "]},"
            + " {\"id\": 832, \"number\": \"SCH2\", \"name\": \"Big\", \"entryentity\": [" + groups(10) + "]},"
            + " {\"id\": 833, \"number\": \"SCH3\", \"name\": \"Small\", \"entryentity\": [" + groups(2) + "]}]}", all);
    }

    @Test
    void atMostEightGroups() {
        // Scheme 831 already has eight groups, so adding a ninth shows the limit tip and the
        // operation is cancelled. Scheme 833 with two groups can still add one.
        String full = open("831", "--op", "addgroup");
        assertTrue(full.contains("tip 任务分类不允许超过8条。\n  operation addgroup cancelled"), full);
        assertTrue(open("833", "--op", "addgroup").contains("operation addgroup success"));
        // a scheme stored with ten groups keeps the first eight
        String big = open("832");
        assertTrue(big.contains("tip 任务分类不允许超过8条。"), big);
        // The tenth and ninth rows are cut away, so seq 8 is the last row left.
        assertTrue(big.contains("\"seq\":8,"), big);
        assertFalse(big.contains("\"seq\":9,"), big);
    }

    @Test
    void aGroupIsPickedOnce() {
        // Opening the group F7 on row 0 of scheme 833 excludes the groups the scheme already holds
        // (811 and 812), so each group can be picked only once.
        String out = open("833", "--f7", "initgroup@0");
        assertTrue(out.contains("shown ListShowParameter{formId=bos_listf7, status=ADDNEW, billFormId=er_initgroup, filters=[id not in [811, 812]]"), out);
    }
}
