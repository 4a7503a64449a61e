/*
 * Runs CasBillDapWriteBackService.execute once through Runner's call kind and checks the
 * write-back message it publishes. The records are written to a JUnit temporary directory. They
 * switch on the downstream-voucher config key and link reimbursement 7001 to pay bill 5101. The
 * argument hands in a Create voucher operation with voucher 9001 on pay bill 5101, so the service
 * has to follow the link back from 5101 to reach 7001.
 */
package kd.fi.er.mservice.botp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The cashier's voucher reaches the reimbursement its pay bill was pushed from, as a write-back message (runner's call kind). */
class CasBillDapWriteBackServiceTest {

    @Test
    void aPayBillsVoucherIsSentForTheReimbursementBehindIt(@TempDir Path dir) throws Exception {
        String records = Files.writeString(dir.resolve("records.json"), """
            {"er_stdconfig": [{"id": 45, "key": "invoicecloud.saveDownstreamVoucher", "value": "true"}],
             "er_dailyreimbursebill": [{"id": 7001, "billno": "DRB-001", "billstatus": "G"}],
             "cas_paybill": [{"id": 5101, "billno": "PAY-001"}],
             "_links": [{"from": "er_dailyreimbursebill", "fromId": 7001, "to": "cas_paybill", "toId": 5101}]}
            """).toString();
        String out = Runner.run("call", "--records", records, "--method", CasBillDapWriteBackService.class.getName() + ".execute",
            "--args", "[{\"operation\": {\"@type\": \"kd.bos.ext.fi.ai.VoucherOperation\", \"name\": \"Create\"}, \"billEntityNumber\": \"cas_paybill\","
                + " \"billToVch\": {\"5101\": {\"@type\": \"kd.bos.ext.fi.ai.Voucher\", \"id\": 9001, \"voucherNo\": \"V-0001\"}}}]");
        // Expected message: pay bill 5101 is traced back to bill 7001, whose voucher list holds
        // 9001. The Create operation goes out as operation value "0", and voucher 9001 maps to its
        // number V-0001.
        assertTrue(out.contains("published hihn.fi.er.ext.dapwritebackinvoice {\"billPks\":[7001],\"billEntityNumber\":\"er_dailyreimbursebill\","
            + "\"billPkMap\":{7001:[9001]},\"voucherOpValue\":\"0\",\"vchMap\":{9001:\"V-0001\"}}"), out);
    }
}
