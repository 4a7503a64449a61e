/*
 * Tests the task that deletes sync log records older than the keep_log_days setting, run through
 * TripRun's task command with two logs, one long past and one far in the future. With the setting
 * at 30 only the past one is deleted; without the setting the task still finishes and deletes
 * nothing.
 */
package kd.fi.er.business.trip.task.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Sync logs older than the kept days are purged; with no kept days set, none is. */
class TripsyncLogDeleteTaskTest {

    private static final String LOGS = """
        "er_tripsync_log": [{"id": 11, "server": "XIECHENG", "status": "B", "synctime": "2020-01-01 10:00"},
                            {"id": 12, "server": "XIECHENG", "status": "B", "synctime": "2999-01-01 10:00"}]
        """;

    @Test
    void deletesLogsOlderThanTheKeptDays(@TempDir Path dir) throws Exception {
        String out = TripRun.run(dir, "{\"er_tripsync_setting\": [{\"id\": 1, \"number\": \"keep_log_days\", \"value\": \"30\"}]," + LOGS + "}",
            null, "task", "--plugin", TripsyncLogDeleteTask.class.getName());
        assertTrue(out.contains("deleted er_tripsync_log 11"), out);
        assertFalse(out.contains("deleted er_tripsync_log 12"), out);
    }

    @Test
    void keepsEveryLogWhenNoDaysAreSet(@TempDir Path dir) throws Exception {
        String out = TripRun.run(dir, "{" + LOGS + "}", null, "task", "--plugin", TripsyncLogDeleteTask.class.getName());
        // task done shows the task ran to its end, so the absence of deletes is not a failure.
        assertTrue(out.contains("task done"), out);
        assertFalse(out.contains("deleted"), out);
    }
}
