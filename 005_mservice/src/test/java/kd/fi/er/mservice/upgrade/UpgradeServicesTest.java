/*
 * Runs each upgrade service's afterExecuteSqlWithResult through the Runner's "call" command and
 * checks the "added <table> {...}" and "changed <table> <id> {...}" lines it prints. The data
 * comes from the rows in upgrade.json plus any extra records a test passes. upgrade writes each
 * extra record string to its own file in the temporary directory and adds it as another --records
 * source. This lets a test switch a behaviour on by supplying a config, biz-info or bill row.
 * Where a changed row's id is not fixed, the tests match it with \d+.
 */
package kd.fi.er.mservice.upgrade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * The upgrade services run their SQL on the stand-in's database (runner's call kind, as the upgrade runner calls
 * afterExecuteSqlWithResult). upgrade.json holds the tables' rows (the part's schema.sql makes the tables) and the few
 * records some of them read.
 */
class UpgradeServicesTest {

    /**
     * JUnit supplies a fresh directory for each test method. Calls within one test reuse the names
     * more0.json, more1.json and so on, each file being rewritten just before its own run.
     */
    @TempDir
    Path dir;

    /**
     * The service gets four string arguments as a JSON array. Each extra record grows args by two,
     * so two records end with --records more0.json --records more1.json.
     */
    private String upgrade(String service, String... records) throws Exception {
        // upgrade.json is read from the test class's resources and is always the first records
        // source.
        String[] args = {"call", "--records", Path.of(UpgradeServicesTest.class.getResource("upgrade.json").toURI()).toString(),
            "--method", "kd.fi.er.mservice.upgrade." + service + ".afterExecuteSqlWithResult", "--args", "[\"1.0\", \"1\", \"er\", \"x.sql\"]"};
        for (int i = 0; i < records.length; i++) {
            String file = Files.writeString(dir.resolve("more" + i + ".json"), records[i]).toString();
            args = java.util.Arrays.copyOf(args, args.length + 2);
            args[args.length - 2] = "--records";
            args[args.length - 1] = file;
        }
        return Runner.run(args);
    }

    @Test
    void billsWithoutAnExpenseOwnerGetTheirApplier() throws Exception {
        // Bill 1 gets an owner row holding its applier 1001 under the new pk 1000001, and bill 2
        // gets none.
        String out = upgrade("UpgradeDailyreimburseOwer");
        assertTrue(out.contains("added t_er_dailyreimburseower {\"fpkid\":1000001,\"fid\":1,\"fbasedataid\":1001}"), out);
        assertFalse(out.contains("\"fid\":2,\"fbasedataid\""), out);
        // Public and trip reimbursements follow the same rule: bills 3 and 4 get appliers 1001 and
        // 1003. Withholding bill 15, with applier 1004, exists only in the extra record.
        assertTrue(upgrade("UpgradePublicreimburseOwer").contains("added t_er_publicreimburseower {\"fpkid\":1000001,\"fid\":3,\"fbasedataid\":1001}"));
        assertTrue(upgrade("UpgradeTripreimburseOwer").contains("added t_er_tripreimburseower {\"fpkid\":1000001,\"fid\":4,\"fbasedataid\":1003}"));
        assertTrue(upgrade("UpgradeWithholdingOwer", "{\"t_er_withholdingbill\": [{\"fid\": 15, \"fapplierid\": 1004}]}")
            .contains("added t_er_withholdingower {\"fpkid\":1000001,\"fid\":15,\"fbasedataid\":1004}"));
    }

    @Test
    void aProjectBillTakesThePartnerOfItsFirstRow() throws Exception {
        // Project bill 5 takes partner 7001 of type bd_supplier, and bill 6 is left unchanged.
        String out = upgrade("UpgradeProjectUnitData");
        assertTrue(out.contains("changed t_er_applyprojectbill 5 {\"fwlunit\":7001,\"fwltype\":\"bd_supplier\"}"), out);
        assertFalse(out.contains("changed t_er_applyprojectbill 6"), out);
    }

    @Test
    void writeOffRowsTakeTheCompanyAndProjectOfTheirApplicationRow() throws Exception {
        // One write-off row gets company 100000 and project 6001, and another gets 0 for both.
        String out = upgrade("UpgradeWrioffApplyData");
        assertTrue(out.matches("(?s).*changed t_er_pubreimwrioffapply \\d+ \\{\"fapplycostcompany\":100000,\"fapplyproject\":6001\\}.*"), out);
        assertTrue(out.matches("(?s).*changed t_er_pubreimwrioffapply \\d+ \\{\"fapplycostcompany\":0,\"fapplyproject\":0\\}.*"), out);
    }

    @Test
    void projectAndContractBillsWithoutASplitRowGetOne() throws Exception {
        // Project bill 5 and contract 9 each gain a split row starting at zero amounts. Bill 6 and
        // contract 8 gain none.
        String out = upgrade("UpgradeApplyProjectServiceImpl");
        assertTrue(out.contains("added t_er_applyprojectbill_s {\"fid\":5,\"fcancontractamount\":0,"), out);
        assertFalse(out.contains("\"fid\":6,"), out);
        out = upgrade("UpgradeContractServiceImpl");
        assertTrue(out.contains("added t_er_contractbill_s {\"fid\":9,\"fbalanceamount\":0,"), out);
        assertFalse(out.contains("\"fid\":8,"), out);
    }

    @Test
    void theContractsPartyAIsCopiedAsANumber() throws Exception {
        // Contract 8's party A is written to fpartanew as the plain id 7002.
        String out = upgrade("UpgradeContractPartanewImpl");
        assertTrue(out.contains("changed t_er_contractbill_s 8 {\"fpartanew\":7002}"), out);
    }

    @Test
    void theContractsUnpaidAmountIsSplitIntoWhatBillsHoldAndWhatIsStillAvailable() throws Exception {
        // Each of the four amounts, the original-currency ones included, is expected at the same
        // 500.
        String out = upgrade("UpgradeContractPayAmountServiceImpl");
        // 1000.00 unpaid: 300.00 on prepay bill 12, 200.00 on public reimbursement 3
        assertTrue(out.contains("changed t_er_contractbill_s 8 {\"favailableamount\":500,\"fnonpayamount\":500,\"forinonpayamount\":500,\"foriavailableamount\":500}"), out);
    }

    @Test
    void theContractRowsUnpaidAmountIsTurnedBackIntoItsCurrency() throws Exception {
        // A contract row's unpaid amount in its own currency comes out at 100.
        String out = upgrade("UpgradePubOriContNotPayAmountServiceImpl");
        assertTrue(out.matches("(?s).*changed t_er_pubreimcontract \\d+ \\{\"foricontractnotpayamount\":100\\}.*"), out);
    }

    @Test
    void publicReimbursementsWithoutASplitRowGetOne() throws Exception {
        // Public reimbursement 3 gets a split row with biz item 0 and treat type " ", a single
        // space.
        String out = upgrade("UpgradePublicReimBizitemServiceImpl");
        assertTrue(out.contains("added t_er_pubreimbill_a {\"fid\":3,\"fbizitem\":0,\"ftreattype\":\" \","), out);
    }

    @Test
    void aBillIsMarkedWhenOneOfItsInvoicesWasChanged() throws Exception {
        // Bill 1 is marked "1" and bill 2 "0", while bill 4 gets a new extension row marked "0".
        String out = upgrade("UpgradeIsInvoiceModifyHistoryData");
        assertTrue(out.contains("changed t_er_dailyreimbursebill 1 {\"fisinvoicemodified\":\"1\"}")
            && out.contains("changed t_er_dailyreimbursebill 2 {\"fisinvoicemodified\":\"0\"}"), out);
        assertTrue(out.contains("added t_er_reimbursebill_a {\"fid\":4,\"fisinvoicemodified\":\"0\"}"), out);
    }

    @Test
    void eachRateMappingGetsItsExpenseItemAsDefaultOnce() throws Exception {
        // Mapping 70 gains one default range row for its expense item 7100 at seq 1, and mapping
        // 71 gets none.
        String out = upgrade("UpgradeMappingExpenseItemServiceImpl");
        assertTrue(out.contains("added t_er_expenseitemrange {\"fentryid\":1000001,\"fid\":70,\"fseq\":1,\"fentryexpenseitem\":7100,\"fisdefault\":\"1\"}"), out);
        assertFalse(out.contains("\"fid\":71,"), out);
    }

    @Test
    void theTaxTransferredOutFollowsTheConfiguredFormula() throws Exception {
        // formula "1" (the default): tax amount less deductible tax (12.00 - 4.00); "2": approved tax less deductible tax (10.00 - 4.00)
        assertTrue(upgrade("UpgradeShareItemInOutAmountServiceImpl").matches("(?s).*changed t_er_dailyresharedetail \\d+ \\{\"fiteminoutamount\":8\\}.*"));
        // The extra t_er_stdconfig row sets transferouttax.formula to "2", which moves the result
        // from 8 to 6.
        String out = upgrade("UpgradeShareItemInOutAmountServiceImpl", "{\"t_er_stdconfig\": [{\"fid\": 80, \"fkey\": \"transferouttax.formula\", \"fvalue\": \"2\"}]}");
        assertTrue(out.matches("(?s).*changed t_er_dailyresharedetail \\d+ \\{\"fiteminoutamount\":6\\}.*"), out);
    }

    @Test
    void aProjectExpenseRowsUnpaidAmountIsLessTheLoanOfTheSameProject() throws Exception {
        // The project expense row's unpaid amount comes out at 380 once the loan on the same
        // project is taken off.
        String out = upgrade("UpgradePublicreimNonPayAmountServiceImpl");
        assertTrue(out.matches("(?s).*changed t_er_pubreimexpdet \\d+ \\{\"fexpnonpayamount\":380\\}.*"), out);
    }

    @Test
    void tripExpenseRowsTakeTheBillsDateAndTheirTripRowsItemCompanyAndDepartment() throws Exception {
        // Trip expense row 411 takes the date 2024-03-04, item 7200, company 100000 and department
        // 100010, and that department also fills the quota control department. The trip row gets
        // the same date in ftriphappendate.
        String out = upgrade("UpgradeTripReimExpenseFieldImpl");
        assertTrue(out.contains("changed t_er_reimburseentry 411 {\"ftravelhappendate\":\"2024-03-04\",\"ftravelexpenseitem\":7200,"
            + "\"ftravelcostcompany\":100000,\"ftravelcostdept\":100010,\"ftravelquotactldept\":100010}"), out);
        assertTrue(out.contains("{\"ftriphappendate\":\"2024-03-04\"}"), out);
    }

    @Test
    void usersWithTheBasePermissionGetTheNewOnesTheyLack() throws Exception {
        // User 1001 gains permission item 9002 on er_hotelcheckingbill in app em for org 100000.
        // Only that one row, fid 1, is added.
        String out = upgrade("permission.ErBillAndBaseDataPermissionUpgrade");
        assertTrue(out.contains("added t_perm_userpermdetail {\"fid\":1,\"fuserid\":1001,\"fdimid\":100000,\"fentitytypeid\":\"er_hotelcheckingbill\","
            + "\"fbizappid\":\"em\",\"fpermitemid\":\"9002\"}"), out);
        assertFalse(out.contains("\"fid\":2,"), out);
    }

    @Test
    void theMobileInvoicePathsAreDroppedFromTheCache() throws Exception {
        // The check is only that the service logs its run line and prints no failure.
        String out = upgrade("removecache.RemoveMobPathCacheServiceImpl");
        assertTrue(out.contains("\"log\":\"execute RemoveMobPathCacheServiceImpl...\"") && !out.contains("failed"), out);
    }

    @Test
    void theTravelLogArchiveIsSwitchedOnOnlyWithATravelSupplier() throws Exception {
        // An enabled travel-supplier record switches on the archive schema, the job and the
        // schedule. Without that record no table is changed at all.
        String out = upgrade("UpgradeTripLogDelete", "{\"er_biz_info\": [{\"id\": 1, \"number\": \"XIECHENG\", \"enable\": \"1\"}]}");
        assertTrue(out.contains("changed t_cbs_archi_schema 1691442417959478272 {\"fenable\":\"1\"}")
            && out.contains("changed t_sch_job 3=RIX53EGM8C {\"fstatus\":\"1\"}") && out.contains("changed t_sch_schedule 3=RIX59G5MEZ {\"fstatus\":\"1\"}"), out);
        assertFalse(upgrade("UpgradeTripLogDelete").contains("changed t_"));
    }

    @Test
    void invoiceAttachmentsAreCopiedFromTheInvoiceAppWhenItIsUsed() throws Exception {
        // The stdconfig row with invoicecloud.invoicecloudxh set to true makes V1 copy attachment
        // A-1 (ticket.pdf) into t_er_invoiceattachinfo, and without it V1 adds nothing. V2 with
        // the same row copies the same attachment and records no bill in t_er_invattachhb.
        String xh = "{\"er_stdconfig\": [{\"id\": 40, \"key\": \"invoicecloud.invoicecloudxh\", \"value\": \"true\"}]}";
        String row = "added t_er_invoiceattachinfo {\"fid\":1,\"fentryid\":1000001,\"fattachno\":\"A-1\",\"fattachname\":\"ticket.pdf\"";
        assertTrue(upgrade("UpgradeInvoiceAttachmentV1", xh).contains(row));
        assertFalse(upgrade("UpgradeInvoiceAttachmentV1").contains("added t_"));
        String out = upgrade("UpgradeInvoiceAttachmentV2", xh);
        assertTrue(out.contains(row) && !out.contains("added t_er_invattachhb"), out);
    }

    @Test
    void withoutTheInvoiceAppTheBillsAreRecordedAndTheSyncTaskIsScheduled() throws Exception {
        // With an enabled invoice-cloud configuration for org 100000 and no xh flag, V2 records
        // bill ER-1 but not ER-2. It also adds a job for the attachment upgrade task plus a
        // schedule pointing at that job.
        String out = upgrade("UpgradeInvoiceAttachmentV2", "{\"er_bd_kdinvoicecloudcfg\": [{\"id\": 50, \"org\": {\"id\": 100000}, \"enable\": true, \"taxregnum\": \"9100\"}]}");
        assertTrue(out.contains("added t_er_invattachhb {\"fid\":1,\"fbillno\":\"ER-1\",\"fcostcompany\":100000,\"fentityname\":\"er_dailyreimbursebill\""), out);
        assertFalse(out.contains("\"fbillno\":\"ER-2\""), out);
        assertTrue(out.contains("added t_sch_job {\"fid\":\"3BID07AP4L=6\",\"ftaskclassname\":\"kd.fi.er.business.invoicecloud.task.TInvoiceAttachUpgradeTask\""), out);
        assertTrue(out.contains("added t_sch_schedule {\"fid\":\"3BIE3=A/UN90\",\"fjobid\":\"3BID07AP4L=6\""), out);
        // its one run falls on the coming midnight, on any host
        LocalDate day = LocalDate.now().plusDays(1);
        // The plan is a cron string of second, minute, hour, day, month, ? and year, so tomorrow's
        // date fills its day, month and year fields. The start time is that same day, and the host
        // is a single space.
        assertTrue(out.contains("\"fplan\":\"0 0 0 " + day.getDayOfMonth() + " " + day.getMonthValue() + " ? " + day.getYear()
            + "\",\"fhost\":\" \",\"fstarttime\":\"" + day + "\""), out);
        // without an invoice-cloud configuration nothing is scheduled
        assertFalse(upgrade("UpgradeInvoiceAttachmentV2").contains("added t_sch_job"));
    }
}
