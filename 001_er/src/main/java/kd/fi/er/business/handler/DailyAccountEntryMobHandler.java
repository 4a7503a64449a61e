/*
 * Rebuilds the payee entry of the mobile expense reimbursement. It clears "accountentry" and sums
 * each expense row's approved amount per reimburser. Rows with no reimburser fall back to the
 * applier. The base class then adds one payee row per person from their default account and names
 * anyone it could not serve.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * @Description 费用报销单收款信息处理(移动)
 */
public class DailyAccountEntryMobHandler extends MultiAccountEntryHandler {

    /**
     * 生成多人账户收款信息
     */
    @Override
    public void generateAccountEntry(IFormView view) {
        // These fields are set again on each call before anything reads them.
        ACC_ENTRY_NAME = "accountentry";
        applier = (DynamicObject) view.getModel().getValue("applier");
        clearAccountEntry(view.getModel());
        createAccountEntry(view);
    }

    private void createAccountEntry(IFormView view) {
        Map<Long, BigDecimal> applierAmountMap = new HashMap<>();
        DynamicObjectCollection entries = view.getModel().getEntryEntity("expenseentryentity");
        for (DynamicObject entry : entries) {
            DynamicObject reimburserObj = entry.getDynamicObject("reimburser");
            // A missing reimburser becomes 0, and 0 is then replaced by the applier's id. Example:
            // rows (A, 100), (none, 50), (A, 30) with applier B give {A: 130, B: 50}.
            Long reimburser = reimburserObj == null ? 0L : (Long) (reimburserObj.getPkValue());
            BigDecimal tripApproveAmount = entry.getBigDecimal("expeapprovecurramount");
            if (reimburser == 0) {
                reimburser = (Long) applier.getPkValue();
            }
            if (applierAmountMap.get(reimburser) != null) {
                applierAmountMap.put(reimburser, applierAmountMap.get(reimburser).add(tripApproveAmount));
            } else {
                applierAmountMap.put(reimburser, tripApproveAmount);
            }
        }
        // The ids returned are the people with no usable default account. showConfirm lists their
        // names, or does nothing if the set is empty.
        Set<Long> failedIds = buildAccountEntryView(applierAmountMap, view);
        showConfirm(failedIds, view);
    }
}
