// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.botp.runtime;

public class TableDefine {
    public String getEntityNumber() {
        return null;
    }
    public long getTableId() {
        return 0;
    }
    public String getEntityKey() {
        return null;
    }
}
