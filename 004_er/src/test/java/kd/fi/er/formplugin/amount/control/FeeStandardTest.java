package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Fee standards: linking standards for summary control on the list, and the standard's form. */
class FeeStandardTest {

    private static final String STANDARDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
         "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
         "er_standard": [
          {"id": 6601, "number": "STD-1", "currency": {"id": 1}, "createorg": {"id": 100000}, "ctlperiod": "month", "ctlnumber": 0,
           "summarycontrol": LINKED, "actualreimexpense": false, "relatedstandard": RELATED},
          {"id": 6602, "number": "STD-2", "currency": {"id": 1}, "createorg": {"id": 100000}, "ctlperiod": "month", "ctlnumber": 0,
           "summarycontrol": LINKED, "actualreimexpense": false, "relatedstandard": RELATED},
          {"id": 6603, "number": "STD-3", "currency": {"id": 1}, "createorg": {"id": 100000}, "ctlperiod": "year", "ctlnumber": 0,
           "summarycontrol": false, "actualreimexpense": false, "relatedstandard": []}]}
        """;

    private static String list(Path dir, boolean linked, String selected, String op, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        String related = linked ? "[{\"fbasedataid\": {\"id\": 6601}, \"FBASEDATAID_id\": 6601}, {\"fbasedataid\": {\"id\": 6602}, \"FBASEDATAID_id\": 6602}]" : "[]";
        Files.writeString(records, STANDARDS.replace("LINKED", String.valueOf(linked)).replace("RELATED", related));
        String[] head = {"form", "--records", records.toString(), "--form", "er_standard", "--type", "list",
            "--plugin", FeeStandardListPlugin.class.getName(), "--optype", op + "=donothing", "--select", selected,
            "--item", "bar_control:" + op + ":" + op};
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void summaryControlLinksEachSelectedStandardToAllOfThem(@TempDir Path dir) throws Exception {
        String out = list(dir, false, "6601,6602", "summarycontrol");
        assertTrue(out.contains("success 关联标准成功。"), out);
        assertTrue(out.contains("changed er_standard 6601 {\"summarycontrol\":true,\"relatedstandard\":[{\"seq\":1,\"id\":1000001},"
            + "{\"fbasedataid\":6601,\"FBASEDATAID_id\":6601,"), out);
        assertTrue(out.contains("changed er_standard 6602 {\"summarycontrol\":true"), out);
    }

    @Test
    void linkingNeedsTwoAlikeUnlinkedStandardsAndUnlinkingAsksFirst(@TempDir Path dir) throws Exception {
        assertTrue(list(dir, false, "6601", "summarycontrol").contains("tip 请选择至少2条数据操作。"));
        assertTrue(list(dir, false, "6601,6603", "summarycontrol").contains("tip 所选数据的创建组织、币别、控制周期、报销频率、汇总控制及实报实销字段值须相同。"));
        assertTrue(list(dir, true, "6601,6602", "summarycontrol").contains("tip 当前标准已被关联，请先取消关联。"));
        String out = list(dir, true, "6601", "cancelsummarycontrol", "--confirm", "Yes");
        assertTrue(out.contains("confirm 您确定要取消关联吗？"), out);
        assertTrue(out.contains("changed er_standard 6601 {\"summarycontrol\":false,\"relatedstandard\":null}")
            && out.contains("changed er_standard 6602 {\"summarycontrol\":false,\"relatedstandard\":null}"), out);
    }

    @Test
    void theStandardTypeShowsAndRequiresOnlyItsDimensions(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("add.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bd_currency": [{"id": 1, "number": "CNY", "amtprecision": 2}],
             "er_standard_dimension": [{"id": 6701, "number": "triparea"}, {"id": 6702, "number": "treatway"}, {"id": 6703, "number": "vehicle"}],
             "er_standardtype": [{"id": 6711, "number": "ST-1", "dimension": [{"fbasedataid": {"id": 6701}}, {"fbasedataid": {"id": 6703}}]}],
             "_fields": {"er_standard": {"stardardtype": "ref:er_standardtype"}},
             "er_standard": [{"id": 6601, "number": "STD-1", "createorg": {"id": 100000}, "currency": {"id": 1},
               "otherstand": false, "otherstandamount": 0.00, "summarycontrol": true, "treatway": "1"}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_standard", "--type", "bill", "--pk", "6601",
            "--plugin", FeeStandardAddPlugin.class.getName(), "--control", "expenseitem=kd.bos.form.field.BasedataEdit",
            "--control", "otherstandamount=kd.bos.form.field.FieldEdit", "--control", "triparea=kd.bos.form.field.BasedataEdit",
            "--control", "vehicle=kd.bos.form.field.ComboEdit", "--value", "stardardtype=6711", "--value", "otherstand=true");
        assertTrue(out.contains("visible {\"triparea\":true,\"treatway\":false,\"vehicle\":true,\"fieldsetpanelap\":true,\"otherstandamount\":true}"), out);
        assertTrue(out.contains("control triparea mustinput=true\n  control vehicle mustinput=true"), out);
        assertTrue(out.contains("enabled {\"summarycontrol\":false,\"relatedstandard\":false,\"currency\":false,\"ctlnumber\":false"), out);
        assertTrue(!out.contains("\"treatway\":\"1\""), out);
    }
}
