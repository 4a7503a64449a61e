// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {
    public boolean getRightBracket() {
        return false;
    }
    public boolean getLeftBracket() {
        return false;
    }
    public String getLogic() {
        return null;
    }
    public List<FilterValue> getValue() {
        return null;
    }
    public String getFieldName() {
        return null;
    }
    public String getCompareType() {
        return null;
    }
}
