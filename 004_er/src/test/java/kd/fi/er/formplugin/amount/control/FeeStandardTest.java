/*
 * Covers the fee standard plug-ins through the runner. List tests write the STANDARDS template to
 * a temporary file after filling in the link placeholders, select rows and press a toolbar item.
 * Other tests write their own records: a standard form that shows fields by standard type, and
 * daily reimbursement forms, web and mobile, that find a row's standard and mark it over or
 * within. A personal query lists the user's standards. controlRecords is written fresh for each
 * test that uses it.
 */
package kd.fi.er.formplugin.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Fee standards: linking them on the list, their form, their control on a bill (web and mobile), my standards. */
class FeeStandardTest {

    /**
     * LINKED and RELATED are placeholders filled in by list. 6601 and 6602 share organisation,
     * currency, period and count. 6603 has a yearly period, so it can't be linked with them.
     */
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

    /**
     * With linked true, 6601 and 6602 start out linked to each other. op serves as both the item
     * key and the operation key, mapped to donothing. selected is a comma-separated list of pks,
     * and steps are appended as further runner arguments.
     */
    private static String list(Path dir, boolean linked, String selected, String op, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        // Each link row gives the related standard both as an object and as its plain id column.
        String related = linked ? "[{\"fbasedataid\": {\"id\": 6601}, \"FBASEDATAID_id\": 6601}, {\"fbasedataid\": {\"id\": 6602}, \"FBASEDATAID_id\": 6602}]" : "[]";
        Files.writeString(records, STANDARDS.replace("LINKED", String.valueOf(linked)).replace("RELATED", related));
        String[] head = {"form", "--records", records.toString(), "--form", "er_standard", "--type", "list",
            "--plugin", FeeStandardListPlugin.class.getName(), "--optype", op + "=donothing", "--select", selected,
            "--item", "bar_control:" + op + ":" + op};
        // Grows the array to fit the extra steps, then copies them after the fixed arguments.
        String[] args = java.util.Arrays.copyOf(head, head.length + steps.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void summaryControlLinksEachSelectedStandardToAllOfThem(@TempDir Path dir) throws Exception {
        // Both unlinked standards are selected, so each gets summarycontrol true and a
        // relatedstandard list naming both 6601 and 6602.
        String out = list(dir, false, "6601,6602", "summarycontrol");
        assertTrue(out.contains("success 关联标准成功。"), out);
        assertTrue(out.contains("changed er_standard 6601 {\"summarycontrol\":true,\"relatedstandard\":[{\"fbasedataid\":6601,"), out);
        assertTrue(out.contains("{\"fbasedataid\":6601,\"FBASEDATAID_id\":6601,") && out.contains("{\"fbasedataid\":6602,\"FBASEDATAID_id\":6602,"), out);
        assertTrue(out.contains("changed er_standard 6602 {\"summarycontrol\":true"), out);
    }

    @Test
    void linkingNeedsTwoAlikeUnlinkedStandardsAndUnlinkingAsksFirst(@TempDir Path dir) throws Exception {
        // A single selection is refused with the "at least 2 rows" tip.
        assertTrue(list(dir, false, "6601", "summarycontrol").contains("tip 请选择至少2条数据操作。"));
        // 6601 and 6603 differ in control period (month vs year), so the match tip appears.
        assertTrue(list(dir, false, "6601,6603", "summarycontrol").contains("tip 所选数据的创建组织、币别、控制周期、报销频率、汇总控制及实报实销字段值须相同。"));
        // Standards that are already linked must be unlinked first.
        assertTrue(list(dir, true, "6601,6602", "summarycontrol").contains("tip 当前标准已被关联，请先取消关联。"));
        // Unlinking asks for confirmation, answered Yes here. Only 6601 is selected, yet 6602 is
        // cleared as well.
        String out = list(dir, true, "6601", "cancelsummarycontrol", "--confirm", "Yes");
        assertTrue(out.contains("confirm 您确定要取消关联吗？"), out);
        assertTrue(out.contains("changed er_standard 6601 {\"summarycontrol\":false,\"relatedstandard\":null}")
            && out.contains("changed er_standard 6602 {\"summarycontrol\":false,\"relatedstandard\":null}"), out);
    }

    @Test
    void theStandardTypeShowsAndRequiresOnlyItsDimensions(@TempDir Path dir) throws Exception {
        // Type 6711 has the dimensions triparea and vehicle but not treatway, and the standard
        // starts with treatway set to "1".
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
        // Sets the standard type to 6711 and otherstand to true on standard 6601.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_standard", "--type", "bill", "--pk", "6601",
            "--plugin", FeeStandardAddPlugin.class.getName(), "--control", "expenseitem=kd.bos.form.field.BasedataEdit",
            "--control", "otherstandamount=kd.bos.form.field.FieldEdit", "--control", "triparea=kd.bos.form.field.BasedataEdit",
            "--control", "vehicle=kd.bos.form.field.ComboEdit", "--value", "stardardtype=6711", "--value", "otherstand=true");
        // Only the type's dimensions are visible, treatway is hidden, and otherstandamount shows
        // because otherstand is true.
        assertTrue(out.contains("visible {\"triparea\":true,\"treatway\":false,\"vehicle\":true,\"fieldsetpanelap\":true,\"otherstandamount\":true}"), out);
        // Each visible dimension becomes required.
        assertTrue(out.contains("control triparea mustinput=true\n  control vehicle mustinput=true"), out);
        assertTrue(out.contains("enabled {\"summarycontrol\":false,\"relatedstandard\":false,\"currency\":false,\"ctlnumber\":false"), out);
        // The treatway value "1" no longer appears in the output.
        assertTrue(!out.contains("\"treatway\":\"1\""), out);
    }

    /**
     * User 1001 has level 6801 at company 100000. Standard 6601 covers level 6801, type 6711 and
     * item 831 at 200 per use, twice a month. The app parameter turns fee standard control on.
     * Bill 7901 is a meal bill with one row of 180.
     */
    private static Path controlRecords(Path dir) throws Exception {
        Path records = dir.resolve("control.json");
        Files.writeString(records, """
            {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office", "iscompany": true}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei"}],
             "bd_currency": [{"id": 1, "number": "CNY", "sign": "¥", "amtprecision": 2}],
             "er_reimburselevel": [{"id": 6801, "number": "L1", "name": "Level 1"}],
             "er_standard_dimension": [{"id": 6701, "number": "treatway"}],
             "er_standard_type": [{"id": 6711, "number": "meal", "name": "Meal", "dimension": []}],
             "bd_expenseitem": [{"id": 831, "number": "MEAL", "name": "Meal", "isreimburseamountctl": "3"}],
             "_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"feestandardcontrol": "1"}}],
             "er_reimbursesetting": [{"id": 1001, "auditstatus": "C"}],
             "er_reimbursesetting_rel": [{"id": 6802, "reimburselevel": {"id": 6801}, "company": {"id": 100000}, "user": {"id": 1001}}],
             "er_standard": [{"id": 6601, "number": "STD-1", "createorg": {"id": 100000}, "enable": "1", "reimburselevel": {"id": 6801},
               "stardardtype": {"id": 6711}, "currency": {"id": 1}, "expenseitem": {"id": 831}, "standardamount": 200.00, "ctlnumber": 2,
               "ctlperiod": "month", "calcexpr": "feestandardamt", "otherstand": false, "otherstandamount": 0.00, "summarycontrol": false,
               "actualreimexpense": false, "modifytime": "2024-01-01"}],
             "_fields": {"er_standard_type": {"dimension": "mulbasedata:er_standard_dimension"},
               "er_dailyreimbursebill": {"bizitem": "ref:er_standard_type", "reimburselevel_bill": "ref:er_reimburselevel",
                 "openfeestand": "boolean", "reimbursetype": "combo:expense=Expense,meal=Meal",
                 "expenseentryentity.feestandid": "ref:er_standard", "expenseentryentity.feestandardamt": "decimal",
                 "expenseentryentity.controlamt": "decimal", "expenseentryentity.feestandarddesc": "text", "expenseentryentity.isover": "boolean",
                 "expenseentryentity.reimburselevel": "ref:er_reimburselevel", "expenseentryentity.otherstandamount": "decimal",
                 "expenseentryentity.otherfeeamount": "decimal"}},
             "er_dailyreimbursebill": [{"id": 7901, "billno": "DRB-901", "billstatus": "A", "company": {"id": 100000}, "applier": {"id": 1001},
               "currency": {"id": 1}, "reimbursetype": "meal", "bizitem": {"id": 6711},
               "expenseentryentity": [{"expenseitem": {"id": 831}, "entrycurrency": {"id": 1}, "expeapproveamount": 180.00}]}]}
            """);
        return records;
    }

    @Test
    void aBillRowFindsItsStandardAndIsOverWhenItsAmountPassesIt(@TempDir Path dir) throws Exception {
        // Sets row 0's level to 6801 and its approved amount to 250, which is above the 200
        // standard.
        String out = Runner.run("form", "--records", controlRecords(dir).toString(), "--form", "er_dailyreimbursebill", "--type", "bill",
            "--pk", "7901", "--plugin", FeeStandardControlFormPlugin.class.getName(), "--control", "expenseitem=kd.bos.form.field.BasedataEdit",
            "--value", "reimburselevel@0=6801", "--value", "expeapproveamount@0=250.00");
        assertTrue(out.contains("clientCallBack refreshFee:0"), out);
        // The description combines the amount 200.00 per use with the count of 2 per month, and
        // the row is linked to standard 6601.
        assertTrue(out.contains("\"feestandarddesc\":\"200.00/次; 2次/月\",\"feestandid\":{\"id\":6601}"), out);
        assertTrue(out.contains("\"feestandardamt\":200,\"controlamt\":200"), out);
        // 250 is above the control amount of 200, so isover is true.
        assertTrue(out.contains("\"expeapproveamount\":250,") && out.contains("\"isover\":true"), out);
    }

    @Test
    void onMobileTheBillsLevelGoesToItsRowsWhichStayWithinTheStandard(@TempDir Path dir) throws Exception {
        // On mobile only the header level reimburselevel_bill is set; the expected row data shows
        // it copied into row 0.
        String out = Runner.run("form", "--records", controlRecords(dir).toString(), "--form", "er_dailyreimbursebill", "--type", "mobile",
            "--pk", "7901", "--plugin", kd.fi.er.formplugin.amount.control.mob.FeeStandardControlFormPluginFirstPageMob.class.getName(),
            "--control", "expenseitem=kd.bos.form.field.BasedataEdit", "--value", "reimburselevel_bill=6801");
        // The row keeps its 180, which is within 200, so isover is false.
        assertTrue(out.contains("\"reimburselevel\":{\"id\":6801},\"feestandarddesc\":\"200.00/次; 2次/月\",\"feestandid\":{\"id\":6601},"
            + "\"isover\":false,\"feestandardamt\":200,\"controlamt\":200"), out);
    }

    @Test
    void myStandardsAreThoseOfMyLevelThatAreEnabled(@TempDir Path dir) throws Exception {
        // The mobile personal query returns one row, standard type 6711, with item 831 and its
        // description.
        String out = Runner.run("form", "--records", controlRecords(dir).toString(), "--form", "er_feestandard_mob", "--type", "mobileform",
            "--plugin", FeeStandardQueryPersonalMob.class.getName());
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"stardardtype\":{\"id\":6711},"), out);
        assertTrue(out.contains("\"feestandstr\":\"200.00/次; 2次/月\",\"expenseitem\":{\"id\":831}}]"), out);
        // The web list query for the same records shows standard 6601 as its only row.
        out = Runner.run("form", "--records", controlRecords(dir).toString(), "--form", "er_standard", "--type", "list",
            "--plugin", FeeStandardQueryPersonal.class.getName());
        assertTrue(out.contains("rows [6601]"), out);
    }
}
