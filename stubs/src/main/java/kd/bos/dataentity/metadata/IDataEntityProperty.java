// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** A property of an entity type. */
public interface IDataEntityProperty {
    String getName();

    LocaleString getDisplayName();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    Object getValue(DynamicObject entity);

    Object getValueFast(DynamicObject entity);

    void setValueFast(DynamicObject entity, Object value);
    String getAlias();
}
