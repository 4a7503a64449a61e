/*
 * Drives the supplier settings plugins through Runner, which loads a JSON record file, opens the
 * named form with one plugin, replays the given values, clicks, toolbar items or operations, and
 * returns a text log that the assertions search. Tests that need records write the shared
 * SUPPLIERS fixture into their own temporary directory, so no run sees another's changes. The
 * cases cover saving a supplier whose secret is masked, pushing organisation changes from the list
 * to canned HTTP answers, refusing disabled or unsupported suppliers, the private key dialog,
 * extension plugin rows and the city refresh.
 */
package kd.fi.er.formplugin.trip.base;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Supplier settings: the supplier form, its list (org push to the supplier) and the private key dialog. */
class ErBizInfoEditTest {

    /**
     * Supplier 50 is enabled with key k1 and secret s3cret, 52 is enabled and is the one the push
     * test selects, and 53 is disabled with no credentials; the single org structure row makes org
     * 200 a child of 100000, which is the exact pair the push test expects in its request.
     */
    private static final String SUPPLIERS = """
        {"er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "appkey": "k1", "appsecurity": "s3cret"},
                         {"id": 52, "number": "CHAILVYIHAO", "name": "T1", "enable": "1", "reservedfield2": "${server}", "appkey": "k", "appsecurity": "s"},
                         {"id": 53, "number": "MEITUAN", "name": "MT", "enable": "0"}],
         "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}, {"id": 200, "name": "Sales", "number": "S"}],
         "bos_org_structure": [{"id": 60, "view": 1, "org": {"id": 200}, "parent": {"id": 100000}, "createtime": "2024-05-01", "isfreeze": false}]}
        """;

    /**
     * Only appkey is changed, so the change record must start with the new key and no value ending
     * in the six-dot mask may reach the log; the stored secret must survive the save rather than
     * be replaced by its masked display.
     */
    @Test
    void savingKeepsTheStoredSecretBehindItsMask(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, SUPPLIERS);
        // Loading pk 50 opens the supplier with credentials, and the org control is bound as a
        // BasedataEdit so the plugin finds a control of that type.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_biz_info", "--pk", "50",
            "--plugin", ErBizInfoEdit.class.getName(), "--control", "org=kd.bos.form.field.BasedataEdit", "--value", "appkey=k2", "--op", "save");
        assertTrue(out.contains("operation save success"), out);
        assertTrue(out.contains("changed er_biz_info 50 {\"appkey\":\"k2\""), out);
        assertFalse(out.contains("••••••\""), out);
    }

    @Test
    void listPushesChangedDepartmentsToTheSupplier(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, SUPPLIERS);
        // Each key of the server file is a method and path mapped to the reply body; the token
        // reply's T0K is what the push request must carry back as access_token.
        Path answers = dir.resolve("server.json");
        Files.writeString(answers, """
            {"POST /api/token/getToken": {"body": {"errmsg": "成功", "data": {"access_token": "T0K"}}},
             "POST /api/organizationmagmt/adddept": {"body": {"errcode": "0", "successful": true}}}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--server", answers.toString(), "--form", "er_biz_info",
            "--type", "list", "--plugin", ErBizInfoList.class.getName(), "--select", "52", "--item", "toolbarap:diffsyncorg");
        assertTrue(out.contains("success 同步完成。"), out);
        // The pushed department is org 200 as outDeptNO with its name, and 100000 as
        // parentOutDeptNO, taken from the one structure row in SUPPLIERS.
        assertTrue(out.contains("server got: POST /api/organizationmagmt/adddept {\"access_token\":\"T0K\",\"data\":[{\"outDeptNO\":200,\"deptName\":\"Sales\",\"parentOutDeptNO\":100000}]"), out);
        // A successful push stamps lastsyncorgtamp on the supplier row that was synced.
        assertTrue(out.contains("changed er_biz_info 52 {\"lastsyncorgtamp\""), out);
    }

    /**
     * Supplier 53 is refused for being disabled, while supplier 50 is enabled and still refused
     * because org sync is not offered for it, so the two refusals come from different checks.
     */
    @Test
    void listRefusesWhatTheSupplierCannotDo(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, SUPPLIERS);
        String disabled = Runner.run("form", "--records", records.toString(), "--form", "er_biz_info", "--type", "list",
            "--plugin", ErBizInfoList.class.getName(), "--select", "53", "--item", "toolbarap:diffsyncorg");
        assertTrue(disabled.contains("tip 服务商未启用。"), disabled);
        String ctrip = Runner.run("form", "--records", records.toString(), "--form", "er_biz_info", "--type", "list",
            "--plugin", ErBizInfoList.class.getName(), "--select", "50", "--item", "toolbarap:diffsyncorg");
        assertTrue(ctrip.contains("tip 暂不支持该服务商进行组织同步。"), ctrip);
    }

    @Test
    void privateKeyDialogHandsBackTheKeyEncoded() {
        // No record file is needed; clicking OK with the key left empty must give the enter-a-key
        // error rather than return a value.
        String empty = Runner.run("form", "--form", "er_meituan_privatekey", "--type", "form", "--plugin", ErPrivateKeyPlugin.class.getName(),
            "--click", "btnok");
        assertTrue(empty.contains("error 请输入秘钥！"), empty);
        String out = Runner.run("form", "--form", "er_meituan_privatekey", "--type", "form", "--plugin", ErPrivateKeyPlugin.class.getName(),
            "--value", "privatekey_tag=abc", "--click", "btnok");
        // The typed key comes back Base64 encoded: the bytes of "abc" encode to "YWJj".
        assertTrue(out.contains("returned {\"privateKey\":\"YWJj\"}"), out);
    }

    @Test
    void extensionPluginsAreKeptOnlyForSuppliersThatTakeThem() {
        // The supplier number is passed as a form parameter; one number is refused with an error
        // and nothing is added.
        String refused = Runner.run("form", "--form", "er_biz_info_plugin", "--param", "number=GAODE",
            "--plugin", ErBizInfoPluginSetEdit.class.getName(), "--op", "save");
        assertTrue(refused.contains("error 暂不支持该服务商设置扩展插件。"), refused);
        assertFalse(refused.contains("added er_biz_info_plugin"), refused);
        // For an accepted number, a new row 0 is added to entryentity and its function, class path
        // and enable cells are set through the "@0" index before saving.
        String saved = Runner.run("form", "--form", "er_biz_info_plugin", "--param", "number=XIECHENG",
            "--plugin", ErBizInfoPluginSetEdit.class.getName(), "--newrow", "entryentity", "--value", "function@0=orgInvoke",
            "--value", "classpath@0=kd.fi.er.business.trip.supplier.travelno1.invoke.TTripOrgInvoke", "--value", "enable@0=true", "--op", "save");
        assertTrue(saved.contains("added er_biz_info_plugin {\"number\":\"XIECHENG\""), saved);
    }

    @Test
    void cityRefreshAsksTheSupplierAndReportsItsRefusal(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, SUPPLIERS);
        // No server answers are given here, yet the request still carries supplier 50's key and
        // secret in its body.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripcity", "--type", "list",
            "--plugin", ErTripCityList.class.getName(), "--item", "toolbarap:refreshtripinfobtn");
        // without the full-data switch the full city syncs are hidden
        assertTrue(out.contains("visible false getctripcitybychina"), out);
        assertTrue(out.contains("server got: POST /SwitchAPI/Order/Ticket {\"appSecurity\":\"s3cret\",\"appKey\":\"k1\"}"), out);
        // The failed authentication is shown as an error and also recorded as a sync log row
        // naming the supplier, the tripCityInvoke function and status B.
        assertTrue(out.contains("error 商旅集成,获取携程接口认证信息失败,请检查服务商设置。"), out);
        assertTrue(out.contains("added er_tripsync_log {") && out.contains("\"server\":\"XIECHENG\",\"function\":\"tripCityInvoke\",\"status\":\"B\""), out);
    }
}
