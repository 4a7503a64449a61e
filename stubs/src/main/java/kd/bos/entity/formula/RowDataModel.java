// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/** The values a formula reads: the current row of an entry, then the head (of a model or an entity). */
public class RowDataModel {
    private final String entryName;
    private final IDataModel model;
    private DynamicObject head;
    private DynamicObject row;

    public RowDataModel(String entryName, IDataModel model) {
        this.entryName = entryName;
        this.model = model;
    }

    public RowDataModel(String entryName, Object type) {
        this(entryName, (IDataModel) null);
    }

    public void setRowContext(DynamicObject row, int rowIndex) {
        this.row = row;
    }

    public void setRowContext(DynamicObject entity) {
        this.head = entity;
    }

    /** The value of `field` on the row, else on the head; false when neither has it. */
    public boolean tryGetValue(String field, OutValue<Object> value) {
        for (DynamicObject o : new DynamicObject[] {row, head, model == null ? null : model.getDataEntity()}) {
            if (o != null && o.containsProperty(field)) {
                value.set(o.get(field));
                return true;
            }
        }
        return false;
    }
}
