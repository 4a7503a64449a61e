/*
 * Resolves values from a bill for the trip-sync mapping. Each method reads a bill or bill number
 * from its argument map and returns a field value, the external id mapped to that bill, or the
 * bill's entity name. These methods do not read their TripSyncLogParam argument. One shared
 * instance is created lazily through a holder class.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class BillPlugin {

    private static final Log logger = LogFactory.getLog(BillPlugin.class);

    //请求单据动态对象
    public static final String REQ_BILL_DYNAMIC_OBJECT = "kd.fi.er.business.trip.v2.plugin.BillPlugin.BILL_DYNAMIC_OBJECT";


    /**
     * Holder class: the JVM creates the instance once, on the first getInstance call.
     */
    private static class loadClass{
        private static BillPlugin service=new BillPlugin();
    }
    public static BillPlugin getInstance(){
        return loadClass.service;
    }



    /**
     * 获取单据字段值
     * @param map
     * @return
     */
    public Object getFromBill(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        // Returns null when the map has no bill; otherwise returns the value at the "billfield"
        // path, with a missing path passed on as an empty string.
        DynamicObject bill =(DynamicObject)map.get("bill");
        if(null== bill){
            return null;
        }
        String mapsourcefield=  map.getOrDefault("billfield","").toString();
        return TripCommonUtil.getDValueByfield(bill, mapsourcefield);
    }

    /**
     * 获取对方系统预置单据的相关id
     * @param map
     * @return
     */
    public Object getOutDataId(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){

        DynamicObject bill =(DynamicObject)map.get("bill");
        if(null== bill){
            return null;
        }
        Long outDataId =0L;

        long id = bill.getLong("id") ;
        // Looks up the sync data-mapping rows whose innerdataid is this bill's id. The first row
        // with a non-zero outdataid wins, and 0 is returned when no row has one.
        DynamicObjectCollection query = QueryServiceHelper.query("er_tripsync_datamapping", "outdataid",
                new QFilter[] {new QFilter("innerdataid", "=", Long.valueOf(id))});
        if(null!= query){
            for (DynamicObject dynamicObject1 : query) {
                if(0L != dynamicObject1.getLong("outdataid")) {
                    outDataId=dynamicObject1.getLong("outdataid");
                    break;
                }

            }
        }

        return  outDataId;

    }

    /**
     * Finds the bill by the number in "jsonvalue" within params.billMapping and returns the name
     * of its entity type. A blank number or an unknown bill returns an empty string.
     */
    public Object getOaBillFormId(Map<String,Object> map,TripSyncLogParam tripSyncLogParam){
        //单号
        String billNo =  map.getOrDefault("jsonvalue","").toString();
        if(StringUtils.isBlank(billNo)){
            logger.info("BillPlugin getOaBillFormId billNo is null");
            return "";
        }
        //参数
        Map params = ( Map) map.get("params");
        //billNo:DynamicObject
        Map<String,DynamicObject> billMapping = (Map<String,DynamicObject>)params.getOrDefault("billMapping",new HashMap<>());
        DynamicObject bill = billMapping.get(billNo);
        if(bill == null){
            logger.info("BillPlugin getOaBillFormId dynamicObject is null");
            return "";
        }
        return bill.getDynamicObjectType().getName();
    }


}
