/*
 * Builds and sends car-use approval requests to the XIECHENG travel supplier for daily vehicle
 * bills. convert picks the body to build: a push body when a bill key was given to the
 * constructor, otherwise whatever the "syncStatus" parameter selects. convertPushBill turns a
 * DailyVehicleBillModel into the request JSON, using getTripSetting to work out the SkipFields
 * mask and passenger format from the company's travel control settings. batPushProcess wraps that
 * JSON, posts it, and records the request and response in the inherited tripSyncLogParam.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.service.function.AbstractDailyVehicleBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

public class CTripDailyVehicleBillInvoke extends AbstractDailyVehicleBillInvoke<JSONObject> {

    /**
     * The key is stored by the superclass as pk; when it is non-null, convert always builds a push
     * body whatever the sync status parameter says.
     */
    public CTripDailyVehicleBillInvoke(Object pk) {
        super(pk);
    }

    public CTripDailyVehicleBillInvoke() {
    }

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    private static final Log logger = LogFactory.getLog(CTripDailyVehicleBillInvoke.class);

    /**
     * Key of the boolean inside the response's Status object that marks a successful call.
     */
    private static final String SUCCESS = "Success";

    @Override
    protected JSONObject convert(Object value) {
        if (pk != null) {
            logger.info("商旅集成,携程用车申请单,单据billid为:" + pk);
            return convertPushBill(value);
        }
        // Without a bill key the mode comes from the caller's parameters: "1" builds a push body,
        // "2" builds the same body marked closed, and any other value gives null.
        String syncStatus = (String) getParams().get("syncStatus");
        logger.info("商旅集成,携程用车申请单,同步的状态有:1_推送单据,当前状态为:" + syncStatus);
        switch (syncStatus) {
            //1_推送
            case "1":
                return convertPushBill(value);
            // 2_更新为结束
            case "2":
                return convertCloseBill(value);
            default:
                return null;
        }

    }

    /**
     * 携程推送用车申请单， 返回 "200"表示成功，返回null表示失败
     */
    @Override
    protected String batPushProcess(Object value) {
        // A null body, such as the null convert returns for an unknown sync status, is reported as
        // a failure without any HTTP call.
        if (value == null) {
            return null;
        }
        JSONObject bill = (JSONObject) value;
        JSONObject requestJson = new JSONObject();
        requestJson.put("request", bill);
        // Circular reference detection is turned off so that repeated JSONObject instances are
        // written out in full rather than as fastjson "$ref" references.
        String jsonStr = JSON.toJSONString(requestJson,
                SerializerFeature.DisableCircularReferenceDetect);
        String url =
                "https://ct.ctrip.com/switchapi/approval.svc/rest/setapproval";
        // The unwrapped bill is logged as the request data, while the body actually sent is the
        // one wrapped under "request".
        tripSyncLogParam.setRequestdata(value);
        tripSyncLogParam.setRequesturl(url);
        String result = HttpServiceHelper.PostData(url, jsonStr);
        tripSyncLogParam.setResponsedata(result);
        logger.info("商旅集成,携程用车申请单,requestJson" + jsonStr + ",responseJson:" + result);
        // Success needs a parseable response whose SetApprovalResult.Status.Success is true; any
        // other parsed response, or one that parses to null, returns null.
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null) {
            JSONObject ApprovalJson = jsonObject.getJSONObject("SetApprovalResult");
            JSONObject status = ApprovalJson.getJSONObject("Status");
            if (status.getBoolean(SUCCESS)) {
                return "200";
            }
        }
        return null;
    }

    protected JSONObject convertPushBill(Object info) {
        logger.info("商旅集成,携程用车申请单,pushConvert");
        // The value must be a DailyVehicleBillModel; convert hands it over unchanged.
        DailyVehicleBillModel reqbill = (DailyVehicleBillModel) info;
        JSONObject bodyDataJson = new JSONObject();
        JSONArray CarQuickEndorsementDetails = new JSONArray();
        // Three parallel sets hold the applicant, and the creator when different: one with name
        // and employee number, one with number only, one with name only. Only the last two reach
        // the request; the first is logged.
        Set<JSONObject> passengerSet = new HashSet<>();
        Set<JSONObject> passengerNumSet = new HashSet<>();
        Set<JSONObject> passengerNameSet = new HashSet<>();
        String employeeID = reqbill.getApplyEmpNum();
        JSONObject passengerOb1 = new JSONObject();
        JSONObject passengerNumOb1 = new JSONObject();
        JSONObject passengerNameOb1 = new JSONObject();
        passengerOb1.put("Name", reqbill.getApplyEmpName());
        passengerOb1.put("EID", reqbill.getApplyEmpNum());
        passengerNameOb1.put("Name", reqbill.getApplyEmpName());
        passengerNumOb1.put("EID", reqbill.getApplyEmpNum());
        passengerSet.add(passengerOb1);
        passengerNumSet.add(passengerNumOb1);
        passengerNameSet.add(passengerNameOb1);
        //如果申请人和创建人不一致，则employeeID为 申请人,创建人
        if (!reqbill.getApplyEmpNum().equals(reqbill.getCreatEmpNum())) {
            JSONObject passengerOb2 = new JSONObject();
            JSONObject passengerNumOb2 = new JSONObject();
            JSONObject passengerNameOb2 = new JSONObject();
            passengerOb2.put("Name", reqbill.getCreatEmpName());
            passengerOb2.put("EID", reqbill.getCreatEmpNum());
            passengerNameOb2.put("Name", reqbill.getCreatEmpName());
            passengerNumOb2.put("EID", reqbill.getCreatEmpNum());
            passengerSet.add(passengerOb2);
            passengerNumSet.add(passengerNumOb2);
            passengerNameSet.add(passengerNameOb2);
            employeeID = employeeID + "," + reqbill.getCreatEmpNum();
        }
        Set<Long> admindivisionIDs = new HashSet<>(1);
        admindivisionIDs.add(reqbill.getVehiclecity());
        // Only the vehicle city is looked up, and the second set in the result supplies the city
        // ids, joined with commas for the "Cities" field.
        List<Set<String>> citylist = TripCityUtil.getCityCodeAndIds(admindivisionIDs);
        Set<String> cityIds = citylist.get(1);
        //差旅城市编码
        String cityIdsStr = StringUtils.join(cityIds.toArray(), ",");
        logger.info("商旅集成,携程用车申请单,passengerSet:" + passengerSet + passengerNumSet);
        Map<String, Object> tripControlSettingMap = new HashMap<>();
        // The map stays empty when the bill has no company or no control settings are found, so
        // tripCtrlObject is null and the default mask below is used.
        tripControlSettingMap = getTripSetting(tripControlSettingMap, reqbill.getCompanyId());
        DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");
        JSONObject CarQuickEndorsementDetail = new JSONObject();
        CarQuickEndorsementDetail.put("ProductType", "10");
        CarQuickEndorsementDetail.put("Cities", cityIdsStr);
        //租车开始日期 -时间戳
        CarQuickEndorsementDetail.put("BeginUseDate",
                TripCommonUtil.date2TimeStamp(reqbill.getStartdate(), "yyyy-MM-dd"));
        //租车结束时间 -时间戳
        CarQuickEndorsementDetail.put("EndUseDate",
                TripCommonUtil.date2TimeStamp(reqbill.getEnddate(), "yyyy-MM-dd"));
        CarQuickEndorsementDetail.put("EffectivenessAmount", reqbill.getVehiclenumber());
        if (tripCtrlObject != null) {
            //出行人控制：1 按工号，0 按姓名，2 按姓名且不可编辑
            Integer carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
            String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
            if (StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)) {
                // A HashSet's toString gives "[{...}, {...}]" from each JSONObject's JSON text, so
                // parsing it back yields a JSON array of passengers.
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNumSet.toString()));
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)) {
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
            } else if (StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)) {
                CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
                //展示名称，不可编辑
                carSkipFields++;
            }
            // An empty or unrecognised control value leaves PassengerList unset but still sends
            // the computed mask.
            CarQuickEndorsementDetail.put("SkipFields", carSkipFields);
        } else {
            // 无商旅控制设置时使用默认 SkipFields
            CarQuickEndorsementDetail.put("SkipFields", 2046);
        }
        CarQuickEndorsementDetails.add(CarQuickEndorsementDetail);
        // 成本中心信息,取费用组织
        JSONObject extendField = new JSONObject();
        extendField.put("FieldName", "CostCenter1");
        extendField.put("FieldValue", reqbill.getCostCompany());
        extendField.put("FieldType", "String");
        // 扩展字段
        JSONArray extendFieldList = new JSONArray();
        extendFieldList.add(extendField);
        try {
            // Authentication is fetched only after the detail is built. On failure the sync log is
            // marked with status "B" and a different request URL, and the error is rethrown
            // wrapped with a localized message.
            JSONObject auth = CorpSync.getAuthentification();
            bodyDataJson.put("Auth", auth);
        } catch (KDBizException e) {
            tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
            tripSyncLogParam.setStatus("B");
            throw new KDBizException(new ErrorCode("doPost", String.format("%1$s%2$s",
                    ResManager.loadKDString("执行请求过程中出现异常。", "CTripDailyVehicleBillInvoke_0",
                            "fi-er-business", new Object[0]), e)));
        }
        bodyDataJson.put("EmployeeID", employeeID);
        bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
        // Push requests carry integer status 1; convertCloseBill overwrites this with the string
        // "0".
        bodyDataJson.put("Status", 1);
        bodyDataJson.put("CarQuickEndorsementDetails", CarQuickEndorsementDetails);
        bodyDataJson.put("ExtendFieldList", extendFieldList);
        logger.info("商旅集成,携程用车申请单,bodyDataJson:" + bodyDataJson);
        return bodyDataJson;
    }

    /**
     * Fills the given map, and returns that same map, with the settings object and the flight,
     * hotel and car SkipFields masks. It does this only when orgId is non-null and settings exist;
     * otherwise the map is returned untouched.
     */
    private Map<String, Object> getTripSetting(Map<String, Object> tripControlSettingMap, Long orgId) {
        if (orgId != null) {
            // 根据组织获取商旅控制设置
            DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId, supplier());
            if (tripCtrlObject != null) {
                logger.info("商旅集成,携程用车申请单,tripCtrlObject != null");
                // SkipFields 为位掩码，按控制设置去掉对应的位
                int flightSkipFields = 64991;
                int hotelSkipFields = 16367;
                int carSkipFields = 2046;
                // The masks start from fixed values and have amounts subtracted. This clears those
                // bits only because each subtracted bit is set in the starting value and is
                // subtracted at most once.
                flightSkipFields = flightSkipFields - 8;
                String datectrl = tripCtrlObject.getString("domairdatectrl");
                // Each control flag counts as enabled unless it is exactly "0", so a null or empty
                // value also enables it and clears the related bits.
                if (!"0".equals(datectrl)) {
                    flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
                }
                String cityctrl = tripCtrlObject.getString("domaircityctrl");
                if (!"0".equals(cityctrl)) {
                    flightSkipFields = flightSkipFields - 16 - 1024;
                }

                String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
                if (!"0".equals(hoteldatectrl)) {
                    hotelSkipFields =
                            hotelSkipFields - 1 - 2 - 4 - 8;
                }
                String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
                if (!"0".equals(hotelcityctrl)) {
                    hotelSkipFields = hotelSkipFields - 32;
                }
                // These three hotel reductions apply no matter what the settings say.
                hotelSkipFields = hotelSkipFields - 4096;
                hotelSkipFields = hotelSkipFields - 512;
                hotelSkipFields = hotelSkipFields - 1024;
                String carcityctrl = tripCtrlObject.getString("carcityctrl");
                // Worked example: 2046 minus 2 for city control gives 2044; minus 8 and 16 for
                // date control gives 2020.
                if (!"0".equals(carcityctrl)) {
                    carSkipFields = carSkipFields - 2;
                }
                String cardatectrl = tripCtrlObject.getString("cardatectrl");
                if (!"0".equals(cardatectrl)) {
                    carSkipFields = carSkipFields - 8 - 16;
                }
                // Only carSkipFields and tripCtrlObject are read back by convertPushBill; the
                // other entries are stored but not read in this class.
                tripControlSettingMap.put("orgId", orgId);
                tripControlSettingMap.put("tripCtrlObject", tripCtrlObject);
                tripControlSettingMap.put("flightSkipFields", flightSkipFields);
                tripControlSettingMap.put("hotelSkipFields", hotelSkipFields);
                tripControlSettingMap.put("carSkipFields", carSkipFields);
            }
        }
        return tripControlSettingMap;
    }

    private JSONObject convertCloseBill(Object value) {
        // Closing reuses the full push body so that the approval number, passengers and details
        // match the original request, then changes only the status.
        JSONObject jsonObject = convertPushBill(value);
        jsonObject.put("Status", "0");
        return jsonObject;
    }

}
