/*
 * Logs a voucher write-back, runs the inherited write-back inside a new transaction, then sends a
 * voucher message for the same bills. The message step needs a list of vouchers per bill, so each
 * bill's single voucher is wrapped in a one-element list. The two field hooks are left empty.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.er.business.invoicecloud.dap.SendVoucherMsgUtil;
import kd.fi.er.business.log.InvoiceLogUtils;

public class HihnErDapWriteBackInvoice extends AbstractErDAPWriteBackUtils {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK, billEntityNumber,
                InvoiceLogUtils.InvoiceOpType.VOUCHER_WRITE_BACK.getDesc(),
                String.format("%s ： %s", operation.getName(), billToVch));
        // requiresNew keeps the inherited write-back in its own transaction, separate from any
        // caller's transaction, and the handle closes before any message is sent.
        try (TXHandle h = TX.requiresNew()) {
            super.writeBack(operation, billEntityNumber, billToVch);
        }

        // 发送凭证消息，每张单据对应一个凭证列表
        Map<Long, List<Voucher>> billToVch2 = new HashMap<>(billToVch.size());
        // For example, the map {101 → v1} becomes {101 → [v1]}, so the message utility gets one
        // voucher list per bill id.
        billToVch.forEach((k, v) -> {
            List<Voucher> voucherLst = new ArrayList<>();
            voucherLst.add(v);
            billToVch2.put(k, voucherLst);
        });
        // The operation's value is passed as the operation code, not its display name, which is
        // only used in the log text above.
        SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), billEntityNumber, billToVch2);


    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject pushVoucher, long eventBillId) {
    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject pushVoucher, long eventBillId) {
    }
}
