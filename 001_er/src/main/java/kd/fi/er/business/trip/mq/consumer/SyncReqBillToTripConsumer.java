/*
 * Pushes travel requisition bills to the enabled trip suppliers. A message may name a requisition
 * directly or a trip reimbursement, whose source requisitions are then found through
 * BFTrackerServiceHelper. Each requisition that is not a loan is pushed to every enabled supplier.
 * approveType selects the push: noApprovalPush or approvalAndCloseBillPush. For reimbursements, a
 * company parameter can stop the push entirely. A failing supplier is logged without affecting the
 * others.
 */
package kd.fi.er.business.trip.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class SyncReqBillToTripConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(SyncReqBillToTripConsumer.class);

    @Override
    public void onMessage(Object msgBody, String msgId, boolean resend, MessageAcker ack) {
        if (msgBody == null) {
            ack.discard(msgId);
            return;
        }

        logger.info("商旅集成,出差申请单同步,MQ执行开始:" + JSON.toJSONString(msgBody));
        Map<String, Object> msgMap = (Map<String, Object>) msgBody;
        String billtype = (String) msgMap.get("billType");
        Long paramBillId = (Long) msgMap.get("billId");
        String operationType = (String) msgMap.get("operationType");
        String approveType = (String) msgMap.get("approveType");
        String syncStatus = (String) msgMap.get("syncStatus");

        Set<Long> reqBillIds = new HashSet<>();
        reqBillIds.add(paramBillId);

        // For a reimbursement, the target ids are replaced by its upstream requisition ids, so
        // several requisitions may be pushed for one message.
        if ("er_tripreimbursebill".equals(billtype)) {
            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("er_tripreimbursebill", new Long[] {paramBillId});
            // 报销单没有源单则不处理
            if (sourceBillMap == null || sourceBillMap.size() < 1) {
                return;
            }
            // If the source map has other bill types but no requisitions, this yields null and the
            // check below returns.
            reqBillIds = sourceBillMap.get("er_tripreqbill");
        }

        if (reqBillIds == null || reqBillIds.size() < 1) {
            return;
        }
        DynamicObject[] reqBills;
        // Only these four fields are read later: number, loan flag, id and applier.
        reqBills = QueryServiceHelper.query("er_tripreqbill",
                String.join(",", "billno", "isloan", "id", "applier"),
                new QFilter[] {new QFilter("id", "in", reqBillIds)}).toArray(new DynamicObject[0]);
        if (reqBills.length == 0) {
            logger.info("商旅集成,出差申请单同步,出差申请单不存在:" + JSON.toJSONString(msgBody));
            return;
        }
        Set<String> serverSet = new HashSet<>();
        for (Supplier key : Supplier.values()) {
            String server = key.name();
            // This one supplier receives pushes only while syncStatus is "1". Every other supplier
            // depends only on whether it is enabled.
            if (Supplier.ZHONGXING.name().equals(server) && !"1".equals(syncStatus)) {// 该服务商只同步审核中
                continue;
            }
            // 暂停同步的服务商不再处理
            if (TripCommonUtil.isEnbleServer(server)) {
                serverSet.add(server);
            }
        }
        if (serverSet.isEmpty()) {
            logger.info("商旅集成,出差申请单同步,没有启用的服务商");
            return;
        }
        for (DynamicObject reqBill : reqBills) {
            String billNo = reqBill.getString("billno");
            // Requisitions flagged as loans are skipped and get no push.
            if (reqBill.getBoolean("isloan")) {
                logger.info("商旅集成,出差申请单同步,同步的单据为出差借款单,出差单编号:" + billNo);
                continue;
            }
            String billId = reqBill.getString("id");
            Long userId = reqBill.getLong("applier");

            // The company is read from the message's bill id as a reimbursement. For a requisition
            // message, this lookup normally finds no row, so isSync stays true.
            DynamicObject[] reimburese = QueryServiceHelper.query("er_tripreimbursebill", "company",
                    new QFilter[] {new QFilter("id", "in", paramBillId)}).toArray(new DynamicObject[0]);
            Boolean isSync = true;
            if (reimburese.length > 0 && reimburese[0] != null) {
                DynamicObject companyObj = reimburese[0];
                Long companyID = ErCommonUtils.getPk(companyObj.get("company"));
                int reqbilltoreimbursecount =
                        SystemParamterUtil.getloancheckparam(companyID, "reqbilltoreimbursecount");
                // A positive "reqbilltoreimbursecount" for the company suppresses pushes. Per the
                // check below, this applies only when the message came from a trip reimbursement.
                // For example, a count of 1 means nothing is sent.
                if (reqbilltoreimbursecount > 0) {
                    isSync = false;
                }
            }
            for (String server : serverSet) {
                if (ErEntityTypeUtils.isTripReimburseBill(billtype) && !isSync) {
                    continue;
                }
                try {
                    // Any approveType other than "checkIsVip" or "alreadyApproved", including
                    // null, sends nothing to any supplier.
                    if ("checkIsVip".equals(approveType)) {
                        CommonServiceHelper.noApprovalPush(userId, billNo, billId, server, syncStatus);
                    } else if ("alreadyApproved".equals(approveType)) {
                        CommonServiceHelper.approvalAndCloseBillPush(userId, billNo, billId, server, syncStatus);
                    }
                } catch (Exception e) {
                    logger.error("商旅集成,出差申请单同步,MQ执行失败,当前服务商:" + server, e);
                }
            }
        }
        logger.info("商旅集成,出差申请单同步,MQ执行结束");

    }

}
