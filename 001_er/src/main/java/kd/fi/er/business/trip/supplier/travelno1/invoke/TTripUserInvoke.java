/*
 * Synchronises platform users to the external travel supplier. It reads either all users or those
 * changed since a given change time, keeps the latest record per user id, reshapes each record
 * into the supplier's staff JSON and posts the batches to supplier endpoints. Data flows from
 * getInnerData through queryChangeInfo or queryChangeInfoNew, which choose among getAllUserInfos,
 * getChangedUserMap and getChangedUserMapNew. These call buildNewMap or buildNewMapNew, which
 * attach department and organisation base data through setBaseDataInfo or setBaseDataInfoNew. Both
 * query methods pass their result through judgeGrantUser, which drops users who have no grant
 * record for the supplier. convert passes the map on unchanged to batPushProcess, which picks an
 * endpoint per map key and records results in the inherited log fields.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.dao.UserDao;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.AbstractUserInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.SyncUserTypeEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅一号商旅人员同步,调用商旅api
 *
 */
public class TTripUserInvoke extends AbstractUserInvoke {

    private static Log logger = LogFactory.getLog(TTripUserInvoke.class);

    /**
     * The enum name returned here is the single key this class uses for the er_biz_info row, the
     * supplier service settings, the grant lookup and the sync log entries.
     */
    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * Unpaged entry point. It loads the er_biz_info row whose number equals the supplier name and
     * keeps both the row and its lastsyncpeopletamp value in inherited fields. It then asks for
     * page 1 with size 1000000 and a null parameter map, so the whole change set comes back as one
     * page.
     */
    @Override
    protected Object getInnerData() {
        bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", "lastsyncpeopletamp",
                new QFilter[]{
                        new QFilter("number", "=", supplier())});
        lastSyncPeopleTamp = bizInfoObject.getString("lastsyncpeopletamp");
        return queryChangeInfo(lastSyncPeopleTamp, 1, 1000000, null);
    }

    @Override
    protected Object getInnerData(String changeTime, Integer pageIndex, Integer pageSize, Map map) {
        // Paged entry point. Unlike the unpaged path, it goes through queryChangeInfoNew, which
        // can route to the modifytime-based query.
        return queryChangeInfoNew(changeTime, pageIndex, pageSize, map);
    }

    /**
     * Chooses how to collect users from the sync type that UserHelper derives from the map. Sync
     * by user exports everything, and sync by org exports only changes. For any other type, the
     * code exports everything when changeTime counts as the initial time and only changes
     * otherwise. The initial empty map is replaced on every branch, and the chosen result is then
     * filtered by judgeGrantUser.
     */
    private Map<String, JSONArray> queryChangeInfo(String changeTime, Integer pageIndex, Integer pageSize,
                                                          Map<String, Object> map) {
        Map<String, JSONArray> returnMap = Maps.newHashMapWithExpectedSize(16);
        SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            returnMap = getAllUserInfos(pageIndex, pageSize, map);
        } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
            returnMap = getChangedUserMap(changeTime, pageIndex, pageSize, map);
        } else {
            // With no explicit mode, the first run (initial timestamp) falls back to a full
            // export, so the supplier receives every user once before incremental runs begin.
            if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))) {
                returnMap = getAllUserInfos(pageIndex, pageSize, map);
            } else {
                returnMap = getChangedUserMap(changeTime, pageIndex, pageSize, map);
            }
        }
        // judgeGrantUser edits the map in place and also accepts null, which getChangedUserMap
        // returns when there are no changes.
        this.judgeGrantUser(returnMap);
        return returnMap;
    }

    /**
     * Same three-way choice as queryChangeInfo, but only when a map is given and its deleteflag
     * entry is absent or null. Any non-null deleteflag value, even false, or a null map routes to
     * getChangedUserMapNew, which merges rows by modifytime and takes the status from delete,
     * enable and forbidden flags instead of from a change type.
     */
    private Map<String, JSONArray> queryChangeInfoNew(String changeTime, Integer pageIndex, Integer pageSize,
                                                   Map<String, Object> map) {
        Map<String, JSONArray> returnMap = Maps.newHashMapWithExpectedSize(16);
        if(map!=null && null==map.get("deleteflag")){
            SyncUserTypeEnum userTypeEnum = UserHelper.getSyncType(map);
            if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
                returnMap = getAllUserInfos(pageIndex, pageSize, map);
            } else if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_ORG) {
                returnMap = getChangedUserMap(changeTime, pageIndex, pageSize, map);
            } else {
                if (TripCommonUtil.isInitTime(TripCommonUtil.convertToDate(changeTime))) {
                    returnMap = getAllUserInfos(pageIndex, pageSize, map);
                } else {
                    returnMap = getChangedUserMap(changeTime, pageIndex, pageSize, map);
                }
            }
        }else{
            // A null map is replaced by an empty one, so getChangedUserMapNew and the UserHelper
            // query it calls always receive a map.
            if(map==null){
                map = new HashMap<>();
            }
            returnMap = getChangedUserMapNew(changeTime, pageIndex, pageSize, map);
        }
        this.judgeGrantUser(returnMap);
        return returnMap;
    }

    /**
     * Builds the full-export payload. Supplier settings give companyId from orationid and systemID
     * from reservedfield5. Reimbursement levels are fetched once for the whole id set. Rows are
     * merged to the latest changetime per id; for example, two rows for id 7 stamped 10:00 and
     * 10:05 leave only the 10:05 row. The merged rows are sorted and turned into staff entries
     * under the single key staffUniversalHandle.
     */
    private Map<String, JSONArray> getAllUserInfos(Integer pageIndex, Integer pageSize,
                                                     Map<String, Object> map) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String companyId = supplierMap.get("orationid");
        String companyName = supplierMap.get("reservedfield1");
        String systemID = supplierMap.get("reservedfield5");
        List<Map<String, Object>> dosAlls =
                UserHelper.getAllUserChangeInfos(pageIndex, pageSize, map);
        // 获取用户ID, 查询其报销标准
        Map<Long, String> reimburseLevelMap =
                UserDao.getReimburseLevel(dosAlls.stream()
                        .map(e -> Long.parseLong(e.get("id").toString())).collect(Collectors.toSet()));
        // 最终返回的数据
        Map<String, JSONArray> dataMap = new HashMap<>();
        // 新建的人员
        JSONArray newList = new JSONArray();
        //存放合并之后的员工数据
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // 一个用户有可能有多个变更信息(运行期间可能产生变更),需要按照变更时间排序再处理, 取对应的最新的处理
        dosAlls.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach(
                (key, valueList) -> maxTimeUserChangeInfos.add((Map<String, Object>) valueList.stream()
                        .filter(v -> v.get("changetime") != null)
                        .max(Comparator.comparing(v -> (Comparable) v.get("changetime"))).get()));
        // 按照变更时间排序
        sortList(maxTimeUserChangeInfos);
        // Rows without an employee number or a department id are skipped here. Gender is reduced
        // to two values: blank or "2" becomes "0", and any other value becomes "1". For example,
        // "1" gives "1", null gives "0" and "3" gives "1".
        maxTimeUserChangeInfos.stream().filter(userDo -> userDo.get("number") != null && userDo.get("dptId") != null)
                .forEach(userDo -> buildNewMap(newList,
                        userDo.get("number"),
                        userDo.get("name"),
                        userDo.get("phone"),
                        userDo.get("email"),
                        userDo.get("dptId"),
                        userDo.get("dpt"),
                        companyId,
                        companyName,
                        systemID,
                        reimburseLevelMap.get(Long.valueOf(String.valueOf(userDo.get("id")))),
                        StringUtils.isBlank((String) userDo.get("gender")) ? "0"
                                : ("2".equals(userDo.get("gender")) ? "0" : "1"),
                        (String) userDo.get("type"), (String) userDo.get("country")));

        // batPushProcess maps this key to the staffUniversalHandle endpoint. This is the only key
        // that the builders in this class produce.
        dataMap.put("staffUniversalHandle", newList);
        return dataMap;
    }
    /**
     * Incremental payload built from the newer query. It works like getChangedUserMap, but merges
     * and orders rows by the string form of modifytime. Reimbursement levels and base data are
     * derived in bulk from all raw rows rather than through per-user database loads. Both lookup
     * maps are keyed by user id, so repeated rows for one user collapse to one entry.
     */
    private Map<String, JSONArray> getChangedUserMapNew (String changeTime, Integer pageIndex, Integer pageSize,
                                                      Map<String, Object> paramMap) {
        // 查询等待同步的模型
        List<Map<String, Object>> userChangeInfos =
                UserHelper.getUserInfosByTimeNew(pageIndex, pageSize, DateUtils.parseDate(changeTime), paramMap);
        // No rows yields null rather than an empty map. judgeGrantUser then returns early, and
        // batPushProcess takes its empty branch and returns "200".
        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            return null;
        }

        // 供应商配置信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String companyId = supplierMap.get("orationid");
        String companyName = supplierMap.get("reservedfield1");
        String systemID = supplierMap.get("reservedfield5");
        Map<String, JSONArray> dataMap = new HashMap<>();

        // 新建的人员
        JSONArray newList = new JSONArray();
        //存放合并之后的员工数据
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // 一个用户有可能有多个变更信息(运行期间可能产生变更),需要按照变更时间排序再处理, 取对应的最新的处理
        userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach(
                (key, valueList) -> maxTimeUserChangeInfos.add((Map<String, Object>) valueList.stream()
                        .filter(v -> v.get("modifytime") != null)
                        .max(Comparator.comparing(v -> (Comparable) v.get("modifytime"))).get()));

        // 按照变更时间排序
        maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("modifytime"))));

        // 获取用户ID, 查询其报销标准
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevelNew(userChangeInfos);
        // 用户的成本中心及组织信息
        Map<Long, Map<String, Object>>  userDDeptMap = this.setBaseDataInfoNew(userChangeInfos);
        // Only the employee number is required here; rows without a department id are still sent,
        // with a null outDeptNO.
        maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null).collect(Collectors.toList())
                .forEach(userChangeDO -> buildNewMapNew(newList, companyId, systemID,
                        reimburseLevelMap, userChangeDO,userDDeptMap));
        dataMap.put("staffUniversalHandle", newList);
        return dataMap;
    }
    /**
     * Builds one staff entry from a merged row. Gender is kept as stored except that blank or "2"
     * become "0", so "1" stays "1". The employee status starts as active ("1") and is set to "0"
     * when the row is flagged deleted, disabled or forbidden.
     */
    private void buildNewMapNew(JSONArray newList, String companyId, String systemID,
                                Map<Long, String> reimburseLevelMap, Map<String, Object> userChangeDO, Map<Long, Map<String, Object>> userDDeptMap) {

        Object number = userChangeDO.get("number");
        Object name = userChangeDO.get("name");
        Object phone = userChangeDO.get("phone");
        Object dptId = userChangeDO.get("dptId");
        Object dptname = userChangeDO.get("dptName");
        Object dptNumber = userChangeDO.get("dptNumber");
        // getOrDefault with "" makes an absent gender blank, which the check below turns into "0".
        String userGender = userChangeDO.getOrDefault("gender", "").toString();
        String country = (String) userChangeDO.get("country");


        // 性别
        if (StringUtils.isBlank(userGender) || ("2".equals(userGender))) {
            userGender = "0";
        }
        // 生成员工信息
        JSONObject newObj = new JSONObject();
        {
            JSONObject createUserStaffInfo = new JSONObject();
            {
                createUserStaffInfo.put("outCompanyID", companyId);
                createUserStaffInfo.put("empID", number);
                createUserStaffInfo.put("name", name);
                createUserStaffInfo.put("phone", phone);
                createUserStaffInfo.put("gender", userGender);
                createUserStaffInfo.put("empStatus", "1");
                // Deletion is tested first, so a row that is both deleted and disabled is logged
                // as a deletion only.
                if (userChangeDO.get("deleteflag") != null && (boolean) userChangeDO.get("deleteflag")) {
                    createUserStaffInfo.put("empStatus", "0");
                    logger.info("差旅一号，商旅集成，人员删除：{}:{}", userChangeDO.get("number"), userChangeDO.get("deleteflag"));
                } else if ((null != userChangeDO.get("enable") && "0".equals(userChangeDO.get("enable").toString()))
                        || (null != userChangeDO.get("isforbidden") && "true".equals(userChangeDO.get("isforbidden").toString()))) {
                    logger.info("差旅一号，商旅集成，人员禁用：{}:{},{}", userChangeDO.get("number"), userChangeDO.get("enable"), userChangeDO.get("isforbidden"));
                    createUserStaffInfo.put("empStatus", "0");
                }
                createUserStaffInfo.put("nationality", country);
                // 所在部门
                JSONArray deptInfoArray = new JSONArray();
                JSONObject deptInfoList = new JSONObject();
                {
                    // The department id, not its number, is sent as outDeptNO.
                    deptInfoList.put("outDeptNO", dptId);
                    deptInfoList.put("deptName", dptname);
                }
                deptInfoArray.add(deptInfoList);
                JSONObject loginVoucherInfo = new JSONObject();
                {
                    // The login voucher pairs the employee number with the systemID read from
                    // reservedfield5.
                    loginVoucherInfo.put("empID", number);
                    loginVoucherInfo.put("systemID", systemID);
                }
                newObj.put("loginVoucherInfo", loginVoucherInfo);
                newObj.put("staffInfoTo", createUserStaffInfo);
                newObj.put("deptInfoList", deptInfoArray);
                // 报销标准
                newObj.put("positionName", reimburseLevelMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))));
                // 基础资料
                JSONObject baseDataInfo = new JSONObject();
                JSONArray baseDataInfoDetail = new JSONArray();
                // Takes this user's cost-centre and organisation detail from the map that
                // setBaseDataInfoNew built, keyed the same way as the reimbursement level.
                baseDataInfoDetail.add(userDDeptMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))));
                baseDataInfo.put("baseDataList", baseDataInfoDetail);
                newObj.put("baseDataInfo", baseDataInfo);
            }
        }
        newList.add(newObj);
    }
    /**
     * Incremental payload built from the change-log query. It reads changes since changeTime,
     * looks up reimbursement levels and genders once for the distinct ids, merges rows to the
     * latest changetime per id and builds entries through buildNewMap. In buildNewMap the status
     * comes from each row's type.
     */
    private Map<String, JSONArray> getChangedUserMap(String changeTime, Integer pageIndex, Integer pageSize,
                                                          Map<String, Object> paramMap) {
        // 查询等待同步的模型
        List<Map<String, Object>> userChangeInfos =
                UserHelper.getUserChangeInfosByTime(pageIndex, pageSize, DateUtils.parseDate(changeTime), paramMap);
        if (userChangeInfos == null || userChangeInfos.size() < 1) {
            return null;
        }
        // The set removes repeated ids, so each user is looked up only once in the level and
        // gender queries.
        Set<Long> userIDSet = new HashSet<>(userChangeInfos.size());
        for (int i = 0; i < userChangeInfos.size(); i++) {
            Map<String, Object> map = userChangeInfos.get(i);
            userIDSet.add(Long.valueOf(map.get("id").toString()));
        }
        // 获取用户ID, 查询其报销标准
        Map<Long, String> reimburseLevelMap = UserDao.getReimburseLevel(userIDSet);
        // Gender comes from the user master data rather than from the change row. Users not found
        // there get a null gender.
        Map<Long, String> userGenderMap = getUserGender(userIDSet);

        // 供应商配置信息
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        String companyId = supplierMap.get("orationid");
        String companyName = supplierMap.get("reservedfield1");
        String systemID = supplierMap.get("reservedfield5");
        Map<String, JSONArray> dataMap = new HashMap<>();

        // 新建的人员
        JSONArray newList = new JSONArray();

        //存放合并之后的员工数据
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        // 一个用户有可能有多个变更信息(运行期间可能产生变更),需要按照变更时间排序再处理, 取对应的最新的处理
        userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach(
                (key, valueList) -> maxTimeUserChangeInfos.add((Map<String, Object>) valueList.stream()
                        .filter(v -> v.get("changetime") != null)
                        .max(Comparator.comparing(v -> (Comparable) v.get("changetime"))).get()));

        // 按照changetime时间排序,保证最新的在后面,同步给上游的时候就保证了上游最终的状态是准确的
        sortList(maxTimeUserChangeInfos);
        // Unlike the full export, this path does not require a department id before building an
        // entry.
        maxTimeUserChangeInfos.stream().filter(userChangeDO -> userChangeDO.get("number") != null)
                .collect(Collectors.toList())
                .forEach(userChangeDO -> buildNewMap(newList, userChangeDO.get("number"),
                        userChangeDO.get("name"),
                        userChangeDO.get("phone"),
                        userChangeDO.get("email"),
                        userChangeDO.get("dptId"),
                        userChangeDO.get("dpt"),
                        companyId, companyName, systemID,
                        reimburseLevelMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))),
                        userGenderMap.get(Long.valueOf(String.valueOf(userChangeDO.get("id")))),
                        (String) userChangeDO.get("type"), (String) userChangeDO.get("country")));
        dataMap.put("staffUniversalHandle", newList);
        return dataMap;
    }

    /**
     * 将用户信息转化为差旅一号的格式
     */
    private void buildNewMap(JSONArray newList, Object number, Object name, Object phone, Object email,
                             Object dptId, Object dptname, String companyId, String companyName,
                             String systemID, String reimburseleveName, String userGender, String type,
                             String country) {

        // 生成员工信息
        JSONObject newObj = new JSONObject();
        {

            // Assembles one staff entry in the supplier format: staff info, a one-element
            // department list, a login voucher, the reimbursement level as positionName and base
            // data.
            JSONObject createUserStaffInfo = new JSONObject();
            {
                createUserStaffInfo.put("outCompanyID", companyId);
                createUserStaffInfo.put("empID", number);
                createUserStaffInfo.put("name", name);
                createUserStaffInfo.put("phone", phone);

                // The caller has already normalised gender, so it is written here unchanged.
                createUserStaffInfo.put("gender", userGender);
                // 员工状态
                if (Arrays.asList("1", "2", "5").contains(type)) {
                    createUserStaffInfo.put("empStatus", "1");
                } else if (Collections.singletonList("4").contains(type)) {
                    createUserStaffInfo.put("empStatus", "0");
                } else if ("3".equals(type)) {
                    createUserStaffInfo.put("empStatus", "2");
                }

                createUserStaffInfo.put("nationality", country);
                // 所在部门
                JSONArray deptInfoArray = new JSONArray();
                JSONObject deptInfoList = new JSONObject();
                {
                    deptInfoList.put("outDeptNO", dptId);
                    deptInfoList.put("deptName", dptname);

                }
                deptInfoArray.add(deptInfoList);
                JSONObject loginVoucherInfo = new JSONObject();
                {
                    loginVoucherInfo.put("empID", number);
                    loginVoucherInfo.put("systemID", systemID);
                }
                newObj.put("loginVoucherInfo", loginVoucherInfo);
                newObj.put("staffInfoTo", createUserStaffInfo);
                newObj.put("deptInfoList", deptInfoArray);
                // 报销标准
                newObj.put("positionName", reimburseleveName);
                // 基础资料
                setBaseDataInfo(newObj, dptId, number);
            }
        }

        newList.add(newObj);
    }

    /**
     * Builds a login-account modification entry keyed by employee number, with the phone as the
     * account and fixed loginAccountType and modifyType values.
     */
    private void buildUpdateMap(JSONArray updateList, Object number,
                                Object phone, String systemID) {
        JSONObject updateObj = new JSONObject();
        {
            updateObj.put("empID", number);
            updateObj.put("loginAccount", phone);
            updateObj.put("loginAccountType", 1);
            updateObj.put("modifyType", 0);
            updateObj.put("systemID", systemID);
        }
        updateList.add(updateObj);
    }

    @Override
    protected Object convert(Object info) {
        // The data is passed through unchanged, so batPushProcess receives the Map<String,
        // JSONArray> built by the query methods.
        return info;
    }

    @Override
    protected String batPushProcess(Object data) {
        // For each key, the matching endpoint URL is resolved and the array is posted through
        // TTripOrgAndUserInvokeUtil.postChangeData. All posts share one success flag and one
        // collector of log entries. Unknown keys are skipped. A null or empty map only sets a
        // message on the log and reports "200".
        Map<String, JSONArray> userJSONArrayMap = (Map<String, JSONArray>) data;
        String code;
        if (userJSONArrayMap != null && userJSONArrayMap.size() > 0) {
            // An AtomicReference is used because the lambda below cannot reassign a local
            // variable; postChangeData receives it and can set it.
            AtomicReference<Boolean> successflag = new AtomicReference<>(true);
            //返回码：失败 300,成功200
            RefObject<List<TripSyncLogParam>> refObject = new RefObject<>(new ArrayList<>(10));
            userJSONArrayMap.forEach((key, value) -> {
                String url = "";
                switch (key) {
                    case "staffUniversalHandle":
                        url = TripCommonUtil.getTravelNoOneApiUrl("staffUniversalHandle");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "new":
                        url = TripCommonUtil.getTravelNoOneApiUrl("adduserurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "updateuser":
                        url = TripCommonUtil.getTravelNoOneApiUrl("modifyuserurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "updatestaff":
                        url = TripCommonUtil.getTravelNoOneApiUrl("modifystaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "disable":
                        url = TripCommonUtil.getTravelNoOneApiUrl("disablestaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    case "enable":
                        url = TripCommonUtil.getTravelNoOneApiUrl("enableuserurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        // The enable key issues two posts with the same payload: first to the
                        // user-enable endpoint, then to the staff-enable endpoint.
                        url = TripCommonUtil.getTravelNoOneApiUrl("enablestaffurlkey");
                        TTripOrgAndUserInvokeUtil.postChangeData(successflag, "TTripSyncUser",
                                value, url, tripSyncLogParam, tripSyncLogParamList, refObject);
                        break;
                    default:
                        break;
                }
            });
            refObject.getValue().stream().forEach(e -> this.addTripSyncLogParam(e));
            // The method returns "300" when the shared flag ends false after all posts, and "200"
            // otherwise.
            code = "300";
            if (successflag.get()) {
                code = "200";
            }
            return code;
        }
        tripSyncLogParam.setMessage("商旅集成,人员更新,人员为空!");
        return "200";
    }

    /**
     * 获取用户性别
     */
    private Map<Long, String> getUserGender(Set<Long> userIDSet) {
        // Reads gender for the given ids from cached bos_user records and normalises them: blank
        // or "2" become "0", and other values are kept. For example, "1" stays "1". If nothing is
        // found, the map is empty, and callers then get null for every id.
        Map<Long, String> paraMap = new HashMap<>();

        QFilter filter = new QFilter("id", "in", userIDSet);
        QFilter[] qFilters = new QFilter[] {filter};

        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id, gender",qFilters);
        if (userMap.size() > 0) {
            Collection<DynamicObject> values = userMap.values();
            paraMap = new HashMap<>(userMap.size());
            for (DynamicObject user : values) {
                Long userId = (Long) user.get("id");
                String gender = user.getString("gender");
                if (StringUtils.isBlank(gender) || ("2".equals(gender))) {
                    gender = "0";
                }
                paraMap.put(userId, gender);
            }
        }
        return paraMap;
    }

    /**
     * 差旅一号进行分页同步处理
     */
    @Override
    protected boolean syncUserByPage() {
        // Constant true, with no condition for this supplier.
        return true;
    }

    private void sortList(List<Map<String, Object>> maxTimeUserChangeInfos) {
        // Sorts ascending by the string form of changetime, so later changes are built and sent
        // after earlier ones, as the caller's comment requires. A missing changetime compares as
        // the text "null".
        maxTimeUserChangeInfos.sort(Comparator.comparing(t -> String.valueOf(t.get("changetime"))));
    }

    /**
     * Builds cost-centre and registered-organisation detail for every raw row, using one bulk
     * organisation load. The syncreqbillsettleorg setting "1" selects each row's companyId; any
     * other value selects costCompanyId. The ttrip_issyncorg_num flag selects whether numbers or
     * ids are sent. The result is keyed by user id, with a missing id becoming -1. A later row for
     * the same id overwrites an earlier one.
     */
    private Map<Long, Map<String,Object>> setBaseDataInfoNew(List<Map<String, Object>> userChangeInfos) {
        // 获取返回信息
        Map<Long,Map<String,Object>> userDptMap = new HashMap<>(userChangeInfos.size());
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
        String param = tripInfoDynamic.get("syncreqbillsettleorg");
        Set<Long> pks = new HashSet<>(userChangeInfos.size());
        Set<Long> accountOrgIds = new HashSet<>(userChangeInfos.size());
        for(Map<String, Object> userChangeInfo : userChangeInfos){
            // A missing companyId or costCompanyId becomes -1, which still parses and simply
            // matches no organisation.
            Long companyId = Long.parseLong(null == userChangeInfo.get("companyId") ? "-1" : userChangeInfo.get("companyId").toString());
            Long costCompanyId = Long.parseLong(userChangeInfo.getOrDefault("costCompanyId", "-1").toString());
            pks.add(companyId);
            accountOrgIds.add(costCompanyId);
        }
        Map<Object, DynamicObject> orgInfoMap = new HashMap<>(userChangeInfos.size());
        // If the load fails, the failure is only logged and the map stays empty. Every row then
        // gets blank regNO and regName instead of the sync failing.
        try {
            if ("1".equals(param)) {
                orgInfoMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name,number",
                        new QFilter[] {
                                new QFilter("id", "in", pks)});
            } else {
                orgInfoMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,name,number",
                        new QFilter[] {
                                new QFilter("id", "in", accountOrgIds)});
            }
        } catch (Exception e) {
            logger.info("获取主职位核算组织失败" + e.getMessage());
        }

        for(Map<String, Object> userChangeInfo : userChangeInfos){
            // 成本中心相关信息
            DynamicObject orgInfo = null;
            // Every loaded organisation is scanned for each row, and the last one whose id matches
            // becomes orgInfo.
            if (null != orgInfoMap && !orgInfoMap.isEmpty()) {
                Iterator<DynamicObject> iterator = orgInfoMap.values().iterator();
                while (iterator.hasNext()) {
                    DynamicObject adminorg = iterator.next();
                    Long companyId = Long.parseLong(null == userChangeInfo.get("companyId") ? "-1" : userChangeInfo.get("companyId").toString());
                    Long costCompanyId = Long.parseLong(userChangeInfo.getOrDefault("costCompanyId", "-1").toString());
                    if ("1".equals(param)) {
                        if (Long.valueOf(adminorg.getLong("id")).equals(companyId)) {
                            orgInfo = adminorg;
                        }
                    } else {
                        if (Long.valueOf(adminorg.getLong("id")).equals(costCompanyId)) {
                            orgInfo = adminorg;
                        }
                    }
                }
            }
            Map<String, Object> detail = new HashMap<>(2);
            Object dptname = userChangeInfo.get("dptName");
            Object dptNumber = userChangeInfo.get("dptNumber");
            // dptId defaults to -1, so a row without a department id sends -1 as costCenterNO on
            // the id branch below.
            Long dptId = Long.parseLong(userChangeInfo.getOrDefault("dptId", "-1").toString());
            Long companyId = Long.parseLong(null == userChangeInfo.get("companyId") ? "-1" : userChangeInfo.get("companyId").toString());
            Long costCompanyId = Long.parseLong(userChangeInfo.getOrDefault("costCompanyId", "-1").toString());
            // When the flag is true, the department number and organisation number are sent. When
            // it is false, the department id and organisation id are sent.
            if(tripReqSyncIdFlag){
                if (dptNumber != null) {
                    detail.put("costCenterNO", dptNumber);
                    detail.put("costCenterName", dptname);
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
            }else{
                if (dptId != null) {
                    detail.put("costCenterNO", dptId);
                    detail.put("costCenterName", dptname);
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
            // The key type matches the lookup in buildNewMapNew, which parses the same id into a
            // Long.
            userDptMap.put(Long.parseLong(userChangeInfo.getOrDefault("id", "-1").toString()),detail);
        }
        return userDptMap;
    }

    /**
     * Builds base data for one user with separate loads. The cost centre comes from the
     * bos_adminorg record with the given department id. The registered organisation comes from the
     * user's non-part-time entries, resolved to the department's company or its accounting org
     * according to syncreqbillsettleorg. The flag decides whether numbers or ids are written, and
     * blanks stand in for anything not found.
     */
    private void setBaseDataInfo(JSONObject newObj, Object dptId, Object number) {
        JSONObject baseDataInfo = new JSONObject();
        JSONArray baseDataInfoDetail = new JSONArray();
        JSONObject detail = new JSONObject();
        boolean tripReqSyncIdFlag = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id,name,number",
                new QFilter[] {
                        new QFilter("id", "=", dptId)});
        DynamicObject[] userInfos = BusinessDataServiceHelper.load("bos_user",
                "id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
                new QFilter[] {
                        new QFilter("number", "=", number)});
        DynamicObject orgInfo = null;

        // Only the first user with this number is used. If several entries are not part-time, the
        // last one processed sets orgInfo.
        if (userInfos !=null && userInfos.length > 0) {
            DynamicObjectCollection entryEntity = userInfos[0].getDynamicObjectCollection("entryentity");

            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                boolean ispartjob = dynamicObject.getBoolean("ispartjob");
                if (!ispartjob) {
                    Long id = ErCommonUtils.getPk(dynamicObject.get("dpt"));
                    try {
                        // The supplier setting is re-read for each entry. A failure is logged and
                        // orgInfo keeps any value from an earlier entry.
                        Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
                        String param = tripInfoDynamic.get("syncreqbillsettleorg");
                        if ("1".equals(param)) {
                            Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number",
                                    new QFilter[] {
                                            new QFilter("id", "=", companyId)});
                        } else {
                            Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(id);
                            orgInfo = BusinessDataServiceHelper.loadSingle("bos_adminorg", "id,name,number",
                                    new QFilter[] {
                                            new QFilter("id", "=", accountOrgId)});
                        }
                    } catch (Exception e) {
                        logger.info("获取主职位核算组织失败" + e.getMessage());
                    }
                }
            }

        }

        // 成本中心相关信息
        if(tripReqSyncIdFlag){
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
        }else{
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
        baseDataInfo.put("baseDataList", baseDataInfoDetail);
        newObj.put("baseDataInfo",baseDataInfo);
    }

    /**
     * Filters every array in the map down to users whose employee number appears among the
     * supplier's grant records, then saves one error log entry with status "B" that lists the
     * removed users. When the supplier has no servers configured, the map is returned unfiltered.
     */
    private void judgeGrantUser(Map<String, JSONArray> returnMap) {
        if (returnMap == null || returnMap.isEmpty()) {
            return;
        }
        DynamicObjectCollection servers = TripUserGrantUtils.getServers(this.supplier());
        if (CollectionUtils.isEmpty(servers)) {
            return;
        }
        DynamicObjectCollection dynamicObjects =
                TripUserGrantUtils.queryUserGrantInfosByServer(Collections.singletonList(this.supplier()));
        // A set gives constant-time membership checks for each entry below.
        Set<String> grantUserNos = dynamicObjects.stream()
                .map(dynamicObject -> dynamicObject.getString("grantuserno"))
                .collect(Collectors.toSet());
        Set<Map.Entry<String, JSONArray>> entries = returnMap.entrySet();
        //未开通的差旅用户
        Set<String> notGrantUserSet = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, JSONArray> entry : entries) {
            JSONArray newJsonArray = new JSONArray();
            JSONArray oldJsonArray = entry.getValue();
            int size = oldJsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = oldJsonArray.getJSONObject(i);
                JSONObject staffInfoTo = jsonObject.getJSONObject("staffInfoTo");
                // Entries without staffInfoTo are dropped: they are neither kept nor reported.
                if (null != staffInfoTo) {
                    String empId = staffInfoTo.getString("empID");
                    if (!grantUserNos.contains(empId)) {
                        // Removed users are reported as name(empID). For example, grants {E1} and
                        // entries E1 and E2 keep E1 and report only E2.
                        notGrantUserSet.add(staffInfoTo.getString("name") + "(" + empId + ")");
                    } else {
                        newJsonArray.add(jsonObject);
                    }
                }
            }
            // Replacing the value of a key that already exists is not a structural change to a
            // HashMap, so doing it while iterating over its entries does not fail.
            returnMap.put(entry.getKey(), newJsonArray);
        }
        if (CollectionUtils.isNotEmpty(notGrantUserSet)) {
            TripSyncLogParam tripSyncLog =
                    new TripSyncLogParam(RequestContext.get().getTraceId(), this.supplier(), this.function());
            String msg = String.join(",", notGrantUserSet);
            // The names are joined with commas into one message, so a single log entry covers all
            // users without a grant.
            tripSyncLog.setMessage("用户未授权差旅壹号商旅,待用户自行授权后可重新同步人员:" + msg);
            tripSyncLog.setStatus("B");
            TripSyncLogUtils.saveErrorLog(Collections.singletonList(tripSyncLog));
        }
    }
}
