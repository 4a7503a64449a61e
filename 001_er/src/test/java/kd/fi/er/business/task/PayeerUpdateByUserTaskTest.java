/*
 * Runs PayeerUpdateByUserTask through Runner.run in task mode and checks that payee names follow
 * changed user names. USERS holds three users, two change rows and three payees. Each test appends
 * its own er_stdconfig row or none before the run helper wraps the text in braces.
 */
package kd.fi.er.business.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The schedule task that copies changed user names to the payees, run as the runner's task does. */
class PayeerUpdateByUserTaskTest {

    /**
     * The members are listed without braces, so run can wrap them and a test can append a
     * comma-led member.
     */
    private static final String USERS = """
        "bos_user": [{"id": 1001, "name": "Li Lei (new)"}, {"id": 1002, "name": "Han Meimei"}, {"id": 1003, "name": "Wang Wu"}],
        "bos_userchange": [{"id": 61, "user": {"id": 1001}, "changetime": "2024-03-02 09:00:00"},
                           {"id": 62, "user": {"id": 1002}, "changetime": "2024-02-20 09:00:00"}],
        "er_payeer": [{"id": 71, "payer": {"id": 1001}, "outpayer": "Li Lei"},
                      {"id": 72, "payer": {"id": 1002}, "outpayer": "Han M."},
                      {"id": 73, "payer": {"id": 1003}, "outpayer": "W. Wu"}]
        """;

    private static String run(Path dir, String records) throws Exception {
        Path file = dir.resolve("records.json");
        Files.writeString(file, "{" + records + "}");
        return Runner.run("task", "--records", file.toString(), "--plugin", PayeerUpdateByUserTask.class.getName());
    }

    @Test
    void onlyUsersChangedSinceTheLastRunAreCopied(@TempDir Path dir) throws Exception {
        // The last-run updateTime lies between the two change times, so only user 1001's later
        // change is copied, to payee 71.
        String out = run(dir, USERS + """
            , "er_stdconfig": [{"id": 41, "key": "updateTime", "value": "2024-03-01 00:00:00", "desc": "记录定时任务最新执行时间"}]
            """);
        assertTrue(out.contains("changed er_payeer 71 {\"outpayer\":\"Li Lei (new)\"}"), out);
        assertFalse(out.contains("changed er_payeer 72") || out.contains("changed er_payeer 73"), out);
        // The updateTime row's value is rewritten with this run's time.
        assertTrue(out.contains("changed er_stdconfig 41 {\"value\":\""), out);
    }

    @Test
    void aFirstRunReadsEveryChangeAndRecordsItsTime(@TempDir Path dir) throws Exception {
        // Without an updateTime row every change counts, so payees 71 and 72 take the new names.
        // Payee 73, whose user has no change row, is left alone, and a new updateTime row is
        // added.
        String out = run(dir, USERS);
        assertTrue(out.contains("changed er_payeer 71 {\"outpayer\":\"Li Lei (new)\"}"), out);
        assertTrue(out.contains("changed er_payeer 72 {\"outpayer\":\"Han Meimei\"}"), out);
        assertFalse(out.contains("changed er_payeer 73"), out);
        assertTrue(out.lines().anyMatch(l -> l.startsWith("added er_stdconfig ") && l.contains("\"key\":\"updateTime\"")), out);
    }
}
