/*
 * Edits air vehicle standard 81 with TripStandardVehicleEdit through JobRun, with the saved cabin
 * code string passed in. The record starts with the four cabin checkboxes air-1 to air-4 all
 * unticked and an empty cabinstr. The first test ticks a cabin and saves; the second test checks
 * that the boxes are restored on open and that a save with no cabin is refused.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Vehicle standards: a cabin allows every lower cabin too; the chosen cabins are saved as codes and names. */
class TripStandardVehicleEditTest {

    private static String edit(String cabin, String... steps) {
        String[] args = {"--form", "er_tripstandard_vehicle", "--pk", "81", "--plugin", TripStandardVehicleEdit.class.getName(),
            "--control", "reimburselevel=kd.bos.form.field.BasedataEdit"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("""
            {"er_tripstandard_vehicle": [{"id": 81, "number": "V1", "standardtype": "air", "cabin": "%s", "cabinstr": "",
              "air-1": false, "air-2": false, "air-3": false, "air-4": false}]}
            """.formatted(cabin), all);
    }

    @Test
    void cabinBringsTheLowerOnesAndIsSaved() {
        // Ticking air-2 also ticks air-3 and air-4, and the save writes codes 2,3,4 and their
        // three names into cabin and cabinstr.
        String out = edit("", "--value", "air-2=true", "--op", "save");
        // The plane panel is shown for this air standard.
        assertTrue(out.contains("visible {\"flex_plane\":true}"), out);
        assertTrue(out.contains("changed er_tripstandard_vehicle 81 {\"cabin\":\"2,3,4\",\"cabinstr\":\"公务舱,超级经济舱,经济舱\","
            + "\"air-2\":true,\"air-3\":true,\"air-4\":true"), out);
    }

    @Test
    void savedCabinsAreTickedAgainAndOneIsNeeded() {
        String out = edit("1,3");
        // Opening with codes 1,3 ticks air-1 and air-3 from the saved string, and cabinstr stays
        // empty because nothing was saved.
        assertTrue(out.contains("\"cabin\":\"1,3\",\"cabinstr\":\"\",\"air-1\":true,"), out);
        assertTrue(out.contains("\"air-3\":true"), out);
        String none = edit("", "--op", "save");
        // With no cabin ticked, the save stops with a message asking for a cabin and is cancelled.
        assertTrue(none.contains("message 请选择舱位"), none);
        assertTrue(none.contains("operation save cancelled"), none);
    }
}
