/*
 * Runs the trip reimbursement quota validator on the submit operation against an in-memory record
 * set and checks the text that each run returns. Each test submits one bill by primary key through
 * submit, which always passes the same RECORDS, and looks for either a changed-record line or an
 * error line keyed by that bill. The records give one traveller, Li (1001), a quota of 1000.00 a
 * month on the Hotel item for the current year, and give Wang (1002) none. Bills 5, 6 and 8
 * therefore differ only in traveller, month and amount.
 */
package kd.fi.er.validator.amount.control;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.fi.er.OpRun;

/**
 * Quota control of a trip reimbursement (company parameter isreimburselimitcontrol): each row's quota kind allowed
 * for trip bills, one traveller, a month, this year; then the amount against the traveller's quota for the month.
 */
class TripReimAmountControlValidateTest {
    /**
     * Every YYYY becomes the current year before use, so quota 91 and the dated rows of bills 5 to
     * 9 always fall in the year the test runs, while bills 1 and 4 keep fixed dates. Bills 7 and 9
     * have status E and only supply amounts Li has already claimed in February; no test submits
     * them.
     */
    private static final String RECORDS = """
        {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"isreimburselimitcontrol": "1", "empquotaapplicablebill": "1,2", "deptquotaapplicablebill": "1", "isallowpreviousyear": "0", "reimburselimitcontroltype": "1"}}],
         "bos_org": [{"id": 100000, "name": "Head"}, {"id": 100001, "name": "Dept A"}],
         "bd_currency": [{"id": 1, "name": "CNY", "sign": "¥", "amtprecision": 2}],
         "er_reimburseamount": [{"id": 91, "company": {"id": 100000}, "employee": {"id": 1001}, "expenseitem": {"id": 51}, "currency": {"id": 1}, "dateyear": "YYYY", "auditstatus": "1", "month1": 1000.00, "month2": 1000.00, "month3": 1000.00, "month4": 1000.00, "month5": 1000.00, "month6": 1000.00, "month7": 1000.00, "month8": 1000.00, "month9": 1000.00, "month10": 1000.00, "month11": 1000.00, "month12": 1000.00}],
         "bos_user": [{"id": 1001, "name": "Li"}, {"id": 1002, "name": "Wang"}],
         "er_expenseitemedit": [{"id": 51, "name": "Hotel", "isreimburseamountctl": "1", "reimburseamountctlmethod": "B"}, {"id": 52, "name": "Taxi", "isreimburseamountctl": "2"}, {"id": 53, "name": "Misc", "isreimburseamountctl": "0"}],
         "er_tripreimbursebill": [
          {"id": 1, "billno": "TB1", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "tripentry": [{"entryentity": [
             {"travelexpenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}, {"fbasedataid": {"id": 1002}}], "travelhappendate": "2024-03-01"}]}]},
          {"id": 2, "billno": "TB2", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "tripentry": [{"entryentity": [
             {"travelexpenseitem": {"id": 52}, "travelhappendate": "2024-03-01"}]}]},
          {"id": 3, "billno": "TB3", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "tripentry": [{"entryentity": [
             {"travelexpenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}]}]}]},
          {"id": 4, "billno": "TB4", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "tripentry": [{"entryentity": [
             {"travelexpenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}], "travelhappendate": "2020-03-01"}]}]},
          {"id": 5, "billno": "TB5", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1}, "tripentry": [{"tripexpenseitem": {"id": 51}, "triphappendate": "YYYY-01-05", "entryentity": [
             {"travelexpenseitem": {"id": 51}, "expenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1002}}], "travelhappendate": "YYYY-01-05", "entrycurrency": {"id": 1}, "orientryappamount": 500.00, "entryappamount": 500.00}]}]},
          {"id": 6, "billno": "TB6", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1}, "tripentry": [{"tripexpenseitem": {"id": 51}, "triphappendate": "YYYY-01-05", "entryentity": [
             {"travelexpenseitem": {"id": 51}, "expenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}], "travelhappendate": "YYYY-01-05", "entrycurrency": {"id": 1}, "orientryappamount": 500.00, "entryappamount": 500.00}]}]},
          {"id": 7, "billno": "TB7", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1}, "tripentry": [{"entryentity": [
             {"travelexpenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}], "travelhappendate": "YYYY-02-05", "entryappamount": 120.00}]}]},
          {"id": 8, "billno": "TB8", "billstatus": "A", "company": {"id": 100000}, "costcompany": {"id": 100000}, "currency": {"id": 1}, "tripentry": [{"tripexpenseitem": {"id": 51}, "triphappendate": "YYYY-02-05", "entryentity": [
             {"travelexpenseitem": {"id": 51}, "trip2travelers": [{"fbasedataid": {"id": 1001}}], "travelhappendate": "YYYY-02-05", "entrycurrency": {"id": 1}, "entryappamount": 950.00}]}]}],
         "er_dailyreimbursebill": [{"id": 9, "billno": "R9", "billstatus": "E", "company": {"id": 100000}, "currency": {"id": 1},
           "expenseentryentity": [{"expenseitem": {"id": 51}, "reimburser": {"id": 1001}, "happendate": "YYYY-02-05", "expeapprovecurramount": 100.00}]}]}
        """.replace("YYYY", String.valueOf(LocalDate.now().getYear()));

    /**
     * Submits one trip reimbursement by primary key with only the quota validator and returns the
     * run's output text for the assertions.
     */
    private static String submit(String pk) {
        return OpRun.op(RECORDS, "--entity", "er_tripreimbursebill", "--op", "submit", "--validator", TripReimAmountControlValidate.class.getName(), "--pk", pk);
    }

    @Test
    void aTripWithinItsTravellersMonthlyQuotaIsSubmittedAndMarkedWithin() {
        // Li in January claims 500.00 against a 1000.00 quota with nothing else claimed that
        // month, so the bill moves to status B and is flagged with abovequotaemp 2.
        assertTrue(submit("6").contains("changed er_tripreimbursebill 6 {\"billstatus\":\"B\",\"abovequotaemp\":\"2\""));
    }

    @Test
    void aTravellerWithoutQuotaIsOver() {
        // Wang has no quota record, so the message reports 0.00 for the available, claimed and
        // claimable amounts, and the 500.00 row is over.
        assertTrue(submit("5").contains("error 5: Wang|Hotel(CNY):可用额度0.00|已报0.00|可报0.00，当前报销超出额度。"));
    }

    @Test
    void theAuditedTripReimbursementsOfTheMonthCountAsClaimed() {
        // Li in February has 120.00 claimed on trip bill 7 plus 100.00 on daily reimbursement 9,
        // giving 220.00. Claimable is 1000.00 − 220.00 = 780.00, and 950.00 exceeds it.
        assertTrue(submit("8").contains("error 8: Li|Hotel(CNY):可用额度1,000.00|已报220.00|可报780.00，当前报销超出额度。"));
    }

    @Test
    void severalTravellersDepartmentQuotaOffTripBillsMissingMonthsAndLastYearAreRefused() {
        // Bill 1 names two travellers, Li and Wang, on one Hotel row.
        assertTrue(submit("1").contains("error 1: 不支持多出差人的个人额度控制，请重新选择单个出差人。"));
        // Bill 2 uses Taxi, whose isreimburseamountctl is 2 rather than the 1 of Hotel.
        assertTrue(submit("2").contains("error 2: 差旅报销单不在部门额度控制范围中，不允许选择部门额度控制的费用项目。"));
        // Bill 3 has a traveller but no travelhappendate, so the expense has no month.
        assertTrue(submit("3").contains("error 3: 费用归属月份不允许为空。"));
        // Bill 4 is dated 2020 while isallowpreviousyear is 0.
        assertTrue(submit("4").contains("error 4: 额度不允许跨年报销，请修改费用归属月份。"));
    }
}
