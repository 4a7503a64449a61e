/*
 * Serves as the mobile entry editor opened from an expense application bill, reading and copying
 * values from the parent view's model. On bind it copies project type and expense item from the
 * parent. isHeadUnit checks the parent company's unit-display setting to choose where the material
 * type and unit come from. Under HEAD, the parent's header values are written to every expense
 * entry row, both on creation and on each added row. Otherwise, on creation, they are copied from
 * the parent's row given by the index custom parameter. calculateOffset is a standalone helper
 * that splits a row's tax-inclusive amount into tax and net amounts.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.constant.BasePageConstant;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

/**
 * 费用申请单手机端 新增编辑界面
 */
public class ErApplyProjectAddEntryMobEdit  extends AbstractMobBillPlugIn implements ClickListener {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Assumes a parent view is present; opened standalone, this line would fail.
        IDataModel parentModel = getView().getParentView().getModel();
        Object projecttype = parentModel.getValue("projecttype");
        getModel().setValue("projecttype", projecttype);
        Object expenseitem = parentModel.getValue("expenseitem");
        getModel().setValue("expenseitem", expenseitem);
    }

    @Override
    public void afterCreateNewData(EventObject arg0) {
        super.afterCreateNewData(arg0);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // An index that is absent or -1 means there is no parent row to copy from, so the fields
        // are left empty.
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        if(isHeadUnit()) {
            // setEntryUnit maps header keys to entry keys through getProp, for example wltype to
            // entrywltype.
            setEntryUnit("wltype",getView().getParentView().getModel().getValue("wltype"));
            setEntryUnit("wlunit",getView().getParentView().getModel().getValue("wlunit"));
        } else {
            if(index != null && !(index==-1)) {
                getModel().setValue("wltype",getView().getParentView().getModel().getValue("wltype",index));
                getModel().setValue("wlunit", getView().getParentView().getModel().getValue("wlunit",index));
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if(isHeadUnit()) {
            // Each added row makes every row be rewritten with the header values, not only the new
            // one.
            setEntryUnit("wltype",getView().getParentView().getModel().getValue("wltype"));
            setEntryUnit("wlunit",getView().getParentView().getModel().getValue("wlunit"));
        }
    }

    public boolean isHeadUnit() {
        DynamicObject parentCompany = (DynamicObject) getView().getParentView().getModel().getValue("company");
        // A missing parent company is looked up with id 0 instead of null.
        UnitShowTypeEnum unitShowType = SystemParamterUtil.getUnitShowTypes(parentCompany == null ? Long.valueOf(0L) : (Long)parentCompany.getPkValue());
        return UnitShowTypeEnum.HEAD == unitShowType;
    }

    /**
     * 设置明细 物料属性的字段
     */
    private void setEntryUnit(String key, Object newValue) {
        // Writes are wrapped in beginInit/endInit, and each cell is refreshed with updateView one
        // by one.
        getModel().beginInit();
        int count = getModel().getEntryRowCount("expenseentryentity");
        for(int index = 0; index < count; index++){
            getModel().setValue(getProp(key), newValue, index);
            getView().updateView(getProp(key), index);
        }
        getModel().endInit();
    }

    /**
     * Maps both ways between header and entry field names; any other key gives an empty string,
     * which setEntryUnit would then use as a property name.
     */
    private String getProp(String key) {
        String prop;
        switch (key) {
            case "entrywlunit":
                prop = "wlunit"; break;
            case "entrywltype":
                prop = "wltype"; break;
            case "wltype":
                prop = "entrywltype"; break;
            case "wlunit":
                prop = "entrywlunit"; break;
            default:
                prop = "";
        }
        return prop;
    }

    /**
     * Example: amount 113, taxrate 13, currency precision 2. The rate becomes 0.13, so tax =
     * 113*0.13/1.13 = 13.00 and the net amount = 100.00.
     */
    public static void calculateOffset(int rowIndex, boolean needRecalculate, IDataModel dataModel, IFormView view) {
        BigDecimal expenseAmount = (BigDecimal)dataModel.getValue("expenseamount", rowIndex);
        BigDecimal expenseTaxrate = (BigDecimal)dataModel.getValue("taxrate", rowIndex);
        // The stored rate is a percentage, so it is divided by 100 at the scale given by
        // BasePageConstant.TAX_RATE.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), BasePageConstant.TAX_RATE, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
        // Tax is rounded to the row currency's amount precision; a row without a currency or tax
        // rate fails here.
        int precision = expenseCurrencyDO.getInt("amtprecision");
        BigDecimal taxAmount;
        if (needRecalculate) {
            //税额=（金额*税率）/（1+税率）
            taxAmount = expenseAmount.multiply(expenseTaxrate).divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        } else {
            // Without recalculation, the stored tax is kept and only the net amount is derived
            // from it.
            taxAmount = (BigDecimal)dataModel.getValue("taxamount", rowIndex);
        }
        //无税金额=金额-税额
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
        //设置值
        dataModel.beginInit();
        dataModel.setValue("taxamount", taxAmount, rowIndex);
        // Approved tax is set equal to the computed tax.
        dataModel.setValue("approvetax", taxAmount, rowIndex);
        dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
        dataModel.endInit();
        view.updateView("taxamount", rowIndex);
        view.updateView("orientryamount", rowIndex);
        view.updateView("approvetax", rowIndex);
        // deductibletax, iteminoutamount and price are not set by this method but are refreshed
        // along with the three fields it writes.
        view.updateView("deductibletax", rowIndex);
        view.updateView("iteminoutamount", rowIndex);
        view.updateView("price", rowIndex);
    }


}
