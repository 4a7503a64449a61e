/*
 * Sends one batch of organisation or user changes to a supplier endpoint and records the outcome.
 * postChangeData builds the body around the cached token, posts it, judges the reply and adds one
 * log entry per request. On failure it clears the shared successflag, so a caller can make several
 * calls with one flag and read it once at the end.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.RefObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号组织、人员变更推送：一批数据一次请求，报文为 {access_token, data, requestid, version}
 */
public class TTripOrgAndUserInvokeUtil {

    private static final Log logger = LogFactory.getLog(TTripOrgAndUserInvokeUtil.class);

    private TTripOrgAndUserInvokeUtil() {
    }

    /**
     * 推送失败时 successflag 置为 false
     *
     * @param tokenCacheKey token 缓存标识
     * @param refObject     不为空时日志记入其中，否则记入 tripSyncLogParamList
     */
    public static void postChangeData(AtomicReference<Boolean> successflag, String tokenCacheKey, JSONArray postArray,
            String url, TripSyncLogParam tripSyncLogParam, List<TripSyncLogParam> tripSyncLogParamList,
            RefObject<List<TripSyncLogParam>> refObject) {
        // Null or empty data, or a blank url, returns at once: no request is sent, no log entry is
        // added and successflag is left unchanged.
        if (postArray == null || postArray.isEmpty() || StringUtils.isBlank(url)) {
            return;
        }
        JSONObject bodyDataJson = new JSONObject();
        bodyDataJson.put("access_token", TravelNoOneSync.getCacheToken(tokenCacheKey));
        bodyDataJson.put("data", postArray);
        // The request id is the current time down to the millisecond, 17 digits.
        bodyDataJson.put("requestid", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()));
        bodyDataJson.put("version", "0.0.1");
        // Without this feature fastjson writes repeated object references as $ref entries; with it
        // disabled, each occurrence is written in full.
        String jsonStr = JSON.toJSONString(bodyDataJson, SerializerFeature.DisableCircularReferenceDetect);

        // Url, data, response and status are set on the object returned by clone(), and that
        // object is the entry that gets logged.
        TripSyncLogParam currentLog = tripSyncLogParam.clone();
        currentLog.setRequesturl(url);
        currentLog.setRequestdata(postArray);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        currentLog.setResponsedata(result);
        logger.info("商旅集成,差旅壹号组织人员同步,url:" + url + ",返回:" + result);
        JSONObject resultJson = JSONObject.parseObject(result);
        // Either reply form counts as success: errcode "0" or successful true. A body that does
        // not parse to an object counts as a failure.
        if (resultJson != null && ("0".equals(resultJson.getString("errcode")) || Boolean.TRUE.equals(resultJson.getBoolean("successful")))) {
            currentLog.setStatus("A");
        } else {
            // The flag is only ever set to false here, so one failed batch marks the whole run as
            // failed.
            successflag.set(false);
            currentLog.setStatus("B");
            // When the body did not parse, the raw response text becomes the message.
            currentLog.setMessage(resultJson == null ? result : resultJson.getString("errmsg"));
        }
        // When refObject is given, its list receives the entry and tripSyncLogParamList is not
        // touched.
        if (refObject != null) {
            refObject.getValue().add(currentLog);
        } else {
            tripSyncLogParamList.add(currentLog);
        }
    }
}
