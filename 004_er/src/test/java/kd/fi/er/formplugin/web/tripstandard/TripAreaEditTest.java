/*
 * Edits trip area 91 with TripAreaEdit through JobRun and checks both its saved city list and its
 * month/day date rows. The area has three city rows, with the middle one empty. It has one date
 * row, from month 3 day 1 to month 5 day 31. Each test appends its value changes or operation to
 * the fixed arguments, which include the two city controls.
 */
package kd.fi.er.formplugin.web.tripstandard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** Trip areas: the saved area lists its cities; the date rows keep real month ends. */
class TripAreaEditTest {

    private static String edit(String... steps) {
        String[] args = {"--form", "er_triparea", "--pk", "91", "--plugin", TripAreaEdit.class.getName(),
            "--control", "cityf7=kd.bos.form.field.MulBasedataEdit", "--control", "city=kd.bos.form.field.BasedataEdit"};
        String[] all = java.util.Arrays.copyOf(args, args.length + steps.length);
        System.arraycopy(steps, 0, all, args.length, steps.length);
        return JobRun.form("""
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bd_admindivision": [{"id": 701, "number": "BJ", "name": {"zh_CN": "北京"}, "iscity": "1"},
                                  {"id": 702, "number": "SH", "name": {"zh_CN": "上海"}, "iscity": "1"}],
             "er_triparea": [{"id": 91, "number": "A1", "name": "Tier 1", "createorg": {"id": 100000}, "citystr": "",
               "entryentity": [{"city": {"id": 701}}, {"city": null}, {"city": {"id": 702}}],
               "dateentry": [{"startmonth": "3", "startday": "1", "endmonth": "5", "endday": "31"}]}]}
            """, all);
    }

    @Test
    void savedAreaListsItsCities() {
        String out = edit("--op", "save");
        // On save, the city names are joined with 、 into citystr in row order, giving 北京 then 上海.
        assertTrue(out.contains("changed er_triparea 91 {\"citystr\":\"北京、上海\",\"entryentity\":[{\"seq\":1,\"city\":{\"id\":701},"), out);
        assertTrue(out.contains("{\"seq\":3,\"city\":{\"id\":702},"), out);
        // The empty middle row is dropped, while the third row still reports seq 3.
        assertTrue(!out.contains("\"seq\":2,"), out);
    }

    @Test
    void endMonthTakesItsLastDayAndBadDaysRevert() {
        // Changing the end month from 5 to 4 moves the end day to that month's last day, 30.
        String out = edit("--value", "endmonth@0=\"4\"");
        assertTrue(out.contains("\"endmonth\":\"4\",\"endday\":\"30\""), out);
        // Day 31 does not exist in month 4, so that value is rejected and the end day stays 30.
        String bad = edit("--value", "endmonth@0=\"4\"", "--value", "endday@0=\"31\"");
        assertTrue(bad.contains("\"endmonth\":\"4\",\"endday\":\"30\""), bad);
        // the 31st does not exist in June: the start day goes back to the 1st
        String june = edit("--value", "startday@0=\"31\"", "--value", "startmonth@0=\"6\"");
        assertTrue(june.contains("\"startmonth\":\"6\",\"startday\":\"1\""), june);
    }

    @Test
    void anEndMonthBeforeTheStartLeavesTheEndEmpty() {
        // End month 1 lies before start month 3, so the end fields are left empty and only the
        // start month and day remain in the row.
        String out = edit("--value", "endmonth@0=\"1\"");
        assertTrue(out.contains("\"dateentry\":[{\"seq\":1,\"startmonth\":\"3\",\"startday\":\"1\",\"id\""), out);
    }
}
