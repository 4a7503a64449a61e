/*
 * Derives a vehicle type code for a trip order from the bill whose number arrives as jsonvalue,
 * looked up in params.billMapping.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;

public class OrderPlugin {

    private static class loadClass {
        private static OrderPlugin service=new OrderPlugin();
    }

    public static OrderPlugin getInstance(){
        return loadClass.service;
    }

    /**
     * Returns "1" for a trip request bill and the bill's own vehicletype for a daily vehicle bill
     * that has that property. For a daily apply bill it returns the code TripCommonUtil maps from
     * reimbursetype. It returns "3" when the number, params, mapping or bill is missing, or when
     * the bill type matches none of these.
     */
    public String getVehicleType(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        String oaBillNo=(String)map.getOrDefault("jsonvalue","");
        if(StringUtils.isBlank(oaBillNo)){
            return "3";
        }
        if(!map.containsKey("params") || null==map.get("params")){
            return "3";
        }
        Map<String, Object> params=(Map<String, Object>)map.get("params");
        if(!params.containsKey("billMapping") || null==params.get("billMapping")){
             return "3";
        }
        Map<String,DynamicObject> billMapping=(Map<String,DynamicObject>) params.get("billMapping");
        DynamicObject bill=billMapping.get(oaBillNo);
        if(null==bill){
            return "3";
        }
        if(ErEntityTypeUtils.isTripReqBill(bill.getDataEntityType().getName())){
            return "1";
        }
        // A daily vehicle bill lacking vehicletype does not return here but falls through to the
        // daily apply check.
        if(ErEntityTypeUtils.isDailyVehicleBill(bill.getDataEntityType().getName())
                && bill.containsProperty("vehicletype")){
            return bill.getString("vehicletype");
        }
        if(ErEntityTypeUtils.isDailyApplyBill(bill.getDataEntityType().getName())){
            // A daily apply bill without reimbursetype gets the default "3".
            if(!bill.containsProperty("reimbursetype")){
                return "3";
            }
            String type = bill.getString("reimbursetype");
            String vehicleType = TripCommonUtil.getReimburseType(type);

            return vehicleType;
        }
        return "3";
    }
}
