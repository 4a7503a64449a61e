/*
 * Runs the shared AbstractCityInvoke city-sync flow for XIECHENG under the function key
 * "tripCityInvoke", changing only the request parameters. process copies the caller's parameters
 * into a fresh map, forces "all" to "true" and delegates to the parent. convert and saveInfos pass
 * straight through to the parent.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.service.function.AbstractCityInvoke;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * 携程城市同步(all=true)
 *
 */
public class CTripCityWorldInvoke extends AbstractCityInvoke {

    private static Log logger = LogFactory.getLog(CTripCityWorldInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    @Override
    protected String function() {
        return "tripCityInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ?> params) throws TripException {
        Map<String, Object> tmpParam = Maps.newHashMapWithExpectedSize(16);
        if (params != null) {
            tmpParam.putAll(params);
        }
        // Put after putAll, so a caller-supplied "all" value is always overwritten; the caller's
        // map itself is never modified.
        tmpParam.put("all", "true");
        return super.process(tmpParam);
    }

    @Override
    protected Object convert(JSONObject jsonObject) throws TripException {
        return super.convert(jsonObject);
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        super.saveInfos(infos);
    }
}
