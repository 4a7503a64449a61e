// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.util;

/** Data checks: their results are kept as check results (here: the runner prints them). */
public class FIDataCheckUtil {
    public static void saveResult(String taskName, String app, boolean isException, Object result, String taskClass) {
        standin.Journal.add("data check " + taskName + " " + app + " exception=" + isException + ": " + result);
    }

    public static boolean isStop() {
        return Thread.currentThread().isInterrupted();
    }
}
