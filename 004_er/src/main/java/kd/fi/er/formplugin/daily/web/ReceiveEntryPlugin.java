/*
 * Maintains the "accountentry" payment entry of reimbursement bills. It filters the payer F7,
 * builds default account rows and currencies on new bills, resets a row when its payer has no
 * currency, fills defaults on added rows, and rebalances amounts after a row is deleted. Most
 * handlers read the company's isgetaccountcurrency system parameter, and "0" is used when the
 * company is empty. Under "1" the account currency follows the payer, so payers without a currency
 * are filtered out or their rows cleared. Under "0" the header currency is copied into the rows.
 * Imported bills skip the new-data defaults.
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReceiveEntryPlugin extends AbstractReceiveEntryPlugin {
    
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		BasedataEdit realCardF7 = this.getControl("payer");
        // Runs each time the payer F7 opens; the helper limits payees to the applier and the
        // bill's multiple reimbursers.
        realCardF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject applier = this.getModel().getDataEntity(true).getDynamicObject("applier");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            CoreBaseBillServiceHelper.setPayeeF7Filter(formShowParameter, applier, CoreBaseBillServiceHelper.getMultiReimburserIdCollection(this.getView()));
            
            String isgetaccountcurrency = "0";
            if(getModel().getValue("company") != null) {
           	 isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
           }
           if ("1".equals(isgetaccountcurrency)) {
           	// Only in mode "1" are payee records whose currency id is 0 left out of the list.
           	formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("currency", "!=", 0));
           }
        });
        
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
        // Bills created by import skip every default below, including the account currency
        // setting.
        if (((IBillModel)model).isFromImport()) {
            return;
        }

		// 生成默认的付款信息
		String formid = (String)model.getValue("formid");
		// Prepay bills build a single account row here, with payer type copied from the header
		// billpayertype and the default pay mode; other bills use the shared helper.
		if (ErEntityTypeUtils.isPrePayBill(formid)) {
			// 预提费用的付款信息
			int rowIndex = model.createNewEntryRow("accountentry");
			model.setValue("payertype", model.getValue("billpayertype"), rowIndex);
			
			DynamicObject paymode = PayeeServiceHelper.getDefaultPayMode();
	        model.setValue("paymode", ErCommonUtils.getPk(paymode), rowIndex);
			
			// With no payer on the first account row, the row's account currency defaults to the
			// header currency, or null when that is empty.
			if (model.getEntryEntity("accountentry").get(0).get("payer") == null) {
	        	//设置默认值
				DynamicObject currency = (DynamicObject) model.getValue("currency");
				model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
	        }
		} else {
			// 创建账户新数据
			this.createDefaultAcountInfo(model);
		}
		// 初始化参数
		String isgetaccountcurrency = "0";
		if (this.getModel().getValue("company") != null) {
			isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)this.getModel().getValue("company")).getPkValue());
		}
		// For mode "0" the header currency is copied into every account row. For mode "1" the
		// iscurrency flag is set, and the account currency then follows the payee. If the company
		// is empty, mode "0" is used.
		if ("0".equals(isgetaccountcurrency)) {
			this.setAcountCurency(model);
		} else if ("1".equals(isgetaccountcurrency)) {
			model.setValue("iscurrency", Boolean.TRUE);
		}
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is used, both for the value and the row.
        Object propValue = valueSet[0].getNewValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        switch (propName) {
            // 监听账户表体的汇率变化动作
            case "accexchangerate":
                this.accExchangeRateChange(propValue, rowIndex, model, this.getView());
                break;
            // 监听账户表体的变化动作
            case "payer": {
                String isgetaccountcurrency = "0";
            	if(getModel().getValue("company") != null) {
                   	 isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)getModel().getValue("company")).getPkValue());
                 }
                DynamicObject payer = (DynamicObject) propValue;
                // Mode "1" with a payer lacking "CURRENCY": the rate, account currency and quote
                // type are reset inside beginInit/endInit without firing change handlers, then
                // both amounts are zeroed outside it, so their change handling does run.
                if ("1".equals(isgetaccountcurrency) && payer != null && payer.getDynamicObject("CURRENCY") == null) {
                	model.beginInit();
                    model.setValue("accexchangerate", BigDecimal.ZERO, rowIndex);
                    model.setValue("accountcurrency", null, rowIndex);
                    model.setValue("accountcurrency", null, rowIndex);
                    model.setValue("accquotetype", "0", rowIndex);
                    model.endInit();
                    model.setValue("orireceiveamount", BigDecimal.ZERO, rowIndex);
                    model.setValue("receiveamount", BigDecimal.ZERO, rowIndex);
                    
                    // The three fields changed in init mode are refreshed on the view explicitly
                    // for that row.
                    ErCommonUtils.updateView(this.getView(), rowIndex, new String[]{"accexchangerate", "accountcurrency","accquotetype"});
                }
                break;
            }
        }
    }
	
	/**
     * 主账户表体的汇率变化处理
     * @param propValue
     * @param rowIndex
     * @param model
     * @param view
     */
    protected void accExchangeRateChange(Object propValue, int rowIndex, IDataModel model, IFormView view) {
        // Delegates rate recalculation to AmountChangeUtil; it is protected so subclasses can
        // replace it.
        AmountChangeUtil.accExchangeRateChange(propValue, rowIndex, model, view);
    }
    
    /**
     * 默认 创建账户数据
     * @param model
     */
    private void createDefaultAcountInfo(IDataModel model) {
    	// The helper creates the default account row and returns its index, and the currency
    	// default is written to that index.
    	int rowIndex = CoreBaseBillServiceHelper.initDefaultAccountEntry(model);
    	
    	if (model.getEntryEntity("accountentry").get(0).get("payer") == null) {
        	//设置默认值
			DynamicObject currency = (DynamicObject) model.getValue("currency");
			model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
        }
    }
    
    private void setAcountCurency(IDataModel model) {
    	// Copies the header currency into every account row; with no rows it does nothing.
    	int entryRowCount = model.getEntryRowCount("accountentry");
    	 
        if (entryRowCount > 0) {
        	DynamicObject currency = (DynamicObject) model.getValue("currency");
        	
        	// 添加默认值
        	if(currency == null) {
        		// With an empty header currency, the bill is re-initialised from new-bill data for
        		// the current user plus extension defaults, and the currency is read again; if it
        		// is still null, the rows get null.
        		Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(Long.valueOf(RequestContext.get().getUserId()));
        		// 初始化单据的数据
    			CoreBaseBillServiceHelper.initObjByMap(model, billMap);
    			// 执行扩展服务设置默认值
    			CoreBaseBillServiceHelper.extService(getView(), billMap);
    			currency = (DynamicObject) model.getValue("currency");
        	}
            
            for(int i = 0; i < entryRowCount; ++i) {
                model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), i);
            }
        }
    }
    
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    	super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        String billType = model.getDataEntity().getDynamicObjectType().getName();
        // In mode "1" only the added row with index 0 gets its currency and rate from the init
        // lookup; other added rows are left to the default below.
        if ("accountentry".equalsIgnoreCase(entryName) && e.getRowDataEntities().length > 0) {
            String isgetaccountcurrency = "0";
        	if(getModel().getValue("company") != null) {
            	 isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long)((DynamicObject)model.getValue("company")).getPkValue());
            }
        	if ("1".equals(isgetaccountcurrency)) {
        		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
                int len = rowDataEntities.length;

                for(int i = 0; i < len; ++i) {
                    RowDataEntity rowDataEntity = rowDataEntities[i];
                    int rowIndex = rowDataEntity.getRowIndex();
                    if(rowIndex == 0) {
                    	// 进行初始化。
                    	Map<String, Object> exchangeMap = AmountChangeUtil.getCurrencyByParamentForInit(this.getView(), model, isgetaccountcurrency);
                    	 model.setValue("accountcurrency", exchangeMap.get("currencyId"), 0);
                    	 model.setValue("accexchangerate", exchangeMap.get("exchangeRate"), 0);
                    } 
                }
        	}
        }
    	
    	/**
         * 默认设置 币别
         */
        if ("accountentry".equalsIgnoreCase(entryName)) {
        	RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int length = rowDataEntities.length;

            for(int i = 0; i < length; ++i) {
                RowDataEntity rowDataEntity = rowDataEntities[i];
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                DynamicObject currencyId=  dataEntity.getDynamicObject("accountcurrency");
                int rowIndex = rowDataEntity.getRowIndex();
                // Any added row still without an account currency, for example row 0 when the mode
                // "1" lookup gave none, gets the header currency.
                if(currencyId == null) {
                	//设置默认值
    				DynamicObject currency = (DynamicObject) model.getValue("currency");
                    model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
                }
            } 
        }
        /**
         * 设置个人费用承担公司
         * */
        if ("accountentry".equalsIgnoreCase(entryName) && model.getProperty("acccostcompany") != null ) {
        	RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            int length = rowDataEntities.length;
            for(int i = 0; i < length; ++i) {
            	RowDataEntity rowDataEntity = rowDataEntities[i];
            	model.setValue("acccostcompany", model.getValue("costcompany"), rowDataEntity.getRowIndex());
            }
        }
        // 除预提费用单和对公合同报销外，收款信息设置默认币别。
        if ("accountentry".equalsIgnoreCase(entryName) && !ErEntityTypeUtils.isPrePayBill(billType)
        		&& !isPublicContractReimburse()) {
        	// 默认设置默认值
        	PayeeServiceHelper.defualtCurrencySetting(e, model, this.getView());
        }
        
    }
    
    /**
     * 判断是否是对公合同费用报销
     */
    private boolean isPublicContractReimburse() {
    	// True only for public reimbursement bills whose detailtype is "biztype_contract" or
    	// "biztype_contractestimate", compared ignoring case.
    	boolean flag = false;
    	if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
    		String detailType = getModel().getValue("detailtype").toString();
            if (StringUtils.equalsIgnoreCase(detailType, "biztype_contract")||
            		StringUtils.equalsIgnoreCase(detailType, "biztype_contractestimate")) {
            	flag = true;
            }
    	}
    	return flag;
    }
    
    @Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		if ("accountentry".equals(e.getEntryProp().getName())) {
    		// After an account row is removed, the receive amounts, original amounts and rates of
    		// the remaining rows are reconciled against the header currency by handleDiiff.
    		AmountChangeUtil.handleDiiff(getModel(), "accountentry", "receiveamount", "orireceiveamount", "accexchangerate", "currency");
    	}
	}
}
