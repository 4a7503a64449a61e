/*
 * Shared helpers for the public reimbursement bill and the prepayment bill that keep payee,
 * contract, invoice, write-off and "not yet paid" amounts consistent. Form-side methods read and
 * write an IDataModel: they fill contract write-off and claim amounts from expense, invoice and
 * receiving-account rows, and they split a pool of money across contract rows in row order.
 * Entity-side methods work on loaded DynamicObjects. They recompute the project-approval and
 * contract balances from the bills that point at them, and they adjust those balances when a bill
 * is closed. Many methods write in init mode and then refresh the view themselves, and several
 * depend on amounts that an earlier call has already filled.
 */
package kd.fi.er.business.pub;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.field.writeoffmoney.PrePayContractWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.PublicContractWriteOffFields;
import kd.fi.er.common.sysparam.UnitShowTypeEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 事后报销单、预付单共用工具类
 *
 */
public class PublicBillUtil {

	/**
     * 付款人类型和单据中的付款人类型映射
     * BD_SUPPLIER: 供应商 BD_CUSTOMER: 客户 BOS_USER: 员工
     */
    public static final Map<String, String> PAYERTYPE ;
 
    /**
     * Used only by closebill, which logs each balance before changing it so the adjustment can be
     * traced.
     */
    private static Log logger = LogFactory.getLog(PublicBillUtil.class);
    
    static {
        // Maps the header payee type (billpayertype) to the payer type written on the first
        // receiving-account row in refreshAccountEntry. Supplier and customer map to themselves
        // and user maps to er_payeer. A type outside these three keys yields null. The map is
        // wrapped as unmodifiable so callers cannot change the shared static table.
        Map<String, String> temp = new HashMap<>();
        temp.put("bd_supplier", "bd_supplier");
        temp.put("bd_customer", "bd_customer");
        temp.put("bos_user", "er_payeer");
        PAYERTYPE = Collections.unmodifiableMap(temp);
    }
	
	 /**
     * 根据参数确定的公司获取供应商，优先查找该公司创建的同名供应商
     * @param model
     * @param makeoutcompname
     * @return
     */
    public static DynamicObject getSupplier(IDataModel model, String makeoutcompname) {
    	
    	// The applicant company must be set, because its id selects which company the system
    	// parameter applies to.
    	DynamicObject applierCompany = (DynamicObject) model.getValue("company");
    	Long companyId = (Long)applierCompany.getPkValue();
    	// "1" means the supplier is resolved in the cost company and "2" in the applicant company.
    	// Any other value leaves company null, and the method then returns null without querying.
    	String publicCurrentUnit = SystemParamterUtil.getPublicCurrentUnit(companyId);
    	
    	DynamicObject company = null;
    	if ("1".equals(publicCurrentUnit)) {
    		company = (DynamicObject) model.getValue("costcompany");
    	} else if ("2".equals(publicCurrentUnit)) {
    		company = applierCompany;
    	}
    	
        if (company == null) {
            return null;
        }
        // 1、查找该公司创建的同名供应商
        QFilter qFilter1 = new QFilter("createorg", "=", company.getPkValue());
        qFilter1.and(new QFilter("name", "=", makeoutcompname));
        qFilter1.and(new QFilter("enable", "=", "1"));
        qFilter1.and(new QFilter("status", "=", "C"));
        
        DynamicObject bd_supplier = QueryServiceHelper.queryOne("bd_supplier", "id,number,name", new QFilter[] {qFilter1});
        if (bd_supplier != null) {
            return bd_supplier;
        }
        // 2、查找该公司可使用的同名供应商
        QFilter qFilter2 = new QFilter("name", "=", makeoutcompname);
        qFilter2.and(new QFilter("enable", "=", "1"));
        qFilter2.and(BaseDataServiceHelper.getBaseDataFilter("bd_supplier", (Long) company.getPkValue()));
        qFilter2.and(new QFilter("status", "=", "C"));
        bd_supplier = QueryServiceHelper.queryOne("bd_supplier","id,number,name",  new QFilter[] {qFilter2});
        if (bd_supplier != null) {
            return bd_supplier;
        }
        return null;
    }
    
    /**
     * 判断单据体收款人对应供应商是否需要删除
     */
    public static void deleteBillpayerid(IDataModel model) {
        //收款人为收款供应商，则支持删除；否则不删除
        if(!StringUtils.equals("bd_supplier", model.getValue("billpayertype").toString())){
            return;
        }
        DynamicObject billpayerid = (DynamicObject) model.getValue("billpayerid");
        if(billpayerid == null ){
            return;
        }
        // The payee's localized name is compared as text with each invoice row's issuing-company
        // name, so two suppliers that share a name count as a match.
        String billpayeridName = billpayerid.getLocaleString("name").toString();
        DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
        //只要单据体不包含单头对应收款人相同的供应商，就需要删除
        for(int index = 0; index < invoiceentry.size(); index++ ){
            if(StringUtils.equals(billpayeridName, (String) model.getValue("makeoutcompname", index))){
                return;
            }
        }
        model.setValue("billpayerid",null); //删除
    }
    
    /***
     * 功能描述: 是否单头体现
     * @return
     */
    public static boolean isHeadUnit(IDataModel model) {
    	DynamicObject company = (DynamicObject) model.getValue("company");
        // A missing company falls back to id 0, so the parameter lookup still runs and decides the
        // display mode.
        UnitShowTypeEnum unitShowType = SystemParamterUtil.getUnitShowTypes(company == null ? Long.valueOf(0L) : (Long) company.getPkValue());
        if (UnitShowTypeEnum.HEAD == unitShowType) {
        	return true;
        }
        return false;
    }

	
	/***
	 * 功能描述: 单头体现模式处理
	 * @param rowIndex entryIndex
	 * @param view
     * @param newValue 
     * @param key 
	 */
	public static void setHeadUnit(int rowIndex, IFormView view, Object newValue, String key) {
		// Only the first entry row mirrors its value to the header counterpart from getProp; edits
		// on other rows leave the header unchanged.
		IDataModel model = view.getModel();
		// The write is done in init mode, and the view is refreshed explicitly because the field
		// is changed programmatically.
		model.beginInit();
		if (rowIndex == 0) {
			model.setValue(getProp(key), newValue);
			view.updateView(getProp(key));
		}
		model.endInit();
	}
	
	/***
     * 功能描述: 返回头体对应的uint
     * @param key
     * @return
     */
    public static String getProp(String key) {
    	// Maps header and entry contact-unit fields both ways, e.g. entrywlunit -> wlunit and
    	// wltype -> entrywltype. Any other key returns an empty string, so callers must pass one
    	// of the four known keys.
    	String prop = "";
        switch (key) {
        case "entrywlunit":
        	prop = "wlunit";
            break;
        case "entrywltype":
        	prop = "wltype";
            break;
        case "wltype":
        	prop = "entrywltype";
        	break;
        case "wlunit":
        	prop = "entrywlunit";
        	break;
        default:
            break;
        }
        return prop;
    }
    
    /**
     * Validates the business category in an import data map. It returns a localized error text
     * when the category number is unknown or disabled, and null when the row passes or has no
     * category. On success it also puts the category's expense-item numbers into datamap under
     * projectTypeExpItemNumbers for later checks.
     */
    public static String checkProjecttype(Map<String, Object> datamap) {
        JSONObject projecttype = (JSONObject) datamap.get("projecttype");// 业务分类
        if (projecttype != null) {
            String projectTypeNumber = projecttype.getString("number");
            // 判断存不存在编码为projectTypeNumber的业务分类。
            DynamicObject projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype",
                    "id,entryentity.expenseitem,enable", new QFilter[] {new QFilter("number", "=", projectTypeNumber)});
            if (projectTypeDy == null) {
                return ResManager.loadKDString(String.format("编码为%s的业务分类不存在。", projectTypeNumber), "ErPubBillInitImportBaseHandle_16",
                        "fi-er-opplugin", new Object[0]);
            }
            // The enable flag is compared as the string "0", so only an explicitly disabled
            // category is rejected.
            if ("0".equals(projectTypeDy.get("enable"))) {
                return ResManager.loadKDString(String.format("编码为%s的业务分类不可用。", projectTypeNumber), "ErPubBillInitImportBaseHandle_23",
                        "fi-er-opplugin", new Object[0]);
            }
            DynamicObjectCollection entryentity = projectTypeDy.getDynamicObjectCollection("entryentity");// 费用类型
            if (!entryentity.isEmpty()) {
                List<String> entryExpItemNumbers = entryentity.stream().map(e -> e.getString("expenseitem.number"))
                        .collect(Collectors.toList());// 业务分类的费用类型编码
                if (!entryExpItemNumbers.isEmpty()) {
                    datamap.put("projectTypeExpItemNumbers", entryExpItemNumbers);
                }
            }
        }
        return null;
    }
    
    /**综合付款合同关联合信息
     * @param model
     */
    public static void writeOffContract(IDataModel model, PublicContractWriteOffFields fields) {
        // The value is unboxed directly, so the contract flag must be non-null here. On this bill
        // ispush is a text field compared with "true".
        Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");//1 框架合同
        String ispush = (String) model.getValue("ispush");//是否下推
        //框架合同且非下推时，根据费用明细汇总填充合同核销金额
        if (frameworkcontract && !"true".equals(ispush) && model.getEntryRowCount("contractentry") > 0) {
        	DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
        	// Sums the base-currency approved amounts of every expense row. With no rows the sum
        	// is zero.
        	BigDecimal expeapprovecurramount = expcoll.stream().map(e -> (BigDecimal) e.get("expeapprovecurramount"))
        			.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
        	DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");
        	// Converts the base total back to the contract currency using the header contract
        	// rate, quote type and that currency's amount precision. The contract currency must be
        	// set, because its precision is read directly.
        	BigDecimal expeapproveamount =  AmountUtils.getOriAmount(expeapprovecurramount, (BigDecimal) model
        			.getValue("contractexpchangerate"), contractexpcurrency.getInt("amtprecision"), 
        			(String)model.getValue("contractexpquotetype"));
        	model.beginInit();
            model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);//合同本次核销金额  
            model.setValue("contractwriteoff", expeapproveamount, 0);//合同核销金额
            
            //根据收款信息的收款金额汇总填充合同申请金额
            DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
            // Without receiving-account rows, only the write-off amounts are written and init mode
            // is closed before returning; the claim amounts keep their old values.
            if(accounts.size() <= 0 ){
            	model.endInit();
            	return;
            }
            // The claim amount of row 0 is the total received in base currency, converted to
            // contract currency the same way as the write-off.
            BigDecimal currReceiveAmt = BigDecimal.ZERO;
            for(DynamicObject account : accounts){
            	currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
            }
            BigDecimal receiveAmt = AmountUtils.getOriAmount(currReceiveAmt, (BigDecimal) model
            		.getValue("contractexpchangerate"), contractexpcurrency.getInt("amtprecision"), 
            		(String)model.getValue("contractexpquotetype"));
            model.setValue("contractreimamount", receiveAmt, 0);//合同申请金额
            model.setValue("contractcurrreimamhttount", currReceiveAmt, 0);//合同本次申请金额
            model.endInit();
        } else {
			//先刷新合同的核销金额
	    	ContractUtil.refreshWriteOffAmount(model, fields);
			DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
			if (contracts.size() > 0) {
				calContractInvoiceAmount(model);
				calContractPayedAmount(model);
			}
        }
    }
    
    /**刷新合同的本次核销金额根据核销金额
     * @param model
     */
    public static void refreshContractCurrWriteAmount(IDataModel model, BigDecimal oriAmount, int rowIndex) {
    	// Converts an original-currency write-off on one contract row into base currency. A
    	// missing rate becomes zero and a missing quote type becomes "0". A row without a contract
    	// currency is left untouched.
    	BigDecimal changeRate = model.getValue("contractexpchangerate", rowIndex) == null ? BigDecimal.ZERO : 
        	(BigDecimal) model.getValue("contractexpchangerate", rowIndex);
        String quoteType = ObjectUtils.defaultIfNull((String) model.getValue("contractexpquotetype", rowIndex), "0");
        DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", rowIndex);
        if (null == expCurrency) return;
        int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(oriAmount, changeRate, precision, quoteType);
        model.setValue("contractcurrwriteoff", currencyAmount, rowIndex);//合同本次核销金额
    }
    
    /**根据当前单据的开票金额刷新合同的已关联发票金额
     * @param model
     */
	public static void calContractInvoiceAmount(IDataModel model) {
    	// Rebuilds the linked invoice amount of every contract row. All rows are zeroed first, so
    	// rows that receive no share end at zero instead of keeping stale amounts.
    	DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
    	if (contracts.size() <= 0) return;
    	//1. 先清空当前分录的关联发票金额
    	for (int index = 0; index < contracts.size(); index++) {
    		model.setValue("entryinvoiceamount", BigDecimal.ZERO, index);
    	}
    	//2. 再根据发票分录的开票金额开始汇总到合同上
    	DynamicObject currency = (DynamicObject) model.getValue("currency");//组织本位币
		int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(currency));
    	DynamicObjectCollection invoices = model.getEntryEntity("invoiceentry");
    	BigDecimal invoiceCurrAmount = BigDecimal.ZERO;
    	// Each invoice total is converted from its own currency to the organisation base currency.
    	// When getChangeRate returns an empty map the rate defaults to 1 and the quote type to
    	// "0", so the amount is added as it is.
    	for (int index = 0; index < invoices.size(); index++) {
    		DynamicObject invoice = invoices.get(index);
    		DynamicObject entryCurr = invoice.getDynamicObject("invoicecurrency");
    		BigDecimal entryAmount = invoice.getBigDecimal("totalamount");
    		Map<String, Object> changeMap = getChangeRate(model, entryCurr);
    		String quoteType = ObjectUtils
        			.defaultIfNull((String) changeMap.get("quoteType"), "0");
        	BigDecimal exchangeRate = ObjectUtils
        			.defaultIfNull((BigDecimal) changeMap.get("exchangeRate"), BigDecimal.ONE);
        	BigDecimal entryCurrAmount = AmountUtils.getCurrencyAmount(entryAmount, exchangeRate, precision, quoteType);
        	invoiceCurrAmount = invoiceCurrAmount.add(entryCurrAmount);
    	}
    	// A zero or negative invoice total leaves every row at zero.
    	if (invoiceCurrAmount.compareTo(BigDecimal.ZERO) <= 0) return;
    	// Allocates the invoice total to the rows in order, each row capped by its current
    	// write-off. Example: invoices 150 and rows with write-offs 100 and 80 give row 0 = 100
    	// and row 1 = 50, then the loop stops. A row whose write-off equals the remaining amount
    	// takes all of it, and the next row then gets 0.
    	for (int index = 0; index < contracts.size(); index++) {
    		DynamicObject contract = contracts.get(index);
    		BigDecimal currWriteAmount = contract.getBigDecimal("contractcurrwriteoff");
    		if (currWriteAmount.compareTo(invoiceCurrAmount) > 0) {
    			model.setValue("entryinvoiceamount", invoiceCurrAmount, index);
    			//可用金额已不够分配了，直接退出
    			break;
    		} else {
    			model.setValue("entryinvoiceamount", currWriteAmount, index);
    			invoiceCurrAmount = invoiceCurrAmount.subtract(currWriteAmount);
    		}
    	}
    }
    
    /**
     * Returns an empty map when the source currency, base currency or applicant company is
     * missing, and callers then fall back to their defaults. Otherwise the rate and quote type
     * come from the system-parameter exchange-rate lookup. The cost company is passed along even
     * when it is null.
     */
    private static Map<String, Object> getChangeRate(IDataModel model, DynamicObject oriCurrency) {
    	DynamicObject currency = (DynamicObject) model.getValue("currency");//组织本位币
    	DynamicObject company = (DynamicObject) model.getValue("company");//申请人公司
    	DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");//费用归属公司
    	if (oriCurrency == null || currency == null || company == null) {
    		return new HashMap<>(2);
    	}
    	Long srcCurrencyId = (Long) oriCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();
    	return CommonServiceHelper.getExchangeRateFromSysParams(ErCommonUtils.getPk(company), 
    			costCompany, srcCurrencyId, targetCurrencyId, model);
    }
    
	/**综合预付款合同关联合信息
	 * @param model
	 */
	public static void handlePrePayContract(IDataModel model, IFormView view) {
		// Collects only the write-off rows that come from prepayment bills. Walking the rows
		// backwards changes only the order of the collected list, not the totals.
		DynamicObjectCollection entity = model.getEntryEntity("writeoffmoney");
		DynamicObjectCollection pres = new DynamicObjectCollection();
		for (int index = entity.size() - 1; index >= 0; index--) {
			DynamicObject pre = entity.get(index);
			if (pre.getString("srcbilltype").equals("er_prepaybill")) {
				pres.add(pre);
			}
		}
		// Ids that are null or not positive are dropped, so rows without a valid source bill or
		// source entry do not trigger a load.
		Set<Long> preIds = pres.stream().map(p -> p.getLong("sourcebillid"))
				.filter(v -> v != null && v > 0).collect(Collectors.toSet());
		Set<Long> preEntryIds = pres.stream().map(p -> p.getLong("srcofsrcentryid"))
				.filter(v -> v != null && v > 0).collect(Collectors.toSet());

		DynamicObjectCollection preEntries = new DynamicObjectCollection();
		// Loads each source prepayment bill in full, one call per bill id, and keeps only the
		// expense entries referenced by the write-off rows.
		for (Long billId : preIds) {
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "er_prepaybill");
			DynamicObjectCollection entries = bill.getDynamicObjectCollection("expenseentryentity");
			for (DynamicObject entry : entries) {
				if (preEntryIds.contains(entry.getPkValue())) {
					preEntries.add(entry);
				}
			}
		}
		DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
		// For each contract row, adds the base approved amounts of the selected prepayment entries
		// whose wbsrcentryid equals the row's contractsrcentryid. Rows with no match get zero.
		// contractsrcentryid must be set on every row because it is unboxed.
		for (int index = 0; index < contracts.size(); index++) {
			Long srcEntryId = (Long) model.getValue("contractsrcentryid", index);
			BigDecimal currPreAmount = BigDecimal.ZERO;
			for (DynamicObject preEntry : preEntries) {
				Long preSrcEntryId = preEntry.getLong("wbsrcentryid");
				if (srcEntryId.longValue() == preSrcEntryId.longValue()) {
					BigDecimal currAmount = preEntry.getBigDecimal("expeapprovecurramount");
					currPreAmount = currPreAmount.add(currAmount);
				}
			}
			model.setValue("entrycurrprepayedamount", currPreAmount, index);
		}
		//根据核销明细重新分摊合同的申请金额
		calContractPayedAmount(model);
	}
    
    /**根据收款信息的收款金额按合同未付款金额依次分摊到合同上
     * @param model
     */
    private static void calContractPayedAmount(IDataModel model) {
		// Both the base (receiveamount) and original (orireceiveamount) received totals are
		// summed, and parameter er010 of the applicant company decides which of them is split.
		DynamicObjectCollection accounts = model.getEntryEntity("accountentry");
		BigDecimal currReceiveAmt = BigDecimal.ZERO;
		BigDecimal receiveAmt = BigDecimal.ZERO;
        for(DynamicObject account : accounts){
        	currReceiveAmt = currReceiveAmt.add(account.getBigDecimal("receiveamount"));
        	receiveAmt = receiveAmt.add(account.getBigDecimal("orireceiveamount"));
        }
        String writeofftype = (String) ErCommonUtils.getEMParameter(
				ErCommonUtils.getPk(model.getValue("company")), "er010");
        DynamicObjectCollection contracts = model.getEntryEntity("contractentry");
        // In original-currency mode the original received total is split over
        // oricontractnotpayamount and the base claim is derived. Otherwise the base total is split
        // over contractnotpayamount and the original claim is derived. Rows whose not-paid amount
        // is zero or less are skipped and keep their earlier claim values.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeofftype)) {
        	for (int index = 0; index < contracts.size(); index++) {
        		DynamicObject contract = contracts.get(index);
        		BigDecimal oricanReceive = contract.getBigDecimal("oricontractnotpayamount");
        		if (oricanReceive.compareTo(BigDecimal.ZERO) <= 0) continue;
        		BigDecimal oripayedAmount = BigDecimal.ZERO;
        		// Each row takes the smaller of its not-paid amount and what is left. Example:
        		// received 300 and rows that can take 200 and 250 give 200 and 100; any later row
        		// takes 0 once nothing is left.
        		if (oricanReceive.compareTo(receiveAmt) >= 0) {
        			oripayedAmount = receiveAmt;
        		} else {
        			oripayedAmount = oricanReceive;
        		}
        		receiveAmt = receiveAmt.subtract(oripayedAmount);//可用金额减去使用金额
        		model.setValue("contractreimamount", oripayedAmount, index);//合同申请金额
        		BigDecimal changeRate = model.getValue("contractexpchangerate", index) == null ? BigDecimal.ZERO : 
                	(BigDecimal) model.getValue("contractexpchangerate", index);
                String quoteType = ObjectUtils.defaultIfNull((String) 
                		model.getValue("contractexpquotetype", index), "0");
                DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", index);
                if (null == expCurrency) return;
                int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
        		model.setValue("contractcurrreimamhttount", AmountUtils.getCurrencyAmount(oripayedAmount, 
        				changeRate, precision, quoteType), index);
        	}
		} else {
	        for (int index = 0; index < contracts.size(); index++) {
	        	DynamicObject contract = contracts.get(index);
	        	BigDecimal canReceive = contract.getBigDecimal("contractnotpayamount");
	        	if (canReceive.compareTo(BigDecimal.ZERO) <= 0) continue;
	    		BigDecimal payedAmount = BigDecimal.ZERO;
	    		if (canReceive.compareTo(currReceiveAmt) >= 0) {
	    			payedAmount = currReceiveAmt;
	    		} else {
	    			payedAmount = canReceive;
	    		}
	    		currReceiveAmt = currReceiveAmt.subtract(payedAmount);//可用金额减去使用金额
	    		model.setValue("contractcurrreimamhttount", payedAmount, index);//合同本次申请金额
	    		BigDecimal changeRate = model.getValue("contractexpchangerate", index) == null ? BigDecimal.ZERO : 
	            	(BigDecimal) model.getValue("contractexpchangerate", index);
	            String quoteType = ObjectUtils.defaultIfNull((String) 
	            		model.getValue("contractexpquotetype", index), "0");
	            DynamicObject expCurrency = (DynamicObject) model.getValue("contractexpcurrency", index);
	            if (null == expCurrency) return;
	            int precision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(expCurrency));
	    		model.setValue("contractreimamount", 
	    				AmountUtils.getOriAmount(payedAmount, changeRate, precision, quoteType), index);//合同申请金额
	    	}
		}
    }
    
    /**
     * Three-way comparison with a tolerance: differences up to and including tail count as equal.
     * Example with tail 0.05: 100.04 vs 100 gives 0, 100.10 vs 100 gives 1, and 99.90 vs 100 gives
     * -1.
     */
    public static int compareWithTail(BigDecimal amountA, BigDecimal amountB, BigDecimal tail) {
    	BigDecimal diff = amountA.subtract(amountB);
    	if (diff.compareTo(BigDecimal.ZERO) >= 0) {
    		if (diff.compareTo(tail) > 0) {
    			// amountA - amountB > tail, return 1
    			return 1;
    		} else {
    			return 0;
    		}
    	} else {
    		//amountB - amountA
    		diff = amountB.subtract(amountA);
    		if (diff.compareTo(tail) > 0) {
    			//amountB - amountA > tail, return -1
    			return -1;
    		} else {
    			return 0;
    		}
    	}
    }
	
	/**
	 * @desc:计算未支付的金额
	 **/
	public static void calNonpayAmount(IDataModel model) {
		// Fills the not-paid amounts on the open form. Which rule applies to the expense rows
		// depends only on the source type of the first expense row.
		DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
		DynamicObjectCollection writeoffcoll = model.getEntryEntity("writeoffmoney");
		DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
		//	1.计算费用明细分录上的未支付金额
		if(expcoll!=null && expcoll.size()>0) {
			DynamicObject expense = expcoll.get(0);
			Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");
			// When the first row comes from a project approval with a non-zero source id, the rows
			// are grouped by project number and the project write-offs are deducted per group, as
			// in the private overload below.
			if(expense.getLong("wbsrcbillid")!=0L && ("project".equals(expense.getString("wbsrcbilltype")) || "er_applyprojectbill".equals(expense.getString("wbsrcbilltype")))){//事前立项报销单
				calNonpayAmount(expcoll, writeoffcoll,"wbsrcbillno","expnonpayamount", "loanprojectno", "wbcuramount", "curraccloanamount");
			}else if(frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype")) || "contract".equals(expense.getString("wbsrcbilltype")))){//框架合同报销
				//1.1将未支付金额赋值给明细
				expense.set("expnonpayamount", (BigDecimal) model.getValue("payamount"));
				//1.2将其他明细行的未支付金额设置为0
				if(expcoll.size()>1) {
					for(int i=1;i<expcoll.size();i++) {
						expcoll.get(i).set("expnonpayamount", 0);
					}
				}
			}
		}
		//2.计算合同未支付金额
		if ("1".equals(model.getValue("relationcontract"))){
			calNonpayAmount(contractentryList, writeoffcoll,"contractcode","contractnonpayamount", "loancontractno", "contractcurrwriteoff", "curraccloanamount");
			calNonpayAmount(contractentryList, writeoffcoll,"contractcode","oricontractnonpayamount", "loancontractno", "contractwriteoff", "accloanamount");
		}

    }
	
	/**
	 * @desc:刷新核销信息
	 **/
	public static void refreshWriteOffInfo(IDataModel model) {
		// Only project-type reimbursements are handled. Write-off rows flagged sourcesign are
		// skipped, and the others get a project number when their source bill is linked to that
		// project.
		String detailtype = (String) model.getValue("detailtype");//报销类型
		ErStdConfig.getApplyprojectbillRelated();
        if ("biztype_project".equals(detailtype)) {
        	DynamicObjectCollection expColl = model.getEntryEntity("expenseentryentity");
        	if(expColl!=null && expColl.size()>0) {
        		DynamicObjectCollection writeoffColl = model.getEntryEntity("writeoffmoney");
        		Set<String> projectNoList = expColl.stream().map(exp -> exp.getString("wbsrcbillno")).collect(Collectors.toSet());
        		if(projectNoList!=null&&projectNoList.size()>0 && writeoffColl!=null && writeoffColl.size()>0) {
        			// Runs one exists query per project number and per write-off row. If a row
        			// matches several projects, the last project checked wins, and the order of
        			// that set is not defined.
        			for (String projectNo : projectNoList) {
        				for (int i=0;i<writeoffColl.size();i++) {
        					String entityName = writeoffColl.get(i).getString("srcbilltype");
        					Boolean sourcesign = writeoffColl.get(i).getBoolean("sourcesign");
        					if(!sourcesign){
	        					QFilter selectedEntryQfilter = new QFilter("billno", "=", writeoffColl.get(i).getString("loanbillnov1"));// 单据号
        						// Loan bills are matched on the expense row's project number and
        						// prepayment bills on a project-approval source. Any other source
        						// type is matched on bill number alone.
        						if("er_dailyloanbill".equals(entityName)) {
    	        					selectedEntryQfilter.and("expenseentryentity.applyprojectno", "=", projectNo);
    	        				}else if ("er_prepaybill".equals(entityName)) {
    	        					selectedEntryQfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill").
        						and("expenseentryentity.wbsrcbillno","=", projectNo);
    	        				}
	        					if(QueryServiceHelper.exists(entityName, new QFilter[]{selectedEntryQfilter})) {
	        						model.setValue("loanprojectno", projectNo, i);
	        					}
        					}
        				}
					}
        		}
        	}
		}
	}
	
	/**
	 * @desc:判断是否选择立项
	 **/
	public static boolean checkProjectNo(IFormView view) {
        // A null view skips the check and returns true. Otherwise at least one expense row must
        // carry a project number, or a tip is shown and false is returned.
        if (view != null) {
        	DynamicObjectCollection dynamicObjectCollection = view.getModel().getEntryEntity("expenseentryentity");
			if(dynamicObjectCollection == null || dynamicObjectCollection.size()==0) {
				view.showTipNotification(ResManager.loadKDString("请先在费用明细选择立项。", "PublicReimBillEdit_3", "fi-er-formplugin"));
				return false;
			}
			for(DynamicObject dynamicObject : dynamicObjectCollection)  {
				if(!StringUtils.isEmpty(dynamicObject.getString("entryprojectno"))) {
					return true;
				}
			}
			view.showTipNotification(ResManager.loadKDString("请先在费用明细选择立项。", "PublicReimBillEdit_3", "fi-er-formplugin"));
			return false;
        }
        return true;
	}

	/**
	 *
	 * @desc	赋值合同编号和合同名称
	 */
	public static void setExpContactInfo(IDataModel model, IFormView view){
		// The push flag is text compared with "true" on the reimbursement bill but a Boolean on
		// the prepayment bill. For any other entity it stays false.
		boolean ispush = false;
		if(ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())){//事后报销单
			if("true".equals(model.getValue("ispush"))){
				ispush = true;
			}
		}else if(ErEntityTypeUtils.isPrePayBill(view.getEntityId())){//预付单
			ispush = (Boolean) model.getValue("ispush");
		}
		// When a contract is linked and the bill was not pushed, the contract number and name of
		// contract row 0 are copied onto every expense row.
		if("1".equals(model.getValue("relationcontract")) && !ispush){
			// 合同分录为空时不处理
			if(model.getEntryEntity("contractentry").size()==0)
				return;
			String contractcode = (String) model.getValue("contractcode",0);
			String contractname = (String) model.getValue("contractname",0);
			DynamicObjectCollection expsCol = model.getEntryEntity("expenseentryentity");
			if(expsCol!=null && expsCol.size()>0) {
				for(int i=0;i<expsCol.size();i++) {
					model.setValue("entrycontractno",contractcode,i);
					model.setValue("entrycontractname",contractname,i);
				}
			}
		}
	}

	/**
	 * @desc:计算预付单合同关联金额
	 **/
	public static void calPreContractMoney(IDataModel model, PrePayContractWriteOffFields fields) {
		// Prepayment counterpart of writeOffContract; here ispush is a Boolean and both flags are
		// unboxed directly.
		Boolean frameworkcontract = (Boolean) model.getValue("frameworkcontract");//1 框架合同
		Boolean ispush = (Boolean) model.getValue("ispush");//是否下推
		//获取当前组织的财务参数的付款核销口径
		String writeOffType = (String) ErCommonUtils
				.getEMParameter(ErCommonUtils.getPk(model.getValue("company")), "er010");
		//若关联了框架合同，则根据费用明细汇总填充合同核销金额
		if(frameworkcontract && !ispush && model.getEntryRowCount("contractentry") > 0){
			DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
			DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency");
			// Without a contract currency the conversion precision falls back to 4 decimal places.
			int amtprecision = 4; //若币别为空默认
			if (contractexpcurrency != null) {
				amtprecision = contractexpcurrency.getInt("amtprecision");
			}
			// When er010 is "1", only expense rows in the contract currency count, and their
			// original approved amounts are summed and then converted to base. Rows in other
			// currencies, or any row when the contract currency is missing, are left out.
			if("1".equals(writeOffType)){//按单据币别核销
				BigDecimal expeapproveamount = BigDecimal.ZERO;
				if (expcoll != null && expcoll.size() > 0) {
					for(DynamicObject exp : expcoll) {
						if (null != exp && null != exp.getDynamicObject("entrycurrency") && null != contractexpcurrency
								&& exp.getDynamicObject("entrycurrency").getPkValue().equals(contractexpcurrency.getPkValue())) {
							expeapproveamount = expeapproveamount.add(exp.getBigDecimal("expeapproveamount"));
						}
					}
				}
				//本次核销金额
				BigDecimal expeapprovecurramount =  AmountUtils.getCurrencyAmount(expeapproveamount, (BigDecimal) model
						.getValue("contractexpchangerate"), amtprecision, (String)model.getValue("contractexpquotetype"));
				model.setValue("contractwriteoff", expeapproveamount, 0);//合同核销金额
				model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);//合同本次核销金额

			}else {//按本位币核销
				// In the other mode every row's base approved amount is summed and converted back
				// to contract currency, so rows in foreign currencies also count.
				BigDecimal expeapprovecurramount = expcoll.stream()
						.map(e -> (BigDecimal) e.get("expeapprovecurramount"))
						.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
				//核销金额
				BigDecimal expeapproveamount =  AmountUtils.getOriAmount(expeapprovecurramount, (BigDecimal) model
						.getValue("contractexpchangerate"), amtprecision, (String)model.getValue("contractexpquotetype"));
				model.setValue("contractcurrwriteoff", expeapprovecurramount, 0);//合同本次核销金额
				model.setValue("contractwriteoff", expeapproveamount, 0);//合同核销金额
			}
		}else {
			//先刷新合同的核销金额
			ContractUtil.refreshWriteOffAmount(model, fields,writeOffType);
		}
	}
	
	
	/**
	 * @desc:刷新核销信息
	 **/
	public static void refreshWriteEntry(IDataModel model, IFormView view) {
		ErStdConfig.getApplyprojectbillRelated();
        // Works only on a project-type public reimbursement that already has write-off rows.
        if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {//事前立项报销单
        	String detailtype = (String) model.getValue("detailtype");//报销类型
        	if("biztype_project".equals(detailtype) && model.getEntryRowCount("writeoffmoney")>0) {
        		DynamicObjectCollection expcoll = model.getEntryEntity("expenseentryentity");
        		DynamicObjectCollection writeoffmoneycoll = model.getEntryEntity("writeoffmoney");
        		if(expcoll!=null && expcoll.size()>0) {
        			//如果费用明细中的立项号不包含核销明细的立项号，将核销明细上的此行数据删除
        			List<Integer> deleteRows = Lists.newArrayList();
					// Expense rows without a project number add an empty string to the set, so the
					// set is never empty when expense rows exist.
					Set<String> itemset = expcoll.stream().map(v -> !StringUtils.isEmpty(v.getString("entryprojectno"))
            		 ? v.getString("entryprojectno") : "").collect(Collectors.toSet());
    				if (null != itemset && !itemset.isEmpty()) {
    					for(int i=0; i<writeoffmoneycoll.size(); i++) {
    						// Any write-off row whose project number is not among the expense
    						// rows' project numbers is marked and then deleted in one call.
    						if(!itemset.contains(writeoffmoneycoll.get(i).get("loanprojectno"))) {
    							deleteRows.add(i);
    						}
    					}
    				}
        			if(!deleteRows.isEmpty() && writeoffmoneycoll != null && writeoffmoneycoll.size()>0) {
        				model.deleteEntryRows("writeoffmoney", deleteRows.stream().mapToInt(i ->i).toArray());
        			}
        		}else {
        			// With no expense rows left, every write-off row is removed.
        			model.deleteEntryData("writeoffmoney");
        		}
        		
        	}
		}
	}
    
    /**
     * Batch job that recomputes the balances of project-approval bills in statuses A, B, C, D, E
     * and I. It loads all of them at once, updates each in memory and saves them in one call. It
     * returns true whether or not any bill was found.
     */
    public static boolean upgradeApplyProjectData() {
    	//1. 查找立项的未关闭单据
    	QFilter[] qFilters = new QFilter[] { new QFilter("billstatus", "in", Lists.newArrayList(
                'A', 'B', 'C', 'D', 'E', 'I'))
        };
    	//2. 遍历计算单据上替换汇总相关字段
    	DynamicObject[] bills = BusinessDataServiceHelper.load("er_applyprojectbill", 
				"id,billno,billstatus,expenseentryentity.id,notpayamount,nonpayamount,payamount,acapproveamount," + 
    			"availableamount,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount," + 
				"contractamount,costimateamount,approveamount", qFilters);
		if (bills != null && bills.length > 0) {
			for (DynamicObject bill : bills) {
				upgradeApplyProjectData(bill);
		    }
			SaveServiceHelper.save(bills);
		}
		return true;
    }
    
    public static void refreshAccountEntry(IDataModel model) {
    	// Nothing happens without a payee. Otherwise row 0 of the receiving-account entry is
    	// refilled from the payee's default account.
    	DynamicObject billpayer = (DynamicObject) model.getValue("billpayerid");
        if (billpayer != null) {
            // 收款人无银行账号，需清空
  	       List<DynamicObject> defaultAccts = PayeeServiceHelper.getOtherDefaultAccountByPayerID((Long) billpayer.getPkValue(), 
  	    		 model.getDataEntity().getPkValue(), false);
  	       // The payer id and mapped payer type of row 0 are set in init mode before the account
  	       // is filled. An unmapped payee type writes null.
  	       model.beginInit();
  	       model.setValue("payer", billpayer.getPkValue(),0);
  	       model.setValue("payertype", PAYERTYPE.get((String) model.getValue("billpayertype")), 0);
  	       model.endInit();
           // Only the first default account returned is used. With none, the payer and bank fields
           // of row 0 are cleared outside init mode.
           if (defaultAccts.size() > 0) {
        	   //更新默认银行账号
        	   CoreBaseBillServiceHelper.fillAccountEntry(model, 0, defaultAccts.get(0));
           }
           else {
        	   //清空银行账号
        	   model.setValue("payer", null,0);
        	   model.setValue("payername", null,0);
        	   model.setValue("payeraccount", null,0);
        	   model.setValue("payeraccountname", null,0);
        	   model.setValue("payerbank", null,0);
           }
        }
    }
    
    /**
     * Returns a two-element array: index 0 holds amounts of bills in status G or I, and index 1
     * holds amounts of bills in the other loaded statuses (B, C, E, F). Only entries whose source
     * id is this project-approval bill count.
     */
    private static BigDecimal[] getApplyProjectBillAmount(DynamicObject bill, String entityName) {
    	BigDecimal[] nonAndNotPayAmountArr = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
    	if ("er_prepaybill".equals(entityName)) {
    		//汇总预付单分录的本次申请金额，状态G、I的计入已付款，其他计入未支付
    		QFilter[] qFilters = new QFilter[] { 
	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
                new QFilter("expenseentryentity.wbsrcbillid", "=", bill.getPkValue())
		    };
			DynamicObject[] prebillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
					+ "expenseentryentity.id,expenseentryentity.wbsrcbillid," 
	                + "expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount", qFilters);
			if (prebillList != null && prebillList.length > 0) {
				for (DynamicObject prebill : prebillList) {
					String billstatus = prebill.getString("billstatus");
					DynamicObjectCollection exps = prebill.getDynamicObjectCollection("expenseentryentity");
					// Prepayment bills contribute the base approved amounts of their entries that
					// point at this project.
					if(!"G".equals(billstatus) && !"I".equals(billstatus)) {
						nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream()
								//只汇总来源为当前立项单的分录
								.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
								.map(n -> n.getBigDecimal("expeapprovecurramount"))
								.reduce(BigDecimal.ZERO, BigDecimal::add));
					}else {
						nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(exps.stream()
								.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
								.map(n -> n.getBigDecimal("expeapprovecurramount"))
								.reduce(BigDecimal.ZERO, BigDecimal::add));
					}
				}
			}
    	}else if ("er_publicreimbursebill".equals(entityName)) {
    		//费用分录和核销页签(核销页签，判断是否是事前立项关联的核销)
    		QFilter[] qFilters = new QFilter[] { 
    	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
    	                new QFilter("expenseentryentity.wbsrcbillid", "=", bill.getPkValue())
    			    };
    		DynamicObject[] publicbillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
					+ "expenseentryentity.id,expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,"
    				+ "expenseentryentity.wbcuramount,expenseentryentity.wbsrcbillid," 
	                + "writeoffmoney.id,writeoffmoney.loanprojectno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype," 
    				+ "writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1", qFilters);
    		// For reimbursements, the project-sourced wbcuramount of each bill is reduced by the
    		// write-offs that belong to the project. Example: rows 1000 and write-offs 300 add 700
    		// to the index chosen by the bill's status.
    		if (publicbillList != null && publicbillList.length > 0) {
    			for (DynamicObject publicbill : publicbillList) {
    				String billstatus = publicbill.getString("billstatus");
    				BigDecimal totalApprovecurrAmount = BigDecimal.ZERO;
    				BigDecimal totalLoanAmount = BigDecimal.ZERO;//关联当前立项单的核销金额
					DynamicObjectCollection exps = publicbill.getDynamicObjectCollection("expenseentryentity");
					DynamicObjectCollection writeoffcoll = publicbill.getDynamicObjectCollection("writeoffmoney");
					if (exps != null && exps.size() > 0) {
						totalApprovecurrAmount = exps.stream()
								//只汇总来源为当前立项单的分录
								.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
								.map(n -> n.getBigDecimal("wbcuramount")).reduce(BigDecimal.ZERO, BigDecimal::add);
					}
					if (writeoffcoll != null && writeoffcoll.size() > 0) {
						for(DynamicObject writeoff : writeoffcoll) {
							// A write-off row that has a project number counts only if it equals
							// this bill's number. A row without one counts when its source loan or
							// prepayment bill is linked to this project, which costs one exists
							// query per row.
							String loanprojectno = writeoff.getString("loanprojectno");
							if(!StringUtils.isEmpty(loanprojectno)) {
								if (loanprojectno.equals(bill.getString("billno"))) {
									totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
								}
								continue;
							}
							String entityType = writeoff.getString("srcbilltype");
		        			QFilter qfilter = new QFilter("billno", "=", writeoff.getString("loanbillnov1"));
		        			if("er_dailyloanbill".equals(entityType)) {
		        				qfilter.and("expenseentryentity.sourcebillid", "=", bill.getPkValue());
		        			}else if ("er_prepaybill".equals(entityType)) {
		        				qfilter.and("expenseentryentity.wbsrcbilltype", "=", "er_applyprojectbill").
		        				and("expenseentryentity.wbsrcbillid",  "=", bill.getPkValue());
		        			}
		        			if(QueryServiceHelper.exists(entityType, new QFilter[] {qfilter})) {
		        				totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
							}
		        		}
					}
					if (!"G".equals(billstatus) && !"I".equals(billstatus)) {
						nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(totalApprovecurrAmount.subtract(totalLoanAmount));
					}else {
						nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(totalApprovecurrAmount.subtract(totalLoanAmount));
					}
    			}
    		}
    	}else if ("er_dailyloanbill".equals(entityName)) {
    		//汇总借款单分录的本次申请金额，状态G、I的计入已付款，其他计入未支付
    		QFilter[] qFilters = new QFilter[] { 
	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F', 'G', 'I')),
                new QFilter("expenseentryentity.sourcebillid", "=", bill.getPkValue())
		    };
    		// Loan bills are matched through sourcebillid, unlike the other two bill types.
    		DynamicObject[] dailyloanbillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
					+ "expenseentryentity.id,expenseentryentity.sourcebillid," 
                + "expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount," 
                + "payamount", qFilters);
    		if (dailyloanbillList != null && dailyloanbillList.length > 0) {
    			for (DynamicObject dailyloanbill : dailyloanbillList) {
    				String billstatus = dailyloanbill.getString("billstatus");
    				DynamicObjectCollection exps = dailyloanbill.getDynamicObjectCollection("expenseentryentity");
    				if(!"G".equals(billstatus) && !"I".equals(billstatus)) {
    					nonAndNotPayAmountArr[1] = nonAndNotPayAmountArr[1].add(exps.stream()
    							//只汇总来源为当前立项单的分录
    							.filter(m -> m.getLong("sourcebillid") == (long) bill.getPkValue())
    							.map(n -> n.getBigDecimal("expeapprovecurramount"))
    							.reduce(BigDecimal.ZERO, BigDecimal::add));
    				}else {
    					nonAndNotPayAmountArr[0] = nonAndNotPayAmountArr[0].add(exps.stream()
        						.filter(m -> m.getLong("sourcebillid") == (long) bill.getPkValue())
        						.map(n -> n.getBigDecimal("expeapprovecurramount"))
        						.reduce(BigDecimal.ZERO, BigDecimal::add));
    				}
    			}
    		}
    	}
		return nonAndNotPayAmountArr;
    }
    
    /**对公报销单计算未支付金额
     * @param model
     */
	public static void calNonpayAmount(IDataModel model, IFormView view) {
		// Does nothing unless the form is a public reimbursement bill.
		if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()))
			calNonpayAmount(model);
	}
    
    /**
     * Recomputes the balances of one project-approval bill in memory and returns the same object.
     * The caller must save it.
     */
    public static DynamicObject upgradeApplyProjectData(DynamicObject bill) {
    	
    	BigDecimal applyAmount = bill.getBigDecimal("acapproveamount");//申请总金额
    	BigDecimal approveamount = bill.getBigDecimal("approveamount");//审批总金额
    	BigDecimal notPayAmount = BigDecimal.ZERO;//未付款金额
    	BigDecimal nonPayAmount = BigDecimal.ZERO;//未支付金额
    	BigDecimal payedAmount = BigDecimal.ZERO;//已付款
    	BigDecimal availableAmount = BigDecimal.ZERO;
    	BigDecimal costimateAmount = BigDecimal.ZERO;//成本预估金额
    	BigDecimal contractamount = bill.getBigDecimal("contractamount");
    	String billstatus = bill.getString("billstatus");
    	// In statuses A to D nothing has been drawn yet: not-paid and available are set to the
    	// approved total in status A and the applied total otherwise, and not-paid-out and paid
    	// are set to zero.
    	if(!"A".equals(billstatus) && !"B".equals(billstatus) && 
    			!"C".equals(billstatus) && !"D".equals(billstatus)) {
    		//1. 预付单
    		BigDecimal[] nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_prepaybill");
    		payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);//添加已付款
    		nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);//添加未支付
    		//2. 对公报销单
    		nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_publicreimbursebill");
    		payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);//添加已付款
    		nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);//添加未支付
    		//3. 借款单
    		nonAndNotPayAmountArr = getApplyProjectBillAmount(bill, "er_dailyloanbill");
    		payedAmount = payedAmount.add(nonAndNotPayAmountArr[0]);//添加已付款
    		nonPayAmount = nonPayAmount.add(nonAndNotPayAmountArr[1]);//添加未支付
    		//4. 计算成本预估
    		costimateAmount = costimateAmount.add(getCostimateAmount(bill));
    		//未付款立项金额=申请总金额-已付款-合同金额-成本预估
    		notPayAmount = applyAmount.subtract(payedAmount).subtract(contractamount).subtract(costimateAmount);
    		//可用立项金额=未付款立项金额 - 未支付
    		availableAmount = notPayAmount.subtract(nonPayAmount);
    		if("E".equals(billstatus)) {
    			bill.set("notpayamount", notPayAmount);
        		bill.set("nonpayamount", nonPayAmount);
        		bill.set("payamount", payedAmount);
        		bill.set("availableamount", availableAmount);
    		}else if("I".equals(billstatus)) {
    			bill.set("notpayamount", BigDecimal.ZERO);
        		bill.set("nonpayamount", BigDecimal.ZERO);
        		bill.set("payamount", payedAmount);
        		bill.set("availableamount", BigDecimal.ZERO);
    		}
    		bill.set("costimateamount", costimateAmount);
    	} else {
    		if("A".equals(billstatus)) {
        		bill.set("notpayamount", approveamount);
        		bill.set("availableamount", approveamount);
    		}else {
        		bill.set("notpayamount", applyAmount);
        		bill.set("availableamount", applyAmount);
    		}
    		bill.set("nonpayamount", BigDecimal.ZERO);
    		bill.set("payamount", BigDecimal.ZERO);
    	}
		return bill;
    }
    
    /**
	 * @desc:计算未支付的金额
	 **/
	public static void calNonpayAmount(DynamicObject bill) {
		// Entity-side counterpart of calNonpayAmount(IDataModel), used when no form model is
		// available.
		DynamicObjectCollection expenseList = bill.getDynamicObjectCollection("expenseentryentity");
		//	1.计算费用明细分录上的未支付金额
		if(ErEntityTypeUtils.isPrePayBill(bill.getDataEntityType().getName())) {//预付款单
			if(expenseList!=null && expenseList.size()>0) {
				for(DynamicObject expenseEntry : expenseList) {
					BigDecimal expeapprovecurramount = expenseEntry.getBigDecimal("expeapprovecurramount");//本次申请金额
					// On prepayment bills each expense row's not-paid amount is its full base
					// approved amount. Rows whose type lacks the field are skipped.
					if(expenseEntry.containsProperty("expnonpayamount")) {
						//	1.1将未支付金额赋值为本次申请
						expenseEntry.set("expnonpayamount", expeapprovecurramount);
					}
				}
			}
		}else if(ErEntityTypeUtils.isPublicReimburseBill(bill.getDataEntityType().getName())) {//事后报销单
			DynamicObjectCollection writeoffcoll = bill.getDynamicObjectCollection("writeoffmoney");
			DynamicObjectCollection contractentryList = bill.getDynamicObjectCollection("contractentry");
			if(expenseList!=null && expenseList.size()>0) {
				DynamicObject expense = expenseList.get(0);
				Boolean frameworkcontract = bill.getBoolean("frameworkcontract");
				if(expense.getLong("wbsrcbillid")!=0L && ("project".equals(expense.getString("wbsrcbilltype")) || "er_applyprojectbill".equals(expense.getString("wbsrcbilltype")))){//事前立项报销单
					calNonpayAmount(expenseList, writeoffcoll,"wbsrcbillno","expnonpayamount", "loanprojectno", "wbcuramount", "curraccloanamount");
				}else if(frameworkcontract && ("er_contractbill".equals(expense.getString("wbsrcbilltype")) || "contract".equals(expense.getString("wbsrcbilltype")))){//框架合同报销
					//1.1将未支付金额赋值给明细
					expense.set("expnonpayamount", bill.getBigDecimal("payamount"));
					//1.2将其他明细行的未支付金额设置为0
					if(expenseList.size()>1) {
						for(int i=1;i<expenseList.size();i++) {
							expenseList.get(i).set("expnonpayamount", 0);
						}
					}
				}
			}
			//2.计算合同未支付金额
			if ("1".equals(bill.getString("relationcontract"))){
				calNonpayAmount(contractentryList, writeoffcoll,"contractcode","contractnonpayamount", "loancontractno", "contractcurrwriteoff", "curraccloanamount");
				calNonpayAmount(contractentryList, writeoffcoll,"contractcode","oricontractnonpayamount", "loancontractno", "contractwriteoff", "accloanamount");
			}
		} 
    }
    
    /** 本次申请金额（本位币）变化引起申请金额（原币）的变化
     * @param model
     */
    public static void contractcurAmountChange(IDataModel model, IFormView view, Object propValue, Object oldValue, int rowIndex) {
    	// Runs in init mode so that rewriting the amount does not start the same change handling
    	// again; both fields are refreshed on the view at the end.
    	model.beginInit();
    	BigDecimal contractnotpayamount = (BigDecimal)model.getValue("contractnotpayamount",rowIndex);
    	BigDecimal contractcurrreimamhttount = (BigDecimal) propValue;//合同本次申请金额（本位币）
    	// A new base claim above the row's not-paid amount is rejected and replaced by the old
    	// value.
    	if(contractcurrreimamhttount.compareTo(contractnotpayamount) > 0) {
    		contractcurrreimamhttount = (BigDecimal) oldValue;
    	}
    	model.setValue("contractcurrreimamhttount", contractcurrreimamhttount, rowIndex);

    	String cnquotetype = (String) model.getValue("contractexpquotetype", rowIndex);//换算方式
    	BigDecimal cnexchangerate = (BigDecimal) model.getValue("contractexpchangerate", rowIndex);//汇率
    	// Precision is always taken from the currency of contract row 0, while the rate and quote
    	// type come from the edited row.
    	DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency", 0);//合同币别
    	int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
    	// Quote type "0" divides by the rate and any other type multiplies. Example: base 1000,
    	// rate 7, quote "0" and precision 2 give 142.86.
    	BigDecimal contractreimamount = StringUtils.equals("0", cnquotetype) ? contractcurrreimamhttount.divide(cnexchangerate, amountPrecision, RoundingMode.HALF_UP) : contractcurrreimamhttount.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP);
    	model.setValue("contractreimamount", contractreimamount, rowIndex);
    	model.setValue("contractcurrreimamhttount", contractcurrreimamhttount,rowIndex);
		model.endInit();
		view.updateView("contractreimamount",rowIndex);
		view.updateView("contractcurrreimamhttount",rowIndex);
    }
    
    /**申请金额（原币）变化引起本次申请金额（本位币）的变化
     * @param model
     */
    public static void contractreimAmountChange(IDataModel model, IFormView view, Object newpropValue, Object oldValue, int rowIndex) {
    	// Inverse of contractcurAmountChange: the original claim drives the base claim.
    	model.beginInit();
    	BigDecimal contractnotpayamount = (BigDecimal)model.getValue("contractnotpayamount",rowIndex);
    	BigDecimal contractreimamount = (BigDecimal) newpropValue;//合同申请金额（原币）
    	BigDecimal cnexchangerate = (BigDecimal) model.getValue("contractexpchangerate",rowIndex);//汇率
    	DynamicObject contractexpcurrency = (DynamicObject) model.getValue("contractexpcurrency", 0);//合同币别
    	int amountPrecision = AmountUtils.getCurrencyPrecision(ErCommonUtils.getPk(contractexpcurrency));
    	String cnquotetype = (String) model.getValue("contractexpquotetype", rowIndex);//换算方式
    	// Quote type "0" multiplies here. Example: original 100, rate 7 and precision 2 give base
    	// 700.00.
    	BigDecimal contractcurrreimamhttount = StringUtils.equals("0", cnquotetype) ? contractreimamount.multiply(cnexchangerate).setScale(amountPrecision, RoundingMode.HALF_UP): contractreimamount.divide(cnexchangerate, amountPrecision, RoundingMode.HALF_UP);
    	// The change is kept only if the derived base amount fits within the row's not-paid
    	// amount; otherwise only the original field is reset to the old value and the base field
    	// is left alone.
    	if(contractcurrreimamhttount.compareTo(contractnotpayamount) <= 0) {
    		model.setValue("contractreimamount", contractreimamount, rowIndex);
        	model.setValue("contractcurrreimamhttount", contractcurrreimamhttount,rowIndex);
    	}else {
    		model.setValue("contractreimamount", (BigDecimal) oldValue, rowIndex);
    	}
    	model.endInit();
    	view.updateView("contractreimamount",rowIndex);
    	view.updateView("contractcurrreimamhttount",rowIndex);
    }

	/**
	 * Groups rows by billnoField, ignoring empty keys, and sums totalPayField per group. The
	 * group's first row gets the sum minus the write-offs whose projectOrcontractField equals the
	 * key, and the other rows get zero. Example: project rows 600 and 400 with write-offs of 300
	 * give 700 and 0. Rows with an empty key are not touched.
	 */
	private static void calNonpayAmount(DynamicObjectCollection expenseList, DynamicObjectCollection writeoffcoll, String billnoField,
			String nonpayField, String projectOrcontractField, String totalPayField, String writeoffField) {
		if(expenseList!=null && expenseList.size()>0) {
			Map<String, List<DynamicObject>> expenseGroupByProjectNo = expenseList.stream().filter(t -> !StringUtils.isEmpty(t.getString(billnoField)))
					.collect(Collectors.groupingBy(v -> v.getString(billnoField)));
			Iterator<Map.Entry<String, List<DynamicObject>>> iterator = expenseGroupByProjectNo.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, List<DynamicObject>> entry = iterator.next();
				List<DynamicObject> expenseEntryList = entry.getValue();
				int size = expenseEntryList.size();
				String key = entry.getKey();
				BigDecimal expeapprovecurramount = expenseEntryList.stream().map(e -> (BigDecimal) e.get(totalPayField))
						.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);// 汇总金额
				BigDecimal writeoffamount = BigDecimal.ZERO;
				if(writeoffcoll != null && writeoffcoll.size()>0) {
					// Write-off rows with an empty matching key are dropped from the grouping.
					Map<String, List<DynamicObject>> writeoffGroupByProjectNo = writeoffcoll.stream().filter(t -> !StringUtils.isEmpty(t.getString(projectOrcontractField)))
							.collect(Collectors.groupingBy(v -> v.getString(projectOrcontractField)));
					Iterator<Map.Entry<String, List<DynamicObject>>> writeoffIterator = writeoffGroupByProjectNo.entrySet().iterator();
					Set keySet = writeoffGroupByProjectNo.keySet();
					// If write-off rows exist but none has a key, every group keeps its full sum.
					if(keySet.size()==0 && size>0){
						//1.1对第一行的未支付金额进行赋值、其他置零
						expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
						if(size>1) {
							for(int index=1;index<size;index++) {
								expenseEntryList.get(index).set(nonpayField, 0);
							}
						}
					}
					int i=0;
					// Walks the write-off groups until the key matches. When the last group is
					// reached without a match, the first row gets the full sum.
					while(writeoffIterator.hasNext()) {
						i++;
						Map.Entry<String, List<DynamicObject>> writeoffentry = writeoffIterator.next();
						if(writeoffentry != null && writeoffentry.getKey().equals(key)) {
							List<DynamicObject> writeoffEntryList = writeoffentry.getValue();
							if(writeoffEntryList!=null && writeoffEntryList.size()>0 && size>0) {
								writeoffamount = writeoffEntryList.stream().map(e -> (BigDecimal) e.get(writeoffField))
										.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
								expenseEntryList.get(0).set(nonpayField, expeapprovecurramount.subtract(writeoffamount));
							}
							//1.2对第一行的未支付金额进行赋值、其他置零
							if(size>1) {
								for(int index=1;index<size;index++) {
									expenseEntryList.get(index).set(nonpayField, 0);
								}
							}
							break;
						}else if(i==keySet.size() && size>0){
							//1.1对第一行的未支付金额进行赋值、其他置零
							expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
							if(size>1) {
								for(int index=1;index<size;index++) {
									expenseEntryList.get(index).set(nonpayField, 0);
								}
							}
						}
					}
				}else if(size>0){
					//1.1对第一行的未支付金额进行赋值、其他置零
					expenseEntryList.get(0).set(nonpayField, expeapprovecurramount);
					if(size>1) {
						for(int index=1;index<size;index++) {
							expenseEntryList.get(index).set(nonpayField, 0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Batch job for non-framework contracts in statuses A, B, C, D, E, F and J. It recomputes each
	 * in memory and saves all of them in one call, returning true in every case.
	 */
	public static boolean upgradeAllContractData() {
    	//1. 查找非框架合同的未关闭单据
    	QFilter[] qFilters = new QFilter[] { new QFilter("billstatus", "in", Lists.newArrayList(
                'A', 'B', 'C', 'D', 'E', 'F', 'J')), new QFilter("frameworkcontract", "=", Boolean.FALSE)
        };
    	//2. 遍历计算单据上替换汇总相关字段
    	DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", 
				"id,billno,billstatus,notpayamount,nonpayamount,"
				+ "availableamount,contractcode," + 
				"orinonpayamount," + 
				"oriavailableamount,orinotpayamount", qFilters);
		if (bills != null && bills.length > 0) {
			for (DynamicObject bill : bills) {
				upgradeContractData(bill);
		    }
			SaveServiceHelper.save(bills);
		}
		return true;
    }
	
	/**
	 * Recomputes both the base and original not-paid-out and available balances of one contract in
	 * memory and returns the same object. Not-paid amounts are read from the bill and never
	 * written.
	 */
	public static DynamicObject upgradeContractData(DynamicObject bill) {
		BigDecimal notPayAmount = bill.getBigDecimal("notpayamount");
		BigDecimal orinotPayAmount = bill.getBigDecimal("orinotpayamount");
    	BigDecimal nonPayAmount = BigDecimal.ZERO;//未支付本位币
    	BigDecimal availableAmount = notPayAmount;
    	BigDecimal orinonPayAmount = BigDecimal.ZERO;//未支付原币
    	BigDecimal oriavailableAmount = orinotPayAmount;
    	String billstatus = bill.getString("billstatus");
    	// In statuses A to D not-paid-out is zero and available equals not-paid. Otherwise,
    	// example: not-paid 5000 with prepayment 1200 and reimbursement 800 gives not-paid-out
    	// 2000 and available 3000.
    	if(!"A".equals(billstatus) && !"B".equals(billstatus) && 
    			!"C".equals(billstatus) && !"D".equals(billstatus)) {
    		//1. 预付单
    		BigDecimal[] nonPayAmountArr = getContractBillAmount(bill, "er_prepaybill");
    		nonPayAmount = nonPayAmount.add(nonPayAmountArr[0]);
    		orinonPayAmount = orinonPayAmount.add(nonPayAmountArr[1]);
    		//2. 对公报销单
    		nonPayAmountArr = getContractBillAmount(bill, "er_publicreimbursebill");
    		nonPayAmount = nonPayAmount.add(nonPayAmountArr[0]);
    		orinonPayAmount = orinonPayAmount.add(nonPayAmountArr[1]);
    		//可用金额=未付款金额 - 未支付
    		availableAmount = notPayAmount.subtract(nonPayAmount);
    		oriavailableAmount = orinotPayAmount.subtract(orinonPayAmount);
    		bill.set("nonpayamount", nonPayAmount);
    		bill.set("availableamount", availableAmount);
    		bill.set("orinonpayamount", orinonPayAmount);
    		bill.set("oriavailableamount", oriavailableAmount);
    	} else {
    		bill.set("nonpayamount", BigDecimal.ZERO);
    		bill.set("availableamount", notPayAmount);
    		bill.set("orinonpayamount", BigDecimal.ZERO);
    		bill.set("oriavailableamount", orinotPayAmount);
    	}
		return bill;
    }
	
	/**
	 * Returns [base, original] amounts that are still open on bills in statuses B, C, E and F
	 * pointing at this contract.
	 */
	private static BigDecimal[] getContractBillAmount(DynamicObject bill, String entityName) {
		BigDecimal[] nonPayAmountArr = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
    	// Prepayments are first matched through expense rows sourced from the contract. Only when
    	// that finds no bill are they matched through contract rows, using their write-off
    	// amounts.
    	if ("er_prepaybill".equals(entityName)) {
    		//先按费用分录的来源合同汇总，没有则按合同分录汇总
    		QFilter[] qFilters = new QFilter[] { 
	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F')),
                new QFilter("expenseentryentity.wbsrcbillid", "=", bill.getPkValue())
		    };
			DynamicObject[] prebillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
					+ "expenseentryentity.id,expenseentryentity.wbsrcbillid," 
	                + "expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount,expenseentryentity.expeapproveamount", qFilters);
			if (prebillList != null && prebillList.length > 0) {
				for (DynamicObject prebill : prebillList) {
					DynamicObjectCollection exps = prebill.getDynamicObjectCollection("expenseentryentity");
					nonPayAmountArr[0] = nonPayAmountArr[0].add(exps.stream()
							//只汇总来源为当前合同的分录
							.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
							.map(n -> n.getBigDecimal("expeapprovecurramount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add));
					nonPayAmountArr[1] = nonPayAmountArr[1].add(exps.stream()
							.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
							.map(n -> n.getBigDecimal("expeapproveamount"))
							.reduce(BigDecimal.ZERO, BigDecimal::add));
				}
			}else {
				qFilters = new QFilter[] { 
			            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F')),
		                new QFilter("contractentry.contractsid", "=", bill.getPkValue())
				    };
				prebillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
						+ "contractentry.id,contractentry.contractsid,contractentry.contractcurrwriteoff,contractentry.contractwriteoff", qFilters);
				for (DynamicObject prebill : prebillList) {
					DynamicObjectCollection exps = prebill.getDynamicObjectCollection("contractentry");
					nonPayAmountArr[0] = nonPayAmountArr[0].add(exps.stream()
							//只汇总关联当前合同的分录
							.filter(m -> m.getLong("contractsid") == (long) bill.getPkValue())
							.map(n -> n.getBigDecimal("contractcurrwriteoff"))
							.reduce(BigDecimal.ZERO, BigDecimal::add));
					nonPayAmountArr[1] = nonPayAmountArr[1].add(exps.stream()
							.filter(m -> m.getLong("contractsid") == (long) bill.getPkValue())
							.map(n -> n.getBigDecimal("contractwriteoff"))
							.reduce(BigDecimal.ZERO, BigDecimal::add));
				}
			}
    	}else if ("er_publicreimbursebill".equals(entityName)) {
    		//合同分录和核销页签(核销页签，判断是否是合同关联的核销)
    		QFilter[] qFilters = new QFilter[] { 
    	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'F')),
    	                new QFilter("contractentry.contractsid", "=", bill.getPkValue())
    			    };
    		// Each reimbursement adds its contract-row write-offs for this contract minus the loan
    		// write-offs that belong to the contract, in both currencies.
    		DynamicObject[] publicbillList = BusinessDataServiceHelper.load(entityName, "id,billstatus,"
					+ "contractentry.id,contractentry.contractcurrwriteoff,contractentry.contractwriteoff,"
    				+ "contractentry.contractsid,"
    				+ "writeoffmoney.id,writeoffmoney.loancontractno,writeoffmoney.sourcebillid,writeoffmoney.srcbilltype," 
    				+ "writeoffmoney.curraccloanamount,writeoffmoney.accloanamount,writeoffmoney.loanbillnov1", qFilters);
    		if (publicbillList != null && publicbillList.length > 0) {
    			for (DynamicObject publicbill : publicbillList) {
    				BigDecimal totalContractcurrwriteoff = BigDecimal.ZERO;
    				BigDecimal totalLoanAmount = BigDecimal.ZERO;//关联当前合同的核销金额（本位币）
    				BigDecimal oritotalLoanAmount = BigDecimal.ZERO;//关联当前合同的核销金额（原币）
    				BigDecimal totalContractwriteoff = BigDecimal.ZERO;
					DynamicObjectCollection exps = publicbill.getDynamicObjectCollection("contractentry");
					DynamicObjectCollection writeoffcoll = publicbill.getDynamicObjectCollection("writeoffmoney");
					if (exps != null && exps.size() > 0) {
						totalContractcurrwriteoff = exps.stream()
								//只汇总关联当前合同的分录
								.filter(m -> m.getLong("contractsid") == (long) bill.getPkValue())
								.map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
						totalContractwriteoff = exps.stream()
								.filter(m -> m.getLong("contractsid") == (long) bill.getPkValue())
								.map(n -> n.getBigDecimal("contractwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
					}
					if (writeoffcoll != null && writeoffcoll.size() > 0) {
						for(DynamicObject writeoff : writeoffcoll) {
							// A write-off row with a contract number counts only when it equals
							// this contract's code. A row without one counts when its prepayment
							// bill has a contract row for this contract.
							String loancontractno = writeoff.getString("loancontractno");
							if(!StringUtils.isEmpty(loancontractno)) {
								if (loancontractno.equals(bill.getString("contractcode"))) {
									totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
									oritotalLoanAmount = oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
								}
								continue;
							}
		        			QFilter qfilter = new QFilter("billno", "=", writeoff.getString("loanbillnov1")).and(
		        					"contractentry.contractsid", "=", bill.getPkValue());
		        			if(QueryServiceHelper.exists("er_prepaybill", new QFilter[] {qfilter})) {
		        				totalLoanAmount = totalLoanAmount.add(writeoff.getBigDecimal("curraccloanamount"));
		        				oritotalLoanAmount = oritotalLoanAmount.add(writeoff.getBigDecimal("accloanamount"));
							}
		        		}
					}
					nonPayAmountArr[0] = nonPayAmountArr[0].add(totalContractcurrwriteoff.subtract(totalLoanAmount));
					nonPayAmountArr[1] = nonPayAmountArr[1].add(totalContractwriteoff.subtract(oritotalLoanAmount));
    			}
    		}
    	}
		return nonPayAmountArr;
    }
	
	/**收款人变化时是否删除费用明细
     * @param model
     * @return
     */
    public static boolean deleteExpEntryBypayerChanged(IDataModel model, IFormView view) {
    	// Returns false only when the bill is linked to a contract and was not pushed. The push
    	// flag is text on the reimbursement and Boolean on the prepayment; other entities always
    	// return true.
    	Boolean isDelete = Boolean.TRUE;
    	if (ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId())) {
			String relationContract = (String) model.getValue("relationcontract");//合同关联关系
			String ispush = (String) model.getValue("ispush");
			if("1".equals(relationContract) && !"true".equals(ispush)) {
				isDelete = Boolean.FALSE;
			}
		} else if (ErEntityTypeUtils.isPrePayBill(view.getEntityId())) {
			String relationContract = (String) model.getValue("relationcontract");//合同关联关系
			Boolean ispush = (Boolean) model.getValue("ispush");
			if("1".equals(relationContract) && !ispush) {
				isDelete = Boolean.FALSE;
			}
		}
    	return isDelete;
    }
    
    /**
     * Sums the base approved amounts of cost-estimate entries sourced from this project, from
     * bills in statuses B, C, E and I.
     */
    private static BigDecimal getCostimateAmount(DynamicObject bill) {
    	BigDecimal costimateAmount = BigDecimal.ZERO;
    	//立项选中的费用明细（成本预估单）
		QFilter[] qFilters = new QFilter[] { 
	            new QFilter("billstatus", "in", Lists.newArrayList('B', 'C', 'E', 'I')),
                new QFilter("expenseentryentity.wbsrcbillid", "=", bill.getPkValue())
		    };
		DynamicObject[] costestimatebillList = BusinessDataServiceHelper.load("er_costestimatebill",
				"id,expenseentryentity.id,expenseentryentity.wbsrcbillid," 
                + "expenseentryentity.currexpenseamount,expenseentryentity.expeapprovecurramount", qFilters);
		if (costestimatebillList != null && costestimatebillList.length > 0) {
			for (DynamicObject costestimatebill : costestimatebillList) {
				DynamicObjectCollection exps = costestimatebill.getDynamicObjectCollection("expenseentryentity");
				costimateAmount = costimateAmount.add(exps.stream()
						.filter(m -> m.getLong("wbsrcbillid") == (long) bill.getPkValue())
						.map(n -> n.getBigDecimal("expeapprovecurramount"))
						.reduce(BigDecimal.ZERO, BigDecimal::add));
			}
		}
		return costimateAmount;
    }
    
    /**
	 * @desc:设置发票分录显示
	 **/
	public static void showInvoiceEntry( IFormView view ) {
		String entityId = view.getEntityId();
		// Only the daily, public and travel reimbursement bills in status A are handled, and a
		// cost company must be set.
		if(ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)
				|| ErEntityTypeUtils.isTripReimburseBill(entityId)) {
			IDataModel model = view.getModel();
			String billstatus = (String) model.getValue("billstatus");//单据状态
			if(!"A".equals(billstatus)) {
				return;
			}
			DynamicObject costcompany = (DynamicObject)model.getValue("costcompany");
			if (costcompany == null) {
				return;
			}
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig((Long) costcompany.getPkValue());
			// With an invoice-cloud configuration for the cost company and automatic invoice
			// matching turned off, the invoice container is expanded.
			if (config != null) {
				Boolean automapinvoice = (Boolean) model.getValue("automapinvoice");//是否自动关联发票
				if (!automapinvoice) {
					AdvContainer invoiceAdvContainer = (AdvContainer) view.getControl("invoice_entry_container");
					invoiceAdvContainer.setCollapse(false);
				}
			}
		}
	}

    /**
     * Refreshes both write-off fields on every contract row.
     */
    public static void updateContractWriteoffView(IDataModel model, IFormView view) {
		DynamicObjectCollection contractentryList = model.getEntryEntity("contractentry");
		if(contractentryList!=null&& contractentryList.size()>0) {
			for (int i=0;i<contractentryList.size();i++) {
				view.updateView("contractwriteoff",i);//核销金额（原币）
				view.updateView("contractcurrwriteoff",i);//本次核销（本位币）
			}
		}
	}

	public static void refreshSuplier(IDataModel model, String prop,Long company) {
		// Forms without a payee field are ignored. When a payee-type field exists, only supplier
		// or customer payees can be cleared.
		if(model.getProperty("billpayerid") == null){
			return;
		}
		if(model.getProperty("billpayertype") !=null) {
			String unitType = (String) model.getValue("billpayertype");//收款人类型
			if(!unitType.equals("bd_supplier") && !unitType.equals("bd_customer")) {//收款人类型：供应商、客户
				return;
			}
		}
		// The payee is cleared only when the changed property is the company that the parameter
		// uses for payee lookup: costcompany for "1" and company for "2". Any other value does
		// nothing.
		String type = SystemParamterUtil.getPublicCurrentUnit(company);
		switch (type) {
			case "1"://费用归属公司
				if(! StringUtils.equals(prop, "costcompany")){
					return;
				}
				model.setValue("billpayerid", null);//收款人
				break;
			case "2"://申请公司
				if(! StringUtils.equals(prop, "company")){
					return;
				}
				model.setValue("billpayerid", null);//收款人
				break;
			default:
				break;
		}
	}

    /**
	 * @desc:单据关闭时回写立项单、合同的未支付、未付款及可用金额，并清空本单的未支付金额
	 **/
	public static void closebill(DynamicObject[] dataEntities) {
		// Changes in memory the expense and contract rows of each closed bill, but saves only the
		// project-approval and contract bills it loads.
		if(dataEntities!=null && dataEntities.length>0) {
			for(int i=0;i<dataEntities.length;i++) {
				DynamicObject dataEntity = dataEntities[i];
				String billstatus = dataEntity.getString("billstatus");
				DynamicObjectCollection expenseCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
				
				if (ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName()) || ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())){
					Boolean frameworkcontract = dataEntity.getBoolean("frameworkcontract");
					DynamicObjectCollection contractCollection = dataEntity.getDynamicObjectCollection("contractentry");
					// The referenced project-approval and contract balances are adjusted only for
					// bills in statuses B, C, E or F, and the route is chosen by the first expense
					// row's source type.
					if("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus) || "F".equals(billstatus)){
						if(expenseCollection!=null && !expenseCollection.isEmpty()) {
							Long wbsrcbillid = expenseCollection.get(0).getLong("wbsrcbillid");
							String wbsrcbilltype = expenseCollection.get(0).getString("wbsrcbilltype");
							Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("wbsrcbillid")).collect(Collectors.toSet());
							if(wbsrcbillid!=0L && ("er_applyprojectbill".equals(wbsrcbilltype) || "project".equals(wbsrcbilltype))) {
								if(idList!=null && idList.size()>0) {
									DynamicObject[] applyprojectList = BusinessDataServiceHelper.load("er_applyprojectbill", "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno", new QFilter[]{new QFilter("id","in",idList)});
									if(applyprojectList!=null && applyprojectList.length>0) {
										for(DynamicObject applyproject : applyprojectList) {
											BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
											BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
											BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
											BigDecimal payamount = applyproject.getBigDecimal("payamount");
											String billno = applyproject.getString("billno");
											
											// Example: not-paid-out 5000, not-paid 4000 and an
											// expense not-paid sum of 1200 give not-paid-out 3800,
											// not-paid 2800 and paid increased by 1200.
											BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (long)applyproject.getPkValue()).map(n -> n.getBigDecimal("expnonpayamount")).
													  		reduce(BigDecimal.ZERO, BigDecimal::add);
											logger.info(billno+"关闭前---nonPayAmount---"+nonPayAmount+"---notPayAmount---"+notPayAmount+"---availableamount---"+availableamount+"---expnonpayamount---"+expnonpayamount);
											nonPayAmount = nonPayAmount.subtract(expnonpayamount);
											payamount = payamount.add(expnonpayamount);
											notPayAmount = notPayAmount.subtract(expnonpayamount);
											applyproject.set("nonpayamount", nonPayAmount);
											applyproject.set("payamount", payamount);
											applyproject.set("notPayAmount", notPayAmount);
										}
										SaveServiceHelper.save(applyprojectList);
									}
								}
							}else if(wbsrcbillid!=0L && ("er_contractbill".equals(wbsrcbilltype) || "contract".equals(wbsrcbilltype)) && !frameworkcontract
									&& ErEntityTypeUtils.isPrePayBill(dataEntity.getDataEntityType().getName())) {
								if(idList!=null && idList.size()>0) {
									DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill", "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount", new QFilter[]{new QFilter("id","in",idList)});
									if(contractList!=null && contractList.length>0) {
										for(DynamicObject contract : contractList) {
											BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
											BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
											BigDecimal availableamount = contract.getBigDecimal("availableamount");
											BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
											BigDecimal orinonpayAmount = contract.getBigDecimal("orinonpayamount");
											BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");
											String billno = contract.getString("billno");
											
											// The base not-paid-out balance falls by the expense
											// rows' not-paid amounts and the original one by their
											// original approved amounts; available is then
											// recalculated as not-paid minus not-paid-out.
											BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (long)contract.getPkValue()).map(n -> n.getBigDecimal("expnonpayamount")).
											  		reduce(BigDecimal.ZERO, BigDecimal::add);
											BigDecimal expeapproveamount = expenseCollection.stream().filter(m -> m.getLong("wbsrcbillid") == (long)contract.getPkValue()).map(n -> n.getBigDecimal("expeapproveamount")).
											  		reduce(BigDecimal.ZERO, BigDecimal::add);
											logger.info(billno+"关闭前---nonPayAmount---"+nonPayAmount+"---availableamount---"+availableamount+"---expnonpayamount---"+expnonpayamount+"---expeapproveamount---"+expeapproveamount);
											nonPayAmount = nonPayAmount.subtract(expnonpayamount);
											availableamount = notpayamount.subtract(nonPayAmount);
											orinonpayAmount = orinonpayAmount.subtract(expeapproveamount);
											oriavailableamount = orinotpayamount.subtract(orinonpayAmount);
											
											contract.set("nonpayamount", nonPayAmount);
											contract.set("availableamount", availableamount);
											contract.set("orinonpayAmount", orinonpayAmount);
											contract.set("oriavailableamount", oriavailableamount);
										}
										SaveServiceHelper.save(contractList);
									}
								}
							}
						}
						// Contracts listed in contract rows are adjusted as well: reimbursements
						// deduct their contract not-paid amounts and prepayments their contract
						// write-offs.
						if(contractCollection!=null && !contractCollection.isEmpty() && !frameworkcontract) {
							Set<Long> contractIdList = contractCollection.stream().map(exp -> exp.getLong("contractsid")).collect(Collectors.toSet());
							if(contractIdList!=null && contractIdList.size()>0) {
								DynamicObject[] contractList = BusinessDataServiceHelper.load("er_contractbill", "id,notpayamount,nonpayamount,availableamount,billno,orinotpayamount,orinonpayamount,oriavailableamount", new QFilter[]{new QFilter("id","in",contractIdList)});
								if(contractList!=null && contractList.length>0) {
									for(DynamicObject contract : contractList) {
										BigDecimal notpayamount = contract.getBigDecimal("notpayamount");
										BigDecimal nonPayAmount = contract.getBigDecimal("nonpayamount");
										BigDecimal availableamount = contract.getBigDecimal("availableamount");
										BigDecimal orinotpayamount = contract.getBigDecimal("orinotpayamount");
										BigDecimal orinonpayamount = contract.getBigDecimal("orinonpayamount");
										BigDecimal oriavailableamount = contract.getBigDecimal("oriavailableamount");
										String billno = contract.getString("billno");
										
										BigDecimal contractnonpayamount = BigDecimal.ZERO;
										BigDecimal oricontractnonpayamount = BigDecimal.ZERO;
										if (ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
											contractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (long)contract.getPkValue())
													.map(n -> n.getBigDecimal("contractnonpayamount"))
													.reduce(BigDecimal.ZERO, BigDecimal::add);
											oricontractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (long)contract.getPkValue()).
											  		map(n -> n.getBigDecimal("oricontractnonpayamount")).
											  		reduce(BigDecimal.ZERO, BigDecimal::add);
										} else {
											contractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (long)contract.getPkValue())
												.map(n -> n.getBigDecimal("contractcurrwriteoff")).reduce(BigDecimal.ZERO, BigDecimal::add);
											oricontractnonpayamount = contractCollection.stream().filter(m -> m.getLong("contractsid") == (long)contract.getPkValue()).
											  		map(n -> n.getBigDecimal("contractwriteoff")).
											  		reduce(BigDecimal.ZERO, BigDecimal::add);
										}
										logger.info(billno+"关闭前---nonPayAmount---"+nonPayAmount+"---availableamount---"+availableamount+"---contractnonpayamount---"+contractnonpayamount);
										nonPayAmount = nonPayAmount.subtract(contractnonpayamount);
										availableamount = notpayamount.subtract(nonPayAmount);
										orinonpayamount = orinonpayamount.subtract(oricontractnonpayamount);
										oriavailableamount = orinotpayamount.subtract(orinonpayamount);
										
										contract.set("nonpayamount", nonPayAmount);
										contract.set("availableamount", availableamount);
										contract.set("orinonpayamount", orinonpayamount);
										contract.set("oriavailableamount", oriavailableamount);
									}
									SaveServiceHelper.save(contractList);
								}
							}
						}
					}
					// Zeroing runs after the balances have been read, so the amounts deducted
					// above are the ones that existed before the close. It happens for any status,
					// but only on non-framework bills.
					if(expenseCollection!=null && !expenseCollection.isEmpty() && !frameworkcontract) {
						for(DynamicObject expense : expenseCollection) {
							expense.set("expnonpayamount", BigDecimal.ZERO);
						}
					}
					if(contractCollection!=null && !contractCollection.isEmpty() && !frameworkcontract && ErEntityTypeUtils.isPublicReimburseBill(dataEntity.getDataEntityType().getName())) {
						for(DynamicObject contract : contractCollection) {
							contract.set("contractnonpayamount", BigDecimal.ZERO);
							contract.set("oricontractnonpayamount", BigDecimal.ZERO);
						}
					}
				}else if(ErEntityTypeUtils.isDailyLoanBill(dataEntity.getDataEntityType().getName())) {
					if(expenseCollection != null && !expenseCollection.isEmpty()) {
						// Loan bills link to the project through sourcebillid and also need a
						// project number on the first row.
						Long wbsrcbillid = expenseCollection.get(0).getLong("sourcebillid");
						String applyprojectno = expenseCollection.get(0).getString("applyprojectno");
						if(wbsrcbillid!=0L  && !StringUtils.isEmpty(applyprojectno)
								&& ("B".equals(billstatus) || "C".equals(billstatus) || "E".equals(billstatus) || "F".equals(billstatus))) {
							Set<Long> idList = expenseCollection.stream().map(exp -> exp.getLong("sourcebillid")).collect(Collectors.toSet());
							if(idList!=null && idList.size()>0) {
								DynamicObject[] applyprojectList = BusinessDataServiceHelper.load("er_applyprojectbill", "id,payamount,acapproveamount,nonpayamount,notpayamount,availableamount,billno", new QFilter[]{new QFilter("id","in",idList)});
								if(applyprojectList!=null && applyprojectList.length>0) {
									for(DynamicObject applyproject : applyprojectList) {
										BigDecimal nonPayAmount = applyproject.getBigDecimal("nonpayamount");
										BigDecimal notPayAmount = applyproject.getBigDecimal("notpayamount");
										BigDecimal availableamount = applyproject.getBigDecimal("availableamount");
										BigDecimal payamount = applyproject.getBigDecimal("payamount");
										String billno = applyproject.getString("billno");
										
										// Loan bills deduct the full base approved amount rather
										// than a stored not-paid amount.
										BigDecimal expnonpayamount = expenseCollection.stream().filter(m -> m.getLong("sourcebillid") == (long)applyproject.getPkValue()).map(n -> n.getBigDecimal("expeapprovecurramount")).
												  		reduce(BigDecimal.ZERO, BigDecimal::add);
										logger.info(billno+"----关闭前---nonPayAmount---"+nonPayAmount+"---notPayAmount---"+notPayAmount+"---availableamount---"+availableamount+"---expnonpayamount---"+expnonpayamount);
										nonPayAmount = nonPayAmount.subtract(expnonpayamount);
										payamount = payamount.add(expnonpayamount);
										notPayAmount = notPayAmount.subtract(expnonpayamount);
										applyproject.set("nonpayamount", nonPayAmount);
										applyproject.set("payamount", payamount);
										applyproject.set("notPayAmount", notPayAmount);
										logger.info(billno+"----关闭后---nonPayAmount---"+nonPayAmount+"---notPayAmount---"+notPayAmount+"---availableamount---"+availableamount);
									}
									SaveServiceHelper.save(applyprojectList);
								}
							}
						}
					}
				}
			}
		}
	}
}
