/*
 * Keeps the head and the expense entry rows of a contract bill in step while the user edits.
 * Header currency, rate and quote type are pushed down to the entry rows through ContractUtil.
 * Changes to an entry's amount, tax amount, tax rate or quantity recalculate that row's derived
 * amounts and, where flagged, the head totals. A newly added expense row is seeded from the
 * current head values so it starts consistent with the head.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.common.field.writeoffmoney.ContractProjectWriteOffFields;

public class ContractExpenseEntryEdit extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first element of the change set is read; rowIndex is its row and is not used by
        // the head-field branches below.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        // isCountByExpense is fixed to true, so the head-total refreshes in the expenseamount and
        // taxamount branches run every time.
        boolean isCountByExpense = true;
        boolean res;

        if ("contractcurrency".equals(propName)) {  //单据头上的合同币别
            if (newValue == null) { //为空，则重新赋值为旧值
                // Putting the old value back between beginInit and endInit keeps this setValue
                // from raising another propertyChanged, so clearing the currency does not re-enter
                // this handler; updateView then redraws the field.
                getModel().beginInit();
                getModel().setValue("contractcurrency", oldValue);
                getModel().endInit();
                getView().updateView("contractcurrency");
                return;
            }
            DynamicObject contractCurr = (DynamicObject) valueSet[0].getNewValue();
            // Entry currencies follow the new head currency first, then the head rate and quote
            // type are refreshed for that currency, and write-off amounts are recomputed last.
            ContractUtil.refreshEntryValue(getModel(), contractCurr, "entrycurrency");
            // 刷新汇率
            ContractUtil.refreshExchangeRate(getModel(), getView(), contractCurr, "changerate", "quotetype");
            ContractUtil.refreshWriteOffAmount(getModel(), ContractProjectWriteOffFields.getInstance());
        } else if ("changerate".equals(propName)) {
            // 汇率，被引用到单据体，所以需要刷新
            Object changeRate = valueSet[0].getNewValue();
            ContractUtil.refreshEntryValue(getModel(), changeRate, "exchangerate");
        } else if ("exchangerate".equals(propName)) {  //单据体汇率变化
            ContractUtil.refreshExpCurrAmount(getModel(), getView(), rowIndex, Boolean.TRUE);
        } else if ("quotetype".equals(propName)) {
            // 报价方式
            Object quoteType = valueSet[0].getNewValue();
            ContractUtil.refreshEntryValue(getModel(), quoteType, "expquotetype");
        } else if ("expenseamount".equals(propName)) {
            //行上金额变化时，更新单据头的金额；
            if (isCountByExpense) {
                ContractUtil.refreshHeadAmountByExpense(getModel(), getView());
            }
            BigDecimal taxRate = (BigDecimal)getModel().getValue("taxrate", rowIndex);
            // res is false only when the row's tax rate equals zero by compareTo, which ignores
            // scale, so 0.00 also counts as zero; any other rate gives true.
            res = taxRate.compareTo(BigDecimal.ZERO) == 0 ? false : true;
            ContractUtil.refreshExpTaxAmount(getModel(), getView(), rowIndex, res);
            // The currency amount is refreshed after the tax amount, and the unit price with tax
            // after both, using the row's new expense amount.
            ContractUtil.refreshExpCurrAmount(getModel(), getView(), rowIndex, Boolean.FALSE);
            ContractUtil.refreshExpPriceWithTax(getModel(), getView(), rowIndex);

            // 对方金额设置
            getModel().setValue("acexpeapproveamount", (BigDecimal) valueSet[0].getNewValue(), rowIndex);
        } else if ("taxamount".equals(propName)) {
            ContractUtil.refreshOriEntryAmount(getModel(), getView(), rowIndex);
            if (isCountByExpense) {
                ContractUtil.refreshBillTaxAmountByExpense(getModel(), getView());
            }
            // The counterpart tax amount on the same row is copied from the new tax amount after
            // the row and head amounts are refreshed.
            getModel().setValue("actaxamount", valueSet[0].getNewValue(), rowIndex);
        }else if("taxrate".equals(propName)){
            // 根据税前+税率，重新计算税额（含税价）
            ContractUtil.refreshExpTaxAmount(getModel(), getView(), rowIndex, true);
        }else if("num".equals(propName)){
            // 单位价+数量，刷新含税单价
            ContractUtil.refreshExpPriceWithTax(getModel(), getView(), rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate fo = (FormOperate) args.getSource();
        String opt = fo.getOperateKey();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // The row index is taken from the first of the added rows.
        RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
        int rowIndex = rowDataEntity.getRowIndex();
        // Rows added to any other entry are left untouched.
        if (entryName.equals("expenseentryentity")) {
            DynamicObject headCurrency = (DynamicObject) getModel().getValue("contractcurrency");
            // Currency goes through ContractUtil, while rate and quote type are set directly on
            // the new row; all three come from the head so the new row matches it.
            ContractUtil.refreshEntryValue(getModel(), headCurrency, "entrycurrency");

            // 汇率与报价方式
            Object headChangRate = getModel().getValue("changerate");
            Object headQuote = getModel().getValue("quotetype");
            getModel().setValue("exchangerate", headChangRate, rowIndex);
            getModel().setValue("expquotetype", headQuote, rowIndex);
        }
    }
}
