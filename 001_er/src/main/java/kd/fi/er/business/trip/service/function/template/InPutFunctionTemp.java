/*
 * execute opens a fresh log entry per run, keyed by the request trace id, and runs process,
 * convert and saveInfos in that order. On success the status a step set is kept, and a null status
 * becomes "A". A runtime exception marks "B" and is rethrown. The main entry and any extra entries
 * are always saved in finally.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * 商旅集成接收模板：从服务商取数(process) -> 转换为模型(convert) -> 保存(saveInfos)
 * 每次执行记录一条同步日志，过程中追加到 tripSyncLogParamList 的日志一并保存
 */
public abstract class InPutFunctionTemp<T> {

    private static final Log logger = LogFactory.getLog(InPutFunctionTemp.class);

    protected Map params;

    protected TripSyncLogParam tripSyncLogParam;

    protected List<TripSyncLogParam> tripSyncLogParamList;

    public InPutFunctionTemp() {
    }

    public InPutFunctionTemp(Map params) {
        this.params = params;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    /**
     * 服务商标识
     */
    protected abstract String supplier();

    /**
     * 功能标识
     */
    protected abstract String function();

    /**
     * 从服务商获取数据
     */
    protected abstract T process(Map<String, ?> params) throws TripException;

    /**
     * 服务商数据转换为模型
     */
    protected abstract Object convert(T value) throws TripException;

    /**
     * 保存模型数据
     */
    protected abstract void saveInfos(Object infos) throws TripException;

    /**
     * 执行接收，异常记入同步日志后抛出
     */
    public void execute() {
        // The log fields are reset on every run and are shared instance state, so one object must
        // not run two executions at once.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        tripSyncLogParamList = new ArrayList<>();
        try {
            T value = process((Map<String, ?>) params);
            Object infos = convert(value);
            saveInfos(infos);
            // A step may set the status itself, for example saveInfos. Only a still-null status
            // becomes "A".
            if (tripSyncLogParam.getStatus() == null) {
                tripSyncLogParam.setStatus("A");
            }
        } catch (RuntimeException e) {
            logger.error(String.format("商旅集成,%s,%s,执行失败:", supplier(), function()), e);
            setErrorMsg(e);
            throw e;
        } finally {
            // Runs on both the success and the rethrow path. If saving the log throws, that
            // exception replaces the original one.
            handleErrorLog();
        }
    }

    protected void setErrorMsg(Exception e) {
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(e);
    }

    /**
     * 保存本次执行的同步日志
     */
    protected void handleErrorLog() {
        List<TripSyncLogParam> logs = new ArrayList<>(tripSyncLogParamList.size() + 1);
        // The main entry is saved first, followed by the extra entries in the order they were
        // added.
        logs.add(tripSyncLogParam);
        logs.addAll(tripSyncLogParamList);
        TripSyncLogUtils.saveErrorLog(logs);
    }
}
