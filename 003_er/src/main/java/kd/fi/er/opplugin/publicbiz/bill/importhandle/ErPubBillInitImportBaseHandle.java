/*
 * Checks and fills in the header and expense-entry data of imported bills, one bill at a time,
 * using lookups against organisations, users, expense items, currencies and exchange rates.
 * handleHeadData runs the common header checks and then a subclass hook, and handleExpenseEntry
 * does the same for the entry rows. Each step returns either an error message or null; a non-blank
 * message is passed to fail together with a row index, and the handler returns false. Header
 * handling must run first, because entry handling reads the currency, company and costcompany
 * values that the header step writes into the shared data map. Two further helpers serve project
 * or estimate bills: one checks bill status and project type, and the other derives each row's
 * amounts and the header totals.
 */
package kd.fi.er.opplugin.publicbiz.bill.importhandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.OrgServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.ErBillImportDataHandle;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

public abstract class ErPubBillInitImportBaseHandle implements ErBillImportDataHandle {

	/**
	 * Allowed values for a row's entrywltype; any other value, null included, is rejected in
	 * handleEntryDataForProjectOrEstimateBill.
	 */
	private static final List<String> entrywltypelist = Arrays.asList("bd_supplier","bd_customer");

	/**
	 * Typed as Object so that contains can take the raw map value directly; only status A or E
	 * passes the check in handleHeadDataForProjectOrEstimateBill.
	 */
	private static final List<Object> billstatuslist = Arrays.asList("A","E");
	
	/**
	 * Stops at the first failing step. The custom hook runs only after the common checks succeed,
	 * so subclasses can rely on org, company, costdept, costcompany and currency already being
	 * filled in.
	 */
	@Override
	public boolean handleHeadData(ImportBillData importBillData, Iterator<ImportBillData> billDataIterator, ImportLogger logger) {
		Map<String, Object> dataMap = importBillData.getData();
		String errMsg = handleCommonHeadData(dataMap);
		if(StringUtils.isNotBlank(errMsg)){
			fail(importBillData.getStartIndex(), billDataIterator, logger, errMsg);
			return false;
		}
		errMsg = handleCustomHeadData(dataMap);
		if(StringUtils.isNotBlank(errMsg)){
			fail(importBillData.getStartIndex(), billDataIterator, logger, errMsg);
			return false;
		}
		return true;
	}

	/**
	 * A common-check error is reported at the bill's start index plus currIndex, the row that
	 * failed. For example, start 10 and a failure on row 2 is reported at 12. An error from the
	 * custom hook is reported at the start index only.
	 */
	@Override
	public boolean handleExpenseEntry(ImportBillData importBillData, Iterator<ImportBillData> billDataIterator, ImportLogger logger) {
		Map<String, Object> dataMap = importBillData.getData();
		
		String errMsg = handleCommonEntryData(dataMap);
		if(StringUtils.isNotBlank(errMsg)){
			int startIndex = importBillData.getStartIndex();
			if(dataMap.get("currIndex") != null){
				startIndex += Integer.parseInt(String.valueOf(dataMap.get("currIndex")));
			}
			fail(startIndex, billDataIterator, logger, errMsg);
			return false;
		}
		errMsg = handleCustomEntryData(dataMap);
		if(StringUtils.isNotBlank(errMsg)){
			fail(importBillData.getStartIndex(), billDataIterator, logger, errMsg);
			return false;
		}
		return true;
	}

	@Override
	public boolean handleAccountEntry(ImportBillData importBillData, Iterator<ImportBillData> billDataIterator, ImportLogger logger) {
		return false;
	}

	/**
	 * Validates the applier and resolves the applying org, company, cost department, accounting
	 * org and base currency, writing each into dataMap as a JSON reference. Returns the first
	 * error message found, or null when all checks pass.
	 */
	protected String handleCommonHeadData(Map<String, Object> dataMap){
		JSONObject applier = (JSONObject) dataMap.get("applier");
		String applierNumber = applier.getString("number");
		DynamicObject user = ImportUtils.getUserByNumber(applierNumber);
		if(user == null){
			return ResManager.loadKDString(String.format("编码为%s的经办人不存在。",applierNumber), "ErPubBillInitImportBaseHandle_0", "fi-er-opplugin");
		}
		if(!user.getBoolean("enable")){
			return ResManager.loadKDString(String.format("编码为%s的申请人被禁用。",applierNumber), "ErPubBillInitImportBaseHandle_1", "fi-er-opplugin");
		}
		//注：申请人部门和组织可能不是同一个组织
        Map<String, Object> userMap =ImportUtils.getUserMap(user);
        dataMap.put("tel", userMap.get("tel"));
        dataMap.put("applierpositionstr", userMap.get("applierpositionstr"));
        Long companyId;
        JSONObject orgJsonObject = (JSONObject) dataMap.get("org");
        // An explicit org must be one of the departments in the user's entryentity; the company is
        // then derived from that department. Without an explicit org, both the org and the company
        // come from the user map.
        if(orgJsonObject != null && orgJsonObject.getString("number") != null){
			Set<String> orgNumbers = user.getDynamicObjectCollection("entryentity").stream()
					.map(v -> v.getDynamicObject("dpt").getString("number")).collect(Collectors.toSet());
			String orgNumber = orgJsonObject.getString("number");
			if(!orgNumbers.contains(orgNumber)){
				return ResManager.loadKDString(String.format("编码为%s的申请人部门不存在。",applierNumber), "ErPubBillInitImportBaseHandle_2", "fi-er-opplugin");
			}
			DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
			// This single-argument freeze check differs from the accounting-org check further
			// down, which passes an extra "10".
			if(ImportUtils.orgFreeze(ErCommonUtils.getPk(org))){
				return ResManager.loadKDString(String.format("编码为%s的申请人部门已封存。",applierNumber), "ErPubBillInitImportBaseHandle_3", "fi-er-opplugin");
			}
			//申请部门对应公司
			companyId = CoreBaseBillServiceHelper.initCompanyByDept(ErCommonUtils.getPk(org));
		}
		else {
			DynamicObject orgDy = (DynamicObject) userMap.get("org");
			orgJsonObject = ImportUtils.packageJsonObject(orgDy);
			dataMap.put("org", orgJsonObject);
			companyId = (Long) userMap.get("company");
		}

		//申请组织
		DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
				new QFilter[] { new QFilter("id", "=", companyId) });

		//申请公司，关联
		JSONObject jsonObjectCompany = new JSONObject();
		// The JSONObject created on the line above is replaced here and never used.
		jsonObjectCompany = ImportUtils.packageJsonObject(company);
		dataMap.put("company", jsonObjectCompany);
		jsonObjectCompany.put("id",company.get("id"));

		//费用承担部门
		JSONObject costDept = (JSONObject) dataMap.get("costdept");
		DynamicObject costOrg = null;
		// A supplied cost department must exist and must not be frozen. Otherwise it defaults to
		// the user's own org from the user map, not to the org chosen above.
		if(costDept != null){
			String orgNumber = costDept.getString("number");
			costOrg = ImportUtils.getOrgByNumber(orgNumber);
			if(costOrg == null){
				return ResManager.loadKDString(String.format("编码为%s的费用承担部门不存在。",orgNumber), "ErPubBillInitImportBaseHandle_7", "fi-er-opplugin");
			}
			if(ImportUtils.orgFreeze(ErCommonUtils.getPk(costOrg))){
				return ResManager.loadKDString(String.format("编码为%s的费用承担部门已封存。",orgNumber), "ErPubBillInitImportBaseHandle_8", "fi-er-opplugin");
			}
		}
		else {
			costOrg = (DynamicObject) userMap.get("org");
			orgJsonObject = ImportUtils.packageJsonObject(costOrg);
			dataMap.put("costdept", orgJsonObject);
		}

		//核算组织
		Long costCompanyId = null;
		JSONObject costCompanyJson = (JSONObject) dataMap.get("costcompany");
		//核算组织，关联
		JSONObject companyJson = null;
		// An explicit accounting org must exist, must not be frozen and must pass isAccountingOrg.
		// When it is blank, the org is derived from the cost department through getAccountOrgId.
		// Either way costcompany ends up with an id.
		if(costCompanyJson != null && StringUtils.isNotBlank(costCompanyJson.getString("number"))){
			String orgNumber = costCompanyJson.getString("number");
			DynamicObject costCompany = ImportUtils.getOrgByNumber(orgNumber);

			if(costCompany == null){
				return ResManager.loadKDString(String.format("编码为%s的核算组织不存在。",orgNumber), "ErPubBillInitImportBaseHandle_4", "fi-er-opplugin");
			}
			if(ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompany),"10")){
				return ResManager.loadKDString(String.format("编码为%s的核算组织已封存。",orgNumber), "ErPubBillInitImportBaseHandle_5", "fi-er-opplugin");
			}
			boolean accountingOrg = OrgServiceHelper.isAccountingOrg(orgNumber);
			if(!accountingOrg){
				return ResManager.loadKDString(String.format("编码为%s的核算组织的职能不是核算组织。",orgNumber), "ErPubBillInitImportBaseHandle_17", "fi-er-opplugin");
			}
			companyJson = ImportUtils.packageJsonObject(costCompany);
			costCompanyId = (Long) costCompany.get("id");
			companyJson.put("id",costCompanyId);
			//核算组织，关联
			dataMap.put("costcompany", companyJson);
		}
		else {
			//费用承担部门对应核算组织
			Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(costOrg));
			DynamicObject costCompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
					new QFilter[] { new QFilter("id", "=", companyID) });
			costCompanyId = companyID;
			companyJson = ImportUtils.packageJsonObject(costCompany);
			companyJson.put("id", costCompany.getPkValue());
			//核算组织，关联
			dataMap.put("costcompany", companyJson);
		}

		// 本位币 根据申请公司和核算公司来判断
		DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompanyId);
		if (currency == null) {
			//本位币为空
			return ResManager.loadKDString("本位币为空", "ErPubBillInitImportBaseHandle_24",
					"fi-er-opplugin");
		}
		JSONObject jsonCurr = ImportUtils.packageJsonObject(currency);
		jsonCurr.put("id",currency.get("id"));
		jsonCurr.put("amtprecision",currency.getInt("amtprecision"));
		//申请组织本位币，关联
		dataMap.put("currency", jsonCurr);

		// Null signals success to handleHeadData.
		return null;
	}
	
	/**
	 * Extension point for subclasses; the default adds no header checks.
	 */
	protected String handleCustomHeadData(Map<String, Object> dataMap){
		return null;
	}
	
	/**
	 * Validates each expense row and fills in its defaults, exchange rate and quoteType, then
	 * flags the header when the rows use a currency other than the base currency. It stops at the
	 * first bad row.
	 */
	protected String handleCommonEntryData(Map<String, Object> dataMap){
		JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");

		// Requires the currency that handleCommonHeadData stored, so the header must already have
		// been processed.
		String headCurrencyNumber = ((JSONObject)dataMap.get("currency")).getString("number");
		Set<String> entryCurrencySet = new HashSet<>(expenseEntry.size());

		for (int i = 0; i < expenseEntry.size(); i++) {
			// Written before a row is checked, so that on an early return it names the failing row
			// for handleExpenseEntry's error index.
			dataMap.put("currIndex",i);
			Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
			JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");
			JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
			// A row's own accounting org gets the same three checks as the header's. A blank one
			// inherits the header costcompany.
			if(entryCostCompany != null && entryCostCompany.get("number") != null){
				String entryCostCompanyNumber = entryCostCompany.getString("number");
				DynamicObject costCompanyOrg = ImportUtils.getOrgByNumber(entryCostCompanyNumber);
				if(costCompanyOrg == null){
					return ResManager.loadKDString(String.format("编码为%s的核算组织不存在。",entryCostCompanyNumber), "ErPubBillInitImportBaseHandle_4", "fi-er-opplugin");
				}
				if(ImportUtils.orgFreeze(ErCommonUtils.getPk(costCompanyOrg),"10")){
					return ResManager.loadKDString(String.format("编码为%s的核算组织已封存。",entryCostCompanyNumber), "ErPubBillInitImportBaseHandle_5", "fi-er-opplugin");
				}
				boolean accountingOrg = OrgServiceHelper.isAccountingOrg(entryCostCompanyNumber);
				if(!accountingOrg){
					return ResManager.loadKDString(String.format("编码为%s的核算组织的职能不是核算组织。",entryCostCompanyNumber), "ErPubBillInitImportBaseHandle_17", "fi-er-opplugin");
				}
			}
			else {
				// Blank row values inherit the header accounting org; the cost department below
				// inherits the header costdept.
				row.put("entrycostcompany", dataMap.get("costcompany"));
			}
			//明细费用承担部门
			if(entryCostDept != null && entryCostDept.get("number") != null){
				String entryCostDeptNumber = entryCostDept.getString("number");
				DynamicObject costDeptOrg = ImportUtils.getOrgByNumber(entryCostDeptNumber);
				if(costDeptOrg == null){
					return ResManager.loadKDString(String.format("编码为%s的费用承担部门不存在。",entryCostDeptNumber), "ErPubBillInitImportBaseHandle_7", "fi-er-opplugin");
				}
				if(ImportUtils.orgFreeze(ErCommonUtils.getPk(costDeptOrg))){
					return ResManager.loadKDString(String.format("编码为%s的费用承担部门已封存。",entryCostDeptNumber), "ErPubBillInitImportBaseHandle_8", "fi-er-opplugin");
				}
			}
			else {
				row.put("entrycostdept", dataMap.get("costdept"));
			}
			//费用项目
			JSONObject expenseitem = (JSONObject) row.get("expenseitem");
			// The expense item is required; it must exist, be enabled (enable equal to "1") and
			// not be explicitly marked non-leaf.
			if(expenseitem == null){
				return ResManager.loadKDString("费用项目不能为空。", "ErPubBillInitImportBaseHandle_9", "fi-er-opplugin");
			}
			String expenseitemnumber = expenseitem.getString("number");
			DynamicObject expenseitemDy = BusinessDataServiceHelper.loadSingleFromCache("er_expenseitemedit", 
					"enable,isleaf", new QFilter[] { new QFilter("number", "=", expenseitemnumber) });
			if(expenseitemDy == null){
				return ResManager.loadKDString(String.format("编码为%s的费用项目不存在。",expenseitemnumber), "ErPubBillInitImportBaseHandle_10", "fi-er-opplugin");
			}
			if(!"1".equals(expenseitemDy.getString("enable"))){
				return ResManager.loadKDString(String.format("编码为%s的费用项目已禁用。",expenseitemnumber), "ErPubBillInitImportBaseHandle_11", "fi-er-opplugin");
			}
			// Only an explicit false rejects the item, so a null isleaf value passes.
			if(Boolean.FALSE.equals(expenseitemDy.getBoolean("isleaf"))){
				return ResManager.loadKDString(String.format("编码为%s的费用项目不是叶子节点。",expenseitemnumber), "ErPubBillInitImportBaseHandle_6", "fi-er-opplugin");
			}
			QFilter filter = new QFilter("expenseitem.number", "=", expenseitemnumber);
			// When the expense item has related departments, the row's cost department, which may
			// be the inherited header costdept, must be one of them.
			DynamicObjectCollection relDepts = QueryServiceHelper.query("bd_expitemreldept", "relorg.number", new QFilter[]{filter});
			if(relDepts != null && relDepts.size() > 0){
				JSONObject entrycostdept = (JSONObject) row.get("entrycostdept");
				String number = entrycostdept.getString("number");
				List<String> relnumbers = relDepts.stream().map(e -> e.getString("relorg.number")).collect(Collectors.toList());
				if(!relnumbers.isEmpty() && !relnumbers.contains(number)){
					return ResManager.loadKDString(String.format("编码为%s的费用项目关联部门与费用承担部门不匹配。",expenseitemnumber), "ErPubBillInitImportBaseHandle_20", "fi-er-opplugin");
				}
			}

			//币别
			JSONObject entryCurrency = (JSONObject) row.get("entrycurrency");
			// The entry currency is read without a null check, and an unknown number is rejected.
			// Every valid currency number is collected for the iscurrency decision after the loop.
			String entryCurrencyNumber = entryCurrency.getString("number");
			DynamicObject currencyDy = ImportUtils.getCurrencyIdByNumber(entryCurrencyNumber);
			if(currencyDy == null){
				return ResManager.loadKDString(String.format("编码为%s的币别不存在。",entryCurrencyNumber), "ErPubBillInitImportBaseHandle_12", "fi-er-opplugin");
			}
			entryCurrencySet.add(currencyDy.getString("number"));
			Date bizdate;
			// The header bizdate is parsed as yyyy-MM-dd again on every row; when it is absent,
			// the current date is used for rate lookups.
			if(dataMap.get("bizdate") != null){
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

				try {
					bizdate = format.parse(dataMap.get("bizdate").toString());
				} catch (ParseException e) {
					return ResManager.loadKDString("申请日期格式有问题。", "ErPubBillInitImportBaseHandle_26", "fi-er-opplugin");
				}
			}
			else {
				bizdate = new Date();
			}
			BigDecimal exchangerate = null;
			Object exchangerateobj = row.get("exchangerate");
			// A supplied rate is used as given, either a BigDecimal or a numeric String. quoteType
			// becomes "1" when getRateConversionConfig returns true, otherwise "0".
			if(exchangerateobj != null){
				if(exchangerateobj instanceof BigDecimal) {
					exchangerate = (BigDecimal) exchangerateobj;
				}
				else {
					try {
						exchangerate = new BigDecimal((String)exchangerateobj);
					} catch (Exception e) {
						return ResManager.loadKDString("汇率格式不正确。", "ErBillBaseImportHandle_10", "fi-er-opplugin");
					}
				}
				boolean quoteType = ExchangeRateService.getRateConversionConfig((Long)currencyDy.getPkValue(), ((JSONObject)dataMap.get("currency")).getLong("id"), bizdate);
				row.put("quoteType", quoteType ? "1" : "0");
			}
			else {
				//如果外币等于本位币
				if (currencyDy.getPkValue().equals(((JSONObject)dataMap.get("currency")).getLong("id"))) {
					exchangerate = BigDecimal.ONE;
				}
				else if(dataMap.get("company") != null && dataMap.get("costcompany") != null){
					Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateAndQuoteTypeNoDefault(
							((JSONObject) dataMap.get("company")).get("id"),
							((JSONObject) dataMap.get("costcompany")).get("id"), (Long) currencyDy.getPkValue(),
							((JSONObject) dataMap.get("currency")).getLong("id"), bizdate);
					exchangerate = (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate");
					row.put("quoteType", exchangeRateAndQuoteType.get("quoteType"));
				}
			}
			// This also covers a different currency when company or costcompany is missing, since
			// no rate is assigned in that case.
			if (exchangerate == null) {
				return ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。", "ErPubBillInitImportBaseHandle_27", "fi-er-opplugin");
			}
			row.put("exchangerate", exchangerate);
		}

		// Sets iscurrency unless every row uses the base currency. With base X, rows {X} leave it
		// unset, while rows {X, Y} or {Y} set it to "1". It also stays unset when there are no
		// rows.
		if (!entryCurrencySet.isEmpty() && (!entryCurrencySet.contains(headCurrencyNumber) ||
				(entryCurrencySet.contains(headCurrencyNumber) && entryCurrencySet.size() > 1))) {
			dataMap.put("iscurrency", "1");
		}

		return null;
	}
	
	/**
	 * Extension point for subclasses; the default adds no entry checks.
	 */
	protected String handleCustomEntryData(Map<String, Object> dataMap){
		return null;
	}
	/**
	 * 单据头处理
	 */
	protected String handleHeadDataForProjectOrEstimateBill(Map<String, Object> dataMap){
		// Only A or E is accepted. A clears auditdate, and E without an auditdate gets the current
		// time.
		if(!billstatuslist.contains(dataMap.get("billstatus"))){
			return ResManager.loadKDString("单据状态只能为暂存或者审核通过","ErPubBillInitImportBaseHandle_25",
					"fi-er-opplugin");
		}
		else if("A".equals(dataMap.get("billstatus"))){
			dataMap.put("auditdate",null);
		}
		else if("E".equals(dataMap.get("billstatus")) && dataMap.get("auditdate") == null){
			dataMap.put("auditdate", new Date());
		}

		// The project type is optional. When it is given, it must exist and not have enable "0",
		// and the expense item numbers on its entries are stored so the entry step can require
		// each row's item to be among them.
		JSONObject projectType = (JSONObject) dataMap.get("projecttype");
		if(projectType != null){
			String projectTypeNumber = projectType.getString("number");
			DynamicObject projectTypeDy = BusinessDataServiceHelper.loadSingleFromCache("er_projecttype", "id,entryentity.expenseitem,enable", new QFilter[] { new QFilter("number", "=", projectTypeNumber) });
			if(projectTypeDy == null){
				return ResManager.loadKDString(String.format("编码为%s的业务分类不存在。",projectTypeNumber), "ErPubBillInitImportBaseHandle_16", "fi-er-opplugin");
			}
			if("0".equals(projectTypeDy.get("enable"))) {
				return ResManager.loadKDString(String.format("编码为%s的业务分类不可用。",projectTypeNumber),
						"ErPubBillInitImportBaseHandle_23",
						"fi-er-opplugin");
			}
			DynamicObjectCollection entryentity = projectTypeDy.getDynamicObjectCollection("entryentity");
			if(!entryentity.isEmpty()){
				List<String> entryExpItemNumbers = entryentity.stream().map(e -> e.getString("expenseitem.number")).collect(Collectors.toList());
				if(!entryExpItemNumbers.isEmpty()){
					dataMap.put("projectTypeExpItemNumbers", entryExpItemNumbers);
				}
			}
		}

		// Fixed markers for every bill that passes these checks.
		dataMap.put("detailtype", "biztype_applybill");
		dataMap.put("changetype", "A");
		dataMap.put("isimport","1");
		return null;
	}

	/**
	 * 单据体处理
	 */
	protected String handleEntryDataForProjectOrEstimateBill(Map<String, Object> dataMap){
		// Derives all of a row's amounts from expenseamount and sums the base-currency figures
		// into header totals. It relies on exchangerate and quoteType from handleCommonEntryData,
		// on currency.amtprecision from the header, and on projectTypeExpItemNumbers from the
		// header helper.
		String billstatus = (String) dataMap.get("billstatus");
		JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
		BigDecimal applyamount = BigDecimal.ZERO;
		BigDecimal approveamount = BigDecimal.ZERO;
		BigDecimal acapproveamount = BigDecimal.ZERO;
		BigDecimal balanceamount = BigDecimal.ZERO;
		BigDecimal usedamount = BigDecimal.ZERO;
		BigDecimal billcanloanamount = BigDecimal.ZERO;
		BigDecimal loanedamount = BigDecimal.ZERO;
		Object projectTypeExpItemNumbers = dataMap.get("projectTypeExpItemNumbers");
		for (int i = 0; i < expenseEntry.size(); i++) {
			Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);

			// Applies only when the project type listed expense items; each row's item must then
			// be among them.
			if(projectTypeExpItemNumbers != null){
				String expenseitemnumber = ((JSONObject)row.get("expenseitem")).getString("number");
				List<String> ptExpItemNumbers = (List<String>) projectTypeExpItemNumbers;
				if(!ptExpItemNumbers.contains(expenseitemnumber)){
					return ResManager.loadKDString(String.format("编码为%s的费用项目与业务分类所关联的费用项目不匹配。",expenseitemnumber), "ErPubBillInitImportBaseHandle_21", "fi-er-opplugin");
				}
			}
			//申请金额
			BigDecimal expenseamount = BigDecimal.ZERO;
			// A bad or missing amount throws KDBizException rather than returning a message, so it
			// leaves through the caller as an exception instead of taking the fail path.
			try {
				expenseamount = new BigDecimal((String) row.get("expenseamount"));
			} catch (Exception e) {
				throw new KDBizException(String.format(ResManager.loadKDString("请检查金额输入格式是否正确。",
						"ErPubBillInitImportBaseHandle_28",
						"fi-er-opplugin")));
			}
			//可报销金额
			BigDecimal orgiexpebalanceamount = expenseamount;
			Object orgiexpebalanceamountobj =  row.get("orgiexpebalanceamount");
			if(orgiexpebalanceamountobj != null){
				try {
					orgiexpebalanceamount = new BigDecimal((String) orgiexpebalanceamountobj);
				} catch (Exception e) {
					throw new KDBizException(String.format(ResManager.loadKDString("请检查金额输入格式是否正确。",
							"ErPubBillInitImportBaseHandle_28",
							"fi-er-opplugin")));
				}
				if(orgiexpebalanceamount.compareTo(expenseamount) > 0){
					return ResManager.loadKDString("可报销金额不能大于申请金额。", "ErPubBillInitImportBaseHandle_18", "fi-er-opplugin");
				}
			}
			row.put("orgiexpebalanceamount", orgiexpebalanceamount);
			//可预付金额
			BigDecimal canloanamount = expenseamount;
			Object canloanamountobj = row.get("canloanamount");
			if(canloanamountobj != null){
				try {
					canloanamount = new BigDecimal((String) canloanamountobj);
				} catch (Exception e) {
					throw new KDBizException(String.format(ResManager.loadKDString("请检查金额输入格式是否正确。",
							"ErPubBillInitImportBaseHandle_28",
							"fi-er-opplugin")));
				}
				if(canloanamount.compareTo(expenseamount)>0){
					return ResManager.loadKDString("可预付金额不能大于申请金额。", "ErPubBillInitImportBaseHandle_19", "fi-er-opplugin");
				}
			}
			row.put("canloanamount", canloanamount);

			// The cost centre is checked only when a number is supplied.
			JSONObject entryCostCenter = (JSONObject) row.get("std_entrycostcenter");
			if(entryCostCenter != null){
				String entryCostCenterNumber = entryCostCenter.getString("number");
				if (entryCostCenterNumber != null) {
					DynamicObject costCenter = ImportUtils.getCostCenterByNumber(entryCostCenterNumber);
					if (costCenter == null) {
						return ResManager.loadKDString(String.format("编码为%s的成本中心不存在。", entryCostCenterNumber),
								"ErPubBillInitImportBaseHandle_13", "fi-er-opplugin");
					}
				}
			}

			int amtprecision = ((JSONObject)dataMap.get("currency")).getInteger("amtprecision");
			//往来单位
			String entrywltypenumber = (String) row.get("entrywltype");
			// A null or unlisted entrywltype is rejected.
			if(!entrywltypelist.contains(entrywltypenumber)){
				return ResManager.loadKDString("往来单位不存在。", "ErPubBillInitImportBaseHandle_14", "fi-er-opplugin");
			}

			// A supplied taxamount wins. Otherwise a tax rate given as a percentage derives it,
			// and with neither the tax is zero. Example: amount 113, rate "13", precision 2 gives
			// 113/1.13 = 100.00, then times 0.13 = 13.00.
			Object taxamountobj = row.get("taxamount");
			BigDecimal taxamount =  BigDecimal.ZERO;
			if(taxamountobj == null){
				Object taxrate = row.get("taxrate");
				if(taxrate != null){
					BigDecimal rate = new BigDecimal((String)taxrate).divide(new BigDecimal("100"));
					taxamount = (expenseamount.divide(BigDecimal.ONE.add(rate),amtprecision,BigDecimal.ROUND_HALF_UP)).multiply(rate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
				}
			}
			else {
				taxamount = new BigDecimal((String)taxamountobj);
			}
			row.put("taxamount",taxamount);
			//关联金额
			BigDecimal orientryamount = expenseamount.subtract(taxamount);
			row.put("orientryamount",orientryamount);
			BigDecimal exchangerate = (BigDecimal)row.get("exchangerate");

			//申请本位币金额
			BigDecimal currexpenseamount = "1".equals(row.get("quoteType")) ?
					expenseamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) : expenseamount.multiply(exchangerate).
					setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("currexpenseamount",currexpenseamount);

			//核准金额
			BigDecimal expeapproveamount = expenseamount;
			row.put("expeapproveamount",expeapproveamount);
			//核准本位币金额
			BigDecimal expeapprovecurramount = "1".equals(row.get("quoteType")) ?
					expeapproveamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					expeapproveamount.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("expeapprovecurramount",expeapprovecurramount);
			//核准不含税金额
			BigDecimal price = expeapproveamount.subtract(taxamount);
			row.put("price",expeapproveamount.subtract(taxamount));
			//核准不含税本位币金额
			BigDecimal curprice = "1".equals(row.get("quoteType")) ?
					price.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					price.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("curprice",curprice);
			//冲销后可报销金额
			BigDecimal expebalanceamount = "1".equals(row.get("quoteType")) ?
					orgiexpebalanceamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					orgiexpebalanceamount.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("expebalanceamount",expebalanceamount);
			//预占金额
			BigDecimal reimbursedamount = expeapproveamount.subtract(orgiexpebalanceamount);
			row.put("reimbursedamount",reimbursedamount);
			//预占本位币金额
			BigDecimal reimbursedcurramount = "1".equals(row.get("quoteType")) ?
					reimbursedamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					reimbursedamount.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("reimbursedcurramount",reimbursedcurramount);
			//可预付本位币金额
			BigDecimal canloancurramount = "1".equals(row.get("quoteType")) ?
					canloanamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					canloanamount.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("canloancurramount",canloancurramount);
			//已付金额
			BigDecimal pushedamount = expeapproveamount.subtract(canloanamount);
			row.put("pushedamount",pushedamount);
			//已付本位币金额
			BigDecimal pushedcurramount = "1".equals(row.get("quoteType")) ?
					pushedamount.divide(exchangerate, amtprecision, BigDecimal.ROUND_HALF_UP) :
					pushedamount.multiply(exchangerate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
			row.put("pushedcurramount",pushedcurramount);


			// The header totals sum base-currency amounts only.
			applyamount = applyamount.add(currexpenseamount);

			approveamount = approveamount.add(expeapprovecurramount);

			balanceamount = balanceamount.add(expebalanceamount);

			usedamount = usedamount.add(reimbursedcurramount);

			billcanloanamount =billcanloanamount.add(canloancurramount);

			loanedamount = loanedamount.add(pushedcurramount);

			// Only approved (E) bills copy the approved, tax and net values into the ac fields.
			// For status A, acapproveamount stays zero.
			if("E".equals(billstatus)){
				//核定金额
				BigDecimal acexpeapproveamount = expeapproveamount;
				row.put("acexpeapproveamount",acexpeapproveamount);
				//核定本位币金额
				BigDecimal acexpeapprovecurramount = expeapprovecurramount;
				row.put("acexpeapprovecurramount",acexpeapprovecurramount);
				//核定税额
				BigDecimal actaxamount = taxamount;
				row.put("actaxamount",actaxamount);
				//核定费用金额(关联金额)
				BigDecimal acorientryamount = orientryamount;
				row.put("acorientryamount",acorientryamount);
				//核定不含税金额
				BigDecimal acprice = price;
				row.put("acprice",acprice);
				//核定不含税本位币金额
				BigDecimal accurprice = curprice;
				row.put("accurprice",accurprice);

				acapproveamount = acapproveamount.add(acexpeapprovecurramount);
			}

		}

		// The totals overwrite whatever header values were imported.
		dataMap.put("applyamount",applyamount);
		dataMap.put("approveamount",approveamount);
		dataMap.put("balanceamount",balanceamount);
		dataMap.put("usedamount",usedamount);
		dataMap.put("billcanloanamount",billcanloanamount);
		dataMap.put("loanedamount",loanedamount);
		dataMap.put("acapproveamount",acapproveamount);
		return null;
	}
	
}
