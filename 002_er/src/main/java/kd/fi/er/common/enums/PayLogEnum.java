/*
 * Enumerates pay-log steps, each carrying a code string from "0" to "7" in declaration order,
 * returned by getCode.
 */
package kd.fi.er.common.enums;

public enum PayLogEnum {
    INPUT("0"),
    ASSIGN_ENTRY("1"),
    ASSIGN_BILL("2"),
    CHECK_AND_ASSIGN("3"),
    SAVE("4"),
    INVOKE("5"),
    EXCEPTION("6"),
    OUTPUT("7");

    private String code;

    private PayLogEnum(String code) {
        this.code = code;
    }


    public String getCode() {
        return code;
    }
}
