/*
 * Translates an incoming JSON value into a bill value, using the er_trip_enum rows of the current
 * server. getEnum resolves the server id through BizInfoPlugin and obtains a billfield →
 * (jsonvalue → billvalue) map from ActionLocalCache, keyed by TRIP_ENUM_MAP and that id, with
 * getEnumMap as the loader. It then looks up jsonfield and jsonvalue in that map. A blank server
 * id or field, or an unmatched field or value, yields an empty string.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

public class EnumPlugin {

    /**
     * Cache region name passed to ActionLocalCache; entries under it are keyed by server id.
     */
    public static final String TRIP_ENUM_MAP = "kd.fi.er.business.trip.v2.plugin.EnumPlugin.TRIP_ENUM_MAP" ;
    private static final Log logger = LogFactory.getLog(EnumPlugin.class);

    private static class loadClass {
        private static EnumPlugin service=new EnumPlugin();
    }

    public static EnumPlugin getInstance(){
        return loadClass.service;
    }

    public String getEnum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        // Catches a jsonvalue key that is present but mapped to null.
        if(null==map.getOrDefault("jsonvalue","")){
            logger.info("EnumPlugin getEnum jsonvalue is null");
            return "";
        }
        String billfield=map.getOrDefault("jsonfield","").toString();
        String serverId = BizInfoPlugin.getInstance().getId(map, tripSyncLogParam).toString();
        if(StringUtils.isBlank(serverId) || StringUtils.isBlank(billfield)){
            logger.info("EnumPlugin getEnum serverId:{},billfield:{}",serverId,billfield);
            return "";
        }
        String jsonValue=map.get("jsonvalue").toString();
        Map<String, Map<String, String>> enumMap = ActionLocalCache.get().get(EnumPlugin.TRIP_ENUM_MAP, serverId, ()->getEnumMap(serverId));

        // An unknown billfield falls back to an empty map, so the lookup below returns "".
        Map<String,String> billfieldMap=enumMap.getOrDefault(billfield,new HashMap<>());
        return billfieldMap.getOrDefault(jsonValue,"");
    }

    /**
     * Builds the two-level map from every er_trip_enum row whose server equals serverId. When two
     * rows share a billfield and jsonvalue, the one iterated later overwrites the other. serverId
     * must parse as a long.
     */
    private Map<String, Map<String, String>> getEnumMap(String serverId) {

        HashMap<String, Map<String, String>> enumMap = new HashMap<>();
        if(StringUtils.isBlank(serverId)){
            return enumMap;
        }
        Map<Object, DynamicObject> tripEnum = BusinessDataServiceHelper.loadFromCache("er_trip_enum", new QFilter[]{new QFilter("server", "=",Long.valueOf(serverId))});
        for(DynamicObject value:tripEnum.values()){
            String billfield = value.getString("billfield");
            if(null==enumMap.get(billfield)){
                HashMap<String, String> map = new HashMap<>(); ;
                map.put(value.getString("jsonvalue"),value.getString("billvalue"));
                enumMap.put(billfield,map);
            }else {
                enumMap.get(billfield).put(value.getString("jsonvalue"),value.getString("billvalue"));
            }

        }
        return enumMap;
    }
}
