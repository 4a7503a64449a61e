// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;

public class JobClient {
    public static void dispatch(JobInfo job) {
    }
}
