// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.metadata.entity.commonfield;

/** A decimal field, with its scale. */
public class DecimalField extends Field {
    private int scale;

    public void setScale(int scale) {
        this.scale = scale;
    }
}
