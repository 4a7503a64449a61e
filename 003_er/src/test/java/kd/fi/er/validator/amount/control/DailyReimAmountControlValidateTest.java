/*
 * Submits daily reimbursements through OpRun with DailyReimAmountControlValidate, built with the
 * bill type named after the colon, and matches the output. RECORDS replaces every YYYY with the
 * current year, so the quota record and most happen dates fall in this year whenever the test
 * runs. Bill 5's fixed date of 2020 sits in an earlier year. A passing submit also writes
 * abovequota next to billstatus.
 */
package kd.fi.er.validator.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Quota control of a daily reimbursement (company parameter isreimburselimitcontrol): each row's quota kind allowed,
 * a reimburser, this year; then the amount against the reimburser's quota for the month, refused or, where the
 * company only warns (control type 3), submitted with the warning. The runner creates the validator with the bill's
 * type, as the op plug-in that adds it would.
 */
class DailyReimAmountControlValidateTest {
    /**
     * Company 100000 refuses over-quota rows (control type 1), and company 100001 only warns (3).
     * Quota record 91 gives Li (1001) 300.00 a month for Meals in CNY at 100000; Wang (1002) has
     * no quota. Office (52) has isreimburseamountctl 2, while deptquotaapplicablebill is empty at
     * 100000.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isreimburselimitcontrol": "1", "empquotaapplicablebill": "1", "deptquotaapplicablebill": "", "isallowpreviousyear": "0", "reimburselimitcontroltype": "1"}},
                        {"app": "10MYBGBYHXDU", "org": 100001, "params": {"isreimburselimitcontrol": "1", "empquotaapplicablebill": "1", "reimburselimitcontroltype": "3"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Warn only"}],
         "bd_currency": [{"id": 1, "name": "CNY", "sign": "¥", "amtprecision": 2}],
         "bos_user": [{"id": 1001, "name": "Li"}, {"id": 1002, "name": "Wang"}],
         "er_expenseitemedit": [{"id": 51, "name": "Meals", "isreimburseamountctl": "1", "reimburseamountctlmethod": "B"}, {"id": 52, "name": "Office", "isreimburseamountctl": "2"}],
         "er_reimburseamount": [{"id": 91, "company": {"id": 100000}, "employee": {"id": 1001}, "expenseitem": {"id": 51}, "currency": {"id": 1}, "dateyear": "YYYY", "auditstatus": "1",
           "month1": 300.00, "month2": 300.00, "month3": 300.00, "month4": 300.00, "month5": 300.00, "month6": 300.00, "month7": 300.00, "month8": 300.00, "month9": 300.00, "month10": 300.00, "month11": 300.00, "month12": 300.00}],
         "er_dailyreimbursebill": [
          {"id": 1, "billno": "R1", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "YYYY-01-05", "expeapproveamount": 200.00, "expeapprovecurramount": 200.00}]},
          {"id": 2, "billno": "R2", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1002}, "entrycurrency": {"id": 1}, "happendate": "YYYY-01-05", "expeapproveamount": 200.00, "expeapprovecurramount": 200.00}]},
          {"id": 3, "billno": "R3", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "entrycurrency": {"id": 1}, "happendate": "YYYY-01-05", "expeapproveamount": 200.00}]},
          {"id": 4, "billno": "R4", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 52}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "YYYY-01-05", "expeapproveamount": 200.00}]},
          {"id": 5, "billno": "R5", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "2020-01-05", "expeapproveamount": 200.00}]},
          {"id": 6, "billno": "R6", "billstatus": "A", "company": {"id": 100001}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1002}, "entrycurrency": {"id": 1}, "happendate": "YYYY-01-05", "expeapproveamount": 200.00, "expeapprovecurramount": 200.00}]},
          {"id": 7, "billno": "R7", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "YYYY-02-05", "expeapprovecurramount": 150.00}]},
          {"id": 8, "billno": "R8", "billstatus": "A", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "YYYY-02-05", "expeapprovecurramount": 120.00},
                                  {"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "entrycurrency": {"id": 1}, "happendate": "YYYY-02-06", "expeapprovecurramount": 80.00}]}]}
        """.replace("YYYY", String.valueOf(LocalDate.now().getYear()));

    /**
     * Appending :er_dailyreimbursebill to the class name tells OpRun which bill type to construct
     * the validator with.
     */
    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_dailyreimbursebill", "--op", "submit",
            "--validator", DailyReimAmountControlValidate.class.getName() + ":er_dailyreimbursebill", "--pk", pk);
    }

    @Test
    void aRowWithinItsReimbursersMonthlyQuotaIsSubmittedAndMarkedWithin() {
        // Bill 1 claims 200.00 of Li's 300.00 January quota, which is within it, so abovequota is
        // 2.
        assertTrue(submit("1").contains("changed er_dailyreimbursebill 1 {\"billstatus\":\"B\",\"abovequota\":\"2\"}"));
    }

    @Test
    void overTheQuotaIsRefusedOrWhereTheCompanyOnlyWarnsSubmittedAndMarkedOver() {
        // Wang has no quota record, so the available, claimed and remaining amounts all print as
        // 0.00, and any claim exceeds them.
        assertTrue(submit("2").contains("error 2: Wang|Meals(CNY):可用额度0.00|已报0.00|可报0.00，当前报销超出额度。"));
        String out = submit("6");
        // Bill 6 is Wang's same 200.00 at company 100001, where the control only warns. It passes
        // but is marked abovequota 1.
        assertTrue(out.contains("operation submit success") && out.contains("\"abovequota\":\"1\""), out);
    }

    @Test
    void theAuditedDailyBillsOfTheMonthCountAsClaimed() {
        // For February, bill 7 in status E has already claimed 150.00 of Li's 300.00, which leaves
        // 150.00. Bill 8's rows add 120.00 + 80.00 = 200.00 for the same reimburser, item and
        // month. Neither row alone exceeds 150.00, so the rows are summed before the comparison.
        assertTrue(submit("8").contains("error 8: Li|Meals(CNY):可用额度300.00|已报150.00|可报150.00，当前报销超出额度。"));
    }

    @Test
    void aMissingReimburserDepartmentQuotaOffDailyBillsAndLastYearAreRefused() {
        assertTrue(submit("3").contains("error 3: 分录报销人为空，请选择报销人。"));
        // Bill 4's Office item uses department quota, which daily bills at company 100000 do not
        // take part in.
        assertTrue(submit("4").contains("error 4: 费用报销单不在部门额度控制范围中，不允许选择部门额度控制的费用项目。"));
        // Bill 5's row happened in 2020, and company 100000 sets isallowpreviousyear to 0.
        assertTrue(submit("5").contains("error 5: 额度不允许跨年报销，请修改费用发生日期。"));
    }
}
