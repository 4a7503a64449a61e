package kd.fi.er.common;

/**
 * Bill status codes as stored in the "billstatus" field of the expense bills. Callers compare the
 * stored text with name() or toString().
 */
public enum ErBillStatusEnum {
    /** 暂存 */
    A,
    /** 已提交 */
    B,
    /** 审核中 */
    C,
    /** 待重新提交 */
    D,
    /** 审核通过 */
    E,
    /** 等待付款 */
    F,
    /** 已付款 */
    G,
    /** 已关闭 */
    H,
    /** 已结清 */
    I
}
