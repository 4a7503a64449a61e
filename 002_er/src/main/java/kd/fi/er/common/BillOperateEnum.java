package kd.fi.er.common;

/**
 * Bill operations after which dependent bills are updated.
 */
public enum BillOperateEnum {
    /** 审核 */
    APPROVE
}
