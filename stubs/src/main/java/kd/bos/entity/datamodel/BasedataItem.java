// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.datamodel;

public class BasedataItem {
    public String getFieldKey() {
        return null;
    }
    public String getEntityNumber() {
        return null;
    }
}
