/*
 * Wraps an IDataModel and forwards reads to it, with no methods that write. The entry collection
 * and the main entity type pass through ObjectUtils.clone instead of being handed out directly.
 * Row values, properties, the field map and the entity name come straight from the model. The
 * wrapped model is fixed at construction.
 */
package kd.fi.er.business.invoicecloud.provider.param;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang.ObjectUtils;

public class DataModelProxy {

    /**
     * Every method reads through this model, and nothing in the class replaces or modifies it
     * after the constructor.
     */
    private IDataModel dataModel;

    public DataModelProxy(IDataModel dataModel) {
        this.dataModel = dataModel;
    }




    /**
     * 获取单据体数据
     *
     * @param entryName
     * @return
     */
    public DynamicObjectCollection getEntryEntity(String entryName) {
        DynamicObjectCollection entryEntity = this.dataModel.getEntryEntity(entryName);

        // The collection passes through ObjectUtils.clone, so the caller gets the clone result
        // instead of the model's own entry collection.
        return (DynamicObjectCollection)ObjectUtils.clone(entryEntity);
    }

    public Object getValue(String propName) {
        return this.dataModel.getValue(propName);
    }

    public Object getValue(String propName, int rowIndex) {
        return this.dataModel.getValue(propName, rowIndex);
    }

    /**
     * 获取子单据体数据
     *
     * @param propName
     * @param rowIndex
     * @param parentRowId
     * @return
     */
    public Object getValue(String propName, int rowIndex, int parentRowId) {
        // The row index and the parent row index are passed unchanged to the model's
        // three-argument getValue, which reads a sub-entry value.
        return this.dataModel.getValue(propName, rowIndex, parentRowId);
    }



    public int getEntryRowCount(String entryName) {
        return this.dataModel.getEntryRowCount(entryName);
    }

    /**
     * 根据属性名获取属性
     *
     * @param propName
     */
    public IDataEntityProperty getProperty(String propName) {
        return this.dataModel.getProperty(propName);
    }

    /**
     * Unlike getEntryEntity and getDataEntityType, this returns the entity type's field map as the
     * model provides it, without cloning.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        return this.dataModel.getDataEntityType().getAllFields();
    }

    public String getEntityName() {
        return this.dataModel.getDataEntityType().getName();
    }


    public MainEntityType getDataEntityType() {
        MainEntityType dataEntityType = this.dataModel.getDataEntityType();
        // Uses the same clone step as getEntryEntity. Note that getAllFields and getEntityName
        // still read the uncloned type.
        return (MainEntityType)ObjectUtils.clone(dataEntityType);
    }
}
