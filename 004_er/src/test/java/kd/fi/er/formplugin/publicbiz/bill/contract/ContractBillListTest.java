/*
 * Runs the contract list plugin on four fixed contract records through JobRun and reads the
 * printed output for the tip or form that each toolbar item produces. Every test calls list(),
 * which puts the form, list type, plugin and bill list control first and the test's selection and
 * item steps after them, so all cases see the same records. Each test picks the record whose
 * status, source type, framework flag or end date triggers the check under test.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.fi.er.formplugin.base.JobRun;

/** The contract ledger list: signing, change pushes and cost-estimate pushes, each with its checks. */
class ContractBillListTest {

    /**
     * All four contracts belong to company 100000. CT-7 is a running (E) plain contract ending in
     * 2099. CT-8 is a framework contract whose end date, 2024-01-31, has passed. CT-9 is a
     * B-status change bill whose srcsourceid is 7. CT-10 carries sbilltype "1" and is refused as
     * an integrated bill.
     */
    private static final String RECORDS = """
        {"bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
         "er_contractbill": [
          {"id": 7, "billno": "CT-7", "billstatus": "E", "detailtype": "biztype_applybill", "sbilltype": "0", "frameworkcontract": false,
           "paybyrata": false, "company": {"id": 100000}, "enddate": "2099-12-31"},
          {"id": 8, "billno": "CT-8", "billstatus": "E", "detailtype": "biztype_applybill", "sbilltype": "0", "frameworkcontract": true,
           "paybyrata": false, "company": {"id": 100000}, "enddate": "2024-01-31"},
          {"id": 9, "billno": "CT-9", "billstatus": "B", "detailtype": "biztype_changebill", "sbilltype": "0", "frameworkcontract": false,
           "paybyrata": false, "srcsourceid": 7, "company": {"id": 100000}, "enddate": "2099-12-31"},
          {"id": 10, "billno": "CT-10", "billstatus": "E", "detailtype": "biztype_applybill", "sbilltype": "1", "frameworkcontract": false,
           "paybyrata": false, "company": {"id": 100000}, "enddate": "2099-12-31"}]}
        """;

    private static String list(String... steps) {
        // Registers billlistap as a BillList control for the run; the caller's steps are appended
        // after this fixed prefix, in the order given.
        List<String> args = new ArrayList<>(List.of("--form", "er_contractbill", "--type", "list", "--plugin", ContractBillList.class.getName(),
            "--control", "billlistap=kd.bos.list.BillList"));
        args.addAll(Arrays.asList(steps));
        return JobRun.form(RECORDS, args.toArray(new String[0]));
    }

    @Test
    void signingOpensTheSignFormForTheContract() {
        // The --return value is what the sign form hands back. The assertion only needs the sign
        // form to open in ADDNEW with contractId 7 as its custom parameter.
        String out = list("--select", "7", "--item", "toolbarap:tbldocontractsign:docontractsign",
            "--return", "{\"ok\":\"true\",\"attachmentData\":[]}");
        assertTrue(out.contains("shown FormShowParameter{formId=er_contractsign, status=ADDNEW, customParams={contractId=7}, caption=确认签约信息}"), out);
    }

    @Test
    void signingChecksStatusAndSource() {
        // These are three separate guards. updateconsign on CT-7 gets the ledger-type and status
        // tip. The integrated CT-10 is refused by bill number. Selecting two rows (7,8) gets the
        // single-row tip.
        assertTrue(list("--select", "7", "--item", "toolbarap:x:updateconsign").contains("tip 单据类型为“合同台账”，合同状态为“执行中”时才能执行此操作。"));
        assertTrue(list("--select", "10", "--item", "toolbarap:x:docontractsign").contains("tip 单据编号：[CT-10] 为集成单据,不能进行此操作,请重新选择。"));
        assertTrue(list("--select", "7,8", "--item", "toolbarap:x:docontractsign").contains("tip 请选择一条数据进行操作。"));
    }

    @Test
    void changePushesAreHeldBack() {
        // Framework CT-8 may not change its amount. A change push on CT-7 is held back by an
        // unfinished downstream bill. Two selected rows get the one-row tip.
        assertTrue(list("--select", "8", "--item", "toolbarap:bar_changea").contains("tip 框架合同不支持变更金额。"));
        assertTrue(list("--select", "7", "--item", "toolbarap:bar_changeb").contains("tip 已存在未完成的下游单据，请完成流程后再发起变更。"));
        assertTrue(list("--select", "7,8", "--item", "toolbarap:bar_changed").contains("tip 请选择一行数据操作。"));
    }

    @Test
    void costEstimatesOnlyFromRunningFrameworkContracts() {
        assertTrue(list("--select", "7", "--item", "toolbarap:x:pushcostestimatebill").contains("tip 仅框架合同可下推费用暂估单。"));
        // CT-8 passes the framework check but its end date is past. It gets the deadline tip, and
        // no success line may follow.
        String out = list("--select", "8", "--item", "toolbarap:x:pushcostestimatebill");
        assertTrue(out.contains("tip 单据编号： CT-8,已超过合同截止日期，不能下推。"), out);
        assertFalse(out.contains("operation pushcostestimatebill success"), out);
    }
}
