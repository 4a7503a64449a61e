// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** An entry of an entity: its value is the collection of the entry's rows. */
public class EntryProp extends DynamicProperty {
    private DynamicObjectType itemType;

    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public boolean isCollection() {
        return true;
    }
    public Object getItemType() {
        return null;
    }
    public void setItemType(EntryType entryType) {
    }
    public void setDefaultRows(int value) {
    }
    public void setAlias(String text) {
    }
    public void setDbIgnore(boolean flag) {
    }
}
