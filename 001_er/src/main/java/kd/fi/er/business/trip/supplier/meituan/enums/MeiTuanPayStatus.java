/*
 * Maps the supplier's numeric payment status codes 10, 20, 31 and 32 to constants with localised
 * labels.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 美团支付状态
 */
public enum MeiTuanPayStatus {

    NOT_PAY(new MultiLangEnumBridge("未支付","MeiTuanPayStatus_0","fi-er-business"),10),
    PAY(new MultiLangEnumBridge("已支付","MeiTuanPayStatus_1","fi-er-business"),20),
    PART_REFUND(new MultiLangEnumBridge("部分退款","MeiTuanPayStatus_2","fi-er-business"),31),
    ALL_REFUND(new MultiLangEnumBridge("全额退款","MeiTuanPayStatus_3","fi-er-business"),32),
    ;


    private MultiLangEnumBridge bridge;
    private Integer value;

    public String getName() {
        return this.bridge.loadKDString();
    }

    public Integer getValue() {
        return this.value;
    }

    private MeiTuanPayStatus(MultiLangEnumBridge bridge, Integer value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Linear scan over values(). An unknown code or null returns null, because equals is called on
     * the constant's value and not on the argument. Example: 31 gives PART_REFUND.
     */
    public static MeiTuanPayStatus getEnum(Integer type) {
        for (MeiTuanPayStatus meiTuanPayStatus : values()) {
            if (meiTuanPayStatus.getValue().equals(type)){
                return meiTuanPayStatus;
            }
        }
        return null;
    }

}
