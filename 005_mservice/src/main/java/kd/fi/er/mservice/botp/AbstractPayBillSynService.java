/*
 * Holds the shared logic for services that sync expense bills with cashier (CAS) pay bills;
 * subclasses supply the actual writeBack call. It maps CasWriteBackOperateEnum values to the
 * operation-name strings of the cashier side. It also turns a map of per-bill errors into an
 * OperationResult. saveWriteBackResult drives a write-back service through a fixed order:
 * beforeSaveWriteBackResult, stamping modifytime, an optional save, then afterSaveWriteBackResult,
 * followed by applier messages and step logs. The step logs are inserted asynchronously through a
 * static thread pool shared by every instance, so logging never blocks or fails the caller.
 */
package kd.fi.er.mservice.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.enums.PayLogEnum;
import kd.fi.er.common.enums.PayTargeBillType;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.common.model.PayLogBo;
import kd.fi.er.mservice.bill.BusinessBillSynService;
import kd.fi.er.mservice.botp.writeback.AbstractWriteBackServcie;
import kd.fi.er.mservice.botp.writeback.result.ErWriteBackErrorInfo;

public abstract class AbstractPayBillSynService implements BusinessBillSynService {

    protected static final String OPERATE = "operate";

    protected static final String SOURCEPK = "sourcepk";

    protected static final String TARGETPK = "targetpk";

    private static Log log = LogFactory.getLog(AbstractPayBillSynService.class);

    /**
     * 获取出纳单据反写操作方式
     *
     * @param writebackOperate 反写出纳操作方式枚举
     * @return 字符串形式的反写出纳操作方式
     */
    protected String getCasOpration(final CasWriteBackOperateEnum writebackOperate) {
        // Stays null when the enum is null or is a constant not listed below; for example PAY
        // yields "payOrSync" and CANCELRENOTEVALIDATE yields "cancelRenoteValidate".
        String result = null;
        if (writebackOperate != null) {
            switch (writebackOperate) {
                case PAY:
                    result = "payOrSync";
                    break;
                case CANCELPAY:
                    result = "cancelPay";
                    break;
                case REFUND:
                    result = "refund";
                    break;
                case RENOTE:
                    result = "renote";
                    break;
                case PAYVALIDATE:
                    result = "payValidate";
                    break;
                case CANCELPAYVALIDATE:
                    result = "cancelPayValidate";
                    break;
                case CANCELREFUND:
                    result = "cancelRefund";
                    break;
                case CANCELREFUNDVALIDATE:
                    result = "cancelRefundValidate";
                    break;
                case CANCELRENOTE:
                    result = "cancelRenote";
                    break;
                case CANCELRENOTEVALIDATE:
                    result = "cancelRenoteValidate";
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 获得反写出纳操作的方式
     *
     * @param operate
     */
    protected String getCasOpration(final String operate) {
        String result = null;

        // The string is first resolved to an enum, so the result is null whenever that lookup
        // gives null or a constant the enum overload does not map.
        CasWriteBackOperateEnum writebackOperate = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operate);

        result = this.getCasOpration(writebackOperate);

        return result;
    }


    /**
     * 调用出纳单据反写操作
     *
     * @param sourceBillIds
     * @param operateName
     */
    protected abstract OperationResult writeBack(List<?> sourceBillIds, String operateName);

    /**
     * 包装每次操作结果返回
     *
     * @param isSuccess
     * @param errCollection
     */
    protected OperationResult getOperationResult(boolean isSuccess, Map<String, Object> errCollection) {
        // When isSuccess is true the error map is ignored and the result carries an empty validate
        // collection; when it is false the map must not be null, because size() is called on it.
        ValidateResultCollection validateResults = new ValidateResultCollection();
        if (!isSuccess && errCollection.size() > 0) {
            Iterator<Map.Entry<String, Object>> iterator = errCollection.entrySet().iterator();
            ValidateResult validateResult = new ValidateResult();
            List<OperateErrorInfo> operateErrors = new ArrayList<>(2);
            String firstError = "";
            while (iterator.hasNext()) {
                Map.Entry<String, Object> errEntry = iterator.next();
                // Keeps the first non-empty value in the map's iteration order as the summary
                // message; for {"1001":"no balance","1002":"locked"} the message is "no balance"
                // and two error infos are built.
                if (StringUtils.isEmpty(firstError)) {
                    firstError = String.valueOf(errEntry.getValue());
                }
                OperateErrorInfo operateErrorInfo = new ErWriteBackErrorInfo();
                // Each key must parse as a long bill primary key, otherwise Long.valueOf throws
                // NumberFormatException.
                operateErrorInfo.setPkValue(Long.valueOf(errEntry.getKey()));
                operateErrorInfo.setTitle(ResManager.loadKDString("失败", "AbstractPayBillSynService_0", "fi-er-mservice", new Object[0]));
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.valueOf(errEntry.getValue()));
                operateErrors.add(operateErrorInfo);
            }
            validateResult.setAllErrorInfo(operateErrors);
            validateResult.setSuccess(isSuccess);
            validateResult.setMessage(firstError);
            // All errors go into one ValidateResult registered under an empty key.
            validateResults.addValidateError("", validateResult);
        }
        OperationResult operationResult = new OperationResult();
        operationResult.setValidateResult(validateResults);
        operationResult.setSuccess(isSuccess);
        return operationResult;
    }


    /**
     * 保存回写后的单据
     *
     * @param isSynWriteBack
     * @param synBackService
     * @param sourceBills
     * @param errorCodeCollection
     * @param parameters
     */
    protected final void saveWriteBackResult(boolean isSynWriteBack, AbstractWriteBackServcie synBackService,
                                             DynamicObject[] sourceBills, Map<String, Object> errorCodeCollection, Object parameters) {
        log.info("出纳集成，isSynWriteBack： {}, operateName: {}", isSynWriteBack, synBackService.getOperateName());
        // Only a synchronous write-back that is not a pure validation saves anything, since
        // validation operations do not change bill state.
        if (isSynWriteBack && !isOnlyValidate(synBackService.getOperateName())) { //只回写/同步回写,只校验不会修改单据状态,所以不处理
            log.info("出纳集成,符合反写条件，保存反写结果->条件:" + isSynWriteBack + "\n内容:" + SerializationUtils.toJsonString(sourceBills));
            // 1.反写结果到单据前
            synBackService.beforeSaveWriteBackResult(sourceBills);
            // The timestamp is set after beforeSaveWriteBackResult, so the stamp still applies to
            // whatever that hook changes.
            Arrays.stream(sourceBills).forEach(bill -> bill.set("modifytime", new Date())); //回写后更新单据的修改时间
            // 2.保存单据
            if (!synBackService.needOverrideAfterSaveWriteBackResult()) {
                log.info("出纳集成,执行save操作前");
                SaveServiceHelper.save(sourceBills);
                // Requires a non-empty sourceBills array, because the log takes its source id from
                // the first bill only.
                PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(parameters)
                        .op(synBackService.getOperateName())
                        .payTargeBillType(this instanceof CasPayBillSynServiceImpl ? PayTargeBillType.CAS_PAYBILL : PayTargeBillType.CAS_AGENTPAYBILL)
                        .setp(PayLogEnum.SAVE)
                        .msg(Boolean.TRUE.toString());
                writeLog(logBo);
                log.info("出纳集成,执行save操作后");
            }
            // 3.保存反写结果到单据后
            log.info("出纳集成,执行afterSaveWriteBackResult操作前");

            // An empty msg marks success: the finally block sends applier messages only in that
            // case, and it always writes an INVOKE log holding either the exception message or
            // "true".
            String msg = "";
            try {
                synBackService.afterSaveWriteBackResult(sourceBills);
            } catch (Exception e) {
                msg = e.getMessage();
                // The exception is rethrown after being recorded, so the caller still sees the
                // failure once the finally block has logged it.
                throw e;
            } finally {
                if (StringUtils.isEmpty(msg)) {
                    this.sendMsg(synBackService.getSrcEntityName(), sourceBills);
                }
                PayLogBo logBo = PayLogBo.build().traceId(RequestContext.get().getTraceId())
                        .sourceId(sourceBills[0].getPkValue())
                        .targetId(parameters)
                        .op(synBackService.getOperateName())
                        .payTargeBillType(this instanceof CasPayBillSynServiceImpl ? PayTargeBillType.CAS_PAYBILL : PayTargeBillType.CAS_AGENTPAYBILL)
                        .setp(PayLogEnum.INVOKE)
                        .msg(StringUtils.isNotEmpty(msg) ? msg : Boolean.TRUE.toString());
                writeLog(logBo);
            }
            log.info("出纳集成,执行afterSaveWriteBackResult操作后");
        } else if (!isSynWriteBack && synBackService.getErrorCollection() != null) {
            log.info("出纳集成，最终反写未入库");
            errorCodeCollection.putAll(synBackService.getErrorCollection());//出纳集成,添加接口返回的错误
        }//else 校验通过,只校验,不保存.
        log.info("出纳集成,输出全部错误信息： {}", SerializationUtils.toJsonString(synBackService.getErrorCollection()));
    }

    /**
     * 是否只做校验
     *
     * @param operateName
     */
    private boolean isOnlyValidate(String operateName) {
        // Only PAYVALIDATE and CANCELPAYVALIDATE count as validate-only; CANCELREFUNDVALIDATE and
        // CANCELRENOTEVALIDATE return false and so take the save path.
        CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
        if (CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum ||
                CasWriteBackOperateEnum.PAYVALIDATE == operateEnum) {
            return true;
        }
        return false;
    }

    /**
     * 保存回写后的单据
     *
     * @param sourceBills
     */
    private void saveWriteBackResult(DynamicObject[] sourceBills, String entityNumber) {

        SaveServiceHelper.save(sourceBills);
        for (DynamicObject sourceBill : sourceBills) {
            //单据可能没有billstatus字段，因此这里做判断
            DynamicProperty property = sourceBill.getDynamicObjectType().getProperty("billstatus");
            if (property != null && sourceBill.getString("billstatus").equalsIgnoreCase(ErBillStatusEnum.G
                    .toString())) {
                ErMessageServiceHelper.sendMessage(new DynamicObject[]{sourceBill},
                        entityNumber, "applier", "er_cas_pay");
            }
        }

    }

    /**
     * 反写信息的日志
     *
     * @param operatetype 操作类型:保存、删除、提交等
     * @param targerBilltype 目的单子名称
     * @param targetbillids 目的单子id
     */
    void saveWriteBackLog(String operatetype, String targerBilltype, Object targetbillids) {
        // Writes one row to er_caswriteback_log with the target ids serialised as JSON.
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType("er_caswriteback_log");
        DynamicObject object = new DynamicObject(dynamicObjectType);

        object.set("operatetype", operatetype);

        object.set("billtype", targerBilltype);
        object.set("createtime", new Date());
        String requestJson = SerializationUtils.toJsonString(targetbillids);
        // requestparam keeps at most the first 20 characters of the JSON, so a 45-character JSON
        // string is cut to 20, while requestparam_tag holds the full text.
        object.set("requestparam", requestJson.substring(0, Math.min(20, requestJson.length())));
        object.set("requestparam_tag", requestJson);

        SaveServiceHelper.save(new DynamicObject[]{object});
    }


    /**
     * Static, so one named pool serves writeLog calls from every subclass instance.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("er_WritebacklogThreadQueryExecute", 1, 100, "er");

    /**
     * Fire-and-forget: the row is built and inserted through LogORM on a pool thread, so the
     * method returns before the insert and an insert failure does not reach the caller.
     */
    public static void writeLog(PayLogBo payLogBo) {
        // The user name is read on the calling thread before the task is queued, so it comes from
        // the caller's request context rather than from the pool thread.
        payLogBo.username(RequestContext.get().getUserName());
        THREAD_POOL.execute(() -> {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("er_caswblog");
            DynamicObject d = new DynamicObject(type);
            d.set("username", payLogBo.getUsername());
            d.set("opname", payLogBo.getOp());
            if (payLogBo.getMsg().length() > 20) {
                d.set("msg", payLogBo.getMsg().substring(0, 20));
            }
            // msg_tag always receives the full message text.
            d.set("msg_tag", payLogBo.getMsg());
            d.set("opdate", payLogBo.getTime());
            d.set("traceid", payLogBo.getTraceId());
            d.set("sourceid", payLogBo.getSourceId());
            d.set("targetid", payLogBo.getTargetId());
            // Both the target bill type and the step are stored as their enum codes, so the log
            // builder must have set both or this line fails inside the task.
            d.set("targebilltype", payLogBo.getPayTargeBillType().getCode());
            d.set("setp", payLogBo.getSetp().getCode());
            LogORM logORM = LogORM.create();
            logORM.insert(Collections.singletonList(d));
        });
    }


    /**
     * Builds text with the exception message on the first line, then one line for each stack frame
     * holding its class name, method name and line number.
     */
    protected String printStack(Exception ex) {
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getMessage()).append("\r\n");
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        int size = stackTraceElements.length;
        for (int m = 0; m < size; m++) {
            StackTraceElement s = stackTraceElements[m];
            sb.append(s.getClassName()).append(s.getMethodName()).append(s.getLineNumber()).append("\r\n");
        }
        return sb.toString();
    }


    private void sendMsg(String entityNumber, DynamicObject[] sourceBills) {


        // Each bill in status G gets its own message to its applier with the er_cas_pay key; bills
        // in any other status are skipped.
        for (DynamicObject sourceBill : sourceBills) {
            //单据可能没有billstatus字段，因此这里做判断
            DynamicProperty property = sourceBill.getDynamicObjectType().getProperty("billstatus");
            // The status is compared case-insensitively with the text of ErBillStatusEnum.G.
            if (property != null && sourceBill.getString("billstatus").equalsIgnoreCase(ErBillStatusEnum.G
                    .toString())) {
                ErMessageServiceHelper.sendMessage(new DynamicObject[]{sourceBill},
                        entityNumber, "applier", "er_cas_pay");
            }
        }

    }

}
