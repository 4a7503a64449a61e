// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form;

public class FieldTip {
    public enum FieldTipType {
        
        Info
        ;
    }
    public FieldTip(Object value, String text, String message) {
    }
}
