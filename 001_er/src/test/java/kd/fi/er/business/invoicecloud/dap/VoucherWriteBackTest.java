/*
 * Runs voucher write-back through Runner.run in call mode, with ErDapWbInvoiceConsumer bound to
 * the hihn.fi.er.ext.dapwritebackinvoice queue. The message the write-back publishes is therefore
 * consumed in the same run, and its requests reach the server described by server.json. Each test
 * hands over a voucher operation, a bill entity and a map from bill id to voucher as JSON objects
 * typed by @type. It then counts and matches the "server got:" and "changed" lines. A Create both
 * removes and collects links, a Delete only removes them, and each bill's fbookeddate is set or
 * cleared to match.
 */
package kd.fi.er.business.invoicecloud.dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.fi.er.business.utils.HihnErDapWriteBackInvoice;
import kd.fi.er.business.voucher.mq.ErDapWbInvoiceConsumer;
import standin.runner.Runner;

/**
 * Voucher write-back to the invoice cloud: the voucher app calls the write-back class (runner's
 * call kind), its message reaches ErDapWbInvoiceConsumer bound to the queue, which tells the
 * stand-in invoice cloud (server.json).
 */
class VoucherWriteBackTest {

    /**
     * One voucher, id 9001 and number V-0001, is mapped to every bill in a test, so several bills
     * share it.
     */
    private static final String VOUCHER = "{\"@type\": \"kd.bos.ext.fi.ai.Voucher\", \"id\": 9001, \"voucherNo\": \"V-0001\"}";

    private static String op(String name) {
        return "{\"@type\": \"kd.bos.ext.fi.ai.VoucherOperation\", \"name\": \"" + name + "\"}";
    }

    /**
     * Fixed options come first and extra ones last, so a test can add a records file, such as the
     * one that turns the downstream voucher setting off.
     */
    private static String call(String method, String args, String... more) throws Exception {
        String records = Path.of(VoucherWriteBackTest.class.getResource("records.json").toURI()).toString();
        String server = Path.of(VoucherWriteBackTest.class.getResource("server.json").toURI()).toString();
        String[] head = {"call", "--records", records, "--server", server,
            "--consumer", "hihn.fi.er.ext.dapwritebackinvoice=" + ErDapWbInvoiceConsumer.class.getName(),
            "--method", method, "--args", args};
        String[] all = new String[head.length + more.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(more, 0, all, head.length, more.length);
        return Runner.run(all);
    }

    /**
     * Counts the output lines that contain text, so a request sent twice shows as 2.
     */
    private static long count(String out, String text) {
        return out.lines().filter(l -> l.contains(text)).count();
    }

    @Test
    void aNewVoucherIsSavedToTheInvoiceCloudForTheBillsWithCloudInvoices() throws Exception {
        // Bills 7001 and 7002 share the voucher, but only 7001 appears in the collect body, with
        // serial S-1. Both bills still get the booked date.
        String out = call(HihnErDapWriteBackInvoice.class.getName() + ".writeBack",
            "[" + op("Create") + ", \"er_dailyreimbursebill\", {\"7001\": " + VOUCHER + ", \"7002\": " + VOUCHER + "}]");
        assertTrue(out.contains("server got: POST /m4/bill/expense/additionalInformation/collect?")
            && out.contains("\"expenseIdArray\":[\"er_dailyreimbursebill_7001\"],\"invoiceOrgId\":100000,\"serialNoArray\":[\"S-1\"],"
                + "\"voucherInfo\":{\"accountDate\":1710979200000,\"businessDate\":1710892800000,\"period\":\"2024-03\",\"vouchId\":\"9001\",\"vouchNo\":\"V-0001\"}"), out);
        // the old link is removed first, once, under the same bill key
        assertEquals(1, count(out, "server got: POST /m4/bill/expense/voucher/del?"), out);
        assertTrue(out.contains("{\"entityName\":\"er_dailyreimbursebill\",\"expenseIdArray\":[\"er_dailyreimbursebill_7001\"],\"invoiceOrgId\":100000,\"vouchId\":\"9001\"}"), out);
        assertFalse(out.contains("er_dailyreimbursebill_7002"), out);
        // both bills get the voucher's booked date
        assertTrue(out.contains("changed t_er_dailyreimbursebill 7001 {\"fbookeddate\":\"2024-03-21\"}")
            && out.contains("changed t_er_dailyreimbursebill 7002 {\"fbookeddate\":\"2024-03-21\"}"), out);
    }

    @Test
    void aDeletedVoucherIsRemovedFromTheInvoiceCloud() throws Exception {
        String out = call(HihnErDapWriteBackInvoice.class.getName() + ".writeBack",
            "[" + op("Delete") + ", \"er_dailyreimbursebill\", {\"7001\": " + VOUCHER + "}]");
        assertEquals(1, count(out, "server got: POST /m4/bill/expense/voucher/del?"), out);
        assertEquals(0, count(out, "server got: POST /m4/bill/expense/additionalInformation/collect"), out);
        assertTrue(out.contains("changed t_er_dailyreimbursebill 7001 {\"fbookeddate\":null}"), out);
    }

    @Test
    void aCashBillsVoucherGoesToTheExpenseBillsItWasPushedFrom() throws Exception {
        // The three cash bills lead back to daily bill 7001, public bill 8001 and checking-pay
        // bill 4101, with serials S-1, S-3 and S-4.
        String out = call(CasBillWriteBackInvoicePool.class.getName() + ".execute", "[{\"operation\": " + op("Create")
            + ", \"billEntityNumber\": \"cas_paybill\", \"billToVch\": {\"5101\": " + VOUCHER + ", \"5102\": " + VOUCHER + ", \"5103\": " + VOUCHER + "}}]");
        for (String bill : new String[] {"er_dailyreimbursebill_7001\"],\"invoiceOrgId\":100000,\"serialNoArray\":[\"S-1\"]",
            "er_publicreimbursebill_8001\"],\"invoiceOrgId\":100000,\"serialNoArray\":[\"S-3\"]",
            "er_checkingpaybill_4101\"],\"invoiceOrgId\":100000,\"serialNoArray\":[\"S-4\"]"}) {
            // Each bill key with its serial must appear on exactly one line, so no expense bill is
            // sent twice.
            assertEquals(1, count(out, bill), bill + " in " + out);
        }
    }

    @Test
    void withoutTheDownstreamVoucherSettingNothingIsSent(@TempDir Path dir) throws Exception {
        Path off = dir.resolve("off.json");
        // Setting invoicecloud.saveDownstreamVoucher to false stops the check-pay write-back
        // before any request, so no server line is printed.
        Files.writeString(off, "{\"er_stdconfig\": [{\"id\": 45, \"key\": \"invoicecloud.saveDownstreamVoucher\", \"value\": \"false\"}]}");
        String out = call(CheckPayBillWriteBackInvoicePool.class.getName() + ".writeBack",
            "[" + op("Create") + ", \"er_checkingpaybill\", {\"4101\": " + VOUCHER + "}]", "--records", off.toString());
        assertFalse(out.contains("server got:"), out);
    }
}
