/*
 * Walks each property of the entity's type in the type's property order and maps the property name
 * to a converted value. convertValue recurses into entry collections and reduces each reference to
 * its id, plus number and name when present. Locale strings collapse to the current locale's text,
 * and all other values pass through unchanged.
 */
package kd.fi.er.business.isc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 单据转简要实体: a bill as plain maps for the integration service, one key a property. Entries
 * become lists of maps; a referenced base data object becomes its id, number and name.
 */
public class DynamicObjConverToMapUtil {

    private static final String[] REF_FIELDS = {"number", "name"};

    private DynamicObjConverToMapUtil() {
    }

    public static Map<String, Object> convertDynamicObjToMap(DynamicObject dataEntity) {
        Map<String, Object> map = new LinkedHashMap<>();
        // A null entity yields an empty map, never null.
        if (dataEntity == null) {
            return map;
        }
        for (IDataEntityProperty property : dataEntity.getDataEntityType().getProperties()) {
            String name = property.getName();
            map.put(name, convertValue(dataEntity.get(name)));
        }
        return map;
    }

    private static Object convertValue(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(convertDynamicObjToMap(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            Map<String, Object> refMap = new LinkedHashMap<>();
            // A reference keeps just its id, number and name, so the walk does not expand the
            // referenced object's other properties or entries.
            refMap.put("id", ref.getPkValue());
            for (String field : REF_FIELDS) {
                if (ref.getDataEntityType().getProperties().containsKey(field)) {
                    refMap.put(field, convertValue(ref.get(field)));
                }
            }
            return refMap;
        }
        if (value instanceof ILocaleString) {
            // getLocaleValue picks the text for the current language, so the output depends on the
            // caller's locale.
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }
}
