/*
 * Builds the member add, edit and delete requests that push local users to DiDi, then posts them
 * and keeps the local user mappings in step. Either getInnerData overload calls queryChangeInfo,
 * which picks a path from the sync type and timestamp. The full-list path (getAllUserInfos) or the
 * change-log path (getChangedUserMap) then turns each user row into a signed request object,
 * grouped under the keys "add", "edit" and "del". batPushProcess posts each group to its DiDi URL
 * and saves the returned mappings. It then passes the successful deletes to dealWaitDelData, which
 * removes their mapping rows.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiOrgAndUserInvokeUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 滴滴用户同步接口<br>
 */
public class DiDiTripUserInvoke extends AbstractUserInvoke<Set<JSONObject>> {

    private static Log logger = LogFactory.getLog(DiDiTripUserInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected Object getInnerData() {
        // The last people-sync timestamp for this supplier is read from er_biz_info and kept in
        // the inherited fields, so it is also the change time for the query below.
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp", new QFilter[]{new QFilter("number", "=", supplier())});
        lastSyncPeopleTamp = bizInfoObject.getString("lastsyncpeopletamp");
        // Page 1 with a page size of 1000000 makes this no-argument path fetch every change in one
        // call instead of paging.
        return queryChangeInfo(lastSyncPeopleTamp, 1, 1000000, null);
    }

    @Override
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        return queryChangeInfo(changeTime, pageIndex, pageSize, map);
    }

    private Map<String, JSONArray> queryChangeInfo(String changeTime, Integer pageIndex,
                                                   Integer pageSize, Map<String, Object> map) {

        // Must run first: when grant control applies, it rewrites "userList" in the caller's map,
        // and every later step reads that list.
        judgeGrant(map);

        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_org"));
        // Maps local org ids to DiDi department ids; it is passed down to budget-center resolution
        // for every user request built below.
        Map<Object, Object> dataOrgMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");

        //判断用户同步类型
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        //如果按员工同步
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            logger.info("coding");
            // Collects the requested users that already have a DiDi mapping (matched by user
            // number); only these go through the change-log path, which can produce edits and
            // deletes.
            List<Long> alreadyAddIds = Lists.newArrayListWithCapacity(16);
            QFilter tmpFilter = new QFilter("server", "=", supplier());
            tmpFilter.and(new QFilter("datatype", "=", "bos_user"));
            Map<Object, Object> dataUserMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(tmpFilter, "number",
                    "outdataid");
            // A null map is replaced here because "userList" is written into it below; the new map
            // is local and does not reach the caller.
            if (map == null) {
                map = new HashMap<>();
            }
            List<Long> userIds = Lists.newArrayListWithCapacity(16);
            //获取员工信息
            if (map.containsKey("userList")) {
                // With no "userList" the id list stays empty, so the "in" filter below matches no
                // users.
                userIds = (List<Long>) map.get("userList");
            }
            //员工信息
            DynamicObject[] load = BusinessDataServiceHelper.load(
                    "bos_user",
                    "number,id",
                    new QFilter[]{new QFilter("id", "in", userIds)});
            //空值校验
            if (load != null) {
                //数据处理
                Map<String, Object> numerAndIdMap = Arrays.stream(load).filter(user -> StringUtils.isNotEmpty(user.getString("number")))
                        .collect(Collectors.toMap(user -> user.getString("number"), user -> user.get("id")));

                Set<Map.Entry<String, Object>> entries = numerAndIdMap.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    String number = entry.getKey();
                    Object userId = entry.getValue();
                    // Users whose number has no mapping row are left out here; they are still sent
                    // as adds through the full-list call below.
                    if (!dataUserMappingMap.containsKey(number)) {
                        continue;
                    }
                    alreadyAddIds.add(Long.parseLong(userId.toString()));
                }
                //新增与删除处理
                Map<String, JSONArray> changedUserMap = Maps.newHashMapWithExpectedSize(16);
                if (CollectionUtils.isNotEmpty(alreadyAddIds)) {
                    // The user list is narrowed to the mapped users only for the change-log call.
                    // It must be put back before the full-list call, which needs the whole
                    // requested list.
                    map.put("userList", alreadyAddIds);
                    changedUserMap = getChangedUserMap(changeTime, pageIndex, pageSize, dataOrgMappingMap, map);
                    logger.info("changedusermap{}", changedUserMap);
                }


                // Restores the full requested list, so getAllUserInfos builds an add request for
                // every requested user, mapped or not.
                map.put("userList", userIds);
                Map<String, JSONArray> allUserInfos = getAllUserInfos(pageIndex, pageSize, dataOrgMappingMap,map);
                // The full-list adds are merged into the change adds only when both maps are
                // non-empty; when the change map has no "add" key, the full-list adds become its
                // adds. Otherwise one of the two maps is returned unmerged.
                if (changedUserMap != null && allUserInfos != null && !changedUserMap.isEmpty() && !allUserInfos.isEmpty()) {
                    logger.info("all coding");
                    if (changedUserMap.containsKey("add")) {
                        JSONArray changedAddUsers = changedUserMap.get("add");
                        JSONArray allAddUsers = allUserInfos.get("add");
                        if (null != allAddUsers) {
                            changedAddUsers.addAll(allAddUsers);
                        }
                    } else if (allUserInfos.get("add") != null) {
                        changedUserMap.put("add", allUserInfos.get("add"));
                    }
                }
                // When the change-log path found nothing, or no user was mapped, the full-list
                // result, which may itself be null, is returned in its place.
                if (changedUserMap == null || changedUserMap.isEmpty()) {
                    logger.info("all-1 coding");
                    return allUserInfos;

                }
                return changedUserMap;
            } else {
                //如果根据id 没有查到员工
                return getAllUserInfos(pageIndex, pageSize, dataOrgMappingMap,map);
            }
        }

        // Org-based sync always uses the change log. Other sync types fall through to a choice
        // made by the timestamp: the initial time means a full push, and anything else means a
        // change-log push.
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {

            //按照部门同步走差量同步接口
            return getChangedUserMap(changeTime, pageIndex, pageSize, dataOrgMappingMap, map);
        } else {
            //普通同步
            boolean isInitTime = TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime));
            //全量同步
            if (isInitTime) {
                return getAllUserInfos(pageIndex, pageSize, dataOrgMappingMap,map);
            } else {
                //增量同步
                return getChangedUserMap(changeTime, pageIndex, pageSize, dataOrgMappingMap, map);
            }
        }
    }

    /**
     * 判断待同步人员是否被授权
     *
     * @param map
     * @return void
     */
    private void judgeGrant(Map<String, Object> map) {
        // With no parameter map there is no "didi" flag and no user list, so the grant filter is
        // skipped.
        if (map == null) {
            return;
        }
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(supplier());
        if (CollectionUtils.isNotEmpty(servers)) {
            // The grant filter applies only when grant servers exist for this supplier and the
            // "didi" parameter is "1"; a missing key defaults to "0", which leaves the list
            // untouched.
            Object paramValue = map.getOrDefault("didi", "0");
            Set<Long> grantUserNos = null;
            if (paramValue != null && "1".equals(paramValue.toString())) {//表示授权
                //获取授权人员
                DynamicObjectCollection dynamicObjects = TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(supplier()));
                grantUserNos = dynamicObjects.stream()
                        .map(dynamicObject -> ErCommonUtils.getPk(dynamicObject.get("grantuser")))
                        .collect(Collectors.toSet());
                if (map.containsKey("userList")) {
                    List<Long> userList = (List<Long>) map.get("userList");
                    // Keeps only the granted users that were also requested. For example, granted
                    // {1,2,3} and requested [2,4] leave [2]. Without a requested list, every
                    // granted user is synced.
                    grantUserNos.retainAll(userList);
                }
                // The set becomes a new list, so the user order is that of the set, not of the
                // original request.
                map.put("userList", new ArrayList<>(grantUserNos));
            }

        }
    }

    private Map<String, JSONArray> getAllUserInfos(Integer pageIndex, Integer pageSize, Map<Object, Object> dataOrgMappingMap,
                                                   Map<String, Object> map) {

        List<Map<String, Object>> userObjAlls = UserHelper.getAllUserChangeInfos(pageIndex,
                pageSize, map);
        // Rows of change type "4" are dropped, so a full push never builds an add request for
        // them.
        userObjAlls = userObjAlls.stream().filter(m -> !"4".equals(m.get("type"))).collect(Collectors.toList());
        if (userObjAlls == null || userObjAlls.size() < 1) {
            tripSyncLogParam.setMessage("商旅集成,全量更新,人员为空,请检查人员信息!");
            return null;
        }
        Map<String, JSONArray> postUserMap = new HashMap<>();
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String signKey = supplierMap.get("reservedfield1");
        //获取滴滴token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }
        JSONArray addUserList = new JSONArray();
        // Every remaining row becomes an add request, so the "add" key is present whenever this
        // method returns a map, even if DiDi already has some of these users.
        for (Map userObjAll : userObjAlls) {
            buildAddUserList(userObjAll.get("id"),
                    userObjAll.get("phone"),
                    userObjAll.get("name"),
                    userObjAll.get("number"),
                    userObjAll.get("dptId"),
                    client_id, company_id, access_token, signKey, dataOrgMappingMap, addUserList);
        }
        postUserMap.put("add", addUserList);
        return postUserMap;
    }

    private void buildAddUserList(Object userId, Object phone, Object name, Object number, Object dptId, String client_id, String company_id, String access_token, String signKey,
                                  Map<Object, Object> dataMappingMap, JSONArray addUserList) {
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        // The timestamp is Unix seconds, for example 1700000000123 ms becomes "1700000000", and it
        // is part of the signed fields.
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        JSONObject userDataJsonObject = new JSONObject();
        userDataJsonObject.put("phone", phone);
        userDataJsonObject.put("realname", name);
        userDataJsonObject.put("employee_number", number);
        // is_remark is fixed at 2 on both the add and edit payloads.
        userDataJsonObject.put("is_remark", 2);
        Object externalDptId = dataMappingMap.get(dptId);
        logger.info("商旅集成,人员同步：dptId：", dptId);
        logger.info("商旅集成,externalDptId：", externalDptId);
        // The budget center is looked up per user and may load that user from the database, so
        // building a large batch costs one query per user under rule 1.
        setBudgetCenterId(dataMappingMap, dptId, userDataJsonObject, userId);
        userDataJsonObject.put("use_company_money", getUseCompanyMoney());
        // The user payload goes into the signed map as a JSON string under "data". The signature
        // therefore covers the exact serialized text that is sent.
        signMap.put("data", userDataJsonObject.toString());
        String addUserSign = DiDiServiceUtil.genSign(signMap, signKey);
        // The request object is copied from the signed fields, and "sign" is added after the
        // signature is computed, so the signature never covers itself.
        JSONObject addUserObj = new JSONObject(signMap);
        addUserObj.put("sign", addUserSign);
        addUserList.add(addUserObj);
    }

    /**
     * 设置差旅预算中心
     *
     * @param dataOrgMappingMap
     * @param dptId
     * @param userDataJsonObject
     * @param userId
     * @return void
     */
    private void setBudgetCenterId(Map<Object, Object> dataOrgMappingMap, Object dptId, JSONObject userDataJsonObject, Object userId) {
        // With no org mappings, the budget_center_id key is not written at all, rather than
        // written as null.
        if (dataOrgMappingMap.isEmpty()) {
            return;
        }
        //获取差旅预算中心规则
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);
        Object budgetCenterId = null;
        switch (paramValue) {
            case 0:
            case 2:
                budgetCenterId = dataOrgMappingMap.get(dptId);
                break;
            case 1:
                // Only the user's job rows are loaded, to find the non-part-time department.
                DynamicObject userInfo = BusinessDataServiceHelper.loadSingle("bos_user", "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                        new QFilter[]{new QFilter("id", "=", Long.parseLong(userId.toString()))});

                if (userInfo == null) {
                    break;
                }
                DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
                int size = entryEntity.size();
                for (int i = 0; i < size; i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    boolean ispartjob = dynamicObject.getBoolean("ispartjob");
                    // Part-time rows are skipped. When several full-time rows exist, each one
                    // overwrites the result, so the last one in the collection wins.
                    if (ispartjob) {
                        continue;
                    }
                    Long id = ErCommonUtils.getPk(dynamicObject.get("dpt"));
                    Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                    // The company id, not the department id, is the key here, so a company without
                    // its own org mapping gives a null budget center.
                    budgetCenterId = dataOrgMappingMap.get(companyId);
                }
                break;
            case 3:
                // dptId must be a numeric value here. A null department would fail at toString().
                Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.parseLong(dptId.toString()));
                budgetCenterId = dataOrgMappingMap.get(accountOrgId);
                break;
            default:
                break;
        }
        // A key whose rule found no mapping still gets the key written, with a null value.
        userDataJsonObject.put("budget_center_id", budgetCenterId);
    }

    /**
     * 方法描述：获取是否使用公司的钱
     *
     * @return
     */
    private Integer getUseCompanyMoney() {
        // 1 or 0 in the payload, driven by the boolean config key dtrip_use_company_money.
        return TripSyncConfigUtil.getBoolean("dtrip_use_company_money") ? 1 : 0;
    }

    private void buildEditUserList(Object userId, Object phone, Object name, Object number, Object dptId, String client_id, String company_id, String access_token,
                                   String signKey, Map<Object, Object> dataOrgMappingMap, Map<Object, Object> dataUserMappingMap, JSONArray editUserList) {
        // An edit needs the DiDi member id found by user number. Users with no mapping produce no
        // edit request and are silently skipped.
        Object externalNumber = dataUserMappingMap.get(number);
        if (dataUserMappingMap == null || dataUserMappingMap.size() <= 0 || externalNumber == null) {
            return;
        }
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // member_id names the existing DiDi member to update, and it is part of the signed fields.
        signMap.put("member_id", dataUserMappingMap.get(number));

        JSONObject userDataJsonObject = new JSONObject();
        userDataJsonObject.put("phone", phone);
        userDataJsonObject.put("is_remark", 2);
        userDataJsonObject.put("realname", name);
        userDataJsonObject.put("employee_number", number);
        Object externalDptId = dataOrgMappingMap.get(dptId);
        logger.info("商旅集成,人员同步：dptId：", dptId);
        logger.info("商旅集成,externalDptId：", externalDptId);
        setBudgetCenterId(dataOrgMappingMap, dptId, userDataJsonObject, userId);
        userDataJsonObject.put("use_company_money", getUseCompanyMoney());
        signMap.put("data", userDataJsonObject.toString());
        String editUserSign = DiDiServiceUtil.genSign(signMap, signKey);
        JSONObject editUserObj = new JSONObject(signMap);
        editUserObj.put("sign", editUserSign);
        editUserList.add(editUserObj);
    }

    private void buildDelUserList(String client_id, String company_id, String access_token, String signKey, String userIdDelGroup, JSONArray delUserList) {

        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // member_id may hold several DiDi ids joined by "_", for example "101_102", so one request
        // deletes a whole group.
        signMap.put("member_id", userIdDelGroup);
        String delUserSign = DiDiServiceUtil.genSign(signMap, signKey);
        JSONObject delUserObj = new JSONObject(signMap);
        delUserObj.put("sign", delUserSign);
        delUserList.add(delUserObj);
    }

    private Map<String, JSONArray> getChangedUserMap(String changeTime, Integer pageIndex, Integer pageSize, Map<Object, Object> dataOrgMappingMap, Map<String, Object> map) {
        // The change log is read from this date on, limited to the given page and to any user list
        // in map.
        Date changeDate = TripCommonUtil.convertToDate(changeTime);
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserChangeInfosByTime(pageIndex, pageSize,
                changeDate, map);
        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            tripSyncLogParam.setMessage("商旅集成,差量更新,差量人员为空!");
            return null;
        }
        Map<String, JSONArray> postUserMap = new HashMap<>();
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        String signKey = supplierMap.get("reservedfield1");
        //获取滴滴token
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if (access_token == null) {
            tripSyncLogParam.setMessage("商旅集成,获取滴滴token为空,请检查配置!");
            tripSyncLogParam.setStatus("B");
            return null;
        }

        QFilter uFilter = new QFilter("server", "=", supplier());
        uFilter.and(new QFilter("datatype", "=", "bos_user"));
        Map<Object, Object> dataUserMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "number", "outdataid");

        //新增：有number且type为1或5，且尚未映射的人员
        JSONArray addUserList = new JSONArray();
        // Adds use the raw change rows, not the latest-per-user rows below. A user of type 1 or 5
        // counts only when no DiDi mapping exists yet, so an already-synced user is never
        // re-added.
        List<Map<String, Object>> tmpUserChangeInfo = userChangeInfos.stream().filter(userChangeObjMap -> userChangeObjMap.get("number") != null
                && ("1".equals(userChangeObjMap.get("type")) || "5".equals(userChangeObjMap.get("type")))
                && !dataUserMappingMap.containsKey(userChangeObjMap.get("number"))).
                collect(Collectors.toList());
        tmpUserChangeInfo.forEach(userChangeObjMap -> buildAddUserList(userChangeObjMap.get("id"), userChangeObjMap.get("phone"), userChangeObjMap.get("name"),
                userChangeObjMap.get("number"), userChangeObjMap.get("dptId"),
                client_id, company_id, access_token, signKey, dataOrgMappingMap, addUserList));
        if (CollectionUtils.isNotEmpty(addUserList)) {
            postUserMap.put("add", addUserList);
        }

        //按照time和id 排序
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // Groups rows by user id and keeps each user's row with the latest changetime, so edits
        // and deletes act only on a user's final state. For example, type 2 at 10:00 and type 3 at
        // 11:00 give a delete only. Rows with a null changetime are ignored.
        userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
            maxTimeUserChangeInfos.add(valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing(v -> (Comparable<Object>) v.get("changetime"))).get());
        });
        // After the reduction the rows are ordered by the text form of changetime, ascending, so
        // requests are built oldest change first.
        sortList(maxTimeUserChangeInfos);

        //编辑 有number有type = 2 sync
        JSONArray editUserList = new JSONArray();
        // Only latest rows of type 2 that have a number become edits, and buildEditUserList
        // further drops users that are not mapped.
        maxTimeUserChangeInfos.stream().filter(userChangeObjMap -> userChangeObjMap.get("number") != null && "2".equals(userChangeObjMap.get("type"))).
                collect(Collectors.toList()).forEach(userChangeObjMap -> buildEditUserList(userChangeObjMap.get("id"), userChangeObjMap.get("phone"), userChangeObjMap.get("name"),
                userChangeObjMap.get("number"), userChangeObjMap.get("dptId"), client_id, company_id, access_token,
                signKey, dataOrgMappingMap, dataUserMappingMap, editUserList));
        if (CollectionUtils.isNotEmpty(editUserList)) {
            postUserMap.put("edit", editUserList);
        }
        //商旅用户授权--滴滴
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(supplier());
        // When grant servers exist and the "didi" flag is absent or "0" (a null map counts as 0),
        // the adds and edits built above are discarded. Deletes are built after this step and are
        // still sent.
        if (CollectionUtils.isNotEmpty(servers)) {
            Object paramValue = map == null ? 0 : map.getOrDefault("didi", "0");
            if (paramValue == null || "0".equals(paramValue.toString())) {
                postUserMap.clear();
            }
        }

        //删除：有number且type为3或4
        List<Map<String, Object>> delUserChangeInfos = new ArrayList<>();
        JSONArray delUserList = new JSONArray();
        // A user whose latest change is type 3 or 4 is deleted, taken from the latest-per-user
        // rows.
        delUserChangeInfos = maxTimeUserChangeInfos.stream().
                filter(userChangeDO -> userChangeDO.get("number") != null && ("3".equals(userChangeDO.get("type")) || "4".equals(userChangeDO.get("type")))).
                collect(Collectors.toList());
        //划分分组
        if (delUserChangeInfos.size() > 0) {
            // Splits deletes into groups of at most 100. For example, 250 rows give 250/100+1 = 3
            // groups of 100, 100 and 50. Exactly 200 rows give 3 groups, with the last left empty.
            int size = delUserChangeInfos.size() / 100 + 1;
            Map<Integer, List> userMapGroup = new HashMap<>(size);
            for (int i = 0; i < size; i++) {
                userMapGroup.put(i, new ArrayList(100));
            }
            for (int i = 0; i < delUserChangeInfos.size(); i++) {
                int index = i / 100;
                Object number = delUserChangeInfos.get(i).get("number");
                // Row i goes to group i/100, so row 150 lands in group 1.
                userMapGroup.get(index).add(number);
            }
            //处理封装
            for (int i = 0; i < userMapGroup.size(); i++) {
                List userMapGroupList = userMapGroup.get(i);
                StringBuilder userIdSb = new StringBuilder();
                for (int j = 0; j < userMapGroupList.size(); j++) {
                    String innerNumber = (String) userMapGroupList.get(j);
                    // Mapping values are cast to Long. Numbers with no mapping, or mapped to 0,
                    // are left out of the member id string.
                    Long outerUserId = (Long) dataUserMappingMap.get(innerNumber);
                    if (outerUserId != null && outerUserId != 0L) {
                        // The first id is written bare, and each later id is prefixed with "_",
                        // giving "101_102_103".
                        if ("".equals(userIdSb.toString())) {
                            userIdSb = userIdSb.append(outerUserId);
                        } else {
                            userIdSb = userIdSb.append("_").append(outerUserId);
                        }
                    }
                }
                if (StringUtils.isNotEmpty(userIdSb.toString())) {
                    // A group with no mapped ids, such as the empty last group above, produces no
                    // delete request.
                    buildDelUserList(client_id, company_id, access_token, signKey, userIdSb.toString(), delUserList);
                }
            }
            if (CollectionUtils.isNotEmpty(delUserList)) {
                postUserMap.put("del", delUserList);
            }
        }
        return postUserMap;
    }

    @Override
    protected Object convert(Object info) {
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        Map<String, JSONArray> postUserJSONArrayMap = (Map<String, JSONArray>) data;
        // Nothing to post. "300" is reported only when an earlier step set status "B" (a missing
        // token); otherwise the run counts as a success with nothing to do.
        if (postUserJSONArrayMap == null || postUserJSONArrayMap.size() <= 0) {
            String code = "200";
            if (tripSyncLogParam.getStatus().equals("B")) {
                code = "300";
            }
            tripSyncLogParam.setMessage("商旅集成,差量更新,差量人员为空!");
            return code;
        }

        // A shared flag passed to every post. The final code is "200" only if it still holds true
        // after all groups are posted.
        AtomicReference<Boolean> successflag = new AtomicReference<>(true);
        // The map has each key only once, so at most one delete array is collected here.
        List<JSONArray> waitDelData = Lists.newArrayListWithCapacity(1);
        postUserJSONArrayMap.forEach((syncKey, postUserJSONArray) -> {
            String url = "";
            {
                // Each key maps to its own DiDi endpoint from ExternalConstants. Any other key
                // leaves the URL blank, and that group is not posted.
                switch (syncKey) {
                    case "add":
                        url = ExternalConstants.DIDIURLMAP.get("memberSingleKey");
                        break;
                    case "edit":
                        url = ExternalConstants.DIDIURLMAP.get("memberEditKey");
                        break;
                    case "del":
                        url = ExternalConstants.DIDIURLMAP.get("memberDelKey");
                        break;
                    default:
                        break;
                }
            }
            // The signing key is read again for each group and passed to the post call together
            // with the inherited log parameters.
            if (StringUtils.isNotBlank(url)) {
                Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
                String signKey = supplierMap.get("reservedfield1");
                RefObject<List<TripSyncLogParam>> refObject = new RefObject<>(new ArrayList<>(10));
                List<TripSyncDataMappingModel> dataMappingList = DiDiOrgAndUserInvokeUtil.postChangeData(successflag,
                        syncKey, "bos_user", postUserJSONArray,
                        url, supplier(),
                        tripSyncLogParam,
                        tripSyncLogParamList, signKey, refObject);

                // Mappings are saved for every key. Only the delete posts that succeeded are
                // queued, so that their local mappings can be purged after the loop.
                TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
                // Only log entries with status "A" contribute their request data, so a failed
                // delete keeps its local mapping.
                if (StringUtils.equals(syncKey, "del")) {
                    JSONArray deletedUsers = new JSONArray();
                    refObject.getValue().stream().filter(e -> "A".equals(e.getStatus())).forEach(e -> deletedUsers.add(e.getRequestdata()));
                    waitDelData.add(deletedUsers);
                }
                // Every per-request log entry, whatever its status, is handed to the inherited log
                // list.
                refObject.getValue().stream().forEach(e -> addTripSyncLogParam(e));
            }
        });
        // Runs after all groups are posted, because the successful deletes are known only once the
        // "del" post has returned.
        dealWaitDelData(waitDelData);
        String code = "300";
        if (successflag.get()) {
            code = "200";
        }
        return code;
    }

    @Override
    protected boolean syncUserByPage() {
        return true;
    }

    private void sortList(List<Map<String, Object>> maxTimeUserChangeInfos) {
        // Compares changetime as text, for example "2" sorts after "10". The order follows time
        // only when every value has the same fixed-width format.
        maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("changetime"))));
    }

    private void dealWaitDelData(List<JSONArray> waitDelData) {
        if (CollectionUtils.isEmpty(waitDelData)) {
            return;
        }
        // Only the first array is read. batPushProcess adds at most one, for the single "del" key.
        JSONArray delJsonArray = waitDelData.get(0);
        List<String> outIdLists = Lists.newArrayListWithCapacity(16);
        for (Object o : delJsonArray) {
            JSONObject jsonObject = (JSONObject) o;
            String member_id = jsonObject.getString("member_id");
            if (StringUtils.isEmpty(member_id)) {
                continue;
            }
            // Splits a grouped member_id such as "101_102" back into single DiDi ids.
            String[] outIDs = member_id.split("_");
            outIdLists.addAll(Arrays.stream(outIDs).collect(Collectors.toList()));
        }
        logger.info("外部数据ID", outIdLists.size());
        QFilter tmpFilter = new QFilter("server", "=", supplier());
        tmpFilter.and(new QFilter("datatype", "=", "bos_user"));
        List<Object> numbers = Lists.newArrayListWithCapacity(16);
        Map<Object, Object> dataUserMappingMap = TripSyncDataMappingUtil.getDataMappingMapByFilter(tmpFilter, "outdataid",
                "number");

        for (String outId : outIdLists) {
            // Each id is parsed to long so it matches the Long keys of the reversed mapping, which
            // goes from DiDi id to local number. A non-numeric id would throw here.
            long outIdLong = Long.parseLong(outId);
            if (!dataUserMappingMap.containsKey(outIdLong)) {
                continue;
            }
            Object number = dataUserMappingMap.get(outIdLong);
            if (number == null || StringUtils.isEmpty(number.toString())) {
                continue;
            }
            numbers.add(number);
        }

        if (CollectionUtils.isEmpty(numbers)) {
            return;
        }
        Iterator<Object> iterator = numbers.iterator();
        // One parameter row per local number, paired with this supplier, for the batch delete
        // below.
        List<Object[]> paramList = Lists.newArrayListWithCapacity(16);
        while (iterator.hasNext()) {
            Object number = iterator.next();
            Object[] objects = new Object[2];
            objects[0] = number;
            objects[1] = supplier();
            paramList.add(objects);
        }
        // After the delete requests are posted successfully, the local user mappings for those
        // numbers on this supplier are removed.
        DB.executeBatch(
                DBRoute.of("er"), "delete from t_er_tripsync_datamapping where fnumber = ? and fserver= ? ",
                paramList);
    }
}
