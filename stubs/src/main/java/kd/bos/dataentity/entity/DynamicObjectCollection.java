// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The rows of an entry (or the rows a query returns), each a DynamicObject of the item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /** Creates a row of the item type, adds it at the end and returns it (an entry row numbered in "seq"). */
    public DynamicObject addNew() {
        if (itemType == null) {
            itemType = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        if (itemType instanceof kd.bos.entity.EntryType) {
            row.set("seq", size());
        }
        standin.Metadata.applyDefaults(row);
        return row;
    }

    /** Numbers entry rows by position in "seq" (1, 2, ...). */
    public void renumber() {
        if (itemType instanceof kd.bos.entity.EntryType) {
            for (int i = 0; i < size(); i++) {
                get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        if (row != null && itemType == null) {
            itemType = row.getDynamicObjectType();
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null && row.getParent() == null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    public int getRowCount() {
        return size();
    }

    public int getStartRowIndex() {
        return 0;
    }
}
