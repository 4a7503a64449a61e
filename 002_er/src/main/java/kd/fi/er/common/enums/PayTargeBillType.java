/*
 * Pairs each payment target bill type with a code string: "1" for the payment bill and "0" for the
 * agent one.
 */
package kd.fi.er.common.enums;

/**
 * 付款目标单据类型
 *
 */
public enum PayTargeBillType {
	CAS_PAYBILL("1"),                    //付款单
    CAS_AGENTPAYBILL("0");                       //代付款单

	private String code;

	private PayTargeBillType(String code){
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
