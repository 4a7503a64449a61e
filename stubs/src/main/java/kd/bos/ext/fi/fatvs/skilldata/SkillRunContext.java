// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

public class SkillRunContext {
    private Date endTime;
    private Date startTime;
    private SkillRunResult skillResult;
    private String skillNum;

    public SkillRunContext() {
    }

    public SkillRunContext(Date endTime, Date startTime, SkillRunResult skillResult, String skillNum) {
        this.endTime = endTime;
        this.startTime = startTime;
        this.skillResult = skillResult;
        this.skillNum = skillNum;
    }
    public Date getEndTime() {
        return endTime;
    }
    public Date getStartTime() {
        return startTime;
    }
    public SkillRunResult getSkillResult() {
        return skillResult;
    }
    public String getSkillNum() {
        return skillNum;
    }
}
