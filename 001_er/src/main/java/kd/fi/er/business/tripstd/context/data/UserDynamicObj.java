/*
 * Caches bos_user records by id. Each record is loaded with its name, number and contact fields,
 * plus the entry rows that carry position, department and part-time flag. initialMapByUser adds
 * records to the cache, and the getters and containsUser read from it without further queries.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserDynamicObj {
    private static final Log logger = LogFactory.getLog(UserDynamicObj.class);

    Map<Long, DynamicObject> userObjMap = new HashMap<>();

    // user :id|name|number|email|phone|
    // entryentity: ["id", "position", "dpt", "ispartjob"]

    public void initialMapByUser(Set<Long> userIds ){
        QFilter qFilter =  new QFilter("id", "in", userIds);
        QFilter[] qFilters = {qFilter};
        String selectFields = "id,name,number,email,phone,entryentity.id,entryentity.position,entryentity.dpt,entryentity.ispartjob";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", selectFields, qFilters);
        if(dynamicObjects != null && dynamicObjects.length > 0){
            for (DynamicObject user:dynamicObjects ){
                // Keys come from each loaded record's own id, so a second call with overlapping
                // ids replaces the earlier records.
                userObjMap.put(user.getLong("id"),user);
            }
        }
    }

    public DynamicObject getUserObjByUserId(Long  userId){
        // Returns null for an id that was not loaded.
        return userObjMap.get(userId);
    }

    public boolean  containsUser(Long userId){
        return userObjMap.containsKey(userId);
    }

    public  Map<Long, DynamicObject>  getUserObjMap(){
        return  userObjMap;
    }

    public void printContains(){
        if(userObjMap != null && !userObjMap.isEmpty()){
            userObjMap.entrySet().stream().forEach(e ->{
                StringBuilder  containsBuilder = new StringBuilder(" UserDynamicObj contains : ");
                // Each log line holds the map entry's string form, so the id and the record appear
                // together.
                containsBuilder.append(e.toString());
                logger.info(containsBuilder.toString());
            });
        }else{
            logger.info(" UserDynamicObj contains is empty ");
        }
    }

}
