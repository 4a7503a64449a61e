// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.List;
import java.util.Map;

/** What a skill's run found: its date, counts and data rows. */
public class SkillRunResult {
    private Object date;
    private String skillNum;
    private int totalCount;
    private int failCount;
    private List<Map<String, String>> data;

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setData(List<Map<String, String>> data) {
        this.data = data;
    }

    public List<Map<String, String>> getData() {
        return data;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setDate(Object date) {
        this.date = date;
    }

    public Object getDate() {
        return date;
    }
}
