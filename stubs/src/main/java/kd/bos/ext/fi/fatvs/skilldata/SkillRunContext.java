// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {
    public Date getEndTime() {
        return null;
    }
    public Date getStartTime() {
        return null;
    }
    public SkillRunResult getSkillResult() {
        return null;
    }
    public String getSkillNum() {
        return null;
    }
}
