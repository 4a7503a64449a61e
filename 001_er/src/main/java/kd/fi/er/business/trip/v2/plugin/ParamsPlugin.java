/*
 * Looks up a value in the context's "params" map, using the name held in "billfield" or
 * "jsonfield" as the key, and turns integer text into a Long. Both methods return "" when params
 * is absent or the key is missing.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

import org.apache.commons.lang3.math.NumberUtils;

public class ParamsPlugin {
    private static final Log logger = LogFactory.getLog(ParamsPlugin.class);

    private static class loadClass{
        private static ParamsPlugin service = new ParamsPlugin();
    }

    public static ParamsPlugin getInstance() {
        return loadClass.service;
    }

    public Object getValueByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return "";
        }
        // Example: billfield "days" with params {"days":"3"} returns 3L; "-2" gives -2L; "abc" is
        // returned unchanged.
        Object o = params.getOrDefault(map.getOrDefault("billfield", ""), "");
        // Numeric text becomes a Long; parsable decimals such as "1.5" or values beyond the
        // long range are returned as given.
        if (NumberUtils.isParsable(o.toString())) {
            try {
                return Long.parseLong(o.toString());
            } catch (NumberFormatException e) {
                return o;
            }
        }
        return o;
    }

    public Object getJValueByParams(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        Map<String, Object> params = (Map<String, Object>) map.get("params");
        if (null == params) {
            return "";
        }
        // Same steps as getValueByParams, but the key name comes from "jsonfield".
        Object o = params.getOrDefault(map.getOrDefault("jsonfield", ""), "");
        if (NumberUtils.isParsable(o.toString())) {
            try {
                return Long.parseLong(o.toString());
            } catch (NumberFormatException e) {
                return o;
            }
        }
        return o;
    }
}
