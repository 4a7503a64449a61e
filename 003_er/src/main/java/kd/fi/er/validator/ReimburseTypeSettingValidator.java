/*
 * Applies the bill-setting rule found for each bill. Bills with no rule pass, and every message
 * from the must-input check is added as an error on that bill.
 */
package kd.fi.er.validator;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;

public class ReimburseTypeSettingValidator extends AbstractValidator{
	/**报销单类型设置校验器*/
	@Override
	public void validate() {
		for(ExtendedDataEntity extendedDataEntity:this.getDataEntities()){
			BillSettingRuleInfo billSettingRuleInfo = BillSettingRuleUtil.getBillSettingRuleInfo(extendedDataEntity.getDataEntity());
			if(billSettingRuleInfo==null){
				continue;
			}
			List<String> checkMustInput = BillSettingRuleUtil.checkMustInput(extendedDataEntity,billSettingRuleInfo);
			if(!checkMustInput.isEmpty()){
				checkMustInput.forEach(message -> this.addErrorMessage(extendedDataEntity, message));
			}
		}
	}  
}
