/*
 * Edits accommodation standard 95 with TripStandardAccomdationEdit through JobRun. The _fields
 * block maps each field to its base-data kind and entity. That mapping makes reimburselevel and
 * outtripstdctrluser multi-valued, and points tripstandardtype at er_tripexpenseitem. The standard
 * starts with levels 921 and 922. Its one entry lists reimbursement settings 931 (level 921) and
 * 932 (level 922) as out-of-standard users.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Accommodation standards: removing a reimbursement level drops the out-of-standard users of that level; types are subsidy or lodging items. */
class TripStandardAccomdationEditTest {

    private static String edit(String... steps) {
        String[] args = {"--form", "er_tripstandard_acc", "--pk", "95", "--plugin", TripStandardAccomdationEdit.class.getName(),
            "--control", "tripstandardtype=kd.bos.form.field.BasedataEdit", "--control", "reimburselevel=kd.bos.form.field.MulBasedataEdit",
            "--control", "triparea=kd.bos.form.field.BasedataEdit", "--control", "outtripstdctrluser=kd.bos.form.field.MulBasedataEdit"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        // Both settings have audit status C, so each user's level is fixed by the reimburselevel
        // reference of its setting.
        return JobRun.form("""
            {"_fields": {"er_tripstandard_acc": {"reimburselevel": "mulbasedata:er_reimburselevel", "triparea": "basedata:er_triparea",
               "entryentity.tripstandardtype": "basedata:er_tripexpenseitem", "entryentity.outtripstdctrluser": "mulbasedata:er_reimbursesetting"}},
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "er_reimburselevel": [{"id": 921, "number": "L1", "name": "Level 1"}, {"id": 922, "number": "L2", "name": "Level 2"}],
             "er_reimbursesetting": [{"id": 931, "number": "RS1", "reimburselevel": {"id": 921}, "auditstatus": "C"},
                                     {"id": 932, "number": "RS2", "reimburselevel": {"id": 922}, "auditstatus": "C"}],
             "er_tripstandard_acc": [{"id": 95, "number": "ACC1", "createorg": {"id": 100000},
               "reimburselevel": [{"fbasedataid": {"id": 921}}, {"fbasedataid": {"id": 922}}],
               "entryentity": [{"outtripstdctrluser": [{"fbasedataid": {"id": 931}}, {"fbasedataid": {"id": 932}}]}]}]}
            """, all);
    }

    @Test
    void removedLevelTakesItsUsersAlong() {
        // Narrowing the levels to 921 drops user 932, whose setting points at level 922, and keeps
        // user 931.
        String out = edit("--value", "reimburselevel=[921]");
        assertTrue(out.contains("\"reimburselevel\":[{\"fbasedataid\":{\"id\":921}}],\"entryentity\":[{\"seq\":1,"
            + "\"outtripstdctrluser\":[{\"fbasedataid\":{\"id\":931}}],"), out);
        // adding a level removes nobody
        assertTrue(edit("--value", "reimburselevel=[921,922]").contains("\"outtripstdctrluser\":[{\"fbasedataid\":{\"id\":931}},{\"fbasedataid\":{\"id\":932}}]"));
    }

    @Test
    void standardTypeIsASubsidyOrLodgingItem() {
        // The standard-type F7 lists only expense items with attribute 1 or 5.
        assertTrue(edit("--f7", "tripstandardtype@0").contains("billFormId=er_tripexpenseitem, filters=[attribute in [1, 5]]"));
    }
}
