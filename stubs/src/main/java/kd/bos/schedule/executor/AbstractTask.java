// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A schedule task: the scheduler calls execute with the job's parameters; stop() asks it to stop. */
public abstract class AbstractTask {
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public void stop() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
