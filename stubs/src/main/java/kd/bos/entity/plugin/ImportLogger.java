// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

public class ImportLogger {
    public void fail() {
    }
    public void log(int rowIndex, String errorMsg) {
    }
}
