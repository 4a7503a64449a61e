/*
 * Tests user grants for travel suppliers. A new grant bill takes the current user and the chosen
 * supplier's grant text, and the grant content form shows that same text. The list refuses a new
 * grant when no enabled supplier needs one. The reminder page shows a panel only for suppliers
 * that need a grant, and saving it writes a grant record for the ticked supplier. Each test writes
 * its own records, and one test rewrites them between two runs.
 */
package kd.fi.er.formplugin.trip.usergrant;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.formplugin.trip.home.TripGrantContentPlugin;
import standin.runner.Runner;

/** User grants: a grant bill takes the operator and the chosen supplier's grant text; no grant without a supplier that needs one. */
class TripUserGrantPluginTest {

    /**
     * Both suppliers are enabled, but only supplier 50 needs a grant (authorizresyncuser "1") and
     * has grant text; supplier 51 does not.
     */
    private static final String SUPPLIERS = """
        {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
         "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "1",
                          "authroziedcontent_tag": "Share name and phone with Ctrip"},
                         {"id": 51, "number": "DIDI", "name": "Didi", "enable": "1", "authorizresyncuser": "0"}]}
        """;

    @Test
    void grantBillTakesTheSuppliersGrantText(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, SUPPLIERS);
        // Choosing the supplier in grantservers fills the grant user's number and id and copies
        // the supplier's grant text into the bill.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_trip_usergrant",
            "--plugin", TripUserGrantPlugin.class.getName(), "--control", "grantservers=kd.bos.form.field.ComboEdit",
            "--value", "grantservers=XIECHENG");
        assertTrue(out.contains("\"grantuserno\":\"U1001\",\"grantuser\":1001,\"grantservers\":\"XIECHENG\",\"grantcontent_tag\":\"Share name and phone with Ctrip\""), out);

        // The content form gets the supplier number as its server param and shows the same text as
        // the bill.
        String content = Runner.run("form", "--records", records.toString(), "--form", "er_trip_grantcontent", "--type", "form",
            "--param", "server=XIECHENG", "--plugin", TripGrantContentPlugin.class.getName());
        assertTrue(content.contains("data {\"content\":\"Share name and phone with Ctrip\"}"), content);
    }

    @Test
    void noNewGrantWhenNoSupplierNeedsOne(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Turning supplier 50's flag to "0" leaves no enabled supplier needing a grant, so add is
        // refused with a tip.
        Files.writeString(records, SUPPLIERS.replace("\"authorizresyncuser\": \"1\"", "\"authorizresyncuser\": \"0\""));
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_trip_usergrant", "--type", "list",
            "--plugin", TripUserGrantListPlugin.class.getName(), "--item", "toolbarap:add");
        assertTrue(out.contains("tip 当前启用的服务商暂时不需要授权！"), out);
        // With the original records restored, add raises no tip at all.
        Files.writeString(records, SUPPLIERS);
        String allowed = Runner.run("form", "--records", records.toString(), "--form", "er_trip_usergrant", "--type", "list",
            "--plugin", TripUserGrantListPlugin.class.getName(), "--item", "toolbarap:add");
        assertFalse(allowed.contains("tip "), allowed);
    }

    @Test
    void grantReminderSavesTheTickedSuppliersGrant(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // _fields declares two one-row entries, each with a name and a check field suffixed 0 and
        // 1, matching the two panels flexpanelap0 and flexpanelap1.
        Files.writeString(records, """
            {"_fields": {"er_serverauth_remind_pc": {
                "entryentity0": {"kind": "entry", "rows": 1}, "entryentity0.servername0": "text", "entryentity0.check0": "boolean",
                "entryentity1": {"kind": "entry", "rows": 1}, "entryentity1.servername1": "text", "entryentity1.check1": "boolean"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "1",
                              "authroziedcontent_tag": "Share name with Ctrip", "lastsyncpeopletamp": "2024-01-01 00:00:00"}]}
            """);
        // One control key maps to both panels. check0 on row 0 is ticked before OK, which is what
        // enables the button.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_serverauth_remind_pc", "--type", "form",
            "--param", "server=XIECHENG", "--plugin", kd.fi.er.formplugin.trip.home.TripAuthPlugin.class.getName(),
            "--control", "flexpanelap=kd.bos.form.container.Container:flexpanelap0,flexpanelap1",
            "--control", "entryentity0=kd.bos.form.control.EntryGrid", "--control", "entryentity1=kd.bos.form.control.EntryGrid",
            "--value", "check0@0=true", "--click", "btnok");
        // one supplier needs a grant: its panel shows, the other is hidden; OK is enabled once ticked
        assertTrue(out.contains("visible false flexpanelap1\n  enable false btnok\n  enable true btnok"), out);
        // The saved grant has grant "1" and copies the supplier number, the user number and the
        // supplier's grant text.
        assertTrue(out.contains("added er_trip_usergrant {\"grantusername\":\"admin\",\"grantservers\":\"XIECHENG\",\"grant\":\"1\",\"grantuserno\":\"U1001\",\"grantcontent_tag\":\"Share name with Ctrip\""), out);
    }
}
