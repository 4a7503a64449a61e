/*
 * Reads employee data for business-travel integration from the platform's user, user-history,
 * user-change and user-position entities, one page at a time, and returns each person as a plain
 * map. Each public query first asks getSyncType whether the caller's map carries a userList, an
 * orgList or neither, and builds the matching filter with getQfilter or getQfilterNew. In org
 * mode, when no department yields a user, it returns 0 or an empty list without running the main
 * query. Incremental change lists come from change records ordered by changetime. getList then
 * resolves each changed user from the user entity or, failing that, from its newest history row,
 * and genUserChangeInfo merges the two. Department heads and each department's company are loaded
 * once per call and passed down through the helpers in maps.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * Every method is static and keeps its working data in locals, so calls share nothing except the
 * caller's map. getUserInfosByTimeNew writes the isover flag back into that map.
 */
@KSObject
public class UserHelper {

    private static Log logger = LogFactory.getLog(UserHelper.class);

    /**
     * 人员
     */
    public static final String entityID_user = "bos_user";
    /**
     * 人员岗位信息
     */
    public static final String entityID_userposition = "bos_userposition";
    /**
     * 人员变更记录
     */
    public static final String entityID_userChange = "bos_userchange";
    /**
     * 默认主题
     */
    public static final String entityID_uitheme = "bas_uitheme";
    /**
     * 用户主题关联记录
     */
    public static final String entityID_useruitheme = "bas_useruitheme";
    public static final String USER = "user";
    public static final String ORG = "org";
    public static final String cacheKey = "userservice";
	public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";

    public final static int ENERGY_ORANGE_COLOR_ID = 1;

    /**
     * 增量查询获取人员条目信息个数
     *
     * @param changetime
     * @param map
     * @return
     */
    public static Integer getCountByTime(Date changetime, Map<String, Object> map) {
        // The filters here run against bos_userchange, so the sync filter is built on its user
        // field. In increment mode every change record at or after changetime is counted. In user
        // or org mode the changetime filter is replaced, not combined, by the sync filter alone.
        QFilter changeTimeFilter = new QFilter("changetime", ">=", changetime);
        QFilter[] qFilters = {changeTimeFilter};
        QFilter qFilter = getQfilter(USER, map);
        // 按部门同步但没有找到相关人员
        if (getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null) {
            return 0;
        }
        //按人员或部门同步时替换为对应过滤条件
        if (getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT) {
            qFilters = new QFilter[]{qFilter};
        }
        ORM orm = ORM.create();
        return orm.count("kd.fi.er.business.trip.util.UserHelper.getCountByTime", entityID_userChange, qFilters);
    }

    //根据修改时间查询人员数据
    public static List<Map<String, Object>> getUserInfosByTimeNew(Integer pageStart, Integer pageSize, Date changetime,
                                                                  Map<String, Object> map) {
        // Returns one map per distinct user in the page who was modified at or after changetime.
        // When map holds deleteflag true, it instead returns users that have history rows but no
        // longer exist in bos_user.
        Long start = System.currentTimeMillis();
        QFilter changeTimeFilter = new QFilter("modifytime", ">=", changetime);
        SyncUserTypeEnum userTypeEnum = getSyncType(map);
        QFilter qFilter = null;

        /*是否被删除人员*/
        Boolean deleteflag = (Boolean) map.getOrDefault("deleteflag", false);

        // In user mode a deleted user is matched on the history row's user field and a live one on
        // id. Every other mode filters on department id using the orgList keys, and the
        // per-department dates are ignored.
        if (userTypeEnum == SyncUserTypeEnum.SYNC_BY_USER) {
            if (deleteflag) {
                qFilter = getQfilterNew(USER, map);
            } else {
                qFilter = getQfilterNew("id", map);
            }
        } else {
            qFilter = getQfilterNew("entryentity.dpt.id", map);
        }
        // The department columns come from the user's entry rows, so a user with several entries
        // can come back on several rows. The loop below keeps only the first of them.
        String selectFields = "id ,gender,disabledate,fuid,number,name,phone,email,enable," +
                "entryentity.dpt.id dpt,entryentity.dpt.number dptnumber,entryentity.dpt.name dptname, " +
                "country.name country,modifytime,isforbidden";
        String entryname = "bos_user";
        // 删除的人员已不在人员中，按人员历史的user查询
        if (deleteflag) {
            // A history row has its own id, and its user field points to the original user, so
            // that field is added to the select and read as the user id.
            entryname = "bos_user_history";
            selectFields = selectFields + ",user";
        }
        // Keeps users whose usertypes collection contains type 1. The other queries in this class
        // test the single usertype field instead.
        QFilter userTypeFilter = new QFilter("usertypes.fbasedataid", "in", 1); //非员工类型数据不同步


        // A part-time flag of 0 or null keeps the primary post only. The null case is ORed in so
        // that rows without the flag still pass.
        QFilter ispartjobFilter = new QFilter("entryentity.ispartjob", "=", "0");
        // 不插入兼职
        ispartjobFilter = ispartjobFilter.or(QFilter.isNull("entryentity.ispartjob"));

        QFilter[] qFilters = {qFilter, userTypeFilter, changeTimeFilter, ispartjobFilter};

        logger.info("商旅集成，查询人员，记录 filters ：{}", JSON.toJSONString(qFilters));
        logger.info("商旅集成，查询人员，记录 getStart(pageIndex, pageSize) ：{}", getStart(pageStart, pageSize));
        logger.info("商旅集成，查询人员，记录 pageSize ：{}", pageSize);
        ORM orm = ORM.create();
        // The offset comes from getStart, pageSize limits the rows, and no sort order is given.
        DataSet dataSet = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew",
                entryname,
                selectFields,
                qFilters,
                null,
                getStart(pageStart, pageSize),
                pageSize
        );

        List<Long> userIds = new ArrayList<>();
        List<Map<String, Object>> listnew = new ArrayList<>();

        //按部门缓存公司和核算组织
        Map<String, Object> orgCompanyMap = new HashMap<>();
        Map<String, Object> orgCostCompanyMap = new HashMap<>();

        try {
            Iterator<Row> iterator = dataSet.iterator();
            // isover goes into the caller's map so an outer paging loop knows when to stop. For
            // example, with 250 matching rows and pageSize 100, page 3 returns rows 200–249 and
            // sets isover false, while page 4 returns nothing and sets it true.
            if (dataSet.hasNext()) {
                map.put("isover", false);
            } else {
                map.put("isover", true);
            }
            while (iterator.hasNext()) {
                Row row = iterator.next();
                Long userId = 0L;
                if (deleteflag) {
                    userId = row.getLong("user");
                } else {
                    userId = row.getLong("id");
                }
                // Duplicates are removed within this page only. The same user can still appear
                // again on another page.
                if (!userIds.contains(userId)) {
                    userIds.add(userId);
                    // A history row is skipped when the user still exists in bos_user, so the
                    // delete pass reports only users that were actually removed. The id is
                    // recorded before this check, so later rows of the same user are skipped as
                    // well.
                    if (deleteflag) {
                        boolean exists = QueryServiceHelper.exists(entityID_user, userId);
                        if (exists) {
                            continue;
                        }
                    }
                    Map<String, Object> mapnew = new HashMap<>(20);
                    mapnew.put("id", userId);
                    mapnew.put("number", row.getString("number"));
                    mapnew.put("name", row.getString("name"));
                    mapnew.put("phone", row.getString("phone"));
                    mapnew.put("email", row.getString("email"));
                    mapnew.put("country", row.getString("country"));
                    mapnew.put("gender", row.getString("gender"));
                    mapnew.put("dptId", row.getString("dpt"));
                    mapnew.put("dptName", row.getString("dptname"));
                    mapnew.put("dptNumber", row.getString("dptnumber"));
                    mapnew.put("enable", row.getString("enable"));
                    mapnew.put("isforbidden", row.getString("isforbidden"));

                    // Company and accounting-org ids are cached per department id string for this
                    // call. A stored null counts as a miss, so a department without a company is
                    // looked up again for each of its users.
                    Long companyId = (Long) orgCompanyMap.get(row.getString("dpt"));
                    if (companyId == null) {
                        companyId = CoreBaseBillServiceHelper.initCompanyByDept(row.getLong("dpt"));
                    }

                    // When no company is found, the companyId key is left out of the map rather
                    // than set to null.
                    if (companyId != null)
                        mapnew.put("companyId", companyId);
                    orgCompanyMap.put(row.getString("dpt"), companyId);

                    Long costcompanyId = (Long) orgCostCompanyMap.get(row.getString("dpt"));
                    if (costcompanyId == null) {
                        costcompanyId = CoreBaseBillServiceHelper.getAccountOrgId(row.getLong("dpt"));
                    }
                    if (costcompanyId != null)
                        mapnew.put("costCompanyId", costcompanyId);

                    orgCostCompanyMap.put(row.getString("dpt"), costcompanyId);

                    //标记人员是否被删除
                    mapnew.put("deleteflag", deleteflag);
                    mapnew.put("modifytime", row.getDate("modifytime"));

                    listnew.add(mapnew);
                }
            }

            logger.info("商旅集成，查询人员，记录 查询数量：{}", listnew.size());
        } catch (KDBizException e) {
            throw new KDBizException(new ErrorCode("500", ResManager.loadKDString("人员获取失败。", "userHelper_01", "fi-er-business", new Object[0])));
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        logger.info("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew bytime 耗时：{}", System.currentTimeMillis() - start);
        logger.info("kd.fi.er.business.trip.util.UserHelper.getUserInfosByTimeNew 商旅集成，查询人员，增量人员数量：{}", listnew.size());


        return listnew;
    }

    //根据时间来查询人员变更数据
    public static List<Map<String, Object>> getUserChangeInfosByTime(Integer pageStart, Integer pageSize, Date changetime, Map<String, Object> map) {
        // Returns one entry per change record in the page, in changetime order, each merged with
        // the user's current or latest historical data. Records whose user cannot be resolved as a
        // type-1 user are left out by genUserChangeInfo.
        Long start = System.currentTimeMillis();
        boolean includeDptAdmin = true;
        boolean includeCompany = true;

        List<Map<String, Object>> userChangeList = new ArrayList<>();
        String selectChangeFields = "id,type,user,changetime";

        QFilter changeTimeFilter = new QFilter("changetime", ">=", changetime);
        QFilter[] qFilters = {changeTimeFilter};

        // The filter is built the same way as in getCountByTime, so the paging here lines up with
        // that count.
        QFilter qFilter = getQfilter(USER, map);
        // 按部门同步但没有找到相关人员
        if (getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null) {
            return new ArrayList<>();
        }
        //按人员或部门同步时替换为对应过滤条件
        if (getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT) {
            qFilters = new QFilter[]{qFilter};
        }

        logger.info("商旅集成，查询人员，增量操作记录 filters ：{}", JSON.toJSONString(qFilters));
        logger.info("商旅集成，查询人员，增量操作记录 getStart(pageIndex, pageSize) ：{}", getStart(pageStart, pageSize));
        logger.info("商旅集成，查询人员，增量操作记录 pageSize ：{}", pageSize);
        // changeUserIds gathers distinct users so getList can look them all up in one batch.
        // changeInfoMap is keyed by change-record id, and its LinkedHashMap keeps the changetime
        // order of the query.
        Set<Long> changeUserIds = new HashSet<>();
        // 人员操作记录,type,user,changetime
        Map<Long, Map<String, Object>> changeInfoMap = new LinkedHashMap<>();
        ORM orm = ORM.create();
        //操作记录根据changetime排序
        try (DataSet ds = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime", entityID_userChange, selectChangeFields,
                qFilters, "changetime", getStart(pageStart, pageSize), pageSize)) {

            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row userRow = it.next();
                long id = userRow.getLong("id");
                long user = userRow.getLong("user");
                changeUserIds.add(user);
                Map<String, Object> allUserInfoMap = new HashMap<>();
                allUserInfoMap.put("id", id);
                allUserInfoMap.put("user", user);
                allUserInfoMap.put("type", userRow.get("type"));
                allUserInfoMap.put("changetime", userRow.get("changetime"));
                changeInfoMap.put(id, allUserInfoMap);
            }
        }
        logger.info("商旅集成，查询人员，增量操作记录查询数量：{}", changeInfoMap.size());
        // getList removes resolved ids from changeUserIds. That set is local to this call, so the
        // removal has no effect elsewhere.
        return getList(pageStart, pageSize, start, includeDptAdmin, includeCompany, userChangeList, changeUserIds,
                changeInfoMap);
    }

    /**
     * 根据增量人员操作记录，及该操作人员最终数据，生成增量人员变更信息
     *
     * @param userChangeList 要生成的增量人员变更列表
     * @param changeInfoMap  人员操作记录信息
     * @param allUserInfoMap 人员最终的数据信息
     */
    private static void genUserChangeInfo(List<Map<String, Object>> userChangeList, Map<Long, Map<String, Object>> changeInfoMap,
                                          Map<Long, Map<String, Object>> allUserInfoMap) {
        // Walks the change records in insertion order, so the output keeps changetime order. A
        // user with three change records yields three entries, each carrying the same user data.
        Map<String, Object> userInfoMap = null;
        Map<String, Object> userChangeInfoMap = null;
        for (Iterator<Map.Entry<Long, Map<String, Object>>> it = changeInfoMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, Map<String, Object>> changeEntry = it.next();
            Map<String, Object> changeRow = changeEntry.getValue();
            userChangeInfoMap = new HashMap<>();
            // The output id is the user's id, not the id of the change record.
            userChangeInfoMap.put("id", changeRow.get("user"));
            userChangeInfoMap.put("type", changeRow.get("type"));
            userChangeInfoMap.put("changetime", changeRow.get("changetime"));

            // The value is stored as an Object in the map, so it is turned back into a long
            // through its string form.
            long userId = Long.parseLong(changeRow.get("user").toString());
            userInfoMap = allUserInfoMap.get(userId);
            if (userInfoMap == null) {
                // 操作记录中的人员未查询到人员信息，跳过
                continue;
            }
            // genChangedUserInfo never writes id, type or changetime, so this putAll does not
            // overwrite them. Adding any of those keys there would replace the change record's
            // values.
            userChangeInfoMap.putAll(userInfoMap);
            userChangeList.add(userChangeInfoMap);
        }
    }

    /**
     * 封装增量人员信息
     *
     * @param userRow
     * @param dptAdminMap
     * @param orgCompanyMap
     * @param includeDptAdmin
     * @param includeCompany
     * @return
     */
    private static Map<String, Object> genChangedUserInfo(Row userRow, Map<Long, Map<String, Object>> dptAdminMap, Map<Long,
            Map<String, Object>> orgCompanyMap, boolean includeDptAdmin, boolean includeCompany) {
        // A null row gives an empty map. The uid key is taken from the fuid column.
        Map<String, Object> userChangeInfoMap = new HashMap<>();
        if (userRow != null) {
            userChangeInfoMap.put("uid", userRow.getString("fuid"));
            userChangeInfoMap.put("number", userRow.getString("number"));
            userChangeInfoMap.put("name", userRow.getString("name"));
            userChangeInfoMap.put("phone", userRow.getString("phone"));
            userChangeInfoMap.put("email", userRow.getString("email"));
            userChangeInfoMap.put("country", userRow.getString("country"));
            genUserChangeDeptInfo(userChangeInfoMap, userRow, dptAdminMap, orgCompanyMap, includeDptAdmin, includeCompany);
        }
        return userChangeInfoMap;
    }

    /**
     * 获取人员的部门信息
     */
    private static void genUserChangeDeptInfo(Map<String, Object> mapUser, Row row, Map<Long, Map<String, Object>> dptAdminMap,
                                              Map<Long, Map<String, Object>> orgCompanyMap, boolean includeDptAdmin, boolean includeCompany) {
        // A department id of 0 ends processing here, so that user gets no department, charger or
        // company keys.
        long dptId = row.getLong("dpt");
        if (dptId == 0) {
            return;
        }
        // Here dpt holds the department name. getUserInfosByTimeNew uses dptId and dptName for the
        // same data instead.
        mapUser.put("dptId", dptId);
        mapUser.put("dpt", row.getString("dptname"));

        if (includeDptAdmin) {
            // 部门负责人
            Map<String, Object> mapDptAdmin = dptAdminMap.get(dptId);
            if (mapDptAdmin != null) {

                //部门负责人的姓名和工号
                mapUser.put("chargerName", mapDptAdmin.get("name"));
                mapUser.put("chargerNumber", mapDptAdmin.get("number"));
            }
        }

        if (!includeCompany) {
            return;
        }
        // 部门对应的企业
        Map<String, Object> mapCompany = orgCompanyMap.get(dptId);
        if (mapCompany == null) {
            mapCompany = OrgUnitServiceHelper.getCompanyfromOrg(dptId);
        }
        if (mapCompany == null || mapCompany.isEmpty()) {
            mapCompany = new HashMap<>(0);
        } else {
            mapUser.put("companyName", mapCompany.get("name"));
            mapUser.put("companyId", mapCompany.get("id"));
        }
        orgCompanyMap.put(dptId, mapCompany);
    }

    /**
     * 按部门获取负责人信息
     *
     * @return
     */
    private static Map<Long, Map<String, Object>> getDepartmentAdminMap() {
        // Keyed by the org of each in-charge position. If an org has several such positions, the
        // last row read replaces the earlier ones. Every in-charge position is loaded, not only
        // those in the departments of the current page.
        Map<Long, Map<String, Object>> dptAdminMap = new HashMap<>();
        String selectFields = "id,user,user.number number,user.name name,org";
        QFilter isinchargeFilter = new QFilter("isincharge", "=", "1");
        QFilter[] qFilters = {isinchargeFilter};
        DataSet dataSet = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getDepartmentAdminMap", entityID_userposition,
                selectFields, qFilters, "");
        // The try-with-resources closes the DataSet that QueryServiceHelper returned, even if a
        // row fails.
        try (DataSet ds = dataSet) {

            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row userRow = it.next();
                Map<String, Object> mapUser = new HashMap<>();
                mapUser.put("id", userRow.getLong("user"));
                mapUser.put("number", userRow.getString("number"));
                mapUser.put("name", userRow.getString("name"));
                dptAdminMap.put(userRow.getLong("org"), mapUser);
            }
        }

        return dptAdminMap;
    }

    /**
     * 全量查询获取人员条目信息个数
     *
     * @param map
     * @return
     */
    public static Integer getCount(Map<String, Object> map) {
        // Counts bos_user rows with only the sync-mode filter. In increment mode the empty filter
        // array counts every user.
        QFilter[] qFilters = {};
        ORM orm = ORM.create();
        // Uses the id field because the filter runs on bos_user itself. In org mode,
        // getUserListByOrgs narrows each department to users who changed since that department's
        // date.
        QFilter qFilter = getQfilter("id", map);

        // 按部门同步但没有找到相关人员
        if (getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && qFilter == null)
            return 0;


        //按人员或部门同步时替换为对应过滤条件
        if (getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT) {
            qFilters = new QFilter[]{qFilter};
        }
        return orm.count("kd.fi.er.business.trip.util.UserHelper.getCount", "bos_user", qFilters);
    }

    /**
     * 全量获取人员信息
     *
     * @param pageStart
     * @param pageSize
     * @param map
     * @return
     */
    public static List<Map<String, Object>> getAllUserChangeInfos(Integer pageStart, Integer pageSize, Map<String,
            Object> map) {

        // Reads one page of users directly, not through change records. Each user becomes a type 1
        // entry, and disabled users get a second, type 4 entry.
        Long start = System.currentTimeMillis();
        boolean includeDptAdmin = true;
        boolean includeCompany = true;

        List<Map<String, Object>> userChangeList = new ArrayList<>();
        //这里多出一个type字段，字段值固定为1
        String selectFields = "'1' as type,id,id user, gender,createtime changetime,disabledate,fuid,number,name," +
                "phone,email,enable,entryentity.dpt.id dpt,entryentity.dpt.number dptnumber,entryentity.dpt.name dptname," +
                " country.name country";
        QFilter userTypeFilter = new QFilter("usertype", "=", "1"); //非员工类型数据不同步


        QFilter ispartjobFilter = new QFilter("entryentity.ispartjob", "=", "0");
        // 不插入兼职
        ispartjobFilter = ispartjobFilter.or(QFilter.isNull("entryentity.ispartjob"));

        List<QFilter> lists = new ArrayList<>();
        lists.add(userTypeFilter);
        lists.add(ispartjobFilter);
        QFilter userqfilter = getQfilter("id", map);
        // 按部门同步但没有找到相关人员
        if (getSyncType(map) == SyncUserTypeEnum.SYNC_BY_ORG && userqfilter == null)
            return new ArrayList<>();
        // In increment mode the page uses only the usertype filter and the part-time filter.
        QFilter[] qFilters = lists.toArray(new QFilter[0]);

        //按人员或部门同步时替换为对应过滤条件
        if (getSyncType(map) != SyncUserTypeEnum.SYNC_BY_INCREMENT) {

            // In user or org mode the filters become the sync filter plus the part-time filter.
            // The usertype filter is not included in this branch.
            qFilters = new QFilter[]{userqfilter, ispartjobFilter};

        }
        // Loaded before the page query and shared by every row of the page.
        Map<Long, Map<String, Object>> dptAdminMap = UserHelper.getDepartmentAdminMap();

        logger.info("商旅集成，全量人员查询 filters ：{}", JSON.toJSONString(qFilters));
        logger.info("商旅集成，全量人员查询 getStart(pageIndex, pageSize) ：{}", getStart(pageStart, pageSize));
        logger.info("商旅集成，全量人员查询 pageSize ：{}", pageSize);
        ORM orm = ORM.create();
        // The order is empty, so the offset and limit apply without an explicit sort.
        try (DataSet ds = orm.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getAllUserChangeInfos", entityID_user, selectFields,
                qFilters, "", getStart(pageStart, pageSize), pageSize)) {

            genAllUserChangeInfo(userChangeList, ds, dptAdminMap, includeDptAdmin, includeCompany);
            logger.info("商旅集成，全量人员查询数量：{}", userChangeList.size());
        }
        logger.info("getAllUserChangeInfos耗时：{}", System.currentTimeMillis() - start);
        return userChangeList;
    }

    /**
     * 封装全量人员信息
     *
     * @param userChangeList
     * @param ds
     * @param dptAdminMap
     * @param includeDptAdmin
     * @param includeCompany
     */
    private static void genAllUserChangeInfo(List<Map<String, Object>> userChangeList, DataSet ds,
                                             Map<Long, Map<String, Object>> dptAdminMap, boolean includeDptAdmin, boolean includeCompany) {
        // orgCompanyMap caches companies per department for this page. allUserChangeMap is keyed
        // by user id because the department join can return the same user on several rows, and the
        // first row wins.
        Map<Long, Map<String, Object>> orgCompanyMap = new HashMap<>();
        //按人员id去重
        Map<Long, Map<String, Object>> allUserChangeMap = new HashMap<>();
        Map<String, Object> userChangeInfoMap = null;
        for (Iterator<Row> it = ds.iterator(); it.hasNext(); ) {
            Row userRow = it.next();
            long changeInfoId = userRow.getLong("id");
            if (allUserChangeMap.containsKey(changeInfoId)) {
                continue;
            }
            userChangeInfoMap = genChangedUserInfo(userRow, dptAdminMap, orgCompanyMap, includeDptAdmin, includeCompany);
            // The id is read from the user alias, which equals id for bos_user rows. It is stored
            // as a string here, while the change-based path stores it as a long.
            userChangeInfoMap.put("id", userRow.getString("user"));
            userChangeInfoMap.put("type", userRow.getString("type"));
            userChangeInfoMap.put("changetime", userRow.getDate("changetime"));
            userChangeInfoMap.put("gender", userRow.getString("gender"));
            userChangeList.add(userChangeInfoMap);
            allUserChangeMap.put(changeInfoId, userChangeInfoMap);
            //判断是否是被禁用人员，类型为4
            if (!userRow.getBoolean("enable")) {
                Map<String, Object> userChangeInfoMaps = new HashMap<>(userChangeInfoMap);
                userChangeInfoMaps.put("type", "4");
                //禁用人员设置禁用时间
                Date disabledate = userRow.getDate("disabledate");
                if (disabledate == null) {
                    disabledate = new Date(); //如果禁用时间为空，将禁用时间设置为当前时间
                }
                userChangeInfoMaps.put("changetime", disabledate);
                userChangeList.add(userChangeInfoMaps);
            } else {
                //当前用户未停用
                logger.info("商旅集成，全量人员查询,当前用户被禁用过滤：{}", JSON.toJSONString(userRow));
            }

        }
    }

    /**
     * 用于获取查询开始位置
     *
     * @param pageIndex
     * @param pageSize
     * @return
     */
    private static Integer getStart(Integer pageIndex, Integer pageSize) {
        // Pages are 1-based. pageIndex 3 with pageSize 50 gives offset 100, and pageIndex 1 gives
        // 0. A null argument throws NullPointerException when it is unboxed.
        return (pageIndex - 1) * pageSize;
    }

    @SuppressWarnings("unchecked")
    private static QFilter getQfilter(String userOrId, Map<String, Object> map) {
        if (map != null && map.get("userList") != null && map.get("userList") instanceof List) {
            return new QFilter(userOrId, "in", (List<Long>) map.get("userList"));
        } else if (map != null && map.get("orgList") != null && map.get("orgList") instanceof List) {
            //根据部门查询userId，需要根据变更时间组合该部门下的人员列表
            return getUserListByOrgs(userOrId, (List<Map<Long, Date>>) map.get("orgList"));
        } else {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static QFilter getQfilterNew(String userOrId, Map<String, Object> map) {
        if (map != null && map.get("userList") != null && map.get("userList") instanceof List) {
            return new QFilter(userOrId, "in", (List<Long>) map.get("userList"));
        } else if (map != null && map.get("orgList") != null && map.get("orgList") instanceof List) {
            //按部门id过滤，不加时间条件
            List<Map<Long, Date>> list = (List<Map<Long, Date>>) map.get("orgList");
            List<Long> ids = new ArrayList<>(list.size());
            for (Map<Long, Date> longDateMap : list) {
                for (Map.Entry<Long, Date> longDateEntry : longDateMap.entrySet()) {
                    if (null != longDateEntry.getKey()) {
                        ids.add(longDateEntry.getKey());
                    }
                }
            }
            return new QFilter(userOrId, "in", ids);
        } else {
            return null;
        }
    }

    /**
     * Each map is expected to hold one department id mapped to its sync date, and only its first
     * key is read. The method runs one bos_user query per department and, on the id path, one more
     * bos_userchange query.
     */
    private static QFilter getUserListByOrgs(String userOrId, List<Map<Long, Date>> orgs) {
        boolean firstQfi = true;
        QFilter firstQfilter = null;
        for (Map<Long, Date> m : orgs) {
            Long id = (Long) m.keySet().toArray()[0];
            QFilter filter = new QFilter("entryentity.dpt.id", "=", id);
            DynamicObjectCollection collection = QueryServiceHelper.query(entityID_user, "id", new QFilter[]{filter});

            List<Long> userIds = collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            //时间条件过滤
            QFilter qFilter = new QFilter(userOrId, "in", userIds);
            // With the user field the filter targets bos_userchange, which has changetime, so the
            // department's date is added to the filter itself. This is skipped when
            // TripCommonUtil.isInitTime accepts the date.
            if (!TripCommonUtil.isInitTime(m.get(id)) && "user".equals(userOrId)) {
                QFilter changeTimeFilter = new QFilter("changetime", ">=", m.get(id));
                qFilter.and(changeTimeFilter);
            } else if ("id".equals(userOrId) && !TripCommonUtil.isInitTime(m.get(id))) {
                QFilter changeTimeFilter = new QFilter("changetime", ">=", m.get(id));
                QFilter userQfilter = new QFilter("user", "in", userIds);
                QFilter[] filters = {userQfilter, changeTimeFilter};
                DynamicObjectCollection users = QueryServiceHelper.query(entityID_userChange, "user", filters);
                userIds = users.stream().map(e -> e.getLong("user")).distinct().collect(Collectors.toList());
                qFilter = new QFilter(userOrId, "in", userIds);
            }
            // A department whose list ends up empty adds nothing. The first non-empty filter
            // becomes the base and later ones are ORed into it. If every department is empty, null
            // is returned, which callers in org mode treat as nothing to sync.
            if (userIds.size() > 0) {
                if (firstQfi) {
                    firstQfilter = qFilter;
                    firstQfi = false;
                } else {
                    if (firstQfilter != null) {
                        firstQfilter.or(qFilter);
                    }
                }
            }
        }
        return firstQfilter;
    }

    /**
     * Precedence is userList, then orgList, then increment. A null map means increment.
     */
    public static SyncUserTypeEnum getSyncType(Map<String, Object> map) {
        if (map == null) {
            return SyncUserTypeEnum.SYNC_BY_INCREMENT;
        } else if (map.get("userList") != null) {
            return SyncUserTypeEnum.SYNC_BY_USER;
        } else if (map.get("orgList") != null) {
            return SyncUserTypeEnum.SYNC_BY_ORG;
        } else {
            return SyncUserTypeEnum.SYNC_BY_INCREMENT;
        }
    }

    /**
     * Resolves the changed users to their data, then builds one entry per change record. An empty
     * id set returns the caller's list unchanged, without any query.
     */
    private static List<Map<String, Object>> getList(Integer pageStart, Integer pageSize, Long start, boolean includeDptAdmin,
                                                     boolean includeCompany, List<Map<String, Object>> userChangeList,
                                                     Set<Long> changeUserIds, Map<Long, Map<String, Object>> changeInfoMap) {
        if (changeUserIds.isEmpty()) {
            return userChangeList;
        }
        // 部门负责人
        Map<Long, Map<String, Object>> dptAdminMap = UserHelper.getDepartmentAdminMap();

        int count = changeUserIds.size();
        Map<Long, Map<String, Object>> orgCompanyMap = new HashMap<>(count);
        // 人员的全部信息，key值为userId
        HashMap<Long, Map<String, Object>> allUserInfoMap = new HashMap<>(count);

        String commonFields = "disabledate,fuid,number,name," + "phone,email,enable,entryentity.dpt.id dpt,entryentity.dpt.number " +
                "dptnumber,entryentity.dpt.name dptname, country.name country";
        // Aliasing id as user lets the loop read the same user column from both bos_user and
        // bos_user_history rows.
        String selectFields = "id,id user," + commonFields;
        //根据userChange的人员查询员工类型人员
        QFilter idFilter = new QFilter("id", "in", changeUserIds);
        QFilter userTypeFilter = new QFilter("usertype", "=", "1");
        QFilter[] qFilters = {idFilter, userTypeFilter};

        logger.info("商旅集成，查询人员，记录 filters ：{}", JSON.toJSONString(qFilters));
        logger.info("商旅集成，查询人员，记录 getStart(pageIndex, pageSize) ：{}", getStart(pageStart, pageSize));
        logger.info("商旅集成，查询人员，记录 pageSize ：{}", pageSize);

        // 1.先查询人员
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime.user", entityID_user,
                selectFields, qFilters, "entryentity.ispartjob")) {
            List<Long> selectedUserIds = new ArrayList<>(count);
            Iterator<Row> it = ds.iterator();
            while (it.hasNext()) {
                Row userRow = it.next();
                long user = userRow.getLong("user");
                if (!selectedUserIds.contains(user)) {
                    selectedUserIds.add(user);
                    Map<String, Object> map = genChangedUserInfo(userRow, dptAdminMap, orgCompanyMap, includeDptAdmin, includeCompany);
                    allUserInfoMap.put(user, map);
                }

            }
            // 人员的changeUserIds中移除掉已经查询到的人员
            changeUserIds.removeAll(selectedUserIds);
            logger.info("商旅集成，查询人员，记录 查询数量：{}", allUserInfoMap.size());
        }

        // 2.如果有人员记录查询不到，查询人员历史
        if (!changeUserIds.isEmpty()) {
            // History rows carry the original user id in their user field, so it is aliased to the
            // same column name.
            selectFields = "id,user user," + commonFields;
            // 查询用户历史记录
            idFilter = new QFilter("user", "in", changeUserIds);
            userTypeFilter = new QFilter("usertype", "=", "1");
            qFilters = new QFilter[]{idFilter, userTypeFilter};
            logger.info("商旅集成，查询人员，人员历史记录 filters ：{}", JSON.toJSONString(qFilters));
            logger.info("商旅集成，查询人员，人员历史记录 getStart(pageIndex, pageSize) ：{}", getStart(pageStart, pageSize));
            logger.info("商旅集成，查询人员，人员历史记录 pageSize ：{}", pageSize);
            // Sorting by modifytime descending makes the first row seen per user its newest
            // history record, and that is the one kept.
            String orderField = "modifytime desc,entryentity.ispartjob";
            // 按修改时间倒序，每个人员取最新一条历史记录
            try (DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.er.business.trip.util.UserHelper.getUserChangeInfosByTime.userHistory",
                    "bos_user_history",
                    selectFields, qFilters, orderField)) {
                List<Long> selectedUserIds = new ArrayList<>(count);
                Iterator<Row> it = ds.iterator();
                while (it.hasNext()) {
                    Row userRow = it.next();
                    long user = userRow.getLong("user");
                    if (!selectedUserIds.contains(user)) {
                        selectedUserIds.add(user);
                        Map<String, Object> map = genChangedUserInfo(userRow, dptAdminMap, orgCompanyMap, includeDptAdmin, includeCompany);
                        allUserInfoMap.put(user, map);
                    }
                }
                logger.info("商旅集成，查询人员，人员记录查询数量：{}", allUserInfoMap.size());
            }
        }

        // 3.组装人员操作记录和人员的最终信息数据
        genUserChangeInfo(userChangeList, changeInfoMap, allUserInfoMap);
        logger.info("bytime 耗时：{}", System.currentTimeMillis() - start);
        logger.info("商旅集成，查询人员，增量人员数量：{}", userChangeList.size());
        return userChangeList;
    }

}
