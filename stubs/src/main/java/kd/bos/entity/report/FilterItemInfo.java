// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import java.util.Date;

public class FilterItemInfo {
    public String getCompareType() {
        return null;
    }
    public boolean getValue() {
        return false;
    }
    public String getPropName() {
        return null;
    }
    public FilterItemInfo(String text, Long values, String text2) {
    }
    public Date getDate() {
        return null;
    }
}
