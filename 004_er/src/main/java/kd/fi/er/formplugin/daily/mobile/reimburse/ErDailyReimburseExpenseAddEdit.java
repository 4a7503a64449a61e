/*
 * Backs a mobile card form that edits the expense-detail rows of a parent expense bill, opened
 * from and writing back to a parent view. afterCreateNewData, afterBindData and afterAddRow seed
 * the form from the parent model and from custom show parameters such as "index", "currency",
 * "costcompany" and "entryedit"; when "index" is given, that parent row is copied into the local
 * "expenseentryentity". propertyChanged then keeps each row's derived fields in step: exchange
 * rate, local-currency and approved amounts, balances, write-back amounts, tax and deduction
 * ("offset") values. The btn_save click validates the rows, copies invoice/order entries and the
 * expense rows into the parent data entity, refreshes the parent and closes. The page cache
 * carries the budget-query flag and a marker key that exists only while afterBindData runs.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.UserProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.daily.mobile.ErApplyProjectAddEntryMobEdit;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.util.OffsetUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 报销费用明细手机表单
 */
public class ErDailyReimburseExpenseAddEdit extends AbstractMobBillPlugIn implements ClickListener {

    /**
     * Shared logger; used only for info traces of the expense-item, offset, invoice-lookup and
     * write-back calculations below.
     */
    private static Log logger = LogFactory.getLog(ErDailyReimburseExpenseAddEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks on the save button and the budget button to click(), which dispatches on
        // these two keys.
        this.addClickListeners("btn_save","buttonap");
        // Filters are attached here so they are in place before any cost-center picker can be
        // opened, followed by the reimburser picker styling.
        this.costCenterF7Filter();
        //报销人设置
        reimburserControl();
    }
 


	/*报销人F7样式设置*/
    private void reimburserControl() {
        // The F7 style is changed only when the "reimburser" property is a UserProp; any other
        // property type, or no such property, leaves the form unchanged.
        IDataEntityProperty reimburserProp = this.getModel().getProperty("reimburser");
        if (reimburserProp instanceof UserProp){
            ((UserProp) reimburserProp).setF7Style(2);
        }
    }


    /**
     * 成本中心F7前置过滤
     */
    private void costCenterF7Filter() {
        // Both the header and the entry cost-center editors may be absent from a given form, so
        // each is null-checked before the shared listener is added.
        BasedataEdit costCenterF7 = (BasedataEdit)this.getControl("std_costcenter");
        BasedataEdit entryCostCenterF7 = (BasedataEdit)this.getControl("std_entrycostcenter");
        // A single listener instance, built with this view, serves both pickers.
        BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());
        if (costCenterF7 != null){
            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
        if (entryCostCenterF7 != null){
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //属性值
        String propName = e.getProperty().getName();
        // Only the first change item is read, so the new value, row index and parent row index all
        // come from that one row; the parent row index is handed on to the amount helpers.
        ChangeData[] valueSet = e.getChangeSet();
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        //表单
        IDataModel dataModel = this.getModel();
        // The parent view's model is fetched unconditionally, so this form must always be opened
        // as a child of a bill view.
        IDataModel parentModel = this.getView().getParentView().getModel();
        String entityId = dataModel.getDataEntityType().getName();


        // Each case recomputes the fields that depend on the changed property; cases that call
        // setValue can set off further rounds of this method for the fields they write, which is
        // how one edit ripples through exchange rate, amounts and offset values.
        switch (propName) {
            case "entrycurrency": { //币别
                // Clearing the entry currency is undone by writing the old currency's primary key
                // back to the row, and the exchange-rate refresh is skipped in this pass.
                if (propValue == null) {
                    propValue = valueSet[0].getOldValue();
                    this.getModel().setValue("entrycurrency", ((DynamicObject) propValue).getPkValue(), rowIndex);
                    break;
                }
                // A new currency looks up a new rate and quote type and recomputes the
                // local-currency expense amount on the same row.
                refreshExchangeRate(dataModel, (DynamicObject)propValue, "exchangerate", rowIndex);
                break;
            }
            case "exchangerate": {  //汇率
                // A rate change recomputes the local-currency expense amount from the unchanged
                // original amount; the local-currency unit price is recomputed only on forms that
                // have a "price" field.
                BigDecimal orgiReimAmount = (BigDecimal)dataModel.getValue("expenseamount", rowIndex);
                AmountUtils.refreshCurrAmount(dataModel,orgiReimAmount,"currexpenseamount", "exchangerate", "expquotetype", rowIndex);
                if (dataModel.getProperty("price") != null) {
                    //重算单价
                    BigDecimal price = (BigDecimal) dataModel.getValue("price", rowIndex);
                    setCurPrice(price,rowIndex);
                }
                break;
            }
            case "taxamount":
                //税额带出未税金额
                whenTaxAmountChanged(rowIndex,parentRowIndex);
                // After the untaxed, certified and deductible tax fields have been rederived,
                // daily and public reimbursement bills also rebalance their in/out amounts for the
                // tax change.
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex,valueSet[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
                }
                break;
            case "expenseamount": {  //报销费用
                // The new original amount is converted to local currency first; the offset
                // calculation then receives whether the row has tax, e.g. a tax rate of 0.06
                // passes true and a rate of 0 passes false. Apply-project bills use their own
                // offset calculation with the same flag.
                AmountUtils.refreshCurrAmount(dataModel,(BigDecimal)propValue,"currexpenseamount", "exchangerate", "expquotetype", rowIndex);
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    BigDecimal taxRate = (BigDecimal)dataModel.getValue("taxrate", rowIndex);
                    OffsetUtils.calculateOffset(rowIndex,taxRate.compareTo(BigDecimal.ZERO)!=0,this.getModel(), this.getView());
                }
                if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                    BigDecimal taxRate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
                    ErApplyProjectAddEntryMobEdit.calculateOffset(rowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0, this.getModel(), this.getView());
                }
                break;
            }
            case "currexpenseamount":  //本位币报销费用
            {
                // The approved amount is reset to the original expense amount. Example: old
                // approved 100, expense 100 after a rate change; the value does not differ, so
                // approveAmountChanged is called here so that the approved local-currency amount
                // and balances still follow the new rate.
                BigDecimal approveAmountOld = (BigDecimal)dataModel.getValue("expeapproveamount", rowIndex);
                dataModel.setValue("expeapproveamount", dataModel.getValue("expenseamount", rowIndex), rowIndex);
                BigDecimal approveAmountNew = (BigDecimal)dataModel.getValue("expeapproveamount", rowIndex);
                if (approveAmountOld.compareTo(approveAmountNew) == 0){
                    //核定金额未发生变动时不会触发变动事件，需手动处理
                    approveAmountChanged(approveAmountNew,entityId, rowIndex);
                }
                break;
            }
            case "expeapproveamount":   //核定金额
            {
                // Approved-amount change: local-currency amount, balances and offset first, then
                // the approval info for reimbursement bills, and the write-off write-back amounts
                // only for public reimbursement bills.
                approveAmountChanged((BigDecimal)propValue,entityId, rowIndex);
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    BigDecimal taxRate = (BigDecimal)dataModel.getValue("taxrate", rowIndex);
                    AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex, taxRate.compareTo(BigDecimal.ZERO)!=0);
                }
                if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    recountWriteBackAmount(dataModel, parentModel, rowIndex);
                }
                break;
            }
            case "expenseitem": {  //费用项目
                // The budget amount field for this row is rebuilt only when the budget-query flag
                // in the page cache is on and an item was chosen.
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), Integer.valueOf(rowIndex));
                }

                if(ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    // The row's own item source is used, but when editing an existing parent row
                    // the parent row at "index" decides instead.
                    String itemFrom = (String)dataModel.getValue("itemfrom", rowIndex);
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    Object index = formShowParameter.getCustomParam("index");
                    if(index != null) {
                        itemFrom =(String) parentModel.getValue("itemfrom", Integer.parseInt(index.toString()));
                    }

                    DynamicObject expenseItemDO = (DynamicObject) valueSet[0].getNewValue();
                    if (expenseItemDO == null) {
                        logger.info("切换后的费用项目为空");
                        break;
                    }
                    // The new item's tax rate is passed on, then its own offset flag is combined
                    // below with the taxpayer and invoice conditions.
                    BigDecimal taxRate = expenseItemDO.getBigDecimal("taxrate");
                    InvoiceUtils.updateIfTaxAmountZero(dataModel, taxRate, rowIndex);
                    boolean itemOffset = expenseItemDO.getBoolean("offset");
                    DynamicObject pDataEntity = this.getView().getParentView().getModel().getDataEntity(true);
                    Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
                    // For a taxpayer that cannot deduct, tax rate and tax amount on the row are
                    // forced to zero, and every offset result below also comes out false.
                    boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentModel); // 是否可抵扣的纳税人
                    if (!isOrgOffset) {
                        // 不可抵扣时税率及税额置为0
                        dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
                        dataModel.setValue("taxamount", BigDecimal.ZERO, rowIndex);
                    }
                    // Manually added rows take the item's offset flag only when the company's
                    // system parameter allows offset for manual expenses and the taxpayer can
                    // deduct; e.g. parameter true, taxpayer false gives offset false.
                    if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                        Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
                        offsetOfExpense = offsetOfExpense && isOrgOffset;
                        if (offsetOfExpense) {
                            dataModel.setValue("offset", itemOffset, rowIndex);
                        } else {
                            dataModel.setValue("offset", Boolean.FALSE, rowIndex);
                        }
                    } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
                        // Invoice-cloud rows are decided only when editing an existing parent row
                        // (index neither null nor -1); offset is the AND of the item flag, the
                        // invoice offset and taxpayer deductibility.
                        Integer pEntryIndex = (Integer) formShowParameter.getCustomParam("index");  //主单分录index
                        if (pEntryIndex != null && pEntryIndex != -1) {  //编辑已有分录时才不为null
                            Long entryId = ErCommonUtils.getPk(valueSet[0].getDataEntity());
                            DynamicObject bill = dataModel.getDataEntity(true);
                            boolean invoiceOffset = false;
                            // With automatic invoice mapping, invoice items linked to this entry
                            // id are gathered from both this form's entity and the parent's;
                            // otherwise only the parent's non-automatic items are checked.
                            if (bill.getBoolean("automapinvoice")) {
                                List<DynamicObject> invoiceEntry =InvoiceUtils.getAutoInvoiceItemByItemId(bill,entryId);
                                invoiceEntry.addAll(InvoiceUtils.getAutoInvoiceItemByItemId(pDataEntity,entryId));
                                invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                            } else {
                                List<DynamicObject> invoiceEntry = InvoiceUtils.getNonAutoInvoiceItemByItemId(pDataEntity,entryId);
                                invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                            }
                            invoiceOffset = invoiceOffset && isOrgOffset;
                            logger.info("rowIndex:" + rowIndex + ", invoiceOffset:" + invoiceOffset);
                            boolean isOffset = itemOffset && invoiceOffset;
                            this.getModel().setValue("offset", isOffset, rowIndex);  //抵扣字段设值
                        }
                    }
                }
                break;
            }
            case "offset": {  //是否抵扣
                // Propagates the changed offset flag to the related invoice data of this form's
                // entity.
                OffsetUtils.setInvoiceOffset(valueSet, this.getModel().getDataEntity(true), this.getModel(), this.getView());
                break;
            }
            case "taxrate": {
                // A tax-rate change always recalculates offset and approval info as a taxed row,
                // for reimbursement and apply-project bills alike.
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    OffsetUtils.calculateOffset(rowIndex, true, this.getModel(), this.getView());
                    AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex, true);
                }
                if (ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                    ErApplyProjectAddEntryMobEdit.calculateOffset(rowIndex, true, this.getModel(), this.getView());
                    AmountChangeUtil.updateApproveInfo(this.getModel(), rowIndex, true);
                }
                break;
            }
            case "std_project": {  //项目
                if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), Integer.valueOf(rowIndex));
                }
                break;
            }
            case "approvetax": {//认证税额
                // A certified-tax change updates the approved-amount-based price first, then the
                // in/out amounts.
                AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "expenseentryentity", "expeapproveamount", rowIndex,parentRowIndex,"currency",ChangeField.APPROVE_TAX);
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex,valueSet[0].getParentRowIndex(), ChangeField.APPROVE_TAX);
                break;
            }
            case "deductibletax": {
                AmountChangeUtil.updateInOutAmount(this.getModel(), rowIndex,valueSet[0].getParentRowIndex(), ChangeField.DEDUCTIBLE_TAX);
                break;
            }
            case "std_entrycostcenter": {//明细成本中心
                // Empty cost centers are ignored, and only a leaf cost center is pushed into the
                // row's dependent fields.
                if (propValue == null || propValue == "") {
                    break;
                }
                if (ErCostCenterUtil.isLeafCostCenter(propValue)) {
                    ErCostCenterUtil.costEntryCenterChangeForMob(this.getView(), propValue, rowIndex);
                }
                break;
            }

            // Falls through to default: a change of the untaxed amount triggers nothing here.
            case "orientryamount":

            default:
                break;

        }
    }

    /**
     * Converts the approved amount to local currency first, because the balance and
     * loanable-amount helpers below copy that "expeapprovecurramount" value; which helpers run
     * depends on the bill type.
     */
    private void approveAmountChanged(BigDecimal approveAmount,String entityId, int rowIndex) {
        IDataModel dataModel = this.getModel();
        AmountUtils.refreshCurrAmount(dataModel, approveAmount, "expeapprovecurramount", "exchangerate", "expquotetype", rowIndex);
        if (ErEntityTypeUtils.isDailyApplyBill(entityId)) {//变更报销余额相关字段
            modifyExpeBalanceRelAmount(dataModel, rowIndex);
            modifyExpeCanLoanAmount(dataModel,rowIndex);
        }
        if(ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)){
            //变更报销余额金额
            modifyExpeBalanceRelAmount(dataModel,rowIndex);
        }
        if(ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            OffsetUtils.calculateOffset(rowIndex,false,dataModel, this.getView());
        }
    }

    /**
     * 费用承担可借款金额
     *
     * @param rowIndex
     */
    private void modifyExpeCanLoanAmount(IDataModel dataModel,int rowIndex) {
        // Loanable amounts mirror the approved original and local-currency amounts; the values are
        // written inside beginInit/endInit, i.e. in the model's init mode.
        dataModel.beginInit();
        dataModel.setValue("canloanamount", dataModel.getValue("expeapproveamount",  rowIndex) , rowIndex);        //原币可借款金额
        dataModel.setValue("canloancurramount", dataModel.getValue("expeapprovecurramount", rowIndex), rowIndex);    //本位币可借款金额
        dataModel.endInit();
    }

    /**
     * 费用承担的报销余额
     *
     * @param rowIndex
     */
    private void modifyExpeBalanceRelAmount(IDataModel dataModel, int rowIndex) {
        // Reimbursement balances mirror the approved amounts: local-currency balance from the
        // approved local amount, original balance from the approved original amount, also written
        // in init mode.
        dataModel.beginInit();
        dataModel.setValue("expebalanceamount", dataModel.getValue("expeapprovecurramount",  rowIndex) , rowIndex);        //本位币报销余额
        dataModel.setValue("orgiexpebalanceamount",dataModel.getValue("expeapproveamount", rowIndex),rowIndex);  //原币报销余额
        dataModel.endInit();
    }

    /**
     * Target currency is the form's "currency", or else the base currency of company and cost
     * company. A rate is fetched only when entry currency, target currency and company are all
     * present; otherwise rate 1 and quote type "0" (indirect) are kept, e.g. no company gives a
     * local amount equal to the original amount at the target precision.
     */
    private void refreshExchangeRate(IDataModel dataModel, DynamicObject entryCurrency, String exchangeRateProp, int rowIndex) {
        BigDecimal exchangeRate = BigDecimal.ONE;
        String quoteType = "0"; //默认间接
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        Object costcompany = this.getView().getParentView().getModel().getValue("costcompany");
        Long currencyId = null;
        if(currency != null){
            currencyId = (Long)(((DynamicObject)this.getModel().getValue("currency")).getPkValue());
        } else if(currency == null && company != null){
            currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company,costcompany);
        }
        if (entryCurrency != null && currencyId != null && company != null) {
            Long srcCurrencyId = (Long)entryCurrency.getPkValue();
            Long targetCurrencyId = currencyId;
            Map<String, Object> exchangeRateAndQuoteType
                    = CommonServiceHelper.getExchangeRateFromSysParams(company, costcompany, srcCurrencyId, targetCurrencyId, dataModel);
            // Missing entries in the returned map fall back to the same defaults, quote type "0"
            // and rate 1.
            quoteType = (String) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
            exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ONE);
        }
        // 设值前判断属性值是否存在
        if (dataModel.getProperty("expquotetype") != null) {
            dataModel.setValue("expquotetype", quoteType, rowIndex);
        }
        dataModel.setValue(exchangeRateProp, exchangeRate, rowIndex);
        // 更新本位币报销金额
        BigDecimal orgiReimAmount = (BigDecimal)dataModel.getValue("expenseamount", rowIndex);
        // The original expense amount is converted with the rate, quote type and precision of the
        // target currency, and written as the row's local-currency expense amount.
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(orgiReimAmount, exchangeRate,
                AmountUtils.getCurrencyPrecision(currencyId), quoteType);
        dataModel.setValue("currexpenseamount", currencyAmount, rowIndex);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never prompts about unsaved changes; edits reach the parent bill only through
        // the save button.
        e.setCheckDataChange(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marker key scoped by entity id, placed in the page cache for the duration of data
        // binding and removed at the end of this method.
        String bindDataKey = "ErDailyReimburseExpenseAddEdit-" + this.getView().getEntityId();
        this.getPageCache().put(bindDataKey, "bindData");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String,Object> mapCustomParam = showParameter.getCustomParams();
        // The budget-query flag comes from the "isquerybudget" show parameter; when present it is
        // cached and the budget panel is set up for row 0.
        if(mapCustomParam != null && mapCustomParam.size() > 0 && mapCustomParam.get("isquerybudget") != null) {
            boolean isQueryBudget = (Boolean)mapCustomParam.get("isquerybudget");
            BudgetCommonUtil.setIsQueryBudgetFlag(this.getPageCache(),isQueryBudget);
            setBudgetShow(0);
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object billStatus = formShowParameter.getCustomParam("billstatus");
        //调用核心服务类，设置分录新增 编辑 上下移动 删除等
        CoreBaseBillServiceHelper.setFromStatus(this);
        //设置分录操作状态
        ShowPageUtils.setMobilePageFormStatus(this.getView());


        //成本承担组织显示方式赋值
        String costCompanyshowType = CommonServiceHelper.getBillCostOrgShowType(this.getView().getParentView());
        // Display mode of the cost-bearing organization is taken from the parent view.
        model.setValue("expensesassumeshowtypes", costCompanyshowType);

        //费用承担组织使用模式取主单
        if(Objects.nonNull(model.getProperty("costorgusemode"))){
            // The cost-org use mode is copied from the parent only when this form defines that
            // field.
            model.setValue("costorgusemode", this.getView().getParentView().getModel().getValue("costorgusemode"));
        }

        //币别读取主单
        Object currency = getCurrency();
        // The header currency comes from the "currency" show parameter and is left unset when that
        // parameter is absent.
        if (currency != null) {
            model.setValue("currency",ErCommonUtils.getObjectValue(currency));
        }

        //iscurrency赋值
        Object iscurrency = formShowParameter.getCustomParam("iscurrency");
        String entityId = this.getView().getEntityId();

        //是否多币别
        if(!ErEntityTypeUtils.isPrePayBill(entityId) &&
                !ErEntityTypeUtils.isApplyPayBill(entityId) &&
                !ErEntityTypeUtils.isReimCtlApplyBill(entityId)
                ) {

            // Multi-currency field visibility is applied to every bill type except prepayment,
            // payment-apply and reimbursement-control apply bills.
            pageRules(iscurrency);
        }

        //是否多报销人
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if (isMultiReimburser != null) {
            model.setValue("ismultireimburser",isMultiReimburser);
        }

        //编辑已有分录时从主单带入分录数据
        Object index = formShowParameter.getCustomParam("index");
        IDataModel parentModel = this.getView().getParentView().getModel();

        // Editing an existing row: the parent row at "index" is copied into a new local row in
        // init mode, then the view is refreshed for that row.
        if(index != null){
            DynamicObjectCollection expenseColl = parentModel.getEntryEntity("expenseentryentity");
            // 初始化期间添加分录行
            model.beginInit();
            // 在该分录中新增一行
            int newRowIndex = MobileEntryUtil.addEntryToModel(this.getModel(), "expenseentryentity",
                    expenseColl.get((Integer)index), true);
            model.endInit();
            this.getView().updateView("expenseentryentity", newRowIndex);
            // A negative row index means no row was added. Otherwise the copied row takes the
            // parent row's primary key as its id, and the expense item is set after endInit,
            // outside init mode, as the parent row's item id.
            if(newRowIndex > -1){
                DynamicObject expenseItemEntryDO = dataEntity.getDynamicObjectCollection("expenseentryentity").get(newRowIndex);
                DynamicObject expenseItemEntryParentDO = expenseColl.get(Integer.parseInt(index.toString()));
                expenseItemEntryDO.set("id", expenseItemEntryParentDO.getPkValue());
                model.setValue("expenseitem",
                        ErCommonUtils.getPk(parentModel.getValue("expenseitem",Integer.parseInt(index.toString()))), newRowIndex);
            }
        }

        //预付单带入关联合同
        if(ErEntityTypeUtils.isPrePayBill(entityId)){
            model.setValue("relationcontract", parentModel.getValue("relationcontract"));
        }

        //明细行默认值读取主单
        int entryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
        // Each local row gets the entry currency and the parent's cost department, cost center and
        // cost company, unless the "entryedit" parameter is present, in which case copied row
        // values are kept.
        if (entryRowCount > 0) {
            IDataModel pModel = this.getView().getParentView().getModel();
            DynamicObject costDept = (DynamicObject) pModel.getValue("costdept");
            DynamicObject costCompany = (DynamicObject) pModel.getValue("costcompany");
            DynamicObject costCenter = (DynamicObject) pModel.getValue("std_costcenter");
            for (int i = 0; i < entryRowCount; i++) {
                FormShowParameter param = this.getView().getFormShowParameter();
                if(param.getCustomParam("entryedit") == null) {
                    model.setValue("entrycurrency",ErCommonUtils.getObjectValue(currency),i);
                    //成本部门
                    model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), i);
                    //成本中心
                    model.setValue("std_entrycostcenter", costCenter == null ? null : costCenter.getPkValue(), i);
                    //费用承担公司
                    model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), i);
                }
            }
        }

        // 费用承担公司
        Object costCompanyId = formShowParameter.getCustomParam("costcompany");
        // Cost company comes from a show parameter, while organization, company, applier, status
        // and date are copied from the parent header.
        model.setValue("costcompany",costCompanyId);
        // 组织
        model.setValue("org",parentModel.getValue("org"));
        // 会计主体
        model.setValue("company",parentModel.getValue("company"));
        // 单据申请人
        model.setValue("applier",parentModel.getValue("applier"));
        // 单据状态
        model.setValue("billstatus",parentModel.getValue("billstatus"));
        // 单据日期
        model.setValue("bizdate",parentModel.getValue("bizdate"));
        //借款单下推时控制编辑
        Object sourcebillid = formShowParameter.getCustomParam("sourcebillid");
        // Rows pushed from a loan bill: the budget button is hidden and currency and rate on row 0
        // are locked; when the "billstatus" parameter is neither EDIT nor ADDNEW, saving and the
        // item, amount and remark fields on row 0 are also locked.
        if (ErEntityTypeUtils.isDailyLoanBill(formShowParameter.getParentFormId()) && sourcebillid != null) {
            this.getView().setVisible(false, "buttonap");
            this.getView().setEnable(Boolean.FALSE, 0, "entrycurrency","exchangerate");//币别和汇率控制
            if (!"EDIT".equalsIgnoreCase(billStatus.toString()) && !"ADDNEW".equalsIgnoreCase(billStatus.toString())) {
                this.getView().setVisible(false, "mtoolbarap", "btn_save");
                this.getView().setEnable(Boolean.FALSE, 0,"expenseitem","expenseamount","remark");
            }

        }

        //设置分录操作状态
        ShowPageUtils.setMobilePageFormStatus(this.getView());
        this.getPageCache().remove(bindDataKey);
    }

    private void pageRules(Object iscurrency) {
        //是否多币别
        if (iscurrency == null || Boolean.FALSE.equals(iscurrency)) {
            Map<String, Object> map = new HashMap<>();
            map.put("vi", false);
            this.getView().updateControlMetadata("exchangerate", map);//汇率
            this.getView().updateControlMetadata("currexpenseamount", map);//本位币
            this.getView().updateControlMetadata("entrycurrency", map);//币别
        }
    }


    // 保存时将费用明细回写到主单
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches on the clicked control's key; only the two registered keys are handled.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btn_save": {
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
                // The first row's currency is the fallback for rows that pass validation but still
                // lack one. A failed required-field check returns at once, so nothing is written
                // to the parent.
                DynamicObject currecncy = (DynamicObject)this.getModel().getValue("entrycurrency",0);
                //用于判断的必录字段
                String requireds = "entrycurrency";
                for (DynamicObject expenseEntry: entryEntity) {
                    boolean isPass = CommonServiceHelper.requireValidate(expenseEntry, requireds.split(","), this);
                    if (!isPass) {
                        return;
                    }
                    if (expenseEntry.getDynamicObject("entrycurrency")==null){
                        expenseEntry.set("entrycurrency",currecncy == null ? null : currecncy.getPkValue());
                    }
                }
                IFormView parentView = this.getView().getParentView();
                DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
                DynamicObjectCollection parentExpenseEntry = parentDataEntity.getDynamicObjectCollection("expenseentryentity");
                //把发票信息保存到父界面
                FormShowParameter param = this.getView().getFormShowParameter();
                // Invoice and order entries are skipped only when neither this form nor the parent
                // has them; a non-empty local collection is copied into the parent's collection.
                List<String> entryList = Lists.newArrayList("invoiceitementry", "invoiceentry", "orderentry");
                for (String entryName : entryList) {
                    if (this.getModel().getProperty(entryName)==null && !parentDataEntity.containsProperty(entryName)){
                        continue;
                    }
                    DynamicObjectCollection invoiceEntity = dataEntity.getDynamicObjectCollection(entryName);
                    if (invoiceEntity != null && invoiceEntity.size() > 0) {
                        DynamicObjectCollection pInvoiceEntity = parentDataEntity.getDynamicObjectCollection(entryName);
                        EntryCopyUtil.copyColl2TargetColl(pInvoiceEntity, invoiceEntity);
                    }
                }
                //把本月结算金额回写到父单
                if (parentDataEntity.containsProperty("monthsettleamount") && dataEntity.containsProperty("monthsettleamount")){
                    parentDataEntity.set("monthsettleamount", dataEntity.getBigDecimal("monthsettleamount"));
                }
                //将费用分录回写到父界面报销分录中
                if (param.getCustomParam("entryedit") != null) {
                    int index = (Integer)param.getCustomParam("index");
                    EntryCopyUtil.updateColl2TargetColl(parentExpenseEntry, entryEntity, index);
                    if (parentExpenseEntry.getDynamicObjectType().getProperty("offset")!=null) {
                        DynamicObject entryItem = parentExpenseEntry.get(index);
                        Boolean offset = entryItem.getBoolean("offset");
                        // A synthetic change with the old value set to the negation of the current
                        // offset flag lets setInvoiceOffset reprocess the parent's invoice offsets
                        // for that row.
                        ChangeData changeData = new ChangeData(index, entryItem, !offset, offset);
                        ChangeData[] valueSet = {changeData};
                        OffsetUtils.setInvoiceOffset(valueSet,parentDataEntity,parentView.getModel(), parentView);
                    }
                } else {
                    EntryCopyUtil.copyColl2TargetColl(parentExpenseEntry, entryEntity);
                }
                //如果描述为空，赋值一个描述
                Object description = parentView.getModel().getValue("description");
                if (description == null || ((String) description).isEmpty()) {
                    ErTripReimAutoWriteDescription.setDiscription(parentView);
                }
                //回写父单数据
                parentView.updateView();
                this.getView().sendFormAction(parentView);
                this.getView().close();
                break;
            }
            case "buttonap": {
                // The budget panel is toggled for the row currently selected in the card entry.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                setBudgetShow(entryCurrentRowIndex);
                break;
            }
        }
    }
    /**
     * 控制预算面板显示
     * @param rowIndex
     */
    private void setBudgetShow(int rowIndex) {

        // For daily-apply parents the company's "budgeMsgControl" parameter decides: "0" shows the
        // budget amount and hides the message, "1" the reverse, any other value changes nothing.
        // For other parents the budget amount is shown only when a budget-query flag is cached.
        CardEntry cardEntry = this.getControl("expenseentryentity");

        IFormView parentView = this.getView().getParentView();
        if(parentView != null && ErEntityTypeUtils.isDailyApplyBill(parentView.getEntityId())) {
            String budgeMsgValue = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(parentView.getModel()
                    .getValue("company")), "budgeMsgControl");
            if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "0".equals(budgeMsgValue)) {
                cardEntry.setChildVisible(true, rowIndex, new String[] { "budgetamount" });
                cardEntry.setChildVisible(false, rowIndex, new String[] { "budgetmsg" });
            } else if (org.apache.commons.lang.StringUtils.isNotEmpty(budgeMsgValue) && "1".equals(budgeMsgValue)) {
                cardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
                cardEntry.setChildVisible(true, rowIndex, new String[] { "budgetmsg" });
            }
        } else {
            if (BudgetCommonUtil.getIsQueryBudgetFlag(this.getPageCache()) || BudgetCommonUtil.getIsQueryEASBudgetFlag(this.getPageCache())) {
                cardEntry.setChildVisible(true, rowIndex, new String[] { "budgetamount" });
            } else {
                cardEntry.setChildVisible(false, rowIndex, new String[] { "budgetamount" });
            }
        }
    }

    // 新建数据后初始化
    @Override
    public void afterCreateNewData(EventObject e) {
        // Daily reimbursement forms get at least one row, a zero special-invoice flag on row 0,
        // and the parent's automatic-invoice-mapping setting; prepayment forms copy the currency
        // flag and detail type from the parent.
        super.afterCreateNewData(e);
        String entityId = this.getView().getEntityId();
        IFormView parentView = this.getView().getParentView();
        IDataModel model = this.getModel();
        if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
            int entryRowCount = model.getEntryRowCount("expenseentryentity");
            if (entryRowCount == 0){
                model.createNewEntryRow("expenseentryentity");
            }
            model.setValue("is_special_invoice", 0, 0);
           if (parentView != null){
               model.setValue("automapinvoice", parentView.getModel().getValue("automapinvoice"));
           }

        } else if (ErEntityTypeUtils.isPrePayBill(entityId)) {
            if (parentView != null) {
                Boolean bo = (Boolean) parentView.getModel().getValue("iscurrency");
                model.setValue("iscurrency", bo);
                model.setValue("detailtype", parentView.getModel().getValue("detailtype"));
            }
        }
    }
    /**
     * 获取主单币别
     * @return
     */
    private Object getCurrency() {
        // Returns the parent's currency passed as the "currency" show parameter, or null when it
        // was not passed.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object currency = formShowParameter.getCustomParam("currency");   //取主单币别
        return currency;
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String  entryName =  e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // Only additions to the expense entry are handled. Contract code and name are taken from
        // the parent's first contract row for prepayments when the contract relation is "1", the
        // bill is not pushed and contract rows exist; for public reimbursements the same applies
        // when the contract is not a framework contract, or is one and not pushed. Otherwise both
        // stay empty.
        if ("expenseentryentity".equals(entryName)){
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            if (rowDataEntities.length > 0) {
                Object currency = getCurrency();
                // 父级的成本组织
                IFormView pView = this.getView().getParentView();
                IDataModel pModel = pView.getModel();
                DynamicObject costDept = (DynamicObject) pModel.getValue("costdept");
                DynamicObject costCompany = (DynamicObject) pModel.getValue("costcompany");
                String contractcode = "";
                String contractname = "";
                if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(pView.getEntityId())) {
                    String relationcontract = (String) pModel.getValue("relationcontract");
                    boolean ispush = Boolean.FALSE;
                    if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId())) {
                        ispush = (Boolean) pModel.getValue("ispush");
                        if ("1".equals(relationcontract) && !ispush && pModel.getEntryEntity("contractentry").size() > 0) {
                            contractcode = (String) pModel.getValue("contractcode", 0);
                            contractname = (String) pModel.getValue("contractname", 0);
                        }
                    } else {
                        // For public reimbursement bills, "ispush" counts as true only when its
                        // value equals the string "true".
                        if ("true".equals(pModel.getValue("ispush"))) {
                            ispush = Boolean.TRUE;
                        }
                        Boolean frameworkcontract = (Boolean) pModel.getValue("frameworkcontract");
                        if ("1".equals(relationcontract) && pModel.getEntryEntity("contractentry").size() > 0 && (Boolean.FALSE.equals(frameworkcontract) || (Boolean.TRUE.equals(frameworkcontract) && Boolean.FALSE.equals(ispush)))) {
                            contractcode = (String) pModel.getValue("contractcode", 0);
                            contractname = (String) pModel.getValue("contractname", 0);
                        }
                    }
                }
                // Every added row gets currency, cost department, cost company and cost center
                // defaults; contract fields are written only for prepayment and public
                // reimbursement parents.
                for (RowDataEntity rowDataEntity: rowDataEntities) {
                    int rowIndex = rowDataEntity.getRowIndex();
                    model.setValue("entrycurrency", ErCommonUtils.getObjectValue(currency), rowIndex);
                    model.setValue("entrycostdept", costDept == null ? null : costDept.getPkValue(), rowIndex);
                    model.setValue("entrycostcompany", costCompany == null ? null : costCompany.getPkValue(), rowIndex);
                    //初始化费用承担的成本中心
                    ErCostCenterUtil.initEntryCostCenter(this.getModel(), "expenseentryentity", rowIndex, -1);
                    if (ErEntityTypeUtils.isPrePayBill(pView.getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(pView.getEntityId())) {
                        model.setValue("entrycontractno", contractcode, rowIndex);
                        model.setValue("entrycontractname", contractname, rowIndex);
                    }
                }
            }
        }

    }

    /**
     * 税额发生变更，相关字段处理</br>
     * 未税金额=报销金额-税额 </br>
     * 认证税额=税额</br>
     * 可抵扣税额的影响</br>
     *
     * @param rowIndex
     */
    private void whenTaxAmountChanged(int rowIndex,int parentIndex) {
        // Example: expense amount 106 and tax 6 give untaxed amount 100, certified tax 6, and
        // deductible tax 6 when the row is offset, else 0. Values are set in init mode and the
        // four affected fields are then refreshed on the view explicitly.
        IDataModel dataModel = this.getModel();
        BigDecimal expenseAmountAppOri = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
        BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount", rowIndex);
        BigDecimal noTaxAmount = expenseAmountAppOri.subtract(taxAmount);
        dataModel.beginInit();
        dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
        dataModel.setValue("approvetax", taxAmount, rowIndex);
        refreshDeductibletax(dataModel, taxAmount, rowIndex);
        AmountChangeUtil.updatePrice(this.getModel(), this.getView(), "expenseentryentity", "expeapproveamount", rowIndex,parentIndex,"currency",ChangeField.All);
        dataModel.endInit();
        this.getView().updateView("orientryamount",rowIndex);
        this.getView().updateView("deductibletax",rowIndex);
        this.getView().updateView("approvetax",rowIndex);
        this.getView().updateView("price",rowIndex);
    }
    /**
     * 根据发票号码和发票代码从 发票分录 查询出发票序列号
     *
     * @param invoiceNos  发票号码
     * @param invoiceCodes 发票代码
     * @return
     */
    protected Set<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos, Set<String> invoiceCodes) {
        // Two-step lookup in the parent entity: invoice header rows whose number is in one set and
        // whose code is in the other yield serial numbers, which then select "invoicemerge" rows
        // by "keyserialno" and return their "serialno_merge". An empty input, a missing or empty
        // merge entry, or no header match all give an empty set.
        Set<String> serialNos = Sets.newHashSet();
        if (invoiceNos.isEmpty() || invoiceCodes.isEmpty()) {
            logger.info("发票号码或发票代码为空, 不需要查询发票序列号.");
            return serialNos;
        }

        DynamicObject dataEntity = this.getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceMergeEntryDOs = new DynamicObjectCollection();
        boolean hasInvoiceMergeEntry = dataEntity.getDataEntityType().getProperties().containsKey("invoicemerge");
        if (hasInvoiceMergeEntry) {
            invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");
        }

        // 发票信息分录或发票合并信息分录为空时不查询
        if (invoiceHeadEntryDOs.isEmpty() || invoiceMergeEntryDOs.isEmpty()) {
            logger.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号.");
            return serialNos;
        }

        Set<String> keySerialNos = invoiceHeadEntryDOs.stream()
                .filter(invoiceHead -> invoiceNos.contains(invoiceHead.getString("invoiceno")) && invoiceCodes.contains(invoiceHead.getString("invoicecode")))
                .map(invoiceHead -> invoiceHead.getString("serialno"))
                .collect(Collectors.toSet());
        if (keySerialNos.isEmpty()) {
            logger.info("根据发票号码,发票代码未查询到对应发票." + "发票号码:" + invoiceNos  + ",发票代码:" + invoiceCodes);
            return serialNos;
        }
        serialNos = invoiceMergeEntryDOs.stream()
                .filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno")))
                .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                .collect(Collectors.toSet());
        return serialNos;
    }
    /**
     *
     * @param taxAmount  税额
     * @param rowIndex
     */
    private void refreshDeductibletax(IDataModel dataModel,BigDecimal taxAmount,int rowIndex){
        // Forms without an "offset" field keep their deductible tax untouched.
        if (dataModel.getProperty("offset") == null) {
            return;
        }
        //抵扣时可抵扣税额取税额，否则为0
        if ((Boolean) dataModel.getValue("offset",rowIndex)) {
            dataModel.setValue("deductibletax",taxAmount,rowIndex);
        } else {
            dataModel.setValue("deductibletax",BigDecimal.ZERO,rowIndex);
        }

    }
    /**
     * Example with precision 2 and rate 7: quote type "1" (direct) gives 100 / 7 = 14.29,
     * otherwise (indirect) 100 × 7 = 700.00. A zero rate is replaced by 1, and precision comes
     * from the form's "currency".
     */
    private void setCurPrice(BigDecimal price, int rowIndex) {
        IDataModel model = this.getModel();
        // 本位币单价属性不存在时不处理
        IDataEntityProperty curPriceProp = model.getProperty("curprice");
        if (price != null & curPriceProp != null) {
            BigDecimal exchangeRate = (BigDecimal) model.getValue("exchangerate", rowIndex);
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) != 0 ? exchangeRate : BigDecimal.ONE;
            BigDecimal curPrice = BigDecimal.ZERO;
            String  quoteType = StringUtils.isEmpty("expquotetype") || model.getProperty("expquotetype") == null ? "0" : ObjectUtils.defaultIfNull((String) model.getValue("expquotetype", rowIndex), "0");
            if (StringUtils.equals("1", quoteType)) {
                //直接
                curPrice = price.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"),
                        RoundingMode.HALF_UP);
            } else {
                //间接
                curPrice = price.multiply(exchangeRate)
                        .setScale(AmountUtils.getCurrencyPrecision(model, "currency"),
                                RoundingMode.HALF_UP);
            }
            model.setValue("curprice", curPrice, rowIndex);
            this.getView().updateView("curprice",rowIndex);
        }


    }

    /**
     * The parent row is the "index" show parameter when given, else the local row index. The
     * write-off type comes from the parent header, and the write-off rate and quote type from that
     * parent row; rounding uses the "wbcurrency" precision with HALF_UP.
     */
    private void recountWriteBackAmount(IDataModel model, IDataModel parentModel, int index) {
        IFormView view = this.getView();
        int parentIndex = index;
        if (view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getCustomParam("index") != null) {
            parentIndex = (Integer) view.getFormShowParameter().getCustomParam("index");
        }
        String writeOffType = (String) parentModel.getValue("writeofftype");
        BigDecimal wbExchangRate = (BigDecimal) parentModel.getValue("wbexchangrate", parentIndex);
        String quoteType = parentModel.getProperty("wbquotetype") == null ? "0" : (String) parentModel.getValue("wbquotetype", parentIndex);
        // Original-currency write-off: the write-back amount is the approved amount, and the local
        // amount is it times the rate (indirect) or divided by it (direct), e.g. 100 at 6.5
        // indirect gives 650.00; a missing or zero rate leaves the local amount 0.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            //按原币冲销时
            //写回原币金额
            BigDecimal amount = (BigDecimal) model.getValue("expeapproveamount", index);
            //写回本位币
            BigDecimal curAmount = BigDecimal.ZERO;
            if (wbExchangRate != null && wbExchangRate.compareTo(BigDecimal.ZERO) != 0) {
                //计算写回本位币
                if (StringUtils.equals("0", quoteType)) {
                    //间接
                    curAmount = amount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model, "wbcurrency"),
                            RoundingMode.HALF_UP);
                } else {
                    //直接
                    curAmount = amount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model, "wbcurrency"),
                            RoundingMode.HALF_UP);
                }
            }
            logger.info("---amount---" + amount + "---curAmount---" + curAmount);
            model.setValue("wbamount", amount, index);
            model.setValue("wbcuramount", curAmount, index);
        } else {
            //按本位币冲销时
            //写回本位币
            BigDecimal curAmount = (BigDecimal) model.getValue("expeapprovecurramount", index);
            model.setValue("wbcuramount", curAmount, index);
            //写回原币金额
            if (wbExchangRate != null && wbExchangRate.compareTo(BigDecimal.ZERO) != 0) {
                //计算写回原币金额
                BigDecimal amount;
                if (StringUtils.equals("0", quoteType)) {
                    //间接
                    amount = curAmount.divide(wbExchangRate, AmountUtils.getCurrencyPrecision(model, "wbcurrency"),
                            RoundingMode.HALF_UP);
                } else {
                    //直接
                    amount = curAmount.multiply(wbExchangRate).setScale(AmountUtils.getCurrencyPrecision(model, "wbcurrency"),
                            RoundingMode.HALF_UP);
                }
                model.setValue("wbamount", amount, index);
                logger.info("---WBAMOUNT---" + amount);
            } else {
                model.setValue("wbamount", BigDecimal.ZERO, index);
            }
            logger.info("---curAmount---" + curAmount);
        }
    }

}
