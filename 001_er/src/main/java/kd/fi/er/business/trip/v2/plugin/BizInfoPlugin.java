/*
 * Supplies fields of the er_biz_info service-provider record selected in the field mapping, with
 * one getter per field. Every getter goes through getServer, which caches the loaded record in
 * ActionLocalCache keyed by the trace id, so the load happens once per trace. String getters
 * return an empty string when the mapping has no server. The two time getters read the stamps that
 * LogInvoke.updateLastsyncTamp writes.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

public class BizInfoPlugin {

    private static final Log logger = LogFactory.getLog(BizInfoPlugin.class);
    public static final String SERVER_DYNAMIC_OBJECT_MAP = "kd.fi.er.business.trip.v2.plugin.BizInfoPlugin.SERVER_DYNAMIC_OBJECT_MAP";
    

    private static class loadClass{
        private static BizInfoPlugin service=new BizInfoPlugin();
    }
    public static BizInfoPlugin getInstance(){
        return loadClass.service;
    }



    public Object getId(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("id");
    }

    public Object getAppKey(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("appkey");
    }

    /**
     * tripSyncLogParam must be non-null, because its trace id is the cache key. On a cache miss
     * the loader resolves the server and returns null when the mapping has none.
     */
    private DynamicObject getServer(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = ActionLocalCache.get().get(SERVER_DYNAMIC_OBJECT_MAP,
                tripSyncLogParam.getTraceid(),
                () -> {
            Object paramsob = map.get("params");
            Map<String, Object> params = (Map) paramsob;
            // map.params must hold "fieldmap"; without it the next line throws inside the loader.
            DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
            DynamicObject server1 = fieldmapping.getDynamicObject("server");
            if (null == server1) {
                return null;
            }
            // Replaces the reference held in the mapping with the full record, loaded by id from
            // the data cache.
            server1 = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(server1.getLong("id")), "er_biz_info");
            return server1;
        });
        return server;
    }

    public Object getTenantid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("tenantid");
    }

    public Object getAccountid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("accountid");
    }

    public Object getAppsecurity(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("appsecurity");
    }

    public Object getOrationid(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("orationid");
    }

    /**
     * The five reserved fields are returned as plain strings through the same cached record.
     */
    public Object getReservedfield1(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("reservedfield1");
    }

    public Object getReservedfield2(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("reservedfield2");
    }

    public Object getReservedfield3(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("reservedfield3");
    }
    public Object getReservedfield4(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("reservedfield4");
    }
    public Object getReservedfield5(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("reservedfield5");
    }

    public Object getSetcostorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("setcostorg");
    }

    public Object getSyncreqbillsettleorg(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?"":server.getString("syncreqbillsettleorg");
    }

    /**
     * 最后组织同步时间点
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLastSyncOrgTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Unlike the string getters, this returns the stored Date directly, and null when the
        // field mapping has no server.
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        return server==null?null:server.getDate("lastsyncorgtamp");
    }

    /**
     * 最后人员同步时间点
     * @param map
     * @param tripSyncLogParam
     * @return
     */
    public Object getLastSyncUserTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        DynamicObject server = this.getServer(map, tripSyncLogParam);
        // updateLastsyncTamp writes lastsyncpeopletamp as a yyyy-MM-dd HH:mm:ss string, and this
        // getter reads it back as a Date.
        return server==null?null:server.getDate("lastsyncpeopletamp");
    }


}
