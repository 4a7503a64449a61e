/*
 * Runs the organisation push task through TripRun and checks the request body and the sync log.
 * The field mapping's query picks the organisation structure rows with view.id 1. Each selected
 * row is sent as a form-encoded POST built from the mapped fields. A reply whose code is 200 is
 * logged with status "A" under the mapping's number.
 */
package kd.fi.er.business.trip.task.gaode;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The organisations that the field mapping selects are pushed, signed, to the supplier and logged. */
class GtripOrgTaskTest {

    @Test
    void pushesTheMappedOrganisations(@TempDir Path dir) throws Exception {
        // Only structure row 200 has view 1, so Head office is pushed and Sales is not.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "GAODE", "name": "Gaode", "enable": "1"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100001, "number": "1001", "name": "Sales"}],
             "bos_org_structure": [{"id": 200, "org": {"id": 100000}, "view": {"id": 1, "_entity": "bos_org_viewschema"}},
                                   {"id": 201, "org": {"id": 100001}, "view": {"id": 2, "_entity": "bos_org_viewschema"}}],
             "er_trip_fieldmapping": [
               {"id": 300, "number": "G_SyncOrg_New", "name": "Gaode org", "enable": "1", "synctype": "1",
                "server": {"id": 1}, "function": {"id": "bos_org_structure", "_entity": "bos_entityobject", "number": "bos_org_structure", "name": "org"},
                "classforname": "kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke#execute", "method": "POST", "url": "${server}/gaode/org/create",
                "queryentry": [{"querystatus": "1", "queryfield": "view.id", "querycondition": "=", "queryvalue": "1"}],
                "fieldmapentry": [
                  {"mapstatus": "1", "maptargetfield": "departmentId", "mapprimarykey": true, "maptype": "1", "mapsourcefield": "org.id"},
                  {"mapstatus": "1", "maptargetfield": "departmentName", "mapprimarykey": false, "maptype": "1", "mapsourcefield": "org.name"},
                  {"mapstatus": "1", "maptargetfield": "sign", "mapprimarykey": false, "maptype": "2", "mapdesign": "key1"}],
                "ignoreexentry": [{"exstatus": "1", "exfield": "code", "exnumber": "200"}]}]}
            """, """
            {"POST /gaode/org/create": {"body": {"code": "200", "message": "ok"}}}
            """, "task", "--plugin", GtripOrgTask.class.getName());
        // departmentName and departmentId come from org.name and org.id, with the space in the
        // name encoded as "+". sign, a type "2" field taken from mapdesign, follows them.
        assertTrue(out.contains("server got: POST /gaode/org/create departmentName=Head+office&departmentId=100000&sign="), out);
        assertFalse(out.contains("departmentId=100001"), out);
        // The slice starts at the added log line, so both checks must be met by the log line or
        // the text after it.
        String log = out.substring(out.indexOf("added er_trip_log "));
        assertTrue(log.contains("\"status\":\"A\"") && log.contains("\"fieldmappingnumber\":\"G_SyncOrg_New\""), out);
    }
}
