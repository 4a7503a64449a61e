/*
 * Scans each bill's account rows and reports, in one message per bill, every row whose bank is
 * disabled. Rows are counted from 1, and a row with no bank is skipped. A bill type that has no
 * account entry is not checked.
 */
package kd.fi.er.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 收款信息提交校验：收款信息中的开户银行不能被禁用。
 */
public class ErCheckAccountSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // 无收款信息分录的单据不校验
            if (!bill.getDataEntityType().getProperties().containsKey("accountentry")) {
                continue;
            }
            DynamicObjectCollection accountEntrys = bill.getDynamicObjectCollection("accountentry");
            List<Integer> indexs = new ArrayList<>();
            int index = 1;
            for (DynamicObject accountEntry : accountEntrys) {
                DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
                if (payerbank != null && !payerbank.getBoolean("enable")) {
                    // 被禁用
                    indexs.add(index);
                }
                // The counter advances for every row, so the reported numbers match the rows the
                // user sees.
                index++;
            }
            if (!indexs.isEmpty()) {
                // The list [1, 3] prints as "[1, 3]". Removing every character except digits,
                // commas and | gives "1,3", and full-width commas then give "1，3", which fills the
                // %s.
                this.addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "ErCheckAccountSubmitValidator_0", "fi-er-opplugin",
                        indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
            }
        }
    }
}
