/*
 * Open-API entry point for travel-supplier pushes. doCustomService checks that service, method and
 * data are present and not empty, then stores method on the instance. If the method ends with
 * invoiceReceiveInvoke, it hands the whole parameter map to a new GetTripInvoiceHandler. Any
 * exception from the handler is logged with its stack trace and rethrown. A result is logged as
 * JSON before it is returned, and for any other method that result is null.
 */
package kd.fi.er.business.trip.openapi;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;
import kd.fi.er.business.trip.openapi.Handler.GetTripInvoiceHandler;

/**
 * 商旅集成开票信息同步OpenApi
 */
public class TripSyncOpenApi implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(TripSyncOpenApi.class);
    /**
     * 请求参数中的方法字段
     */
    private String method;
    /**
     * 接口方法名
     */
    private String INVOICE_OPENAPI_METHOD = "invoiceReceiveInvoke";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        //验证必填字段
        ApiResult result = verifyRequiredKey(params);
        // A non-null result names the first missing key, and processing stops there.
        if (result != null) {
            return result;
        }

        //业务逻辑处理
        try {
            // For any other method, result stays as the null returned by the check, and null is
            // what the caller receives.
            if (StringUtils.endsWithIgnoreCase(method, INVOICE_OPENAPI_METHOD)) {
                GetTripInvoiceHandler handler = new GetTripInvoiceHandler();
                result = handler.doHandleInvoice(params);
            }

        } catch (Exception e) {
            String detail = ErExceptionServiceHelper.getStackTrace(e);
            logger.info("商旅集成,商旅信息推送同步失败,异常信息:" + detail);
            throw e;
        }
        logger.info("商旅集成,商旅信息推送同步,返回结果:" + JSON.toJSONString(result));
        return result;
    }

    /**
     * 验证必填字段 例如：第三方service、method
     *
     * @param invoiceData
     */
    private ApiResult verifyRequiredKey(Map<String, Object> invoiceData) {
        String serviceSign = "service";
        Object service = invoiceData.get(serviceSign);
        // A value that is present but not a string still passes if its text form is non-empty; an
        // empty Map, for example, becomes "{}" and is accepted.
        if (service == null || StringUtils.isEmpty(String.valueOf(service))) {
            return getVerifyResult(serviceSign);
        }

        String methodSign = "method";
        Object method = invoiceData.get(methodSign);
        if (method == null || StringUtils.isEmpty(String.valueOf(method))) {
            return getVerifyResult(methodSign);
        }

        String dataSign = "data";
        Object data = invoiceData.get(dataSign);
        if (data == null || StringUtils.isEmpty(String.valueOf(data))) {
            return getVerifyResult(dataSign);
        }
        // Stored only after all three keys pass, so a rejected request never updates the field.
        this.method = (String) method;
        return null;
    }

    /**
     * 获取api校验结果
     */
    private ApiResult getVerifyResult(String requiredKey) {
        ApiResult result = new ApiResult();
        result.setSuccess(false);
        result.setMessage(String.format("%1$s%2$s",
        		ResManager.loadKDString("商旅集成，缺少必填项:", "TripSyncOpenApi_0", "fi-er-business"),
                requiredKey));
        return result;
    }
}
