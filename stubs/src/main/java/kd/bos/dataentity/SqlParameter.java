// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.dataentity;

public class SqlParameter {
    public SqlParameter(String text, int value, Object value2) {
    }
}
