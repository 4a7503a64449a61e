/*
 * Base class for handlers that refill a bill's payee entry from per-person amounts. A subclass
 * sets ACC_ENTRY_NAME and applier, clears the entry, and builds a map from person id to approved
 * amount. It passes that map to buildAccountEntryView and hands the returned ids to showConfirm.
 * buildAccountEntryView adds one entry row for each person who has a default account. showConfirm
 * names everyone else in a single OK dialog.
 */
package kd.fi.er.business.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;

/**
 * @Description 多人收款信息处理
 */
public abstract class MultiAccountEntryHandler {
    /**
     * Written by subclasses before use; each handler keeps its own, so calls from different views
     * do not overwrite each other's values.
     */
    public String ACC_ENTRY_NAME;
    /**
     * The bill's applier; subclasses use it as the fallback person for rows that name nobody.
     */
    public DynamicObject applier;

    /**
     * Implementations must set ACC_ENTRY_NAME before calling clearAccountEntry or
     * buildAccountEntryView, because both use it as the entry key.
     */
    public abstract void generateAccountEntry(IFormView view);

    /**
     * 清除原收款信息
     */
    public void clearAccountEntry(IDataModel model) {
        model.deleteEntryData(ACC_ENTRY_NAME);
    }

    /**
     * 异常信息提示
     * @param reimburseIds 未生成收款信息的人员ID
     * @param view         表单视图
     */
    protected void showConfirm(Set<Long> reimburseIds, IFormView view) {
        if (reimburseIds.isEmpty()) {
            return;
        }
        // Names come from cached bos_user data. Ids that match no user are left out of the
        // message, and if none match, no dialog is shown.
        Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache("bos_user", "id,name", new QFilter[]{new QFilter("id", "in", reimburseIds)});
        if (userArray == null || userArray.size() <= 0) {
            return;
        }
        List<String> userNameList = new ArrayList<>(userArray.size());

        for (Map.Entry<Object, DynamicObject> entry : userArray.entrySet()) {
            DynamicObject dynamicObject = entry.getValue();
            userNameList.add(dynamicObject.getLocaleString("name").getLocaleValue());
        }

        if (userNameList.isEmpty()) {
            return;
        }

        // The names come from the list's toString, so the message reads like "[Name1, Name2]"
        // followed by the localized hint.
        view.showConfirm(String.format("%1$s%2$s",
                userNameList, ResManager.loadKDString("没有自动产生收款信息，请手工添加。","MultiAccountEntryHandler_0", "fi-er-formplugin", new Object[0])),
                MessageBoxOptions.OK);
    }

    /**
     * 构建收款信息
     *
     * @param applierAmountMap 收款人ID:收款人金额
     * @param view             表单视图
     *
     * @return 未能生成收款信息的ID集合
     */
    protected Set<Long> buildAccountEntryView(Map<Long, BigDecimal> applierAmountMap, IFormView view) {
        Set<Long> failedIds = new HashSet<>(applierAmountMap.size());
        applierAmountMap.forEach((reimburserId, approveCurrAmount) -> {
            IDataModel model = view.getModel();
            // Only the first returned account is used. A null list, an empty list or a null first
            // element all mark the person as failed, and no row is created for them.
            List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(reimburserId, null, false);
            if (defaultAccounts == null || defaultAccounts.isEmpty()) {
                failedIds.add(reimburserId);
                return;
            }
            DynamicObject defaultAccount = defaultAccounts.get(0);
            if (null == defaultAccount) {
                failedIds.add(reimburserId);
                return;
            }
            // The new row is filled from the account before the currency lookup and the
            // accquotetype read, because both take row index i.
            int i = model.createNewEntryRow(ACC_ENTRY_NAME);
            CoreBaseBillServiceHelper.fillAccountEntry(model, i, defaultAccount);
            Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, i, reimburserId);
            BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(approveCurrAmount, currencyMap, (String)model.getValue("accquotetype", i));

            // 设置币别、汇率、收款金额及未付金额
            model.setValue("accountcurrency", currencyMap.get("currencyId"), i);
            model.setValue("accexchangerate", currencyMap.get("exchangeRate"), i);
            // The approved amount goes into both the received and the unpaid local fields, and its
            // original-currency value into both original fields, so every new row starts fully
            // unpaid.
            model.setValue("receiveamount", approveCurrAmount, i);
            model.setValue("orireceiveamount", approveOriAmount, i);
            model.setValue("accnotpayamount", approveCurrAmount, i);
            model.setValue("oriaccnotpayamount", approveOriAmount, i);
        });
        return failedIds;
    }
}
