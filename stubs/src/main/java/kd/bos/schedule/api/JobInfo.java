// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.api;

import java.util.LinkedHashMap;
import java.util.Map;

/** A job for the scheduler: the task class to run, as which user, with which parameters. */
public class JobInfo {
    private String id;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private long runByUserId;
    private final Map<String, Object> params = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
