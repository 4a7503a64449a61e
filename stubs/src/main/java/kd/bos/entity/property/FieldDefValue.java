// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

public class FieldDefValue {
    public Object getFuncParameter() {
        return null;
    }
}
