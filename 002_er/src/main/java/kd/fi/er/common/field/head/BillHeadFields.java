package kd.fi.er.common.field.head;

/**
 * Head field keys that differ between bill types. Subclasses are singletons that only assign the
 * keys in their constructor.
 */
public abstract class BillHeadFields {
    /** 付现金额 */
    public String encashAmtField;
    /** 已付金额 */
    public String payedAmtFiled;
}
