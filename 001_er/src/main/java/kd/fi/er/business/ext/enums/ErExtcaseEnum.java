/*
 * Lists the expense-control extension-point scenarios. Each constant pairs a scenario code with
 * the name of the method used for that scenario, and both values are read back through getCode and
 * getMethod.
 */
package kd.fi.er.business.ext.enums;

/**
 * 费控扩展点场景
 *
 */
public enum ErExtcaseEnum {

	/**
	 * 日常报销单初始化（个性化补充）
	 */
	ER_EXTCASE_BILLINIT("FI_ER_DAILYREIMBURSEBILL_INIT", "initBillInfo"),

	/**
	 * 日常报销单金额计算扩展点
	 */
	ER_EXTCASE_PAYAMOUNT("FI_ER_DAILYPAYAMOUNT_CALC", "payAmounctCalc"),


	/**
	 * 日常报销借款单取消单据报销 取消时金额控制扩展点
	 */
	ER_EXTCASE_AMOUNTCT("FI_ER_REIMAMOUNT_CONTROL", "cancelAmountControl"),


	/**
	 * 差旅单，出差标准控制 扩展点
	 */
	ER_EXTCASE_TRIPSTANDARDCTL("FI_ER_TRIPSTANDARD_CONTROL", "controlTripStandard"),
	/**
	 * 日常报销收款变化是否需要审核重审
	 */
	ER_EXTCASE_RECEIVECHANGE("FI_ER_DAILYRECEIVE_CHANGE", "isChangeReceiveAmount"),
	ER_EXTCASE_REIMBURSE_AMOUNT("FI_ER_REIMBURSE_AMOUNT", ""),

	/**
	 * 预提核销自定义核销服务扩展点
	 */
	ER_EXTCASE_WRITEBACkSERVICE("FI_ER_WRITEBACkSERVICE_SELF", "getSelfBackService"),

	ER_EXTCASE_DRAWRULE("FI_ER_DRAWRULE", "getRuleId");

    /**
     * Both values are fixed when each constant is built and never change after that.
     */
    private String code;
    private String method;

    /**
     * Enum constructors are called only once per constant, when the class loads.
     */
    ErExtcaseEnum(String code, String method) {
        this.code = code;
        this.method = method;
    }
    public String getCode() {
        return code;
    }

    public String getMethod() {
        return method;
    }
}
