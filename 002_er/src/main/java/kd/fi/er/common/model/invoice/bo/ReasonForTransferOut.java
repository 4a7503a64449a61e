/*
 * Maps ten transfer-out reason codes, the strings "1" to "10", to labels, and turns a code back
 * into its label. Each constant is built from its code and a MultiLangEnumBridge made of the
 * Chinese text, a key and the fi-er-common project name.
 */
package kd.fi.er.common.model.invoice.bo;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 进项税额转出原因：发票分录 reasonfortransferout 下拉项的编码及其文字，文字回写发票云。
 */
public enum ReasonForTransferOut {
    TAX_FREE("1", new MultiLangEnumBridge("免税项目用", "ReasonForTransferOut_0", "fi-er-common")),
    WELFARE("2", new MultiLangEnumBridge("集体福利、个人消费", "ReasonForTransferOut_1", "fi-er-common")),
    ABNORMAL_LOSS("3", new MultiLangEnumBridge("非正常损失", "ReasonForTransferOut_2", "fi-er-common")),
    SIMPLE_TAX("4", new MultiLangEnumBridge("简易计税方法征税项目用", "ReasonForTransferOut_3", "fi-er-common")),
    EXEMPT_REFUND("5", new MultiLangEnumBridge("免抵退税办法不得抵扣的进项税额", "ReasonForTransferOut_4", "fi-er-common")),
    TAX_CHECK("6", new MultiLangEnumBridge("纳税检查调减进项税额", "ReasonForTransferOut_5", "fi-er-common")),
    RED_INVOICE("7", new MultiLangEnumBridge("红字专用发票信息表注明的进项税额", "ReasonForTransferOut_6", "fi-er-common")),
    OFFSET_ARREARS("8", new MultiLangEnumBridge("上期留抵税额抵减欠税", "ReasonForTransferOut_7", "fi-er-common")),
    OFFSET_REFUND("9", new MultiLangEnumBridge("上期留抵税额退税", "ReasonForTransferOut_8", "fi-er-common")),
    OTHER("10", new MultiLangEnumBridge("其他应作进项税额转出的情形", "ReasonForTransferOut_9", "fi-er-common"));

    private final String code;
    private final MultiLangEnumBridge reason;

    ReasonForTransferOut(String code, MultiLangEnumBridge reason) {
        this.code = code;
        this.reason = reason;
    }

    /**
     * 根据下拉项编码取转出原因文字；编码为空或不认识时返回 null。
     */
    public static String getReason(String code) {
        // Walks the constants in declaration order and returns at the first match. Codes compare
        // as exact strings, so "4" finds SIMPLE_TAX but "04" or " 4" finds nothing; calling equals
        // on the constant's code keeps a null argument from throwing.
        for (ReasonForTransferOut value : values()) {
            if (value.code.equals(code)) {
                // The label is fetched with loadKDString on each call rather than cached.
                return value.reason.loadKDString();
            }
        }
        return null;
    }
}
