/*
 * Resolves an organization's base currency and exchange-rate table from accounting base data, and
 * loads currency records from bd_currency. The Object overloads read the applying company's
 * currency-source parameter: "company" goes through that company's accounting organization, while
 * "costcompany" reads the cost company's accounting info directly. The Long overloads map an
 * organization to its accounting organization in getBaseCurrencyAndExrateTable, then pick the
 * baseCurrencyID or exchangeRateTableID entry. Currency ids become objects through
 * getCurrencyObjectById. Null inputs and empty lookups yield null.
 */
package kd.fi.er.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class BaseCurrencyServiceHelper {

	private static Log logger = LogFactory.getLog(BaseCurrencyServiceHelper.class);

	public static DynamicObject getRMBCurrency() {
		DynamicObject currency = null;//币别--人民币
		// Matches on the localized resource text, so the lookup depends on that string equalling
		// the stored currency name; only the id column is read, and the first row wins if several
		// match.
		QFilter qFilter = new QFilter("name", "=", ResManager.loadKDString("人民币", "BaseCurrencyServiceHelper_0", "fi-er-business",new Object[0]));//人民币
		DynamicObjectCollection currencys = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{qFilter});
		if (currencys.size() > 0) {
			currency = currencys.get(0);
		}
		return currency;
	}

	public static DynamicObject getCurrencyObjectById(Long currencyId) {
		if (currencyId == null) {
			return null;
		}

		QFilter filter = new QFilter("id", "=", currencyId);
		String selectProperties = "id,number,name,amtprecision,priceprecision,sign,isshowsign";
		// The cache result is keyed by id, so an id with no record gives a null map entry and the
		// method returns null.
		Map<Object, DynamicObject> currencyMap = BusinessDataServiceHelper.loadFromCache("bd_currency", selectProperties, new QFilter[]{filter});

		if (currencyMap.get(currencyId) != null) {
			return currencyMap.get(currencyId);
		}
		return null;
	}

	/**
	 * 获取组织对应的币别信息
	 *
	 * @param company     申请组织
	 * @param costCompany 费用承担组织
	 * @return 获取组织的币别信息
	 */
	public static DynamicObject getBaseCurrencyObject(Object company, Object costCompany) {

		// A null company or an unrecognized source gives a null id, which getCurrencyObjectById
		// turns into a null result.
		Long baseCurrencyId = getBaseCurrencyId(company, costCompany);

		return getCurrencyObjectById(baseCurrencyId);

	}

	public static Long getBaseCurrencyId(Object company, Object costCompany) {


		if (company == null) {
			return null;
		}
		// 获取取币别的来源
		String currencySource = SystemParamterUtil.getCurrencySource(company);

		// With the "company" source the cost company is ignored; with "costcompany" and a null
		// cost company, neither branch runs and null is returned.
		if (StringUtils.equals("company", currencySource)) {//申请承担
			return getBaseCurrencyId(ErCommonUtils.getPk(company));
		} else if (StringUtils.equals("costcompany", currencySource) && costCompany != null) {//费用承担

			// Unlike the company branch, the cost company's key goes straight to
			// getBaseAccountingInfo without first being mapped to an accounting organization.
			Map<String, Long> currencyAndExrateTable = BaseDataServiceHelper.getBaseAccountingInfo(ErCommonUtils.getPk(costCompany));
			return currencyAndExrateTable != null && !currencyAndExrateTable.isEmpty() ? currencyAndExrateTable.get("baseCurrencyID") : null;
		}

		return null;
	}


	public static Long getExrateTableId(Object company, Object costCompany) {
		if (company == null) {
			return null;
		}

		// Starts empty so that when neither branch matches, the final check sees an empty map and
		// returns null.
		Map<String, Long> exchangeRateTableMap = new HashMap<>();

		// 获取取币别的来源
		String currencySource = SystemParamterUtil.getCurrencySource(company);
		if (StringUtils.equals("company", currencySource)) {//申请承担
			exchangeRateTableMap = getBaseCurrencyAndExrateTable(ErCommonUtils.getPk(company));
		} else if (StringUtils.equals("costcompany", currencySource) && costCompany != null) {
			exchangeRateTableMap = BaseDataServiceHelper.getBaseAccountingInfo(ErCommonUtils.getPk(costCompany));
		}

		return exchangeRateTableMap != null && !exchangeRateTableMap.isEmpty() ? exchangeRateTableMap.get("exchangeRateTableID") : null;
	}

	/**
	 * 获取组织对应的币别信息
	 *
	 * @param orgId 申请组织
	 * @return 获取组织的币别信息
	 */
	public static DynamicObject getBaseCurrencyObject(Long orgId) {

		if (orgId == null)
			return null;
		Long currencyId = getBaseCurrencyId(orgId);
		DynamicObject currencyObject = getCurrencyObjectById(currencyId);

		return currencyObject;
	}

	public static Long getBaseCurrencyId(Long orgId) {

		if (orgId == null)
			return null;
		Map<String, Long> currency = getBaseCurrencyAndExrateTable(orgId);
		// A map holding only exchangeRateTableID passes the size check but fails the key check, so
		// null is returned.
		if (currency != null && currency.size() >= 1 && currency.get("baseCurrencyID") != null) {
			return currency.get("baseCurrencyID");
		}
		return null;
	}


	public static Long getExrateTableId(Long orgId) {

		if (orgId == null)
			return null;
		Map<String, Long> exchangeRateTableMap = getBaseCurrencyAndExrateTable(orgId);
		if (exchangeRateTableMap != null && exchangeRateTableMap.size() >= 1 && exchangeRateTableMap.get("exchangeRateTableID") != null) {
			return exchangeRateTableMap.get("exchangeRateTableID");
		}
		return null;
	}

	/**
	 * 获取当前行政组织对应的财务组织的信息：本位币、汇率表。
	 *
	 * @param companyId 行政组织
	 * @return 本位币、汇率表，取不到时为 null
	 */
	public static Map<String, Long> getBaseCurrencyAndExrateTable(Long companyId) {
		if (companyId == null) {
			return null;
		}
		Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(companyId, Boolean.FALSE);
		// An accounting organization id of 0 is treated as absent, the same as null.
		if (accountOrgId == null || accountOrgId.compareTo(0L) == 0) {
			return null;
		}
		Map<String, Long> currencyAndExrateTable = BaseDataServiceHelper.getBaseAccountingInfo(accountOrgId);
		// Logs before the emptiness check, so null and empty results are logged too.
		logger.info(" 获取的行政组织对应的本位币、汇率表" + SerializationUtils.toJsonString(currencyAndExrateTable));
		if (currencyAndExrateTable != null && currencyAndExrateTable.size() >= 1) {
			return currencyAndExrateTable;
		}

		return null;
	}
}
