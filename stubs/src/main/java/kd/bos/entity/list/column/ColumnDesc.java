// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private String key;

    public ColumnDesc(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }
}
