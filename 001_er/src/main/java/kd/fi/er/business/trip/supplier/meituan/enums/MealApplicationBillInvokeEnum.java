/*
 * Pairs the meal application bill's audit operation code with its localised label; getValue gives
 * the code and getName loads the label text on each call.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 用餐申请单调用方式
 */
public enum MealApplicationBillInvokeEnum {

	AUDIT_OPERATE("audit",new MultiLangEnumBridge("审核通过","MeiTuanProductType_2","fi-er-business"));

	private String value;
	private MultiLangEnumBridge bridge = null;

	public  String getName() {
		return this.bridge.loadKDString();
	}

	public  String getValue() {
		return this.value;
	}

	private MealApplicationBillInvokeEnum (String value, MultiLangEnumBridge bridge) {
		this.bridge = bridge;
		this.value = value;
	}
}
