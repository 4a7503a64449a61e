// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.property;

/** The default value of a field given by a function: its parameters (JSON). */
public class FieldDefValue implements java.io.Serializable {
    private String funcParameter;

    public String getFuncParameter() {
        return funcParameter;
    }
}
