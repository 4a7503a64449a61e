/*
 * Holds product type codes; the first constructor argument is stored as name, so getName returns
 * the code sqt_home and getValue returns the label.
 */
package kd.fi.er.business.trip.supplier.meituan.enums;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 美团产品类型
 */
public enum MeiTuanProductTypeEnum {

	SQT_HOME("sqt_home", new MultiLangEnumBridge("商企通首页","MeiTuanProductType_1","fi-er-business").getDescription()),;

	private String name;
	private String value;

	public String getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}

	private MeiTuanProductTypeEnum (String name, String value) {
		this.name = name;
		this.value = value;
	}
}
