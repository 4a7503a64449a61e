package kd.fi.er.opplugin.share;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a project apply bill checks its per-row pre-share rules, and clears them when it doesn't share. */
class EntryBeforeShareOpPluginTest {
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Dept A"}],
         "er_applyprojectbill": [
          {"id": 2, "billno": "LX2", "billstatus": "A", "isbeforeshare": false, "isshared": true, "sharerule_startdate": "2024-01-01",
           "sharedetailentry": [{"shareamount": 1}],
           "expenseentryentity": [{"expenseamount": 1000.00, "expenseentryentity_rule": [{"sharerate_comrule": 100}]}]},
          {"id": 3, "billno": "LX3", "billstatus": "A", "isbeforeshare": true, "sharerule": "orgrule", "sharemethod": "rate",
           "expenseentryentity": [{"expenseamount": 1000.00, "expenseentryentity_rule": [
             {"entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100001}, "sharerate_comrule": 30},
             {"entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100001}, "sharerate_comrule": 60}]}]},
          {"id": 4, "billno": "LX4", "billstatus": "A", "isbeforeshare": true, "sharerule": "orgrule", "sharemethod": "rate",
           "expenseentryentity": [{"expenseamount": 1000.00, "expenseentryentity_rule": []},
             {"expenseamount": 500.00, "expenseentryentity_rule": [{"entrycostcompany_orgrule": {"id": 100000}, "sharerate_comrule": 100}]}]},
          {"id": 5, "billno": "LX5", "billstatus": "A", "isbeforeshare": true, "sharerule": "orgrule", "sharemethod": "rate",
           "expenseentryentity": [{"expenseamount": 1000.00, "expenseentryentity_rule": [{"entrycostcompany_orgrule": {"id": 100000}, "sharerate_comrule": 100}]}]},
          {"id": 6, "billno": "LX6", "billstatus": "A", "isbeforeshare": true, "sharerule": "monthrule", "sharemethod": "rate",
           "expenseentryentity": [{"expenseamount": 1000.00, "expenseentryentity_rule": [
             {"entrymonth_monthrule": "2024-01-01", "sharerate_comrule": 50}, {"entrymonth_monthrule": "2024-01-01", "sharerate_comrule": 50}]}]},
          {"id": 7, "billno": "LX7", "billstatus": "A", "isbeforeshare": true, "sharemethod": "rate", "expenseentryentity": []}]}
        """;

    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_applyprojectbill", "--op", "save", "--plugin", EntryBeforeShareOpPlugin.class.getName(), "--pk", pk);
    }

    @Test
    void aBillThatDoesNotShareIsSavedWithItsShareDataCleared() {
        String out = save("2");
        assertTrue(out.contains("operation save success"), out);
        assertTrue(out.contains("\"isshared\":false,\"sharerule_startdate\":null,\"sharedetailentry\":[]"), out);
        assertTrue(out.contains("\"expenseentryentity_rule\":[]"), out);
    }

    @Test
    void sharedRowsNeedARuleRowsDepartmentsRatesOf100AndDistinctMonths() {
        assertTrue(save("3").contains("error 3: 在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。"));
        assertTrue(save("4").contains("error 4: 在第1行立项明细中分摊明细为空，请填写分摊明细。"));
        assertTrue(save("5").contains("error 5: 在第1行立项明细中请填写“分摊明细”第1行“费用承担部门”字段。"));
        assertTrue(save("6").contains("error 6: 在第1行立项明细中分摊明细月份重复,请修改。"));
        assertTrue(save("7").contains("error 7: 请填写分摊规则。"));
    }
}
