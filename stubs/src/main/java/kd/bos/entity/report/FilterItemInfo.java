// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import java.util.Date;

import standin.Values;

/** A filter value of a report: field, value and comparison. */
public class FilterItemInfo implements java.io.Serializable {
    private final String propName;
    private Object value;
    private final String compareType;

    public FilterItemInfo(String propName, Object value, String compareType) {
        this.propName = propName;
        this.value = value;
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public Date getDate() {
        return Values.toDate(value);
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
