/*
 * Refills a bill's multi-traveler and project-owner collections with users drawn from the
 * travelers of its trip entries; both steps do nothing unless the "Reservation_ personnel_range"
 * setting is on and entries exist. getPks gathers the deduplicated traveler ids, bos_user records
 * are loaded for them, and each loaded user becomes a new row of the target collection's type.
 * getMetaItems and judgeIsExistProp work as a pair: the first reads a form's runtime control items
 * and the second checks whether one of them is a field with a given key.
 */
package kd.fi.er.business.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public class TripReqBillUtil {

    /**
     * 设置多人出行人
     */
    public static void setMultiTravelers(DynamicObject dynamicObject, DynamicObjectCollection tripEntrys) {
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if (!emParameter) {
            return;
        }
        if (CollectionUtils.isEmpty(tripEntrys)) {
            return;
        }
        DynamicObjectCollection multiTravelers = dynamicObject.getDynamicObjectCollection("multitravelers");
        // The existing travelers are always cleared. The new collection is assigned only if some
        // users load, so ids with no bos_user row can leave it empty.
        multiTravelers.clear();
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id", new QFilter[]{new QFilter("id", "in", getPks(tripEntrys))});
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject user : users) {
            DynamicObject bases = new DynamicObject(multiTravelers.getDynamicObjectType());
            bases.set("fbasedataid", user);
            dynamicObjects.add(bases);
        }
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            dynamicObject.set("multitravelers", dynamicObjects);
        }

    }

    public static void synProjectOwer(DynamicObject dynamicObject, DynamicObjectCollection tripEntrys) {
        boolean emParameter = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
        if (!emParameter) {
            return;
        }
        if (CollectionUtils.isEmpty(tripEntrys)) {
            return;
        }
        DynamicObjectCollection projectower = dynamicObject.getDynamicObjectCollection("projectower");
        Set<Object> ids = getPks(tripEntrys);
        // Current owners are merged into the id set before the clear below, so they are kept
        // alongside the travelers; the set removes duplicates.
        projectower.forEach(obj->ids.add(ErCommonUtils.getPk(obj.get("fbasedataid"))));
        DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id",
                new QFilter[]{new QFilter("id", "in", ids)});
        projectower.clear();
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for (DynamicObject user : users) {
            DynamicObject bases = new DynamicObject(projectower.getDynamicObjectType());
            bases.set("fbasedataid", user);
            dynamicObjects.add(bases);
        }
        if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            dynamicObject.set("projectower", dynamicObjects);
        }

    }

    public static Set<Object> getPks(DynamicObjectCollection tripEntrys) {
        // The set removes duplicates across entries: a traveler on two entries gives one id. Null
        // traveler rows are skipped.
        Set<Object> ids = new HashSet<>(tripEntrys.size());
        for (DynamicObject tripEntry : tripEntrys) {
            DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
            Set<Long> pks = travelers.stream().filter(Objects::nonNull).map(travel -> ErCommonUtils.getPk(travel.get("fbasedataid")))
                    .collect(Collectors.toSet());
            ids.addAll(pks);
        }
        return ids;
    }


    public static List<ControlAp<?>> getMetaItems(String entityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        // Looks up the form metadata by the entity type's name used as the form number, then
        // returns all of that form's control items.
        FormMetadata taskMeta = MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityType.getName(), MetaCategory.Form), MetaCategory.Form);
        return taskMeta.getItems();
    }

    public static Boolean judgeIsExistProp(List<ControlAp<?>> metaItems, String prop) {
        for (ControlAp<?> metaItem : metaItems) {
            // Only FieldAp items count, and the key comparison ignores case, so "SerialNo" matches
            // a field keyed "serialno". An empty list returns false.
            if (metaItem instanceof FieldAp && metaItem.getKey().equalsIgnoreCase(prop)) {
                return true;
            }
        }
        return false;
    }
}
