/*
 * Lets a change bill be submitted only while its status is "A" or "D", as the inline comment
 * states. Any other status adds an error.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 交易主体变更校验器
 */
public class StakeHolderChangeBillSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
			String billStatus = dynamicObject.getString("billstatus");

			// 只有暂存或审核未通过的数据才允许提交
			if (!("A".equals(billStatus) || "D".equals(billStatus))) {
				// A null status also lands here, since the constants are compared with equals.
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("只有暂存或审核未通过的数据才允许提交。", "TripReqSubmitValidator_15",
								"fi-er-opplugin", new Object[0]));
			}
		}
	}

}
