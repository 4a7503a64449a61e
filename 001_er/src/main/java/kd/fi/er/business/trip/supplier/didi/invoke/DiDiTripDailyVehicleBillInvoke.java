/*
 * Turns a daily vehicle bill into signed JSON requests for the DiDi approval API and posts them.
 * convert reads the "syncStatus" parameter and builds either a push request (for "1") or a close
 * request (for "2"). batPushProcess then posts that request to the add or cancel URL held in
 * ExternalConstants.DIDIURLMAP. A successful push saves a mapping from the bill number to the
 * returned approval_id; later update and close requests read that mapping back, so they carry
 * approval_id only after a push has succeeded. Conversion and posting share the inherited
 * tripSyncLogParam, so a status of "B" set while converting decides the code that posting returns.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

public class DiDiTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripDailyVehicleBillInvoke.class);

    /**
     * Default approval type, kept when vehicletype is neither "2" nor "4"; the class only reads
     * it.
     */
    private static int APPROVAL_TYPE = 2;

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object convert(Object value) {
        // Any syncStatus other than "1" or "2" yields null, which batPushProcess treats as nothing
        // to send.
        String syncStatus = (String)getParams().get("syncStatus");
        switch (syncStatus) {
            case "1":
                return convertPushBill(value, false);
            case "2":
                return convertCloseBill(value);
            default:
                return null;
        }
    }

    /**
     * First-time push with updateFlag false, so no stored approval_id is looked up.
     */
    protected JSONObject convertPushBill(Object info) {
        return convertPushBill(info, false);
    }

    // 参数转换
    protected JSONObject convertPushBill(Object info, boolean updateFlag) {
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel)info;
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴用车申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);

        String access_token;
        // 获取访问凭证
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");  // AppID
        String company_id = supplierMap.get("orationid"); // 公司id
        try{
            // The cached token is requested with the current time.
            access_token = DiDiServiceUtil.getCacheToken(new Date());
        } catch(KDBizException e) {
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format("%1$s%2$s", ResManager.loadKDString("执行请求过程中出现异常。","DiDiTripDailyVehicleBillInvoke_0",
                    "fi-er-business", new Object[0]),e)));
        }

        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        //用车申请单据中的申请人手机号
        String phone = reqbill.getApplyEmpPhone();
        // 查询当前用户的订单管理数据，获取用车规则ID
        String vehicletype = reqbill.getVehicletype();
        // vehicletype "2" maps to approval type 2 and "4" to 3; anything else, null included,
        // keeps the default 2. The value selects the regulation below and the shape of
        // business_trip_detail.
        int approval_type = APPROVAL_TYPE;
        if("2".equals(vehicletype)){
            approval_type = 2;
        }else if("4".equals(vehicletype)){
            approval_type = 3;
        }
        // The regulation is looked up from the applicant's phone and the approval type; a blank
        // result stops conversion.
        String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulationByVehicle(phone,approval_type);
        if(StringUtils.isBlank(regulation_id)){
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取出差用车制度为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }

        String reason = reqbill.getDesc();
        // 排序、拼接入参，计算签名
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
        // genSign sees only signMap, so a field added to tripReqObj alone is not covered by the
        // signature.
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token",access_token);
        signMap.put("regulation_id",regulation_id);
        signMap.put("out_approval_id",out_approval_id);
        signMap.put("phone",phone);
        signMap.put("type", 1);
        // 通过组织数据映射获取预算中心ID
        QFilter uFilter = new QFilter("server", "=",supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        // This is the organisation mapping for this supplier; budget centre resolution is tried
        // only when it has entries.
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter,"innerdataid","outdataid");
        Object budgetCenterId = null;
        if(dataOrgMappingMap != null && dataOrgMappingMap.size() >0){
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(reqbill,null, dataOrgMappingMap);
        }

        // A missing budget centre is left out of both the signed map and the request, so the two
        // stay consistent.
        if (budgetCenterId != null) {
            signMap.put("budget_center_id",budgetCenterId);
        }
        signMap.put("approval_type",approval_type);
        signMap.put("reason",reason.trim());
        JSONObject jsonObject = converTravelDetailInfo(reqbill, approval_type);
        // The signed form is the detail's JSON text with characters above 255 escaped by
        // gbEncoding, while the request carries the JSONObject itself.
        signMap.put("business_trip_detail", gbEncoding(jsonObject.toString()));
        signMap.put("timestamp",timestamp);
        JSONObject tripReqObj = new JSONObject();
        if (updateFlag) {
            //若是用车更新业务，从集成平台数据映射获取需更新的approval_id
            QFilter updateFilter = new QFilter("server", "=",supplier());
            updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
            updateFilter.and(new QFilter("number", "=", out_approval_id));
            // The map is keyed by bill number with outdataid as the value, so looking up
            // out_approval_id yields the approval_id saved by batPushProcess.
            Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter,"number","outdataid");
            logger.info("out_approval_id{}",out_approval_id);
            Object approval_id = updateDataOrgMappingMap.get(out_approval_id);
            if (approval_id != null) {
                signMap.put("approval_id", approval_id);
                tripReqObj.put("approval_id", approval_id);
            }
        }
        // The secret passed to genSign is the supplier's "reservedfield1" configuration value.
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("access_token",access_token);
        tripReqObj.put("timestamp",timestamp);
        tripReqObj.put("regulation_id",regulation_id);
        tripReqObj.put("out_approval_id",out_approval_id);
        tripReqObj.put("phone",phone);
        tripReqObj.put("approval_type", approval_type);
        tripReqObj.put("type", 1);
        if (budgetCenterId != null) {
            tripReqObj.put("budget_center_id",budgetCenterId);
        }
        tripReqObj.put("reason",reason.trim());
        tripReqObj.put("business_trip_detail",jsonObject);
        tripReqObj.put("sign",tripreqSignKey);
        // 日志中不输出访问凭证
        JSONObject logReqObj = new JSONObject(new HashMap<String, Object>(tripReqObj));
        logReqObj.remove("access_token");
        logger.info("商旅集成,滴滴用车申请单,推送单据,出差单号:" + out_approval_id + ",入参数据为:" + JSON.toJSONString(logReqObj));
        logger.info("商旅集成,滴滴用车申请单,推送单据,出差单号:" + out_approval_id + ",入参数据为:" + JSON.toJSONString(logReqObj));
        return tripReqObj;
    }

    /**
     * Builds business_trip_detail from the bill dates. The end date is moved to 23:59:59 of the
     * same day; an end at 10:15 becomes 23:59:59 that day. Type 2 adds city ids, city names and
     * trip count; type 3 only shifts the end further. Any other type gives an empty object, which
     * callers here never pass.
     */
    private JSONObject converTravelDetailInfo(DailyVehicleBillModel reqbill, int approval_type) {
        JSONObject travelDetailInfo = new JSONObject();
        Date startDate = reqbill.getStartdate();
        Date endDate = reqbill.getEnddate();
        //滴滴出差结束时间，需要在当前选择的结束时间后推至当天23:59:59
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endDate.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        Date time = calendar.getTime();
        if (approval_type == 2) {
            travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate,"yyyy-MM-dd HH:mm:ss"));
            travelDetailInfo.put("end_time",TripCommonUtil.date2TimeStamp(time,"yyyy-MM-dd HH:mm:ss"));
            // Departure and destination both come from the single vehicle city, and the id is read
            // from the returned map under that same city key.
            travelDetailInfo.put("departure_city_id",TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            travelDetailInfo.put("destination_city_id",TripCityUtil.getDiDiCityId(reqbill.getVehiclecity()).get(reqbill.getVehiclecity()));
            travelDetailInfo.put("departure_city",reqbill.getVehiclecityName());
            travelDetailInfo.put("destination_city",reqbill.getVehiclecityName());
            travelDetailInfo.put("trip_times",reqbill.getVehiclenumber());
        }else if (approval_type == 3) {
            // Adding 6 hours and 1 second to 23:59:59 gives 06:00:00 on the following day as the
            // type 3 end time.
            Calendar instance = Calendar.getInstance();
            instance.setTime(time);
            instance.add(Calendar.HOUR_OF_DAY,6);
            instance.add(Calendar.SECOND,1);
            Date newEndDate = instance.getTime();

            travelDetailInfo.put("start_time", TripCommonUtil.date2TimeStamp(startDate,"yyyy-MM-dd HH:mm:ss"));
            travelDetailInfo.put("end_time",TripCommonUtil.date2TimeStamp(newEndDate,"yyyy-MM-dd HH:mm:ss"));

        }

        return travelDetailInfo;
    }

    // 推送单据
    @Override
    protected String batPushProcess(Object value) {
        // A null value means conversion stopped early; "300" is returned if it marked status "B",
        // otherwise "200".
        if (value == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            return code;
        } else {
            // DisableCircularReferenceDetect makes fastjson write repeated references in full
            // instead of as $ref markers.
            String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
            //获取对应的URL常量
            String url = "";
            String syncStatus = (String)getParams().get("syncStatus");
            switch (syncStatus){
                case "1":
                    url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                    break;
                case "2":
                    url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                    break;
            }
            // The request, URL and raw response are recorded on the shared log parameter before
            // the result is examined.
            tripSyncLogParam.setRequestdata(value);
            tripSyncLogParam.setRequesturl(url);
            String result = HttpServiceHelper.PostData(url, jsonStr);
            tripSyncLogParam.setResponsedata(result);
            JSONObject resultJsonObject = JSONObject.parseObject(result);
            List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
            // 判断返回result数据，成功A,
            if (resultJsonObject == null || (resultJsonObject.getIntValue("errno") != 0 && resultJsonObject.getIntValue("errno") != 50506)) {
                tripSyncLogParam.setStatus("B");
                return "300";
            }else if (resultJsonObject.getIntValue("errno") == 50506) {
                logger.info("didi update api");
                // redealJson rebuilds the request in update mode, so it includes the approval_id
                // saved for this bill if one exists.
                Object updateValue = redealJson();
                String updateJsonStr = JSON.toJSONString(updateValue, SerializerFeature.DisableCircularReferenceDetect);
                //获取对应的URL常量
                TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(),supplier(),function());
                String updateUrl = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
                updateTripSyncLogParam.setRequestdata(updateValue);
                updateTripSyncLogParam.setRequesturl(updateUrl);
                String updateResult = HttpServiceHelper.PostData(updateUrl, updateJsonStr);
                updateTripSyncLogParam.setResponsedata(updateResult);
                JSONObject updateResultJsonObject = JSONObject.parseObject(updateResult);
                if (updateResultJsonObject == null || updateResultJsonObject.getIntValue("errno") != 0) {
                    updateTripSyncLogParam.setStatus("B");
                }else {
                    updateTripSyncLogParam.setStatus("A");
                }
                //记录日志
                TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
                return "B".equals(updateTripSyncLogParam.getStatus()) ? "300" : "200";
            }else {
                // For a push, approval_id is read from the response data and parsed with
                // Long.parseLong, so a non-numeric id throws here. The resulting mapping is what
                // later update and close requests find. A cancel saves an empty list.
                tripSyncLogParam.setStatus("A");
                if (StringUtils.equals(syncStatus,"1")) {
                    // 保存用车单据的订单号与中间表的对照关系
                    TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_dailyvehicle",supplier());
                    JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
                    String outdataid = data.getString("approval_id");
                    // The bill number is read back from the serialized request rather than the
                    // model, because only the request object is at hand here.
                    String billNo = JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
                    TripSyncDataMappingObj.setNumber(billNo);
                    TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
                    dataMappingList.add(TripSyncDataMappingObj);
                }
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                return "200";
            }
        }
    }

    private static String gbEncoding(String s) {
        StringBuilder buf = new StringBuilder();
        char[] c = s.toCharArray();
        for (char tmp : c) {
            if(tmp>255){
                buf = buf.append("\\u").append(Integer.toHexString(tmp));
            }else{
                buf = buf.append(tmp);
            }
        }
        return buf.toString();
    }

    /**
     * Builds the cancel request from client id, token, timestamp, company id, the stored
     * approval_id when present, and the signature over those same fields. Unlike the push, no
     * regulation or detail is needed. It returns null with status "B" when the token is null.
     */
    private Object convertCloseBill(Object value) {
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel)value;
        String out_approval_id = reqbill.getBillNo();

        // 获取访问凭证
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");  // AppID
        String access_token;
        // 获取访问凭证
        try{
            access_token = DiDiServiceUtil.getCacheToken(new Date());
        } catch(KDBizException e) {
            tripSyncLogParam.setRequesturl(TripCommonUtil.getTravelNoOneApiUrl("tokenurlkey"));
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format("%1$s%2$s", ResManager.loadKDString("执行请求过程中出现异常。","DiDiTripDailyVehicleBillInvoke_0",
                    "fi-er-business", new Object[0]),e)));
        }

        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,用车单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 排序、拼接入参，计算签名
        String timestamp = String.valueOf(System.currentTimeMillis()/1000);
        String company_id = supplierMap.get("orationid"); // 公司id
        HashMap<String, Object> signMap = new HashMap<>();
        JSONObject tripReqObj = new JSONObject();
        signMap.put("client_id", client_id);
        signMap.put("access_token",access_token);
        signMap.put("timestamp",timestamp);
        signMap.put("company_id", company_id);
        //若是用车单据取消业务，从集成平台数据映射获取approval_id
        QFilter updateFilter = new QFilter("server", "=",supplier());
        updateFilter.and(new QFilter("datatype", "=", "er_dailyvehicle"));
        updateFilter.and(new QFilter("number", "=", out_approval_id));
        Map<Object, Object> updateDataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter,"number","outdataid");
        logger.info("out_approval_id{}",out_approval_id);
        // With no mapping from an earlier successful push, approval_id is absent and the request
        // is sent without it.
        Object approval_id = updateDataOrgMappingMap.get(out_approval_id);
        if (approval_id != null) {
            signMap.put("approval_id", approval_id);
            tripReqObj.put("approval_id", approval_id);
        }
        String tripreqSignKey = DiDiServiceUtil.genSign(signMap, supplierMap.get("reservedfield1"));
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("access_token",access_token);
        tripReqObj.put("timestamp",timestamp);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("sign",tripreqSignKey);
        return tripReqObj;
    }

    /**
     * 用车申请接口返回50506时，按更新方式重新转换单据，用于调用修改用车接口。
     */
    private Object redealJson(){
        // getInnerData must return a DailyVehicleBillModel, because convertPushBill casts its
        // argument to that type.
        Object innerData = getInnerData();
        return convertPushBill(innerData,true);
    }
}
