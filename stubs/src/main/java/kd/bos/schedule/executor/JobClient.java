// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.executor;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;

/** Hands a job to the scheduler, which here runs its task at once, as the job's user. */
public class JobClient {
    public static void dispatch(JobInfo job) {
        RequestContext previous = RequestContext.get();
        RequestContext ctx = RequestContext.copy(previous);
        ctx.setUserId(String.valueOf(job.getRunByUserId()));
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            RequestContext.set(ctx);
            task.execute(ctx, job.getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("job " + job.getId() + ": no task " + job.getTaskClassname(), e);
        } finally {
            RequestContext.set(previous);
        }
    }
}
