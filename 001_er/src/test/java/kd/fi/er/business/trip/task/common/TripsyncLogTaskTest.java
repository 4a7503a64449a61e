/*
 * Tests the task that alerts users about failed syncs from the last day. The trip_log_error_msg
 * setting names users by number, and the alert goes out on channels that are enabled and have a
 * template for the log entity. The failure time is set relative to now, so the one-day window is
 * checked on both sides.
 */
package kd.fi.er.business.trip.task.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** A failed sync in the last day alerts the users named in the setting, on the channels that have a template. */
class TripsyncLogTaskTest {

    private static String run(Path dir, Date failedAt) throws Exception {
        // The pattern matches the synctime text format used by the log records.
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(failedAt);
        // The setting lists u1001 and u9, but only u1001 exists, so the alert is expected for user
        // id 1001 alone.
        return TripRun.run(dir, """
            {"er_tripsync_setting": [{"id": 1, "number": "trip_log_error_msg", "value": "u1001,u9"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}, {"id": 1002, "number": "u1002", "name": "Han Mei"}],
             "msg_channel": [{"id": 5, "number": "yunzhijia", "enable": true}],
             "msg_template": [{"id": 7, "number": "T1", "type": "message", "channel": "yunzhijia", "scene": "er_tripsync_log_yzj", "entity": "er_tripsync_log"}],
             "er_tripsync_log": [{"id": 11, "server": "XIECHENG", "status": "B", "synctime": "%s"}]}
            """.formatted(at), null, "task", "--plugin", TripsyncLogTask.class.getName());
    }

    @Test
    void alertsTheNamedUsersOfARecentFailure(@TempDir Path dir) throws Exception {
        // Two hours back lies inside the last day.
        String out = run(dir, new Date(System.currentTimeMillis() - 2 * 3600_000L));
        assertTrue(out.contains("message to [1001] [yunzhijia] 商旅集成日志异常信息"), out);
    }

    @Test
    void staysQuietAboutOlderFailures(@TempDir Path dir) throws Exception {
        // Three days back lies outside the last day, so no alert is sent.
        String out = run(dir, new Date(System.currentTimeMillis() - 3 * 24 * 3600_000L));
        assertFalse(out.contains("message to"), out);
    }
}
