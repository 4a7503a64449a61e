/*
 * Writes cashier agent-pay bills back to their upstream expense bills. execute unpacks the
 * parameter map, maps the incoming operation name, logs the input and hands the bill list to
 * writeBack. writeBack finds each bill's tracked source bills and validates and updates them
 * through the write-back service for the bill's source type. Each source bill is handled under its
 * own distributed lock and its own new transaction. Failures are gathered into one error map and
 * an overall success flag, and travel-order statuses are updated only after every bill is done.
 */
package kd.fi.er.mservice.botp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.bean.ReimburseWriteTravelOrder;
import kd.fi.er.business.trip.dailybiz.TripReimWriteBackOrderUtil;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.exception.CasWbErException;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.botp.factory.WriteBackServiceFactory;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;

/**
 * 出纳代发单反写费用上游单据
 *
 */
public class AgentpayBillSyncServiceImpl extends AbstractPayBillSynService {

    /**
     * Key of the parameter map that holds the agent-pay bills, as an Object[] of DynamicObject.
     */
    protected static final String TARGET_BILL_LIST = "info";
    private static Log logger = LogFactory.getLog(AgentpayBillSyncServiceImpl.class);

    @Override
    public OperationResult execute(Object synParam) {
        // The parameter is expected to be a Map carrying "operate" and the bill array under
        // TARGET_BILL_LIST; a null or empty map returns null.
        Map<String, Object> agentPayWbParam = (Map<String, Object>) synParam;
        if (agentPayWbParam != null && agentPayWbParam.size() >= 1) {
            String json = SerializationUtils.toJsonString(agentPayWbParam);
            logger.info("出纳集成,cas代发单调用反写接口传参：" + json);
            String operate = (String) agentPayWbParam.get("operate");
            // An operate value with no mapped operation returns null, and nothing is logged to the
            // pay log or written back.
            String operation = getCasOpration(operate);
            List<Object> agentBillList = new ArrayList<Object>(Arrays.asList((Object[]) agentPayWbParam.get(TARGET_BILL_LIST)));

            if (operation == null) {
                logger.info("出纳集成,出纳反写费用上游单据失败，原因是没有对用操作:-->" + operate);
                return null;
            }

            // The input log has no single source bill, so it uses source id 0 and the first
            // agent-pay bill's key as target.
            PayLogBo logBo = PayLogBo.build()
                    .traceId(RequestContext.get().getTraceId())
                    .sourceId(0L)
                    .targetId(((DynamicObject) agentBillList.get(0)).getPkValue())
                    .op(operation)
                    .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                    .setp(PayLogEnum.INPUT)
                    .msg(json);
            writeLog(logBo);

            return writeBack(agentBillList, operation);
        }

        logger.info("出纳集成,代发单反写接口传参为空!");
        return null;
    }

    /**
     * 反写接口
     *
     * @param payBillList 所有单据集合
     */
    @Override
    protected OperationResult writeBack(List<?> payBillList, String operateName) {
        // A holder is used because the lambda below cannot reassign a local; it starts true and
        // each failure sets it false.
        RefObject<Boolean> wbSuccess = new RefObject<>(Boolean.TRUE);
        // Maps the agent-pay bill key (as a string) to its error text; later messages for the same
        // bill replace earlier ones, except the lock-timeout branch, which appends.
        Map<String, Object> errorCodeCollection = new HashMap<>();

        // Filled inside the per-source transactions but applied only after all of them finish and
        // the result is built.
        List<ReimburseWriteTravelOrder> writeBackReimburseList = new ArrayList<>(10);

        payBillList.stream().forEach(v -> {
            DynamicObject agentBill = (DynamicObject) v;
            // The source bill type chooses both which ids to take from the tracker map and which
            // write-back service runs.
            String entityNumber = agentBill.getString("sourcebilltype");

            Map<String, HashSet<Long>> sourceBillMap = BFTrackerServiceHelper.findSourceBills("cas_agentpaybill",
                    new Long[]{Long.valueOf(agentBill.getPkValue().toString())});

            Set<Long> sourceBillIds = sourceBillMap.get(entityNumber);

            // A bill with no tracked source of this type is skipped and leaves the success flag
            // unchanged.
            if (sourceBillIds != null && sourceBillIds.size() > 0) {
                AbstractWriteBackServcie synBackService = WriteBackServiceFactory.getInstance(entityNumber);
                if (synBackService == null) {
                    // 没有对应的反写服务时跳过该单据
                    return;
                }
                // The same service instance serves every source id of this agent-pay bill, so it
                // is configured once before the loop.
                synBackService.setOperateName(operateName);
                synBackService.setSrcEntityName(entityNumber);

                for (Long id : sourceBillIds) {
                    QFilter idFilter = new QFilter("id", "=", id);

                    // Locks on the source bill id so concurrent write-backs to one source bill run
                    // one at a time, waiting at most 10000 ms.
                    try (DLock lock = DLock.create("fi_er_cas_wb_" + id)) {
                        if (lock.tryLock(10000L)) {
                            // A new transaction lets each source bill commit or roll back on its
                            // own, apart from the caller and from other source bills.
                            try (TXHandle h1 = TX.requiresNew()) {
                                try {
                                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(id, entityNumber);
                                    DynamicObject[] sourceBills = new DynamicObject[]{sourceBill};
                                    DynamicObjectCollection entryCollection = agentBill.getDynamicObjectCollection("entry");
                                    /*校验，结果*/
                                    boolean isSynWriteBack = synBackService.getValidateResult(sourceBills, entryCollection, agentBill.getPkValue());
                                    logger.info("反写校验结果：{}", isSynWriteBack);
                                    PayLogBo logBo = PayLogBo.build()
                                            .traceId(RequestContext.get().getTraceId())
                                            .sourceId(id)
                                            .targetId(agentBill.getPkValue())
                                            .op(operateName)
                                            .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                            .setp(PayLogEnum.CHECK_AND_ASSIGN)
                                            .msg(String.valueOf(isSynWriteBack));
                                    writeLog(logBo);
                                    // Runs for both outcomes, before a failed check is thrown, so
                                    // the result is recorded even when the transaction rolls back.
                                    saveWriteBackResult(isSynWriteBack, synBackService, sourceBills, errorCodeCollection, agentBill.getPkValue());

                                    // Validation-only operations and failed checks queue no
                                    // travel-order status update.
                                    if (isSynWriteBack && !TripReimWriteBackOrderUtil.onlyValidate(operateName)) {
                                        for (DynamicObject d : sourceBills) {
                                            writeBackReimburseList.add(new ReimburseWriteTravelOrder(entityNumber, Long.valueOf(d.getLong("id")), d.getString("billstatus")));
                                        }
                                    }

                                    // Once false the flag stays false; a later success cannot
                                    // reset it.
                                    if (wbSuccess.getValue()) {
                                        wbSuccess.setValue(isSynWriteBack);
                                    }

                                    // Throwing sends control to the catch below so that this
                                    // source bill's transaction is marked for rollback.
                                    if (!isSynWriteBack) {
                                        throw new CasWbErException(new ErrorCode("TXException", ResManager.getLocaleString("同一事务里，存在反写失败的单据。", "AgentpayBillSyncServiceImpl_2", "fi-er-mservice").getLocaleValue()));
                                    }
                                } catch (Exception ex) {
                                    wbSuccess.setValue(Boolean.FALSE);
                                    logger.error(ex.getMessage(), ex);
                                    h1.markRollback();
                                    // The failed-check exception already went through
                                    // saveWriteBackResult, so only other exceptions are put in the
                                    // error map and the exception log.
                                    if (!(ex instanceof CasWbErException)) {
                                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), ex.getMessage());
                                        PayLogBo logBo = PayLogBo.build()
                                                .traceId(RequestContext.get().getTraceId())
                                                .sourceId(id)
                                                .targetId(agentBill.getPkValue())
                                                .op(operateName)
                                                .payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL)
                                                .setp(PayLogEnum.EXCEPTION)
                                                .msg(printStack(ex));
                                        writeLog(logBo);
                                    }
                                }
                            }
                        } else {
                            // Lock timeout: e.g. an existing "X" for this bill becomes "X;"
                            // followed by the lock-failure text.
                            wbSuccess.setValue(Boolean.FALSE);
                            String errorCode = ResManager.loadKDString("获取锁失败", "AgentpayBillSyncServiceImpl_1", "fi-er-mservice");
                            String billKey = String.valueOf(agentBill.getPkValue());
                            errorCode = errorCodeCollection.get(billKey) == null ? errorCode : errorCodeCollection.get(billKey) + ";" + errorCode;
                            errorCodeCollection.put(billKey, errorCode);
                        }
                    } catch (Exception e) {
                        // Catches errors outside the inner try, such as from creating or releasing
                        // the lock, and replaces any message already stored for the bill.
                        wbSuccess.setValue(Boolean.FALSE);
                        logger.error(e.getMessage(), e);
                        errorCodeCollection.put(String.valueOf(agentBill.getPkValue()), e.getMessage());
                    }

                }
            }
        });

        logger.info("出纳集成，反写结果：wbSuccess： {}， {}", wbSuccess.getValue(), SerializationUtils.toJsonString(errorCodeCollection));
        OperationResult operationResult = getOperationResult(wbSuccess.getValue(), errorCodeCollection);

        String result = JSONObject.toJSONString(operationResult);
        // Reading the first bill here needs a non-empty bill list.
        PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId()).sourceId(0L).targetId(((DynamicObject) payBillList.get(0)).getPkValue()).op(operateName).payTargeBillType(PayTargeBillType.CAS_AGENTPAYBILL).setp(PayLogEnum.OUTPUT).msg(result);
        writeLog(logBo);


        for (ReimburseWriteTravelOrder v : writeBackReimburseList) {
            // Status "G" passes "C"; any other status, including null, passes "B".
            TripReimWriteBackOrderUtil.reimburseStatus(v.getEntityId(), v.getId(), "G".equals(v.getBillStatus()) ? "C" : "B");
        }

        logger.info("出纳集成,调用反写接口返回结果为:\n->" + result);

        return operationResult;
    }
}
