/*
 * Blocks a bill whose contract code clashes by passing its standard bill type, contract code and
 * bill number to ContractUtil.checkContractCode and reporting any text that comes back against
 * that bill.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.pub.ContractUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据提交时，校验合同号不能与其他合同台账单重复（非默认单据类型不校验）。
 */
public class ErContractCodeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            String errorMsg = ContractUtil.checkContractCode(bill.getDynamicObject("stdbilltype"),
                    bill.getString("contractcode"), bill.getString("billno"));
            // A null, empty or whitespace-only result counts as a pass, and any other text becomes
            // the bill's error message as it is.
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addErrorMessage(dataEntity, errorMsg);
            }
        }
    }
}
