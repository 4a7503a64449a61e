/*
 * Finds the expense bills that cash bills were pushed from and publishes write-back messages for
 * the vouchers those cash bills produced. There is one message per upstream expense entity.
 * _execute loads the upstream link nodes of all cash bills in one call and passes that list to
 * three handlers. Each handler appends each matching cash bill's voucher into a shared map, keyed
 * first by upstream entity number and then by upstream bill id. Reimbursement bills and payment
 * bills are matched as direct sources. A payment application source is followed one level further
 * up, to the public reimbursement bill it was pushed from.
 */
package kd.fi.er.business.invoicecloud.dap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 出纳单据生成凭证后，按凭证找到上游报销单、付款单、付款申请单对应的费用单据，并推送凭证反写消息
 **/
public class CasBillWriteBackInvoicePool {
    private static Log logger = LogFactory.getLog(CasBillWriteBackInvoicePool.class);

    /**
     * Each call creates a new instance; the only field is the static logger, so all working state
     * lives in the locals of _execute.
     */
    public static void execute(Map<Object, Object> params) {
        new CasBillWriteBackInvoicePool()._execute(params);
    }

    /**
     * 以当前操作为基准,按变更的凭证组装上游单据需要更新的凭证数据并发送消息
     * 
     * @param params operation for Voucher Operation; billEntityNumber for bill entity number; billToVch for
     *            bill(parameter vch-bill) and vch;
     */
    private void _execute(Map<Object, Object> params) {
        // The method returns before it reads params, so no lookup and no message happen while the
        // switch is off.
        if (!ErStdConfig.getBoolean("invoicecloud.saveDownstreamVoucher")) {
            logger.info("crossBillDapWriteBack 保存下游凭证参数未开启。");
            return;
        }
        logger.info("crossBillDapWriteBack params: " + SerializationUtils.toJsonString(params));

        // params must hold these three keys with these types: a wrong type fails with
        // ClassCastException, and a missing billToVch fails with NullPointerException at keySet.
        VoucherOperation operation = (VoucherOperation)params.get("operation");
        String billEntityNumber = (String)params.get("billEntityNumber");
        Map<Long, Voucher> billToVch = (Map<Long, Voucher>)params.get("billToVch");
        Set<Long> casBillIds = billToVch.keySet();

        // This one lookup serves all three handlers below; only handleUpApplyPayBill queries the
        // tracker again, for the level above the payment applications.
        List<BFRowLinkUpNode> linkUpNodes =
            BFTrackerServiceHelper.loadLinkUpNodes(billEntityNumber, casBillIds.toArray(new Long[0]), null);

        logger.info("上游个数：" + linkUpNodes.size());

        // Map<上游单据实体, Map<上游单据id, 凭证列表>>
        Map<String, Map<Long, List<Voucher>>> entity_erBillToVch = new HashMap<>(linkUpNodes.size());
        // er_tripreimbursebill.er_tripreimbursebill 差旅报销单
        // er_dailyreimbursebill.er_dailyreimbursebill 日常报销单
        // er_publicreimbursebill.er_publicreimbursebill 对公报销单
        handleUpReimBill(entity_erBillToVch, linkUpNodes, billToVch);
        // er_checkingpaybill.er_checkingpaybill 付款单
        handleUpCheckPayBill(entity_erBillToVch, linkUpNodes, billToVch);
        // er_applypaybill.er_applypaybill 付款申请单
        handleUpApplyPayBill(entity_erBillToVch, linkUpNodes, billToVch);

        // Each upstream entity gets its own message, and every message carries the same operation
        // value as the triggering voucher operation.
        for (Map.Entry<String, Map<Long, List<Voucher>>> mapEntry : entity_erBillToVch.entrySet()) {
            String _billEntityNumber = mapEntry.getKey();
            Map<Long, List<Voucher>> _billToVch = mapEntry.getValue();
            SendVoucherMsgUtil.sendVoucherMsg(operation.getValue(), _billEntityNumber, _billToVch);
        }
    }

    // er_applypaybill.er_applypaybill 付款申请单
    private void handleUpApplyPayBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch,
        List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch) {

        // er_applypaybill 付款申请单
        Long applyPayTableId =
            EntityMetadataCache.loadTableDefine("er_applypaybill", "er_applypaybill").getTableId();
        // er_publicreimbursebill.er_publicreimbursebill 对公报销单
        TableDefine pubTableDefine =
            EntityMetadataCache.loadTableDefine("er_publicreimbursebill", "er_publicreimbursebill");

        // 付款申请单；
        Set<Object> applyPayBillIds = new HashSet<>(linkUpNodes.size());

        // First pass: collect the ids of payment applications that are direct sources of the cash
        // bills, so the next level can be loaded in one call.
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            // Only the first source key that the iterator returns is examined; any other source
            // rows of the same node are not considered.
            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            // 付款申请单 -- 上游单据
            if (Long.compare(applyPayTableId, srcMainTableId) == 0) {
                applyPayBillIds.add(srcBillId);
            }
        }

        // 付款申请单上游。。。
        List<BFRowLinkUpNode> applyPayLinkUpNodes =
            BFTrackerServiceHelper.loadLinkUpNodes("er_applypaybill", applyPayBillIds.toArray(new Long[0]), null);

        // Map<申请单billId, 对公报销单billId>
        Map<Long, Long> payBillMap = new HashMap<>();
        // Second pass maps each payment application to its source public reimbursement bill.
        // Applications that come from any other entity get no entry.
        for (BFRowLinkUpNode linkUpNode : applyPayLinkUpNodes) {
            Long billId = linkUpNode.getRowId().getBillId();
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            // 付款申请单的上游单据为对公报销单
            if (Long.compare(pubTableDefine.getTableId(), srcMainTableId) == 0) {
                payBillMap.put(billId, srcBillId);
            }
        }

        // Third pass repeats the first pass's match. It then links each cash bill's voucher to the
        // reimbursement bill found for its application. Example: cash bill 11 from application 21,
        // and application 21 from reimbursement 31, gives {21→31}. The voucher of cash bill 11
        // then lands under er_publicreimbursebill / 31.
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            // 付款申请单 -- 上游单据
            if (Long.compare(applyPayTableId, srcMainTableId) == 0) {
                // 对公报销单id
                Long reimOldId = payBillMap.get(srcBillId);
                // A null here means the application's own source is not a public reimbursement
                // bill, so nothing is written back for this cash bill.
                if (reimOldId != null) {
                    List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, "er_publicreimbursebill", reimOldId);
                    // The node's own row is the downstream cash bill, which is the key into
                    // billToVch.
                    Long casBillId = linkUpNode.getRowId().getBillId();
                    voucherLst.add(billToVch.get(casBillId));
                }
            }
        }

    }

    // er_checkingpaybill.er_checkingpaybill 付款单
    private void handleUpCheckPayBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch,
        List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch) {
        // A payment bill is matched only as a direct source of the cash bill; no further level is
        // followed.
        Long erCheckTableId =
            EntityMetadataCache.loadTableDefine("er_checkingpaybill", "er_checkingpaybill").getTableId();
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            if (Long.compare(erCheckTableId, srcMainTableId) == 0) {
                // Several cash bills pushed from the same payment bill add their vouchers to one
                // shared list under that payment bill's id.
                List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, "er_checkingpaybill", srcBillId);
                Long casBillId = linkUpNode.getRowId().getBillId();
                voucherLst.add(billToVch.get(casBillId));
            }
        }

    }

    // 把related pay req 的voucher 也反写到上游reimburse bill。
    // 条件：单据生成了凭证,并且单据是由付款申请单下推产生。
    private void handlePayUpReimBill_step2(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch,
        Map<Long, Object[]> payReqBillMap, Long erApplyPayTableId, List<BFRowLinkUpNode> linkUpNodes,
        Map<Long, Voucher> billToVch) {
        // Uses the table built by handlePayUpReimBill_step1. For each cash bill whose direct
        // source is a payment application with an entry there, it adds the cash bill's voucher to
        // the application's upstream reimbursement bill.
        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();

            String erBillEntityName = null;
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            if (Long.compare(erApplyPayTableId, srcMainTableId) == 0) {
                // The entry holds, in order, the application's voucher stub, the upstream entity
                // number and the upstream bill id.
                Object[] checkPay = payReqBillMap.get(srcBillId);
                if (checkPay != null) {
                    Voucher voucher = (Voucher)checkPay[0];
                    erBillEntityName = (String)checkPay[1];
                    // srcBillId is reused here: from this point it holds the reimbursement bill
                    // id, not the application id.
                    srcBillId = (Long)checkPay[2];
                    List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, erBillEntityName, srcBillId);
                    Long casBillId = linkUpNode.getRowId().getBillId();
                    voucherLst.add(billToVch.get(casBillId));
                    // The application's own voucher follows the cash bill's voucher in the same
                    // list, so the reimbursement bill receives both.
                    if (voucher != null) {
                        voucherLst.add(voucher);
                    }
                }
            }
        }
    }

    // 把related pay req 的voucher 也反写到上游reimburse bill。
    // 条件：单据生成了凭证,并且单据是由付款申请单下推产生。
    private Map<Long, Object[]> handlePayUpReimBill_step1(TableDefine pubTableDefine,
        Map<Object, Object> billIdVoucherId, List<BFRowLinkUpNode> applyPayLinkUpNodes) {
        // Builds application bill id → {voucher stub, public reimbursement entity number,
        // reimbursement bill id}. An entry is made only when the application has a voucher id in
        // billIdVoucherId and its first source is a public reimbursement bill.
        Map<Long, Object[]> payBillMap = new HashMap<>();
        for (BFRowLinkUpNode linkUpNode : applyPayLinkUpNodes) {
            Long billId = linkUpNode.getRowId().getBillId();
            // The key is the application's Long bill id, so billIdVoucherId must be keyed by Long
            // values for lookups to match.
            Object voucherId = billIdVoucherId.get(billId);
            if (voucherId == null) {
                // needn't process
                continue;
            }
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            // 付款申请单 -- 上游单据 为对公报销单
            if (Long.compare(pubTableDefine.getTableId(), srcMainTableId) == 0) {
                // The stub carries only the voucher id, taken from billIdVoucherId, which must
                // therefore hold Long values for this cast to pass.
                Voucher voucher = new Voucher();
                voucher.setId((Long)voucherId);
                payBillMap.put(billId, new Object[] {voucher, pubTableDefine.getEntityNumber(), srcBillId});
            }
        }
        return payBillMap;
    }

    private void handleUpReimBill(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch,
        List<BFRowLinkUpNode> linkUpNodes, Map<Long, Voucher> billToVch) {
        // er_tripreimbursebill.er_tripreimbursebill 差旅报销单
        // er_dailyreimbursebill.er_dailyreimbursebill 日常报销单
        // er_publicreimbursebill.er_publicreimbursebill 对公报销单
        List<String> erEntityNumbers =
            Arrays.asList("er_tripreimbursebill", "er_dailyreimbursebill", "er_publicreimbursebill");

        // Each entity number is used as both entity and table name, giving the main table whose id
        // appears in the source rows.
        List<TableDefine> erReimTableDefines = erEntityNumbers.stream()
            .map(v -> EntityMetadataCache.loadTableDefine(v, v))
            .collect(Collectors.toList());

        for (BFRowLinkUpNode linkUpNode : linkUpNodes) {
            Map<BFRowId, BFRowLinkUpNode> sNodes = linkUpNode.getSNodes();
            if (sNodes == null || sNodes.isEmpty()) {
                continue;
            }

            Iterator<BFRowId> iterator = sNodes.keySet().iterator();
            BFRowId next = iterator.next();

            String erBillEntityName = null;
            Long srcBillId = next.getBillId();
            Long srcMainTableId = next.getMainTableId();

            // The source table is compared with the three reimbursement tables, and the first
            // match gives the entity number used as the outer map key.
            for (TableDefine erTableDefine : erReimTableDefines) {
                if (Long.compare(erTableDefine.getTableId(), srcMainTableId) == 0) {
                    erBillEntityName = erTableDefine.getEntityNumber();
                    break;
                }
            }

            // Nodes whose source is not a reimbursement bill are left to the other handlers.
            if (erBillEntityName != null) {
                List<Voucher> voucherLst = getVoucherLst(entity_erBillToVch, erBillEntityName, srcBillId);
                Long casBillId = linkUpNode.getRowId().getBillId();
                voucherLst.add(billToVch.get(casBillId));
            }
        }

    }

    /**
     * Get-or-create on both levels. The returned list is the one stored in the map, so callers add
     * to it directly and the additions are kept without a put.
     */
    private List<Voucher> getVoucherLst(Map<String, Map<Long, List<Voucher>>> entity_erBillToVch, String entityName,
        Long billId) {
        Map<Long, List<Voucher>> erBillToVch = entity_erBillToVch.get(entityName);
        if (erBillToVch == null) {
            erBillToVch = new HashMap<>();
            entity_erBillToVch.put(entityName, erBillToVch);
        }
        List<Voucher> voucherLst = erBillToVch.get(billId);
        if (voucherLst == null) {
            voucherLst = new ArrayList<>();
            erBillToVch.put(billId, voucherLst);
        }
        return voucherLst;
    }
}
