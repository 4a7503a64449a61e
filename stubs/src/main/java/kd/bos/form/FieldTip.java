// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

/** A tip shown at a field. */
public class FieldTip {
    /** The kind of tip. */
    public enum FieldTipType {
        Info
    }

    private final FieldTipType type;
    private final String fieldKey;
    private final String message;

    public FieldTip(FieldTipType type, String fieldKey, String message) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.message = message;
    }

    @Override
    public String toString() {
        return type + " " + fieldKey + ": " + message;
    }
}
