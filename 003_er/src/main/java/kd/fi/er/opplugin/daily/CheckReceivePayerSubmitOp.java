/*
 * Registers ErCheckAccountSubmitValidator to check the bill data before the operation runs, after
 * asking for every field of the bill to be loaded.
 */
package kd.fi.er.opplugin.daily;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.ErCheckAccountSubmitValidator;

/**
 * @Description: 检查/校验收款信息操作插件
 */
public class CheckReceivePayerSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads all fields of the bill entity instead of a fixed list, so the validator gets the
		// full bill.
		OperateUtils.addAllFields(e, billEntityType, operateMeta);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//业务数据校验
		e.addValidator(new ErCheckAccountSubmitValidator());
	}
}
