/*
 * Runs the ticket feed methods of ErGetBizBillInfoImpl through the runner's call mode. The runner
 * loads bill records from records.json and answers HTTP requests from server.json. Each test
 * checks substrings of the printed output. The tests cover the new and old output formats, the
 * refusal of other bill types, contract numbers on public reimbursements, and detail lookup by
 * serial number.
 */
package kd.fi.er.business.aef;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * The e-archive feed, called as the runner's call kind does; the invoice cloud is the stand-in
 * server answering from server.json beside records.json.
 */
class ErGetBizBillInfoImplTest {

    /**
     * Resolves both resources beside the test class to file paths. The method is named with the
     * class's full name, and args is a JSON array of the method's arguments.
     */
    private static String call(String method, String args) throws Exception {
        String records = Path.of(ErGetBizBillInfoImplTest.class.getResource("records.json").toURI()).toString();
        String server = Path.of(ErGetBizBillInfoImplTest.class.getResource("server.json").toURI()).toString();
        return Runner.run("call", "--records", records, "--server", server,
            "--method", ErGetBizBillInfoImpl.class.getName() + "." + method, "--args", args);
    }

    @Test
    void ticketsOfABillTakeTheirNumbersFromTheInvoiceCloud() throws Exception {
        String out = call("getBizBillTicketListNew", "[\"er_dailyreimbursebill\", [7001]]");
        assertTrue(out.contains("\"seqno\":\"S-1\""), out);
        assertTrue(out.contains("\"tickettype\":\"RAI_RECEIVER\"") && out.contains("\"invoicenumber\":\"RAIL-0001\""), out);
        assertTrue(out.contains("\"fileurl\":\"http://files.example/S-1.pdf\""), out);
        assertTrue(out.contains("\"tickettype\":\"ATR_RECEIVER\"") && out.contains("\"invoicenumber\":\"AIR-7788\""), out);
        // The transferred-out amount and flag come out as strings, with "1" for true.
        assertTrue(out.contains("\"transferredoutamount\":\"3.5\"") && out.contains("\"istransferredout\":\"1\""), out);
        assertTrue(out.contains("\"hasbeenpaid\":\"1\""), out);
        // The server log shows one query to /m4/invoice/query carrying both serials, S-1 and S-2,
        // joined by a comma.
        assertTrue(out.contains("server got: POST /m4/invoice/query?") && out.contains("\"serialNo\":\"S-1,S-2\""), out);
    }

    @Test
    void theOldFormatUsesDescriptiveKeysAndOtherBillsAreRefused() throws Exception {
        // The old format uses descriptive keys and writes the transferred-out flag as "true"
        // instead of "1".
        String out = call("getBizBillTicketList", "[\"er_dailyreimbursebill\", [7001]]");
        assertTrue(out.contains("\"ElectronicInvoiceRailwayETicketNumber\":\"RAIL-0001\""), out);
        assertTrue(out.contains("\"ElectronicInvoiceAirTransportReceiptNumber\":\"AIR-7788\""), out);
        assertTrue(out.contains("\"WhetherInputVatHasBeenTransferredOut\":\"true\"") && out.contains("\"xbrlUrl\":\"http://files.example/S-1.xbrl\""), out);
        // The same id under a loan bill type fails with a KDBizException naming the type, which
        // the runner prints after "failed:".
        String refused = call("getBizBillTicketList", "[\"er_dailyloanbill\", [7001]]");
        assertTrue(refused.contains("failed: kd.bos.exception.KDBizException: 未知的单据类型：er_dailyloanbill"), refused);
    }

    @Test
    void publicReimbursementTicketsCarryTheBillsContractNumbers() throws Exception {
        String out = call("getBizBillTicketListNew", "[\"er_publicreimbursebill\", [8001]]");
        // The bill's contract numbers are joined by commas into one field.
        assertTrue(out.contains("\"ContractNumber\":\"C-1,C-2\""), out);
    }

    @Test
    void serialNumbersGetTheirCloudDetailsByTicketType() throws Exception {
        // The argument maps each ticket type to a map from the key "100000" to a list of serial
        // numbers.
        String out = call("getSeqNoAndJsonNew", "[{\"RAI_RECEIVER\": {\"100000\": [\"S-1\"]}, \"ATR_RECEIVER\": {\"100000\": [\"S-2\"]}}]");
        assertTrue(out.contains("\"totalamountexcludingtax\":200.0") && out.contains("\"hasbeenchecked\":\"1\""), out);
        assertTrue(out.contains("\"invoicenumber\":\"E001\""), out);
        // The S-2 entry holds only its checked flag and its invoice number.
        assertTrue(out.contains("\"S-2\":{\"hasbeenchecked\":\"0\",\"invoicenumber\":\"AIR-7788\"}"), out);
    }

    @Test
    void anElectronicInvoiceWithoutATaxAmountStillGetsItsDetails(@TempDir Path dir) throws Exception {
        String records = Path.of(ErGetBizBillInfoImplTest.class.getResource("records.json").toURI()).toString();
        // A second records file maps invoice type number "31" to the ticket type
        // EINV_ORD_RECEIVER; the runner loads both records files.
        Path einv = Files.writeString(dir.resolve("einv.json"), """
            {"er_invoicetype": [{"id": 65, "number": "31", "name": "E-invoice"}],
             "er_aeftickettype": [{"id": 75, "invoicetype": {"id": 65}, "tickettype": "EINV_ORD_RECEIVER"}]}
            """);
        // The query answer has a total amount but no tax amount field.
        Path server = Files.writeString(dir.resolve("server.json"), """
            {"POST /base/oauth/token": {"body": {"errcode": "0000", "access_token": "tok-1"}},
             "POST /m4/invoice/query": {"body": {"errcode": "0000", "data": [{"serialNo": "S-9", "invoiceType": "31", "invoiceNo": "E009", "totalAmount": 50.0}]}}}
            """);
        String out = Runner.run("call", "--records", records, "--records", einv.toString(), "--server", server.toString(),
            "--method", ErGetBizBillInfoImpl.class.getName() + ".getSeqNoAndJsonNew", "--args", "[{\"EINV_ORD_RECEIVER\": {\"100000\": [\"S-9\"]}}]");
        // The total amount of 50.0 still appears as taxincludedamountinfigure, so the missing tax
        // amount does not drop the invoice's details.
        assertTrue(out.contains("\"invoicenumber\":\"E009\"") && out.contains("\"taxincludedamountinfigure\":50.0"), out);
    }
}
