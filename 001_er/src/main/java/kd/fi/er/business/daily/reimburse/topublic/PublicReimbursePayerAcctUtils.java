/*
 * Reads a payee's bank accounts and fills the form's payment-account fields. Fund-org (CASORG)
 * accounts come from "am_accountbank", filtered by company. For any other payee type, the type
 * string itself is used as the entity to load, and accounts come from its entry_bank rows.
 * setAccountInfo converts a row from either source into an AccountInfo. The
 * setValueDIY/getValueDIY/updateViewDIY helpers skip fields the model does not have, and treat
 * rowIndex -1 as a header field and any other value as an entry row.
 */
package kd.fi.er.business.daily.reimburse.topublic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.PayerTypeEnum;

/**
 * 公务报销 付款账户工具类
 */

public class PublicReimbursePayerAcctUtils {

	/**
	 * The CASORG queries alias their columns to bankaccount, accountname, bank and isdefault_bank,
	 * so setAccountInfo can read both sources with these same names.
	 */
	private static String CASACCOUNTENTITY = "am_accountbank";
	private static String BANKACCOUNT = "bankaccount";
	private static String ACCOUNTNAME = "accountname";
	private static String BANK = "bank";
	private static String CURRENCY="currency";
	// 供应商或者客户的单据体字段名称
	private static String ISDEFAULT = "isdefault_bank";
	private static String ENTRY_BANK = "entry_bank";

	/**
	 * Throwing here means even a reflective call cannot create an instance.
	 */
	private PublicReimbursePayerAcctUtils() {
		throw new AssertionError("this class can't be instanced! please use static method.");
	}

	/**
	 * 根据付款方类型获取银行账号、账户名称
	 *
	 * @param payerType
	 * @param payerId
	 * @return
	 */
	public static List<AccountInfo> getAccountInfoByPayerId(String payerType, Long payerId) {
		// Always returns a list, which is empty when the payee or its accounts are not found.
		// payerType must not be null because equals is called on it.
		List<AccountInfo> accountInfoList = new ArrayList<AccountInfo>();
		DynamicObjectCollection accounts = null;
		// 付款方为资金组织
		if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
			accounts = QueryServiceHelper.query(CASACCOUNTENTITY,
					"bankaccountnumber as bankaccount,acctname as accountname,bank.bebank as bank,defaultcurrency,currency,isdefaultrec as isdefault_bank",
					new QFilter[] { new QFilter("company", "=", payerId) });
		} else {
			DynamicObject supplierOrCustorme = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank",
					new QFilter[] { new QFilter("id", "=", payerId) });
			if(supplierOrCustorme != null){
				accounts = supplierOrCustorme.getDynamicObjectCollection(ENTRY_BANK);
			}
		}
		if (accounts != null && accounts.size() > 0) {
			for (DynamicObject oneAccount : accounts) {
				AccountInfo accountInfo = setAccountInfo(payerType, oneAccount);
				accountInfoList.add(accountInfo);
			}
		}

		return accountInfoList;
	}

	/**
	 * 根据付款方类型及银行账号ID，获取银行账号、账户名称、付款人
	 *
	 * @param payerType
	 * @param entryKey
	 */
	public static AccountInfo getBankInfo(String payerType, long entryKey) {

		// For CASORG, entryKey is the am_accountbank row id. For other types, it is the id of an
		// entry_bank row of the supplier or customer.
		DynamicObject bankInfo = null;
		if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
			DynamicObject accountBank = QueryServiceHelper.queryOne(CASACCOUNTENTITY,
					"bankaccountnumber as bankaccount,acctname as accountname,bank.bebank as bank,currency,defaultcurrency, isdefaultrec as isdefault_bank",
					new QFilter[] { new QFilter("id", "=", entryKey) });
			bankInfo = accountBank;
		} else {
			DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank",
					new QFilter[] { new QFilter("entry_bank.id", "=", entryKey) });
			if(accountBank == null){
				return null;
			}
			DynamicObjectCollection entryBanks = accountBank.getDynamicObjectCollection(ENTRY_BANK);
			if(entryBanks.isEmpty()){
				return null;
			}
			// The loop keeps the last row whose primary key equals the boxed entryKey, so a match
			// needs the key to be a Long. If no row matches, bankInfo stays null and the method
			// returns null.
			int i = 0;
			for (DynamicObject entryBank : entryBanks) {
				if( entryBank.getPkValue().equals( entryKey ) ) bankInfo = entryBanks.get(i);
				i++;
			}
		}
		return setAccountInfo(payerType, bankInfo);
	}

	/**
	 * 根据付款方类型获取默认银行账号、账户名称、付款人
	 *
	 * @param payerType
	 * @param payerId
	 * @return
	 */
	public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
		// 获得默认的收款银行账号
		DynamicObject accountBank = null;
		AccountInfo accountInfo = null;
		// 付款方不是资金组织
		if (!payerType.equals(PayerTypeEnum.CASORG.getType())) {
			DynamicObject supplierOrCustomer = BusinessDataServiceHelper.loadSingle(payerType,
					"bankaccount,accountname,bank,currency,isdefault_bank",
					new QFilter[] { new QFilter("id", "=", payerId) });
			if(supplierOrCustomer == null){
				return accountInfo;
			}
			DynamicObjectCollection entryBanks = supplierOrCustomer.getDynamicObjectCollection(ENTRY_BANK);
			for (DynamicObject entry : entryBanks) {
				boolean isdefault = entry.getBoolean(ISDEFAULT);
				if (isdefault) {
					accountBank = entry;
					break;
				}
			}
		} else {
			// For a fund org, queryOne takes one am_accountbank row of the company marked
			// isdefaultrec.
			accountBank = QueryServiceHelper.queryOne(CASACCOUNTENTITY,
					"bankaccountnumber as bankaccount,acctname as accountname,bank.bebank as bank,currency, defaultcurrency,isdefaultrec as isdefault_bank",
					new QFilter[] { new QFilter("company", "=", payerId), new QFilter("isdefaultrec", "=", '1') });
		}

		return setAccountInfo(payerType, accountBank);
	}

	private static AccountInfo setAccountInfo(String payerType, DynamicObject bankInfo) {
		// A null row gives a null AccountInfo, which lets callers pass a lookup result straight
		// through.
		if (bankInfo == null) {
			return null;
		}
		AccountInfo accountInfo = new AccountInfo();
		accountInfo.setAccount(bankInfo.getString(BANKACCOUNT));
		accountInfo.setAccountName(bankInfo.getString(ACCOUNTNAME));
		accountInfo.setDefault(bankInfo.getBoolean(ISDEFAULT));
		Object bankId;
		Object currencyId;
		// CASORG rows carry bank and defaultcurrency as plain long ids. Supplier and customer rows
		// carry referenced objects, whose primary key is used, or 0L when the reference is empty.
		if (payerType.equals(PayerTypeEnum.CASORG.getType())) {
			bankId = bankInfo.getLong(BANK);
			currencyId = bankInfo.getLong("defaultcurrency");
		} else {
			bankId = bankInfo.getDynamicObject(BANK) == null ? 0L : bankInfo.getDynamicObject(BANK).getPkValue();
			currencyId = bankInfo.getDynamicObject(CURRENCY) == null ? 0L : bankInfo.getDynamicObject(CURRENCY).getPkValue();
		}

		accountInfo.setBeBank(bankId);
		accountInfo.setCurrency(currencyId);
		return accountInfo;
	}

	/**
	 * DIY: 填充账号,开户银行,账户名称
	 */
	public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, final Integer rowIndex) {
		// With no payment mode, settlementtype stays null, so the account fields are filled. Only
		// a settlement type of exactly "0", or a null accountInfo, clears them.
		DynamicObject payMode = (DynamicObject) model.getValue("paymode", rowIndex);
		String settlementtype = null;
		if(payMode != null){
			settlementtype = payMode.getString("settlementtype");
		}
		if (accountInfo != null && !"0".equals(settlementtype)) {
			String payerAccount = accountInfo.getAccount();
			// The masked display copies, payeraccount02 (middle hidden) and payeraccount01 (tail
			// only), are written only for entry rows, never for the header.
			if (rowIndex != -1){
				setValueDIY(model, "payeraccount02", getHideMidPayerAccount(payerAccount), rowIndex);
				setValueDIY(model, "payeraccount01", getHideTailPayerAccount(payerAccount), rowIndex);
			}
			setValueDIY(model, "payeraccount", payerAccount, rowIndex);
			//开户银行
			setValueDIY(model, "payerbank", accountInfo.getBeBank(), rowIndex);
			//账户名称
			setValueDIY(model, "payeraccountname", accountInfo.getAccountName(), rowIndex);
		} else {
			if (rowIndex != -1){
				setValueDIY(model, "payeraccount02", null, rowIndex);
				setValueDIY(model, "payeraccount01", null, rowIndex);
			}
			setValueDIY(model, "payeraccount", null, rowIndex);
			setValueDIY(model, "payerbank", null, rowIndex);
			setValueDIY(model, "payeraccountname", null, rowIndex);
		}

		// Only for entry rows: when the company's parameter returns "1", accountcurrency is taken
		// from the account's currency, or from the bill's currency when accountInfo is null.
		if (rowIndex != -1){
			//设置是否取付款银行账号币种为true,设置付款方币种
			String isgetaccountcurrency = "0";
			if (model.getValue("company") != null) {
				isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
			}
			if ("1".equals(isgetaccountcurrency)) {
				Long tragCurrencyId = (Long) ((DynamicObject) model.getValue("currency")).getPkValue();
				if (accountInfo != null) {
					tragCurrencyId = ErCommonUtils.getPk(accountInfo.getCurrency() == null ? null : accountInfo.getCurrency());
				}
				// iscurrency is set, and accountcurrency is cleared, inside beginInit/endInit. The
				// final accountcurrency value is then set after endInit, outside the init block.
				model.beginInit();
				setValueDIY(model, "iscurrency", Boolean.TRUE, -1);
				setValueDIY(model, "accountcurrency", null, rowIndex);
				model.endInit();
				setValueDIY(model, "accountcurrency", tragCurrencyId, rowIndex);
			}
		}
	}

	/**
	 * 获得当前付款方为真务付款方、供应商、客户、还是资金组织
	 *
	 * @param model
	 * @param payerType
	 * @return
	 */
	public static Object getPayerPkId(IDataModel model, String payerType) {
		// The enum constant's name() is used directly as the model field key.
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		DynamicObject payer = (DynamicObject) model.getValue(payerTypeEnum.name());
		if (payer == null) {
			return null;
		}
		return payer.getPkValue();
	}

	/**
	 * 将银行账号改为以下格式： xxxxxx***xxxx
	 *
	 * @param account
	 * @return
	 */
	public static String getHideMidPayerAccount(String account) {
		if (account == null) {
			return "";
		}
		StringBuffer account_show = new StringBuffer();
		if (account.length() > 10) {
			account_show.append(account.substring(0, 6));
			account_show.append("***");
			account_show.append(account.substring(account.length() - 4, account.length()));
		} else {
			account_show.append(account);
		}
		return String.valueOf(account_show);
	}

	/**
	 * 将银行账号改为以下格式： (*XXXX)
	 *
	 * @param account
	 * @return
	 */
	public static String getHideTailPayerAccount(String account) {
		if (account == null) {
			return "";
		}
		StringBuffer account_show = new StringBuffer();
		if (account.length() > 4) {
			account_show.append('(');
			account_show.append('*');
			account_show.append(account.substring(account.length() - 4, account.length()));
			account_show.append(')');
		} else {
			account_show.append(account);
		}
		return String.valueOf(account_show);
	}

	/**
	 * 如果切换之前已经有收款人信息，则清除收款人信息
	 */
	public static void clearOldPayer(IFormView view, final Integer rowIndex, String payerType) {
		// All clearing happens between beginInit and endInit. The optional payee fields are
		// cleared only if the model defines them.
		IDataModel model = view.getModel();
		model.beginInit();
		IDataEntityProperty property = model.getProperty("supplier");
		//先判断字段是否存在
		if(property !=null) setValueDIY(model,"supplier",null,rowIndex);

		property = model.getProperty("customer");
		if(property !=null) setValueDIY(model,"customer",null,rowIndex);

		property = model.getProperty("casorg");
		if(property !=null) setValueDIY(model,"casorg",null,rowIndex);

		property = model.getProperty("payername");
		if(property !=null) setValueDIY(model,"payername",null,rowIndex);

		setValueDIY(model,"payer",null,rowIndex);
		if (rowIndex != -1){
			setValueDIY(model,"payeraccount02",null,rowIndex);
			setValueDIY(model,"payeraccount01",null,rowIndex);
		}
		// For type OTHER, the typed-in account fields are left alone.
		if(!PayerTypeEnum.OTHER.getType().equals(payerType)) {
			setValueDIY(model,"payername",null,rowIndex);
			setValueDIY(model,"payeraccount",null,rowIndex);
			setValueDIY(model,"payerbank",null,rowIndex);
			setValueDIY(model,"payeraccountname",null,rowIndex);
		}

		// A row index above 0 refreshes only the listed fields of that row. Row 0 and -1 fall back
		// to refreshing the whole view.
		if(rowIndex > 0){
			//刷新界面
			ErCommonUtils.updateView(view, rowIndex, new String[]{"supplier","customer","casorg","payer","payeraccount01","payeraccount02","payername","payeraccount","payerbank","payeraccountname"});
		}else{//否则整体更新视图
			view.updateView();
		}

		model.endInit();
	}


	/**
	 * If the field does not exist, the call returns without writing anything, so one call works
	 * across forms that define different fields.
	 */
	public static void setValueDIY(IDataModel model, String fieldName, Object value, final int rowIndex) {
		IDataEntityProperty property = model.getProperty(fieldName);
		if(property == null) {
			return;
		}

		if (rowIndex == -1){
			model.setValue(fieldName, value);
		} else {
			model.setValue(fieldName, value, rowIndex);
		}
	}

	/**
	 * Returns null both for a missing field and for an empty value, so callers cannot tell the two
	 * apart.
	 */
	public static Object getValueDIY(IDataModel model, String fieldName,final int rowIndex) {
		IDataEntityProperty property = model.getProperty(fieldName);
		if(property == null) {
			return null;
		}

		if (rowIndex == -1){
			return  model.getValue(fieldName);
		} else {
			return  model.getValue(fieldName, rowIndex);
		}
	}

	/**
	 * Refreshes nothing when the field is missing. A rowIndex of -1 refreshes the whole field, and
	 * any other index refreshes that row only.
	 */
	public static void updateViewDIY(IFormView view,String fieldName,final int rowIndex) {
		IDataEntityProperty property = view.getModel().getProperty(fieldName);
		if(property == null) {
			return;
		}
		if (rowIndex == -1) {
			view.updateView(fieldName);
		} else {
			view.updateView(fieldName, rowIndex);
		}
	}

}
