/*
 * Synchronizes DiDi car-use regulations into er_trip_carregulation records. process fetches the
 * regulation list with a signed GET, then sends one signed detail request per regulation to
 * collect its approval type. It returns both results in one JSON object under data and detailData.
 * convert reads that object, updates existing records matched by number or creates new ones, and
 * saveInfos saves the resulting list. Each HTTP call records its URL, request, response and an A
 * or B status in a sync log parameter.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

public class DiDiTripCarRegulationInvoke extends InPutFunctionTemp<JSONObject> {
    private static Log logger = LogFactory.getLog(DiDiTripCarRegulationInvoke.class);


    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected String function() {
        return "tripCarRegulationInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ? extends Object> param) throws TripException {
        // The supplier settings supply the credentials: appkey becomes client_id, orationid
        // becomes company_id, and reservedfield1 is the signing key.
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        //换取access_token值
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        // Without a cached token, no request is sent and null is returned. convert handles a null
        // value by setting a log message and returning null.
        if (access_token==null)
            return null;
        //制度列表Map
        HashMap<String, Object> signMap = new HashMap<>();
        // The signature covers exactly the four fields that are sent besides sign. The timestamp
        // is Unix seconds, for example 12345678 ms becomes 12345.
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        String signKey = supplierMap.get("reservedfield1");
        String regulationSign = DiDiServiceUtil.genSign(signMap, signKey);
        Map<String, Object> regulationparamMap = new HashMap<>();
        regulationparamMap.put("client_id", client_id);
        regulationparamMap.put("company_id", company_id);
        regulationparamMap.put("access_token", access_token);
        regulationparamMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        regulationparamMap.put("sign", regulationSign);
        // 制度列表返回数据
        tripSyncLogParam.setRequesturl(ExternalConstants.DIDIURLMAP.get("regulationGetKey"));
        JSONObject result = HttpServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("regulationGetKey"),regulationparamMap, JSONObject.class);
        tripSyncLogParam.setRequestdata(regulationparamMap);
        tripSyncLogParam.setResponsedata(result);
        // errno is parsed from its string form, so it must be numeric. An errno of 0 marks the log
        // A, and any other value marks it B.
        if (Integer.parseInt(String.valueOf(result.get("errno")))==0){
            this.tripSyncLogParam.setStatus("A");
        }else {
            this.tripSyncLogParam.setStatus("B");
        }
        logger.info("DiDiTripCarRegulationInvoke process{}", result.size());
        //查询制度明细数据
        Map<String, Object> detailCarRegulationData = getDetailCarRegulationData(supplierMap, access_token, result);
        JSONObject returnJSON = new JSONObject();
        returnJSON.put("data", result);
        returnJSON.put("detailData", detailCarRegulationData);
        return returnJSON;
    }
    /**
     * Returns a map from regulation_id to its approval type, with an empty string where the detail
     * carries none. A null list result yields an empty map. Example: for ids 101 and 102, where
     * only the detail for 101 has approval_type 1, the result is {101=1, 102=""}.
     */
    private Map<String, Object> getDetailCarRegulationData(Map<String, String> supplierMap, String access_token, JSONObject result) {
        if (result == null) {
            return new HashMap<>();
        }
        // One timestamp is shared by every detail request in this run, and it is used both in the
        // signature and in the sent parameters.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        ArrayList regulationArray = (ArrayList) result.get("data");
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // 制度详情请求参数
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", timeStamp);
        String signKey = supplierMap.get("reservedfield1");
        // 制度详情url
        String detailUrl = ExternalConstants.DIDIURLMAP.get("detailRegulationGetKey");
        Map<String, Object> detailMap = Maps.newHashMapWithExpectedSize(16);
        // 同步日志收集对象
        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(16);
        // signMap is reused across passes. regulation_id is overwritten on each pass, so each
        // signature covers the base fields plus the current id only.
        for (int i = 0; i < regulationArray.size(); i++) {
            // 同步日志
            TripSyncLogParam tripSyncLogParamDetail=new TripSyncLogParam(RequestContext.get().getTraceId(),supplier(),function());
            logLists.add(tripSyncLogParamDetail);
            tripSyncLogParamDetail.setRequesturl(detailUrl);
            HashMap<String, Object> regulationData=(HashMap) regulationArray.get(i);
            String regulationNumber = String.valueOf(regulationData.get("regulation_id"));
            signMap.put("regulation_id", regulationNumber);
            String sign = DiDiServiceUtil.genSign(signMap, signKey);
            Map<String, Object> regulationparamMap = new HashMap<>();
            regulationparamMap.put("client_id", client_id);
            regulationparamMap.put("company_id", company_id);
            regulationparamMap.put("access_token", access_token);
            regulationparamMap.put("timestamp", timeStamp);
            regulationparamMap.put("sign", sign);
            regulationparamMap.put("regulation_id", regulationNumber); 
            JSONObject detailResult = HttpServiceHelper.doGet(detailUrl,regulationparamMap, JSONObject.class);
            // 日志
            tripSyncLogParamDetail.setRequestdata(regulationparamMap);
            tripSyncLogParamDetail.setResponsedata(detailResult);
            if (Integer.parseInt(String.valueOf(detailResult.get("errno")))==0){
                tripSyncLogParamDetail.setStatus("A");
            }else {
                tripSyncLogParamDetail.setStatus("B");
            }
            // 审批类型
            Object approveType = getApproveType(detailResult);
            detailMap.put(regulationNumber, approveType == null ? "" :approveType);
        }
        logger.info("用车制度明细获取:{}", detailMap.size());
        //保存日志
        if (CollectionUtils.isNotEmpty(logLists)) {
            TripSyncLogUtils.saveErrorLog(logLists);
        }
        return detailMap;
    }
    /**
     * Reads data.approval_type from a detail response. A null response gives null, which the
     * caller stores as an empty string.
     */
    private Object getApproveType(JSONObject detailResult) {
        if (detailResult == null) {
            return null;
        }
        LinkedHashMap regulationArray = (LinkedHashMap) detailResult.get("data");
        return regulationArray.get("approval_type");

    }

    @Override
    protected Object convert(JSONObject value) throws TripException {
        if (value == null) {
            tripSyncLogParam.setMessage("商旅集成,获取滴滴出差用车制度返回数据为空.");
            return null;
        }
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota,approvaltype";
        // All existing regulations are loaded and indexed by number. If two records share a
        // number, the one loaded later wins.
        DynamicObject[] regulationObjs = BusinessDataServiceHelper.load("er_trip_carregulation",setectProperties,new QFilter[]{});
        Map<String, DynamicObject> regulationMap = new HashMap<>(regulationObjs.length);
        for (DynamicObject reObject : regulationObjs) {
            regulationMap.put(reObject.getString("number"), reObject);
        }
        DynamicObjectType billType;
        // The entity type for new records is taken from a loaded record when one exists, and
        // otherwise from the metadata cache.
        if (regulationObjs.length > 0) {
            billType = regulationObjs[0].getDynamicObjectType();
        } else {
            billType = EntityMetadataCache.getDataEntityType("er_trip_carregulation");
        }
        JSONObject jsonObject = (JSONObject) value.get("data");
        Map<String,Object> detailData = (Map<String, Object>) value.get("detailData");
        ArrayList regulationArray = (ArrayList) jsonObject.get("data");
        List<DynamicObject> regulationDynamicObjectList = new ArrayList<>(regulationArray.size());
        for (int i = 0; i < regulationArray.size(); i++) {
            HashMap<String, Object> regulationData = (HashMap<String, Object>) regulationArray.get(i);
            String sceneType = String.valueOf(regulationData.get("scene_type"));
            String regulationNumber = String.valueOf(regulationData.get("regulation_id"));
            String regulationName = String.valueOf(regulationData.get("regulation_name"));
            Object rl_status = regulationData.get("regulation_status");
            String regulationStatus = rl_status == null ? null : String.valueOf(rl_status);
            // The flags are kept as strings or null. Only an exact "0" turns into false below, so
            // a missing is_use_quota or is_approve counts as true. For example, 0 gives false,
            // while 1 or an absent value gives true.
            Object rl_use_quota = regulationData.get("is_use_quota");
            String isUseQuotaStr = rl_use_quota == null ? null : String.valueOf(rl_use_quota);
            Object rl_is_approve = regulationData.get("is_approve");
            String isApproveStr = rl_is_approve == null ? null : String.valueOf(rl_is_approve);
            // 是否使用定额
            boolean isUseQuota = !"0".equals(isUseQuotaStr);
            // 是否需要审批
            boolean isApprove = !"0".equals(isApproveStr);
            // A matched record is updated and gets a new modifytime. An unmatched one is built
            // from billType with createtime set. Local records that are absent from the response
            // are not touched. approvaltype becomes null when detailData has no entry for the
            // number.
            DynamicObject regulationObjValue =regulationMap.get(regulationNumber);
            if (regulationObjValue!=null){
                regulationObjValue.set("name", regulationName);
                regulationObjValue.set("number", regulationNumber);
                regulationObjValue.set("enable", regulationStatus);
                regulationObjValue.set("scenetype", sceneType);
                regulationObjValue.set("isusequota", isUseQuota);
                regulationObjValue.set("isapprove", isApprove);
                regulationObjValue.set("modifytime", new Date());
                regulationObjValue.set("approvaltype", detailData.get(regulationNumber));
            }else{
                regulationObjValue = new DynamicObject(billType);
                regulationObjValue.set("name", regulationName);
                regulationObjValue.set("number", regulationNumber);
                regulationObjValue.set("enable", regulationStatus);
                regulationObjValue.set("scenetype", sceneType);
                regulationObjValue.set("isusequota", isUseQuota);
                regulationObjValue.set("isapprove", isApprove);
                regulationObjValue.set("createtime", new Date());
                regulationObjValue.set("approvaltype", detailData.get(regulationNumber));
            }
            regulationDynamicObjectList.add(regulationObjValue);
        }
        return regulationDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        // Saves the whole list in one call and does nothing for null or empty input. Every element
        // is written to the log before the save.
        @SuppressWarnings("unchecked")
        List<DynamicObject> regulationDynamicObjectList = (List<DynamicObject>) infos;
        if (regulationDynamicObjectList != null && regulationDynamicObjectList.size() > 0) {
            String regulationDynamicObjectStr = Arrays.toString(regulationDynamicObjectList.toArray());
            logger.info("商旅集成,开始更新滴滴用车制度:"+regulationDynamicObjectStr);
            SaveServiceHelper.save(regulationDynamicObjectList.toArray(new DynamicObject[regulationDynamicObjectList.size()]));
            logger.info("商旅集成,结束更新滴滴用车制度");
        }

    }
}
