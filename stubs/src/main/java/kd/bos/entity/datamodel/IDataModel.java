// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/** The data of an open form: its entity, field values on the head and on entry rows. */
public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    IDataEntityProperty getProperty(String name);

    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    Object getValue(String name, int rowIndex, int parentRowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    void setValue(String name, Object value, int rowIndex, int parentRowIndex);

    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    void setItemValueByNumber(String name, String number, int rowIndex);

    DynamicObjectCollection getEntryEntity(String entryName);

    int getEntryRowCount(String entryName);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex);

    DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex);

    int getEntryCurrentRowIndex(String entryName);

    void setEntryCurrentRowIndex(String entryName, int rowIndex);

    int createNewEntryRow(String entryName);

    int insertEntryRow(String entryName, int rowIndex);

    int[] appendEntryRow(String entryName, int afterRowIndex, int count);

    int[] batchCreateNewEntryRow(String entryName, int count);

    int[] batchCreateNewEntryRow(String entryName, TableValueSetter values);

    void deleteEntryRow(String entryName, int rowIndex);

    void deleteEntryRows(String entryName, int[] rowIndexes);

    void deleteEntryData(String entryName);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void updateCache();
}
