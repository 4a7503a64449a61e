/*
 * Finds the one DiDi car regulation that applies to a person. getDiDiUserInfo supplies the
 * regulation ids DiDi holds for the phone number. These are matched against cached
 * er_trip_carregulation records, filtered by scene type or by approval type and keyed by their
 * number. Both lookups return the one matching id, and null when nothing or more than one matches.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DiDiTripCarRegulationUtil {

    private static Log logger = LogFactory.getLog(DiDiTripCarRegulationUtil.class);


    /**
     * 获取人员的用车制度信息
     *
     * @param userPhone
     * @param scenetype
     */
    public static String getUserTripCarRegulation(String userPhone,String scenetype) {
        //根据人员手机号，获取人员的用车制度列表信息
        HashMap<String, Object> didiUserMap = DiDiServiceUtil.getDiDiUserInfo(userPhone);
        // This is null when DiDi returned an error, or returned no map with regulation_id because
        // no single member matched the phone.
        ArrayList regulationIds = didiUserMap == null ? null : (ArrayList) didiUserMap.get("regulation_id");
        if (regulationIds == null || regulationIds.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,当前手机号为:" + userPhone + "的人员,出差用车制度数据为空!");
            return null;
        }
        //从缓存中获取全部的出差用车制度，封装成outId为key，实体对象为value的map
        Map<String, DynamicObject> tripRegulationObjOutIdMap = getAllTripCarRegulation(scenetype);
        // getData returns null when the cache holds no regulation for this scene type.
        if(tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.size() == 0){
            logger.info("商旅集成,获取人员用车制度,当前出差用车制度数据为空!");
            return null;
        }
        //获取用户对应的出差用车制度列表--默认一个人员一个出差用车制度，但是是列表-因此这里判断下多个的情况，最终返回一个
        List curUserTripRegulationList = new ArrayList();
        // Keeps only the DiDi ids that equal a local regulation number; ids with no local record
        // are dropped.
        for(int i = 0; i < regulationIds.size(); ++i){
            if(tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))){
                curUserTripRegulationList.add(regulationIds.get(i));
            }
        }
        String userTripRegulationOutId = null;
        // For DiDi ids [a, b] with only a held locally, a is returned. If both are held locally,
        // the conflict is only logged and the result stays null.
        if(curUserTripRegulationList != null && curUserTripRegulationList.size() == 1) {
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
        }else if(curUserTripRegulationList != null && curUserTripRegulationList.size() > 1) {
                logger.info("商旅集成,获取人员用车制度,当前手机号为:" + userPhone + "的人员,出差用车制度为多个,请联系管理员去滴滴系统查询并修改成唯一一个出差用车制度");
        }
        return userTripRegulationOutId;

    }

    /**
     * 获取指定场景类型的全部用车制度
     *
     * @param scenetype
     */
    public static Map<String, DynamicObject> getAllTripCarRegulation(String scenetype) {
        //获取缓存中的所有的用车制度

        QFilter qFilter = new QFilter("scenetype", "=",scenetype);
        // The same field list as the approval-type lookup, minus approvaltype.
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota";
        return getData(qFilter, setectProperties);
    }

    /**
     * loadFromCache returns records keyed by internal id. They are re-keyed by their number, which
     * is the id DiDi reports, so callers can match DiDi ids directly. Returns null when nothing is
     * loaded.
     */
    private static Map getData(QFilter qFilter,  String setectProperties) {
        Map<Object, DynamicObject> tripRegulationObjInnerIdMap = BusinessDataServiceHelper.loadFromCache("er_trip_carregulation",
                setectProperties,new QFilter[]{qFilter});
        if (tripRegulationObjInnerIdMap == null || tripRegulationObjInnerIdMap.size() < 1) {
            return null;
        }
        // 提取主数据的number，作为接口将要返回用车制度的key
        Map tripRegulationObjOutIdMap = Maps.newHashMapWithExpectedSize(tripRegulationObjInnerIdMap.size());
        // 遍历缓存中的用车制度，存入结果key-value中
        for (Map.Entry<Object, DynamicObject> entry : tripRegulationObjInnerIdMap.entrySet()) {
            DynamicObject tripRegulationObj = entry.getValue();
            // If two records share a number, only one survives in the map, whichever HashMap puts
            // last.
            String tripRegulationOutId = (String) tripRegulationObj.get("number");
            tripRegulationObjOutIdMap.put(tripRegulationOutId,entry.getValue());
        }
        return tripRegulationObjOutIdMap;
    }

    /**
     * 获取人员对应的用车制度相关信息
     * @param userPhone
     * @param approvalType 审批类型
     */
    public static String getUserTripCarRegulationByVehicle(String userPhone,Integer approvalType){
        //根据人员手机号，获取人员的用车制度列表信息
        HashMap<String, Object> didiUserMap = DiDiServiceUtil.getDiDiUserInfo(userPhone);
        ArrayList regulationIds = didiUserMap == null ? null : (ArrayList) didiUserMap.get("regulation_id");
        if (regulationIds == null || regulationIds.size() == 0) {
            logger.info("商旅集成,获取人员用车制度,当前手机号为:" + userPhone + "的人员,出差用车制度数据为空!");
            return null;
        }
        //从缓存中获取对应审批类型的出差用车制度，封装成outId为key，实体对象为value的map
        QFilter qFilter = new QFilter("approvaltype", "=",String.valueOf(approvalType));
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota,approvaltype";
        // Same matching as getUserTripCarRegulation, but the filter is on approvaltype, compared
        // as a string.
        Map<String, DynamicObject> tripRegulationObjOutIdMap = getData(qFilter, setectProperties);

        if(tripRegulationObjOutIdMap == null || tripRegulationObjOutIdMap.size() == 0){
            logger.info("Line 86 商旅集成,获取人员用车制度,当前出差用车制度数据为空!");
            return null;
        }
        //获取用户对应的出差用车制度列表--默认一个人员一个出差用车制度，但是是列表-因此这里判断下多个的情况，最终返回一个
        List curUserTripRegulationList = new ArrayList();
        for(int i = 0; i < regulationIds.size(); ++i){
            if(tripRegulationObjOutIdMap.containsKey(regulationIds.get(i))){
                curUserTripRegulationList.add(regulationIds.get(i));
            }
        }
        String userTripRegulationOutId = null;
        // As above: one match is returned, and several matches are logged and give null.
        if(curUserTripRegulationList != null && curUserTripRegulationList.size() == 1) {
            userTripRegulationOutId = (String) curUserTripRegulationList.get(0);
        }else if(curUserTripRegulationList != null && curUserTripRegulationList.size() > 1) {
            logger.info("Line 100 商旅集成,获取人员用车制度,当前手机号为:" + userPhone + "的人员,出差用车制度为多个,请联系管理员去滴滴系统查询并修改成唯一一个出差用车制度");
        }
        return userTripRegulationOutId;
    }

}
