/*
 * Drives CasBillWriteBackService.execute through Runner's call kind with one receipt in
 * dataEntities and checks the changes reported on repayment and receipt bills. The receipt helper
 * rewrites the same records file on each call and sets only repayment 300's status, so each case
 * starts from the state its operation expects. The cases are: pushed receipt 900 received, the
 * same receipt cancelled, and hand-made receipt 950 cancelled. In the last case only repayment 310
 * and the receipt itself may change.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/**
 * The cashier's receipt writes back to the repayment bill it was pushed from (runner's call kind; the cashier hands its
 * receipts in "dataEntities"). Repayment 300 (500.00) was pushed to receipt 900; receipt 950 was made by hand for
 * repayment 310 (e_sourcebillentryid -1).
 */
class CasBillWriteBackServiceTest {

    /**
     * Returns Runner's printed output. operate is the cashier operation name ("receivingrec" or
     * "cancelrec" here), receipt is the cas_recbill id sent, and repaymentStatus fills the %s
     * placeholder of bill 300 only.
     */
    private static String receipt(Path dir, String operate, long receipt, String repaymentStatus) throws Exception {
        String records = Files.writeString(dir.resolve("records.json"), """
            {"er_repaymentbill": [
               {"id": 300, "billno": "RP-300", "billstatus": "%s", "amount": 500.00, "approveamount": 500.00, "totalactrecamt": 500.00,
                "recentrydetail": [{"id": 301, "casid": 900, "caseactamt": 500.00}], "recentry": [{"id": 302, "recbillid": 900}]},
               {"id": 310, "billno": "RP-310", "billstatus": "G", "amount": 200.00, "approveamount": 200.00, "totalactrecamt": 200.00,
                "totalnotactrecamt": 0.00, "recentry": [{"id": 311, "recbillid": 950}], "repaymententry": [{"id": 312, "orirecamount": 200.00, "recamount": 200.00}]}],
             "cas_recbill": [
               {"id": 900, "billno": "RC-900", "billstatus": "D", "bizdate": "2024-03-08", "exchangerate": 1.0, "actrecamt": 500.00, "localamt": 500.00,
                "entry": [{"id": 901, "e_actamt": 500.00, "e_localamt": 500.00, "e_sourcebillid": 300}]},
               {"id": 950, "billno": "RC-950", "billstatus": "D", "entry": [{"id": 951, "e_sourcebillid": 310, "e_sourcebillentryid": -1,
                 "e_corebillno": "RP-310", "e_corebilltype": "er_repaymentbill"}]}],
             "_links": [{"from": "er_repaymentbill", "fromId": 300, "to": "cas_recbill", "toId": 900}]}
            """.formatted(repaymentStatus)).toString();
        // The receipt goes in as the only element of dataEntities' "_array", tagged with its
        // "_entity" name. It sits next to the bill type and the operation name.
        return Runner.run("call", "--records", records, "--method", CasBillWriteBackService.class.getName() + ".execute",
            "--args", "[{\"billType\": \"cas_recbill\", \"operate\": \"" + operate + "\", \"dataEntities\": {\"_array\": [{\"_entity\": \"cas_recbill\", \"id\": " + receipt + "}]}}]");
    }

    @Test
    void aFullReceiptClosesTheRepaymentAndListsTheReceipt(@TempDir Path dir) throws Exception {
        // Bill 300 starts at F, so the expected change to G shows the 500.00 receipt closing the
        // 500.00 repayment.
        String out = receipt(dir, "receivingrec", 900, "F");
        // the receipt's rows replace the ones it had
        assertTrue(out.contains("changed er_repaymentbill 300 {\"billstatus\":\"G\",\"recentrydetail\":[{\"seq\":1,\"casbillno\":\"RC-900\",\"casbizdate\":\"2024-03-08\","), out);
        // Amounts print without trailing zeros: 500.00 in the records is expected as 500.
        assertTrue(out.contains("\"caseactamt\":500,\"caselocalamt\":500,\"casid\":900,\"casentryid\":901,"), out);
        // The expected recentry row has id 1000002, not the 302 of the row it replaces. Its
        // exchange rate and pay date come from receipt 900's header.
        assertTrue(out.contains("\"recentry\":[{\"recbillno\":\"RC-900\",\"reccurrency\":null,\"recexchangerate\":1,\"oriactrecamt\":500,\"actrecamt\":500,"
            + "\"payeedate\":\"2024-03-08\",\"recbillid\":900,\"id\":1000002,\"seq\":1}]}"), out);
    }

    @Test
    void aCancelledReceiptReopensTheRepaymentAndDropsIt(@TempDir Path dir) throws Exception {
        // Bill 300 starts at G here. Cancelling receipt 900 expects status F with both receipt
        // entry lists emptied.
        String out = receipt(dir, "cancelrec", 900, "G");
        assertTrue(out.contains("changed er_repaymentbill 300 {\"billstatus\":\"F\",\"recentrydetail\":[],\"recentry\":[]}"), out);
    }

    @Test
    void aCancelledHandMadeReceiptResetsItsRepayment(@TempDir Path dir) throws Exception {
        // Receipt 950 carries e_sourcebillentryid -1 and has no _links entry. Bill 300's status F
        // does not matter here, because the last assertion expects 300 to be left untouched.
        String out = receipt(dir, "cancelrec", 950, "F");
        // Cancelling clears the receipt row's source id fields to 0 and its core bill fields to
        // empty strings.
        assertTrue(out.contains("changed cas_recbill 950 {\"entry\":[{\"seq\":1,\"id\":951,\"e_sourcebillid\":0,\"e_sourcebillentryid\":0,\"e_corebillno\":\"\",\"e_corebilltype\":\"\"}]}"), out);
        // Repayment 310 drops back to status A: received total 0, unreceived 200 (its whole
        // amount), recentry emptied and the repayment row's amounts zeroed.
        assertTrue(out.contains("changed er_repaymentbill 310 {\"billstatus\":\"A\",\"totalactrecamt\":0,\"totalnotactrecamt\":200,\"recentry\":[],"
            + "\"repaymententry\":[{\"seq\":1,\"id\":312,\"orirecamount\":0,\"recamount\":0}]}"), out);
        assertFalse(out.contains("changed er_repaymentbill 300"), out);
    }
}
