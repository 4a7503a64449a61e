// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.entity.commonfield;

/** A field as the designer describes it: id and key. */
public class Field {
    private String id;
    private String key;

    public void setId(String id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
