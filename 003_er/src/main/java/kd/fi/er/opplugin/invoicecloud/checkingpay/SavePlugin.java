/*
 * Reuses the bill save plugin, naming the company field as the invoice organization.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import kd.fi.er.opplugin.invoicecloud.kingdee.BillSavePlugin;

/**
 * 类描述：<br/>
 * 保存插件：结算付款单以公司为发票组织
 *
 */
public class SavePlugin extends BillSavePlugin {

	@Override
	protected String getInvocieOrgName() {
		return "company";
	}
}
