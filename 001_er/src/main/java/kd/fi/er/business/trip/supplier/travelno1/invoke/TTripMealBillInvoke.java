/*
 * Turns a meal application bill into the supplier's meal-approval request, posts it and reports
 * the outcome as a status code. getInnerData loads the bill named by the billId parameter and
 * records its bill number, or a failure status and message, in the shared sync log parameter.
 * convert builds the request JSON through dealBillData, which also fills the staff lists and
 * cost-centre data. batPushProcess posts that JSON to the endpoint chosen by syncStatus and
 * records the request, URL and response in the same log. A missing bill id or bill passes through
 * as null, since convert and batPushProcess both return null on null input.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.service.function.AbstractMealApplicationBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.MealSceneEnum;

/**
 * 差旅壹号用餐申请单
 */
public class TTripMealBillInvoke extends AbstractMealApplicationBillInvoke {

    private static final Log logger = LogFactory.getLog(TTripMealBillInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    @Override
    protected String function() {
        return "mealApplicationBillInvoke";
    }

    @Override
    protected Object getInnerData() {
        Object billId = getParams().get("billId");
        if (Objects.isNull(billId)) {
            return null;
        }
        // A bill that cannot be found sets status B on the sync log with a message naming the id,
        // and null is returned so the later steps do nothing.
        DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "er_mealapplication_bill");
        if (info == null) {
            this.tripSyncLogParam.setStatus("B");
            this.tripSyncLogParam.setMessage(String.format(
                    ResManager.loadKDString("根据用餐申请单id:%s,未找到用餐申请单数据。", "MeiTuanMealApplicationBillInvoke_0", "fi-er-business", new Object[0])
                    , billId));
        } else {
            this.tripSyncLogParam.setBillno(info.getString("billno"));
        }
        return info;
    }

    @Override
    protected Object convert(Object info) {
        if (info == null) {
            return null;
        }
        return dealBillData((DynamicObject) info);
    }


    @Override
    protected String batPushProcess(Object value) {
        if (value == null) {
            return null;
        }
        String jsonStr;
        String url;
        String result;
        JSONObject t = (JSONObject) value;
        // Circular reference detection is turned off, so objects that appear more than once are
        // written in full instead of as fastjson $ref references.
        jsonStr = JSON.toJSONString(t, new SerializerFeature[]{SerializerFeature.DisableCircularReferenceDetect});
        url = "";
        String syncStatus = (String) this.getParams().get("syncStatus");
        // Only syncStatus "1" selects an endpoint, the add-meal-approval API; any other value
        // leaves the URL empty.
        switch (syncStatus) {
            case "1":
                url = TripCommonUtil.getTravelNoOneApiUrl("addMealApproval");
                break;
        }
        // The request body, URL and raw response are stored on the sync log before the result is
        // judged, so they are kept even when the response reports failure.
        this.tripSyncLogParam.setRequestdata(value);
        this.tripSyncLogParam.setRequesturl(url);
        result = HttpServiceHelper.PostData(url, jsonStr);
        this.tripSyncLogParam.setResponsedata(result);
        logger.info("商旅集成,差旅壹号用餐申请单,requestJson:" + jsonStr + ",responseJson:" + result);
        JSONObject jsonObject = JSONObject.parseObject(result);
        if (jsonObject != null) {
            // Only an explicit true successful flag gives "200"; a missing flag or anything else
            // gives "300".
            Boolean isSucess = jsonObject.getBoolean("successful");
            if (Boolean.TRUE.equals(isSucess)) {
                return "200";
            }
        }
        return "300";
    }


    /**
     * Builds the request wrapper: a data array holding one approval record, plus a requestid from
     * the current time to the millisecond, the cached login token and a fixed version.
     */
    private JSONObject dealBillData(DynamicObject dynamicObject) {
        JSONObject data = new JSONObject();
        data.put("applyId", dynamicObject.getString("billno"));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        data.put("applicationTime", dateFormat.format(dynamicObject.getDate("bizdate")));
        // applyState and mealApplyType are sent as fixed values for every bill.
        data.put("applyState", "1");
        data.put("mealApplyType", "3");
        // The dinner scene code is turned into the text value of the matching scene; a code
        // matching none of the three scenes sends an empty travelType.
        int dinnerscene = dynamicObject.getInt("dinnerscene");
        String dinnerSceneName = "";
        if (dinnerscene == MealSceneEnum.WORK_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.WORK_DINNER.getValue();
        } else if (dinnerscene == MealSceneEnum.GROUP_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.GROUP_DINNER.getValue();
        } else if (dinnerscene == MealSceneEnum.BUSSINESS_DINNER.getCode()) {
            dinnerSceneName = MealSceneEnum.BUSSINESS_DINNER.getValue();
        }
        data.put("travelType", dinnerSceneName);
        data.put("applyReason", dynamicObject.getString("description"));
        // The city and the bizdate, startdate and enddate fields are read without null checks, so
        // the bill must have them filled.
        DynamicObject cityField = dynamicObject.getDynamicObject("cityfield");
        data.put("mealCity", cityField.getLocaleString("name").getLocaleValue());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Begin and end are sent at day precision, while applicationTime keeps hours, minutes and
        // seconds.
        data.put("mealBeginTime", format.format(dynamicObject.getDate("startdate")));
        data.put("mealEndTime", format.format(dynamicObject.getDate("enddate")));
        data.put("mealMoney", dynamicObject.getBigDecimal("dinneramount"));
        JSONObject submitStaff = new JSONObject();
        submitStaff.put("empID", dynamicObject.get("creator.number"));
        submitStaff.put("staffName", dynamicObject.getLocaleString("creator.name").getLocaleValue());
        JSONObject applierStaff = new JSONObject();
        applierStaff.put("empID", dynamicObject.get("applier.number"));
        applierStaff.put("staffName", dynamicObject.getLocaleString("applier.name").getLocaleValue());
        // Only the internalusers collection is loaded again from the bill by its primary key, and
        // it is turned into the mealStaffNames list.
        DynamicObject[] load = BusinessDataServiceHelper.load("er_mealapplication_bill", "internalusers", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject))});
        JSONArray innerStaffJsonArray = new JSONArray();
        dealInnerStaffs(innerStaffJsonArray, load);
        data.put("mealStaffNames", innerStaffJsonArray);
        data.put("submitStaff", submitStaff);
        data.put("applicantStaff", applierStaff);
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        setBaseDataInfo(tripInfoDynamic, data, dynamicObject);
        JSONArray dataJson = new JSONArray();
        dataJson.add(data);
        JSONObject resultJson = new JSONObject();
        resultJson.put("data", dataJson);
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        String datestr = dataFormat.format(new Date());
        resultJson.put("requestid", datestr);
        resultJson.put("access_token", TravelNoOneSync.getLoginToken());
        resultJson.put("version", "0.0.1");
        return resultJson;
    }

    /**
     * Adds approvalBaseDataInfos with one entry: a cost centre from the bill's org and a
     * registration org derived from the applier's main department. When ttrip_issyncorg_num is on,
     * numbers are sent as costCenterNO and regNO; otherwise ids are sent. A missing org leaves its
     * number and name as empty strings.
     */
    private void setBaseDataInfo(Map<String, String> tripInfoDynamic, JSONObject data, DynamicObject dynamicObject) {
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", ErCommonUtils.getPk(dynamicObject.get("org")))});
        // The applier is looked up by user number, and only the first match is used.
        DynamicObject[] userInfos = BusinessDataServiceHelper.load("bos_user", "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id", new QFilter[]{new QFilter("number", "=", dynamicObject.get("applier.number"))});
        DynamicObject orgInfo = null;
        if (userInfos != null && userInfos.length > 0) {
            DynamicObjectCollection entryEntity = userInfos[0].getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject deptDynamicObject = entryEntity.get(i);
                boolean ispartjob = deptDynamicObject.getBoolean("ispartjob");
                // Part-time entries are skipped, and when several main entries exist, the last one
                // processed sets orgInfo.
                if(!ispartjob) {
                    Long id = ErCommonUtils.getPk(deptDynamicObject.get("dpt"));
                    try {
                        String param = tripInfoDynamic.get("syncreqbillsettleorg");
                        // syncreqbillsettleorg "1" takes the company derived from the department;
                        // any other value, including an absent one, takes the department's
                        // accounting org.
                        if ("1".equals(param)) {
                            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", companyId)});
                        } else {
                            Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number", new QFilter[]{new QFilter("id", "=", accountOrgId)});
                        }
                    } catch (Exception e) {
                        // A failure is only logged, and orgInfo keeps whatever an earlier entry
                        // set. If it stays null, regNO and regName are sent empty.
                        logger.info("获取主职位核算组织失败" + e.getMessage());
                    }
                }
            }
        }
        JSONArray baseDataInfoDetail = new JSONArray();
        JSONObject detail = new JSONObject();
        if (tripReqSyncIdFlag) {
            if (load != null && load.length > 0) {
                detail.put("costCenterNO", load[0].get("number"));
                detail.put("costCenterName", load[0].getLocaleString("name").getLocaleValue());
            } else {
                detail.put("costCenterNO", "");
                detail.put("costCenterName", "");
            }
            if (orgInfo != null) {
                detail.put("regNO", orgInfo.get("number"));
                detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
            } else {
                detail.put("regNO", "");
                detail.put("regName", "");
            }
        } else {
            if (load != null && load.length > 0) {
                detail.put("costCenterNO", load[0].get("id"));
                detail.put("costCenterName", load[0].getLocaleString("name").getLocaleValue());
            } else {
                detail.put("costCenterNO", "");
                detail.put("costCenterName", "");
            }
            if (orgInfo != null) {
                detail.put("regNO", orgInfo.get("id"));
                detail.put("regName", orgInfo.getLocaleString("name").getLocaleValue());
            } else {
                detail.put("regNO", "");
                detail.put("regName", "");
            }
        }
        baseDataInfoDetail.add(detail);
        data.put("approvalBaseDataInfos", baseDataInfoDetail);
    }

    /**
     * Collects the user ids referenced by fbasedataid in each bill row's internalusers collection,
     * with duplicates removed by the set, then loads those users in one query. Each user is
     * appended as empID and staffName; nothing is added when there are no rows or no users are
     * found.
     */
    private void dealInnerStaffs(JSONArray innerStaffJsonArray, DynamicObject[] load) {
        if (load == null || load.length == 0) {
            return;
        }
        Set<Long> userIdSet = new HashSet<>();
        for (DynamicObject row : load) {
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) row.get("internalusers");
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                Long fbasedataid = ErCommonUtils.getPk(dynamicObject.get("fbasedataid"));
                userIdSet.add(fbasedataid);
            }
        }
        QFilter qFilter = new QFilter("id", "in", userIdSet);
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", "number,name", new QFilter[]{qFilter});
        if (userArr == null || userArr.length == 0) {
            return;
        }
        for (int i = 0; i < userArr.length; i++) {
            DynamicObject dynamicObject = userArr[i];
            JSONObject userJson = new JSONObject();
            userJson.put("empID", dynamicObject.get("number"));
            userJson.put("staffName", dynamicObject.getLocaleString("name").getLocaleValue());
            innerStaffJsonArray.add(userJson);
        }
    }

}
