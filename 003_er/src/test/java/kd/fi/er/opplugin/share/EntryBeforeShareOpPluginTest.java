/*
 * Runs the pre-share plugin on the save operation of project apply bills and checks two outcomes.
 * A sharing bill is split into share-detail rows from its per-row rule rates. A non-sharing bill
 * has its share data cleared. One record set holds a bill for each validation failure, and each is
 * saved on its own to read its error. A second record set also declares the field types of the
 * share view and of the bill's share rows, plus a currency, so that the split can build those
 * rows.
 */
package kd.fi.er.opplugin.share;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/** Saving a project apply bill checks its per-row pre-share rules and splits its rows into share rows, or clears them when it doesn't share. */
class EntryBeforeShareOpPluginTest {
    /**
     * Bill 2 does not share but still carries a shared flag, a start date, a share row and a rule
     * row, all of which should be wiped. Bills 3 to 7 each break one rule. Bill 3's rates add to
     * 90. Bill 4's first expense row has no rule rows. Bill 5 names a company but no department.
     * Bill 6 repeats a month under the month rule. Bill 7 has no share rule.
     */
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

    /** The share view's and the bill's share rows' fields, as the designer declares them. */
    private static final String SHARED = """
        {"_fields": {"er_sharedetailview": {"expenseentryentity_wait": "entry", "expenseentryentity_wait.entrycurrency_wait": "ref:bd_currency", "expenseentryentity_wait.expenseamount_wait": "decimal", "expenseentryentity_wait.currexpenseamount_wait": "decimal", "expenseentryentity_wait.expeapproveamount_wait": "decimal", "expenseentryentity_wait.expeapprovecurramount_w": "decimal", "expenseentryentity_wait.taxamount_wait": "decimal", "expenseentryentity_wait.approvetax_wait": "decimal", "expenseentryentity_wait.sourceentryid": "long"}, "er_applyprojectbill": {"sharedetailentry": "entry", "sharedetailentry.sdsharerate": "decimal", "sharedetailentry.sdentrycostdept": "ref:bos_org", "sharedetailentry.sdentrycostcompany": "ref:bos_org", "sharedetailentry.sdentrycurrency": "ref:bd_currency", "sharedetailentry.lkwaitentryid": "long"}},
         "bd_currency": [{"id": 1, "name": "CNY", "amtprecision": 2}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Dept A"}, {"id": 100002, "name": "Dept B"}],
         "er_applyprojectbill": [{"id": 1, "billno": "LX1", "billstatus": "A", "isbeforeshare": true, "sharerule": "orgrule", "sharemethod": "rate", "currency": {"id": 1}, "company": {"id": 100000}, "sharedetailentry": [], "expenseentryentity": [{"expenseamount": 1000.0, "expeapproveamount": 1000.0, "expenseentryentity_rule": [{"entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100001}, "sharerate_comrule": 30}, {"entrycostcompany_orgrule": {"id": 100000}, "entrycostdept_orgrule": {"id": 100002}, "sharerate_comrule": 70}], "entrycurrency": {"id": 1}, "currexpenseamount": 1000.0, "expeapprovecurramount": 1000.0, "taxamount": 0, "approvetax": 0}]}]}
        """;

    /**
     * Saves one bill of the validation record set. The caller picks the case by primary key and
     * reads that bill's outcome from the output.
     */
    private static String save(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_applyprojectbill", "--op", "save", "--plugin", EntryBeforeShareOpPlugin.class.getName(), "--pk", pk);
    }

    @Test
    void aSharedBillIsSplitByItsRulesRatesIntoShareRows() {
        // Under the org rule, the 1000.00 expense row is split by its rule rates of 30 and 70,
        // giving 1000 × 30% = 300 for department 100001 and 1000 × 70% = 700 for department
        // 100002. The bill is then flagged as shared.
        String out = OpRun.op(SHARED, "--entity", "er_applyprojectbill", "--op", "save", "--plugin", EntryBeforeShareOpPlugin.class.getName(), "--pk", "1");
        assertTrue(out.contains("\"sdentrycostdept\":{\"id\":100001},\"sdsharerate\":30,"), out);
        assertTrue(out.contains("\"sdexpenseamount\":300,"), out);
        assertTrue(out.contains("\"sdentrycostdept\":{\"id\":100002},\"sdsharerate\":70,\"sdexpenseamount\":700,"), out);
        assertTrue(out.contains("\"isshared\":true}"), out);
    }

    @Test
    void aBillThatDoesNotShareIsSavedWithItsShareDataCleared() {
        // Bill 2 has isbeforeshare false, so the save succeeds and the output should show the
        // shared flag turned off, the start date nulled and both the share rows and the rule rows
        // emptied.
        String out = save("2");
        assertTrue(out.contains("operation save success"), out);
        assertTrue(out.contains("\"isshared\":false,\"sharerule_startdate\":null,\"sharedetailentry\":[]"), out);
        assertTrue(out.contains("\"expenseentryentity_rule\":[]"), out);
    }

    @Test
    void sharedRowsNeedARuleRowsDepartmentsRatesOf100AndDistinctMonths() {
        // The reported row number is the expense row's position. Bill 3's rates are 30 + 60 = 90,
        // which is not 100, so it fails.
        assertTrue(save("3").contains("error 3: 在第1行立项明细中分摊比例合计不等于100%，请先修改分摊比例。"));
        // Bill 4's first expense row has an empty rule list, so the second row, which is complete,
        // is never reached in the message.
        assertTrue(save("4").contains("error 4: 在第1行立项明细中分摊明细为空，请填写分摊明细。"));
        // The message names share row 1 and its cost department field, because the row sets only
        // the company.
        assertTrue(save("5").contains("error 5: 在第1行立项明细中请填写“分摊明细”第1行“费用承担部门”字段。"));
        // Under the month rule, two rows with the same month fail even though their rates of 50
        // and 50 add to 100.
        assertTrue(save("6").contains("error 6: 在第1行立项明细中分摊明细月份重复,请修改。"));
        // Bill 7 has no sharerule and no expense rows, and the missing rule is what gets reported.
        assertTrue(save("7").contains("error 7: 请填写分摊规则。"));
    }
}
