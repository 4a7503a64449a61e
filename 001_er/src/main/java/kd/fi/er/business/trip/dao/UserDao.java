/*
 * Builds sets of UserModel records for the travel integration from person rows returned by
 * UserHelper or UserServiceHelper. The public getChargePeople variants fetch rows by time, by
 * modify time or without a time filter. They pass the rows to buildUserChange or
 * buildUserChangeNew, which keep the latest row per person id and copy its fields into a model.
 * Those builders and getPeopleInfoByID first collect the ids, then build reimbursement level and
 * sub-account name maps keyed by user id, and look each person up in them. One shared instance is
 * handed out through getInstance.
 */
package kd.fi.er.business.trip.dao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.trip.model.UserModel;
import kd.fi.er.business.trip.util.UserHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 人员数据访问接口
 */
public class UserDao {

    private static final Log logger = LogFactory.getLog(UserDao.class);

    /**
     * Shared instance returned by getInstance; the private constructor below keeps other code from
     * creating more.
     */
    public static final UserDao userDao = new UserDao();

    private UserDao() {
    }

    public static UserDao getInstance() {
        return userDao;
    }

    /**
     * 获取所有变更人员
     *
     * @return
     */
    public Set<UserModel> getAllPeople() {
        //定义时间起始时间
        Calendar cal = Calendar.getInstance();
        // Only year, month and day are set, so the time of day stays at the current clock time;
        // the millisecond count is then passed on as a string.
        cal.set(1900, 0, 1);
        //获取起始时间到现在的变更人信息
        return this.getChargePeople(cal.getTimeInMillis() + "");
    }

    /**
     * 获取变更人员
     *
     * @param timestamp 获取时间戳
     * @return
     */
    public Set<UserModel> getChargePeople(String timestamp) {
        // Fetches everything in one call: page 1, a page size of 1000000 and no extra query map.
        return this.getChargePeople(1, 1000000, timestamp, null);
    }

    /**
     * @param pageIndex
     * @param pageSize
     * @param timestamp
     * @return
     */
    public Set<UserModel> getChargePeople(Integer pageIndex, Integer pageSize, String timestamp, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();
        logger.info("商旅集成，开始获取变更人员数据");
        //获取时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // A timestamp that is not in yyyy-MM-dd HH:mm:ss form is only logged, so date stays
            // null and the helper below is still called with that null date.
            date = sdf.parse(timestamp);
        } catch (Exception e) {
            logger.info("商旅集成，获取变更人员数据", e);
        }

        // buildUserChange reads columns such as id, changetime, number, name and type from these
        // row maps.
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserChangeInfosByTime(pageIndex, pageSize, date, map);
        this.buildUserChange(userModelSet, userChangeInfos);

        return userModelSet;
    }

    /**
     * @param pageIndex
     * @param pageSize
     * @param timestamp
     * @return
     */
    public Set<UserModel> getChargePeopleNew(Integer pageIndex, Integer pageSize, String timestamp, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();
        logger.info("商旅集成，开始获取变更人员数据");
        //获取时间戳
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(timestamp);
        } catch (Exception e) {
            logger.info("商旅集成，获取变更人员数据", e);
        }

        // Same flow as getChargePeople, but rows come from getUserInfosByTimeNew and go through
        // buildUserChangeNew, which picks rows by modifytime and takes the enable flag from the
        // enable and isforbidden columns.
        List<Map<String, Object>> userChangeInfos = UserHelper.getUserInfosByTimeNew(pageIndex, pageSize, date, map);
        this.buildUserChangeNew(userModelSet, userChangeInfos);

        return userModelSet;
    }

    /**
     * @param pageIndex
     * @param pageSize
     * @param map
     * @return
     */
    public Set<UserModel> getChargePeopleTotal(Integer pageIndex, Integer pageSize, Map<String, Object> map) {
        Set<UserModel> userModelSet = new HashSet<>();

        // No time filter: every change row on the requested page is fetched and then built the
        // same way as in getChargePeople.
        List<Map<String, Object>> userChangeInfos = UserHelper.getAllUserChangeInfos(pageIndex, pageSize, map);
        this.buildUserChange(userModelSet, userChangeInfos);

        return userModelSet;
    }

    /**
     * Adds models to userModelSet in place. A null row list leaves the id set empty and adds no
     * models, but both lookup helpers are still called.
     */
    private void buildUserChange(Set<UserModel> userModelSet, List<Map<String, Object>> userChangeInfos) {
        Set<Long> userIDSet = new HashSet<>();
        if(userChangeInfos != null){
            userIDSet = new HashSet<>(userChangeInfos.size());
            for (int i = 0; i < userChangeInfos.size(); i++) {
                Map<String, Object> map = userChangeInfos.get(i);
                // Every row must carry an id: a missing id throws NullPointerException here, and a
                // non-numeric one throws NumberFormatException.
                userIDSet.add(Long.valueOf(map.get("id").toString()));
            }
        }
        // Ids with no level, or with no non-empty sub-account name, have no entry in these maps,
        // so the later lookups return null for them.
        Map<Long, String> paraMap = getReimburseLevel(userIDSet);
        Map<Long, String> accountMap = this.getSubAccountName(userIDSet);

        logger.info("商旅集成,获取人员差量表数据:" + userChangeInfos);
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        if(userChangeInfos != null){
            // 每个人员只取变更时间最新的一条
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
                // Rows without changetime are dropped before the max is taken, so a person whose
                // rows all lack it gets no model. Values are compared as raw Comparable and must
                // share one type. Example: for id 7, rows at 10:00 and 11:30 leave only the 11:30
                // row.
                Map<String, Object> maxTimeUserChangeInfo = (Map<String, Object>) valueList.stream().filter(v -> v.get("changetime") != null).max(Comparator.comparing((v -> (Comparable) v.get("changetime")))).orElse(null);
                if (maxTimeUserChangeInfo != null) {
                    maxTimeUserChangeInfos.add(maxTimeUserChangeInfo);
                }
            });
        }

        maxTimeUserChangeInfos.forEach(v -> {
            UserModel user = new UserModel(ErCommonUtils.getPk(v.get("id")));
            //工号
            user.setEmployeeID(String.valueOf(null == v.get("number") ? "" : v.get("number")));
            user.setName(String.valueOf(null == v.get("name") ? "" : v.get("name")));
            user.setMobilePhone(String.valueOf(null == v.get("phone") ? "" : v.get("phone")));
            user.setEmail(String.valueOf(null == v.get("email") ? "" : v.get("email")));
            user.setDept1(String.valueOf(null == v.get("dpt") ? "" : v.get("dpt")));
            user.setDeptId(String.valueOf(null == v.get("dptId") ? "" : v.get("dptId")));

            // A missing type becomes the text null through String.valueOf, is stored as is, and
            // falls into the enabled branch.
            String type = String.valueOf(v.get("type"));//人员类型
            user.setType(type);
            if ("4".equals(type) || "3".equals(type)) {
                //类型为3或4的人员置为禁用
                user.setEnableFlag("N");
            } else {
                user.setEnableFlag("Y");
            }

            //报销标准名称
            String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setReimburseleveName(reimburseleveName);// 在推送报销标准时使用
            //小号名称
            String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setSubaccountName(subaccountName);// 在推送小号信息时使用


            userModelSet.add(user);
        });
    }

    /**
     * Same steps as buildUserChange, except that the latest row per id is chosen by modifytime,
     * the type is not copied, and the enable flag comes from the enable and isforbidden columns.
     */
    private void buildUserChangeNew(Set<UserModel> userModelSet, List<Map<String, Object>> userChangeInfos) {
        Set<Long> userIDSet = new HashSet<>();
        if(userChangeInfos != null){
            userIDSet = new HashSet<>(userChangeInfos.size());
            for (int i = 0; i < userChangeInfos.size(); i++) {
                Map<String, Object> map = userChangeInfos.get(i);
                userIDSet.add(Long.valueOf(map.get("id").toString()));
            }
        }
        Map<Long, String> paraMap = getReimburseLevel(userIDSet);
        Map<Long, String> accountMap = this.getSubAccountName(userIDSet);

        logger.info("商旅集成,获取人员差量表数据:" + userChangeInfos);
        List<Map<String, Object>> maxTimeUserChangeInfos = new ArrayList<>();
        if(userChangeInfos != null){
            // 每个人员只取修改时间最新的一条
            userChangeInfos.stream().collect(Collectors.groupingBy(v -> v.get("id").toString())).forEach((key, valueList) -> {
                Map<String, Object> maxTimeUserChangeInfo = (Map<String, Object>) valueList.stream().filter(v -> v.get("modifytime") != null).max(Comparator.comparing((v -> (Comparable) v.get("modifytime")))).orElse(null);
                if (maxTimeUserChangeInfo != null) {
                    maxTimeUserChangeInfos.add(maxTimeUserChangeInfo);
                }
            });
        }

        maxTimeUserChangeInfos.forEach(v -> {

            UserModel user = new UserModel(ErCommonUtils.getPk(v.get("id")));
            //工号
            user.setEmployeeID(String.valueOf(v.get("number")));
            user.setName(String.valueOf(v.get("name")));
            user.setMobilePhone(String.valueOf(v.get("phone")));
            user.setEmail(String.valueOf(v.get("email")));
            user.setDept1(String.valueOf(null == v.get("dpt") ? "" : v.get("dpt")));
            user.setDeptId(String.valueOf(null == v.get("dptId") ? "" : v.get("dptId")));
            // A person stays enabled unless enable is 0 or isforbidden is true. Example: enable 1
            // with isforbidden true still gives N.
            user.setEnableFlag("Y");
            if((null != v.get("enable") && "0".equals(v.get("enable").toString()) )
                    || (null != v.get("isforbidden") && "true".equals(v.get("isforbidden").toString())) ){
                logger.info("商旅集成，人员禁用：{}:{},{}",v.get("number"),v.get("enable"),v.get("isforbidden"));
                user.setEnableFlag("N");
            }

            //报销标准名称
            String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setReimburseleveName(reimburseleveName);// 在推送报销标准时使用
            //小号名称
            String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
            user.setSubaccountName(subaccountName);// 在推送小号信息时使用

            userModelSet.add(user);
        });
    }

    /**
     * 获取某些人员的信息
     *
     * @param userID 人员ID集合
     * @return
     */
    public Set<UserModel> getPeopleInfoByID(List<Long> userID) {
        Set<UserModel> userModelSet = new HashSet<>();
        Set<Long> userIDSet = new HashSet<>();
        // Builds one model per returned row, without picking a latest row, and gives each model a
        // null key. Only type 3 disables a person here. A null result leaves the set empty.
        List<Map<String, Object>> userInfos = UserServiceHelper.getUserInfoByID(userID);
        if(userInfos != null){
            userIDSet = new HashSet<>(userInfos.size());
            for (int i = 0; i < userInfos.size(); i++) {
                Map<String, Object> map = userInfos.get(i);
                userIDSet.add(Long.valueOf((String) map.get("id")));
            }
            Map<Long, String> paraMap = getReimburseLevel(userIDSet);
            Map<Long, String> accountMap = this.getSubAccountName(userIDSet);

            userInfos.forEach(v -> {
                UserModel user = new UserModel(null);
                //工号
                user.setEmployeeID(String.valueOf(v.get("number")));
                user.setName(String.valueOf(v.get("name")));
                user.setMobilePhone(String.valueOf(v.get("phone")));
                user.setEmail(String.valueOf(v.get("email")));

                String type = String.valueOf(v.get("type"));//人员类型
                if ("3".equals(type)) {
                    //类型为3的人员置为禁用
                    user.setEnableFlag("N");
                } else {
                    user.setEnableFlag("Y");
                }

                //报销标准名称
                String reimburseleveName = paraMap.get(Long.valueOf(String.valueOf(v.get("id"))));
                user.setReimburseleveName(reimburseleveName);// 在推送报销标准时使用
                //小号名称
                String subaccountName = accountMap.get(Long.valueOf(String.valueOf(v.get("id"))));
                user.setSubaccountName(subaccountName);// 在推送小号信息时使用

                userModelSet.add(user);
            });
        }
        return userModelSet;
    }

    /**
     * 获取人员小号名称
     * @param userIDSet
     * @return
     */
    private Map<Long, String> getSubAccountName(Set<Long> userIDSet) {
        // Maps each er_corpusersubaccount id to its sub-account name. Rows whose name is null or
        // empty are skipped, so those ids have no entry.
        Map<Long, String> paraMap = new HashMap<Long, String>();
        QFilter filter = null;
        if(userIDSet != null && userIDSet.size() > 0){
            filter = new QFilter("id","in", userIDSet);
        }
        QFilter[] qFilters = new QFilter[]{filter};
        DynamicObject[] objects = QueryServiceHelper.query("er_corpusersubaccount","id, subaccountname", qFilters).toArray(new DynamicObject[0]);
        for (int i = 0, length = objects.length; i < length; i++) {
            DynamicObject object = objects[i];
            Long userId = (Long) object.get("id");
            String subaccountname = object.getString("subaccountname");
            if (StringUtils.isNotEmpty(subaccountname)) {
                paraMap.put(userId, subaccountname);
            }
        }
        return paraMap;
    }

    /**
     * Converts to a Long key: a DynamicObject gives its primary key, a Long is returned as is, an
     * Integer is widened through its text, and null or any other type gives null.
     */
    private static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else {
            return entity instanceof Integer ? Long.valueOf(entity.toString()) : null;
        }
    }

    /**
     * Runs one lookup chain per user: the department from getUserMap, then the company of that
     * department, then the er_reimbursesetting_rel row for that user and company. Users with no
     * department, company or setting row get no entry.
     */
    public static Map<Long, String> getReimburseLevel(Set<Long> userIDSet) {
        Map<Long, String> paraMap = new HashMap<>();

        for (Long user : userIDSet) {
            Map<String, Object> userMap = getUserMap(user);
            DynamicObject dept = (DynamicObject) userMap.get("org");
            if (dept != null) {
                Long deptId = (Long) dept.getPkValue();
                Map<String, Object> companyByOrg = OrgUnitServiceHelper.getCompanyfromOrg(deptId);

                Long companyId = (Long) companyByOrg.get("id");
                if (companyId != null) {
                    QFilter filter = new QFilter("user", "=", user);
                    filter.and(new QFilter("company", "=", companyId));
                    DynamicObject relOb = BusinessDataServiceHelper.loadSingle("er_reimbursesetting_rel", "reimburselevel", new QFilter[]{filter});
                    if (relOb != null) {
                        paraMap.put(user, relOb.getString("reimburselevel.name"));
                    }
                }
            }
        }
        return paraMap;
    }

    /**
     * Batch form: it loads, in one cached call, every setting whose user and company fall in the
     * collected sets, then keeps only exact pairs. Example: rows (user 1, company 10) and (user 2,
     * company 20) let a setting for user 1 at company 20 pass the query, but no row pairs them, so
     * it is ignored.
     */
    public static Map<Long, String> getReimburseLevelNew(List<Map<String, Object>> userChangeInfos) {
        Map<Long, String> paraMap = new HashMap<>();

        Set<Long> ids = new HashSet<>(userChangeInfos.size());
        Set<Long> companyIds = new HashSet<>(userChangeInfos.size());
        for (Map<String, Object> userChangeDO : userChangeInfos) {
            Long id = Long.parseLong(userChangeDO.get("id").toString());
            ids.add(id);
            if (null != userChangeDO.get("companyId")) {
                companyIds.add(Long.parseLong(userChangeDO.get("companyId").toString()));
            }
        }
        QFilter Afilter = new QFilter("user", "in", ids);
        QFilter Bfilter = new QFilter("company", "in", companyIds);
        Map<Object, DynamicObject> reimbursesettingObs = BusinessDataServiceHelper.loadFromCache("er_reimbursesetting_rel", "id,user,company,reimburselevel", new QFilter[]{Afilter, Bfilter});
        if (null == reimbursesettingObs || reimbursesettingObs.size() == 0) {
            return paraMap;
        }
        for (Map<String, Object> userChangeDO : userChangeInfos) {
            Long id = Long.parseLong(userChangeDO.getOrDefault("id", "0").toString());
            // A missing companyId becomes -1, so that row matches no setting. If several settings
            // match one id, the last one iterated wins.
            Long companyId = Long.parseLong(null == userChangeDO.get("companyId") ? "-1" : userChangeDO.get("companyId").toString());
            Iterator<DynamicObject> iterator = reimbursesettingObs.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject relOb = iterator.next();
                if (id.equals(relOb.getLong("user.id")) && companyId.equals(relOb.getLong("company.id")) && null != relOb.get("reimburselevel.name")) {
                    paraMap.put(id, relOb.getString("reimburselevel.name"));
                }
            }
        }
        return paraMap;
    }

    /**
     * 获取user信息
     *
     * @param userId
     * @return
     */
    private static Map<String, Object> getUserMap(Long userId) {
        // An unknown user gives an empty map, so getReimburseLevel finds no org for that user.
        Map<String, Object> resultMap = new HashMap();
        DynamicObject user = getUser(userId);
        if (user != null) {
            resultMap.put("tel", user.get("phone"));
            resultMap.put("name", user.get("name"));
            resultMap.put("number", user.get("number"));
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            Iterator entryIterator = userEntrys.iterator();

            // 遍历任职经历，遇到非兼职的任职即停止
            while (entryIterator.hasNext()) {
                DynamicObject userEntry = (DynamicObject) entryIterator.next();
                boolean isPartjob = userEntry.getBoolean("ispartjob");
                // Each entry overwrites position and org before the part-time check, so the values
                // of the entry that stops the loop remain. If every entry is part-time, the last
                // one's values are kept. Example: part-time A, full-time B, part-time C leaves B.
                resultMap.put("applierpositionstr", userEntry.getString("position"));
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                resultMap.put("org", dept);
                if (!isPartjob) {
                    break;
                }
            }
        }
        return resultMap;
    }

    /**
     * 获取用户信息
     * @param userId 用户id
     * @return
     */
    private static DynamicObject getUser(Long userId) {
        // Only the fields getUserMap reads, plus id and email, are loaded, and they come from the
        // cache.
        QFilter qFilter = new QFilter("id", "=", userId);
        QFilter[] qFilters = new QFilter[]{qFilter};
        String selectFields = "id,name,email,number,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
        return BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, qFilters);
    }

    /**
     * Picks the pattern by length: 10 characters parse as yyyy-MM-dd, 19 as yyyy-MM-dd HH:mm:ss,
     * and any other length gives the current time. A string of the right length that fails to
     * parse is logged and yields null. Only ParseException is caught, so a null timestamp throws.
     */
    protected Date getChangeTime(String timestamp) {
        Date changetime = null;
        try {
            if (timestamp.length() == 10) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                changetime = sdf.parse(timestamp);
            } else if (timestamp.length() == 19) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                changetime = sdf.parse(timestamp);
            } else {
                changetime = new Date();
            }
        } catch (ParseException e) {
            logger.info("日期时间字符串"+ timestamp +"解释异常 " + changetime);
        }
        return changetime;
    }


}
