/*
 * Form logic for an expense-pool bill that keeps its amounts, trip fields and invoice summary
 * consistent as the user edits. On binding it fills user info and shows or hides the invoice area
 * according to whether invoice cloud is enabled for the cost company. On each field change it
 * dispatches by property name: it recomputes tax and net amounts, looks up the trip area for a
 * destination city, restores a cleared currency or hotel date, or rejects a check-in later than
 * departure. After invoice rows are deleted it refreshes the invoice count and total labels and
 * rebuilds the header invoice code and number strings. All of this state is shared through the
 * form's data model and view, and derived fields are written with setValue and then shown with
 * updateView.
 */
package kd.fi.er.formplugin.pool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.FieldEdit;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 报销云单据插件
 */
public class ExpensePoolBillPlugIn extends BaseExpesePoolBillPlugin {

    /**
     * Key of the label that shows how many invoice rows the bill holds; showPayAmount writes the
     * row count into it.
     */
    private static final String TOTALTICKETMOUNTLABEL = "totalticketmountlabel";

    /**
     * Runs the parent binding first, then fills user info and sets the visibility of the invoice
     * entry container and the all-in-one invoice selector together, so both are shown or both are
     * hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        ShowUserInfoUtils.initUserInfo(model, view);

        if (invoiceCloudEnabled()) {
            view.setVisible(true, "invoice_entry_container");
            view.setVisible(true, "selectinvoiceallinone");
        } else {
            view.setVisible(false, "invoice_entry_container");
            view.setVisible(false, "selectinvoiceallinone");
        }
    }

    /**
     * Only the first entry of the change set is read, so the new and old values come from one
     * changed row. Most cases then read current model values rather than the event values; only
     * the trip-city cases use the event's new value.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final ChangeData[] valueSet = e.getChangeSet();
        final Object propValue = valueSet[0].getNewValue();
        final Object propOldValue = valueSet[0].getOldValue();
        final IDataModel dataModel = getModel();
        final String propName = e.getProperty().getName();
        switch (propName) {
            case "taxamount":
                whenTaxAmountChanged();
                break;
            case "expenseamount":
            // Expense amount, tax rate and airport construction fee all feed the same tax split,
            // so a change to any of them recomputes both the tax and net amounts.
            case "taxrate":
            case "airportconstructionfee":
                whenTaxRateOrExpenseAppAmoutChanged();
                break;
            case "expenseitemedit":
                if (dataModel.getValue("expenseitemedit") == null) {
                    dataModel.setValue("expenseitemedit", null);
                }
                break;
            case "expenseitem":
                final DynamicObject expenseitems = (DynamicObject) dataModel.getValue("expenseitem");
                if (expenseitems != null) {
                    String attribute = expenseitems.getString("attribute");
                    // For an expense item whose attribute is not "2", the airport construction fee
                    // is reset to zero before the tax split. A cleared expense item leaves the
                    // amounts untouched.
                    if (!"2".equals(attribute)) {
                        dataModel.setValue("airportconstructionfee", BigDecimal.ZERO);
                    }
                    whenTaxRateOrExpenseAppAmoutChanged();
                }
                break;
            case "tripto":
            case "tripcityfield":
                final DynamicObject to = (DynamicObject) propValue;
                // A cleared destination returns from the whole method and leaves the trip area as
                // it was.
                if (to == null) return;
                final Long toCityId = (Long) to.getPkValue();
                MainEntityType dataEntityType = dataModel.getDataEntityType();
                // The organisation used for the lookup is whichever field the trip-area base-data
                // property names as its org property, so the area is resolved for that org and the
                // chosen city.
                String orgProp = ((BasedataProp) dataEntityType.getProperty("triparea")).getOrgProp();
                Object orgValue = dataModel.getValue(orgProp);
                ErCommonUtils.getPk(orgValue);
                IErTripStdService stdService = new ErTripStdServiceImp();

                DynamicObject tripArea = stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(dataModel.getValue(orgProp)));
                //如果没有设置出差区域，则为null
                if (tripArea != null) {
                    dataModel.setValue("triparea", tripArea.getPkValue());
                }
                break;
            case "vehicle":
                // Changing the vehicle clears the seat grade, so a grade chosen earlier does not
                // stay attached to a different vehicle.
                getModel().setValue("tripmulseatgrade", null);
                break;
            case "currency":
                // Clearing the currency puts the previous value back, so once a currency has been
                // set it cannot be emptied from the form. The restoring setValue reaches this case
                // again with a non-null value, which stops the loop.
                if (dataModel.getValue("currency") == null && propOldValue != null) {
                    dataModel.setValue("currency", propOldValue);
                }
                break;
            case "tripcheckindate":
                // A cleared check-in date is restored in the same way, and the ordering check is
                // skipped for that event.
                if (dataModel.getValue("tripcheckindate") == null && propOldValue != null) {
                    dataModel.setValue("tripcheckindate", propOldValue);
                    break;
                }
                //校验入住时间不能大于离店时间
                Date tripcheckindate = (Date) dataModel.getValue("tripcheckindate");
                Date tripdeparturedate = (Date) dataModel.getValue("tripdeparturedate");
                boolean isWithTime = belongCalendar(tripcheckindate, tripdeparturedate);
                // On a failed check the tip is shown and the check-in date is blanked inside
                // beginInit/endInit; updateView is then needed to show the empty field. For
                // example, a check-in on the 5th against a departure on the 3rd fails and empties
                // check-in, while departure keeps its value.
                if (!isWithTime) {
                    String message = ResManager.loadKDString("入住时间不能大于离店时间", "ExpensePoolBillPlugIn_1", "fi-er-formplugin");
                    FieldTip timeTip = new FieldTip(FieldTip.FieldTipType.Info, "tripcheckindate", message);
                    this.getView().showFieldTip(timeTip);
                    dataModel.beginInit();
                    dataModel.setValue("tripcheckindate", "");
                    dataModel.endInit();
                    this.getView().updateView("tripcheckindate");
                }
                break;
            case "tripdeparturedate":
                // Mirrors the check-in case for the departure date: a cleared value is restored,
                // otherwise the same ordering check runs, and a departure earlier than check-in
                // blanks the departure rather than the check-in.
                if (dataModel.getValue("tripdeparturedate") == null && propOldValue != null) {
                    dataModel.setValue("tripdeparturedate", propOldValue);
                    break;
                }
                //校验入住时间不能大于离店时间
                Date tripcheckindate2 = (Date) dataModel.getValue("tripcheckindate");
                Date tripdeparturedate2 = (Date) dataModel.getValue("tripdeparturedate");

                boolean isWithTime2 = belongCalendar(tripcheckindate2, tripdeparturedate2);
                if (!isWithTime2) {
                    String message = ResManager.loadKDString("离店时间不能小于入住时间", "ExpensePoolBillPlugIn_0", "fi-er-formplugin");
                    FieldTip timeTip = new FieldTip(FieldTip.FieldTipType.Info, "tripdeparturedate", message);
                    this.getView().showFieldTip(timeTip);
                    dataModel.beginInit();
                    dataModel.setValue("tripdeparturedate", "");
                    dataModel.endInit();
                    this.getView().updateView("tripdeparturedate");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 校验开始时间不晚于结束时间，任一为空时视为通过
     */
    public boolean belongCalendar(Date beginTime, Date endTime) {
        // Only a begin strictly after the end fails, so equal times pass; for example, both at
        // 10:00 on the same day returns true.
        if (beginTime == null || endTime == null) {
            return true;
        }
        Calendar begin = Calendar.getInstance();
        begin.setTime(beginTime);
        Calendar end = Calendar.getInstance();
        end.setTime(endTime);
        if (begin.after(end)) {
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Only deletions from the invoice entry are handled; deletions from other entries stop
        // after the parent handler.
        if (StringUtils.equals("invoiceentry", e.getEntryProp().getName())) {
            IDataModel model = this.getModel();
            showPayAmount(model, (Label) getControl("totalencashamountlabel"), (Label) getControl(TOTALTICKETMOUNTLABEL));
            //删除后，需要修改抬头上发票关联、发票号码
            DynamicObject dataEntity = model.getDataEntity(true);
            DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            StringBuilder invoicenoSb = new StringBuilder();
            StringBuilder invoicelinkSb = new StringBuilder();

            // Joins each remaining row's invoice code and number with commas, then drops the
            // trailing comma; rows with codes A and B give "A,B". When no rows remain, the tax
            // rate is cleared and both header fields are set from empty strings.
            if (!invoiceHeadEntryDOs.isEmpty()) {
                for (DynamicObject invoiceentry : invoiceHeadEntryDOs) {
                    invoicelinkSb.append(invoiceentry.get("invoicecode")).append(",");
                    invoicenoSb.append(invoiceentry.get("invoiceno")).append(",");
                }
                invoicelinkSb.deleteCharAt(invoicelinkSb.lastIndexOf(","));
                invoicenoSb.deleteCharAt(invoicenoSb.lastIndexOf(","));

            } else {
                model.setValue("taxrate", null);
            }
            model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoicelinkSb.toString()));
            // The joined invoice numbers go through a length limit of 129 before being stored,
            // while the invoice codes go through their own limiting helper.
            model.setValue("invoiceno_entry", InvoiceUtils.getLimitedLenStr(invoicenoSb.toString(), 129));
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

    }

    /**
     * Sums totalamount over every invoice row and shows the row count and the formatted sum.
     * Without a currency, the sum is formatted with no sign and 4 decimal places; with one, the
     * currency's sign and amount precision are used. Rows of 100.00 and 50.50 give a count of 2
     * and a sum of 150.50.
     */
    private void showPayAmount(IDataModel dataModel, Label encashamountlabel, Label totalticketmountlabel) {
        DynamicObjectCollection collection = dataModel.getEntryEntity("invoiceentry");
        BigDecimal sumtotal = BigDecimal.ZERO;

        for (DynamicObject invoice : collection) {
            sumtotal = sumtotal.add(invoice.getBigDecimal("totalamount"));
        }

        int ticket = collection.size();
        totalticketmountlabel.setText(String.valueOf(ticket));

        String currencySign = "";
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            //默认取金额字段精度
            amountPrecition = currency.getInt("amtprecision");
        }
        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign, sumtotal, amountPrecition);
        encashamountlabel.setText(amountStr);

    }

    /**
     * Net amount is the expense amount minus the entered tax amount, so 109 minus 9 gives 100. The
     * write is made in init mode, and updateView is called so the field refreshes on screen.
     */
    private void whenTaxAmountChanged() {
        final IDataModel dataModel = getModel();
        BigDecimal expenseAmountAppOri = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount");
        BigDecimal noTaxAmount = expenseAmountAppOri.subtract(taxAmount);

        dataModel.beginInit();
        dataModel.setValue("orientryamount", noTaxAmount);
        dataModel.endInit();
        this.getView().updateView("orientryamount");
    }

    /**
     * The tax rate is entered as a percentage and turned into a fraction rounded to 4 places. Tax
     * is then taken out of the tax-inclusive amount less the airport construction fee, rounded
     * half-even to the currency's amount precision. Example with precision 2: amount 109, rate 9
     * and fee 10 give a rate of 0.0900, tax of 99 × 0.09 / 1.09 = 8.17 and net of 109 − 8.17 =
     * 100.83, so the fee stays inside the net amount.
     */
    private void whenTaxRateOrExpenseAppAmoutChanged() {
        final IDataModel dataModel = getModel();
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate");
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100L), 4, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("currency");
        int precision = expenseCurrencyDO.getInt("amtprecision");
        BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee");
        BigDecimal taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(expenseTaxrate).divide(
                BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);

        dataModel.setValue("taxamount", taxAmount);
        dataModel.setValue("orientryamount", noTaxAmount);

        this.getView().updateView("taxamount");
        this.getView().updateView("orientryamount");
    }

    /**
     * Runs only when the bill's entity type declares a proxytax property. It then converts the
     * row's proxy amount into curproxyamt using that row's exchange rate and quote type.
     */
    protected void proxyamtchange(int rowIndex, IDataModel dataModel) {
        if (dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null) {
            BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);
            AmountUtils.refreshCurrAmount(dataModel, oriproxyamt,
                    "curproxyamt", "exchangerate", "expquotetype", rowIndex);
        }
    }


    /**
     * 是否开启电子发票
     */
    private boolean invoiceCloudEnabled() {
        Object org = getModel().getValue("costcompany");
        long orgid = 0;
        // With no cost company the invoice controls are treated as enabled; otherwise the setting
        // is looked up by the company's id.
        if (org == null) {
            return true;
        } else {
            orgid = ((DynamicObject) org).getLong("id");
        }
        return KingdeeInvoiceCloudConfig.isEnabled(orgid);
    }

    /**
     * Sets required fields by expense item attribute. Attributes 2, 3, 4 and 7 require the start
     * date, trip origin and destination and make the hotel fields optional; attribute 5 does the
     * reverse; any other attribute makes all six fields optional.
     */
    private void changeMustInput(DynamicObject expenseItem) {
        String attribute = expenseItem.getString("attribute");
        switch (attribute) {
            case "2":
            case "3":
            case "4":
            case "7":
                setFieldMustInput("startdate", "tripfrom", "tripto");
                setFieldNotMustInput("tripcheckindate", "tripdeparturedate", "tripcityfield");
                break;
            case "5":
                setFieldMustInput("tripcheckindate", "tripdeparturedate", "tripcityfield");
                setFieldNotMustInput("startdate", "tripfrom", "tripto");
                break;

            default:
                setFieldNotMustInput("startdate", "tripfrom", "tripto", "tripcheckindate", "tripdeparturedate", "tripcityfield");
                break;
        }
    }

    /**
     * Each named control is cast to FieldEdit, so every name passed here and to
     * setFieldNotMustInput must be a field-edit control on the view.
     */
    private void setFieldMustInput(String... mustInputField) {
        Arrays.stream(mustInputField)
                .forEach(field -> ((FieldEdit) this.getView().getControl(field)).setMustInput(true));
    }

    private void setFieldNotMustInput(String... notMustInput) {
        Arrays.stream(notMustInput)
                .forEach(field -> ((FieldEdit) this.getView().getControl(field)).setMustInput(false));
    }
}
