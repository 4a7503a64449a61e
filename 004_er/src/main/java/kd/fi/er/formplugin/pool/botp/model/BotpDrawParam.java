/*
 * A plain mutable holder: each field is null until its setter runs, and setters keep the
 * references they are given, so later changes to the passed set or row collection show through
 * this object. Being Serializable, it can only be serialized when the set and row collection it
 * holds can be.
 */
package kd.fi.er.formplugin.pool.botp.model;

import java.io.Serializable;
import java.util.Set;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

/**
 * Parameters of drawing expense records into a reimbursement bill: handed to the record list page,
 * which returns them with the records the user selected.
 */
public class BotpDrawParam implements Serializable {

    /**
     * A fixed version id; changing it makes previously serialized instances of this class
     * unreadable by Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private String sourceEntityNumber;
    private String targetEntityNumber;
    /** 单据上已引用的费用记录 */
    private Set<Long> srcSelectedRecordId;
    /** 选中的费用记录 */
    private ListSelectedRowCollection selectedRowsColl;

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public Set<Long> getSrcSelectedRecordId() {
        return srcSelectedRecordId;
    }

    public void setSrcSelectedRecordId(Set<Long> srcSelectedRecordId) {
        this.srcSelectedRecordId = srcSelectedRecordId;
    }

    public ListSelectedRowCollection getSelectedRowsColl() {
        return selectedRowsColl;
    }

    public void setSelectedRowsColl(ListSelectedRowCollection selectedRowsColl) {
        this.selectedRowsColl = selectedRowsColl;
    }
}
