// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** An entry row with its index. */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final int parentRowIndex;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this(rowIndex, dataEntity, -1);
    }

    public RowDataEntity(int rowIndex, DynamicObject dataEntity, int parentRowIndex) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.parentRowIndex = parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }
}
