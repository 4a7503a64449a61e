/*
 * Takes a list of cashier payment-bill maps, logs them, and writes their results back to the
 * upstream expense bills. execute checks the input, maps the "operate" value of the first entry to
 * an operation name, and hands the list to writeBack. writeBack groups the entries by source
 * entity and then by target bill id. Each target group runs in its own new transaction, holding a
 * distributed lock per source bill and parking each validated bill in the app cache until the
 * transaction closes, so concurrent requests for the same bill wait. Errors are collected per
 * target id into one OperationResult, and trip-order statuses are updated only after every
 * transaction has finished.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * <p> 功能描述：付款单同步执行反写服务。
 * 1、根据传入标识及入参调用对应的反写服务接口
 * 2、包装结果返回
 */
public class CasPayBillSynServiceImpl extends AbstractPayBillSynService {

    /**
     * Shared by execute and writeBack for the INPUT, result and error messages.
     */
    private static Log logger = LogFactory.getLog(CasPayBillSynServiceImpl.class);

    /**
     * Key in each entry map whose value selects the write-back service and the entity to load.
     */
    private static final String SOURCEENTITY = "sourceentity";

    /**
     * Returns null for a null or empty list, and also when getCasOpration gives no operation. The
     * INPUT log is written before that second check, so unknown operations are still recorded.
     * Only the first entry decides the operation and the logged ids for the whole list.
     */
    public OperationResult execute(Object synParam) {
        List<Map<String, Object>> payBillList = (List<Map<String, Object>>) synParam;
        if (payBillList == null || payBillList.size() < 1) {
            logger.info("出纳集成,付款单反写接口传参为空!");
            return null;
        }
        String json = SerializationUtils.toJsonString(payBillList);
        logger.info("出纳集成,cas付款单调用反写接口传参："+json);
        Map<String, Object> firstPayBill = payBillList.get(0);
        String operate=(String) firstPayBill.get("operate");
        String operation = getCasOpration(operate);
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(firstPayBill.get("sourcepk"))
                .targetId(firstPayBill.get("targetpk")).op(operation)
                .payTargeBillType(PayTargeBillType.CAS_PAYBILL)
                .setp(PayLogEnum.INPUT).msg(json);
        writeLog(logBo);
        if (operation == null){
            logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->" + operate);
            return null;
        }
        return writeBack(payBillList,operation);
    }

    @Override
    protected OperationResult writeBack(List<?> payBillList,String operateName){
        // Grouping uses String.valueOf, so an entry without "sourceentity" lands in a group keyed
        // "null". Any group for which the factory returns no service is skipped.
        Map<String, List<Map<String,Object>>> entryGroupOfEntityName=((List<Map<String,Object>>)payBillList).stream().collect(Collectors.groupingBy(t -> String.valueOf(t.get(SOURCEENTITY))));
        // Overall flag. It starts true, any failure in any group sets it false, and nothing sets
        // it back to true.
        boolean isWbSuccess=true;
        //异常信息集合 目标单id|errorMsg
        Map<String,Object> errorCodeCollection=new HashMap<>();
        // For example, source bill 1001 gives cache key "fi_er_cas_writeback_cache::1001" and lock
        // key "fi_er_cas_writeback_1001".
        String srcBillCacheTitle = "fi_er_cas_writeback_cache::";
        String srcBillLockTitle = "fi_er_cas_writeback_";
        // Bills whose trip status is written at the end, outside every transaction. A target group
        // adds its bills only when it neither failed validation nor marked rollback.
        List<ReimburseWriteTravelOrder> writeBackReimburseList=new ArrayList<>(10);
        for (Map.Entry<String, List<Map<String,Object>>> entry : entryGroupOfEntityName.entrySet()) {
            String entityNumber=entry.getKey();
            AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
            if (synBackService == null) continue;
            // The same service object is reconfigured with this entity and operation before its
            // target groups are processed.
            synBackService.setSrcEntityName(entityNumber);
            synBackService.setOperateName(operateName);
            // Entries with a null targetpk are dropped. A targetpk that is not a Long throws
            // ClassCastException here, outside the transaction try blocks, and so aborts the whole
            // call.
            Map<Long,List<Map<String,Object>>> entryGroupOfTargetBill=entry.getValue().stream().filter(v->!( v.get("targetpk")==null )).collect(Collectors.groupingBy(t -> (Long) t.get("targetpk")));
            for (Map.Entry<Long,List<Map<String,Object>>> paramOfTargetBill : entryGroupOfTargetBill.entrySet()) {
                //所属目标单据数据包
                List<Map<String,Object>> writeBackParamList=paramOfTargetBill.getValue();
                //所属目标单据ID
                Long targetPk=paramOfTargetBill.getKey();
                // 收集需要反写的源单id
                Set<Long> billIds = new HashSet<>();
                for (Map<String,Object> paramMap:writeBackParamList) {
                    Object sourceBillId=paramMap.get("sourcepk");
                    if (sourceBillId != null) {
                        billIds.add((Long) sourceBillId);
                    }
                }
                // A target with no source ids opens no transaction and adds nothing to the result.
                if (billIds.isEmpty()) {
                    continue;
                }
                synBackService.getSelectFileds();
                // Keys this request put into the app cache. The finally below removes them only
                // after the transaction handle has closed, so the cached copies outlive the commit
                // or rollback.
                List<String> cacheColl = new ArrayList<>();
                try {
                    // Each target bill gets its own transaction, so rolling back one target leaves
                    // the write-backs of the other targets in place.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            // isSynWriteBack accumulates validation over all source bills of this
                            // target. isTxRollback records that an exception has already marked
                            // rollback.
                            boolean isSynWriteBack=true;
                            boolean isTxRollback=false;
                            List<ReimburseWriteTravelOrder> targetReimburseList=new ArrayList<>(10);
                            //更新源单数据回填状态
                            //出纳反写使用分布式锁防并发处理
                            for (Long billId : billIds){
                                String cacheKey = srcBillCacheTitle + billId;
                                String lockKey = srcBillLockTitle + billId;
                                // The lock is released after each bill, but the cached copy of the
                                // bill stays until the transaction ends.
                                try (DLock dLock = DLock.create(lockKey)) {
                                    // Waits for the lock with a timeout of 30 * 1000 = 30000. If
                                    // the lock is not obtained, the bill is neither loaded nor
                                    // validated.
                                    boolean lock = dLock.tryLock(30 * 1000);
                                    if (lock) {
                                        //确保校验和更新同时只被一个请求处理
                                        //加锁成功>校验>更新
                                        while (ErCommonUtils.getKeyValueFromAppCache(cacheKey, DynamicObject.class) != null) {}
                                        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(billId, entityNumber);
                                        if (sourceBill != null) {
                                            // Because of the &&, once one bill fails,
                                            // getValidateResult is not called for the later bills
                                            // of this target, and those bills are passed on with
                                            // false.
                                            isSynWriteBack = isSynWriteBack && synBackService.getValidateResult(new DynamicObject[]{sourceBill}, writeBackParamList, paramOfTargetBill.getKey());                                    PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(billId)
                                                    .targetId(targetPk).op(operateName)
                                                    .payTargeBillType(PayTargeBillType.CAS_PAYBILL)
                                                    .setp(PayLogEnum.CHECK_AND_ASSIGN).msg(String.valueOf(isSynWriteBack));
                                            writeLog(logBo);
                                            // Once the overall flag has turned false, it stays
                                            // false.
                                            if(isWbSuccess){
                                                isWbSuccess= isWbSuccess && isSynWriteBack;
                                            }
                                            //收集所有错误码
                                            saveWriteBackResult(isSynWriteBack, synBackService, new DynamicObject[]{sourceBill}, errorCodeCollection, targetPk);
                                            if (isSynWriteBack) {
                                                // 非仅校验操作时记录需回写行程状态的报销单
                                                if(!(TripReimWriteBackOrderUtil.onlyValidate(operateName))){
                                                    targetReimburseList.add(new ReimburseWriteTravelOrder(entityNumber,sourceBill.getLong("id"),sourceBill.getString("billstatus")));
                                                }
                                                //写缓存
                                                ErCommonUtils.putKeyValueToAppCache(cacheKey, sourceBill);
                                                cacheColl.add(cacheKey);
                                            }
                                        }
                                    } else {
                                        // On lock timeout, the bill number is looked up for the
                                        // message, or left empty if the bill is not found. The
                                        // message is stored under the target id, replacing any
                                        // earlier message for that target. The success flags are
                                        // not changed in this branch.
                                        logger.error("获取锁失败： 目标单id: {}, 源单id: {}", targetPk, billId);
                                        QFilter qFilter = new QFilter("id", "=", billId);
                                        DynamicObject source = QueryServiceHelper.queryOne(entityNumber, "id, billno", new QFilter[] {qFilter});
                                        String billno = "";
                                        if (source != null) {
                                            billno = source.getString("billno");
                                        }
                                        String errorInfo =
                                                String.format(ResManager.getLocaleString("多张付款单据同时反写上游单据：%s，网络繁忙，请稍后尝试或联系管理员。", "CasPayBillSynServiceImpl_0", "fi-er-mservice").getLocaleValue(), billno);
                                        errorCodeCollection.put(String.valueOf(targetPk), errorInfo);
                                    }
                                } catch (Exception ex) {
                                    // An exception for one bill marks the whole target transaction
                                    // for rollback, but the loop still goes on to the remaining
                                    // bills.
                                    txHandle.markRollback();
                                    isTxRollback = true;
                                    logger.error(ex.getMessage(), ex);
                                    isWbSuccess = false;
                                    PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(billId)
                                            .targetId(targetPk).op(operateName)
                                            .payTargeBillType(PayTargeBillType.CAS_PAYBILL)
                                            .setp(PayLogEnum.EXCEPTION).msg(printStack(ex));
                                    writeLog(logBo);
                                    //目标单id|后台message
                                    errorCodeCollection.put(String.valueOf(targetPk), ex.getMessage());
                                }
                            }
                            //存在反写失败的单据时回滚整个事务
                            if (!isSynWriteBack)throw new CasWbErException(new ErrorCode("TXException", ResManager.getLocaleString("同一事务里，存在反写失败的单据。", "CasPayBillSynServiceImpl_1", "fi-er-mservice").getLocaleValue()), new Object[0]);
                            // Bills are queued only when no per-bill exception marked rollback.
                            // When validation failed, the throw above skips this step.
                            if (!isTxRollback) {
                                writeBackReimburseList.addAll(targetReimburseList);
                            }
                        }catch (Throwable e) {
                            // Also catches the CasWbErException thrown above. For that exception
                            // the message map is left unchanged, since the per-bill outcomes were
                            // already passed to saveWriteBackResult.
                            isWbSuccess=false;
                            //事务回滚
                            txHandle.markRollback();
                            logger.info("出纳反写异常,数据进行回滚处理：",e);
                            //目标单id|catch的message
                            if(!(e instanceof CasWbErException)){
                                errorCodeCollection.put(String.valueOf(targetPk), e.getMessage());
                            }
                        }
                    }
                } finally {
                    // Removing the keys releases any other request spinning on them.
                    for (String cacheKey : cacheColl) {
                        ErCommonUtils.removeKeyFromAppCache(cacheKey);
                    }
                }
            }
        }
        // Combines the overall flag with the per-target messages, which are keyed by the target id
        // as a string.
        OperationResult operationResult=getOperationResult(isWbSuccess, errorCodeCollection);
        String result = JSONObject.toJSONString(operationResult);
        logger.info("出纳集成,调用反写接口返回结果为:\n->"+result );
        // The OUTPUT log uses the first entry's ids, matching the INPUT log written in execute.
        Map map = (Map)payBillList.get(0);
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(map.get("sourcepk"))
                .targetId(map.get("targetpk")).op(operateName)
                .payTargeBillType(PayTargeBillType.CAS_PAYBILL)
                .setp(PayLogEnum.OUTPUT).msg(result);
        writeLog(logBo);
        // Runs after every per-target transaction has closed, and only for bills queued from
        // targets that neither failed validation nor marked rollback.
        for (ReimburseWriteTravelOrder travelOrder : writeBackReimburseList) {
            // Bill status "G" maps to trip status "C", any other status to "B"; this runs for
            // every queued bill whose transaction was not marked for rollback.
            TripReimWriteBackOrderUtil.reimburseStatus(travelOrder.getEntityId(),travelOrder.getId(), "G".equals(travelOrder.getBillStatus())?"C":"B");
        }
        return operationResult;
    }
}
