/*
 * Audit plugin for the checking-pay bill. It reuses the shared invoice audit plugin, names the
 * company field as the invoice org, and adds one validator requiring the header payable amount to
 * equal the sum of the settlement entries' amounts.
 */
package kd.fi.er.opplugin.invoicecloud.checkingpay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillAuditPlugin;

/**
 * 类描述：<br/>
 * 审核插件
 *
 */
public class AuditPlugin extends BillAuditPlugin {

	/**
	 * Returns the field key of the invoice org, which is also added to the preloaded fields below.
	 */
	@Override
	protected String getInvocieOrgName() {
		return "company";
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> list = e.getFieldKeys();
		list.add("entryentity");
		list.add("actentryamount");
		list.add("invoiceentry");
		list.add("totalamount");
		list.add("appliercompany");
		list.add(getInvocieOrgName());
		list.add("totalamount_head");
		list.add("company");
		list.add("invoiceentry");// 核销分录
		list.add("personalinvoice");//个人已发票金额
		list.add("passverifybuyername");//不校验报账人信息
		list.add("passverifybuyertaxno");//不校验报账人税号
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
				for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
					DynamicObject dataEntity = extendedDataEntity.getDataEntity();
					// The check uses compareTo, so scale is ignored. A header of 300.00 with
					// entries of 100 and 200 sums to 300 and passes, while a header of 301 adds
					// one error for that bill.
					BigDecimal totalamount_head = dataEntity.getBigDecimal("totalamount_head");
					DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
					//校验：单头应付金额等于结算单关联信息上的应付金额之和
					BigDecimal total_actentryamount = BigDecimal.ZERO;
					// A null entry collection leaves the sum at zero, so only a zero header
					// passes.
					if(null != entryentity) {
						for(DynamicObject dynamicObject : entryentity) {
							total_actentryamount = total_actentryamount.add(dynamicObject.getBigDecimal("actentryamount"));
						}
					}
					if(totalamount_head.compareTo(total_actentryamount) != 0) {
						this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单头应付金额不等于结算单关联信息上的应付金额之和。","SubmitPlugin_3", "fi-er-opplugin"));
					}
				}
			}
		});
	}
}
