/*
 * Maps the supplier's numeric service type codes to constants carrying localised labels, and
 * getEnum resolves a code back to its constant.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 美团商企通服务类型
 */
public enum MeiTuanSqtType {

    /**
     * Codes are not contiguous: they run 1 to 5, 10 to 16, 19 to 24, then 10000 and 11000.
     */
    A(new MultiLangEnumBridge("买单","MeiTuanSqtType_0", "fi-er-business"), 1),
    B(new MultiLangEnumBridge("预定","MeiTuanSqtType_1", "fi-er-business"), 2),
    C(new MultiLangEnumBridge("团购","MeiTuanSqtType_2", "fi-er-business"), 3),
    D(new MultiLangEnumBridge("外卖","MeiTuanSqtType_3", "fi-er-business"), 4),
    E(new MultiLangEnumBridge("打车","MeiTuanSqtType_4", "fi-er-business"), 5),
    F(new MultiLangEnumBridge("酒店","MeiTuanSqtType_5", "fi-er-business"), 10),
    G(new MultiLangEnumBridge("门票","MeiTuanSqtType_6", "fi-er-business"), 11),
    H(new MultiLangEnumBridge("机票","MeiTuanSqtType_7", "fi-er-business"), 12),
    I(new MultiLangEnumBridge("火车票","MeiTuanSqtType_8", "fi-er-business"), 13),
    J(new MultiLangEnumBridge("电影票","MeiTuanSqtType_9", "fi-er-business"), 14),
    K(new MultiLangEnumBridge("扫码消费","MeiTuanSqtType_10", "fi-er-business"), 15),
    L(new MultiLangEnumBridge("新买单","MeiTuanSqtType_11", "fi-er-business"), 16),
    /**
     * Shares the label 打车 with code 5, so the label alone does not identify a constant; look
     * constants up by code.
     */
    M(new MultiLangEnumBridge("打车","MeiTuanSqtType_12", "fi-er-business"), 19),
    N(new MultiLangEnumBridge("买菜","MeiTuanSqtType_13", "fi-er-business"), 20),
    O(new MultiLangEnumBridge("团好货","MeiTuanSqtType_14", "fi-er-business"), 21),
    P(new MultiLangEnumBridge("盒餐","MeiTuanSqtType_15", "fi-er-business"), 22),
    Q(new MultiLangEnumBridge("现场就餐","MeiTuanSqtType_16", "fi-er-business"), 23),
    R(new MultiLangEnumBridge("跑腿","MeiTuanSqtType_17", "fi-er-business"), 24),
    S(new MultiLangEnumBridge("线下订单特许报备","MeiTuanSqtType_18", "fi-er-business"), 10000),
    T(new MultiLangEnumBridge("银联付款码","MeiTuanSqtType_19", "fi-er-business"), 11000),
    ;


    private MultiLangEnumBridge bridge;
    private Integer value;

    public String getName() {
        return this.bridge.loadKDString();
    }

    public Integer getValue() {
        return this.value;
    }

    private MeiTuanSqtType(MultiLangEnumBridge bridge, Integer value) {
        this.bridge = bridge;
        this.value = value;
    }

    /**
     * Compares each constant's value with equals in declaration order and returns the first match.
     * Codes absent from the list, such as 6, and a null argument both give null, so callers get
     * null rather than an exception.
     */
    public static MeiTuanSqtType getEnum(Integer type) {
        for (MeiTuanSqtType miTuanSqtType : values()) {
            if (miTuanSqtType.getValue().equals(type)){
                return miTuanSqtType;
            }
        }
        return null;
    }

}
