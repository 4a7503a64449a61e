/*
 * Posts organization or member change requests to the supplier one at a time and builds data
 * mappings for successful additions. Each request is re-signed with a fresh timestamp, sent, and
 * logged on its own clone of the given log param. A failed request sets successflag to false and
 * the loop goes on. When syncKey is "add" and the response has data.id, buildMapping pairs that
 * outer id with the inner organization id or with the employee number. The shorter overload passes
 * a null refObject, so its logs go to tripSyncLogParamList.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.RefObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴组织(预算中心)、人员(成员)的逐条推送
 */
public class DiDiOrgAndUserInvokeUtil {

    private static final Log logger = LogFactory.getLog(DiDiOrgAndUserInvokeUtil.class);

    private static final String ADD = "add";
    private static final String BOS_ORG = "bos_org";

    private DiDiOrgAndUserInvokeUtil() {
    }

    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag, String syncKey,
            String datatype, JSONArray postArray, String url, String supplier, TripSyncLogParam tripSyncLogParam,
            List<TripSyncLogParam> tripSyncLogParamList, String signKey) {
        return postChangeData(successflag, syncKey, datatype, postArray, url, supplier, tripSyncLogParam,
                tripSyncLogParamList, signKey, null);
    }

    /**
     * 逐条推送已签名的请求；推送前以当前时间重新签名，避免批量推送时时间戳过期
     * 新增成功时按服务商返回的 id 生成数据映射(组织按 out_budget_id，人员按工号)
     *
     * @param refObject 不为空时日志记入其中，否则记入 tripSyncLogParamList
     * @return 新增生成的数据映射
     */
    public static List<TripSyncDataMappingModel> postChangeData(AtomicReference<Boolean> successflag, String syncKey,
            String datatype, JSONArray postArray, String url, String supplier, TripSyncLogParam tripSyncLogParam,
            List<TripSyncLogParam> tripSyncLogParamList, String signKey, RefObject<List<TripSyncLogParam>> refObject) {
        List<TripSyncDataMappingModel> mappingList = new ArrayList<>();
        // Null or empty input returns an empty list and leaves successflag unchanged.
        if (postArray == null || postArray.isEmpty()) {
            return mappingList;
        }
        for (int i = 0; i < postArray.size(); i++) {
            JSONObject postObj = resign(postArray.getJSONObject(i), signKey);
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setRequesturl(url);
            currentLog.setRequestdata(postObj);
            String result = HttpServiceHelper.PostData(url, postObj.toJSONString());
            currentLog.setResponsedata(result);
            logger.info("商旅集成,滴滴" + datatype + "," + syncKey + ",返回:" + result);
            JSONObject resultJson = JSONObject.parseObject(result);
            if (resultJson != null && "0".equals(resultJson.getString("errno"))) {
                currentLog.setStatus("A");
                JSONObject data = resultJson.getJSONObject("data");
                if (ADD.equals(syncKey) && data != null && data.get("id") != null) {
                    mappingList.add(buildMapping(datatype, supplier, postObj, data.getString("id")));
                }
            } else {
                // The flag is only ever set to false here, so one failure stays visible after
                // later successes.
                successflag.set(false);
                currentLog.setStatus("B");
                currentLog.setMessage(resultJson == null ? result : resultJson.getString("errmsg"));
            }
            // When refObject is given, its list must be non-null; tripSyncLogParamList is then not
            // used.
            if (refObject != null) {
                refObject.getValue().add(currentLog);
            } else {
                tripSyncLogParamList.add(currentLog);
            }
        }
        return mappingList;
    }

    private static JSONObject resign(JSONObject postObj, String signKey) {
        // Copying the entries leaves the original array element unchanged; the old sign is dropped
        // so it is not signed over, and the timestamp is in seconds.
        Map<String, Object> signMap = new HashMap<>(postObj);
        signMap.remove("sign");
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String sign = DiDiServiceUtil.genSign(signMap, signKey);
        JSONObject signed = new JSONObject(signMap);
        signed.put("sign", sign);
        return signed;
    }

    private static TripSyncDataMappingModel buildMapping(String datatype, String supplier, JSONObject postObj, String outId) {
        TripSyncDataMappingModel mapping = new TripSyncDataMappingModel(datatype, supplier);
        // Long.valueOf throws NumberFormatException on a non-numeric id, and the exception leaves
        // postChangeData without sending the remaining requests.
        mapping.setOutdataid(Long.valueOf(outId));
        if (BOS_ORG.equals(datatype)) {
            // An organization mapping needs out_budget_id to be a numeric string in the request.
            mapping.setInnerdataid(Long.valueOf(postObj.getString("out_budget_id")));
        } else {
            // For members, the request holds data as a JSON string and the employee number is read
            // from it; without data, the mapping has no number.
            String data = postObj.getString("data");
            if (StringUtils.isNotBlank(data)) {
                mapping.setNumber(JSONObject.parseObject(data).getString("employee_number"));
            }
        }
        return mapping;
    }
}
