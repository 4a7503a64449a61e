/*
 * Opens the quota use detail pages through Runner, as a mobile form and as a web form, passing the
 * quota query as a JSON parameter the way the quota reports do. The mobile tests click a month
 * card and then a bill card, entering the bill detail plugin between the two clicks. The web tests
 * click a bill link or a month tree node. ctrlMethod is the only query field the tests vary: B in
 * the monthly tests and A in the yearly one.
 */
package kd.fi.er.report.reimctl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import kd.fi.er.report.reimctl.mob.ErReimCtlUseDetailMobPlugin;
import kd.fi.er.report.reimctl.mob.ErReimCtlUsedBillDetailMobPlugin;
import standin.runner.Runner;

/**
 * Quota use detail pages (runner's form kind), opened as the quota reports open them, with the quota query as a
 * parameter. quotause.json: Li Lei's 2024 meal quota is 100.00 a month for January to March; reimbursement ER-1 used
 * 80.00 in February and 30.00 in March; ER-2 (500.00) is not submitted.
 */
class ReimCtlUseDetailTest {

    private static String query(String method) {
        // Builds the parameter as one name=JSON string. Only ctrlMethod changes; the company,
        // user, expense item, year and bill kinds stay fixed.
        return "reimAmountQueryBean={\"companyId\":100000,\"userOrDeptId\":1001,\"expenseItemId\":70,\"currencyId\":1,\"ctrlMode\":\"1\","
            + "\"ctrlMethod\":\"" + method + "\",\"happenYear\":2024,\"empCtlBill\":[\"1\",\"2\",\"3\"],\"expenseCurrencyKey\":\"currency\","
            + "\"expenseAmountKey\":\"expenseentryentity.expeapprovecurramount\"}";
    }

    private static String records() throws Exception {
        // Resolves quotause.json next to this class to a file path for --records.
        return Path.of(ReimCtlUseDetailTest.class.getResource("quotause.json").toURI()).toString();
    }

    @Test
    void onMobileEachMonthShowsItsUseAgainstItsQuotaAndLeadsToTheBills() throws Exception {
        String out = Runner.run("form", "--records", records(), "--form", "er_reimctl_usedetail_mb", "--type", "mobileform",
            "--plugin", ErReimCtlUseDetailMobPlugin.class.getName(), "--control", "usedsummaryentry=kd.bos.form.cardentry.CardEntry",
            "--control", "usedetailentity=kd.bos.form.cardentry.CardEntry", "--control", "summaryname=kd.bos.form.control.Label",
            "--control", "amountshow_head=kd.bos.form.control.Label", "--param", query("B"), "--param", "isDeptAmount=false",
            "--rowclick", "usedsummaryentry@2", "--enter", ErReimCtlUsedBillDetailMobPlugin.class.getName(), "--rowclick", "usedetailentity@0");
        // The header shows the year's total use, 80 + 30 = 110, with no quota beside it under
        // method B.
        assertTrue(out.contains("control amountshow_head text=¥110.00"), out);
        // Each month card pairs its use with that month's quota of 100.
        assertTrue(out.contains("{\"seq\":2,\"monthname\":\"2月\",\"amountshow\":\"¥80.00/¥100.00\",\"usedamount\":80,\"month\":2},"
            + "{\"seq\":3,\"monthname\":\"3月\",\"amountshow\":\"¥30.00/¥100.00\",\"usedamount\":30,\"month\":3}"), out);
        // March's bills: ER-1 with its March row only; the row opens the bill
        assertTrue(out.contains("reimAmountQueryMonth=3"), out);
        // The bill list holds only ER-1's March part, 30 of its 110, along with the mobile form
        // key that a click on the row opens.
        assertTrue(out.contains("\"billno\":\"ER-1\",\"billid\":1,\"currencyid\":1,\"mobformkey\":\"er_dailyreimbursebill_mob\",\"usedamount\":30}]"), out);
        assertTrue(out.contains("shown MobileBillShowParameter{formId=er_dailyreimbursebill_mob, status=VIEW") && out.contains("pkId=1"), out);
    }

    @Test
    void underAYearlyQuotaOnlyTheMonthsWithUseAreListed() throws Exception {
        String out = Runner.run("form", "--records", records(), "--form", "er_reimctl_usedetail_mb", "--type", "mobileform",
            "--plugin", ErReimCtlUseDetailMobPlugin.class.getName(), "--control", "usedsummaryentry=kd.bos.form.cardentry.CardEntry",
            "--control", "summaryname=kd.bos.form.control.Label", "--control", "amountshow_head=kd.bos.form.control.Label",
            "--param", query("A"), "--param", "isDeptAmount=false");
        // Under method A the header sets the year's use against the summed quota, 3 × 100 = 300.
        // The month cards show use alone and leave out months with no use, so February becomes seq
        // 1.
        assertTrue(out.contains("control amountshow_head text=¥110.00/¥300.00"), out);
        assertTrue(out.contains("\"usedsummaryentry\":[{\"seq\":1,\"monthname\":\"2月\",\"amountshow\":\"¥80.00\",\"usedamount\":80,\"month\":2},"
            + "{\"seq\":2,\"monthname\":\"3月\",\"amountshow\":\"¥30.00\",\"usedamount\":30,\"month\":3}]"), out);
    }

    @Test
    void onTheWebTheBillsOfTheYearAreListedOncePerBill() throws Exception {
        String out = Runner.run("form", "--records", records(), "--form", "er_reimctl_usedetail", "--type", "form",
            "--plugin", ErReimCtlUseDetailPlugin.class.getName(), "--control", "monthtree=kd.bos.form.control.TreeView",
            "--control", "usedetailentity=kd.bos.form.control.EntryGrid", "--param", query("B"), "--param", "isDeptAmount=false",
            "--hyperlink", "usedetailentity:billno@0");
        // On the web the list covers the whole year with one row per bill, its months summed: 80 +
        // 30 = 110 for ER-1.
        assertTrue(out.contains("\"usedetailentity\":[{\"seq\":1,\"billname\":\"er_dailyreimbursebill\",\"metakey\":\"er_dailyreimbursebill\","
            + "\"billno\":\"ER-1\",\"billid\":1,\"currencyid\":1,\"usedamount\":110}]"), out);
        // ER-2 is not submitted, so its 500 is counted nowhere.
        assertFalse(out.contains("ER-2"), out);
        assertTrue(out.contains("shown BillShowParameter{formId=er_dailyreimbursebill, status=VIEW") && out.contains("pkId=1"), out);
    }

    @Test
    void onTheWebTheMonthTreeShowsUseAgainstQuotaAndAMonthShowsItsBills() throws Exception {
        String out = Runner.run("form", "--records", records(), "--form", "er_reimctl_usedetail", "--type", "form",
            "--plugin", ErReimCtlUseDetailPlugin.class.getName(), "--control", "monthtree=kd.bos.form.control.TreeView",
            "--control", "usedetailentity=kd.bos.form.control.EntryGrid", "--param", query("B"), "--param", "isDeptAmount=false",
            "--treenode", "monthtree:2");
        // Each month node shows use against quota; April has no quota and no use, so it shows
        // 0.00/0.00.
        assertTrue(out.contains("control monthtree nodes [0 2024年（110.00）, 1 1月（0.00/100.00）, 2 2月（80.00/100.00）, 3 3月（30.00/100.00）, 4 4月（0.00/0.00）,"), out);
        // Choosing node 2, February, narrows the bill list to ER-1's 80.
        assertTrue(out.contains("\"billno\":\"ER-1\",\"billid\":1,\"currencyid\":1,\"usedamount\":80}]"), out);
    }
}
