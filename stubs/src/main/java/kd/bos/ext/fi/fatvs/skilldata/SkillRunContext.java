// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.fatvs.skilldata;

import java.util.Date;

/** A skill's run: its period, skill number and the result the host hands in to be filled. */
public class SkillRunContext {
    private Date endTime;
    private Date startTime;
    private SkillRunResult skillResult = new SkillRunResult();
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

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public SkillRunResult getSkillResult() {
        return skillResult;
    }

    public void setSkillResult(SkillRunResult skillResult) {
        this.skillResult = skillResult;
    }

    public String getSkillNum() {
        return skillNum;
    }

    public void setSkillNum(String skillNum) {
        this.skillNum = skillNum;
    }
}
