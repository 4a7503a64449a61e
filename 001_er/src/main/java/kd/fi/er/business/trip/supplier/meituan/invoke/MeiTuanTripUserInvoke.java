/*
 * Sends personnel to the MeiTuan staff batch-save endpoint. The no-argument getInnerData reads the
 * last people sync timestamp and calls the paged overload. That overload chooses a full or a
 * changed-since query from the sync type in the map, or, when the type is none of the three
 * handled cases, from whether the timestamp is the initial time. Both queries keep each user's
 * latest change row, sort the rows by changetime, and pass them to dealDataAndGenerateJson. That
 * method builds one request body per 50 people, carrying level, department, status and tax number.
 * batPushProcess posts each body, checks both the overall status and the per-staff results, logs
 * each request, and returns "200" unless a request failed ("B").
 */
package kd.fi.er.business.trip.supplier.meituan.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.meituan.utils.MeiTuanTripUtil;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.UserHelper;

import org.apache.http.NameValuePair;

/**
 * 同步美团人员调用
 **/
public class MeiTuanTripUserInvoke extends AbstractUserInvoke<Set<JSONObject>> {
    private static Log logger = LogFactory.getLog(MeiTuanTripUserInvoke.class);
    private static final String LAST_SYNC_PEOPLE_TAMP = "lastsyncpeopletamp";

    @Override
    protected String supplier() {
        return Supplier.MEITUAN.name();
    }

    @Override
    protected Object getInnerData() {
        bizInfoObject = BusinessDataServiceHelper.
                loadSingle("er_biz_info", LAST_SYNC_PEOPLE_TAMP, new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncPeopleTamp = bizInfoObject.getString(LAST_SYNC_PEOPLE_TAMP);
        // Requests page 1 with a page size of 1000000, so a normal run reads all matching people
        // in one page.
        return getInnerData(lastSyncPeopleTamp, 1, 1000000, null);
    }

    @Override
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
        // syncAll matters only when the sync type is none of the three cases handled by the
        // switch.
        boolean syncAll = TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime));
        SyncUserTypeEnum syncType = UserHelper.getSyncType(map);
        // SYNC_BY_USER always takes the full query, while increment and org syncs always use the
        // changed-since query; any other type falls through to the timestamp check below.
        switch (syncType) {
            case SYNC_BY_USER:
                return queryAllUserInfos(pageIndex, pageSize, map);
            case SYNC_BY_INCREMENT:
            case SYNC_BY_ORG: {
                return queryChangeUserInfo(changeTime, pageIndex, pageSize, map);
            }
        }
        if (syncAll) {
            return queryAllUserInfos(pageIndex, pageSize, map);
        } else {
            //增量
            return queryChangeUserInfo(changeTime, pageIndex, pageSize, map);
        }
    }

    private Object queryChangeUserInfo(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
        return queryUerInfos(pageIndex, pageSize, DateUtils.parseDate(changeTime), map);
    }

    private Object queryUerInfos(Integer pageIndex, Integer pageSize, Date changetime, Map<String, Object> paramMap){
        List<Map<String, Object>> changeUserInfos = UserHelper.getUserChangeInfosByTime(pageIndex, pageSize, changetime, paramMap);

        // No changed users yields null, not an empty list.
        if (CollectionUtils.isEmpty(changeUserInfos)) {
            return null;
        }

        // Reimbursement levels are fetched once for the whole set of distinct user ids, not once
        // per user.
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(changeUserInfos.stream().map(e -> Long.parseLong(e.get("id").toString())).collect(Collectors.toSet()));

        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // Rows are grouped by user id, and only the row with the greatest non-null changetime is
        // kept per user. For example, id 7 with changes at 10:00 and 11:00 keeps the 11:00 row.
        changeUserInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString()))
                .forEach((key, valueList) -> maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (Comparable<Object>) v.get("changetime"))).get()));

        sortList(maxTimeUserChangeInfos);
        if (CollectionUtils.isEmpty(maxTimeUserChangeInfos)) {
            return null;
        }
        logger.info("Line 97 当前同步人员数量:" + maxTimeUserChangeInfos.size());
        return dealDataAndGenerateJson(maxTimeUserChangeInfos, reimburseLevelMap);
    }

    /**
     * 查询所有人员
     * @return 人员信息
     */
    private Object queryAllUserInfos(Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        List<Map<String, Object>> allUserInfos = UserHelper.getAllUserChangeInfos(pageIndex, pageSize, map);
        // Same per-user reduction as in queryUerInfos, but applied to every user the paged full
        // query returns.
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(allUserInfos.stream().map(e -> Long.parseLong(e.get("id").toString())).collect(Collectors.toSet()));

        List<Map<String,Object>> maxTimeUserChangeInfos = new ArrayList<>();
        allUserInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString()))
                .forEach((key,valueList) -> maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (Comparable<Object>) v.get("changetime"))).get()));

        sortList(maxTimeUserChangeInfos);
        if(CollectionUtils.isEmpty(maxTimeUserChangeInfos)){
            return null;
        }
        logger.info("Line 114 当前同步人员数量:"+maxTimeUserChangeInfos.size());
        return dealDataAndGenerateJson(maxTimeUserChangeInfos,reimburseLevelMap);
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected boolean syncUserByPage() {
        // Tells the base class to sync users page by page.
        return Boolean.TRUE;
    }

    private Object dealDataAndGenerateJson(List<Map<String, Object>> userInfos, Map<Long, String> reimburseLevelMap) {
        // People are split into groups of 50, one request each; 120 people give three requests of
        // 50, 50 and 20.
        List<List<Map<String, Object>>> lists = Lists.partition(userInfos, 50);
        List<JSONObject> resList = Lists.newArrayListWithCapacity(lists.size() );
        for (int i = 0; i < lists.size(); i++) {
            // 每批人员使用独立的请求报文
            JSONObject dataJson = new JSONObject();
            MeiTuanTripUtil.delaCommonParams(dataJson, "sync_user");
            List<Map<String, Object>> maps = lists.get(i);
            JSONArray staffInfos = new JSONArray();
            for (int j = 0; j < maps.size(); j++) {
                Map<String, Object> userMap = maps.get(j);
                JSONObject userJson = new JSONObject();
                userJson.put("name",userMap.get("name"));
                userJson.put("entstaffNum",userMap.get("number"));
                // A user with no entry in reimburseLevelMap gets a null level.
                userJson.put("level",reimburseLevelMap.get(Long.valueOf(String.valueOf(userMap.get("id")))));
                ArrayList<Object> deptList = new ArrayList<>();
                // Only the single dptId of the row is sent, wrapped as a one-element orgUnitCodes
                // array.
                deptList.add(userMap.get("dptId"));

                userJson.put("orgUnitCodes",deptList.toArray());

                Object type = userMap.get("type");
                // Types "1", "2" and "5" map to staffStatus "0", and "4" maps to "3"; any other
                // type sends no staffStatus. The list match uses equals, so only String values can
                // match.
                if (Arrays.asList("1", "2", "5").contains(type)) {
                    userJson.put("staffStatus", "0");
                } else if (Objects.equals("4", type)) {
                    userJson.put("staffStatus", "3");
                }
                userJson.put("status","true");

                // 获取企业税号
                Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId((Long) userMap.get("dptId"), true);
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "ftaxregnum", new QFilter[]{new QFilter("id", "=", accountOrgId)});
                if(dynamicObject != null){
                    userJson.put("taxNumber", dynamicObject.get("ftaxregnum"));
                }

                staffInfos.add(userJson);
            }
            dataJson.put("staffInfos",staffInfos);

            resList.add(dataJson);
       }

       return resList;
    }

    @Override
    protected String batPushProcess(Object object) {
        List<JSONObject> resList = (List<JSONObject>) object;
        if (CollectionUtils.isEmpty(resList)) {
            tripSyncLogParam.setMessage("商旅集成,人员更新,人员为空!");
            return "200";
        }

        AtomicReference<String> code = new AtomicReference<>("200");
        String url = "/staff/batch/save";
        final String requestUrl = MeiTuanTripUtil.getMeiTuanUrl() + url;
        int size = resList.size();
        boolean interrupt = false;
        // size counts request bodies of up to 50 people each, not people. The 600 ms pause
        // therefore starts at 101 requests, which needs at least 5001 people.
        if(size > 100) {
            //人员超过100个, 控制流量
            interrupt = true;
        }
        boolean  finalInterrupt = interrupt;
        resList.forEach(dataJson -> {
            logger.info("商旅集成,美团人员,传输JSON:" + dataJson);
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            // 加密, 获取Request Body 参数
            List<NameValuePair> bodyParams = MeiTuanTripUtil.getBodyParams(dataJson);
            // postJson is only built for the log line below; the request sends bodyParams.
            JSONObject postJson = MeiTuanTripUtil.structurePostJson(dataJson);

            currentLog.setRequestdata(dataJson);
            currentLog.setRequesturl(requestUrl);
            logger.info("美团加密传输JSON" + postJson);
            Map<String, Object> resultMap = HttpServiceHelper.httpPost(requestUrl, bodyParams);
            // 设置返回报文到本地日志
            currentLog.setResponsedata(resultMap);
            if (resultMap != null) {
                logger.info("商旅集成,美团人员,返回: " + resultMap);
                Object allStatus = resultMap.get("status");
                // An overall status of "0" only means the call was accepted; each staff item's own
                // result is then checked.
                if (allStatus != null && "0".equals(allStatus.toString())) {
                    //获取详情
                    LinkedHashMap<String, Object> data = (LinkedHashMap<String, Object>)resultMap.get("data");
                    List staffSyncItems = (List)data.get("staffSyncItems");
                    String status = "";
                    String errorMsg = "";
                    // The loop stops at the first item whose result isn't "0" and keeps that
                    // item's msg. With an empty staffSyncItems list, status stays "" and the
                    // request counts as failed with the default message.
                    for(int i=0;i<staffSyncItems.size();i++) {
                        LinkedHashMap result = (LinkedHashMap)staffSyncItems.get(i);
                        status = result.get("result").toString();
                        if(!"0".equals(status)) {
                           errorMsg = result.get("msg").toString();
                           break;
                        }
                    }
                    if(!"0".equals(status)) {
                        code.set("B");
                        if(StringUtils.isEmpty(errorMsg)) {
                            errorMsg = ResManager.loadKDString("商旅集成失败!", "MeiTuanTripUserInvoke_1", "fi-er-business",  new Object[0]);
                        }
                        currentLog.setMessage(errorMsg);
                        currentLog.setStatus("B");
                    } else {
                        // As in the org sync, a successful request leaves the overall code as it
                        // is, so an earlier failure stays and all-success gives "200".
                        currentLog.setStatus("A");
                    }
                } else {
                    code.set("B");
                    // Unlike the org sync, "msg" is preferred here over "message", and a default
                    // text is used when neither is present.
                    Object msg = resultMap.containsKey("msg") ? resultMap.get("msg") : resultMap.get("message");
                    if (msg == null) {
                        msg = ResManager.loadKDString("商旅集成失败!", "MeiTuanTripUserInvoke_1", "fi-er-business",  new Object[0]);
                    }
                    currentLog.setMessage(msg);
                    currentLog.setStatus("B");
                }
            } else {
                // A null response marks only this log as "B" and leaves the overall code
                // unchanged.
                currentLog.setStatus("B");
            }
            // The log is passed to addTripSyncLogParam and is also appended directly to
            // tripSyncLogParamList.
            addTripSyncLogParam(currentLog);
            // 添加到日志列表
            tripSyncLogParamList.add(currentLog);

            //人员超过100个, 控制流量
            if(finalInterrupt) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    logger.error("Line 143 美团同步人员错误", e);
                }
            }
        });
        return code.get();
    }

    private void sortList(List<Map<String,Object>> maxTimeUserChangeInfos){
        // Sorting compares String.valueOf(changetime), so rows follow the text form of the value.
        // This is chronological only if that text sorts in time order.
        maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("changetime"))));
    }

}
