/*
 * Drives the er_triptest form with TripTestFormPlugin: each run sets server, function, type CAR
 * and the message, then runs the btnok operation. The tests read the records the plugin adds or
 * changes. Seven tests cover saving a car order, taking the department from a daily application,
 * writing an invoice result back and saving a car settlement. They also cover orders and
 * settlements whose list starts with another product, and downloading an itinerary image. Records
 * with a _fields entry declare the extra fields that the saved bills need.
 */
package kd.fi.er.business.trip.iscadmin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.trip.TripRun;

/** The integration test window feeds a supplier's message to the chosen service: orders, settlements and itinerary images are saved, invoice results written back. */
class TripTestFormPluginTest {

    /**
     * This shorthand covers the common case: no outside-server answers and the supplier number
     * fixed at XIECHENG.
     */
    private static String run(Path dir, String records, String function, String message) throws Exception {
        return run(dir, records, null, "XIECHENG", function, message);
    }

    /**
     * The message goes into param_tag after fastjson's toJSONString, so the JSON text arrives as
     * one quoted string value with its quotes and line breaks escaped.
     */
    private static String run(Path dir, String records, String answers, String server, String function, String message) throws Exception {
        return TripRun.run(dir, records, answers, "form", "--form", "er_triptest", "--type", "form", "--plugin", TripTestFormPlugin.class.getName(),
            "--value", "server=" + server, "--value", "function=" + function, "--value", "type=CAR",
            "--value", "param_tag=" + com.alibaba.fastjson.JSON.toJSONString(message), "--op", "btnok");
    }

    @Test
    void savesTheSuppliersCarOrder(@TempDir Path dir) throws Exception {
        // The answer's JouneryID TR-1 matches the audited trip request 5001, whose applier 1001 is
        // also the order's employee. The supplier's checkingcurrency 7 is expected on the saved
        // order.
        String out = run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "checkingcurrency": {"id": 7}}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "er_tripreqbill": [{"id": 5001, "billno": "TR-1", "billstatus": "E", "applier": {"id": 1001}, "company": {"id": 100000}}],
             "_fields": {"er_vehiclebill": {"server": "text", "ordernum": "text", "oabillnum": "text", "parentordernum": "text", "passegername": "text",
                         "departaddress": "text", "arriveaddress": "text", "vendorname": "text", "orderstatus": "text", "usetime": "date", "happenddate": "date"}}}
            """, "orderInvoke", """
            {"ItineraryList": [{"CarQuickOrderInfoList": [{
              "BasicInfo": {"OrderId": "C-100", "CreateTime": "2024-03-10 09:00:00", "JouneryID": "TR-1", "FeeType": "C", "PaymentType": "ACCNT",
                            "OrderStatus": "Successful", "PaymentStatus": "S", "PreEmployeeID": "u1001", "PreEmployeeName": "Li Lei", "EmployeeId": "u1001"},
              "PaymentInfoList": [], "PassengerInfo": {"PassengerName": "Li Lei"},
              "OrderProduct": {"UseTime": "2024-03-10 10:00:00", "DepartAddress": {"Address": "Airport", "CityName": "Shanghai"},
                               "ArriveAddress": {"Address": "Office"}, "Vendor": {"VendorName": "V1"}, "Vehicle": {"VehicleId": "1"}}}]}]}
            """);
        // Only the first added vehicle order and what follows it are searched.
        String order = out.substring(out.indexOf("added er_vehiclebill "));
        // Expected values: happenddate carries the CreateTime value rather than the later UseTime,
        // sourcebookedid is user 1001 found by the u1001 employee number, and oabillformid names
        // the trip request form that matched TR-1.
        for (String field : new String[] {"\"ordernum\":\"C-100\"", "\"oabillnum\":\"TR-1\"", "\"server\":\"XIECHENG\"", "\"departaddress\":\"Airport\"",
            "\"happenddate\":\"2024-03-10 09:00:00\"", "\"currency\":{\"id\":7}", "\"sourcebookedid\":1001", "\"oabillformid\":\"er_tripreqbill\""}) {
            assertTrue(order.contains(field), out);
        }
        // Saving the order also adds an er_allorderbill record whose orderformid names the vehicle
        // order form.
        assertTrue(out.contains("added er_allorderbill {\"orderformid\":\"er_vehiclebill\""), out);
    }

    @Test
    void givesTheCarOrderTheDepartmentOfItsDailyApplication(@TempDir Path dir) throws Exception {
        // Here JouneryID DA-1 matches a daily application rather than a trip request. The
        // application's org 100010 differs from the user's department 100000, and the order's
        // booked dept is expected to be 100010.
        String out = run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "checkingcurrency": {"id": 7}}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}, {"id": 100010, "number": "1010", "name": "Sales"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "er_dailyapplybill": [{"id": 5101, "billno": "DA-1", "billstatus": "E", "org": {"id": 100010}, "company": {"id": 100000}}],
             "_fields": {"er_vehiclebill": {"server": "text", "ordernum": "text", "oabillnum": "text", "parentordernum": "text", "orderstatus": "text"}}}
            """, "orderInvoke", """
            {"ItineraryList": [{"CarQuickOrderInfoList": [{
              "BasicInfo": {"OrderId": "C-100", "CreateTime": "2024-03-10 09:00:00", "JouneryID": "DA-1", "FeeType": "C", "PaymentType": "ACCNT",
                            "OrderStatus": "Successful", "PaymentStatus": "S", "PreEmployeeID": "u1001", "PreEmployeeName": "Li Lei", "EmployeeId": "u1001"},
              "PaymentInfoList": [], "PassengerInfo": {"PassengerName": "Li Lei"},
              "OrderProduct": {"UseTime": "2024-03-10 10:00:00", "DepartAddress": {"Address": "Airport", "CityName": "Shanghai"},
                               "ArriveAddress": {"Address": "Office"}, "Vendor": {"VendorName": "V1"}, "Vehicle": {"VehicleId": "1"}}}]}]}
            """);
        assertTrue(out.contains("added er_vehiclebill "), out);
        // The booked dept is checked only in the vehicle order's own JSON.
        assertTrue(out.substring(out.indexOf("added er_vehiclebill ")).contains("\"bookeddept\":{\"id\":100010}"), out);
    }

    @Test
    void writesAnInvoiceResultBack(@TempDir Path dir) throws Exception {
        // The invoice bill's trdinvoiceid equals the message's CustInvSequence 8301, and its
        // invoicestatus starts at 2. No supplier or currency records are needed for this function.
        String out = run(dir, """
            {"er_invoiceorderbill": [{"id": 8301, "billno": "INV-1", "server": "XIECHENG", "trdinvoiceid": "8301", "invoicestatus": "2"}]}
            """, "invoiceReceiveInvoke", """
            {"CustInvSequence": "8301", "InvoiceNo": "0001", "InvoiceCode": "C1", "InvoiceDate": "2024-03-05", "TaxAmount": 12.00, "InvoiceAmount": 212.00}
            """);
        // Bill 8301 is expected to change to invoicestatus 3 and to take InvoiceNo 0001 as its
        // invoicenum.
        String invoice = out.substring(out.indexOf("changed er_invoiceorderbill 8301 "));
        assertTrue(invoice.contains("\"invoicestatus\":\"3\"") && invoice.contains("\"invoicenum\":\"0001\""), out);
    }

    @Test
    void savesTheSuppliersCarSettlement(@TempDir Path dir) throws Exception {
        // The detail has ProductType 4 and SelType M, with RealAmountHasPost 53.5 and ServerFee 2.
        // Its CorpInfo journey TR-1 ties it to request 5001, and its PreEmployeeID u1001 ties it
        // to user 1001.
        String out = run(dir, """
            {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "checkingcurrency": {"id": 7}}],
             "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
             "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
             "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
             "er_tripreqbill": [{"id": 5001, "billno": "TR-1", "billstatus": "E", "applier": {"id": 1001}, "company": {"id": 100000}}],
             "_fields": {"er_vehiclecheckingbill": {"server": "text", "ordernum": "text", "batchno": "text", "oabillnum": "text",
                         "totalamount": "decimal", "servicefee": "decimal", "dealamount": "decimal"}}}
            """, "checkingInvoke", """
            {"CarOrderAccountSettlementList": [{"CarSettlementDetailList": [{
              "SettlementBaseInfo": {"ProductType": 4, "CreateTime": "2024-03-11 08:00:00", "SelType": "M", "BatchNo": "B-1", "RealAmountHasPost": 53.5,
                                     "ServerFee": 2, "PostServiceFee": 0, "ExpressFee": 0, "Amount": 50, "CarValueAddFee": 1.5, "CarAddTaxAmount": 0, "PenaltyFee": 0},
              "OrderDetail": {"OrderBaseInfo": {"OrderID": "C-100", "OrderStatus": "Successful", "OrderDate": "2024-03-10 09:00:00", "PreEmployeeID": "u1001", "UserName": "Li Lei"},
                              "CorpInfo": {"AccountId": 77, "JouneryId": "TR-1"},
                              "QuickProductInfo": {"DepartureCityName": "Shanghai", "UseTime": "2024-03-10 10:00:00.000"}}}]}]}
            """);
        // Only the added settlement's JSON is searched.
        String checking = out.substring(out.indexOf("added er_vehiclecheckingbill "));
        // company account (M): payable 53.50, of which service fee 2.00
        for (String field : new String[] {"\"ordernum\":\"C-100\"", "\"batchno\":\"B-1\"", "\"totalamount\":53.5", "\"servicefee\":2",
            "\"dealamount\":53.5", "\"currency\":7", "\"settledept\":100000", "\"sourcebookedid\":1001"}) {
            assertTrue(checking.contains(field), out);
        }
        // Saving the settlement also adds an er_allcheckingbill record whose checkingformid names
        // the vehicle checking form.
        assertTrue(out.contains("added er_allcheckingbill {\"checkingformid\":\"er_vehiclecheckingbill\""), out);
    }

    /** A car settlement list whose first detail is of another product than car hailing (ProductType 4). */
    private static final String CAR_LIST_AFTER_ANOTHER_PRODUCT = """
        {"CarOrderAccountSettlementList": [{"CarSettlementDetailList": [
          {"SettlementBaseInfo": {"ProductType": 1, "SelType": "M", "RealAmountHasPost": 10}},
          {"SettlementBaseInfo": {"ProductType": 4, "CreateTime": "2024-03-11 08:00:00", "SelType": "M", "BatchNo": "B-1", "RealAmountHasPost": 53.5,
                                 "ServerFee": 2, "PostServiceFee": 0, "ExpressFee": 0, "Amount": 50, "CarValueAddFee": 1.5, "CarAddTaxAmount": 0, "PenaltyFee": 0},
           "OrderDetail": {"OrderBaseInfo": {"OrderID": "C-100", "OrderStatus": "Successful", "OrderDate": "2024-03-10 09:00:00", "PreEmployeeID": "u1001", "UserName": "Li Lei"},
                           "CorpInfo": {"AccountId": 77, "JouneryId": "TR-1"},
                           "QuickProductInfo": {"DepartureCityName": "Shanghai", "UseTime": "2024-03-10 10:00:00.000"}}}]}]}
        """;

    /**
     * These records are shared by the two tests that follow. One test saves a vehicle order from
     * the list and the other a vehicle settlement, so fields are declared for both er_vehiclebill
     * and er_vehiclecheckingbill.
     */
    private static final String CAR_RECORDS = """
        {"er_biz_info": [{"id": 1, "number": "XIECHENG", "name": "Ctrip", "enable": "1", "checkingcurrency": {"id": 7}}],
         "bd_currency": [{"id": 7, "number": "CNY", "name": "Renminbi"}],
         "bos_org": [{"id": 100000, "number": "1000", "name": "Head office"}],
         "bos_user": [{"id": 1001, "number": "u1001", "name": "Li Lei", "entryentity": [{"dpt": {"id": 100000}, "ispartjob": false}]}],
         "er_tripreqbill": [{"id": 5001, "billno": "TR-1", "billstatus": "E", "applier": {"id": 1001}, "company": {"id": 100000}}],
         "_fields": {"er_vehiclebill": {"server": "text", "ordernum": "text", "oabillnum": "text", "parentordernum": "text", "orderstatus": "text"},
                     "er_vehiclecheckingbill": {"server": "text", "ordernum": "text", "batchno": "text", "oabillnum": "text"}}}
        """;

    @Test
    void updatesTheCarOrderThatFollowsAnotherProduct(@TempDir Path dir) throws Exception {
        // orderUpdateInvoke gets the settlement-shaped list. Its ProductType 1 detail comes first,
        // yet the car detail after it must still yield order C-100.
        String out = run(dir, CAR_RECORDS, "orderUpdateInvoke", CAR_LIST_AFTER_ANOTHER_PRODUCT);
        assertTrue(out.contains("added er_vehiclebill "), out);
        assertTrue(out.substring(out.indexOf("added er_vehiclebill ")).contains("\"ordernum\":\"C-100\""), out);
    }

    @Test
    void savesTheCarSettlementThatFollowsAnotherProduct(@TempDir Path dir) throws Exception {
        // The same list fed to checkingInvoke must still save a settlement for C-100; the leading
        // detail of the other product does not stop it.
        String out = run(dir, CAR_RECORDS, "checkingInvoke", CAR_LIST_AFTER_ANOTHER_PRODUCT);
        assertTrue(out.contains("added er_vehiclecheckingbill "), out);
        assertTrue(out.substring(out.indexOf("added er_vehiclecheckingbill ")).contains("\"ordernum\":\"C-100\""), out);
    }

    @Test
    void savesAnItineraryImage(@TempDir Path dir) throws Exception {
        // A different supplier is used, with one plane bill whose ordernum is O1-u1001, the
        // message's orderId and passenger staff number joined by a dash, and whose ticketnum
        // equals otherNo. The answers file serves the image's path.
        String out = run(dir, """
            {"er_biz_info": [{"id": 1, "number": "CHAILVYIHAO", "name": "T1", "enable": "1"}],
             "er_planebill": [{"id": 8201, "billno": "PL-1", "server": "CHAILVYIHAO", "ordernum": "O1-u1001", "ticketnum": "999-1"}]}
            """, """
            {"GET /img/1.pdf": {"body": "PDF-IMAGE"}}
            """, "CHAILVYIHAO", "imageInvoke", """
            {"data": {"travelInfo": [{"orderId": "O1", "passengerOutStaffNo": "u1001", "otherNo": "999-1", "serialNumber": "S1",
                                      "imageAddress": "https://t1.example/img/1.pdf", "imageSuffixes": "pdf"}]}}
            """);
        // The logged request carries only the path part of the message's imageAddress.
        assertTrue(out.contains("server got: GET /img/1.pdf"), out);
        // downloadlink keeps the full imageAddress. kddownloadlink is /tripplane/ followed by the
        // supplier number, an underscore, the bill's ordernum, a dot and imageSuffixes.
        // serialNumber S1 becomes itinerarynum.
        assertTrue(out.contains("changed er_planebill 8201 {\"downloadlink\":\"https://t1.example/img/1.pdf\","
            + "\"kddownloadlink\":\"/tripplane/CHAILVYIHAO_O1-u1001.pdf\",\"itinerarynum\":\"S1\"}"), out);
    }
}
