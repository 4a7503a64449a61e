/*
 * Builds an in-memory index of er_include_employee records, grouped first by the sourcebilltype
 * they belong to (accommodation or vehicle standard) and then by each user id on the record's
 * entry rows. Each initial method runs one filtered load and adds its results to the shared map
 * under its own type key. Both methods can therefore be called on the same instance without
 * clearing each other. getInCludeEmployeesByStand then returns the per-user map for one type.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class IncludeEmployeeObj {
    private static final Log logger = LogFactory.getLog(IncludeEmployeeObj.class);

    /**
     * The outer key is the sourcebilltype string and the inner key is a user id. Each list holds
     * whole er_include_employee records, so one record appears under every user listed on its
     * entry rows.
     */
    Map<String, Map<Long, List<DynamicObject>>> includeEmployeeObjMap = new HashMap<>();

    public void initialAccIncludeEmployeeObj(Set<Long> users ){
        // Null users are replaced by an empty set, so the filter is always built from a
        // collection.
        QFilter userFilter =     new QFilter("entryentity.user", "in", users == null ? new HashSet<>(0) : users);
        QFilter sourcebilltypeFilter = new QFilter("sourcebilltype", "=", "er_tripstand_accmodation");
        // Only records of the accommodation standard type are loaded, with just the entry user and
        // tripstandard fields.
        userFilter = userFilter.and(sourcebilltypeFilter);
        DynamicObject[] inCludeEmployees = BusinessDataServiceHelper.load(
                "er_include_employee",
                "entryentity.user,tripstandard",
                new QFilter[]{userFilter});
        if(inCludeEmployees != null && inCludeEmployees.length > 0){
            // The type bucket is created only when at least one record was loaded, so an empty
            // result adds no key for this type.
            Map<Long, List<DynamicObject>> accIncludeMap = includeEmployeeObjMap.computeIfAbsent("er_tripstand_accmodation",k ->new  HashMap<>(0));
            for(DynamicObject inCludeEmployee: inCludeEmployees){
                DynamicObjectCollection userEntryCollection = inCludeEmployee.getDynamicObjectCollection("entryentity");
                for (DynamicObject userDynObj :userEntryCollection ){
                    Long userId = userDynObj.getLong("user.id") ;
                    // If the same user appears on two entry rows of one record, that record is
                    // added to the user's list twice.
                    List<DynamicObject> inCludeEmployeesArray  = accIncludeMap.computeIfAbsent(userId, k -> new ArrayList<>(0));
                    inCludeEmployeesArray.add(inCludeEmployee);
                }
            }
        }
    }

    public void initialVehicleIncludeEmployeeObj(Set<Long> users ){
        QFilter userFilter =     new QFilter("entryentity.user", "in", users == null ? new HashSet<>(0) : users);
        QFilter sourcebilltypeFilter = new QFilter("sourcebilltype", "=", "er_tripstandard_vehicle");
        userFilter = userFilter.and(sourcebilltypeFilter);
        DynamicObject[] inCludeEmployees = BusinessDataServiceHelper.load(
                "er_include_employee",
                "entryentity.user,tripstandard",
                new QFilter[]{userFilter});
        if(inCludeEmployees != null && inCludeEmployees.length > 0){
            Map<Long, List<DynamicObject>> accIncludeMap = includeEmployeeObjMap.computeIfAbsent("er_tripstandard_vehicle",k ->new  HashMap<>(0));
            for(DynamicObject inCludeEmployee: inCludeEmployees){
                DynamicObjectCollection userEntryCollection = inCludeEmployee.getDynamicObjectCollection("entryentity");
                for (DynamicObject userDynObj :userEntryCollection ){
                    // An entry row with no user is filed under id 0L instead of reading user.id.
                    Long userId = userDynObj.get("user") == null ? 0L : userDynObj.getLong("user.id") ;
                    List<DynamicObject> inCludeEmployeesArray  = accIncludeMap.computeIfAbsent(userId, k -> new ArrayList<>(0));
                    inCludeEmployeesArray.add(inCludeEmployee);
                }
            }
        }
    }

    public Map<Long, List<DynamicObject>> getInCludeEmployeesByStand(String stand){
        // An absent type yields a new empty map that is not stored, so anything added to it does
        // not reach the index.
        return includeEmployeeObjMap.getOrDefault(stand, new HashMap<>(0));
    }

    public void printContains(){
        if(includeEmployeeObjMap != null && !includeEmployeeObjMap.isEmpty()){
            includeEmployeeObjMap.entrySet().stream().forEach(e ->{
                e.getValue().entrySet().stream().forEach( ev -> {
                    StringBuilder  containsBuilder = new StringBuilder(" includeEmployeeObjMap contains : ");
                    containsBuilder.append(" type ").append(e.getKey());
                    containsBuilder.append(" userid ").append(ev.getKey());
                    containsBuilder.append(" userDynObj ").append(ev.getValue().toString());
                    logger.info(containsBuilder.toString());
                });
            });
        }else{
            logger.info(" includeEmployeeObjMap contains is empty");
        }
    }
}
