/*
 * Exercises the monthly checking bill plugins through Runner: the checking bill list, the
 * bill-fetch dialog, the hotel and plane settlement list, the setting dialog and the expense list
 * message send. List tests go through list(), which rewrites the BILLS fixture on every call so
 * each run starts from the same records, while fetch() builds its own supplier fixture and canned
 * server answers. Assertions search Runner's text log for tips, errors, shown forms with their
 * parameters, returned values and changed records.
 */
package kd.fi.er.formplugin.trip.checking;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Monthly checking bills: confirming a platform bill's parts together, guarded deletes, the settlement list's set-equal. */
class CheckingBillListTest {

    /**
     * Bills 1 and 2 share the ST2403 prefix under one supplier; plane settlement 11 points at bill
     * 1's ST2403-1, which blocks its delete, and hotel rows 21 and 22 sit under batch ST2403-2
     * with isbalance "2" and "1", the set-equal test accepting 21 and refusing 22.
     */
    private static final String BILLS = """
        {"er_checkingbill": [
           {"id": 1, "billno": "CK-1", "billnum": "ST2403-1", "server": "CHAILVYIHAO", "formid": "er_planecheckingbill"},
           {"id": 2, "billno": "CK-2", "billnum": "ST2403-2", "server": "CHAILVYIHAO", "formid": "er_hotelcheckingbill"},
           {"id": 3, "billno": "CK-3", "billnum": "ST2402", "server": "XIECHENG", "formid": "er_planecheckingbill"}],
         "er_planecheckingbill": [{"id": 11, "billno": "P-11", "checkingbillnum": "ST2403-1"}],
         "er_hotelcheckingbill": [
           {"id": 21, "billno": "H-21", "server": "CHAILVYIHAO", "batchno": "ST2403-2", "isbalance": "2", "allorderbase": {"id": 31}},
           {"id": 22, "billno": "H-22", "server": "CHAILVYIHAO", "batchno": "ST2403-2", "isbalance": "1"}],
         "er_allorderbill": [{"id": 31, "ordernum": "HT-9"}]}
        """;

    /**
     * Joins the fixed nine-element head with the test's steps: with four steps, args holds
     * thirteen entries and the steps start at index 9.
     */
    private static String list(Path dir, String form, String plugin, String... steps) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, BILLS);
        String[] head = {"form", "--records", records.toString(), "--form", form, "--type", "list", "--plugin", plugin};
        String[] args = new String[head.length + steps.length];
        System.arraycopy(head, 0, args, 0, head.length);
        System.arraycopy(steps, 0, args, head.length, steps.length);
        return Runner.run(args);
    }

    @Test
    void partsOfOnePlatformBillAreConfirmedTogether(@TempDir Path dir) throws Exception {
        // Only bill 2 is selected, yet the confirmation text lists both ST2403-1 and ST2403-2;
        // after answering Yes the operation runs on pks=[2].
        String out = list(dir, "er_checkingbill", CheckingBillList.class.getName(), "--select", "2", "--item", "toolbarap:bar_confirm", "--confirm", "Yes");
        assertTrue(out.contains("ST2403-1 \nST2403-2 \n"), out);
        assertTrue(out.contains("operation confirmchecking success pks=[2]"), out);
    }

    @Test
    void billWithSettlementDetailsIsNotDeleted(@TempDir Path dir) throws Exception {
        // Bill 1's number matches plane settlement 11's checkingbillnum, so the delete shows the
        // has-settlement-details tip and is cancelled.
        String out = list(dir, "er_checkingbill", CheckingBillList.class.getName(), "--select", "1", "--item", "toolbarap:bar_del:delete");
        assertTrue(out.contains("tip 月结账单存在结算明细，不能删除。"), out);
        assertTrue(out.contains("operation delete cancelled"), out);
    }

    @Test
    void fetchingBillsOpensTheDialogForTheCompanyAndShowsItsOutcome(@TempDir Path dir) throws Exception {
        // The --return value is what the opened dialog hands back; with isSuccess false its detail
        // is shown as an error.
        String out = list(dir, "er_checkingbill", CheckingBillList.class.getName(), "--item", "toolbarap:getcheckingbillbtn",
            "--return", "{\"isSuccess\": false, \"detail\": \"未找到对应服务。\"}");
        // The dialog opens in ADDNEW status with the company 100000 passed as settlemain.
        assertTrue(out.contains("showForm FormShowParameter{formId=er_getcheckingbill, status=ADDNEW, customParams={settlemain=100000}}"), out);
        assertTrue(out.contains("error 未找到对应服务。"), out);
    }

    private static String fetch(Path dir, String server) throws Exception {
        Path records = dir.resolve("suppliers.json");
        // The _fields entry declares settlemain and org on the dialog as references to bos_org;
        // supplier 52 is enabled with credentials, 53 enabled without them, and 54 disabled.
        Files.writeString(records, """
            {"_fields": {"er_getcheckingbill": {"settlemain": "ref:bos_org", "org": "ref:bos_org"}},
             "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}],
             "er_biz_info": [{"id": 52, "number": "CHAILVYIHAO", "name": "T1", "enable": "1", "reservedfield2": "${server}", "appkey": "k", "appsecurity": "s"},
                             {"id": 53, "number": "XIECHENG", "name": "Ctrip", "enable": "1"},
                             {"id": 54, "number": "DIDI", "name": "Didi", "enable": "0"}]}
            """);
        Path answers = dir.resolve("server.json");
        Files.writeString(answers, """
            {"POST /api/token/getToken": {"body": {"errmsg": "成功", "data": {"access_token": "T0K"}}},
             "POST /api/consumptiondetail/queryBillInfoForOpenPT": {"body": {"errcode": "0", "data": []}}}
            """);
        // Every fetch uses the same month, product type "3" and settlemain 100000; only the
        // supplier number varies.
        return Runner.run("form", "--records", records.toString(), "--server", answers.toString(), "--form", "er_getcheckingbill",
            "--type", "form", "--param", "settlemain=100000", "--plugin", GetCheckingBillPlugin.class.getName(),
            "--control", "org=kd.bos.form.field.OrgEdit", "--control", "settlemain=kd.bos.form.field.BasedataEdit",
            "--control", "btnok=kd.bos.form.control.Button", "--value", "server=" + server, "--value", "perioddate=2024-03-01",
            "--value", "producttype=\"3\"", "--click", "btnok");
    }

    @Test
    void fetchDialogAsksTheSupplierForTheMonthsBills(@TempDir Path dir) throws Exception {
        String out = fetch(dir, "CHAILVYIHAO");
        // The token from getToken is sent as access_token, product type 3 as includeProductId,
        // settlemain 100000 as becode, and the month 2024-03 as both beginTime and endTime.
        assertTrue(out.contains("server got: POST /api/consumptiondetail/queryBillInfoForOpenPT {\"access_token\":\"T0K\",\"data\":{\"includeProductId\":\"3\",\"becode\":\"100000\",\"beginTime\":\"2024-03\",\"endTime\":\"2024-03\""), out);
        assertTrue(out.contains("returned {\"isSuccess\":true}"), out);
    }

    @Test
    void fetchDialogRefusesDisabledAndUnsupportedSuppliers(@TempDir Path dir) throws Exception {
        // A disabled supplier stops the dialog with a tip, whereas the enabled supplier without a
        // fetch service answers through the returned value with isSuccess false.
        String disabled = fetch(dir, "DIDI");
        assertTrue(disabled.contains("tip 服务商已被禁用。"), disabled);
        String ctrip = fetch(dir, "XIECHENG");
        assertTrue(ctrip.contains("returned {\"detail\":\"未找到对应服务。\",\"isSuccess\":false}"), ctrip);
    }

    @Test
    void onlyUnbalancedSettlementsCanBeSetEqual(@TempDir Path dir) throws Exception {
        // Selecting unbalanced settlement 21 opens the settlement dialog with the list's form id,
        // the selected id in orders, show=false and type=4.
        String ok = list(dir, "er_hotelcheckingbill", HotelAndPlaneCheckingBillList.class.getName(), "--select", "21",
            "--item", "toolbarap:manualsetequal:manualsetequal");
        assertTrue(ok.contains("showForm FormShowParameter{formId=er_settlementdialog, status=ADDNEW, customParams={formId=er_hotelcheckingbill, show=false, orders=[21], type=4}"), ok);
        String balanced = list(dir, "er_hotelcheckingbill", HotelAndPlaneCheckingBillList.class.getName(), "--select", "22",
            "--item", "toolbarap:manualsetequal:manualsetequal");
        assertTrue(balanced.contains("tip 只允许选择未对平的结算单进行调整。"), balanced);
        // an unbalanced settlement is not paid
        String pay = list(dir, "er_hotelcheckingbill", HotelAndPlaneCheckingBillList.class.getName(), "--select", "21",
            "--item", "toolbarap:push_payhotel:push_payhotel");
        // Paying settlement 21 is refused with a message counting one unbalanced record, and the
        // push operation is cancelled.
        assertTrue(pay.contains("message 付款失败 | 选中记录存在1条未对平；"), pay);
        assertTrue(pay.contains("operation push_payhotel cancelled"), pay);
    }

    @Test
    void settingDialogStartsOnLastMonthAndHandsBackItsValues() {
        // hidecontrols is a JSON array of control keys; company is hidden, and the parameter is
        // handed back along with the dialog's data.
        String out = Runner.run("form", "--form", "er_checkingsetting", "--type", "form", "--param", "hidecontrols=[\"company\"]",
            "--plugin", kd.fi.er.formplugin.trip.payinvoice.CheckingSetting.class.getName(),
            "--control", "checkdate=kd.bos.form.field.DateEdit", "--click", "okbtn");
        // The expected default is the first day of the previous month, computed the same way, so
        // both checkdate and enddate start there.
        String lastMonth = java.time.LocalDate.now().minusMonths(1).withDayOfMonth(1).toString();
        assertTrue(out.contains("visible false company"), out);
        assertTrue(out.contains("data {\"checkdate\":\"" + lastMonth + "\",\"enddate\":\"" + lastMonth + "\"}"), out);
        assertTrue(out.contains("\"hidecontrols\":[\"company\"]"), out);
    }

    @Test
    void expenseListsAreSentToTheirReadersUnlessAuditedOrSwitchedOff(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // List 1 is status A and due for sending, list 2 has status C, and list 3 has needsend
        // false; user 1001 is the reader of each, and one email template serves the list's message
        // scene.
        Files.writeString(records, """
            {"_fields": {"er_checking_exp_list": {"user": "mulbasedata:bos_user"}},
             "bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001"}],
             "bos_org": [{"id": 200, "name": "Sales", "number": "S"}],
             "msg_channel": [{"id": 90, "number": "email", "enable": true}],
             "msg_template": [{"id": 91, "number": "T1", "type": "message", "channel": "email", "scene": "er_checking_exp_list_msg", "entity": "er_checking_exp_list"}],
             "er_checking_exp_list": [
               {"id": 1, "billno": "EL-1", "billstatus": "A", "needsend": true, "msgcount": 0, "user": [{"fbasedataid": {"id": 1001}}],
                "costdept": {"id": 200}, "period": "2024-03-01", "formid": "er_planecheckingbill"},
               {"id": 2, "billno": "EL-2", "billstatus": "C", "needsend": true, "msgcount": 0, "user": [{"fbasedataid": {"id": 1001}}], "costdept": {"id": 200}},
               {"id": 3, "billno": "EL-3", "billstatus": "A", "needsend": false, "msgcount": 0, "user": [{"fbasedataid": {"id": 1001}}], "costdept": {"id": 200}}]}
            """);
        // Index 10 of this array is the --select value, so the later runs change only which list
        // is selected.
        String[] send = {"form", "--records", records.toString(), "--form", "er_checking_exp_list", "--type", "list",
            "--plugin", kd.fi.er.formplugin.trip.dailybiz.ErCheckingExpListBillList.class.getName(), "--select", "1", "--item", "toolbarap:sendmsg:sendmsg"};
        String sent = Runner.run(send);
        // The title joins the period month, the cost department name and the plane expense list
        // label, and sending raises msgcount from 0 to 1.
        assertTrue(sent.contains("message to [1001] [email] 2024-03Sales机票费用清单"), sent);
        assertTrue(sent.contains("changed er_checking_exp_list 1 {\"msgcount\":1}"), sent);
        send[10] = "2";
        // List 2, whose billstatus is C, gets the already-audited tip; list 3 gets the
        // not-to-be-sent tip.
        assertTrue(Runner.run(send).contains("tip 存在已审核的单据，已审核的单据无需消息推送。"));
        send[10] = "3";
        assertTrue(Runner.run(send).contains("tip 选择的单据中存在不需要推送的单据。"));
    }
}
