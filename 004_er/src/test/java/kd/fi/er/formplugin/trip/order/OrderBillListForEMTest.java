/*
 * Tests the plane order list's batch edit and confirm notice. Batch edit is a two-step path: the
 * er_batch_modify dialog maps the shared field onto the plane bill's own field and names a related
 * entity. The list then writes the returned value to the selected order, to its copy in the
 * all-order bill, and to the checking bill with the same number. The confirm notice first asks the
 * user when confirmed orders are in the selection, then reports how many messages were sent and
 * which orders failed.
 */
package kd.fi.er.formplugin.trip.order;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.runner.Runner;

/** The order list: batch edit (the er_batch_modify dialog and its write to the related bills) and the confirm notice. */
class OrderBillListForEMTest {

    /**
     * Order 1 is unconfirmed, order 2 confirmed. Copy 3 refers to order 1 by orderid "1" and the
     * same ordernum, and checking bill 4's billno equals ordernum A100; these are the links the
     * batch edit follows.
     */
    private static final String ORDERS = """
        {"er_planebill": [
           {"id": 1, "billno": "PO-1", "ordernum": "A100", "isconfirm": false, "ticketprice": 700.00},
           {"id": 2, "billno": "PO-2", "ordernum": "A200", "isconfirm": true, "ticketprice": 500.00}],
         "er_allorderbill": [{"id": 3, "orderid": "1", "ordernum": "A100", "ticketprice": 700.00}],
         "er_planecheckingbill": [{"id": 4, "billno": "A100", "ticketprice": 700.00}]}
        """;

    @Test
    void batchEditWritesTheOrderAndItsCopies(@TempDir Path dir) throws Exception {
        // the dialog turns the shared field into the plane bill's own one
        String dialog = Runner.run("form", "--form", "er_batch_modify", "--type", "form", "--param", "entityId=er_planebill",
            "--plugin", BatchEditPlugin.class.getName(), "--control", "combofield=kd.bos.form.field.ComboEdit",
            "--value", "combofield=ticketprice", "--value", "ticketpriceplane=880.00", "--click", "btnok");
        assertTrue(dialog.contains("returned {\"relatedEntityId\":\"er_planecheckingbill\",\"entityId\":\"er_planebill\",\"value\":880.00,\"key\":\"ticketprice\"}"), dialog);

        Path records = dir.resolve("records.json");
        Files.writeString(records, ORDERS);
        // --return hands the list the dialog's close value, which has the same shape the dialog
        // test above asserts.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_planebill", "--type", "list",
            "--plugin", OrderBillListForEM.class.getName(), "--select", "1", "--item", "toolbarap:batchedit",
            "--return", "{\"key\":\"ticketprice\",\"value\":880.00,\"relatedEntityId\":\"er_planecheckingbill\",\"entityId\":\"er_planebill\",\"ticketprice\":\"Ticket\"}");
        assertTrue(out.contains("shown FormShowParameter{formId=er_batch_modify"), out);
        // 880.00 is printed as 880 in the change trace, so the assertions match on that form.
        assertTrue(out.contains("changed er_planebill 1 {\"ticketprice\":880}"), out);
        assertTrue(out.contains("changed er_allorderbill 3 {\"ticketprice\":880}"), out);
        assertTrue(out.contains("changed er_planecheckingbill 4 {\"ticketprice\":880}"), out);
        // Only the selected order changes; order 2 and anything linked to it are left alone.
        assertFalse(out.contains("changed er_planebill 2"), out);
    }

    @Test
    void confirmNoticeSkipsConfirmedOrders(@TempDir Path dir) throws Exception {
        Path records = dir.resolve("records.json");
        Files.writeString(records, ORDERS);
        // Both orders are selected, and --confirm answers the question about already-confirmed
        // orders with OK.
        String out = Runner.run("form", "--records", records.toString(), "--form", "er_planebill", "--type", "list",
            "--plugin", OrderBillListForEM.class.getName(), "--select", "1,2", "--item", "toolbarap:pushmessage", "--confirm", "OK");
        assertTrue(out.contains("confirm 选择订单包含已确认订单，已确认订单无需再次确认，剩余订单是否确认推送通知。"), out);
        // Of two selected orders one message is sent and one fails, and the failure names
        // confirmed order A200.
        assertTrue(out.contains("success 成功推送消息1条，失败1条。订单：[A200]已确认。"), out);
    }
}
