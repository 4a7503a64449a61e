/*
 * Turns a travel request bill into DiDi approval requests and posts them, keeping a mapping table
 * from each bill number to the approval id DiDi returns. The sync status in the call parameters
 * picks the path: statuses 1 and 3 build a create payload in convertPushBill, status 2 builds a
 * cancel payload from the stored mapping, and batPushProcess then picks the matching URL and
 * posts. Every payload carries a signature from DiDiServiceUtil.genSign, computed over a separate
 * map with the same fields, where travel_detail is escaped text. Conversion failures are recorded
 * on the shared tripSyncLogParam and signalled by returning null, which batPushProcess turns into
 * code 300 for status B or 200 otherwise. When the create call answers errno 50506, the bill is
 * rebuilt with its stored approval id and posted to the update URL.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripCarRegulationUtil;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

public class DiDiTripReqBillInvoke extends AbstractTripReqBillInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripReqBillInvoke.class);
    /**
     * Sent as approval_type in both the signed map and the request body.
     */
    private static int APPROVAL_TYPE = 1;


    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    /**
     * 根据同步状态转换要推送的数据
     */
    @Override
    protected Object convert(Object value) {
        // 同步状态
        String syncStatus = (String)getParams().get("syncStatus");
        // Any other status yields null, and batPushProcess then answers from the log status alone,
        // without an HTTP call.
        switch (syncStatus) {
            case "1":
            case "3":
            // 提交单据
            return convertPushBill(value,false);
            case "2":
            // 取消单据
            return convertStatusChange((TripReqbillModel)value);
            default:
                return null;
        }
    }

    /**
     * Same as the two-argument form with updateFlag false, so no stored approval id is looked up.
     */
    protected JSONObject convertPushBill(Object info){
        return convertPushBill(info,false);
    }
    /**
     * 推送出差申请单转换
     */
    protected JSONObject convertPushBill(Object info,boolean updateFlag) {
        TripReqbillModel reqbill = (TripReqbillModel)info;
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,推送单据,开始数据转换,出差单号:" + out_approval_id);
        // 获取授权基本信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        // The appkey and orationid entries of the supplier service info become client_id and
        // company_id in both the signed map and the body.
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // A null token stops conversion: status B is set and null is returned, so batPushProcess
        // reports 300.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,出差单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        // 获取出差用车制度
        String phone = reqbill.getApplyEmpPhone();
        // Looks up the applicant's car-use regulation by phone; a blank result also ends
        // conversion with status B.
        String regulation_id = DiDiTripCarRegulationUtil.getUserTripCarRegulation(phone, "2");
        if (StringUtils.isBlank(regulation_id)) {
            tripSyncLogParam.setMessage("商旅集成,出差单号:" + out_approval_id + ",获取出差用车制度为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        int approval_type = APPROVAL_TYPE;
        String reason = reqbill.getDesc();
        // Unix time in whole seconds, e.g. 12345678 ms gives "12345", used in the signature and
        // the body alike.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // Holds every field that goes into the signature; each key here is also written to
        // tripReqObj below.
        HashMap<String, Object> sign = new HashMap<>();
        sign.put("client_id", client_id);
        sign.put("company_id", company_id);
        sign.put("access_token", access_token);
        sign.put("regulation_id", regulation_id);
        sign.put("out_approval_id", out_approval_id);
        sign.put("phone", phone);
        sign.put("type", 1);
        QFilter uFilter = new QFilter("server", QCP.equals, supplier());
        uFilter.and(new QFilter("datatype", QCP.equals, "bos_org"));
        Map<Object, Object> dataOrgMappingMap =
            TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
        Object budgetCenterId = null;
        // The budget center is resolved only when some org mappings exist for this supplier;
        // otherwise it stays null.
        if (dataOrgMappingMap != null && dataOrgMappingMap.size() > 0) {
            budgetCenterId = TripSyncDataMappingUtil.getBudgetCenterId(null, reqbill, dataOrgMappingMap);
        }
        // When no budget center is found, the key is left out of both the signed map and the body.
        if (budgetCenterId != null) {
            sign.put("budget_center_id", budgetCenterId);
        }
        sign.put("approval_type", approval_type);
        sign.put("reason", reason.trim());
        // The signed map holds the travel detail as text with characters above 0xFF escaped, while
        // the body below carries the same detail as a JSON object.
        sign.put("travel_detail", gbEncoding(converTravelDetailInfo(reqbill).toString()));
        sign.put("timestamp", timestamp);

        JSONObject tripReqObj = new JSONObject();
        // 更新操作时，根据单据编号获取滴滴侧数据
        if(updateFlag){
            QFilter updateFilter = new QFilter("server", QCP.equals, supplier());
            updateFilter.and(new QFilter("datatype", QCP.equals, "er_tripreq"));
            updateFilter.and(new QFilter("number", QCP.equals, out_approval_id));
            Map<Object, Object>  updateDataOrgMappingMap =  TripSyncDataMappingUtil.getDataMappingMapByFilter(updateFilter, "number", "outdataid");
            logger.info("out_approval_id{}",out_approval_id);
            Object existingApprovalId = updateDataOrgMappingMap.get(out_approval_id);
            if(existingApprovalId != null){
                sign.put("approval_id", existingApprovalId);
                tripReqObj.put("approval_id",existingApprovalId);
            }
        }
        // Must run after every optional key has been added to the signed map, or those fields
        // would be missing from the signature.
        String tripreqSignKey = DiDiServiceUtil.genSign(sign, supplierMap.get("reservedfield1"));
        tripReqObj.put("client_id", client_id);
        tripReqObj.put("company_id", company_id);
        tripReqObj.put("access_token", access_token);
        tripReqObj.put("timestamp", timestamp);
        tripReqObj.put("regulation_id", regulation_id);
        tripReqObj.put("out_approval_id", out_approval_id);
        tripReqObj.put("phone", phone);
        tripReqObj.put("approval_type", approval_type);
        tripReqObj.put("type", 1);
        if (budgetCenterId != null) {
            tripReqObj.put("budget_center_id", budgetCenterId);
        }
        tripReqObj.put("reason", reason.trim());
        // Built a second time from the same bill, so it has the same content as the escaped copy
        // that was signed.
        tripReqObj.put("travel_detail", converTravelDetailInfo(reqbill));
        tripReqObj.put("sign", tripreqSignKey);
        logger.info("商旅集成,滴滴出差申请单,推送单据,出差单号:" + out_approval_id
            + ",入参数据为:"
            + toLogString(tripReqObj));
        return tripReqObj;
    }

    /**
     * Returns an empty object when the bill has no journeys; otherwise the overall start date
     * comes from the first journey and the end date from the last one.
     */
    private JSONObject converTravelDetailInfo(TripReqbillModel reqbill) {
        JSONObject travelDetailInfo = new JSONObject();
        List<JourneyModel> tripentryList = reqbill.getJourneyModelList();
        if (tripentryList != null && tripentryList.size() > 0) {
            Date firstStartDate = tripentryList.get(0).getStartDate();
            Date endStartDate = tripentryList.get(tripentryList.size() - 1).getEndDate();
            // 服务供应商配置的出发城市和返回城市规则，未配置时默认为1
            DynamicObject tripControlsetting =
                TripCommonUtil.getTripControlSettings(reqbill.getCompanyId(), supplier());
            int start_city_rule = 1;
            int end_city_rule = 1;
            // Each rule stays 1 when the control setting is missing or the field is null, and is
            // otherwise parsed as an integer from its text.
            if (null != tripControlsetting && null != tripControlsetting.getString("startcityrule")) {
                start_city_rule = Integer.parseInt(tripControlsetting.getString("startcityrule"));
            }
            if (null != tripControlsetting && null != tripControlsetting.getString("endcityrule")) {
                end_city_rule = Integer.parseInt(tripControlsetting.getString("endcityrule"));
            }
            // getTrips is reached only with a non-empty journey list, so its reads of the first
            // entry are safe from this caller.
            JSONArray trips = getTrips(new JSONArray(), tripentryList);
            travelDetailInfo.put("start_date", TripCommonUtil.date2TimeStamp(firstStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("end_date", TripCommonUtil.date2TimeStamp(endStartDate, "yyyy-MM-dd"));
            travelDetailInfo.put("trips", trips);
            travelDetailInfo.put("start_city_rule", start_city_rule);
            travelDetailInfo.put("end_city_rule", end_city_rule);
        }
        return travelDetailInfo;
    }

    /**
     * Adds one entry per journey, in list order, to the given array, mapping each city to its DiDi
     * id through TripCityUtil.
     */
    private JSONArray getTrips(JSONArray trips, List<JourneyModel> tripentryList) {
        for (int i = 0; i < tripentryList.size(); i++) {
            JSONObject tripObj = new JSONObject();
            JourneyModel tripentry = tripentryList.get(i);
            tripObj.put("departure_city_id",
                TripCityUtil.getDiDiCityId(tripentry.getFromCityID()).get(tripentry.getFromCityID()));
            tripObj.put("destination_city_id",
                TripCityUtil.getDiDiCityId(tripentry.getToCityID()).get(tripentry.getToCityID()));
            tripObj.put("departure_city", tripentry.getFromCity());
            tripObj.put("destination_city", tripentry.getToCity());
            tripObj.put("start_date", TripCommonUtil.date2TimeStamp(tripentry.getStartDate(), "yyyy-MM-dd"));
            tripObj.put("end_date", TripCommonUtil.date2TimeStamp(tripentry.getEndDate(), "yyyy-MM-dd"));
            trips.add(tripObj);
        }
        // 首段出发城市与末段到达城市不同时，追加一段从末段到达城市返回首段出发城市的行程
        if (!trips.getJSONObject(0)
            .getString("departure_city")
            .equals(trips.getJSONObject(trips.size() - 1).getString("destination_city"))) {
            JSONObject tripObj = new JSONObject();
            tripObj.put("departure_city_id",
                trips.getJSONObject(trips.size() - 1).getString("destination_city_id"));
            tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
            tripObj.put("departure_city", trips.getJSONObject(trips.size() - 1).getString("destination_city"));
            tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
            tripObj.put("start_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            tripObj.put("end_date", trips.getJSONObject(trips.size() - 1).getString("end_date"));
            trips.add(tripObj);
        }
        return trips;
    }

    /**
     * 取消出差申请单转换
     */
    private JSONObject convertStatusChange(TripReqbillModel reqbill) {
        // Cancelling needs the DiDi approval id that a successful push stored under this bill
        // number.
        String out_approval_id = reqbill.getBillNo();
        logger.info("商旅集成,滴滴出差申请单,取消单据,开始数据转换,出差单号:" + out_approval_id);
        // 获取授权基本信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,出差单号:" + out_approval_id + ",获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        QFilter uFilter = new QFilter("server", QCP.equals, supplier());
        uFilter.and(new QFilter("datatype", QCP.equals, "er_tripreq"));
        // Reads every request-bill mapping for this supplier, keyed by bill number, then picks out
        // this bill.
        Map<Object, Object> dataTripReqMappingMap =
            TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "number", "outdataid");
        // 获取滴滴侧出差申请单ID
        Object tripReqBillId = dataTripReqMappingMap.get(out_approval_id);
        // With no mapping row for the bill, null is returned and the log status is left as it was.
        if (dataTripReqMappingMap != null && dataTripReqMappingMap.size() > 0 && tripReqBillId != null) {
            String approval_id = String.valueOf(tripReqBillId);
            if (approval_id != null && !StringUtils.isEmpty(approval_id)) {
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                // Only these five fields are signed, and the body below is exactly this map plus
                // the sign.
                HashMap<String, Object> sign = new HashMap<>();
                sign.put("client_id", client_id);
                sign.put("company_id", company_id);
                sign.put("access_token", access_token);
                sign.put("approval_id", approval_id);
                sign.put("timestamp", timestamp);

                String tripreqCloseSignKey = DiDiServiceUtil.genSign(sign, supplierMap.get("reservedfield1"));
                JSONObject tripreqCloseObj = new JSONObject(sign);
                tripreqCloseObj.put("sign", tripreqCloseSignKey);
                logger.info("商旅集成,滴滴出差申请单,取消单据,出差单号:" + out_approval_id
                    + ",入参数据为:"
                    + toLogString(tripreqCloseObj));
                return tripreqCloseObj;
            }
            // Reached only when the stored id turns into empty text; status A makes batPushProcess
            // answer 200 without posting.
            tripSyncLogParam.setMessage("商旅集成,出差单号:" + out_approval_id + ",获取滴滴侧出差申请单id为空,该单据尚未推送,暂不需要取消!");
            tripSyncLogParam.setStatus("A");
        }
        return null;
    }

    /**
     * 批量推送处理
     */
    @Override
    protected String batPushProcess(Object value) {
        // A null value means convert produced no payload; code 300 is returned only when
        // conversion marked the log with status B.
        if (value == null) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            return code;
        }
        // Circular reference detection is off, so repeated objects are written out in full rather
        // than as fastjson reference markers.
        String jsonStr = JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
        String url = "";
        // 同步状态
        String syncStatus = (String)getParams().get("syncStatus");
        // Statuses 1 and 3 post to the add endpoint, 2 to the cancel endpoint; any other status
        // keeps an empty URL.
        switch (syncStatus) {
            case "1":
            case "3":
                url = ExternalConstants.DIDIURLMAP.get("approvalAddKey");
                break;
            case "2":
                url = ExternalConstants.DIDIURLMAP.get("approvalCancelKey");
                break;
            default:
                break;
        }
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        JSONObject resultJsonObject = JSONObject.parseObject(result);
        List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
        // A reply that cannot be parsed, or any errno other than 0 and 50506, marks the main log
        // entry B and returns 300.
        if (resultJsonObject == null
                || (resultJsonObject.getIntValue("errno") != 0 && resultJsonObject.getIntValue("errno") != 50506)) {
            tripSyncLogParam.setStatus("B");
            return "300";
        }
        // On errno 50506 the request is rebuilt with updateFlag=true and posted to the update URL.
        // This path returns "300" when the update fails, else "200". Its outcome is recorded in a
        // separate log entry, and no new mapping row is written.
        if(resultJsonObject.getIntValue("errno") == 50506){
            logger.info("didi update api");
            // Rebuilds the payload from the inner data with updateFlag true, so the approval id
            // stored for this bill is included and signed.
            Object update_value = redealJson();
            String update_jsonStr =
                    JSON.toJSONString(update_value, SerializerFeature.DisableCircularReferenceDetect);
            // Gets its own log entry under the current trace id, saved right away, apart from the
            // main tripSyncLogParam.
            TripSyncLogParam updateTripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(),
                    supplier(), function());
            String update_url = ExternalConstants.DIDIURLMAP.get("approvalUpdateKey");
            updateTripSyncLogParam.setRequestdata(update_value);
            updateTripSyncLogParam.setRequesturl(update_url);
            String update_result = HttpServiceHelper.PostData(update_url, update_jsonStr);
            updateTripSyncLogParam.setResponsedata(update_result);
            JSONObject update_resultJsonObject = JSONObject.parseObject(update_result);
            if (update_resultJsonObject != null && update_resultJsonObject.getIntValue("errno") == 0) {
                updateTripSyncLogParam.setStatus("A");
            } else {
                updateTripSyncLogParam.setStatus("B");
            }
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(updateTripSyncLogParam));
            return "B".equals(updateTripSyncLogParam.getStatus()) ? "300" : "200";
        }
        // Reached only on errno 0: the call counts as successful, and status A is set.
        tripSyncLogParam.setStatus("A");
        // A mapping row is written only for submits; cancels keep their row.
        if(StringUtils.equals(syncStatus,"1") || StringUtils.equals(syncStatus,"3")){
            // Clears earlier mapping rows for this bill number and supplier before the new row is
            // saved below.
            dealData(jsonStr);
            // 新增出差申请单同步的数据映射表对象
            TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("er_tripreq", supplier());
            // The data node is round-tripped through a JSON string so it can be read as a
            // JSONObject whatever type the parser gave it.
            JSONObject data = JSON.parseObject(JSON.toJSONString(resultJsonObject.get("data")));
            String outdataid = data.getString("approval_id");
            // The bill number is read back from the request that was sent, not from the response.
            String billNo = JSON.parseObject(JSON.toJSONString(value)).getString("out_approval_id");
            TripSyncDataMappingObj.setNumber(billNo);
            // The approval id must be numeric text here, since Long.parseLong is used.
            TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid));
            dataMappingList.add(TripSyncDataMappingObj);
        }
        // Request and response are logged only on this success path; the request is logged without
        // its access token.
        logger.info("商旅集成,滴滴出差申请单,同步单据,入参数据requestJson:" + toLogString(JSON.parseObject(jsonStr))
                + ",响应数据responseJson:" + result);
        // 保存推送结果数据
        TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
        return "200";
    }

    /**
     * Deletes through the er database route with a single parameter row, bill number and supplier
     * name; text that does not parse as JSON deletes nothing.
     */
    private void dealData(String jsonStr) {
        JSONObject jsonObject = JSONObject.parseObject(jsonStr);
        if(jsonObject!=null){
            String applyNumber = jsonObject.getString("out_approval_id");
            List<Object[]> paramList = Lists.newArrayListWithCapacity(16);
            // 按单据编号和服务供应商删除已有映射
            Object[] objects = new Object[] { applyNumber,supplier() };
            paramList.add(objects);
            DB.executeBatch(DBRoute.of("er"),"delete from t_er_tripsync_datamapping where fnumber = ? and fserver= ? ",paramList);
        }
    }

    /**
     * 将大于0xFF的字符转为Unicode转义形式，用于签名计算
     */
    private static String gbEncoding(final String s) {
        StringBuilder buf = new StringBuilder();
        char[] c = s.toCharArray();
        for (char tmp : c) {
            if (tmp > 255) {
                buf = buf.append("\\u").append(Integer.toHexString(tmp));
            } else {
                buf = buf.append(tmp);
            }
        }
        return buf.toString();
    }

    /**
     * 日志输出用，去掉访问令牌
     */
    private static String toLogString(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        JSONObject copy = obj.clone();
        copy.remove("access_token");
        return copy.toJSONString();
    }

    /**
     * Used only on the errno 50506 path to rebuild the create payload as an update for the same
     * bill.
     */
    private Object redealJson(){
        Object innerData = this.getInnerData();
        return convertPushBill(innerData,true);
    }

}
