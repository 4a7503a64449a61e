// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity an operation acts on, with its index and bill number. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    private final java.util.Map<String, Object> extended = new java.util.HashMap<>();

    /** A value of the data entity, or one the host keeps beside it (e.g. a conversion's "ConvertSource" rows). */
    public Object getValue(String name) {
        return extended.containsKey(name) ? extended.get(name) : dataEntity.get(name);
    }

    /** A value the host keeps beside the data entity. */
    public void setExtendedValue(String name, Object value) {
        extended.put(name, value);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
