/*
 * Calls each skill's pullData through Runner.run in call mode and checks the named figures in the
 * output. The records' create times are placed relative to today. The pull helper swaps the THIS
 * and LAST placeholders for a day in the current and the previous month before writing the file,
 * so the monthly counts hold on whatever day the tests run. The context JSON is passed as the
 * single argument of pullData and names the skill and a time range.
 */
package kd.fi.er.business.fatvs.skilldata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The assistant's skill data, called as the runner's call kind does; the monthly figures count this and last month. */
class SkillDataTest {

    /**
     * Days 5 and 10 exist in every month, so withDayOfMonth cannot fail; minusMonths moves to the
     * previous month before the day is set.
     */
    private static final String THIS_MONTH = LocalDate.now().withDayOfMonth(5).toString();
    private static final String LAST_MONTH = LocalDate.now().minusMonths(1).withDayOfMonth(10).toString();

    private static String pull(Path dir, Class<?> skill, String records, String context) throws Exception {
        Path file = dir.resolve("records.json");
        // Replaces every occurrence of the two placeholders in the whole records text, not only
        // inside fcreatetime values.
        Files.writeString(file, records.replace("THIS", THIS_MONTH).replace("LAST", LAST_MONTH));
        return Runner.run("call", "--records", file.toString(), "--method", skill.getName() + ".pullData", "--args", "[" + context + "]");
    }

    @Test
    void autoMatchedReimbursementsByMonthAndTheirShare(@TempDir Path dir) throws Exception {
        // Only fautomapinvoice 1 rows count, across three tables. Last month has fid 3, giving
        // syznbxzs 1. This month has fid 1 and 5, giving byznbxzs 2 out of four bills created this
        // month, which is the 50.00% share. totalCount 3 counts all three matched bills.
        String out = pull(dir, AutoInvoiceSkill.class, """
            {"t_er_dailyreimbursebill": [{"fid": 1, "fcreatetime": "THIS", "fautomapinvoice": "1"},
                                         {"fid": 2, "fcreatetime": "THIS", "fautomapinvoice": "0"},
                                         {"fid": 3, "fcreatetime": "LAST", "fautomapinvoice": "1"}],
             "t_er_pubreimbill": [{"fid": 4, "fcreatetime": "THIS", "fautomapinvoice": "0"}],
             "t_er_reimbursebill": [{"fid": 5, "fcreatetime": "THIS", "fautomapinvoice": "1"}]}
            """, "{\"skillNum\": \"znfpbx\", \"startTime\": \"2000-01-01\", \"endTime\": \"2999-01-01\"}");
        assertTrue(out.contains("\"number\":\"syznbxzs\",\"value\":\"1\""), out);
        assertTrue(out.contains("\"number\":\"byznbxzs\",\"value\":\"2\""), out);
        assertTrue(out.contains("\"number\":\"byznbxzb\",\"value\":\"50.00%\""), out);
        assertTrue(out.contains("\"totalCount\":3"), out);
    }

    @Test
    void billsCreatedOnTheLastDayOfAMonthCountInThatMonth(@TempDir Path dir) throws Exception {
        // The first day of this month minus one day is the last day of last month; the 18:30 time
        // checks that a bill created late that day still counts as last month's.
        String lastDay = LocalDate.now().withDayOfMonth(1).minusDays(1) + " 18:30";
        String out = pull(dir, AutoInvoiceSkill.class,
            "{\"t_er_dailyreimbursebill\": [{\"fid\": 1, \"fcreatetime\": \"" + lastDay + "\", \"fautomapinvoice\": \"1\"}]}",
            "{\"skillNum\": \"znfpbx\", \"startTime\": \"2000-01-01\", \"endTime\": \"2999-01-01\"}");
        assertTrue(out.contains("\"number\":\"syznbxzs\",\"value\":\"1\""), out);
    }

    @Test
    void voiceTripRequestsByMonthAndTheirShare(@TempDir Path dir) throws Exception {
        // Only forigin 3 rows count. fid 7 last month and fid 6 this month give 1 each, and fid 6
        // is one of the two bills this month, giving 50.00%. clsjzl 1 matches the one
        // er_tripreqbill row created between startTime and endTime.
        String out = pull(dir, IndexAccessApi.class, """
            {"t_er_reqbill": [{"fid": 6, "fcreatetime": "THIS", "forigin": "3"}, {"fid": 7, "fcreatetime": "LAST", "forigin": "3"},
                              {"fid": 8, "fcreatetime": "THIS", "forigin": "1"}],
             "er_tripreqbill": [{"id": 6, "origin": "3", "createtime": "2024-03-05"}, {"id": 7, "origin": "3", "createtime": "2024-04-05"}]}
            """, "{\"skillNum\": \"znyyccsq\", \"startTime\": \"2024-03-01\", \"endTime\": \"2024-03-31\"}");
        assertTrue(out.contains("\"number\":\"syyyccsqzs\",\"value\":\"1\""), out);
        assertTrue(out.contains("\"number\":\"dyyyccsqzs\",\"value\":\"1\""), out);
        assertTrue(out.contains("\"number\":\"dyyyccsqbl\",\"value\":\"50.00%\""), out);
        assertTrue(out.contains("\"number\":\"clsjzl\",\"value\":\"1\""), out);
    }

    @Test
    void withNoBillThisMonthTheShareIsLeftOut(@TempDir Path dir) throws Exception {
        // No bill is created this month, so the share has nothing to divide by. dyyyfybxbl is left
        // out, while both counts still appear and the current one is 0.
        String out = pull(dir, IndexAccessApi.class, "{\"t_er_dailyreimbursebill\": [{\"fid\": 3, \"fcreatetime\": \"LAST\", \"forigin\": \"3\"}]}",
            "{\"skillNum\": \"znyyfybx\", \"startTime\": \"2024-03-01\", \"endTime\": \"2024-03-31\"}");
        assertTrue(out.contains("\"number\":\"syyyfybxzs\",\"value\":\"1\"") && out.contains("\"number\":\"dyyyfybxzs\",\"value\":\"0\""), out);
        assertFalse(out.contains("dyyyfybxbl"), out);
    }
}
