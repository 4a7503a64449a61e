/*
 * Resolves department and company ids for a user or for an approval bill in trip sync mappings.
 * The lookup methods read a context map whose "params" entry may carry prebuilt "userMapping" or
 * "billMapping" lookups. Without those lookups, users are loaded from bos_user through the cached
 * data service. getDeptId turns a user record into its main department id, and
 * CoreBaseBillServiceHelper.initCompanyByDept turns a department id into a company id.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

public class OrgPlugin {
    private static final Log logger = LogFactory.getLog(OrgPlugin.class);

    /**
     * Cache region name under which ActionLocalCache keeps user records keyed by user number.
     */
    public final static String USER_DYNAMIC_OBJECT_MAP ="kd.fi.er.business.trip.v2.plugin.OrgPlugin.USER_DYNAMIC_OBJECT_MAP";

    /**
     * Holder class: the JVM creates the single instance the first time getInstance touches it.
     */
    private static class loadClass{
        private static OrgPlugin service =new OrgPlugin();
    }

    public static  OrgPlugin getInstance() {
        return loadClass.service;
    }

    /***
     * 根据用户来找公司
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Long getCompany(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // A missing billvalue becomes the text "0", so the lookup still runs with that number.
        String usernumber = map.getOrDefault("billvalue", 0).toString();
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // Goes through ActionLocalCache with getUser as the loader, keyed by the user number under
        // USER_DYNAMIC_OBJECT_MAP.
        DynamicObject user = ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber,
                () -> getUser(usernumber, params));

        Long deptId = getDeptId(user, tripSyncLogParam);
        return CoreBaseBillServiceHelper.initCompanyByDept(deptId);
    }

    public Long getDept(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String usernumber = map.getOrDefault("billvalue", 0).toString();
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        DynamicObject user = ActionLocalCache.get().get(USER_DYNAMIC_OBJECT_MAP, usernumber,
                () -> getUser(usernumber, params));

        return getDeptId(user, tripSyncLogParam);
    }

    private Long getDeptId(DynamicObject user, TripSyncLogParam tripSyncLogParam) {
        // Stays 0 when the user is null or has no row with a department that is not a part-time
        // job.
        Long deptId = 0L;
        if (null != user) {
            //获取主岗所在部门
            DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
            for (DynamicObject userEntry : userEntrys) {
                DynamicObject dept = userEntry.getDynamicObject("dpt");
                Boolean ispartjob = userEntry.getBoolean("ispartjob");
                if (dept != null && !ispartjob) {
                    deptId = dept.getLong("id");
                    // Only the first qualifying row counts; later rows are ignored.
                    break;
                }
            }
        }
        return deptId;
    }

    /***
     * 根据 params中有或没有，处理user.
     * @param usernumber
     * @param params
     * @return
     */
    private DynamicObject getUser(Object usernumber,Map<String, Object> params){
        // A "userMapping" key present but mapped to null falls through to the database load.
        if ((null != params) && (params.containsKey("userMapping")) && (params.get("userMapping") != null)) {
            Map<String, DynamicObject> userMapping = (Map<String, DynamicObject>) params.get("userMapping");
            // Returns null when the number is not a key of the mapping.
            return userMapping.get(usernumber);
        } else {
            return BusinessDataServiceHelper.loadSingleFromCache("bos_user", new QFilter[]{
                    new QFilter("number,name", "=", usernumber)});
        }
    }

    /***
     * 根据审批单中的成本中心来找结算部门
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Long getSettleDept(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long settleDeptId = 0L;
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        // jsonvalue holds a comma-separated pair: the first part is a key into billMapping, the
        // second a user number. Example: "B1,U7" first checks billMapping["B1"] for a costdept,
        // otherwise it uses user U7's main department.
        String jsonvalue = map.getOrDefault("jsonvalue", 0).toString();

        if (null == jsonvalue || jsonvalue.trim().isEmpty()) {
            logger.info("BillPlugin getOaBillFormId jsonvalue is null");
            return settleDeptId;
        }

        String[] jsonvalues = jsonvalue.split(",");
        if ((null != params) && (null != params.get("billMapping"))) {
            Map<String, DynamicObject> dynamicObjectMap = (Map<String, DynamicObject>) params.get("billMapping");
            DynamicObject dynamicObject = dynamicObjectMap.get(jsonvalues[0]);
            if ((null != dynamicObject) && (null != dynamicObject.getDynamicObject("costdept"))) {
                settleDeptId = dynamicObject.getDynamicObject("costdept").getLong("id");
                return settleDeptId;
            }
        }
        // Reached when there is no billMapping, no bill for the key, or a bill without costdept; a
        // value with a single part then returns 0.
        if (jsonvalues.length > 1) {
            String usernum = jsonvalues[1];
            DynamicObject user = getUser(usernum, params);
            if (null == user) {
                return settleDeptId;
            }
            settleDeptId = getDeptId(user, tripSyncLogParam);
        }
        return settleDeptId;
    }
    /***
     * 根据审批单中的成本中心来找结算主体
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Long getSettleMain(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Long settleMainId = 0L;
        // The settlement company follows the settlement department; a 0 department id is passed on
        // as is.
        Long settleDeptId = getSettleDept(map, tripSyncLogParam);
        settleMainId = CoreBaseBillServiceHelper.initCompanyByDept(settleDeptId);
        return settleMainId;
    }
}
