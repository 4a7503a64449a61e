/*
 * Resolves user facts for trip sync mappings. It finds a user record by the number in "jsonvalue"
 * and gives its id, name, main department and company. It also gives the logged-in user's id, name
 * and number, and department or company ids read from a user-shaped bill. User records come from
 * params "userMapping" when present, otherwise from bos_user through the cached data service. Both
 * user records and the current user's info map are fetched through ActionLocalCache with a loader
 * for each key.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

public class UserPlugin {
    private static final Log logger = LogFactory.getLog(UserPlugin.class);

    /**
     * ActionLocalCache region for user records keyed by user number.
     */
    public final static String USER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.USER_DYNAMIC_OBJECT_MAP";
    /**
     * ActionLocalCache region for the current user's info map, keyed by user id.
     */
    public final static String CURR_USER_MAP = "kd.fi.er.business.trip.v2.plugin.UserPlugin.CURRENT_USER_MAP";

    private static class loadClass{
        private static UserPlugin service = new UserPlugin();
    }

    public static UserPlugin getInstance() {
        return loadClass.service;
    }

    public DynamicObject getUser(Map<String, Object> map) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        String usernumber = map.getOrDefault("jsonvalue", 0).toString();
        // The lambda's getUser(String, Map) call binds to the private getUser(Object, Map)
        // overload, not back to this method.
        return ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber,
                () -> getUser(usernumber, params));
    }

    public Long getUser(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Only a "jsonvalue" key mapped to null is caught here; without this check, toString in
        // getUser(Map) would throw.
        if (null == map.getOrDefault("jsonvalue", 0)) {
            return 0L;
        }
        DynamicObject user = getUser(map);
        return user == null ? 0L : user.getLong("id");
    }

    public String getUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        if (null == map.getOrDefault("jsonvalue", 0)) {
            return "";
        }
        DynamicObject user = getUser(map);
        return user == null ? "" : user.getString("name");
    }

    public Long getUserDept(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long deptId = 0L;
        DynamicObject user = getUser(map);
        if (null == user) {
            return deptId;
        }
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        if (null == userEntrys) {
            return deptId;
        }
        // There is no break: when several main-job rows have a department, the last one wins,
        // unlike OrgPlugin.getDeptId, which takes the first.
        for (DynamicObject userEntry : userEntrys) {
            DynamicObject dept = userEntry.getDynamicObject("dpt");
            boolean isPartjob = userEntry.getBoolean("ispartjob");
            if (!isPartjob && null != dept) {
                deptId = dept.getLong("id");
            }
        }
        return deptId;
    }

    public Long getUserCompany(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long deptId = getUserDept(map, tripSyncLogParam);
        // A 0 department id from getUserDept is passed on to initCompanyByDept as is.
        return CoreBaseBillServiceHelper.initCompanyByDept(deptId);
    }

    private DynamicObject getUser(Object usernumber, Map<String, Object> params){
        if ((null != params) && (params.containsKey("userMapping")) && (params.get("userMapping") != null)) {
            Map<String, DynamicObject> userMapping = (Map<String, DynamicObject>) params.get("userMapping");
            return userMapping.get(usernumber);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{
                    new QFilter("number,name", "=", usernumber)});
        }
    }

    public String getCurrentUserName(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {

        // Keyed by the current user id, with UserServiceHelper.getUserInfoByID as the loader; the
        // returned map supplies "name", or "" when that key is absent.
        Map<String, Object> curruserMap = ActionLocalCache.get().get(CURR_USER_MAP,
                RequestContext.get().getCurrUserId(), () -> UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId()));
        return (String) curruserMap.getOrDefault("name", "");
    }

    public Object getCurrentUserId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return RequestContext.get().getCurrUserId();
    }

    public String getCurrentUserNumber(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> curruserMap = ActionLocalCache.get().get(CURR_USER_MAP,
                RequestContext.get().getCurrUserId(), () -> UserServiceHelper.getUserInfoByID(RequestContext.get().getCurrUserId()));
        return (String) curruserMap.getOrDefault("number", "");
    }

    public String getPartJobDptId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String partJobdpt = "";
        // The "bill" entry is read as a user-shaped record whose entryentity rows carry "dpt" and
        // "ispartjob".
        DynamicObject bill = (DynamicObject) map.get("bill");
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return partJobdpt;
        }
        for (DynamicObject dynamicObject : entryentity) {
            // Picks the first row that is not a part-time job; "" is returned when there is none.
            if (!dynamicObject.getBoolean("ispartjob")) {
                partJobdpt = dynamicObject.getDynamicObject("dpt").get("id").toString();
                break;
            }
        }
        return partJobdpt;
    }

    public String getPartJobCompaneId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long deptId = 0L;
        DynamicObject bill = (DynamicObject) map.get("bill");
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return "";
        }
        for (DynamicObject dynamicObject : entryentity) {
            if (!dynamicObject.getBoolean("ispartjob")) {
                deptId = dynamicObject.getDynamicObject("dpt").getLong("id");
                break;
            }
        }
        // Example: with no qualifying row, deptId stays 0 and is still passed on; the company id,
        // or 0 when the map has no "id", is returned as text such as "0".
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
        Long companyId = (Long) company.getOrDefault("id", 0L);
        return String.valueOf(companyId);
    }
}
