/*
 * Checks each bill against the sensitive-field formulas of its business item. Bills whose item key
 * is null or 0, or whose item has no sensitive fields, pass. Otherwise a failed check adds every
 * collected message as an error.
 */
package kd.fi.er.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 敏感字段公式校验(提交)
 */
public class SensetiveFieldSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities.length == 0) {
			return;
		}

		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();

			Long bizitem = ErCommonUtils.getPk(bill.get("bizitem"));
			if (bizitem == null || bizitem.equals(0L)) {
				continue;
			}

			Map<String, String> sensetiveMap = FeeStandardHelper.getSensetiveField(bizitem);

			if (sensetiveMap == null || sensetiveMap.size() == 0) {
				continue;
			}

			// The check fills this holder with the messages it finds, and they are read only when
			// it returns false.
			OutValue<List> outValue = new OutValue<>();
			// 校验
			boolean result = FeeStandardHelper.checkSensetive(bill, sensetiveMap, outValue);
			if (!result) {
				for (Object s : outValue.get()) {
					this.addErrorMessage(extendedDataEntity, s.toString());
				}
			}
		}
	}
}
