/*
 * Runs a mobile dialog that edits one expense record of a trip. It reads the record from its
 * parent view, the trip entry form, and reads bill data from the reimbursement bill's model two
 * views up. When fields change it recomputes the currency amount, the tax and the figures taken
 * from invoices. On save it copies the record back into the parent's first tripentry row.
 * afterCreateNewData fills the dialog from its custom parameters and the parent row, then assigns
 * enpenseid, the record id that keys the invoice data held in the page cache. The save click then
 * writes the cached invoice entries into the parent, copies the fields, updates the trip total and
 * closes the dialog.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts as the F7 listener of the expenseitem picker so the selectable items can be narrowed in
 * beforeF7Select.
 */
public class ExpenseRecordPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ExpenseRecordPlugin.class);

    /**
     * Required-field lists for the save click: requiredProps applies when isvactax is false, and
     * requiredIsvactaxProps applies when it is true.
     */
    private static final String[] requiredProps = { "orientryamount" };
    private static final String[] requiredIsvactaxProps = { "notaxamount","orientryamount" };

    /**
     * Registers btn_save for click events and this plugin as the expenseitem F7 listener, so
     * click, beforeClick and beforeF7Select receive those controls' events.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(new String[]{"btn_save"});
        BasedataEdit expenseSelsect = (BasedataEdit) this.getView().getControl("expenseitem");
        expenseSelsect.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the expenseitem picker is filtered. The enable filter is added before the parent
        // check, so it applies even when the dialog has no parent view.
        String key = ((Control) event.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase(key, "expenseitem")) {
            MobileListShowParameter listShowParameter = (MobileListShowParameter) event.getFormShowParameter();
            List<QFilter> listQFilter = listShowParameter.getListFilterParameter().getQFilters();
            listQFilter.add(new QFilter("enable", "=", Boolean.TRUE));

            IFormView parenView = getView().getParentView();
            if (parenView == null) {
                return;
            }

            // With a company on the parent model, base-data control for er_tripexpenseitem limits
            // the list to items visible to that company; without one only the enable filter holds.
            Object company = parenView.getModel().getValue("company");
            if (company != null) {
                Long companyId = (Long) ((DynamicObject) company).getPkValue();
                QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter(
                        "er_tripexpenseitem", companyId);

                listQFilter.add(bdFilter);
            }
        }
    }

    /**
     * 页面关闭前回调方法
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Turning off the data-change check lets the dialog close without a prompt about unsaved
        // edits; values reach the parent only through btn_save.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = getView().getParentView();
        // Without a parent view nothing is initialized, because every later step reads the
        // parent's trip entry or the grandparent bill.
        if(parentView == null) {
            return;
        }
        initHeadFieldValueByParentView();
        // 设置显示单据状态
        String billStatus = (String) model.getValue("billstatus");
        if (ErBillStatusEnum.B.toString().equals(billStatus) || ErBillStatusEnum.C.toString().equals(billStatus)
                || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus)
                || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus)
                || ErBillStatusEnum.I.toString().equals(billStatus)) {
            view.setStatus(OperationStatus.VIEW);
        }
        // 行程分录是否显示币种
        boolean iscurrencyshowintripentry =
                !DailyBillServiceHelper.isNewTripReim(parentView.getParentView().getModel()) && SystemParamterUtil
                        .getIsCurrencyShowinTripentry(ErCommonUtils.getPk(parentView.getParentView().getModel().getValue("company")));

        // The currency column is shown only when the grandparent bill is not a new trip
        // reimbursement and the system parameter for that bill's company enables it.
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // iscurrency must be present in the custom parameters, because the cast result is unboxed
        // into a primitive boolean.
        boolean iscurrency = (Boolean)mapCustomParam.get("iscurrency");
        model.setValue("iscurrency", iscurrency);
        model.setValue("entrycurrency", mapCustomParam.get("entrycurrency"));
        // 汇率为0时按1处理
        BigDecimal exchangeRate = new BigDecimal(String.valueOf(mapCustomParam.get("exchangerate")));
        // A passed rate of 0 becomes 1 and any other rate, such as 6.5, is kept. The parameter is
        // parsed from its text form, so a missing value becomes the text null and fails to parse.
        model.setValue("exchangerate", BigDecimal.ZERO.compareTo(exchangeRate) == 0 ? BigDecimal.ONE : exchangeRate);
        model.setValue("detailquotetype", mapCustomParam.get("detailquotetype"));
        // 状态:0-新增，1-编辑
        String pageStatus = mapCustomParam.get("status").toString();
        // A new record takes its expense item id from the parameters and loads the parent's last
        // record row; an edited record loads the row at the passed index.
        if ("0".equals(pageStatus)) {
            // 传递费用项目
            Long expenseitemId = Long.valueOf(String.valueOf(mapCustomParam.get("expenseitem")));
            initNewTripReimbuserEntry(model, view, expenseitemId);
        } else if ("1".equals(pageStatus)) {
            initViewTripReimbuserEntry(model, view, mapCustomParam);
        }
        // 刷新税额和税率是否可编辑
        updateTaxAndTaxrateEditable();
        // 设置费用记录id
        initExpenseId();
    }

    /**
     * 将父form中的字段赋值到当前模型(费用记录弹框form)
     */
    protected void initHeadFieldValueByParentView() {
        // Copies the listed head fields from the parent model into this dialog; setValue skips any
        // field the parent does not declare.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            setValue(pModel, "currency", "iscurrency", "company", "costcompany", "billstatus", "isopentripstd",
                    "tripstandcon", "isnoctrltripvhcctrlv", "istravelers", "bizdate");
        }
    }

    /**
     * 设置值setvalue
     */
    private void setValue(IDataModel pModel, String... fields) {
        // A field is copied only when the parent model has a property of that name, so parents
        // lacking one, for example tripstandcon, are skipped rather than read.
        for (String field : fields) {
            if (pModel.getProperty(field) != null) {
                this.getModel().setValue(field, pModel.getValue(field));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reapplies the tax lock and the invoice number display once data is bound to the
        // controls.
        super.afterBindData(e);
        updateTaxAndTaxrateEditable();
        initInvoiceExt();
    }

    /**
     * For a record whose itemfrom is "0", shows the invoiceno custom parameter in invoiceno_ext
     * and refreshes that control; records from other sources keep their bound value.
     */
    private void initInvoiceExt() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object invoiceNo = param.getCustomParam("invoiceno");
        String itemForm = (String) this.getModel().getValue("itemfrom");
        if(itemForm.equals("0")){
            this.getModel().setValue("invoiceno_ext",invoiceNo);
            this.getView().updateView("invoiceno_ext");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is used; the row and parent row indexes passed to the
        // helpers below come from it.
        Object propValue = valueSet[0].getNewValue();
        IDataModel model = this.getModel();
        // The reimbursement bill is the grandparent view. Its company and currency drive the
        // exchange-rate lookup and the isentrycurrency flag.
        IDataModel reimburseBillModel = this.getView().getParentView().getParentView().getModel();
        Long companyId = (Long) reimburseBillModel.getValue("company_id");
        Long currencyId = (Long) reimburseBillModel.getValue("currency_Id");
        switch (propName) {
            case "entrycurrency":
                DynamicObject currency = (DynamicObject) propValue;
                // Clearing the currency is undone by restoring the old value, and no rate is
                // fetched.
                if (currency == null) {
                    model.setValue("entrycurrency", valueSet[0].getOldValue());
                    break;
                }
                Long orcCurrencyId = (Long) currency.getPkValue();
                // isentrycurrency is true when the record's currency differs from the bill's
                // currency; for example, a USD record on a CNY bill gives true.
                if (orcCurrencyId.compareTo(currencyId) == 0) {
                    model.setValue("isentrycurrency", Boolean.FALSE);
                } else {
                    model.setValue("isentrycurrency", Boolean.TRUE);
                }
                // The cost company is passed as the bill's object, while the company is passed as
                // its id.
                Object costCompany = reimburseBillModel.getValue("costcompany");
                // 根据公司、原币种、汇率表、汇率获取结算币种
                Map<String, Object> exchangeMap =
                        CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, orcCurrencyId, currencyId,
                                model);
                // A missing quote type defaults to "0" and a missing rate to 1, so a pair with no
                // configured rate converts one to one. Setting exchangerate here leads into the
                // exchangerate branch, which recomputes entryamount.
                String detailQuoteType =
                        ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"),
                        BigDecimal.ONE);
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", detailQuoteType);
                }
                model.setValue("exchangerate", exchangeRate);
                break;
            case "exchangerate":
                // A rate change recomputes the local entryamount from orientryamount using the
                // current quote type.
                refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", "detailquotetype");
                break;
            // For a tax change the helpers run in this order on the same row: the tax total, then
            // approvetax set equal to the new tax, then the deductible tax, and last the in/out
            // split tagged TAX_AMOUNT.
            case "taxamount":
                //税金金额变化，同步更新价税合计
                AmountChangeUtil.updateTaxAmount(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        false);
                //税金变化，同步更新审批含税金额
                setDefaultApproveTax(valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex());
                //税金变化，同步更新可抵扣进项税金额
                OffsetUtils.updateDeductibleTax(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        true);
                AmountChangeUtil.updateInOutAmount(this.getModel(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        ChangeField.TAX_AMOUNT);
                break;
            // Airport fee and tax rate changes recompute the tax with the flag set to true, while
            // the taxamount branch passes false.
            case "airportconstructionfee":
            case "taxrate":
                //机建费变化或税率变化：需要去根据是否勾选机建费全额抵扣去更新税金
                AmountChangeUtil.updateTaxAmount(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        true);
                break;
            case "expenseitem":
                //费用项目为空时：将费用项目设置为原值
                if (propValue == null) {
                    // Clearing the item restores the old value. refreshShowTax still receives the
                    // null new value and returns, while refreshInvoiceTax reads the restored item
                    // from the model.
                    this.getModel().setValue("expenseitem", valueSet[0].getOldValue(), valueSet[0].getRowIndex());
                }

                //清空座级
                this.getModel().setValue("mulseatgrade", null, valueSet[0].getRowIndex());
                //费用项目变化：如果费用项目存在抵扣项，就需要自动刷新并展示
                refreshShowTax((DynamicObject)propValue);
                // Runs after refreshShowTax, so a rate and tax taken from linked invoices
                // overwrite the item's default rate whenever the record has such invoices.
                refreshInvoiceTax();
                break;
            case "offset":
                //是否可抵扣变化：需要更新保存是否可抵扣进项税
                OffsetUtils.updateDeductibleTax(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        false);
                break;
            case "orientryamount":
                // Order for an amount change: the local amount first, then the approval info, the
                // deductible tax and the tax. A non-zero current tax rate tells the approval and
                // tax helpers to treat the amount as taxed.
                refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", "detailquotetype");
                BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex());
                AmountChangeUtil.updateTripApproveInfo(this.getModel(), this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(), BigDecimal.ZERO.compareTo(taxRate) != 0);
                OffsetUtils.updateDeductibleTax(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        false);
                AmountChangeUtil.updateTaxAmount(this.getView(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0);
                break;
            case "invoiceno_ext": {
                // Mirrors the visible invoice number into the stored entry field through
                // setInvoiceNo.
                setInvoiceNo(valueSet);
                break;
            }
            case "deductibletax":
                // The DEDUCTIBLE_TAX and APPROVE_TAX tags tell updateInOutAmount which field
                // changed.
                AmountChangeUtil.updateInOutAmount(this.getModel(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        ChangeField.DEDUCTIBLE_TAX);
                break;
            case "approvetax":
                AmountChangeUtil.updateInOutAmount(this.getModel(), valueSet[0].getRowIndex(), valueSet[0].getParentRowIndex(),
                        ChangeField.APPROVE_TAX);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the edited invoiceno_ext value into invoiceno_entry, but only for records whose
     * itemfrom is "0".
     */
    private void setInvoiceNo(ChangeData[] valueSet) {
        String itemFrom = (String) this.getModel().getValue("itemfrom");
        if(itemFrom.equals("0")) {
            this.getModel().setValue("invoiceno_entry",valueSet[0].getNewValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // 状态:0-新增，1-编辑
        String pageStatus = mapCustomParam.get("status").toString();
        // 行号:修改、删除时有值
        int index = (int) mapCustomParam.get("index");
        switch (key) {
            case "btn_save":
                IDataModel model = this.getModel();
                DynamicObject dynObj = model.getDataEntity();
                // With isvactax on, notaxamount is required as well as orientryamount. A failed
                // check returns without saving or closing.
                boolean isvactax = (boolean)model.getValue("isvactax");
                if(isvactax){
                    if(!CommonServiceHelper.requireValidate(dynObj, requiredIsvactaxProps, this)){
                        return;
                    }
                }else {
                    if(!CommonServiceHelper.requireValidate(dynObj, requiredProps, this)){
                        return;
                    }
                }
                IFormView parentView = this.getView().getParentView();
                IDataModel tripEntryModel = parentView.getModel();
                // 行程单分录
                DynamicObjectCollection tripEntry = tripEntryModel.getEntryEntity("tripentry");
                // Target properties are read from the type of the first tripentry row's
                // entryentity, so the parent must hold at least one trip row at this point.
                DataEntityPropertyCollection pentryProps =
                        ((DynamicObjectCollection)tripEntry.get(0).get("entryentity")).getDynamicObjectType().getProperties();

                DynamicObject dataEntity = model.getDataEntity();
                DataEntityPropertyCollection entryProps = dataEntity.getDynamicObjectType().getProperties();

                // cou counts how many of taxamount and orientryamount have been met in property
                // order; relacePropertyName uses it to fix their write order.
                int cou = 0;//记录字段顺序
                // 缓存的发票分录转换成实体
                cacheToEntry();
                // The isDeleteEntryEntity flag is put in the action-local cache after cacheToEntry
                // has written the invoice entries into the parent and before the field copies
                // below.
                ActionLocalCache.get().put("isDeleteEntryEntity",true);
                if (!tripEntry.isEmpty()) {
                    // When the page cache holds both invoice strings for this record, the record's
                    // currency is written to tripcurrency of trip row 0.
                    if (haveInvoice()) {
                        //如果是发票引入，给币种赋值
                        tripEntryModel.setValue("tripcurrency",ErCommonUtils.getObjectValue(model.getValue("entrycurrency")),0);
                    }
                    // New records are written only when the parent carries a non-empty formid.
                    // setItemId first gives the target row this dialog's enpenseid if the row has
                    // no id.
                    if ("0".equals(pageStatus)) {
                        String formId = (String)tripEntryModel.getValue("formid");
                        if(StringUtils.isNotEmpty(formId)) {
                            setItemId(index, tripEntryModel);
                            // Each dialog property that the parent's record row also declares is
                            // copied to row index, except id and seq, which are left as the parent
                            // row holds them.
                            for (IDataEntityProperty property : entryProps) {
                                String propertyName = property.getName();
                                if(pentryProps.get(propertyName)!= null && !"id".equalsIgnoreCase(propertyName)
                                    && !"seq".equalsIgnoreCase(propertyName)) {
                                    IDataEntityProperty pProName = pentryProps.get(propertyName);
                                    if (pProName != null) {
                                        if ("taxamount".equals(propertyName) || "orientryamount".equals(propertyName)) {
                                            cou++;
                                            // The renaming makes orientryamount be written before
                                            // taxamount whatever order the properties arrive in.
                                            // The value is read under the new name too, so each
                                            // field still receives its own value.
                                            propertyName = relacePropertyName(propertyName,cou);
                                        } else if ("offset".equals(propertyName)) {
                                            tripEntryModel.setValue(propertyName, !(Boolean)model.getValue(propertyName),index);
                                        }
                                        tripEntryModel.setValue(propertyName,
                                            ErCommonUtils.getObjectValue(model.getValue(propertyName)), index);
                                    }
                                }
                            }
                        }
                    } else if ("1".equals(pageStatus)) {
                        // Edit mode parses index again and recomputes entryamount before copying,
                        // so the parent receives the local amount for the final original amount
                        // and rate.
                        index = Integer.parseInt(mapCustomParam.get("index").toString());
                        refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", "detailquotetype");
                        for (IDataEntityProperty property : entryProps) {
                            String propertyName = property.getName();
                            // attribute is also excluded here, and trip2travelers and isover are
                            // skipped after the lookup, so the parent keeps its own values for
                            // them.
                            if (!"id".equalsIgnoreCase(propertyName) && !"seq".equalsIgnoreCase(propertyName)
                                    && !"attribute".equalsIgnoreCase(propertyName)) {
                                IDataEntityProperty pProName = pentryProps.get(propertyName);
                                if (pProName != null) {
                                    if ("taxamount".equals(propertyName) || "orientryamount".equals(propertyName)) {
                                        cou++;
                                        propertyName = relacePropertyName(propertyName,cou);
                                    }

                                    if ("trip2travelers".equals(propertyName) || "isover".equals(propertyName)) {
                                        continue;
                                    }
                                    tripEntryModel.setValue(propertyName,
                                            ErCommonUtils.getObjectValue(model.getValue(propertyName)), index);
                                }
                            }
                        }
                        // In edit mode the id is assigned after the copy, unlike the new-record
                        // branch.
                        setItemId(index, tripEntryModel);
                    }
                }

                // After the row is written, the trip total is recomputed in the parent, the row
                // index is returned as the dialog's result, the parent's pending actions are sent
                // and the dialog closes.
                refreshTripEntryAmount(tripEntryModel);
                this.getView().returnDataToParent(index);
                this.getView().sendFormAction(parentView);
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Swaps the target name by visit order. If taxamount is met first (cou 1) it becomes
     * orientryamount, and orientryamount met second (cou 2) becomes taxamount. If orientryamount
     * comes first, both names stay. Either way orientryamount is written before taxamount.
     */
    private String relacePropertyName(String propertyName, int cou) {
        if(cou == 1 && "taxamount".equals(propertyName)) {
            propertyName = "orientryamount";
        } else if(cou == 2 && "orientryamount".equals(propertyName)){
            propertyName = "taxamount";
        }
        return propertyName;
    }

    /**
     * 根据费用记录更新行程汇总金额
     */
    private void refreshTripEntryAmount(IDataModel model) {
        // Adds orientryamount over every row the parent model returns for entryentity and stores
        // the sum in triporiamount of the current tripentry row; rows of 100 and 50.5 give 150.5,
        // and no rows give 0.
        DynamicObjectCollection entryDatas = model.getEntryEntity("entryentity");
        BigDecimal tripAmount = BigDecimal.ZERO;
        for (DynamicObject entryData : entryDatas) {
            BigDecimal entryAmount = entryData.getBigDecimal("orientryamount");
            tripAmount = entryAmount.add(tripAmount);
        }
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        model.setValue("triporiamount", tripAmount, tripEntryIndex);
    }

    /**
     * Computes the local amount from the original amount with the rate and quote type, at the
     * precision of the currency field. A missing amount counts as 0, a missing rate as 1 and a
     * missing quote type as "0".
     */
    private void refreshEntryAmount(IDataModel model,String oriAmountField,String amountField,
                                    String exchangeRateField,String quoteTypeField) {
        BigDecimal oriAmount = ObjectUtils.defaultIfNull((BigDecimal) model.getValue(oriAmountField), BigDecimal.ZERO);
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) model.getValue(exchangeRateField), BigDecimal.ONE);
        String detailQuoteType =  ObjectUtils.defaultIfNull((String) model.getValue(quoteTypeField), "0");
        int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(oriAmount, exchangeRate, currencyPrecision, detailQuoteType);
        model.setValue(amountField, currencyAmount);
    }

    /**
     * 浏览费用记录时
     */
    private void initViewTripReimbuserEntry(IDataModel model, IFormView view, Map<String, Object> mapCustomParam) {
        // Loads the record row at the index passed by the parent, which must parse as an integer.
        int index;
        // 修改时的行标
        index = Integer.parseInt(mapCustomParam.get("index").toString());
        fillEntryDynamicObject(model, view, index);
    }

    /**
     * 新增行程分录
     */
    private void initNewTripReimbuserEntry(IDataModel model, IFormView view, Long expenseitemId) {
        // Fills a new record from the last row of the first trip row's records and sets pic to the
        // expense item's icon. With no trip rows or no record rows the dialog stays unfilled.
        DynamicObjectCollection tripEntry = (DynamicObjectCollection)view.getParentView().getModel().getDataEntity(true)
                .get("tripentry");
        if (!tripEntry.isEmpty()) {
            DynamicObject tripDetail = tripEntry.get(0);
            DynamicObjectCollection pentryentity = (DynamicObjectCollection)tripDetail.get("entryentity");
            if (!pentryentity.isEmpty()) {
                int index = pentryentity.size() - 1;
                fillEntryDynamicObject(model, view, index);
                DynamicObject expenseItemIdInfo = queryExpenseItemInfomation(expenseitemId);
                String expenseitemIcon = expenseItemIdInfo.getString("expenseitemicon");
                model.setValue("pic", expenseitemIcon);
            }
        }
    }

    /**
     * Reads the expense item through the business data cache, loading only the listed fields.
     */
    private DynamicObject queryExpenseItemInfomation(long pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "er_tripexpenseitem",
                "id,number,name,expenseitemicon,isvactax");
    }

    /**
     * Copies each dialog property that the parent's record entry type also declares, taking it
     * from row index of the first trip row. Entry collections are assigned as they are, and other
     * values go through getObjectValue. index must lie within that row's records.
     */
    private void fillEntryDynamicObject(IDataModel model, IFormView view, int index) {
        IFormView parentView = this.getView().getParentView();
        IDataModel tripEntryModel = parentView.getModel();
        // 行程单分录
        DynamicObjectCollection tripEntry = tripEntryModel.getEntryEntity("tripentry");
        DynamicObject tripDetail = tripEntry.get(0);
        DynamicObjectCollection expenseEntry = (DynamicObjectCollection)tripDetail.get("entryentity");
        DynamicObject pentryentity = expenseEntry.get(index);
        DataEntityPropertyCollection pentryProps = expenseEntry.getDynamicObjectType().getProperties();

        DynamicObject dataEntity = model.getDataEntity();
        DataEntityPropertyCollection props = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : props) {
            String propertyName = property.getName();
            if (pentryProps.get(propertyName) != null) {
                Object parentProperty = pentryentity.get(propertyName);
                if(parentProperty instanceof DynamicObjectCollection) {
                    model.setValue(propertyName,parentProperty);
                    continue;
                }
                model.setValue(propertyName, ErCommonUtils.getObjectValue(pentryentity.get(propertyName)));
            }
        }
        // isopenhighseasontripstd is taken from the parent's model, not from the record row.
        this.getModel().setValue("isopenhighseasontripstd", parentView.getModel().getValue("isopenhighseasontripstd"));

    }

    /**
     * Runs before click: a missing expense item cancels the save click, so click never handles
     * btn_save without one.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        if (StringUtils.equals(key, "btn_save")) {
            if (!CommonServiceHelper.requireValidate(model.getDataEntity(), new String[] { "expenseitem" }, this)) {
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 费用项可以抵扣时，带出费用项税率，并刷新税额、税率是否可编辑
     */
    private void refreshShowTax(DynamicObject expenseItem) {
        // A null item leaves the tax rate unchanged and skips the editability refresh.
        if(expenseItem == null) {
            return;
        }
        IDataModel model = this.getModel();
        boolean isvactax = expenseItem.getBoolean("isvactax");
        this.getView().getFormShowParameter();
        String itemFrom = (String) this.getModel().getValue("itemfrom");

        // For items flagged isvactax the item's tax rate is copied, except on records whose
        // itemfrom is the invoice cloud value.
        if(isvactax && !ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
            model.setValue("taxrate", expenseItem.get("taxrate"));
        }
        //更新是否可编辑
        updateTaxAndTaxrateEditable();
    }

    /**
     * 根据发票号码、发票代码查询对应的合并发票序列号
     * @param invoiceNos 发票号码(单据的多个值)
     * @param invoiceCodes 发票代码(单据的多个值)
     * @return 合并发票序列号(可能多个)
     */
    protected Set<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos,Set<String> invoiceCodes){
        // Does a two-step lookup over the parent's data. Invoice head rows whose invoiceno and
        // invoicecode are each found in the given sets yield serial numbers, and merge rows keyed
        // by those numbers yield serialno_merge values. Number and code are tested against their
        // own sets, not as pairs. Empty input, an empty entry or no match returns an empty set.
        Set<String> serialNos = Sets.newHashSet();
        if(invoiceNos.isEmpty() || invoiceCodes.isEmpty()){
            logger.info("发票号码或发票代码为空, 不需要查询发票序列号.");
            return serialNos;
        }
        // 发票
        DynamicObject dataEntity = getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
        if(!invoiceHeadEntryDOs.isEmpty() && !invoiceMergeEntryDOs.isEmpty()){
            // 取到主票号码(多个)
            Set<String> keySerialNos = invoiceHeadEntryDOs.stream()
                    .filter(invoiceHead ->
                            invoiceNos.contains(invoiceHead.getString("invoiceno")) &&
                                    invoiceCodes.contains(invoiceHead.getString("invoicecode")))
                    .map(invoiceHead -> invoiceHead.getString("serialno"))
                    .collect(Collectors.toSet());
            if(keySerialNos.isEmpty()){
                logger.info("根据发票号码,发票代码未查询到对应发票."+ "发票号码:" + invoiceNos + ",发票代码:" + invoiceCodes);
                return serialNos;
            }
            // 根据主票号码,取到合并票的serialNo
            serialNos = invoiceMergeEntryDOs.stream()
                    .filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno")))
                    .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                    .collect(Collectors.toSet());
            return serialNos;
        }else{
            logger.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号.");
            return serialNos;
        }
    }

    /**
     * 刷新税额这些是否可编辑
     */
    private void updateTaxAndTaxrateEditable() {
        // All inputs come from the show parameters, not the model. The expense-pool hide runs
        // first, so it applies even when later parameters are missing.
        FormShowParameter param = this.getView().getFormShowParameter();
        Boolean isAutoImport = (Boolean) param.getCustomParam("automapinvoice");
        String itemFrom = (String) param.getCustomParam("itemfrom");
        String companyIdStr = (String) param.getCustomParam("company");
        String wbSrcBillType = (String) param.getCustomParam("wbsrcbilltype");
        if (isExpensePoolBill(wbSrcBillType)) {
            //费用池引单时隐藏一次性自动发票匹配
            this.getView().setVisible(false, "importinvoiceallforone");
        }
        // Any missing parameter leaves tax and rate editable; company must be a numeric string.
        if (isAutoImport == null || itemFrom == null || companyIdStr == null) {
            return;
        }
        Long companyId = Long.valueOf(companyIdStr);
        boolean isAllowEdit = ErCommonUtils.isAllowEditTaxAndTaxrate(companyId);
        //发票云抽取的-是不允许编辑
        if (isAutoImport && !isAllowEdit && StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
            this.getView().setEnable(false, "taxamount", "taxrate");
        }
    }

    /**
     * 设置费用记录主键
     */
    private void initExpenseId() {
        // enpenseid keys this record's page-cache invoice data and matches invoiceitementry rows,
        // so it must be set before those are read. A new record gets a fresh id from ORM for the
        // dialog's entity.
        IFormView parentView = this.getView().getParentView();
        if(parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // 状态:0-新增，1-编辑
        String pageStatus = mapCustomParam.get("status").toString();
        Long enpenseid = 0L;
        if ("0".equals(pageStatus)) {
            enpenseid = (Long) ORM.create().genLongId(this.getView().getEntityId());
        } else if("1".equals(pageStatus)) {
            // 行号:修改、删除时有值
            int index = Integer.parseInt(mapCustomParam.get("index").toString());

            // An edited record reuses the pk of its parent row. A row lacking one (null or 0) gets
            // a fresh id, which is also written to the parent's id at that row under trip row 0,
            // so later opens find the same key.
            DynamicObject tipItemEntry = ((DynamicObjectCollection)parentModel.getDataEntity(true)
                    .getDynamicObjectCollection("tripentry").get(0).get("entryentity")).get(index);
            enpenseid = (Long) tipItemEntry.getPkValue();
            if(enpenseid == null || enpenseid == 0L) {  // 旧数据部分没有id,生成新的id赋值
                enpenseid = (Long) ORM.create().genLongId(this.getView().getEntityId());
                parentModel.setValue("id", enpenseid, index, 0);
            }
        }
        this.getModel().setValue("enpenseid", enpenseid);
    }

    /**
     * 缓存数据转化成实体分录
     */
    private void cacheToEntry() {
        // Rebuilds invoice entries in the parent from JSON cached under keys ending in enpenseid,
        // and does nothing unless both the invoice and invoice-item caches are non-blank. The
        // context carries the offset switches from buildInvoiceConfig, and
        // CreateInvoiceEntryServiceImpl writes into the parent model.
        Long expenseId = (Long) getModel().getValue("enpenseid");
        // 发票分录缓存
        IPageCache pageCache = getPageCache();
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        if (StringUtils.isBlank(invoiceEntry)) {
            return;
        }

        // 发票费用项分录缓存
        String invoiceItemEntry = pageCache.get("invoiceitementry" + expenseId);
        if (StringUtils.isBlank(invoiceItemEntry)) {
            return;
        }

        // 将缓存数据重新赋值到分录
        List<InvoiceEntryBO> invoiceEntryBOs = JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = JSONArray.parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);

        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceEntryBOs(invoiceEntryBOs);
        invoiceContext.setInvoiceItemEntryBOs(invoiceItemEntryBOs);
        IInvoiceService createInvoiceEntryServiceImpl =
                new CreateInvoiceEntryServiceImpl(invoiceContext, this.getView().getParentView().getModel());
        createInvoiceEntryServiceImpl.process();
    }

    /**
     * 填充发票配置
     * @param invoiceContext 发票上下文
     */
    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {

        // Fills the context's existing config with the two company-derived switches.
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        // 购方开票时，是否自动补充公司抵扣配置
        invoiceConfig.setOrgOffset(isOrgOffset());
        // 是否非抵扣引入发票的税额
        invoiceConfig.setImportNonDeductionTaxAmout(isNonOffsetImportTaxAmout());

    }

    /**
     * 购方开票时，是否自动补充公司抵扣配置
     * @return true-补充，false-不补充
     */
    protected boolean isOrgOffset() {
        // Decided from the reimbursing company and from the cost company of the bill two views up.
        return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(getCompany()),
                ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * 发票是否非抵扣引入发票金额、发票税额
     */
    protected boolean isNonOffsetImportTaxAmout(){
        return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * 获取报销单的报销公司
     */
    protected DynamicObject getCompany() {
        // Prefers the grandparent bill's company and falls back to the dialog's own company field.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return getCompany(dataEntity);
    }

    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if(pView != null){
            IFormView headView = pView.getParentView();
            if(headView != null){
                IDataModel model = headView.getModel();
                // The property check sends head views that have no company field to the fallback
                // instead of reading a property they lack.
                if(model.getDataEntityType().getProperty("company") != null){
                    return (DynamicObject) model.getValue("company");
                }
            }
        }
        return dataEntity.getDynamicObject("company");
    }
    /**
     * 根据关联发票计算税率、税额；无关联发票时取费用项目税率
     */
    private void refreshInvoiceTax() {
        // Derives rate and tax from invoices linked to this record. invoiceIds are the head ids of
        // parent invoiceitementry rows whose itementryid equals enpenseid, and items still held
        // only in the page cache are added to them.
        Long expenseId = (Long) getModel().getValue("enpenseid");
        // 发票费用项分录缓存
        IPageCache pageCache = getPageCache();
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = Lists.newArrayList();
        String invoiceItemEntry = pageCache.get("invoiceitementry" + expenseId);
        if (StringUtils.isNotBlank(invoiceItemEntry)) {
            invoiceItemEntryBOs = JSONArray.parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);
        }
        IDataModel model = this.getModel();
        IDataModel pModel = null;

        if(getView().getParentView() != null){
            pModel = getView().getParentView().getModel();
        }
        // Read before the pModel check; the cost company comes from the bill view two levels up
        // and may be null.
        boolean nonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(getCostCompanyDO()));
        if(pModel != null){
            Set<Long> invoiceIds = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItem -> Objects
                    .equals(currentItemId(), invoiceItem.getLong("itementryid")))
                    .map(invoiceItem -> invoiceItem.getLong("invoiceheadentryid")).collect(Collectors.toSet());
            DynamicObjectCollection invoiceItemEntrys = pModel.getDataEntity(true).getDynamicObjectCollection("invoiceitementry");
            BigDecimal taxRate = BigDecimal.ZERO;
            // 计算税率
            Set<BigDecimal> taxRateSets =
                    invoiceItemEntrys.stream()
                            .filter(item -> invoiceIds.contains(item.get("invoiceheadentryid")))
                            .map(item -> item.getBigDecimal("invoiceitemtaxrate")).collect(Collectors.toSet());
            taxRateSets.addAll(invoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTaxRate).collect(Collectors.toSet()));
            // A rate is used only when exactly one distinct rate is found; mixed rates give 0.
            // BigDecimal equality includes scale, so 0.13 and 0.130 count as two rates. For
            // example, items at 0.06 with tax 6 and at 0.13 with tax 13 give rate 0 and tax 19.
            if(taxRateSets.size() == 1) taxRate = taxRateSets.stream().findFirst().get();

            //计算税额
            BigDecimal taxAmount = invoiceItemEntrys.stream()
                    .filter(item -> invoiceIds.contains(item.get("invoiceheadentryid")))
                    .map(item -> item.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            taxAmount = taxAmount.add(invoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
            // 发票税额引入规则
            if(!nonOffsetImportTaxAmout){
                // 只统计抵扣金额
                BigDecimal offsetTaxAmount = invoiceItemEntrys.stream()
                        .filter(item -> invoiceIds.contains(item.get("invoiceheadentryid")) && InvoiceOffsetUtils.getInvoiceItemOffset(item))
                        .map(item -> item.getBigDecimal("invoiceitemtaxamout")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                offsetTaxAmount = offsetTaxAmount.add(invoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTaxAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO));
                // When the company does not import non-deductible tax, only items marked
                // deductible count, while cached items always count. If that sum differs from the
                // total, it replaces the total and the rate becomes 0; with only the tax-6 item
                // deductible, the result is tax 6 and rate 0.
                if(offsetTaxAmount.compareTo(taxAmount) != 0){
                    taxAmount = offsetTaxAmount;
                    // 费用税率取0
                    taxRate = BigDecimal.ZERO;
                }
            }
            // With no linked invoices in the parent, the expense item's rate is used and the tax
            // is left untouched, even when cached items exist; the item must be set at this point.
            if(invoiceIds.isEmpty()){
                model.setValue("taxrate",((DynamicObject)model.getValue("expenseitem")).get("taxrate"));
            } else {
                model.setValue("taxrate", taxRate);
                model.setValue("taxamount", taxAmount);
            }
        }
    }

    /**
     * Walks from the dialog to its parent and then the grandparent, returning null if any level is
     * missing and otherwise the grandparent's costcompany.
     */
    private DynamicObject getCostCompanyDO(){
        DynamicObject costCompanyDO = null;
        IFormView view = this.getView();
        if(view != null){
            IFormView pView = view.getParentView();
            if(pView != null){
                IFormView billHeadView = pView.getParentView();
                if(billHeadView != null){
                    costCompanyDO = (DynamicObject)billHeadView.getModel().getValue("costcompany");
                }
            }
        }
        return costCompanyDO;
    }

    /**
     * Returns the current record's id, as set by initExpenseId.
     */
    private Long currentItemId(){
        return (Long) getModel().getValue("enpenseid");
    }

    /**
     * Gives the record row at index under trip row 0 this dialog's enpenseid when its pk is null
     * or 0, so the parent row and the cached invoice entries share one key; an existing id is
     * kept.
     */
    protected void setItemId(int index, IDataModel tripEntryModel) {
        // 添加隐藏的费用记录分录id
        DynamicObject tipItemEntry = ((DynamicObjectCollection)tripEntryModel.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).get("entryentity")).get(index);
        if(tipItemEntry.getPkValue() == null || Long.valueOf(0).equals((Long) tipItemEntry.getPkValue())) {  // 旧数据部分没有id,使用当前费用记录id赋值
            tipItemEntry.set("id", ErCommonUtils.getObjectValue(getModel().getValue("enpenseid")));
        }
    }

    private boolean isExpensePoolBill(String entityId) {
        // A blank id is never a pool bill; otherwise an expense-record or trip-record entity id
        // counts as a pool source.
        if (StringUtils.isBlank(entityId)) {
            return false;
        }
        return ErEntityTypeUtils.isExpenseRecordBill(entityId)
                || ErEntityTypeUtils.isTripRecordBill(entityId);
    }

    /**
     * 行程单分录是否存在票据
     */
    private boolean haveInvoice () {
        // Returns true only when both cached invoice strings for this record are non-empty, the
        // same pair cacheToEntry needs. isNotEmpty accepts whitespace-only strings that
        // cacheToEntry skips as blank.
        Long expenseId = (Long) getModel().getValue("enpenseid");
        // 发票分录缓存
        IPageCache pageCache = getPageCache();
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        // 发票费用项分录缓存
        String invoiceItemEntry = pageCache.get("invoiceitementry" + expenseId);
        return StringUtils.isNotEmpty(invoiceEntry) && StringUtils.isNotEmpty(invoiceItemEntry);
    }

    /**
     * 设置审批含税默认值为税金金额
     */
    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        // Acts only when the model declares approvetax, copying the tax amount at the given row
        // into it.
        if(this.getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
            this.getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }
}
