// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    private boolean rightBracket;
    private boolean leftBracket;
    private String logic;
    private List<FilterValue> value;
    private String fieldName;
    private String compareType;

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(boolean rightBracket, boolean leftBracket, String logic, List<FilterValue> value, String fieldName, String compareType) {
        this.rightBracket = rightBracket;
        this.leftBracket = leftBracket;
        this.logic = logic;
        this.value = value;
        this.fieldName = fieldName;
        this.compareType = compareType;
    }
    public boolean getRightBracket() {
        return rightBracket;
    }
    public boolean getLeftBracket() {
        return leftBracket;
    }
    public String getLogic() {
        return logic;
    }
    public List<FilterValue> getValue() {
        return value;
    }
    public String getFieldName() {
        return fieldName;
    }
    public String getCompareType() {
        return compareType;
    }
}
