// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.designer.botp;

import kd.bos.entity.MainEntityType;

public class EntityParseHelper {
    public static String buildPropFullCaption(MainEntityType mainEntityType, String text) {
        kd.bos.dataentity.metadata.IDataEntityProperty p = mainEntityType.findProperty(text);
        return p == null ? text : p.getDisplayName().getLocaleValue();
    }
}
