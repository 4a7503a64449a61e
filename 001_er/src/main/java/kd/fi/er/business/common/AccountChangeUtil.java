/*
 * Supports the payee-change entry on a form by opening a bank-account picker for the payee type
 * chosen in the focused row, and by writing a chosen account back into that row.
 * selectAccountByChangePayer reads the type, takes the matching supplier, customer or fund-org
 * header field, and builds the list parameter through showBankInfo. An extension service may
 * replace that parameter.
 */
package kd.fi.er.business.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.fi.er.business.daily.reimburse.topublic.AccountInfo;
import kd.fi.er.business.daily.reimburse.topublic.PublicReimbursePayerAcctUtils;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.servicehelper.ListConstructorHelper;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class AccountChangeUtil {

	/**
	 * Returns null in every path that opens nothing. A blank type shows a tip, and a missing payee
	 * for SUPPLIER, CUSTOMER or CASORG shows an error. PAYER and OTHER return before any payee is
	 * read, so they never reach the error check.
	 */
	public static ListShowParameter selectAccountByChangePayer(IFormView view, IDataModel model) {
		String payerType = getPayerType(view, model);
		if (StringUtils.isBlank(payerType)) {
			view.showTipNotification(ResManager.loadKDString("请选择收款人类型", "AbstractPublicRBSReceivePlugin_0",
					"fi-er-formplugin"));
			return null;
		}
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerType);
		if (payerTypeEnum != null){
			DynamicObject payer = null;
			switch (payerTypeEnum) {
				case SUPPLIER:
					payer = (DynamicObject) model.getValue("changesupplier");
					break;
				case CUSTOMER:
					payer = (DynamicObject) model.getValue("changecustomer");
					break;
				case CASORG:
					payer = (DynamicObject) model.getValue("changecasorg");
					break;
				case PAYER:
				case OTHER:
					return null;
			}
			if (payer == null && payerTypeEnum != PayerTypeEnum.PAYER) {
				view.showErrorNotification(
						ResManager.loadKDString("请先选择收款人", "AbstractPublicRBSReceivePlugin_1", "fi-er-formplugin"));
				return null;
			}
			if (payer != null) {
				ListShowParameter lsp = AccountChangeUtil.showBankInfo(payerType, (Long) payer.getPkValue(), view, model);
				if (lsp != null) {
					return lsp;
				}
			}
		}
		return null;
	}

	/**
	 * The type is read from whichever changeentry row has focus, so the caller must make sure the
	 * intended row is focused.
	 */
	public static String getPayerType(IFormView view, IDataModel model) {
		EntryGrid entry= view.getControl("changeentry");
		int rowIndex = entry.getEntryState().getFocusRow();
		return  (String)model.getValue("changepayertype", rowIndex);
	}

	/**
	 * Builds the default picker for the payee type and then asks the "receiveBankInfoF7" extension
	 * point. Any result that is not null and not the string "-1" replaces the default and is cast
	 * to ListShowParameter.
	 */
	private static ListShowParameter showBankInfo(String payerEntityType, Long payerId, IFormView view,
			IDataModel model) {
		PayerTypeEnum payerTypeEnum = PayerTypeEnum.getValue(payerEntityType);
		ListShowParameter lsp = null;
		switch (payerTypeEnum) {
			case SUPPLIER:
				lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
				break;
			case CUSTOMER:
				lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
				break;
			case CASORG:
				lsp = ListConstructorHelper.getCasOrgBankInfoShowParameter(payerId);
				break;
		}

		Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.receiveBankInfoF7",
				"receiveBankInfoF7", new Object[] { payerEntityType, payerId, model },
				new Class<?>[] { String.class, Long.class, BillModel.class });
		if (invokeExtService != null && !"-1".equals(invokeExtService)) {
			lsp = (ListShowParameter) invokeExtService;
		}
		return lsp;
	}

	/**
	 * Writes account number, bank and account name into the change-entry row. setValueDIY skips
	 * any field the model lacks, and a rowIndex of -1 writes header fields.
	 */
	public static void fillBankInfo(IDataModel model, AccountInfo accountInfo, final Integer rowIndex) {
		String payerAccount = accountInfo.getAccount();
		//账号
		PublicReimbursePayerAcctUtils.setValueDIY(model, "changepayeraccount", payerAccount, rowIndex);
		//开户银行
		PublicReimbursePayerAcctUtils.setValueDIY(model, "changepayerbank", accountInfo.getBeBank(), rowIndex);
		//账户名称
		PublicReimbursePayerAcctUtils.setValueDIY(model, "changepayeraccountname", accountInfo.getAccountName(), rowIndex);
	}
}
