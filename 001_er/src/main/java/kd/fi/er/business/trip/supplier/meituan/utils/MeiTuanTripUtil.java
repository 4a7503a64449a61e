/*
 * Sends requests to the supplier. Its settings are read from the trip service configuration by
 * key. The request's data JSON is stamped with a method name, a timestamp in seconds and the
 * enterprise id, then AES-encrypted with the configured secret and posted as the form fields
 * token, version and content. doHttpPost runs these steps in order and records the URL, request,
 * response and outcome in the caller's sync log entry. Each configuration getter returns an empty
 * string rather than null when the configuration or the key is absent.
 */
package kd.fi.er.business.trip.supplier.meituan.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MeiTuanTripUtil {
    private static final Log logger = LogFactory.getLog(MeiTuanTripUtil.class);

    private static final String USER_TYPE = "sync_user";//同步人员
    private static final String ORG_TYPE = "sync_org";//同步组织
    private static final String BILL_TYPE = "sync_bill";//同步申请单
    private static final String ORDER_LIST_TYPE = "order_list_query";//查询订单列表
    private static final String ORDER_DETAIL_TYPE = "order_detail_query";//查询订单详情

    private static final String VERSION = "1.0";


    //设置公共参数
    public static void delaCommonParams(JSONObject dataJson, String syncType) {
        String syncMethod = "";
        switch (syncType) {
            case USER_TYPE:
                syncMethod = "staff.batch.save";
                break;
            case ORG_TYPE:
                syncMethod = "ent.org.save";
                break;
            case BILL_TYPE:
                syncMethod = "repast.apply.sync";
                break;
            case ORDER_LIST_TYPE:
                syncMethod = "order.list.query";
                break;
            case ORDER_DETAIL_TYPE:
                syncMethod = "order.detail.query";
                break;
            default:
                break;
        }

        dataJson.put("method", syncMethod);
        dataJson.put("ts", String.valueOf(System.currentTimeMillis()).substring(0, 10));
        dataJson.put("entId", getMeiTuanOrationid());
    }

    //同步参数公共方法
    public static String getCommonParam(String key) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.MEITUAN.name());
        if (supplierMap == null || supplierMap.size() < 1)
            return "";
        return supplierMap.get(key) == null ? "" : supplierMap.get(key);
    }

    //获取美团同步地址
    public static String getMeiTuanUrl() {
        return getCommonParam("reservedfield1");
    }

    //获取APPKEY
    public static String getMeiTuanAppKey() {
        return getCommonParam("appkey");
    }

    //获取美团密钥
    public static String getMeiTuanSecretKey() {
        return getCommonParam("appsecurity");
    }

    //获取企业标识
    public static String getMeiTuanOrationid() {
        return getCommonParam("orationid");
    }

    //获取H5地址
    public static String getMeiTuanH5Url() {
        return getCommonParam("reservedfield2");
    }

    //加密数据
    public static JSONObject structurePostJson(JSONObject dataJson) {
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("token", getMeiTuanAppKey());
            postJson.put("version", VERSION);
            logger.info("MeiTuanTripUtil.structurePostJson加密前的数据为：" + dataJson.toJSONString());
            postJson.put("content", EncryptUtil.aesEncrypt(dataJson.toJSONString(), getMeiTuanSecretKey()));
        } catch (Exception e) {
            logger.error("Line 124 ", e);
        }
        return postJson;
    }

    //加密数据
    public static List<NameValuePair> getBodyParams(JSONObject dataJson) {
        List<NameValuePair> body_params = new ArrayList<>();
        try {
            body_params.add(new BasicNameValuePair("token", getMeiTuanAppKey()));
            body_params.add(new BasicNameValuePair("version", VERSION));
            body_params.add(new BasicNameValuePair("content", EncryptUtil.aesEncrypt(dataJson.toJSONString(), getMeiTuanSecretKey())));
        } catch (Exception e) {
            logger.error("Line 142 ", e);
        }
        return body_params;
    }

    /**
     * Common params are filled in first, so the logged and encrypted data already carry method, ts
     * and entId. Every path adds currentLog to tripSyncLogParamList exactly once, and
     * syncSuccessFlag is cleared on every failed path; a success leaves it as it is.
     */
    public static JSONObject doHttpPost(JSONObject dataJson, String url, String method, AtomicReference<Boolean> syncSuccessFlag, TripSyncLogParam currentLog, List<TripSyncLogParam> tripSyncLogParamList) {
        // Must run before getBodyParams, because the encrypted content is built from dataJson as
        // it stands at that moment.
        delaCommonParams(dataJson, method);

        List<NameValuePair> bodyParams = getBodyParams(dataJson);

        currentLog.setRequesturl(url);
        currentLog.setRequestdata(dataJson);

        Map<String, Object> resultMap = HttpServiceHelper.httpPost(url, bodyParams);

        // Only order detail queries get a bill number, taken from the sqtBizOrderId the caller put
        // in the request data.
        if (ORDER_DETAIL_TYPE.equals(method)) {
            currentLog.setBillno(dataJson.getString("sqtBizOrderId"));
        }

        currentLog.setResponsedata(resultMap);
        // When there is no response at all, the log entry's status and message stay unset, unlike
        // the rejected-response path below.
        if (resultMap == null) {
            syncSuccessFlag.set(false);
            tripSyncLogParamList.add(currentLog);
            return null;
        }
        // Only status "0" counts as success. A response without "status" is treated as a
        // failure.
        if (!"0".equals(String.valueOf(resultMap.get("status")))) {
            currentLog.setStatus("B");
            currentLog.setMessage(resultMap.get("msg"));
            syncSuccessFlag.set(false);
            tripSyncLogParamList.add(currentLog);
            return null;
        }

        currentLog.setStatus("A");

        tripSyncLogParamList.add(currentLog);
        return new JSONObject(resultMap);
    }


    /**
     * Reads the value stored under reservedfield3 and AES-decrypts it with the secret key. If
     * decryption fails, the error is logged and "" is returned.
     */
    public static String getAppPrivateKey() {
        String privateKey = getCommonParam("reservedfield3");
        String afterEncryptStr = "";
        try {
            afterEncryptStr = EncryptUtil.aesDecrypt(privateKey, getMeiTuanSecretKey());
        } catch (Exception exception) {
            logger.error("Line 182", exception);
        }
        return afterEncryptStr;
    }

    /**
     * With decrypt false, the stored value is returned without decryption.
     */
    public static String getAppPrivateKey(boolean decrypt) {
        if (decrypt) return getAppPrivateKey();
        else return getCommonParam("reservedfield3");

    }


    public static String getMeiTuanAppId() {
        return getCommonParam("reservedfield4");
    }


}
