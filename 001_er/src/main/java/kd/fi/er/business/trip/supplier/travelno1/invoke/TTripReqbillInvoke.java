/*
 * Builds JSON request bodies for a travel supplier's approval API from an internal trip-request
 * model, posts them, and maps the reply to a result code. convert picks one of two payloads. When
 * pk is set, it always builds the full push payload. Otherwise it follows the "syncStatus" param:
 * "1" pushes, and "2", "3" and "4" change the approval's status. batPushProcess reads the same
 * "syncStatus" param again to choose the endpoint, so that param decides the URL even when pk
 * forced a push payload. Each body carries a freshly fetched login token, a millisecond timestamp
 * request id and a fixed API version. Request, URL and response are also written to the inherited
 * tripSyncLogParam.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.StringUtils;

/**
 * The type argument JSONObject is the converted form that convert returns and batPushProcess
 * receives.
 */
public class TTripReqbillInvoke extends AbstractTripReqBillInvoke<JSONObject> {

    public TTripReqbillInvoke(Object pk) {
        // With a pk, convert always takes the push path whatever syncStatus says.
        super(pk);
    }

    public TTripReqbillInvoke() {

    }

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    private static final Log logger = LogFactory.getLog(TTripReqbillInvoke.class);

    @Override
    protected JSONObject convert(Object value) {
        // A non-null pk skips the syncStatus switch entirely.
        if(null != pk){
            logger.info("商旅集成,差旅壹号出差申请单,单据billid为:"+pk);
            //如果是推送请求数据转换
            return convertPushBill(value);
        }else{
            // Any value other than "1" to "4" makes convert return null, and batPushProcess then
            // returns null without sending anything.
            String syncStatus = (String) this.getParams().get("syncStatus");
            logger.info("商旅集成,差旅壹号出差申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:"+syncStatus);
            switch (syncStatus) {
                case "1":
                    //推送
                    return convertPushBill(value);
                // Statuses 2, 3 and 4 fall through to one converter, which tells them apart by the
                // status string.
                case "2":
                //关闭
                case "3":
                //启用
                case "4":
                    //撤销
                    return convertStatusChange(value,syncStatus);
                default:
                    return null;
            }
        }
    }

    /**
     * 需要提交单据转换
     * @param info
     * @return
     */
    protected JSONObject convertPushBill(Object info){
        // The result nests as body{access_token, data:[one entry with applyId and applyList:[one
        // entry holding staffList and voyageList]], requestid, version}, so each journey becomes
        // one voyage of a single application.
        TripReqbillModel reqbill = (TripReqbillModel)info;
        logger.info("商旅集成,差旅壹号出差申请单,推送转换:"+reqbill.getBillNo());
        String routetype = reqbill.getRoutetype(); // 往返类型 0：单程 1：往返
        List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();

        JSONObject bodyDataJson = new JSONObject();
        JSONArray dataArray = new JSONArray();
        JSONArray applyList = new JSONArray();
        JSONArray voyageList = new JSONArray();
        JSONArray staffList = new JSONArray();
        JSONObject dataObject = new JSONObject();
        JSONObject applyObject = new JSONObject();
        JSONObject handoverStaff = new JSONObject();
        JSONObject submitStaff = new JSONObject();

        // One config flag drives two things: via-cities are folded into toCity, and every voyage
        // gets wayCity "force".
        Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");

        // Keying by employee number drops duplicate travelers across journeys, so a person on
        // three journeys is listed once. If two entries share a number, the later name wins.
        // HashMap iteration means staffList order does not follow journey order.
        Map<String, String> travelerMap = new HashMap<>(); // key工号,value姓名
        for (int i=0; i < journeyModelList.size(); i++){
            JSONObject voyageObject = new JSONObject(); // 行程
            JourneyModel journeyModel = journeyModelList.get(i);
            String fromCity = journeyModel.getFromCity(); // 出发地
            String toCity = journeyModel.getToCity(); // 到达地
            // 是否推送途径城市
            if(ispasswaypush && null != journeyModel.getMulwaytos() && journeyModel.getMulwaytos().size() >0){
                //推送：到达城市为(途径城市,到达城市,出发城市)
                StringBuffer city = new StringBuffer();
                // Each via-city is followed by a comma, so the later concatenation needs no extra
                // separator.
                journeyModel.getMulwaytos().forEach( v ->{
                    city.append(v.getToCity());
                    city.append(",");
                });

                // Example: via-cities B and C on a journey from A to D give toCity "B,C,D,A",
                // which ends back at the origin.
                toCity = city+toCity+","+fromCity;
            }

            String startDate = TripCommonUtil.date2TimeStamp(journeyModel.getStartDate(),"yyyy-MM-dd"); // 开始日期
            String endDate = TripCommonUtil.date2TimeStamp(journeyModel.getEndDate(),"yyyy-MM-dd"); // 结束日期
            String trafficTool = journeyModel.getTrafficTool(); // 交通工具 1：飞机 2：火车 3：汽车 4：打车 5：其他

            // Type code and display name come from the same source code. For example, "4" (taxi)
            // and "5" (other) both become "3" with the name for "other".
            String travelType = getTravelType(trafficTool); // 交通工具 0,1,2,3
            String travelTypeName = getTravelTypeName(trafficTool); // 交通名称

            voyageObject.put("beginDate", startDate);
            voyageObject.put("endDate", endDate);
            voyageObject.put("fromCity",fromCity);
            voyageObject.put("toCity",toCity);
            // Voyage numbers are 1-based positions in the journey list.
            voyageObject.put("travelNo",i+1);
            voyageObject.put("travelType",travelType);
            voyageObject.put("travelTypeName",travelTypeName);
            // The route type is bill-level, so every voyage gets the same value. Its name is
            // "single trip" only for 0 and "round trip" for any other number.
            voyageObject.put("voyageType", Integer.parseInt(routetype));
            voyageObject.put("voyageTypeName", Integer.parseInt(routetype) == 0?
                    ResManager.loadKDString("单程", "TTripReqbillInvoke_2", "fi-er-business", new Object[0]):
                    ResManager.loadKDString("往返","TTripReqbillInvoke_0","fi-er-business",new Object[0]));
            if(ispasswaypush){
                voyageObject.put("wayCity","force"); // 同行要求：强制同行
            }
            voyageList.add(voyageObject);

            // 收集差旅人员信息
            Set<DynamicObject> travelers = journeyModel.getTravelers();
            // Travelers from every journey go into the shared map built above.
            travelers.stream().forEach(traveler -> {
                String name = traveler.getString("name");
                String number = traveler.getString("number");
                travelerMap.put(number, name);
            });
        }
        // 差旅人员
        Iterator<Map.Entry<String, String>> iterator = travelerMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            JSONObject staffObject = new JSONObject();
            staffObject.put("staffName", entry.getValue());
            staffObject.put("empID", entry.getKey());
            staffList.add(staffObject);
        }
        // Both lists go into the single apply object built for this bill.
        applyObject.put("staffList",staffList);
        applyObject.put("voyageList",voyageList);
        applyList.add(applyObject);
        // 移交员工
        handoverStaff.put("staffName", reqbill.getAduitEmpName());
        handoverStaff.put("empID", reqbill.getAduitEmpNum());
        // 提交人
        submitStaff.put("staffName", reqbill.getCreatEmpName());
        submitStaff.put("empID", reqbill.getCreatEmpNum());

        // The bill number is also sent as thirdApplyID by convertStatusChange, which lets later
        // status changes refer to this application.
        dataObject.put("applyId",reqbill.getBillNo());
        dataObject.put("applyList",applyList);
        dataObject.put("applyPassState", 0);
        dataObject.put("applyPurpose",ResManager.loadKDString("出差", "TTripReqbillInvoke_7",
                "fi-er-business", new Object[0]));
        dataObject.put("applyReason",reqbill.getDesc());
        dataObject.put("applyState", 1); // 1：已生成出差单
        // Adds the settlement and cost-center keys in place. They are left out when the supplier
        // service info is missing.
        setReqBillSettleOrg(reqbill, dataObject);
        dataObject.put("costCenterType", 1); // 成本分摊模式
        dataObject.put("handoverStaff", handoverStaff);
        dataObject.put("submitStaff", submitStaff);
        dataArray.add(dataObject);

        // A token is fetched for every request body rather than cached here.
        bodyDataJson.put("access_token", TravelNoOneSync.getLoginToken());
        bodyDataJson.put("data",dataArray);
        // The request id is the current time down to the millisecond, so two bodies built in the
        // same millisecond share an id. A new SimpleDateFormat per call avoids sharing that
        // non-thread-safe class.
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        bodyDataJson.put("requestid", datestr);
        bodyDataJson.put("version", "0.0.1"); // 差旅壹号API版本

        return bodyDataJson;
    }

    /**
     * 获取申请单结算公司
     * @param reqbill
     */
    private void setReqBillSettleOrg(TripReqbillModel reqbill, JSONObject dataObject) {
        // With no supplier service info, the method returns early and dataObject gets none of the
        // four settlement and cost-center keys.
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        if (tripInfoDynamic == null || tripInfoDynamic.size() <= 0) {
            return;
        }
        String param = tripInfoDynamic.get("syncreqbillsettleorg");
        // 为空或0时取费用承担公司/部门，否则取申请公司/部门
        boolean flag = param == null || StringUtils.isBlank(param)  || "0".equalsIgnoreCase(param);
        String companyName;
        String deptName;
        // The same two JSON keys carry either the numbers or the Long ids, depending on this
        // config flag.
        boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");// 是否同步公司部门编码，否则同步id
        if(isTtrpReqSyncId){   // 传编码
            String companyNum;
            String deptNum;
            if (flag) {
                companyName = reqbill.getCostCompany();
                companyNum = reqbill.getCostCompanyNum();
                deptName = reqbill.getCostdept();
                deptNum = reqbill.getCostdeptNum();
            } else {
                companyName = reqbill.getCompany();
                companyNum = reqbill.getCompanyNum();
                deptName = reqbill.getDept();
                deptNum = reqbill.getDeptNum();
            }
            dataObject.put("settlementEntityCode", companyNum);
            dataObject.put("costCenterNo", deptNum);
        }else{
            Long companyId;
            Long deptId;
            if (flag) {
                companyName = reqbill.getCostCompany();
                companyId = reqbill.getCostCompanyId();
                deptName = reqbill.getCostdept();
                deptId = reqbill.getCostdeptId();
            } else {
                companyName = reqbill.getCompany();
                companyId = reqbill.getCompanyId();
                deptName = reqbill.getDept();
                deptId = reqbill.getDeptId();
            }
            dataObject.put("settlementEntityCode", companyId);
            dataObject.put("costCenterNo", deptId);
        }
        // Names are set after either branch, so they always follow the same cost-bearing or
        // applying choice as the codes.
        dataObject.put("settlementEntityName", companyName);
        dataObject.put("costCenterName", deptName);
    }

    /**
     * 关闭、启用、撤销的单据转换
     * @param info
     * @param syncStatus
     * @return
     */
    private JSONObject convertStatusChange(Object info, String syncStatus) {
        // The payload identifies the application by bill number and creation time instead of
        // resending journeys and staff.
        TripReqbillModel reqbill = (TripReqbillModel)info;
        logger.info("商旅集成,差旅壹号出差申请单,变更同步状态,申请单编码:"+reqbill.getBillNo());
        JSONObject dataObject = new JSONObject();
        dataObject.put("thirdApplyID",reqbill.getBillNo());
        // The pattern uses "HH", a 24-hour clock, so 14:30 and 02:30 format differently.
        String createDate = TripCommonUtil.date2TimeStamp(reqbill.getCreatetime(),"yyyy-MM-dd HH:mm");
        dataObject.put("applicationTime",createDate);

        // Statuses 2 and 3 share applicationType 1 and pass the status string itself as dealType.
        // Status 4 instead sends the order-query fields the cancel call uses.
        switch (syncStatus){
            case "2":
            case "3":
                dataObject.put("applicationType",1);
                dataObject.put("dealType",syncStatus);
                break;
            case "4":
                dataObject.put("checkAllOrder",false);
                dataObject.put("checkOrderType","0");
                dataObject.put("queryType", 3);
                break;
            default:
                break;
        }
        JSONObject bodyDataJson = new JSONObject();
        bodyDataJson.put("access_token", TravelNoOneSync.getLoginToken());
        // Unlike the push body, data here is a single object, not an array.
        bodyDataJson.put("data",dataObject);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        bodyDataJson.put("requestid", datestr);
        bodyDataJson.put("version", "0.0.1"); // 差旅壹号API版本
        return bodyDataJson;
    }

    /**
     * 发送http请求
     * @param value
     * @return
     */
    @Override
    protected String batPushProcess(Object value) {
        // A null body from convert means there is nothing to send, so no HTTP call is made.
        if(value == null){
            return null;
        }
        JSONObject jsonBody = (JSONObject)value;
        // DisableCircularReferenceDetect stops fastjson from writing "$ref" placeholders for
        // object instances that repeat, so every nested object is written out in full.
        String jsonStr = JSON.toJSONString(jsonBody, SerializerFeature.DisableCircularReferenceDetect);
        String url = "";
        // The endpoint is chosen from syncStatus, not from pk, so a pk-built push body still goes
        // to whichever URL this status maps to.
        String syncStatus = (String) this.getParams().get("syncStatus");

        switch (syncStatus) {  // url： --> 差旅壹号
            // 推送
            case "1":
                url = TripCommonUtil.getTravelNoOneApiUrl("addapproval");
                break;
            // 启用
            case "3":
            // 关闭
            case "2":
                url = TripCommonUtil.getTravelNoOneApiUrl("updateApprovalStatus");
                break;
            // 撤销
            case "4":
                url = TripCommonUtil.getTravelNoOneApiUrl("cancelApproval");
                break;
            default:
                break;
        }
        // Log fields are filled before the post, so the request data and URL are already recorded
        // when the call is made.
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        logger.info("商旅集成,差旅壹号出差申请单,requestJson:"+ jsonStr +",responseJson:"+result);

        // fastjson returns null for an empty reply, and that path ends in a null result.
        JSONObject jsonObject = JSONObject.parseObject(result);
        if(jsonObject !=null ){
            // 调用响应不为空
            if("4".equals(syncStatus)){ // 撤销按errcode判断
                String backCode = null;
                JSONArray relateOrderList = jsonObject.getJSONArray("relateOrderList");
                String errcode = jsonObject.getString("errcode");
                if("0".equals(errcode)){ // 撤销成功
                    backCode = "200";
                }else if("1".equals(errcode)){
                    if(relateOrderList == null){
                        backCode = "200";
                    }else {
                        backCode = "300";
                    }
                }
                return backCode; // 200成功 300失败
            }
            // For other statuses only a true "successful" flag counts. A false or missing flag
            // falls through to null.
            Boolean isSucess = jsonObject.getBoolean("successful");
            if(Boolean.TRUE.equals(isSucess)){
                return "200";
            }
        }
        return null;
    }

    // 本系统交通工具 1：飞机 2：火车 3：汽车 4：打车 5：其他

    /**
     * 把交通工具转换差旅壹号
     *
     * @param trafficTool
     * @return
     */
    private String getTravelType(String trafficTool) {
        // Codes outside 1 to 5 keep the default "0", the same as a plane.
        String travelType = "0";
        switch (trafficTool) {
            case "1":
                travelType = "0";
                break;
            case "2":
                travelType = "1";
                break;
            case "3":
                travelType = "2";
                break;
            case "4":
            case "5":
                travelType = "3";
                break;
            default:
                break;
        }
        return travelType;
    }

    /**
     * 把交通工具名称转换差旅壹号
     *
     * @param trafficTool
     * @return
     */
    private String getTravelTypeName(String trafficTool) {
        // The default name is "plane", which matches getTravelType's default of "0" for unmatched
        // codes.
        String travelTypeName = ResManager.loadKDString("飞机", "TTripReqbillInvoke_3",
                "fi-er-business", new Object[0]);
        switch (trafficTool) {
            case "1":
                travelTypeName = ResManager.loadKDString("飞机", "TTripReqbillInvoke_3",
                        "fi-er-business", new Object[0]);
                break;
            case "2":
                travelTypeName = ResManager.loadKDString("火车", "TTripReqbillInvoke_4",
                        "fi-er-business", new Object[0]);
                break;
            case "3":
                travelTypeName = ResManager.loadKDString("汽车", "TTripReqbillInvoke_5",
                        "fi-er-business", new Object[0]);
                break;
            case "4":
            case "5":
                travelTypeName = ResManager.loadKDString("其他", "TTripReqbillInvoke_6",
                        "fi-er-business", new Object[0]);
                break;
            default:
                break;
        }
        return travelTypeName;
    }

}
