/*
 * Maps an entry key to a new handler instance through two parallel lookups, one for model data
 * handlers and one for Excel data handlers. Each call builds a fresh object, so callers share no
 * state. The Excel lookup accepts one more key, "expenseentryentity_contract", than the model
 * lookup does. For that key the two methods disagree, and the model lookup returns null. Callers
 * must null-check both results because unknown keys return null.
 */
package kd.fi.er.formplugin.entryimport.service;

import kd.fi.er.formplugin.entryimport.datahandle.AbstractEntryModelDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.AccountEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.AssetEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.ExpenseEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.ShareEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.datahandle.TripGridEntryImportDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AbstractEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AccountEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.AssetEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.ExpenseEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.PaymentEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.ShareEntryExcelDataHandler;
import kd.fi.er.formplugin.entryimport.excelhandle.TripGridEntryExcelDataHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * 表体导入工厂类
 */
public class EntryImportServiceFactory {
	/** 报销单分录标识 */
	private static final String ENTRY_EXP = "expenseentryentity";
	/** 账号明细分录标识 */
	private static final String ENTRY_ACC = "accountentry";

	/**
	 * 根据分录标识获取指定的导入Service
	 * 
	 * @param entryId 分录标识
	 * @return 对应的导入Service，无匹配时返回null
	 */
	public static AbstractEntryModelDataHandler getModelDataHandlerService(String entryId) {
		// StringUtils.equals is null-safe, so a null entryId matches no branch and falls through
		// to the null return instead of throwing.
		if (StringUtils.equals(entryId, ENTRY_EXP)) {
			return new ExpenseEntryImportDataHandler();
		}
		/** 账号明细 */
		else if (StringUtils.equals(entryId, ENTRY_ACC)) {
			return new AccountEntryImportDataHandler();
		}
		/** 费用分摊 */
		else if (StringUtils.equals(entryId, "expenseentryentity_rule")) {
			return new ShareEntryImportDataHandler();
		}
		else if(StringUtils.equals(entryId, "entryentity")) {
			return  new TripGridEntryImportDataHandler();
		}
		else if(StringUtils.equals(entryId, "assetentry")) {
			return  new AssetEntryImportDataHandler();
		}
		// Reached for null, unknown keys, and "expenseentryentity_contract", which has no model
		// handler here.
		return null;
	}

	/**
	 * 根据分录标识获取指定的Excel数据处理Service
	 * 
	 * @param entryId 分录标识
	 * @return 对应的Excel数据处理Service，无匹配时返回null
	 */
	public static AbstractEntryExcelDataHandler getExcelDataHandlerService(String entryId) {
		if (StringUtils.equals(entryId, ENTRY_EXP)) {
			return new ExpenseEntryExcelDataHandler();
		}
		/** 账号明细 */
		else if (StringUtils.equals(entryId, ENTRY_ACC)) {
			return new AccountEntryExcelDataHandler();
		}
		/** 费用分摊 */
		else if (StringUtils.equals(entryId, "expenseentryentity_rule")) {
			return new ShareEntryExcelDataHandler();
		}
		else if(StringUtils.equals(entryId, "entryentity")) {
			return  new TripGridEntryExcelDataHandler();
		}
		else if(StringUtils.equals(entryId, "assetentry")) {
			return  new AssetEntryExcelDataHandler();
		}
		else if(StringUtils.equals(entryId, "expenseentryentity_contract")) {
			// Only the Excel lookup handles the contract entry key; getModelDataHandlerService has
			// no matching branch for it.
			return  new PaymentEntryExcelDataHandler();
		}
		// Same null-on-no-match contract as the model lookup, so a null or unlisted key yields
		// null here too.
		return null;
	}
}
