/*
 * Records invoice-cloud calls made for a bill in the er_invoiceasynclog entity and later replays
 * the pending ones. writeAsyncLog stores one row per bill, replacing any earlier row with the same
 * bill id, and keeps the full request parameters for replay. A scheduled caller runs
 * updateAsyncLog(), which collects pending rows of asynchronous or workflow operations and hands
 * their ids to updateAsyncLog(Set). That method first prunes old completed rows, then re-runs each
 * request through AsyncAction and writes the outcomes back with batched SQL. The reqstatus flag, 0
 * pending and 1 done, is the state shared by the write and replay paths.
 */
package kd.fi.er.business.invoicecloud.asynclog;

import com.alibaba.fastjson.JSON;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.action.AsyncAction;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.common.utils.ThrowableHelper;

import org.apache.commons.lang3.StringUtils;

public class AsyncLogUtil {

    /**
     * Used as the algorithm key for the DataSet queries.
     */
    private static final String ALGO = AsyncLogUtil.class.getName();

    private static final String asyncLogMetadataNumber = "er_invoiceasynclog";


    /**
     * A true reqStatus stores the row as done ('1') at once; false stores '0', so the replay job
     * picks the row up if its operation is async or workflow.
     */
    public static void writeAsyncLog(BillOperationInfo billOperationInfo,
                                     Date reqTime,
                                     InvoiceCloudOperEnum invoiceCloudOperEnum,
                                     String stdReqParamStr,
                                     String respStr,
                                     boolean reqStatus) {
        // A null billOperationInfo writes nothing; the bill id it carries is also the key used
        // below to replace earlier rows.
        if (billOperationInfo == null) {
            return;
        }

        // 创建日志实体对象
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(asyncLogMetadataNumber);
        DynamicObject logObj = dataEntityType.createInstance();
        logObj.set("reqtime", reqTime);// 请求时间
        logObj.set("reqstatus", reqStatus ? "1" : "0");// 请求状态，0待更新  1已更新
        logObj.set("xhtraceid", RequestContext.get().getTraceId());// 调用链id
        logObj.set("bizobj", billOperationInfo.getBillMetadataNumber());// 单据类型
        logObj.set("billno", billOperationInfo.getBillNumber());// 单据编号
        logObj.set("billid", billOperationInfo.getBillId());// 单据id
        logObj.set("billoper", billOperationInfo.getOperationId());// 单据操作信息
        logObj.set("invoicecloudoper", invoiceCloudOperEnum.getValue());// 发票云操作编码
        logObj.set("isworkflow", billOperationInfo.isWorkflow());// 是否审批流

        // The short copy holds at most 50 characters. For example, a 120-character parameter
        // string is stored as its first 47 characters plus "...", while param_tag keeps the full
        // text that the replay reads back.
        String stdReqParamStr_short = stdReqParamStr;
        if (stdReqParamStr_short.length() > 47) {
            stdReqParamStr_short = stdReqParamStr_short.substring(0, 47) + "...";
        }
        logObj.set("param", stdReqParamStr_short);// 请求参数
        logObj.set("param_tag", stdReqParamStr);// 请求参数
        // Responses over 255 characters become their first 252 plus "...", exactly 255, the same
        // rule the replay path applies.
        if (respStr.length() > 255) {
            respStr = respStr.substring(0, 252) + "...";
        }
        logObj.set("response", respStr);// 响应结果
        logObj.set("org", billOperationInfo.getOrgId());// 组织id
        logObj.set("icp", billOperationInfo.getIcpId());// 发票云id

        // 提交日志信息
        try (TXHandle h = TX.requiresNew()) {
            // A new transaction commits or rolls back the log independently of the caller's
            // transaction. Delete and save succeed or fail together, so a failed save leaves the
            // earlier row in place, and the exception still reaches the caller.
            try {
                // Deleting the bill's earlier rows first leaves only the new row for this bill id.
                DeleteServiceHelper.delete(asyncLogMetadataNumber, new QFilter("billid", "=", Long.valueOf(billOperationInfo.getBillId())).toArray());
                SaveServiceHelper.save(new DynamicObject[]{logObj});
            } catch (Exception e) {
                h.markRollback();
                throw e;
            }
        }
    }


    /**
     * 每月1号清理一个月前已更新的异步日志
     */
    private static void clearOldLog() {
        // Pruning acts only when today is day 1 in the system default zone. For example, on 1
        // March the cutoff is 1 February 00:00, and only rows with status 1 older than that are
        // deleted; pending rows are kept whatever their age.
        LocalDate localDate = LocalDate.now();
        int dayOfMonth = localDate.getDayOfMonth();
        if (dayOfMonth != 1) {
            return;
        }
        localDate = localDate.minusMonths(1);
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDate.atStartOfDay().atZone(zone).toInstant();
        // 转换为 Date 对象
        Date date = Date.from(instant);
        QFilter[] filters = new QFilter[]{
                new QFilter("reqtime", "<", date),
                new QFilter("reqstatus", "=", "1"),
        };
        DeleteServiceHelper.delete(asyncLogMetadataNumber, filters);
    }

    /**
     * 定时任务，更新异步日志
     */
    public static void updateAsyncLog() {
        // Selects pending rows whose operation is not synchronous or that came from a workflow;
        // the overload applies the same filter again together with the id list.
        String asyncLogMetadataNumber = "er_invoiceasynclog";// 异步日志
        Set<Long> logIds = new HashSet<>();

        // 组装过滤条件
        QFilter[] qFilters = new QFilter[]{
                new QFilter("reqstatus", "=", "0"),// 请求状态，0待更新  1已更新
                new QFilter("billoper.sync", "=", false).or("isworkflow", "=", true)// 异步操作或审批流
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, asyncLogMetadataNumber, "id", qFilters, null)) {
            for (Row row : ds) {
                logIds.add(row.getLong("id"));
            }
        }
        // Delegates and discards the returned counts.
        AsyncLogUtil.updateAsyncLog(logIds);
    }


    /**
     * 更新指定异步日志
     */
    public static int[] updateAsyncLog(Set<Long> logIds) {
        // Pruning runs on every call before the query, even when no row turns out to be pending.
        clearOldLog();

        String asyncLogMetadataNumber = "er_invoiceasynclog";// 异步日志

        // 组装查询字段
        String selectFields = "id,org,invoicecloudoper,param_tag";
        // 组装过滤条件
        QFilter[] filters = new QFilter[]{
                new QFilter("reqstatus", "=", "0"),// 请求状态，0待更新  1已更新
                new QFilter("billoper.sync", "=", false).or("isworkflow", "=", true),// 异步操作或审批流
                new QFilter("id", "in", logIds)
        };

        // Each entry is [id, org, invoicecloudoper, param_tag], the layout handed to AsyncAction.
        List<Object[]> allLogLst = new ArrayList<>();
        // 查询异步日志
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO, asyncLogMetadataNumber, selectFields, filters, null)) {
            for (Row row : ds) {
                Object[] logObj = new Object[]{row.get("id"), row.get("org"), row.get("invoicecloudoper"), row.get("param_tag")};
                allLogLst.add(logObj);
            }
        }

        // Null, not an empty array, tells the caller that no pending row matched the given ids.
        if (allLogLst.isEmpty()) {
            return null;// 没有待更新异步日志数据
        }


        // The current request's trace id is written to every row updated in this run.
        String traceId = RequestContext.get().getTraceId();

        List<Object[]> successes = new ArrayList<>();
        List<Object[]> fails = new ArrayList<>();


        // 遍历异步日志
        for (Object[] logObj : allLogLst) {
            // The request time is taken before the action runs, per row.
            Date reqTime = new Date();
            Object logId = logObj[0];

            try {
                AsyncAction asyncAction = new AsyncAction(traceId, logObj, fails);
                String respStr = asyncAction.execute();

                UpdateInvoiceStatusStdResqParam stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);

                String errCode = stdResp.getErrcode();
                // Only the error code 0000 counts as success; any other code, a missing code or an
                // exception makes the row a failure.
                boolean success = StringUtils.equals(errCode, "0000");

                if (respStr.length() > 255) {
                    respStr = respStr.substring(0, 252) + "...";
                }
                if (success) {
                    // The element order matches the SQL placeholders: freqtime, fxhtraceid,
                    // fresponse, then fid.
                    successes.add(new Object[]{reqTime, traceId, respStr, logId});
                } else {
                    fails.add(new Object[]{reqTime, traceId, respStr, logId});
                }
            } catch (Exception e) {
                // The exception text is stored in place of a response and truncated by the same
                // 255-character rule.
                String respStr = ThrowableHelper.toString(e);
                if (respStr.length() > 255) {
                    respStr = respStr.substring(0, 252) + "...";
                }
                fails.add(new Object[]{reqTime, traceId, respStr, logId});
            }

        }

        // 更新成功的批量刷状态
        if (!successes.isEmpty()) {
            // Successful rows switch to status 1 and drop out of later runs.
            String sql = "update t_er_invoiceasynclog set freqstatus='1',freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
            DB.executeBatch(DBRoute.of("fi"), sql, successes);
        }

        // 更新失败的批量刷新请求时间和响应
        if (!fails.isEmpty()) {
            // Failed rows keep status 0, so the next scheduled run retries them; only their time,
            // trace id and response change.
            String sql = "update t_er_invoiceasynclog set freqtime=?,fxhtraceid=?,fresponse=? where fid=?";
            DB.executeBatch(DBRoute.of("fi"), sql, fails);
        }
        // The second count is the size of the fails list, which was also handed to each
        // AsyncAction.
        return new int[]{successes.size(), fails.size()};
    }
}
