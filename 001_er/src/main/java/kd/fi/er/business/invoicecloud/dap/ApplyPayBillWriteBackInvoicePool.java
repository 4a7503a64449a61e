/*
 * Runs the base voucher write-back in a new transaction. If the invoicecloud.saveDownstreamVoucher
 * setting is on, it also passes each apply-pay bill's voucher on to the public reimbursement bill
 * that bill was linked up from. To do this it loads upstream link nodes for the bill ids in
 * billToVch and keeps nodes whose first source row lives in the er_publicreimbursebill main table.
 * It then groups vouchers by source bill and sends one message per entity through
 * SendVoucherMsgUtil. Both field hooks are overridden with empty bodies.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.AbstractErDAPWriteBackUtils;
import kd.fi.er.business.utils.ErStdConfig;

public class ApplyPayBillWriteBackInvoicePool extends AbstractErDAPWriteBackUtils {

    @Override
    public void writeBack(VoucherOperation operation, String billEntityNumber, Map<Long, Voucher> billToVch) {
        //回写事务隔离
        try (TXHandle txHandle = TX.requiresNew()) {
            super.writeBack(operation, billEntityNumber, billToVch);
        }
        // 控制凭证是否回写公共费用凭证
        if (!ErStdConfig.getBoolean("invoicecloud.saveDownstreamVoucher")) {
            return;
        }
        Long publicReimTableId = EntityMetadataCache.loadTableDefine("er_publicreimbursebill", "er_publicreimbursebill").getTableId();
        List<BFRowLinkUpNode> linkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes("er_applypaybill", billToVch.keySet().toArray(new Long[0]), null);
        Map<String, Map<Long, List<Voucher>>> entityErBillToVch = new HashMap<>(linkUpNodes.size());
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes != null && !sNodes.isEmpty()) {
                // Only the first source row is examined, so an apply-pay bill linked up from
                // several bills is matched on that one source alone.
                BFRowId next = sNodes.keySet().iterator().next();
                Long srcBillId = next.getBillId();
                Long srcMainTableId = next.getMainTableId();
                // 判断上游主表是是否为公共费用
                if (Long.compare(publicReimTableId, srcMainTableId) == 0) {
                    List<Voucher> voucherLst = getVoucherLst(entityErBillToVch, "er_publicreimbursebill", srcBillId);
                    Long applyPayBillId = linkUpNode.getRowId().getBillId();
                    // Vouchers accumulate under their source bill: apply-pay bills 11 and 12 both
                    // pushed from bill 5 give {er_publicreimbursebill: {5: [voucher of 11, voucher
                    // of 12]}}.
                    voucherLst.add(billToVch.get(applyPayBillId));
                }
            }
        }
        // Sends one message per entity key, passing the operation value along with that entity's
        // bill-to-vouchers map.
        for (Map.Entry<String, Map<Long, List<Voucher>>> entry : entityErBillToVch.entrySet()) {
            String entityNumber = entry.getKey();
            Map<Long, List<Voucher>> erBillToVch = entry.getValue();
            SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), entityNumber, erBillToVch);
        }
    }

    /**
     * Gets or creates the nested map for the entity and then the list for the bill, so the caller
     * can append to it straight away.
     */
    private List<Voucher> getVoucherLst(Map<String, Map<Long, List<Voucher>>> entityErBillToVch, String entityName, Long billId) {
        Map<Long, List<Voucher>> erBillToVch = entityErBillToVch.get(entityName);
        if (erBillToVch == null) {
            erBillToVch = new HashMap<>();
            entityErBillToVch.put(entityName, erBillToVch);
        }
        List<Voucher> voucherLst = erBillToVch.get(billId);
        if (voucherLst == null) {
            voucherLst = new ArrayList<>();
            erBillToVch.put(billId, voucherLst);
        }
        return voucherLst;
    }

    @Override
    protected void handleDeleteField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
    }

    @Override
    protected void handleCreateField(Map<String, Object> fieldValueMapping, DynamicObject voucher, long billID) {
    }
}
