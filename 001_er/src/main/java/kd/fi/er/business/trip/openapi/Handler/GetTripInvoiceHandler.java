/*
 * Handles one invoice push from a travel supplier. doHandleInvoice first copies service, method
 * and data out of the request map into instance fields, and the later steps read those fields, so
 * that copy must run first and each instance carries one request's state. It then checks that an
 * invoice-order bill exists for data.businessCode. If the method name ends with the sync method
 * name, it picks a trip service by supplier and passes it the data wrapped in a list. Failures
 * return error code 300; success returns code 200 and echoes service, method and businessCode.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 商旅服务商开票信息同步处理类
 */
public class GetTripInvoiceHandler {

    private Log logger = LogFactory.getLog(GetTripInvoiceHandler.class);
    private String service;
    private String method;
    /**
     * The request's "data" map; the bill check and the success response both read businessCode
     * from it, so it must be set before they run.
     */
    private Map data;

    private static final String SYNC_METHOD = "invoiceReceiveInvoke";

    public ApiResult doHandleInvoice(Map<String, Object> invoiceData) {

        //先获取必填信息
        getInvoiceMustInputData(invoiceData);
        //校验合法性
        ApiResult result = verifyIsHaveInvoiceBill(invoiceData);
        // A non-null result means no matching bill was found, so the supplier service is never
        // called.
        if (result != null) {
            return result;
        }

        //执行操作
        result = doOperation();

        return result;
    }

    /**
     * 获取必填字段
     *
     * @param invoiceData
     */
    private void getInvoiceMustInputData(Map<String, Object> invoiceData) {
        Object service = invoiceData.get("service");
        Object method = invoiceData.get("method");
        Object data = invoiceData.get("data");
        // These casts throw ClassCastException if service or method is not a String or data is not
        // a Map; TripSyncOpenApi only checks that they are present and not empty.
        this.service = (String) service;
        this.method = (String) method;
        this.data = (Map) data;

    }

    /**
     * 校验是否存在开票申请单
     *
     * @param invoiceData
     */
    private ApiResult verifyIsHaveInvoiceBill(Map<String, Object> invoiceData) {
        ApiResult result = new ApiResult();
        // Reads from the field set by getInvoiceMustInputData rather than from the invoiceData
        // parameter.
        String businessCode = (String) data.get("businessCode");
        // Only the count of rows matters: zero bills whose batchno matches businessCode under the
        // "ftlike" operator rejects the request.
        DynamicObject[] invoiceorderbill = QueryServiceHelper.query("er_invoiceorderbill"
                , "id"
                , new QFilter[]{new QFilter("batchno", "ftlike", businessCode)}).toArray(new DynamicObject[0]);
        if (invoiceorderbill.length == 0) {
            result.setSuccess(false);
            result.setMessage(String.format("%1$s%2$s",
            		ResManager.loadKDString("商旅集成,不存在对应的开票申请单,请确认数据正确性。当前业务编号:", "GetTripInvoiceHandler_0", "fi-er-business"),
                    businessCode));
            return result;
        }

        // Null tells doHandleInvoice that the check passed.
        return null;
    }

    /**
     * 推送开票信息业务处理方法
     *
     * @return
     */
    private ApiResult doOperation() {

        // Only the catch block below marks this result as failed, so otherwise the outcome depends
        // on the success flag a new ApiResult starts with.
        ApiResult result = new ApiResult();

        // A method that does not end with invoiceReceiveInvoke (ignoring case) skips the supplier
        // call but still reaches the response-building step.
        if (StringUtils.endsWithIgnoreCase(method, SYNC_METHOD)) {
            // The supplier service receives the single data map as a one-element list under the
            // key "data".
            Map<String, List<Object>> paraMap = new HashMap();        // 方法调用参数
            List list = new ArrayList();
            list.add(this.data);
            paraMap.put("data", list);
            // Suppliers are matched case-insensitively by enum name, so a service of "xiecheng"
            // selects "CTripService"; a service matching none of the three leaves the key empty.
            String tripServiceClazz = "";
            if (Supplier.XIECHENG.name().equalsIgnoreCase(this.service)) {
                tripServiceClazz = "CTripService";
            } else if (Supplier.ZHONGXING.name().equalsIgnoreCase(this.service)) {
                tripServiceClazz = "ETripService";
            } else if(Supplier.CHAILVYIHAO.name().equalsIgnoreCase(service)) {
                tripServiceClazz = "TTripService";
            }
            ITripService tripService = TripServiceFactory.getTripService(tripServiceClazz);
            try {
                tripService.getInvoiceDetail(paraMap);
            } catch (Exception e) {
                // The stack trace is logged and stored as the message, but buildFaileResult then
                // replaces the message with fixed text, so the detail only appears in the log.
                String detail = ErExceptionServiceHelper.getStackTrace(e);
                logger.info("商旅集成，商旅服务商推送开票信息失败,异常信息:" + detail);
                result.setSuccess(false);
                result.setMessage(detail);
            }
        }
        // 根据处理结果构建返回信息
        if (!result.getSuccess()) {
            return buildFaileResult(result);
        } else {
            return buildSuccessResult();
        }
    }

    /**
     * 构建失败信息处理方法
     *
     * @return
     */
    private ApiResult buildFaileResult(ApiResult result) {
        // Overwrites whatever message the caller put on the result.
        result.setSuccess(false);
        result.setMessage(ResManager.loadKDString("商旅服务商推送开票信息失败", "GetTripInvoiceHandler_1", "fi-er-business"));
        result.setErrorCode("300");
        logger.info("商旅集成," + this.service + ":商旅服务商推送开票信息失败。"
                + " errorMessage:" + result.getMessage() + ", errorCode:" + result.getErrorCode());
        return result;
    }

    /**
     * 构建成功信息处理方法
     *
     * @return
     */
    private ApiResult buildSuccessResult() {

        // The response data echoes the request's identifying values so the supplier can match the
        // reply to its push.
        Map<String, Object> responseMap = Maps.newHashMap();
        responseMap.put("resultCode", "200");
        responseMap.put("service", this.service);
        responseMap.put("method", this.method);
        responseMap.put("businessCode", this.data.get("businessCode"));

        ApiResult ret = new ApiResult();
        ret.setSuccess(true);
        ret.setMessage(ResManager.loadKDString("商旅服务商推送开票信息成功", "GetTripInvoiceHandler_2", "fi-er-business"));
        ret.setErrorCode("200");
        ret.setData(responseMap);
        logger.info("商旅集成," + this.service + ":商旅服务商推送开票信息成功。");
        return ret;
    }

}
