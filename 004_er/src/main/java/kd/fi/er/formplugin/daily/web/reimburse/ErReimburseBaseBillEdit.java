/*
 * Form plugin for reimbursement bill edit pages that keeps write-off, withholding, invoice and
 * payable amounts consistent while the user edits the bill. In initialize it registers itself as
 * the row-click listener on several grids. On bind it works out the write-off type from the bill's
 * company and stores it in the page cache, and the property-change, row-delete and conversion
 * handlers read that cached type later. Edits to the approved local expense amount, and deletion
 * of expense rows, lead to WriteOffMoneyUtils calls that sort and re-run write-off, refresh
 * received amounts and repaint the payable label. Load and bind handlers save and restore the
 * model's changed flag, so their own field writes do not leave a freshly opened bill marked as
 * modified.
 */
package kd.fi.er.formplugin.daily.web.reimburse;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.daily.reimburse.AmountObject;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.util.AmountQueryAndReimburseUtils;
import kd.fi.er.formplugin.web.ErTripReimAutoWriteDescription;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The class also listens to row clicks, so entryRowClick receives clicks from every grid
 * registered in initialize. Each overridden base-class handler calls super before doing its own
 * work.
 */
public class ErReimburseBaseBillEdit extends AbstractExpenseBaseBillPlugin implements RowClickEventListener {

    /**
     * Used to log the fallback to the default write-off type and entry into the description
     * auto-fill.
     */
    private static Log logger = LogFactory.getLog(ErReimburseBaseBillEdit.class);

    /**
     * Runs before the page handles any events, so the listeners attached here are in place for
     * every later lookup and row click on this form.
     */
    @Override
    public void initialize() {
        super.initialize();

        //多选币别f7设置为单选
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("entrycurrency");
        // When the form has no entrycurrency control the method returns here, so on such a form
        // none of the four grids below gets a row-click listener.
        if (currencyF7 == null) {
            return;
        }
        // The listener runs each time the currency lookup opens, so single selection applies on
        // every open, whatever the field's metadata allows.
        currencyF7.addBeforeF7SelectListener( beforeF7SelectEvent -> {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(Boolean.FALSE);});

        // Each grid is looked up by key and skipped when absent, because this plugin serves both
        // daily and public reimbursement forms, whose layouts differ.
        AbstractGrid writeoffmoney = (AbstractGrid) this.getControl("writeoffmoney");
        if (writeoffmoney != null) {
            writeoffmoney.addRowClickListener(this);
        }

        AbstractGrid applyGrid = (AbstractGrid) this.getControl("writeoffapply");
        if (applyGrid != null) {
            applyGrid.addRowClickListener(this);
        }
        AbstractGrid entryentity = (AbstractGrid) this.getControl("expenseentryentity");
        if(entryentity != null){
        	entryentity.addRowClickListener(this);
        }

        AbstractGrid invoiceentry = (AbstractGrid) this.getControl("invoiceentry");
        if (invoiceentry != null) {
            invoiceentry.addRowClickListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on items of these two toolbars reach itemClick, where the redexpenseimportinvoice
        // item is forwarded to the advcontoolbarap3 toolbar.
        this.addItemClickListeners("advcontoolbarap3");
        this.addItemClickListeners("advcontoolbarap22");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets how deductible tax is displayed for a newly created bill; afterLoadData makes the
        // same call for bills opened from storage.
        CommonServiceHelper.getDeductibleTaxShowType(getModel(), this.getView());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        WriteOffMoneyUtils.showPayAmount(getModel(), (Label)this.getControl("totalencashamountlabel"));
        // The flag is captured here and restored at the end of the method, so the writes to
        // isredoffset below do not mark the loaded bill as edited.
        boolean isChanged  = getModel().getDataChanged();
        CommonServiceHelper.getDeductibleTaxShowType(getModel(), this.getView());

        // Only daily reimbursement bills take isredoffset from the custom parameter
        // dailyreimisredoffset. The flag is rewritten on every load, so any value other than the
        // string true resets it to FALSE.
        if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
            FormShowParameter formShowParameter  = this.getView().getFormShowParameter();
            Object isredoffset = formShowParameter.getCustomParam("dailyreimisredoffset");
            if ("true".equals(isredoffset)) {
                getModel().setValue("isredoffset", Boolean.TRUE);
            } else {
                getModel().setValue("isredoffset", Boolean.FALSE);
            }
            // For status E, the expense amount and approved amount are locked row by row. On a
            // non-red-offset bill every row is locked; on a red-offset bill only rows whose
            // expisredoffset is false are locked, so red-offset rows stay editable.
            if ("E".equals((String) getModel().getValue("billstatus"))) {
                Boolean redoffset = (Boolean) getModel().getValue("isredoffset");
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("expenseentryentity");
                // redoffset was written just above from a Boolean constant, so it has a value to
                // unbox here.
                if(!redoffset){
                    for (int i = 0; i < entryEntity.size(); i++) {
                        this.getView().setEnable(Boolean.FALSE, i, "expenseamount");
                        this.getView().setEnable(Boolean.FALSE, i, "expeapproveamount");
                    }
                }else{
                    for (int i = 0; i < entryEntity.size(); i++) {
                        Boolean expredoffset = (Boolean) getModel().getValue("expisredoffset", i);//查看是否是红冲分录
                        if(!expredoffset){
                            this.getView().setEnable(Boolean.FALSE, i, "expenseamount");
                            this.getView().setEnable(Boolean.FALSE, i, "expeapproveamount");
                        }

                    }
                }

                // 非红冲单据的收款金额不允许修改
                DynamicObjectCollection accEntry = getModel().getEntryEntity("accountentry");
                // Account rows exist only sometimes, so the null and size check guards the loop;
                // red-offset bills skip it and keep the received amount editable.
                if (accEntry != null && accEntry.size() > 0){
                    if(!redoffset){
                        for (int i = 0; i < accEntry.size(); i++) {
                            this.getView().setEnable(Boolean.FALSE, i, "orireceiveamount");
                        }
                    }
                }
            }
        }
        //防止打开单据卡片时没有保存动作导致界面置为已修改
        getModel().setDataChanged(isChanged);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The apply write-off panel is expanded only when writeoffapply has rows and collapsed
        // otherwise; the withholding panel below follows the same rule for withholdingentry.
        Container advconapoffapply = (Container) this.getControl("advconapoffapply");
        if (advconapoffapply != null) {
            if (getModel().getEntryRowCount("writeoffapply") > 0) {
                advconapoffapply.setCollapse(Boolean.FALSE);
            } else {
                advconapoffapply.setCollapse(Boolean.TRUE);
            }
        }

        Container withholdingentry = (Container) this.getControl("whadvconap");
        if (withholdingentry != null) {
            if (getModel().getEntryRowCount("withholdingentry") == 0) {
                withholdingentry.setCollapse(Boolean.TRUE);
            } else {
                withholdingentry.setCollapse(Boolean.FALSE);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Saved before any defaulting, so the closing setDataChanged undoes the dirty state caused
        // by the writes to writeofftype, account entries and approved amounts below.
        boolean dataChange  = getModel().getDataChanged();
        // The type comes from the page cache; when nothing is cached yet for this page, showWoType
        // derives it from the company and caches it.
        if (getWriteOffType() == null) {
            showWoType();
        }
        PublicBillUtil.showInvoiceEntry(getView());
        AmountQueryAndReimburseUtils.setExpenseInfoFromQueryAmount(this);
        IDataModel dataModel = this.getModel();
        //没有收款信息时，初始化默认收款信息
        String billStatus = (String) dataModel.getValue("billstatus");
        // A default account entry is added only when there is none, the status is A or D, and the
        // bill is not a public contract bill whose expense rows outnumber its account rows.
        int rowcount = getModel().getEntryRowCount("accountentry");
        if (rowcount == 0 &&
                ("A".equals(billStatus) || "D".equals(billStatus))
                && !isPublicContractBiz() ) {
            CoreBaseBillServiceHelper.initDefaultAccountEntry(dataModel);
        }
        //下推或复制的单据，重新计算审核金额合计
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()
                || Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("iscopy"))) {
            // For pushed or copied bills, row 0's approved local amount is first set to zero
            // inside beginInit/endInit, so no change handler runs for that write. It is then
            // written back outside init mode, and that write goes through propertyChanged's
            // expeapprovecurramount case, which re-runs write-off and the head totals for the
            // whole bill.
            DynamicObjectCollection expense = dataModel.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if (expense != null && expense.size() > 0) {
                BigDecimal approveCurrAmountOld = (BigDecimal) dataModel.getValue("expeapprovecurramount", 0);
                dataModel.beginInit();
                dataModel.setValue("expeapprovecurramount", 0, 0);
                dataModel.endInit();
                //重新计算合计金额、应付金额
                dataModel.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            }
            // Repaints the payable label after that recalculation; bills that were neither pushed
            // nor copied keep the label drawn in afterLoadData.
            WriteOffMoneyUtils.showPayAmount(dataModel, (Label)this.getControl("totalencashamountlabel"));
        }

        getModel().setDataChanged(dataChange);
    }

    // 对公报销单为合同业务，且费用明细行数多于收款信息行数
    private boolean isPublicContractBiz() {
        // Returns true only for public reimbursement bills where WriteOffMoneyUtils.isContract
        // holds and there are more expense rows than account rows; for example, 3 expense rows and
        // 2 account rows give true. Any other entity type gives false. afterBindData uses the
        // result to skip creating a default account entry, and propertyChanged uses it to choose
        // the public-bill payable calculation.
        boolean flag = false;
        String entityId = this.getView().getEntityId();
        if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
            IDataModel model = getModel();
            model.getDataEntity().getString("detailtype");
            DynamicObjectCollection accColl = model.getDataEntity().getDynamicObjectCollection("accountentry");
            DynamicObjectCollection expColl = model.getDataEntity().getDynamicObjectCollection("expenseentryentity");
            if (WriteOffMoneyUtils.isContract(this.getModel()) && (expColl.size() > accColl.size())) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Resolves the write-off type from the bill's company and stores it in both the writeofftype
     * field and the page cache. Without a company it logs a warning, falls back to CURR_WO and
     * shows a message whose ok callback closes the view through confirmCallBack.
     */
    private void showWoType() {
        DynamicObject company = (DynamicObject) this.getModel().getValue("company");
        if (company == null) {
            // 申请人公司为空
            this.getView().showMessage(ResManager.loadKDString("申请人公司为空，请联系管理员设置。",
                    "ErReimburseBaseBillEdit_0", "fi-er-formplugin", new Object[0]), MessageTypes.Permission,
                    new ConfirmCallBackListener("ok", this));
            logger.warn("申请人公司为空, 核销方式默认为：本位币冲销");
            Object woType = WriteOffTypeEnum.CURR_WO.getValue();
            setModelWoType(woType);
            return;
        } else {
            // The company id is parsed from the text of its primary key. A configured type that is
            // null or empty falls back to CURR_WO, the same default used when there is no company.
            Object woType = ErCommonUtils.getLoanCheckType(Long.parseLong(company.getPkValue().toString()));
            if (woType == null || woType.toString().isEmpty()) {
                logger.warn(String.format("公司 {%s}：未设置核销方式", company.getPkValue()));
                woType = WriteOffTypeEnum.CURR_WO.getValue();
            }
            setModelWoType(woType);
        }

    }

    /**
     * Writes the type to the model without changing the dirty flag, then copies it as a string
     * into the page cache that getWriteOffType reads. woType must be non-null because of the
     * toString call; both callers pass either a configured value or the enum default.
     */
    private void setModelWoType(Object woType ) {
        boolean dataChange = getModel().getDataChanged();
        getModel().setValue("writeofftype", woType);
        getModel().setDataChanged(dataChange);//设置前单据是保存状态，设置后也是保存状态
        setWriteOffType(woType.toString());
    }

    /**
     * The page cache keeps the type for the later events of this page, which all read it through
     * getWriteOffType.
     */
    private void setWriteOffType(String writeOffType) {
        this.getPageCache().put("writeOffType", writeOffType);
    }

    /**
     * Returns null until showWoType has run for this page. The accloanamount, reimbursedamount,
     * curraccloanamount and withholding cases call equals on the result, so they rely on
     * afterBindData or the expeapprovecurramount case having cached it first.
     */
    private String getWriteOffType() {
        return getPageCache().get("writeOffType");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the ok callback registered by showWoType is handled. The changed flag is cleared on
        // views that are not list views before the view closes.
        if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
            if (!(getView() instanceof ListView)) {
                getModel().setDataChanged(false);
            }
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so for a batch change the row index and
        // the old and new values all come from that first entry.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel dataModel = this.getModel();

        switch (propName) {
            case "currexpenseamount":
                // A new local expense amount copies the row's original expense amount into the
                // approved amount and the new value into the approved local amount. That second
                // write triggers the expeapprovecurramount case below.
                dataModel.setValue("expeapproveamount", dataModel.getValue("expenseamount", rowIndex), rowIndex);
                dataModel.setValue("expeapprovecurramount", propValue, rowIndex);
                break;
            case "expeapprovecurramount":
                //核销方式防null判断
                String writeOffType = getWriteOffType();
                // Makes sure a type is cached before write-off, because the utility calls below
                // take getWriteOffType() directly as an argument.
                if (writeOffType == null) {
                    showWoType();
                }
                // Non-contract bills re-run write-off, refresh received amounts, the payable label
                // and head totals, then repaint this row's amount and rate cells. Public contract
                // bills take the else branch, which sets payamount from the payable calculation
                // instead of refreshing received amounts.
                if(!isPublicContractBiz()) {
                    WriteOffMoneyUtils.sortWriteOffEntry(getView());
                    // 冲销
                    WriteOffMoneyUtils.writeOffMoney(dataModel, getWriteOffType(), getView());
                    // 冲销后需要再次刷新实收金额
                    WriteOffMoneyUtils.refreshReceiveAmount(dataModel, getWriteOffType(), getView());
                    WriteOffMoneyUtils.showPayAmount(dataModel, (Label) this.getControl("totalencashamountlabel"));
                    // 刷新头部的审核金额
                    refreshBillHeadAmount(dataModel);
                    // 冲销金额合计
                    dataModel.setValue("totalaccloanamount", AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount"));

                    this.getView().updateView("expeapprovecurramount", rowIndex);
                    this.getView().updateView("exchangerate", rowIndex);
                    this.getView().updateView("expeapproveamount", rowIndex);
                    // 刷新与该行费用币别相同的代扣行
                    if (dataModel.getEntryRowCount("withholdingentry") > 0) {
                        // Only withholding rows whose currency primary key equals this expense
                        // row's currency are repainted; a null currency on either side skips the
                        // row.
                        DynamicObject entrycurrency = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);
                        DynamicObjectCollection dynamicObjectCollection = dataModel.getDataEntity(true).getDynamicObjectCollection("withholdingentry");
                        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                            DynamicObject whcurrency = (DynamicObject) (dynamicObjectCollection.get(i)).get("whcurrency");
                            if (entrycurrency != null && whcurrency != null && entrycurrency.getPkValue().equals(whcurrency.getPkValue())) {
                                this.getView().updateView("whbursedamount", i);
                                this.getView().updateView("whbursedcurramount", i);
                            }
                        }
                    }
                }else {
                    WriteOffMoneyUtils.sortWriteOffEntry(getView());
                    //重新计算核销
                    WriteOffMoneyUtils.writeOffMoney(dataModel, getWriteOffType(), getView());
                    // 对公 实报金额=合计金额（抵扣金额和）-冲销金额和
                    AmountObject payAmountObject = WriteOffMoneyUtils.calculatePayAmount(dataModel, getWriteOffType(),
                            getView());
                    BigDecimal currPayAmount = payAmountObject.getCurrAmount();
                    // A zero or negative payable local amount is stored as zero. For example, with
                    // approved 500 and write-off 600 the difference of -100 is stored as 0.
                    if (currPayAmount.compareTo(BigDecimal.ZERO) <= 0) {
                        dataModel.setValue("payamount", BigDecimal.ZERO);
                    } else {
                        dataModel.setValue("payamount", currPayAmount);
                    }
                    refreshBillHeadAmount(dataModel);
                    dataModel.setValue("totalaccloanamount", AmountUtils.getEntryAmount(dataModel, "writeoffmoney", "curraccloanamount"));
                    WriteOffMoneyUtils.showPayAmount(dataModel , (Label) this.getControl("totalencashamountlabel"));
                }
                break;
			// Acts only under ORGI_WO. The row's loan currency is checked against the expense
			// currencies first. Then an amount above the loan amount is reverted to the old value,
			// an amount equal to it copies the stored local loan amount, and a smaller amount is
			// converted to local currency using the row's loan rate and quote type.
			case "accloanamount":
				BigDecimal loanAmount = (BigDecimal) this.getModel().getValue("loanamount", rowIndex);
				BigDecimal currloanamount = (BigDecimal) this.getModel().getValue("currloanamount",
						rowIndex);
				BigDecimal writeOffAmount = (BigDecimal) propValue;
				if (getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
					if (updateWoAmountValidator(dataModel, rowIndex)) {
						// Example: with a loan of 1000, entering 1200 reverts to the previous
						// value. Entering exactly 1000 takes currloanamount as stored instead of
						// converting it through the rate.
						if (writeOffAmount.compareTo(loanAmount) > 0) {
							this.getModel().setValue(propName, oldValue, rowIndex);
						} else {
							if (writeOffAmount.compareTo(loanAmount) == 0) {
								this.getModel().setValue("curraccloanamount", currloanamount, rowIndex);
							} else {
                                AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "curraccloanamount",
                                        "loanexchangerate", "loancurrency",
                                        "writeoffquotetype", rowIndex);
							}
						}
					} else {
						// The validator has already shown a tip and zeroed both amounts, so
						// nothing more runs for this change.
						return;
					}
				}

				break;
            //申请金额修改
			case "reimbursedamount":
				// Under ORGI_WO and after the currency check, the local reimbursed amount is
				// recomputed inside beginInit/endInit. That keeps the write from triggering the
				// reimbursedcurramount case, which converts in the opposite direction. The cell is
				// then repainted explicitly.
				if (getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
					if (updateWoApplyValidator(dataModel, "applycurrency", "reimbursedamount",
							"reimbursedcurramount", rowIndex)) {
					    getModel().beginInit();
						AmountUtils.refreshCurrAmount(dataModel, (BigDecimal) propValue, "reimbursedcurramount",
								"applyexchangerate", "applycurrency", "writeoffapplyquotetype",
								rowIndex);
						this.getView().updateView("reimbursedcurramount", rowIndex);
					    getModel().endInit();
					} else {
						return;
					}
				}
				break;
            //本位币申请金额修改
            case "reimbursedcurramount":
                // A local-currency edit is converted back to the original amount only when the
                // type is not ORGI_WO. A null rate defaults to 1, and a null quote type defaults
                // to 0.
                String writeType = getWriteOffType();
                if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeType)) {
                    return;
                }
                getModel().beginInit();
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull(((BigDecimal)dataModel.getValue("applyexchangerate", rowIndex)), BigDecimal.ONE);
                String quoteType = ObjectUtils.defaultIfNull((String)dataModel.getValue("writeoffapplyquotetype", rowIndex), "0");
                BigDecimal currAmount = (BigDecimal)propValue;
                BigDecimal orgiAmount;
                // Quote type 0 divides by the rate and any other type multiplies, rounding half up
                // to the apply currency's precision. Example: local 700 at rate 7 with precision 2
                // gives 100.00; with another quote type at rate 0.14 it gives 98.00. A zero rate
                // is treated as 1 only on the division path.
                if (StringUtils.equals("0", quoteType)) {
                    exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
                    orgiAmount = currAmount.divide(exchangeRate, AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), RoundingMode.HALF_UP);
                } else {
                    orgiAmount = currAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(dataModel, "applycurrency"), RoundingMode.HALF_UP);
                }

                dataModel.setValue("reimbursedamount", orgiAmount, rowIndex);
                // The reimbursedamount write happened in init mode, so its cell is repainted
                // explicitly after endInit.
                getModel().endInit();
                this.getView().updateView("reimbursedamount", rowIndex);
                break;
            //本位币核销金额
            case "curraccloanamount":
                // Under CURR_WO, a local amount above the row's local loan amount reverts to the
                // old value. An equal amount copies the full original loan amount into
                // accloanamount and refreshes encashed amounts. A smaller amount is converted back
                // through curCheckLoanAmountChange. Under any other type the helper is called
                // directly; there it only refreshes encashed amounts.
                BigDecimal currLoanAmoun = (BigDecimal) this.getModel().getValue("currloanamount", rowIndex);
                BigDecimal writeOffCurrAmount = (BigDecimal) propValue;
                if (getWriteOffType().equals(WriteOffTypeEnum.CURR_WO.getValue())) {
                    if (writeOffCurrAmount.compareTo(currLoanAmoun) > 0) {
                        this.getModel().setValue(propName, oldValue, rowIndex);
                    } else {
                        if (writeOffCurrAmount.compareTo(currLoanAmoun) == 0) {
                            BigDecimal loanamount = (BigDecimal) this.getModel().getValue("loanamount", rowIndex);
                            dataModel.setValue("accloanamount", loanamount, rowIndex);
                            refreshEncashedAmount(dataModel);
                        } else {
                            curCheckLoanAmountChange(propValue, rowIndex, dataModel);
                        }
                    }
                } else {
                    curCheckLoanAmountChange(propValue, rowIndex, dataModel);
                }
                break;
            // All writeoffmoney rows are deleted when the company or applier changes. For org
            // changes they are deleted only when the company's loan draw range parameter is the
            // string 2.
            case "company":
            case "applier":
                dataModel.deleteEntryData("writeoffmoney");
                break;
            case "org":
                Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
                String range = SystemParamterUtil.getLoanDrawRange(companyId);
                if (StringUtils.equals(range, "2")) {
                    dataModel.deleteEntryData("writeoffmoney");
                }
                break;
            case "offsetamount":// 使用金额
                // offsetamount and taxamount_invoice both call refreshInvoiceOutAmount with the
                // row's current pair of values; the value that did not change is read from the
                // invoice entry row.
                DynamicObject invoiceItem = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").get(rowIndex);
                BigDecimal taxAmount_invoice = invoiceItem.getBigDecimal("taxamount_invoice");
                refreshInvoiceOutAmount(taxAmount_invoice, (BigDecimal) propValue, rowIndex);
                break;
            //费用项目变更时自动填充描述
            case "expenseitem":
                // The description is auto-filled only while it is null or empty, so a description
                // the user typed is kept when the expense item changes.
                Object description  = this.getModel().getValue("description");
                if (description == null || ((String)description).isEmpty()) {
                    logger.info("come in there one , description : " + description);
                    ErTripReimAutoWriteDescription.setDiscription(this.getView());
                }
                break;
            case "taxamount_invoice":// 开票金额
                DynamicObject invoiceitem = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").get(rowIndex);
                refreshInvoiceOutAmount((BigDecimal) propValue, invoiceitem.getBigDecimal("offsetamount"), rowIndex);// 使用金额
                break;
            case "proxytax":
                // Only switching proxytax on refreshes encashed amounts; switching it off does
                // nothing here.
                if (Boolean.TRUE.equals(propValue)) {
                    refreshEncashedAmount(dataModel);
                }
                break;
            case "currency":
                WriteOffMoneyUtils.showPayAmount(dataModel, (Label) this.getControl("totalencashamountlabel"));
                break;
            case "whbursedamount":
                // Under ORGI_WO and after the currency check: when the original amount equals the
                // original balance, the local balance is copied as stored. Otherwise quote type 0
                // multiplies by the rate and other types divide, rounding half up to the head
                // currency's precision. Example: 100 at rate 7 with quote type 0 gives 700.00.
                if (getWriteOffType().equals(WriteOffTypeEnum.ORGI_WO.getValue())) {
                    if (updateWoApplyValidator(dataModel, "whcurrency", "whbursedamount",
                            "whbursedcurramount", rowIndex)) {
                        BigDecimal whbursedamount = (BigDecimal) propValue;
                        BigDecimal orgiwhbalanceamount = (BigDecimal) dataModel.getValue("orgiwhbalanceamount", rowIndex);
                        BigDecimal whbalanceamount = (BigDecimal) dataModel.getValue("whbalanceamount", rowIndex);
                        if (whbursedamount.compareTo(orgiwhbalanceamount) == 0) {
                            this.getModel().setValue("whbursedcurramount", whbalanceamount, rowIndex);
                        } else {
                            int precision = AmountUtils.getCurrencyPrecision(dataModel, "currency");
                            String whquotetype = (String) dataModel.getValue("whquotetype", rowIndex);
                            BigDecimal whexchangerate = (BigDecimal) this.getModel().getValue("whexchangerate", rowIndex);
                            // A null quote type does not equal 0, so it takes the division branch.
                            BigDecimal whbursedcurramount = org.apache.commons.lang.StringUtils.equals("0", whquotetype) ? whbursedamount.multiply(whexchangerate).setScale(precision, RoundingMode.HALF_UP)
                                    : whbursedamount.divide(whexchangerate, precision, RoundingMode.HALF_UP);
                            this.getModel().setValue("whbursedcurramount", whbursedcurramount, rowIndex);
                        }
                    } else {
                        return;
                    }
                }
                break;
            case "whbursedcurramount":
                // Under CURR_WO the conversion runs in reverse: a local amount equal to the local
                // balance copies the original balance. Otherwise quote type 0 divides and other
                // types multiply, with precision taken from the whcurrency of withholding row 0.
                // Example: 700 at rate 7 with quote type 0 and precision 2 gives 100.00.
                if (getWriteOffType().equals(WriteOffTypeEnum.CURR_WO.getValue())) {
                    BigDecimal whbalanceamount = (BigDecimal) dataModel.getValue("whbalanceamount", rowIndex);
                    BigDecimal orgiwhbalanceamount = (BigDecimal) dataModel.getValue("orgiwhbalanceamount", rowIndex);
                    BigDecimal whbursedcurramount = (BigDecimal) propValue;
                    if (whbursedcurramount.compareTo(whbalanceamount) == 0) {
                        this.getModel().setValue("whbursedamount", orgiwhbalanceamount, rowIndex);
                    } else {
                        String whquotetype = (String) this.getModel().getValue("whquotetype", rowIndex);
                        BigDecimal whexchangerate = (BigDecimal) dataModel.getValue("whexchangerate", rowIndex);
                        DynamicObject accCurrency = (DynamicObject) dataModel.getValue("whcurrency", 0);
                        int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(accCurrency));
                        BigDecimal whbursedamount = org.apache.commons.lang.StringUtils.equals("0", whquotetype) ?
                                whbursedcurramount.divide(whexchangerate, amountPrecision, RoundingMode.HALF_UP) : whbursedcurramount.multiply(whexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
                        dataModel.setValue("whbursedamount", whbursedamount, rowIndex);
                    }
                }
                break;
            //费用承担公司修改时，校验费用项目是否仍可用
            case "entrycostcompany":
                // When the cost company changes and the row's expense item fails checkExpenseItem,
                // the item is cleared. A row without an item passes the check.
                int entryRowCount = dataModel.getEntryRowCount("expenseentryentity");
                if (entryRowCount > 0 && !checkExpenseItem(rowIndex)) {
                    dataModel.setValue("expenseitem", null, rowIndex);
                }
                break;
            case "costcompany":
            case "automapinvoice":
                // A change to the cost company or to invoice auto-mapping re-evaluates whether the
                // invoice entry is shown.
                PublicBillUtil.showInvoiceEntry(this.getView());
                break;


            default:
                break;
        }
    }

    /**
     * Returns true when the row has no expense item. Otherwise it runs one existence query on
     * er_expenseitemedit. The item passes if it is a leaf, is visible to the row's cost company,
     * and is related to this entity type and the row's cost department; the or-clause below offers
     * a second way through.
     */
    private boolean checkExpenseItem(int rowIndex) {
        Long expItemId = ErCommonUtils.getPk(getModel().getValue("expenseitem", rowIndex));
        if (expItemId == null) {
            return true;
        }
        QFilter qFilter = new QFilter("isleaf", "=", true);
        qFilter.and("id", "=", expItemId);
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", ErCommonUtils.getPk(getModel().getValue("entrycostcompany", rowIndex)));
        qFilter.and(baseDataFilter);

        qFilter.and(ExpenseItemServiceHelper.getRelExpItemsFilter(this.getView().getEntityId(), ErCommonUtils.getPk(getModel().getValue("entrycostdept", rowIndex))));
        // 上游单据带出的费用项目同样允许
        List<Long> upBillExpitemIds = ExpenseItemServiceHelper.getUpBillExpItemId(getModel().getDataEntity(true));
        // The OR is applied to the whole filter, so this row's item passes when it was brought from
        // an upstream bill, even if it is not a leaf item or not allowed for this cost company or department.
        qFilter.or(new QFilter("id", "=", expItemId).and("id", "in", upBillExpitemIds));
        return QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{qFilter});
    }

    /**
     * Converts an edited local write-off amount back to the original amount only under CURR_WO.
     * The write happens inside beginInit/endInit so that accloanamount does not re-enter its own
     * handler, and the cell is then repainted. For any type the method ends by refreshing encashed
     * amounts.
     */
    private void curCheckLoanAmountChange(Object propValue, int rowIndex, IDataModel dataModel) {
        if (WriteOffTypeEnum.CURR_WO.getValue().equals(getWriteOffType())) {
            // 本位币冲销：按核销汇率由冲销本位币金额反算冲销金额
            dataModel.beginInit();
            BigDecimal exchangeRate1 = (BigDecimal) dataModel.getValue("loanexchangerate", rowIndex);
            DynamicObject curWriteOffMoneyEntity = dataModel.getDataEntity(true).getDynamicObjectCollection("writeoffmoney").get(rowIndex);
            BigDecimal currAmount = BigDecimal.ZERO;
            // The quote type defaults to 0 when the model has no writeoffquotetype property or the
            // row value is null.
            String quoteType = StringUtils.isEmpty("writeoffquotetype") || dataModel.getProperty("writeoffquotetype") == null
                    ? "0" : ObjectUtils.defaultIfNull((String)dataModel.getValue("writeoffquotetype", rowIndex), "0");
            // Quote type 0 divides and other types multiply, both rounded half up to the precision
            // of the row's accloanamount field. Example: local 700 at rate 7 with precision 2
            // gives 100.00.
            if (StringUtils.equals("0", quoteType)) {
                // 直接汇率
                currAmount = ((BigDecimal) propValue).divide(exchangeRate1,
                        AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"),
                        RoundingMode.HALF_UP);
            } else {
                currAmount = ((BigDecimal) propValue).multiply(exchangeRate1).setScale(
                        AmountUtils.getAmountFieldPrecision(curWriteOffMoneyEntity, "accloanamount"), RoundingMode.HALF_UP);
            }
            dataModel.setValue("accloanamount", currAmount, rowIndex);
            dataModel.endInit();
            getView().updateView("accloanamount", rowIndex);
        }
        refreshEncashedAmount(dataModel);
    }

    /**
     * Sets inoutamount to the invoiced amount minus the used amount, floored at zero. For example,
     * 100 invoiced and 30 used gives 70, while 30 invoiced and 100 used gives 0.
     */
    private void refreshInvoiceOutAmount(BigDecimal taxAmount, BigDecimal offsetAmount, int index) {
        BigDecimal inoutamount = BigDecimal.ZERO;
        if (taxAmount.compareTo(offsetAmount) >= 0) {// 开票金额不小于使用金额
            inoutamount = taxAmount.subtract(offsetAmount);
        }
        this.getModel().setValue("inoutamount", inoutamount, index);
    }

    /**
     * Rejects a positive write-off on a row whose loan currency does not appear on any expense
     * row. It shows a tip, zeroes the original and local write-off amounts, and returns false so
     * the caller stops. A null currency, a null amount or a non-positive amount passes.
     */
    private boolean updateWoAmountValidator(IDataModel dataModel, int rowIndex) {
        boolean resultFlag = true;
        //费用明细中的币别
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        //核销行冲销币别
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue("loancurrency", rowIndex);
        //核销行冲销金额
        BigDecimal woAloanAmount = (BigDecimal) dataModel.getValue("accloanamount", rowIndex);
        if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue())
                && woAloanAmount != null&& woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultFlag = false;
            getView().showTipNotification(ResManager.loadKDString("该币别不在费用明细中，不能冲销。",
                    "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
            // These writes run outside init mode, so they pass through propertyChanged again with
            // a value of 0, which then passes this check.
            dataModel.setValue("accloanamount", 0d, rowIndex);
            dataModel.setValue("curraccloanamount", 0d, rowIndex);
        }
        return resultFlag;
    }

    /**
     * Performs the same check as updateWoAmountValidator, but takes the currency field and both
     * amount fields by name, so the apply rows and withholding rows can share it.
     */
    private boolean updateWoApplyValidator(IDataModel dataModel, String currencyfile, String orgiamount,  String amount, int rowIndex) {
        boolean resultFlag = true;
        //费用明细中的币别
        Set<Long> currencyIds = AmountUtils.getCurrencyIdSet(dataModel, "expenseentryentity", "entrycurrency");
        //核销行冲销币别
        DynamicObject writeOffCurrency = (DynamicObject) dataModel.getValue(currencyfile, rowIndex);
        //核销行冲销金额
        BigDecimal woAloanAmount = (BigDecimal) dataModel.getValue(orgiamount, rowIndex);
        if (writeOffCurrency != null && !currencyIds.contains(writeOffCurrency.getPkValue())
                && woAloanAmount != null&& woAloanAmount.compareTo(BigDecimal.ZERO) > 0) {
            resultFlag = false;
            getView().showTipNotification(ResManager.loadKDString("该币别不在费用明细中，不能冲销。",
                    "ErReimburseBaseBillEdit_1", "fi-er-formplugin", new Object[0]));
            dataModel.setValue(orgiamount, 0d, rowIndex);
            dataModel.setValue(amount, 0d, rowIndex);
        }
        return resultFlag;
    }


	/**
	 * Handles clicks from every grid registered in initialize, choosing the action by grid key. A
	 * click on the header row (index -1) of the expense grid of a red-offset daily or public bill
	 * enables redexpenseimportinvoice and returns. Body clicks on writeoffmoney set
	 * deleteloancheck11. Body clicks on the expense grid enable the red import button only when
	 * every selected row is a red-offset row.
	 */
	@Override
    public void entryRowClick(RowClickEvent arg0) {
        int rowIndex = arg0.getRow();
        IFormView view = this.getView();
        EntryGrid source = (EntryGrid) arg0.getSource();
        IDataModel model = getModel();
        String key = source.getKey();
        // 点击标题行
        if (rowIndex == -1) {
            //对公报销单、日常报销单的费用明细标题行
            if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()) || (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()))) {
                if ("expenseentryentity".equals(key)) {
                    Boolean isredoffset = (Boolean) model.getValue("isredoffset"); // 查看是否是红冲单据
                    if (isredoffset) {
                        view.setEnable(Boolean.TRUE, "redexpenseimportinvoice");
                    }
                }
            }
            return;
        }
        switch (key) {
            case "writeoffmoney":
                // On public bills with the configuration value 2, deletion is enabled only for
                // project-type details and is not disabled here. On other bills it is enabled
                // exactly when the clicked row's sourcesign is false.
                String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
                if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())
                        && "2".equals(applyprojectbillRelated)) {
                    String relatedbiz = (String) getModel().getValue("detailtype");
                    if ("biztype_project".equals(relatedbiz)) {
                        getView().setEnable(true, "deleteloancheck11");
                    }
                } else {
                    lockButton("writeoffmoney", "sourcesign",
                            "deleteloancheck11", rowIndex);
                }
                break;
            case "expenseentryentity":// 费用明细分录
                //对公报销单、日常报销单
                if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()) || (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId()))) {
                    Boolean isredoffset = (Boolean) model.getValue("isredoffset");//查看是否是红冲单据
                    if (isredoffset) {
                        // Example: selected rows 0 and 2 with flags true and false disable the
                        // button; an empty selection leaves it enabled.
                        int[] selectedExpenseEntryRows = source.getSelectRows();
                        Boolean isEnable = Boolean.TRUE;
                        for (int i = 0; i < selectedExpenseEntryRows.length; i++) {
                            Boolean expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRows[i]);//查看是否是红冲分录
                            if(!expisredoffset){
                                isEnable = Boolean.FALSE;
                                break;
                            }
                        }
                        view.setEnable(isEnable, "redexpenseimportinvoice");
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Enables the button when the row's flag is false and disables it when true; rowIndex must be
     * a valid row of the entry.
     */
    private void lockButton(String entryName, String signName, String buttonName, int rowIndex) {
        DynamicObjectCollection entry = getModel().getEntryEntity(entryName);
        DynamicObject entryRow = entry.get(rowIndex);
        Boolean enble = entryRow.getBoolean(signName);
        getView().setEnable(!enble, buttonName);
    }


    /**
     * Deleting expense rows re-sorts and re-runs write-off, refreshes received amounts and the
     * payable label, then on red-offset bills sets the red import button from one remaining row.
     * Deleting write-off rows refreshes encashed amounts. Deleting withholding rows re-runs
     * withholding write-off in the original or local currency, depending on the cached type.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel dataModel = this.getModel();

        switch(entryName) {
            case "expenseentryentity":
                WriteOffMoneyUtils.sortWriteOffEntry(getView());
                WriteOffMoneyUtils.writeOffMoney(dataModel, getWriteOffType(), getView());
                //刷新实收金额
                WriteOffMoneyUtils.refreshReceiveAmount(dataModel, getWriteOffType() , getView());
                WriteOffMoneyUtils.showPayAmount(dataModel, (Label) this.getControl("totalencashamountlabel"));
                //日常报销单、对公报销单
                if(ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId()) || (ErEntityTypeUtils.isPublicReimburseBill(this.getView().getEntityId()))) {
                    Boolean isredoffset = (Boolean) dataModel.getValue("isredoffset");//查看是否是红冲单据
                    if (isredoffset) {
                        int[] row = e.getRowIndexs();
                        if (row != null && row.length> 0 ) {
                            // This reads the row before the first deleted index, or row 0 when
                            // row 0 was deleted; nothing is read when no rows remain.
                            int rowIdex = Math.max(row[0] - 1, 0);
                            if (rowIdex < dataModel.getEntryRowCount("expenseentryentity")) {
                            Boolean expisredoffset = (Boolean) dataModel.getValue("expisredoffset", rowIdex);//查看是否是红冲分录
                            if (!Boolean.TRUE.equals(expisredoffset)) {
                                this.getView().setEnable(Boolean.FALSE, "redexpenseimportinvoice");
                            } else {
                                this.getView().setEnable(Boolean.TRUE, "redexpenseimportinvoice");
                            }
                            }
                        }
                    }
                }
                break;
            case "writeoffmoney":
                refreshEncashedAmount(dataModel);
                break;
            case "withholdingentry":
                //重新冲销代扣
                if (WriteOffTypeEnum.ORGI_WO.getValue().equals(getWriteOffType())) {
                    WriteOffMoneyUtils.writeoffWithholdingByOrgiCurrcy(dataModel);
                } else {
                    WriteOffMoneyUtils.writeoffWithholdingByCurrcy(dataModel);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the whole expense entry runs the same write-off refresh sequence as deleting
     * expense rows, without the red-offset button handling.
     */
    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        super.afterDeleteEntry(e);
        String name = e.getEntryProp().getName();
        if ("expenseentryentity".equals(name)) {
        	WriteOffMoneyUtils.sortWriteOffEntry(getView());
            WriteOffMoneyUtils.writeOffMoney(getModel(), getWriteOffType(), getView());
            WriteOffMoneyUtils.refreshReceiveAmount(getModel(), getWriteOffType(), getView());
            WriteOffMoneyUtils.showPayAmount(getModel(), (Label) this.getControl("totalencashamountlabel"));
        }
    }

    protected void refreshEncashedAmount(IDataModel dataModel) {
        // Reads the cached write-off type on every call, so it uses whatever showWoType last
        // stored for this page.
        WriteOffMoneyUtils.refreshEncashedAmount(getWriteOffType(), dataModel, getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	super.beforeDoOperation(args);
    	FormOperate operate = (FormOperate) args.getSource();
		String operateKey = ((FormOperate)args.getSource()).getOperateKey();
		IDataModel model =  this.getModel();
		EntryGrid expenseEntryGrid =(EntryGrid)getControl("expenseentryentity");

		if (operate instanceof Save || operate instanceof Submit) {
			refreshBillHeadAmount(getModel());
		    // 计算未付金额
		    PublicBillUtil.calNonpayAmount(model, this.getView());
		}
		//日常报销单
		if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())) {
			Boolean expisredoffset  = Boolean.FALSE;//查看是否是红冲分录
	        switch (operateKey) {
			case "copyentryrowforred":
				int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
				for (int i = 0; i<selectedExpenseEntryRowsArr.length; i++) {
					expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRowsArr[i]);
					if(expisredoffset) {
						// Grid indexes start at 0, so the message adds 1; selected index 2 is
						// reported as row 3.
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细为红冲分录不能再红冲。", "PublicReimBillEdit_4", "fi-er-formplugin", new Object[0]), selectedExpenseEntryRowsArr[i]+1));
						args.setCancel(true);
						return;
					}
				}
				break;
			case "deleteexpentry":
				int[] selectedExpenseEntryRows = expenseEntryGrid.getSelectRows();
				for (int i = 0; i<selectedExpenseEntryRows.length; i++) {
					expisredoffset = (Boolean) model.getValue("expisredoffset", selectedExpenseEntryRows[i]);
					if(!expisredoffset) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行明细非红冲分录不能删除。", "PublicReimBillEdit_5", "fi-er-formplugin", new Object[0]), selectedExpenseEntryRows[i]+1));
						args.setCancel(true);
						return;
					}
				}
				break;
			default:
				break;
			}
		}	
    }
    
    @Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		if (ErEntityTypeUtils.isDailyReimburseBill(this.getView().getEntityId())
				&& "expenseentryentity".equalsIgnoreCase(entryName)) {
			RowDataEntity[] rowDataEntities = e.getRowDataEntities(); // 批量新增
			Boolean isredoffset = (Boolean) model.getValue("isredoffset");
			if (isredoffset && rowDataEntities.length > 0) {
				for (RowDataEntity rowDataEntity : rowDataEntities) {
					int rowIndex = rowDataEntity.getRowIndex();
					model.setValue("expisredoffset", Boolean.TRUE, rowIndex);
					BigDecimal expenseamount = (BigDecimal) model.getValue("expenseamount", rowIndex);
					model.setValue("expenseamount",
							expenseamount.multiply(new BigDecimal(-1)), rowIndex);
					model.setValue("invoiceno_entry", null, rowIndex);
					model.setValue("invoicelink", null, rowIndex);
					model.setValue("invoicetypeitem", null, rowIndex);
					model.setValue("expensegoodsname", null, rowIndex);
					model.setValue("serialno_entry", null, rowIndex);
					this.getView().setEnable(Boolean.TRUE, rowIndex, "expenseamount");
				}
			}
		}

	}
    
    
    /**
     * 刷新头部的金额 合计金额与抵扣金额
     * @param dataModel
     */
    public static void refreshBillHeadAmount(IDataModel dataModel) {
        // Delegates to WriteOffMoneyUtils. propertyChanged calls it after each write-off
        // recalculation, and beforeDoOperation calls it before save or submit.
        WriteOffMoneyUtils.refreshBillHeadAmount(dataModel);
    }

    @Override
	public void itemClick(ItemClickEvent evt) {
		// The red import button forwards to the ordinary expenseimportinvoice item of
		// advcontoolbarap3, so red rows reuse the normal invoice import; nothing happens when that
		// toolbar is absent.
		super.itemClick(evt);
		String itemkey = evt.getItemKey();
		if ("redexpenseimportinvoice".equals(itemkey)) {
			Toolbar toolbar = this.getView().getControl("advcontoolbarap3");
			if (toolbar != null) {
                toolbar.itemClick("expenseimportinvoice", "");
			}
		}
        
	}


}
