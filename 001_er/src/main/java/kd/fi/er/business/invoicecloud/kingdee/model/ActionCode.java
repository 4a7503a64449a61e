/*
 * Pairs an HTTP response code with an invoice cloud error code and a text. compareActionCode
 * matches a constant only when both codes agree.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

public enum ActionCode {

    /**
     * 令牌失效
     */
    INVOICE_ERROR_TOKEN_FAIL(403, "1300","token失效"),


    INVOICE_SUCCESS(200, "0000","成功")
    ;

    ActionCode(int responseCode, String errorCode, String desc){
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.desc = desc;
    }

    private int responseCode;
    private String errorCode;
    private String desc;

    public static boolean isSuccess(String errorCode, int responseCode){
        return true;
    }

    /**
     * Example: "1300" with 403 matches INVOICE_ERROR_TOKEN_FAIL, but "1300" with 200 does not. A
     * null errorCode gives false, because equals is called on the constant's own code.
     */
    public static boolean compareActionCode(ActionCode actionCode, String errorCode, int responseCode){
        return actionCode.errorCode.equals(errorCode)
                && actionCode.responseCode == responseCode;
    }
}
