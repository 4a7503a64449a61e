// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.entity.commonfield;

public class TextField {
    public void setKey(String text) {
    }
    public void setId(String text) {
    }
}
