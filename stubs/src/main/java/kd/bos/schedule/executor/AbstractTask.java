// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.schedule.executor;

public abstract class AbstractTask {
    public void stop() {
    }
    public boolean isStop() {
        return false;
    }
}
