/*
 * On payment bills' voucher changes, wraps each bill's single voucher in a one-element list and
 * publishes it under the payment bill's own entity through SendVoucherMsgUtil. The same config
 * switch as the cash bill path gates this; both field hooks required by the base class are left
 * empty.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.fi.er.business.utils.AbstractErDAPWriteBackUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 付款单凭证变化时，推送凭证反写发票云消息
 */
public class CheckPayBillWriteBackInvoicePool extends AbstractErDAPWriteBackUtils {

    @Override
    public  void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch){
        if (!ErStdConfig.getBoolean("invoicecloud.saveDownstreamVoucher")) {
            return;
        }
        // Builds the list form that SendVoucherMsgUtil expects. Example: {5→V} becomes {5→[V]},
        // and an empty input still publishes a message with no bills.
        Map<Long, List<Voucher>> billToVchList = new HashMap<>(billToVch.size());
        billToVch.forEach((k, v) -> {
            List<Voucher> voucherLst = new ArrayList<>();
            voucherLst.add(v);
            billToVchList.put(k, voucherLst);
        });
        SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), billEntityNumber, billToVchList);
    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
        // do nothing 此处是基类方法不能删
    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
        // do nothing 此处是基类方法不能删
    }
}
