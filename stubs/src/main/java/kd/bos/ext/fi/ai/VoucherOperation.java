// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.ext.fi.ai;

public class VoucherOperation {
    private Object name;
    private String value;

    public VoucherOperation() {
    }

    public VoucherOperation(Object name, String value) {
        this.name = name;
        this.value = value;
    }
    public Object getName() {
        return name;
    }
    public static Object Delete;
    public static Object AdjustBillno;
    public static Object Submit;
    public static Object Create;
    public String getValue() {
        return value;
    }
}
