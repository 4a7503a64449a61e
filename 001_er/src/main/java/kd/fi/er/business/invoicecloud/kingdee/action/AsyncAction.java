/*
 * Replays a stored invoice cloud request, either an invoice status update or a delete, from a log
 * row array. It fetches a token for that row's company and posts the stored parameter string. Any
 * exception during the replay is caught and added as a row to the shared fails list. The method
 * then returns null, so execute neither retries nor throws.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.utils.ThrowableHelper;

/**
 * 异步重试
 */
public class AsyncAction extends AbstractAction {
    private String traceId;
    /**
     * Expected layout: [0] log table id, [1] Long company id, [2] InvoiceCloudOperEnum name, [3]
     * request parameter string.
     */
    private Object[] logObj;
    /**
     * Caller-owned list that gets one failure row per exception, in the order reqTime, traceId,
     * error text, log id.
     */
    private List<Object[]> fails;
    public AsyncAction(String traceId, Object[] logObj, List<Object[]> fails) {
        super();
        this.traceId = traceId;
        this.logObj = logObj;
        this.fails = fails;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        //日志参数
        Date reqTime = new Date();
        Object logId = logObj[0];//报文表id
        try {
            long orgId = (Long)logObj[1];//发票云申请公司
            // An unknown operation name fails here, either in valueOf or in getURL's default
            // branch, and is recorded as a failure by the catch below.
            String url = getURL((String)logObj[2], getToken(orgId, refreshToken));//重新取token
            String stdReqParamStr = (String)logObj[3];//入参

            String respStr;
            if (KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
                respStr = HttpServiceHelper.doPost_returnOriginResponse(url, stdReqParamStr);
            } else {
                respStr = HttpServiceHelper.doPost_noVerify(ResManager.loadKDString("执行失败异步日志", "AsyncLogUtil_1", "fi-er-business", new Object[0]), url, null, stdReqParamStr);
            }
            InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", desc(), buildInvoiceLog(url, stdReqParamStr, respStr));

            return this.buildResult(respStr);
        } catch (Exception e) {
            //记录执行失败
            //重试再报错 不影响主流程
            String errStr = ThrowableHelper.toString(e);
            // Caps the stored text at 255 characters: a 300-character trace keeps its first 252
            // characters plus three dots.
            if(errStr.length() > 255) {
                errStr = errStr.substring(0, 252) + "...";
            }
            fails.add(new Object[]{reqTime, traceId, errStr, logId});
            return null;
        }
    }

    private String getURL(String invoiceCloudOperEnumValue, String token) {
        InvoiceCloudOperEnum operEnum = InvoiceCloudOperEnum.valueOf(invoiceCloudOperEnumValue);
        String url;
        switch (operEnum) {
            case update:
                url = AllInvoiceUrl.updateInvoiceStatus(token);
                break;
            case delete:
                url = AllInvoiceUrl.delAction(token);
                break;
            default:
                throw new KDBizException(String.format(ResManager.loadKDString("未知的发票云操作类型:%1$s", "AsyncAction_0", "fi-er-business", new Object[0]), invoiceCloudOperEnumValue));
        }

        return url;
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】异步执行发票云请求。", "AsyncAction_1", "fi-er-business", new Object[0]);
    }
}
