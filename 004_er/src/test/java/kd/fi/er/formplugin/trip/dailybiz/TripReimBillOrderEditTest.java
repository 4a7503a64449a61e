/*
 * Tests order handling on travel and public reimbursement bills through Runner, which loads bill
 * records, opens a bill by pk with one plugin, replays operations, clicks, value changes, row
 * deletions and dialog returns, and logs tips, shown forms and the bill's data as JSON.
 * Monthly-settled rows (isexistmonthly) recur throughout: they block copy and delete, keep their
 * booked amounts, and move between trips whole. Other cases cover the ticket invoice dropped with
 * its order row, the parameters sent to the order picker, where picked orders are inserted, and
 * the mobile page.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** Orders on reimbursement bills: monthly-settled rows are kept as booked. */
class TripReimBillOrderEditTest {

    @Test
    void tripWithMonthlySettledOrdersIsNeitherCopiedNorDeleted(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Trip 11 holds a monthly row with settlementtype "2" and order HT-9, and trip 12 holds
        // only an ordinary row, so only trip 11 should block copy and delete.
        Files.writeString(records, """
            {"er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "billstatus": "A", "tripentry": [
               {"id": 11, "from": {"id": 901, "_entity": "bd_admindivision", "name": "Shenzhen"}, "to": {"id": 902, "_entity": "bd_admindivision", "name": "Beijing"},
                "startdate": "2024-03-05", "enddate": "2024-03-08", "isexistmonthly": true,
                "entryentity": [{"id": 111, "settlementtype": "2", "ordernum": "HT-9", "entryamount": 300.00}]},
               {"id": 12, "from": {"id": 902, "_entity": "bd_admindivision", "name": "Beijing"}, "to": {"id": 903, "_entity": "bd_admindivision", "name": "Shanghai"},
                "startdate": "2024-03-08", "enddate": "2024-03-10", "isexistmonthly": false,
                "entryentity": [{"id": 121, "settlementtype": "1", "entryamount": 100.00}]}]}]}
            """);
        // The two --op flags run copy and delete in turn, then moveexpense is clicked without a
        // dialog answer.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripReimBillOrderEdit.class.getName(), "--op", "copyentryrowentry", "--op", "deletetripentry", "--click", "moveexpense");
        // Each refusal tip is logged immediately before the matching cancellation line.
        assertTrue(out.contains("tip 含有月结的分录不允许复制。\n  operation copyentryrowentry cancelled"), out);
        assertTrue(out.contains("tip 含有月结的分录不允许删除。\n  operation deletetripentry cancelled"), out);
        // moving an expense offers the bill's trips
        assertTrue(out.contains("formId=er_tripsection, status=ADDNEW, customParams={tripentry=[{locationsection=Shenzhen-Beijing, datesection=03.05-03.08"), out);
        // Each trip is offered with its from and to names joined by a hyphen and its dates as
        // month.day, so 2024-03-08 to 2024-03-10 becomes 03.08-03.10.
        assertTrue(out.contains("{locationsection=Beijing-Shanghai, datesection=03.08-03.10"), out);
    }

    @Test
    void publicReimbursementShowsItsOrdersAndKeepsBookedAmounts(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"er_publicreimbursebill": [{"id": 1, "billno": "PR-1", "billstatus": "A", "reimbursetype": "other",
               "expenseentryentity": [
                 {"id": 11, "expenseamount": 500.00, "isexistmonthly": true, "tripbookamount": 500.00, "tripbookcuramount": 500.00, "ordernum": ""},
                 {"id": 12, "expenseamount": 80.00, "isexistmonthly": false, "tripbookamount": 0.00, "tripbookcuramount": 0.00, "ordernum": ""}],
               "orderentry": [{"id": 21, "ordernumber": "HT-9", "ordexpenseentryid": 11}, {"id": 22, "ordernumber": "HT-10", "ordexpenseentryid": 11}]}]}
            """);
        // Row 0 is lowered from 500 to 480, below its tripbookamount of 500, while row 1, with no
        // booking, is lowered from 80 to 60.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_publicreimbursebill", "--pk", "1",
            "--plugin", PublicReimBillOrderEdit.class.getName(), "--control", "order_advconap=kd.bos.form.container.AdvContainer",
            "--value", "expenseamount@0=480.00", "--value", "expenseamount@1=60.00");
        // Row 11 stays at 500 and its ordernum is filled from both order rows whose
        // ordexpenseentryid is 11, joined with a full-width comma.
        assertTrue(out.contains("\"id\":11,\"expenseamount\":500,\"isexistmonthly\":true,\"tripbookamount\":500,\"tripbookcuramount\":500,\"ordernum\":\"HT-9，HT-10\""), out);
        assertTrue(out.contains("tip 已关联商旅订单的费用明细行报销金额不允许小于商旅预订金额。"), out);
        // The row without a booking accepts its new amount of 60.
        assertTrue(out.contains("\"id\":12,\"expenseamount\":60,"), out);

        // deleting the booked row takes its orders with it
        String deleted = Runner.run("form", "--records", records.toString(), "--form", "er_publicreimbursebill", "--pk", "1",
            "--plugin", PublicReimBillOrderEdit.class.getName(), "--control", "order_advconap=kd.bos.form.container.AdvContainer",
            "--delrow", "expenseentryentity@0");
        // Both order rows point at expense row 11, so deleting it leaves orderentry empty and
        // monthsettleamount at 0.
        assertTrue(deleted.contains("\"orderentry\":[],\"monthsettleamount\":0"), deleted);
    }

    @Test
    void deletingAnOrderExpenseRowDropsItsTicketInvoice(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Plane order PL-1 has ticket 7812 with ordertype "1", matching invoice 21; invoice 22 has
        // a different number and ordertype "0".
        Files.writeString(records, """
            {"er_planebill": [{"id": 5, "ordernum": "PL-1", "ticketnum": "7812", "ordertype": "1"}],
             "er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "billkind": "0",
               "tripentry": [{"id": 11, "entryentity": [{"id": 111, "ordernum": "PL-1", "entryamount": 800.00},
                                                        {"id": 112, "ordernum": "", "entryamount": 50.00}]}],
               "invoiceentry": [{"id": 21, "invoiceno": "7812", "ordertype": "1"}, {"id": 22, "invoiceno": "99001", "ordertype": "0"}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripBusinessTravelInvoicePlugin.class.getName(), "--delrow", "entryentity@0");
        // Deleting the PL-1 expense row removes the invoice with its ticket number, and the
        // remaining invoice 22 is renumbered to seq 1.
        assertTrue(out.contains("\"invoiceentry\":[{\"seq\":1,\"id\":22,\"invoiceno\":\"99001\""), out);
        // The remaining expense row 112 likewise becomes seq 1.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"id\":112,"), out);
    }

    @Test
    void orderPickerGetsTheOrdersAlreadyOnTheBill(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // A row's ordernum may hold several comma-separated orders, as row 111 does with PL-1 and
        // PL-2.
        Files.writeString(records, """
            {"er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "billstatus": "A", "company": {"id": 100000, "_entity": "bos_org"},
               "applier": {"id": 1001, "_entity": "bos_user"},
               "tripentry": [{"id": 11, "entryentity": [{"id": 111, "ordernum": "PL-1,PL-2"}, {"id": 112, "ordernum": "HT-9"}]}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripReimBillUpOrdersPlugin.class.getName(), "--click", "chooseorder");
        assertTrue(out.contains("formId=er_travel_up_order"), out);
        assertTrue(out.contains("applier=1001"), out);
        assertTrue(out.contains("companyId=100000"), out);
        // The picker receives the applier, the company and all three order numbers already on the
        // bill, including both parts of the comma-separated value.
        assertTrue(out.contains("PL-1") && out.contains("PL-2") && out.contains("HT-9"), out);
    }

    @Test
    void pickedOrdersFollowTheCurrentExpenseRow(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The app parameter sets ordertripreimburse to "1" for org 100000, and both hotel orders
        // are marked isreimburse "0".
        Files.writeString(records, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"ordertripreimburse": "1"}}],
             "_fields": {"er_tripreimbursebill": {"deductibletaxshowtype": "int"}},
             "er_hotelbill": [{"id": 31, "ordernum": "HT-31", "isreimburse": "0", "orderstatus": "10", "totalamount": 300.00, "checkindate": "2024-03-05", "checkoutdate": "2024-03-06"},
                              {"id": 32, "ordernum": "HT-32", "isreimburse": "0", "orderstatus": "10", "totalamount": 200.00, "checkindate": "2024-03-05", "checkoutdate": "2024-03-06"}],
             "er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "deductibletaxshowtype": 1, "company": {"id": 100000, "_entity": "bos_org"},
               "tripentry": [{"id": 11, "entryentity": [{"id": 111, "ordernum": "6611"}]}]}]}
            """);
        // The totalamountlab control is bound as a Label, and the picker's return selects hotel
        // orders 31 and 32 in that order.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripReimBillUpOrdersPlugin.class.getName(), "--control", "totalamountlab=kd.bos.form.control.Label", "--click", "chooseorder",
            "--return", "{\"entryentity\": [{\"_entity\": \"er_hotelbill\", \"id\": 31}, {\"_entity\": \"er_hotelbill\", \"id\": 32}]}");
        // The existing row 111 keeps seq 1, so picked orders are added after it rather than in
        // front.
        assertTrue(out.contains("\"entryentity\":[{\"seq\":1,\"id\":111,\"ordernum\":\"6611\"}"), out);
        int first = out.indexOf("\"ordernum\":\"HT-31\"");
        // The picked rows keep the order of the returned selection, HT-31 before HT-32.
        assertTrue(first > 0 && first < out.indexOf("\"ordernum\":\"HT-32\""), out);
    }

    @Test
    void pickedOrdersComeBeforeTheRowsAfterTheCurrentOne(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, """
            {"_appparams": [{"app": "10MYBGBYHXDU", "org": 100000, "params": {"ordertripreimburse": "1"}}],
             "_fields": {"er_tripreimbursebill": {"deductibletaxshowtype": "int"}},
             "er_hotelbill": [{"id": 31, "ordernum": "HT-31", "isreimburse": "0", "orderstatus": "10", "totalamount": 300.00, "checkindate": "2024-03-05", "checkoutdate": "2024-03-06"}],
             "er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "deductibletaxshowtype": 1, "company": {"id": 100000, "_entity": "bos_org"},
               "tripentry": [{"id": 11, "entryentity": [{"id": 111, "ordernum": "6611"}, {"id": 112, "ordernum": "6612"}]}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripReimBillUpOrdersPlugin.class.getName(), "--control", "totalamountlab=kd.bos.form.control.Label", "--click", "chooseorder",
            "--return", "{\"entryentity\": [{\"_entity\": \"er_hotelbill\", \"id\": 31}]}");
        // The picked order lands between rows 6611 and 6612, after the current row rather than at
        // the end of the entry.
        assertTrue(out.matches("(?s).*\"ordernum\":\"6611\".*\"ordernum\":\"HT-31\".*\"ordernum\":\"6612\".*"), out);
    }

    @Test
    void monthlyExpenseMovesToTheTripChosenInTheSectionDialog(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // The monthly row carries 300 in entryamount, entryappamount and orientryappamount; trip
        // 12's row is an ordinary 100.
        Files.writeString(records, """
            {"er_tripreimbursebill": [{"id": 1, "billno": "TRB-1", "billstatus": "A", "company": {"id": 100000, "_entity": "bos_org"}, "tripentry": [
               {"id": 11, "from": {"id": 901, "_entity": "bd_admindivision", "name": "Shenzhen"}, "to": {"id": 902, "_entity": "bd_admindivision", "name": "Beijing"},
                "startdate": "2024-03-05", "enddate": "2024-03-08", "isexistmonthly": true,
                "entryentity": [{"id": 111, "settlementtype": "2", "ordernum": "HT-9", "entryamount": 300.00, "entryappamount": 300.00, "orientryappamount": 300.00}]},
               {"id": 12, "from": {"id": 902, "_entity": "bd_admindivision", "name": "Beijing"}, "to": {"id": 903, "_entity": "bd_admindivision", "name": "Shanghai"},
                "startdate": "2024-03-08", "enddate": "2024-03-10", "isexistmonthly": false,
                "entryentity": [{"id": 121, "settlementtype": "1", "entryamount": 100.00, "entryappamount": 100.00, "orientryappamount": 100.00}]}]}]}
            """);
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_tripreimbursebill", "--pk", "1",
            "--plugin", TripReimBillOrderEdit.class.getName(), "--click", "moveexpense",
            "--return", "{\"toindex\": 1}");
        // Cuts the log at the bill's data dump so the checks below match only the bill after the
        // move.
        String bill = out.substring(out.indexOf("data {\"id\":1"));
        // the first trip keeps no monthly expense; the second gets it first, with its own row after
        assertTrue(bill.contains("\"isexistmonthly\":false,\"entryentity\":[]"), bill);
        // The moved monthly row becomes seq 1 of trip 12, which is now marked isexistmonthly true,
        // with row 121 after it.
        assertTrue(bill.matches("(?s).*\"id\":12,.*\"isexistmonthly\":true,\"entryentity\":\\[\\{\"seq\":1,\"settlementtype\":\"2\",\"ordernum\":\"HT-9\".*\"id\":121,.*"), bill);
        // The totals are unchanged by the move: 300 monthly and 100 to pay out, approving 300 +
        // 100 = 400.
        assertTrue(bill.contains("\"monthsettleamount\":300,\"encashamount\":100,\"approveamount\":400"), bill);
    }

    @Test
    void mobilePageShowsARowsOrdersAndDropsThemWithTheRow(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        // Row 11 has currency 7 and two hotel orders; row 12 has neither orders nor a booked
        // amount.
        Files.writeString(records, """
            {"er_publicreimbursebill": [{"id": 1, "billno": "PR-1", "billstatus": "A",
               "expenseentryentity": [
                 {"id": 11, "expenseamount": 500.00, "isexistmonthly": true, "tripbookcuramount": 500.00, "entrycurrency": {"id": 7, "_entity": "bd_currency"}},
                 {"id": 12, "expenseamount": 80.00, "isexistmonthly": false, "tripbookcuramount": 0.00}],
               "orderentry": [{"id": 21, "ordernumber": "HT-9", "orderformid": "er_hotelbill", "ordexpenseentryid": 11},
                              {"id": 22, "ordernumber": "HT-10", "orderformid": "er_hotelbill", "ordexpenseentryid": 11}]}]}
            """);
        // On the mobile page row 0 is selected, its order image is clicked, and then row 0 is
        // deleted in the same run.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_publicreimbursebill", "--type", "mobile", "--pk", "1",
            "--plugin", kd.fi.er.formplugin.mobile.PublicReimBillOrderMobileEdit.class.getName(),
            "--select", "expenseentryentity:0", "--click", "image_order", "--delrow", "expenseentryentity@0");
        // The detail page receives the row's order numbers and order form ids, each comma-joined
        // in order-row order, plus the row's currency 7.
        assertTrue(out.contains("formId=er_reimbursedetail_mb, status=ADDNEW, customParams={ordernum=HT-9,HT-10, orderformid=er_hotelbill,er_hotelbill, currencyId=7}"), out);
        // Deleting the row takes both of its orders, leaving orderentry empty and
        // monthsettleamount at 0.
        assertTrue(out.contains("\"orderentry\":[],\"monthsettleamount\":0"), out);
    }
}
