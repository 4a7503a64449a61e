/*
 * Contract for one invoice cloud request: execute performs it and desc labels it for logs. The
 * default doPost overloads send a JSON body. They choose between two HttpServiceHelper posting
 * methods according to KingdeeInvoiceCloudConfig.checkHttpsCertificate(), and write the url,
 * parameters and response to the invoice log before returning the raw response.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.common.utils.Er;

public interface Action {
    String execute();
    String desc();

    default String doPost(String url, Map params) {
        String response;
        if(KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            // The map is serialized to JSON for the request, while the log entry below records the
            // map's toString form.
            response = HttpServiceHelper.doPost_returnOriginResponse(url, Er.objToJson(params));
        } else {
            response = HttpServiceHelper.doPost_noVerify(desc(), url, null, Er.objToJson(params));
        }
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", desc(), buildInvoiceLog(url, params.toString(), response));
        return response;
    }

    default String doPost(String url, String paramsStr) {
        String response;
        if(KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            response = HttpServiceHelper.doPost_returnOriginResponse(url, paramsStr);
        } else {
            response = HttpServiceHelper.doPost_noVerify(desc(), url, null, paramsStr);
        }
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", desc(), buildInvoiceLog(url, paramsStr, response));
        return response;
    }

    /**
     * The order of the three keys in the logged text follows HashMap iteration, not insertion
     * order.
     */
    default String buildInvoiceLog(String url, String param, String response) {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);
        return logMap.toString();
    }
}
