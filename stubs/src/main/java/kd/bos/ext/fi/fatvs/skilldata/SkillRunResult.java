// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.List;
import java.util.Map;

public class SkillRunResult {
    public void setFailCount(int value) {
    }
    public void setTotalCount(int totalCount) {
    }
    public void setData(List<Map<String, String>> list) {
    }
    public void setSkillNum(String skillNum) {
    }
    public void setDate(Object value) {
    }
}
