/*
 * Opens the er_tripsync_tools form with TripSyncToolsPlugin over two suppliers, one enabled and
 * one with enable 0, and clicks two buttons in turn. The expected output hides the diditrip and
 * mttrip panels but not corptrip. Each click is expected to show a push or pull window in ADDNEW
 * status, with the operation code, supplier number and caption of that button.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The sync tools show the enabled suppliers' panels, and each button opens the push or pull window for its supplier and operation. */
class TripSyncToolsPluginTest {

    @Test
    void opensThePushAndPullWindowsOfTheEnabledSupplier(@TempDir Path dir) throws Exception {
        // The corpuser button maps to the push window with opcode user and the enabled supplier's
        // number. The didiorderupdate button maps to the pull window with opcode orderupdate and
        // the disabled supplier's number.
        String out = TripRun.run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1"}, {"id": 2, "number": "DIDI", "name": "DiDi", "enable": "0"}]}
            """, null, "form", "--form", "er_tripsync_tools", "--type", "form", "--plugin", TripSyncToolsPlugin.class.getName(),
            "--click", "corpuser", "--click", "didiorderupdate");
        // The diditrip panel is hidden here even though its button still opens a window in this
        // run.
        assertTrue(out.contains("visible false diditrip") && out.contains("visible false mttrip"), out);
        assertFalse(out.contains("visible false corptrip"), out);
        assertTrue(out.contains("shown FormShowParameter{formId=er_tripsync_pushsel, status=ADDNEW, customParams={opcode=user, number=XIECHENG}, caption=同步人员}"), out);
        assertTrue(out.contains("shown FormShowParameter{formId=er_tripsync_pullsel, status=ADDNEW, customParams={opcode=orderupdate, number=DIDI}, caption=获取T+2结算}"), out);
    }
}
