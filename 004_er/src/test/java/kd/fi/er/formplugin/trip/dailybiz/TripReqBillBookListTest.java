/*
 * Tests that booking from the trip request list only goes ahead for an approved trip request that
 * is not a travel loan, and only when an enabled supplier exists. Each test writes the records
 * into a temp directory and drives the list through the runner, which prints a trace of dialogs,
 * tips, control changes and returned values. The assertions then search that trace text. On
 * success the booking chooser opens with the bill id, the chosen key comes back, and the supplier
 * login URL is built from the request's number and start date.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Booking from the trip request list: only an approved trip request (no travel loan) is booked. */
class TripReqBillBookListTest {

    /**
     * A JSON fragment with a leading newline and a trailing comma, spliced in after bos_org so the
     * records stay valid JSON; passing "" drops the er_biz_info table and so leaves no enabled
     * supplier.
     */
    private static final String SUPPLIER = "\n \"er_biz_info\": [{\"id\": 50, \"number\": \"XIECHENG\", \"name\": \"Ctrip\", \"enable\": \"1\"}],";

    private static String book(Path dir, String pk) throws Exception {
        return book(dir, pk, SUPPLIER);
    }

    /**
     * Three requests from one applier: 3001 is approved ("E") and no loan, 3002 has status "B",
     * and 3003 is approved but isloan is true. The records file is rewritten on each call, so
     * calls share no state.
     */
    private static String book(Path dir, String pk, String supplier) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001", "entryentity": [{"id": 1101, "dpt": {"id": 100000}, "ispartjob": false}]}],
             "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}],%s
             "er_tripreqbill": [
               {"id": 3001, "billno": "TR-1", "billstatus": "E", "isloan": false, "applier": {"id": 1001}},
               {"id": 3002, "billno": "TR-2", "billstatus": "B", "isloan": false, "applier": {"id": 1001}},
               {"id": 3003, "billno": "TL-3", "billstatus": "E", "isloan": true, "applier": {"id": 1001}}]}
            """.formatted(supplier));
        // Selects one request by its id and clicks the list's book toolbar item; the runner's
        // trace comes back as a string for the assertions.
        return Runner.run("form", "--records", records.toString(), "--form", "er_tripreqbill", "--type", "list",
            "--plugin", TripReqBillBookList.class.getName(), "--select", pk, "--item", "toolbarap:book");
    }

    @Test
    void approvedRequestIsBookedAtTheChosenSupplier(@TempDir Path dir) throws Exception {
        // A fuller record than book() writes: the supplier carries app key, secret and corp
        // fields, and the request has company, cities, dates and one trip row, which the login URL
        // needs.
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"bos_user": [{"id": 1001, "name": "Li Lei", "number": "U1001", "entryentity": [{"id": 1101, "dpt": {"id": 100000}, "ispartjob": false}]}],
             "bos_org": [{"id": 100000, "name": "Head Co", "number": "HQ"}],
             "bd_admindivision": [{"id": 901, "name": "Shenzhen"}, {"id": 902, "name": "Beijing"}],
             "er_biz_info": [{"id": 50, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "authorizresyncuser": "0",
                              "appkey": "k", "appsecurity": "s", "reservedfield1": "corp1"}],
             "er_tripreqbill": [{"id": 3001, "billno": "TR-1", "billstatus": "E", "isloan": false, "applier": {"id": 1001},
                "company": {"id": 100000}, "costcompany": {"id": 100000}, "rfrom": "Shenzhen", "rfirstto": "Beijing",
                "rstartdate": "2024-03-05", "rfirstenddate": "2024-03-08", "tripentry": [{"id": 31, "from": {"id": 901}, "to": {"id": 902}}]}]}
            """);
        Path answers = dir.resolve("server.json");
        // Canned server answer keyed by method and path; its Ticket "TK1" is expected to reappear
        // in the login URL.
        Files.writeString(answers, "{\"POST /corpservice/authorize/getticket\": {\"body\": {\"Status\": {\"Success\": true}, \"Ticket\": \"TK1\"}}}");
        // --enter runs the opened chooser with its own plugin and clicks corp_domair in it, so the
        // chooser's returned value travels back into the list plugin.
        String out = Runner.run("form", "--records", records.toString(), "--server", answers.toString(), "--form", "er_tripreqbill",
            "--type", "list", "--plugin", TripReqBillBookList.class.getName(), "--control", "tabap=kd.bos.form.container.Tab",
            "--select", "3001", "--item", "toolbarap:book", "--enter", kd.fi.er.formplugin.web.TripBookChooseEdit.class.getName(),
            "--click", "corp_domair");
        assertTrue(out.contains("showForm FormShowParameter{formId=er_bookchoose, status=ADDNEW, customParams={billId=3001}"), out);
        assertTrue(out.contains("returned {\"billId\":3001,\"key\":\"corp_domair\"}"), out);
        // the supplier's login page opens on the request: its number and start date
        assertTrue(out.contains("openUrl ") && out.contains("triplogin.html?AppKey=k&Ticket=TK1&EmployeeID=U1001&"), out);
        // TA carries the request's bill number and DDate1 its start date, read from the selected
        // record.
        assertTrue(out.contains("&TA=TR-1&") && out.contains("&DDate1=2024-03-05&"), out);
    }

    @Test
    void unapprovedRequestAndTravelLoanAreNotBooked(@TempDir Path dir) throws Exception {
        // 3002 is refused for not being approved, and 3003 for being a travel loan, even though it
        // is approved.
        assertTrue(book(dir, "3002").contains("tip 出差申请单审批通过才可以预订。"));
        assertTrue(book(dir, "3003").contains("tip 出差借款单不允许预订，请填写出差申请单进行预订。"));
    }

    @Test
    void withoutAnEnabledSupplierThereIsNoBooking(@TempDir Path dir) throws Exception {
        // With no er_biz_info rows the book item is hidden and a not-yet-available message is
        // shown instead.
        String out = book(dir, "3001", "");
        assertTrue(out.contains("visible false book"), out);
        assertTrue(out.contains("message 暂时没有开通商旅预订试点功能,敬请期待~"), out);
    }
}
