/*
 * Calls UserHelper.getUserInfosByTimeNew through TripRun's call command with the arguments 1 and
 * 50, a time, and a map holding deleteflag and userList. It then checks the printed result.
 */
package kd.fi.er.business.trip.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The newer user query reads changed users, or with deleteflag the users that are gone, for the trip sync. */
class UserHelperTest {

    @Test
    void reportsADeletedUserFromItsHistory(@TempDir Path dir) throws Exception {
        // User 1001 exists in bos_user. User 1002 appears only in bos_user_history, as row 9002.
        // Both ids are in userList, and deleteflag is true.
        String out = TripRun.run(dir, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "modifytime": "2024-03-01",
                           "usertypes": [{"fbasedataid": {"id": 1, "_entity": "bos_usertype"}}], "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "bos_user_history": [{"id": 9002, "user": 1002, "number": "u1002", "name": "Han Mei", "modifytime": "2024-03-02",
                           "usertypes": [{"fbasedataid": {"id": 1, "_entity": "bos_usertype"}}], "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}]}
            """, null, "call", "--method", UserHelper.class.getName() + ".getUserInfosByTimeNew",
            "--args", "[1, 50, \"2024-01-01\", {\"deleteflag\": true, \"userList\": [1001, 1002]}]");
        // The result must list u1002 under its user id 1002, not the history row id 9002, and flag
        // it deleteflag true. It must leave out u1001, which still exists.
        assertTrue(out.contains("result [{") && out.contains("\"number\":\"u1002\"") && out.contains("\"id\":1002")
            && out.contains("\"deleteflag\":true") && !out.contains("u1001"), out);
    }
}
