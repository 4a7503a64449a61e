/*
 * execute opens a log entry already marked "A" and runs getInnerData, convert and batPushProcess.
 * In finally it marks "B" unless the returned code equals "200", then saves the main and extra
 * entries. A runtime exception is logged, marked "B" and rethrown, and then no code is returned.
 * pk identifies the bill to push.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * 商旅集成推送模板：取内部数据(getInnerData) -> 转换为服务商报文(convert) -> 推送(batPushProcess)
 * 推送返回 "200" 为成功，其余为失败；每次执行记录一条同步日志，过程中追加到 tripSyncLogParamList 的日志一并保存
 */
public abstract class OutPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(OutPutFunctionTemp.class);

    protected static final String SUCCESS_CODE = "200";

    /**
     * 推送单据的主键，为空时从参数 billId 中取
     */
    protected Object pk;

    protected Map params;

    protected TripSyncLogParam tripSyncLogParam;

    protected List<TripSyncLogParam> tripSyncLogParamList;

    public OutPutFunctionTemp() {
    }

    public OutPutFunctionTemp(Object pk) {
        this.pk = pk;
    }

    public Object getPk() {
        return pk;
    }

    public void setPk(Object pk) {
        this.pk = pk;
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
     * 获取需要推送的内部数据
     */
    protected abstract Object getInnerData();

    /**
     * 内部数据转换为推送报文
     */
    protected abstract Object convert(Object info);

    /**
     * 推送到服务商，返回 "200" 表示成功
     */
    protected abstract String batPushProcess(Object data);

    /**
     * 执行推送，异常记入同步日志后抛出
     */
    public String execute(Object... objects) {
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        // The status starts as "A", and handleErrorLog lowers it to "B" whenever the push did not
        // return "200".
        tripSyncLogParam.setStatus("A");
        tripSyncLogParamList = new LinkedList<>();
        // Stays null if any step throws, so handleErrorLog records a failure.
        String code = null;
        try {
            Object data = getInnerData();
            Object value = convert(data);
            code = batPushProcess(value);
        } catch (RuntimeException e) {
            logger.error(String.format("商旅集成,%s,%s,推送失败:", supplier(), function()), e);
            setErrorMsg(e);
            throw e;
        } finally {
            handleErrorLog(code);
        }
        // The supplier's code is returned as is, non-"200" values included, so callers must check
        // it themselves.
        return code;
    }

    protected void setErrorMsg(Exception e) {
        tripSyncLogParam.setStatus("B");
        tripSyncLogParam.setMessage(e);
    }

    /**
     * 推送未成功时日志记为失败，并保存本次执行的同步日志
     */
    protected void handleErrorLog(String code) {
        // The constant comes first so a null code is handled. For example, "500" and null both
        // mark the entry "B".
        if (!SUCCESS_CODE.equals(code)) {
            tripSyncLogParam.setStatus("B");
        }
        List<TripSyncLogParam> logs = new ArrayList<>(tripSyncLogParamList.size() + 1);
        logs.add(tripSyncLogParam);
        logs.addAll(tripSyncLogParamList);
        TripSyncLogUtils.saveErrorLog(logs);
    }
}
