// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

public interface FIDataCheckTask {
    boolean execute();
}
