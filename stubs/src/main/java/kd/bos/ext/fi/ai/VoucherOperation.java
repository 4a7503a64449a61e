// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

public class VoucherOperation {
    public Object getName() {
        return null;
    }
    public static Object Delete;
    public static Object AdjustBillno;
    public static Object Submit;
    public static Object Create;
    public String getValue() {
        return null;
    }
}
