/*
 * Runs the user push task through TripRun, with users synced by organisation (syncusertype "2").
 * For each organisation in the supplier's sync entries, the query plugin value selects users whose
 * department matches it, and those users are pushed in a POST. Afterwards the supplier record is
 * saved with new sync times. An organisation whose push got a code other than 200 keeps its old
 * sync time.
 */
package kd.fi.er.business.trip.task.gaode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** Synced by organisation: each organisation's users are pushed; an organisation whose push failed keeps its last sync time. */
class GtripUserTaskTest {

    /**
     * code is the reply code of every push, so one fixture covers success (200) and failure (500).
     */
    private static String run(Path dir, String code) throws Exception {
        return TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "GAODE", "name": "Gaode", "enable": "1", "syncusertype": "2",
                              "entryentity": [{"org": {"id": 100000}, "lastsyncstamp": "2024-01-01"}, {"org": {"id": 100001}, "lastsyncstamp": "2024-01-01"}]}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Sales"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "phone": "13800000001", "entryentity": [{"dpt": {"id": 100000}}]}],
             "er_trip_fieldmapping": [
               {"id": 300, "number": "G_SyncUser_ByOrg", "name": "Gaode users of an org", "enable": "1", "synctype": "1",
                "server": {"id": 1}, "function": {"id": "bos_user", "_entity": "bos_entityobject", "number": "bos_user", "name": "user"},
                "classforname": "kd.fi.er.business.trip.v2.server.gtrip.GtripSyncUserByOrgInvoke#execute", "method": "POST", "url": "${server}/gaode/user/upsert",
                "queryentry": [{"querystatus": "1", "queryfield": "entryentity.dpt.id", "querycondition": "=",
                                "querypluginvalue": "kd.fi.er.business.trip.v2.plugin.ParamsPlugin#getValueByParams"}],
                "fieldmapentry": [
                  {"mapstatus": "1", "maptargetfield": "employeeId", "mapprimarykey": true, "maptype": "1", "mapsourcefield": "number"},
                  {"mapstatus": "1", "maptargetfield": "mobile", "mapprimarykey": false, "maptype": "1", "mapsourcefield": "phone"},
                  {"mapstatus": "1", "maptargetfield": "sign", "mapprimarykey": false, "maptype": "2", "mapdesign": "key1"}],
                "ignoreexentry": [{"exstatus": "1", "exfield": "code", "exnumber": "200"}]}]}
            """, """
            {"POST /gaode/user/upsert": {"body": {"code": "%s"}}}
            """.formatted(code), "task", "--plugin", GtripUserTask.class.getName());
    }

    @Test
    void pushesTheUsersOfEachOrganisation(@TempDir Path dir) throws Exception {
        String out = run(dir, "200");
        // The body starts with mobile and sign.
        assertTrue(out.contains("server got: POST /gaode/user/upsert mobile=13800000001&sign="), out);
        // employeeId, the primary-key field, comes after an "&", so it is not the first field of
        // the body.
        assertTrue(out.contains("&employeeId=u1001"), out);
        // With code 200, neither sync entry may keep the old 2024-01-01 stamp after the supplier
        // record changes.
        assertFalse(out.substring(out.indexOf("changed er_biz_info 1 ")).contains("2024-01-01"), out);
    }

    @Test
    void keepsTheSyncTimeOfAFailedOrganisation(@TempDir Path dir) throws Exception {
        String info = run(dir, "500");
        info = info.substring(info.indexOf("changed er_biz_info 1 "));
        // Head office, whose only user's push got 500, keeps 2024-01-01.
        assertTrue(info.contains("{\"seq\":1,\"org\":{\"id\":100000},\"lastsyncstamp\":\"2024-01-01\""), info);
        // Sales has no users, so no push fails for it and its stamp still moves on.
        assertFalse(info.contains("{\"seq\":2,\"org\":{\"id\":100001},\"lastsyncstamp\":\"2024-01-01\""), info);
    }
}
