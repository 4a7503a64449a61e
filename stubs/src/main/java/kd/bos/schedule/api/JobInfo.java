// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.api;

public class JobInfo {
    public void setRunByUserId(Object value) {
    }
    public void setTaskClassname(String text) {
    }
    public void setJobType(Object value) {
    }
    public void setName(Object value) {
    }
    public void setId(String text) {
    }
}
