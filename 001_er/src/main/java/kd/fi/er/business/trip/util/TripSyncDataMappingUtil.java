/*
 * Stores and reads rows of er_tripsync_datamapping, each tying an internal record, keyed by
 * innerdataid or number, to an outdataid for one server and data type, and picks a budget-center
 * value from a config switch. saveTripSyncDataMapping reads existing rows through
 * getDataMappingMapByFilter, the query behind every lookup here. It reuses stored row ids and
 * splits the batch into inserts and updates. All lookups in one save use the first element's
 * server and datatype, so rows of any other pair are checked against that pair's mappings.
 * getBudgetCenterId reads an org id from a bill model and translates it through a map the caller
 * passes in.
 */
package kd.fi.er.business.trip.util;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.DailyVehicleBillModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据映射保存/获取工具类
 * 会根据唯一标识保存不重复的数据
 */

public class TripSyncDataMappingUtil
{
    private static Log logger = LogFactory.getLog(TripSyncDataMappingUtil.class);

    public static final String ORG = "bos_org";
    public static final String USER = "bos_user";
    public static final String TRIPREQ = "er_tripreq";
    public static final String DAILYVEHICLE = "er_dailyvehicle";


    public static void saveTripSyncDataMapping(List<TripSyncDataMappingModel> dataMappingList)
    {
        // A null or empty list does nothing. Otherwise rows are built in list order, then split
        // into new and existing rows, and new rows are saved before existing ones are updated.
        if (dataMappingList == null || dataMappingList.size() < 1) {
            return;
        }


        DynamicObjectType billType = EntityMetadataCache.getDataEntityType("er_tripsync_datamapping");
        //以第一条数据的server/datatype加载已有映射
        TripSyncDataMappingModel model = dataMappingList.get(0);
        HashMap<Object, Object> mappingData = Maps.newHashMapWithExpectedSize(16);

        // Which key kinds go into mappingData depends only on the first element: if it has no
        // innerdataid, no later row's innerdataid can be found here, and the same holds for
        // number.
        if (model.getInnerdataid() != null)
        {
            mappingData = getIdDataMappingMap(model.getServer(), model.getDatatype());
        }
        // When the first element has both innerdataid and number, the number-keyed mappings are
        // added to the innerdataid-keyed ones, so the checks below find either key.
        if (model.getNumber() != null)
        {
            mappingData.putAll(getNumDataMappingMap(model.getServer(), model.getDatatype()));

        }

        //根据innerdataid去查询映射id,防止重复插入 也会缓存起来，提高调用者的速度
        HashMap<Object ,Object> idMappingData = getMappingDataId(model.getServer(), model.getDatatype());
        //根据number去查询映射id,只有number的数据也更新到已有映射
        QFilter numFilter = new QFilter("server", "=", model.getServer());
        numFilter.and(new QFilter("datatype", "=", model.getDatatype()));
        // Maps number to the stored row's own id. The cast holds because getDataMappingMapByFilter
        // builds a HashMap on both of its return paths.
        HashMap<Object ,Object> numIdMappingData = (HashMap<Object,Object>) getDataMappingMapByFilter(numFilter, "number", "id");

        List<DynamicObject> dynamicObjects = new LinkedList<>();
        // Copied into an effectively final local so the lambdas below can read it.
        HashMap<Object, Object> finalMappingData = mappingData;
        dataMappingList.stream().forEach(dataMapping -> {
            DynamicObject dataMappingInfo = new DynamicObject(billType);
            dataMappingInfo.set("server", dataMapping.getServer());
            dataMappingInfo.set("datatype", dataMapping.getDatatype());
            // createtime is left out only when the innerdataid is already mapped, so an update
            // keeps the stored creation time. A row mapped only by number still carries it.
            if (!finalMappingData.containsKey(dataMapping.getInnerdataid())) {
                dataMappingInfo.set("createtime", dataMapping.getCreatetime());
            }
            // Every row, new or updated, gets the current time as modifytime.
            dataMappingInfo.set("modifytime", new Date());
            if (dataMapping.getNumber() != null)
            {
                dataMappingInfo.set("number", dataMapping.getNumber());
            }
            if (dataMapping.getInnerdataid() != null)
            {
                dataMappingInfo.set("innerdataid", dataMapping.getInnerdataid());
            }
            if (dataMapping.getOutdataid() != null) {
                dataMappingInfo.set("outdataid", dataMapping.getOutdataid());
            }
            // Reusing the stored id, found by innerdataid or else by number, makes the update
            // write to the existing row. A row mapped by neither leaves id unset, and the save
            // assigns a new one.
            if (dataMapping.getInnerdataid() != null && idMappingData.containsKey(dataMapping.getInnerdataid()))
            {
                dataMappingInfo.set("id", idMappingData.get(dataMapping.getInnerdataid()));
            }
            else if (dataMapping.getNumber() != null && numIdMappingData.containsKey(dataMapping.getNumber()))
            {
                dataMappingInfo.set("id", numIdMappingData.get(dataMapping.getNumber()));
            }


            dynamicObjects.add(dataMappingInfo);
        });
        if (dynamicObjects.size() > 0) {
            List<DynamicObject> updateDynamicObjects = new LinkedList<>();
            List<DynamicObject> newAddDynamicObjects = new LinkedList<>();
            logger.info("Line 57 待新增数据" + dynamicObjects);
            //更新数据
            dynamicObjects.forEach( dynamicObject -> {
                // An innerdataid of 0 is treated as absent. A row goes to one list only: to update
                // when either of its keys is mapped, else to new.
                if (dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0L) {
                    // Example: a stored row has innerdataid 100 and outdataid 5. An incoming row
                    // with innerdataid 100 is found here, skipped createtime above and lands in
                    // the update list. An incoming 101 with no number falls through to the new
                    // list.
                    if (finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                        updateDynamicObjects.add(dynamicObject);
                        return;
                    }
                }
                //number不为空时 用number去找映射关系
                if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number"))) {
                    if (finalMappingData.containsKey(dynamicObject.get("number"))) {
                        updateDynamicObjects.add(dynamicObject);
                        return;
                    }
                }

                //映射中不存在的 是新增的数据
                if (dynamicObject.get("innerdataid") != null && dynamicObject.getLong("innerdataid") != 0L) {
                    if (!finalMappingData.containsKey(dynamicObject.get("innerdataid"))) {
                        newAddDynamicObjects.add(dynamicObject);
                        return;
                    }
                }

                // A row with neither a nonzero innerdataid nor a non-empty number reaches neither
                // list and is not written.
                if (dynamicObject.get("number") != null && StringUtils.isNotEmpty(dynamicObject.getString("number"))) {
                    if (!finalMappingData.containsKey(dynamicObject.get("number"))) {
                        newAddDynamicObjects.add(dynamicObject);
                    }
                }

            });

            //保存数据
            SaveServiceHelper.save(newAddDynamicObjects.toArray(new DynamicObject[newAddDynamicObjects.size()]));
            //更新数据
            SaveServiceHelper.update(updateDynamicObjects.toArray(new DynamicObject[updateDynamicObjects.size()]));

        }



    }

    @Deprecated
    public static HashMap<Object, Object> getNumDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));

        return (HashMap<Object,Object>) getDataMappingMapByFilter(uFilter,"number","outdataid");
    }

    @Deprecated
    public static HashMap<Object, Object> getIdDataMappingMap(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));

        return (HashMap<Object,Object>) getDataMappingMapByFilter(uFilter,"innerdataid","outdataid");
    }





    public static Map<Object, Object> getDataMappingMapByFilter(QFilter uFilter,String keyProp, String valueProp) {

        // Rows with outdataid 0 are dropped from every lookup in this class. A stored row without
        // an external id therefore counts as unmapped, and an incoming row with its key is classed
        // as new.
        uFilter = uFilter.and(new QFilter("outdataid", "!=", 0L));
        QFilter[] qFilters = {uFilter};
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("er_tripsync_datamapping",
                "id,datatype,number,innerdataid,outdataid", qFilters);

        // Returns an empty map, not null, when nothing matches, so callers can use the result
        // directly.
        if (objectDynamicObjectMap == null || objectDynamicObjectMap.size() < 1) {
            return new HashMap<>();
        }

        Map<Object, Object> dataMappingMap = new HashMap<>(2);
        objectDynamicObjectMap.values().stream().forEach(mapping -> {
            // Each row becomes keyProp → valueProp. When two rows share a key, the one iterated
            // last wins.
            dataMappingMap.put(mapping.get(keyProp), mapping.get(valueProp));
        });

        return dataMappingMap;

    }

    /**
     * Maps innerdataid to the mapping row's own id, which the save uses to direct updates at
     * existing rows.
     */
    public static HashMap<Object, Object> getMappingDataId(String server, String dataType) {
        QFilter uFilter = new QFilter("server", "=", server);
        uFilter.and(new QFilter("datatype", "=", dataType));

        return (HashMap<Object,Object>) getDataMappingMapByFilter(uFilter,"innerdataid","id");



    }

    /**
     * 根据参数设置 获取预算中心id
     */
    public static Object getBudgetCenterId(DailyVehicleBillModel billModel, TripReqbillModel reqbill, Map<Object, Object> dataOrgMappingMap)
    {
        //0 部门 1 公司 2 费用承担部门 3 费用承担公司
        int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);

        // Setting budget_center_id defaults to 1, the company.
        Object returnValue = null;
        // Each case reads its id from billModel if present, else from reqbill. A null id returns
        // null at once, and otherwise the id is looked up in dataOrgMappingMap, which may itself
        // yield null. A setting outside 0 to 3 matches no case and returns null.
        switch (paramValue) {
            //部门
            case 0 : {
                Long dept=null;
                if(billModel!=null){
                    dept=billModel.getDeptId();
                }else if(reqbill!=null){
                    dept=reqbill.getDeptId();
                }
                logger.info("getBudgetCenterId current dept {}", dept);
                if (dept == null) {
                    return null;
                }
                // The key is a Long, so there is a hit only when the map holds an equal Long key.
                returnValue = dataOrgMappingMap.get(dept);
                break;
            }
            //公司
            case 1 : {
                Long companyId=null;
                if(billModel!=null){
                    companyId=billModel.getCompanyId();
                }else if(reqbill!=null){
                    companyId=reqbill.getCompanyId();
                }
                logger.info("getBudgetCenterId current companyid {}", companyId);
                if (companyId == null) {
                    return null;
                }
                returnValue = dataOrgMappingMap.get(companyId);
                break;
            }
            case 2 : {
                Long costDeptId = null;
                if (billModel != null) {
                    costDeptId = billModel.getCostdeptId();
                } else if (reqbill != null) {
                    costDeptId = reqbill.getCostdeptId();
                }
                logger.info("getBudgetCenterId current costDeptId {}", costDeptId);
                if (costDeptId == null) {
                    return null;
                }
                returnValue = dataOrgMappingMap.get(costDeptId);
                break;
            }
            case 3 : {
                Long costCompanyId = null;
                if (billModel != null) {
                    costCompanyId = billModel.getCostCompanyId();
                } else if (reqbill != null) {
                    costCompanyId = reqbill.getCostCompanyId();
                }
                logger.info("getBudgetCenterId current costCompanyId {}", costCompanyId);
                if (costCompanyId == null) {
                    return null;
                }
                returnValue = dataOrgMappingMap.get(costCompanyId);
                break;
            }
            //暂时可存在null
        }
        return returnValue;
    }


}
