/*
 * Validates and fills in the imported rows of a public reimbursement bill, writing every result
 * back into the bill's data map. The header step runs the base-class check, then required fields,
 * the pay company and the counterparty. The expense step checks each expense row, resolves its
 * cost company, department, currency and rate, converts amounts and writes the summed total into
 * the header amount fields. The account step checks each payee row and requires its converted
 * receipts to equal that total; when "amount" is absent it reads the "reimburseamount" the expense
 * step wrote, so the expense step must run first. Each failure goes through fail with a row index,
 * the iterator and the logger, and the method returns false.
 */
package kd.fi.er.opplugin.daily.web.importplugin.importdatahandle.importdatahandleimpl;

import static java.math.RoundingMode.HALF_UP;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.ExchangeRateService;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Import handler for public reimbursement bills; each override returns true only when every check
 * passes and leaves the filled-in values in the data map for later steps.
 */
public class PubReimburseBillImportHandle extends ErBillBaseImportHandle {
	
	/**
	 * Checks the bill header: returns false as soon as one rule fails, after reporting it through
	 * fail at the bill's start index.
	 */
	@Override
	public boolean handleHeadData(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {

		// The shared base-class header checks run first; if they fail, none of the checks below
		// run.
		if (!super.handleHeadData(data, iterator, logger)) return false;

		// The header fields are read from and written to this map in place, so later steps see the
		// same objects.
		Map<String, Object> dataMap = data.getData();

		// 事由摘要
		if (dataMap.get("description") == null) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("事由不能为空。", "PubReimburseBillInitImportHandle_18", "fi-er-opplugin"));
			return false;
		}

		// 审核日期
		if (dataMap.get("auditdate") == null) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("审核日期不能为空。", "PubReimburseBillInitImportHandle_19", "fi-er-opplugin"));
			return false;
		}

		// 往来类型
		if (dataMap.get("billpayertype") == null) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("往来类型不能为空。", "PubReimburseBillInitImportHandle_02", "fi-er-opplugin"));
			return false;
		}

		// 支付公司
		if (dataMap.get("paycompany") != null) {
			// The pay company must exist in the organization structure under the fixed view number
			// in the filter; only its number from the import is used for the lookup.
			JSONObject paycompany = (JSONObject) dataMap.get("paycompany");
			String selectFields = "isfreeze";
			QFilter treeTypeFilter = new QFilter("view.number", QCP.equals, "08");
			QFilter orgFilter = new QFilter("org.number", QCP.equals, paycompany.get("number"));
			QFilter filters[] = {treeTypeFilter, orgFilter};
			DynamicObject dynamicObject = BusinessDataServiceHelper
					.loadSingleFromCache("bos_org_structure", selectFields, filters);
			if (dynamicObject == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("支付公司不存在。", "PubReimburseBillInitImportHandle_04","fi-er-opplugin"));
				return false;
			}
		}
		// 支持三种类型的往来信息导入(供应商bd_supplier/客户bd_customer/员工bos_user)
		List<String> billpayertypeArr = new ArrayList<String>() {
			{
				add("bd_supplier");
				add("bd_customer");
				add("bos_user");
			}
		};

		// String.valueOf turns the stored object into text, so a value that is not a String is
		// still compared by its text form.
		if (!billpayertypeArr.contains(String.valueOf(dataMap.get("billpayertype")))) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("往来类型不正确。", "PubReimburseBillInitImportHandle_03", "fi-er-opplugin"));
			return false;
		}

		// The counterparty is looked up only when both the object and its number are present; a
		// bos_user type passes without any lookup because no case handles it.
		if (dataMap.get("billpayerid") != null
				&& ((JSONObject) dataMap.get("billpayerid")).get("number") != null) {
			JSONObject billpayerid = (JSONObject) dataMap.get("billpayerid");
			String payerType = String.valueOf(dataMap.get("billpayertype"));
			switch (payerType) {
				case "bd_customer":// 客户
				case "bd_supplier":// 供应商
					// When the cost company has an id, the base-data filter limits the search to
					// customers or suppliers that company may use; without an id the number alone
					// is searched.
					QFilter orgfilter = null;
					JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
					if(costcompany.getLong("id") != null){
						orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType,costcompany.getLong("id"));
					}

					Map<Object,DynamicObject> map ;
					if(orgfilter == null){
						map = BusinessDataServiceHelper.loadFromCache(payerType,  "id, name, enable",
								new QFilter[] { new QFilter("number", QCP.equals, billpayerid.get("number")) });
					}else{
						map = BusinessDataServiceHelper.loadFromCache(payerType,  "id, name, enable",
								new QFilter[] { new QFilter("number", QCP.equals, billpayerid.get("number")).and(orgfilter)});
					}

					// A null map skips the check; only a non-null map with no values fails, with a
					// message that covers both a missing unit and missing usage rights for the
					// cost company.
					if (map != null) {
						DynamicObject[] accountBanks = map.values().toArray(new DynamicObject[0]);
						if (accountBanks == null || accountBanks.length == 0) {

							this.fail(data.getStartIndex(), iterator, logger,
									ResManager.loadKDString("往来单位不存在或费用承担公司无往来单位使用权限，请检查或联系管理员进行设置。", "PubReimburseBillInitImportHandle_08","fi-er-opplugin"));
							return false;
						}
						break;
					}
					break;
				case "bos_org":// 组织
					map = BusinessDataServiceHelper.loadFromCache("bos_org",  "id,number, name, enable",
							new QFilter[] { new QFilter("number", QCP.equals, billpayerid.get("number")) });
					if (map != null) {
						DynamicObject[] accountBanks = map.values().toArray(new DynamicObject[0]);
						if (accountBanks == null || accountBanks.length == 0) {

							this.fail(data.getStartIndex(), iterator, logger, ResManager.loadKDString("职员不存在。", "PubReimburseBillInitImportHandle_21", "fi-er-opplugin"));
							return false;
						}
						break;
					}
					break;
			}
		}
		return true;
	}

	/**
	 * Checks each expense row in order, fills in cost company, department, currency, rate and
	 * derived amounts on the row, and sums the converted amounts into the header; an empty entry
	 * list returns false without a message.
	 */
	@Override
	public boolean handleExpenseEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {

    	String entityName = data.getEntityMapping().getEntityType().getName();
    	Map<String, Object> dataMap = data.getData();
    	JSONArray expenseEntry = (JSONArray) dataMap.get("expenseentryentity");
		if (expenseEntry.isEmpty()) return false;

		// The cost-organization display mode decides below whether a row may carry its own cost
		// department and company; mode 1 keeps them on the header.
		int costOrgShowTypes = ErCommonUtils.getExpenseAssumeShowTypes((Long) dataMap.get("companyid"));
		BigDecimal amount = new BigDecimal(0);
		for (int i = 0; i < expenseEntry.size(); ++i) {
			Map<String, Object> row = (Map<String, Object>) expenseEntry.get(i);
      		// Row-level failures report this row number rather than the bill's start index.
      		int expIndex = (Integer) row.get("rowNum");

			// 报销金额
			if (row.get("expenseamount") == null) {
				this.fail(expIndex, iterator, logger,
						ResManager.loadKDString("报销金额不能为空。", "PubReimburseBillInitImportHandle_15", "fi-er-opplugin"));
				return false;
			}

			// 费用项目
			if (row.get("expenseitem") == null) {
				this.fail(expIndex, iterator, logger,
						ResManager.loadKDString("费用项目不能为空。", "PubReimburseBillInitImportHandle_16", "fi-er-opplugin"));
				return false;
			}

			// 是否抵扣
			if (row.get("offset") == null) {
				this.fail(expIndex, iterator, logger,
						ResManager.loadKDString("是否抵扣不能为空。", "PubReimburseBillInitImportHandle_17", "fi-er-opplugin"));
				return false;
			}
			JSONObject entryCostDept = (JSONObject) row.get("entrycostdept");
			JSONObject entryCostCompany = (JSONObject) row.get("entrycostcompany");
			if (row.get("happendate") != null) {
				// The happen date must parse as yyyy-MM-dd; a date after now fails unless the
				// standard config switch turns that control off.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date happendate = format.parse(String.valueOf(row.get("happendate")));
					if (happendate.after(new Date())
							&& !ErStdConfig.getBoolean("expense.hanppendDate.noControl")) {
						this.fail(expIndex, iterator, logger, ResManager
								.loadKDString("费用发生日期不应该大于当前时间。", "ReimburseBillImportHandle_40","fi-er-opplugin"));
						return false;
					}
				} catch (ParseException e) {
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("费用发生日期格式不对。", "PubReimburseBillInitImportHandle_01", "fi-er-opplugin"));
					return false;
				}
			}

			JSONObject expenseitem = (JSONObject) row.get("expenseitem");

			// 判断费用项目非空、已启用且是叶子节点
			if (expenseitem == null || StringUtils.isEmpty(expenseitem.getString("number"))) {

				this.fail(expIndex, iterator, logger, ResManager.loadKDString("请输入费用项目", "ReimburseBillImportHandle_24", "fi-er-opplugin"));
				return false;
			} else {
				// Besides being non-empty, the expense item number must pass the enabled,
				// leaf-node and bill-type test for this entity.
				if (!ImportUtils.isenableExpenseItem(expenseitem.getString("number"), entityName)) {
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("费用项目被禁用或非叶子节点或当前单据不可用", "ReimburseBillImportHandle_19",
									"fi-er-opplugin"));
					return false;

				}
			}

			// 判断分录承担公司是否有权限
			DynamicObject entrycostdeptdyn;

			// A row cost company must exist, and its number must be in the list selectable for the
			// row's cost department (or the header's when the row has none) and the bill company.
			if (entryCostCompany != null) {
				String costCompanyNumber = entryCostCompany.getString("number");
				DynamicObject costCompanyObject = ImportUtils.getCompany(costCompanyNumber);
				if (costCompanyObject == null) {
					this.fail(data.getStartIndex(), iterator, logger,
							ResManager.loadKDString("分录费用承担公司不存在或已封存或非叶子节点", "ErBillBaseImportHandle_18", "fi-er-opplugin"));
					return false;
				}

				JSONObject costDeptForCheck = entryCostDept != null ? entryCostDept : (JSONObject) dataMap.get("costdept");
				String orgNumber = costDeptForCheck == null ? null : costDeptForCheck.getString("number");
				entrycostdeptdyn = ImportUtils.getOrgByNumber(orgNumber);

				List<Object> costcompanyNumbers = ErOrgUtils.getCostCompanySelectable(ErCommonUtils.getPk(entrycostdeptdyn), (Long)dataMap.get("companyid"));
				// An empty selectable list puts no limit on the company; only a non-empty list
				// that lacks the number fails.
				if (costcompanyNumbers.size() > 0 && !costcompanyNumbers.contains(costCompanyNumber)) {
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("分录费用承担公司不在选择权限范围内", "ErBillBaseImportHandle_20", "fi-er-opplugin"));
					return false;
				}
			}
			// 分录费用承担部门为空或者费用承担部门显示方式为部门一定为单据部门
			if (entryCostDept != null && entryCostDept.get("number") != null && costOrgShowTypes != 1) {
				// 获取部门对应的公司
				if (entryCostDept != null) {
					String orgNumber = entryCostDept.getString("number");
					DynamicObject org = ImportUtils.getOrgByNumber(orgNumber);
					if (org == null) {

						this.fail(expIndex, iterator, logger,
								ResManager.loadKDString("费用承担部门不存在", "ReimburseBillImportHandle_32", "fi-er-opplugin"));
						return false;
					}

					// The row's cost company is derived from the department's accounting
					// organization: an existing row company only gets its id overwritten, while a
					// missing one is built from that organization.
					Long companyID = CoreBaseBillServiceHelper.getAccountOrgId(false, ErCommonUtils.getPk(org));
					DynamicObject company = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "number",
							new QFilter[] { new QFilter("id", QCP.equals, companyID) });

					if (entryCostCompany!=null&&entryCostCompany.get("number") != null) {
						JSONObject entrycostcompany =(JSONObject) row.get("entrycostcompany");
						entrycostcompany.put("id", company.getPkValue());
					} else {
						JSONObject jsonObject = ImportUtils.packageJsonObject(company);
						jsonObject.put("id", company.getPkValue());
						row.put("entrycostcompany", jsonObject);
					}

					// The first row's department and company are copied to the header, so rows
					// after it that fall into the else branch inherit those values.
					if (i == 0) {
						dataMap.put("costdept", row.get("entrycostdept"));
						dataMap.put("costcompany", row.get("entrycostcompany"));
					}
				}
			}

			else {
				row.put("entrycostdept", dataMap.get("costdept"));
				if(entryCostCompany == null || entryCostCompany.get("number") == null ){
					row.put("entrycostcompany", dataMap.get("costcompany"));
				}
			}

			// In display mode 1 a row company that differs by number from the header cost company
			// fails; a missing row company passes.
			if (costOrgShowTypes == 1) {
				JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
				if (costcompany != null && entryCostCompany!= null && !StringUtils.equals(costcompany.getString("number"), entryCostCompany.getString("number"))) {
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("费用承担公司与部门在单头显示，要求分录承担公司不填或与单头承担公司一致",
									"ReimburseBillImportHandle_36", "fi-er-opplugin"));
					return false;
				}
			}

			if (row.get("std_project") != null)
			// 校验项目
			{
				// The row company is read again here because the steps above may have replaced or
				// defaulted it, so the project filter uses the resolved id.
				entryCostCompany = (JSONObject) row.get("entrycostcompany");
				JSONObject std_project = (JSONObject) row.get("std_project");
				String number = std_project.getString("number");
				QFilter bdProjectFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project",entryCostCompany.getLong("id"));
				// The project must match the number, the fixed status code in the filter, and the
				// usage rights of the row's cost company.
				DynamicObject dynamicObject = BusinessDataServiceHelper
						.loadSingleFromCache("bd_project", "number", new QFilter[] {new QFilter("number", QCP.equals, number),new QFilter("status", QCP.equals, "C"),bdProjectFilter});
				if (dynamicObject == null) {
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("该项目不存在或该核算组织没有项目的使用权限。",
									"PubReimburseBillInitImportHandle_20", "fi-er-opplugin"));
					return false;
				}
			}

			// 校验报销金额
			BigDecimal expenseAmount;
			try {
				// A value that is not a String or does not parse as a number ends in the catch and
				// fails as a bad amount format.
				expenseAmount = new BigDecimal((String) row.get("expenseamount"));
			} catch (Exception e) {
				this.fail(expIndex, iterator, logger,
						ResManager.loadKDString("报销金额格式不正确", "ReimburseBillImportHandle_20", "fi-er-opplugin"));
				return false;
			}

			// 校验费用币别，回填报销汇率
			BigDecimal exchangeRate = BigDecimal.ONE;
			if (row.get("entrycurrency") != null && ((JSONObject)row.get("entrycurrency")).get("number") != null) {
				// A currency that differs from the header currency sets iscurrency to true;
				// putIfAbsent keeps an earlier true from being reset by a later matching row.
				if (!((JSONObject) dataMap.get("currency")).get("number").equals(((JSONObject)row.get("entrycurrency")).get("number")))

					dataMap.put("iscurrency", true);
				else

					dataMap.putIfAbsent("iscurrency", false);
				// The rate date is today unless bizdate is a Date or a parsable yyyy-MM-dd string;
				// an unparsable string fails the row.
				Date bizDate = new Date();// 默认当天
				// The date is today unless bizdate is a Date or a parsable yyyy-MM-dd string.
				if (dataMap.get("bizdate") instanceof Date) {
					bizDate = (Date) dataMap.get("bizdate");
				} else if (dataMap.get("bizdate") instanceof String) {
					try {
						bizDate = new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(dataMap.get("bizdate")));
					} catch (ParseException e) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("申请日期格式不对。", "TripReimburseBillImportHandle_13", "fi-er-opplugin"));
						return false;
					}
				}
				JSONObject entrycurrency = (JSONObject) row.get("entrycurrency");
				String exchangeRateStr = (String) row.get("exchangerate");
				DynamicObject currencyDy = ImportUtils
						.getCurrencyIdByNumber(entrycurrency.getString("number"));

				if (currencyDy == null) {
					this.fail(expIndex, iterator, logger,
							String.format(ResManager
									.loadKDString("编码为%s的币别不存在。", "ErPubBillInitImportBaseHandle_12", "fi-er-opplugin"),
									(entrycurrency.getString("number"))));
					return false;
				}
				// An entered rate is taken as is, and only the quote direction is read from the
				// rate conversion config for the two currencies on the business date.
				if (!StringUtils.isBlank(exchangeRateStr)) {
					try {
						exchangeRate = new BigDecimal(exchangeRateStr);

					} catch (Exception e) {
						this.fail(expIndex, iterator, logger,
								ResManager.loadKDString("汇率数据格式不正确", "ReimburseBillImportHandle_33", "fi-er-opplugin"));
						return false;
					}
					boolean quoteType = ExchangeRateService.getRateConversionConfig((Long) currencyDy.getPkValue(), ((JSONObject)dataMap.get("currency")).getLong("id"), bizDate);
					row.put("quoteType", quoteType ? "1" : "0");
				} else if (currencyDy.getPkValue().equals((((JSONObject)dataMap.get("currency")).getLong("id")))) {
					exchangeRate = BigDecimal.ONE;
				}
				else {
					// The rate table lookup needs both the company and the cost company; a missing
					// one or a missing rate fails with the same message.
					if (dataMap.get("company") == null || dataMap.get("costcompany") == null) {
						this.fail(expIndex, iterator, logger,
								ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
										"PubReimburseBillInitImportHandle_22", "fi-er-opplugin"));
						return false;
					}
					Map<String,Object> exchangeRateAndQuoteType = CommonServiceHelper
							.getExchangeRateAndQuoteTypeNoDefault(((JSONObject)dataMap.get("company")).get("id"),
									((JSONObject)dataMap.get("costcompany")).get("id"),
									(Long) currencyDy.getPkValue(),((JSONObject)dataMap.get("currency")).getLong("id"),
									bizDate);
					if (exchangeRateAndQuoteType.get("exchangeRate") == null) {
						this.fail(expIndex, iterator, logger,
								ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
										"PubReimburseBillInitImportHandle_22", "fi-er-opplugin"));
						return false;
					}
					exchangeRate = (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate");
					row.put("quoteType",exchangeRateAndQuoteType.get("quoteType"));
				}
			} else {

			  // A row without its own currency takes the header currency with quote type "0", so
			  // the rate stays 1 and the amount is only rescaled.
			  row.put("entrycurrency",dataMap.get("currency"));
				row.put("quoteType", "0");
				DynamicObject currencyDy = ImportUtils
						.getCurrencyIdByNumber(((JSONObject)dataMap.get("currency")).getString("number"));

			}
			// The rate is stored as a BigDecimal, replacing the text the import carried.
			row.put("exchangerate",exchangeRate);
			// 单据金额
			Integer amtprecision = ((JSONObject)dataMap.get("currency")).getInteger("amtprecision");
			Object taxrate = row.get("taxrate");
			BigDecimal taxamount = BigDecimal.ZERO;
			// The tax rate is a percentage: "6" on an expense of 106 gives 0.06 and a tax amount
			// of 6.36; any unparsable or non-String value fails the row.
			if (taxrate != null) {
				try {
					 BigDecimal rate = (new BigDecimal((String) taxrate)).divide(new BigDecimal("100"));
					 taxamount = expenseAmount.multiply(rate);
					 row.put("taxamount",taxamount);
				}catch (Exception e){
					this.fail(expIndex, iterator, logger,
							ResManager.loadKDString("税率格式有问题。", "PubReimburseBillInitImportHandle_23", "fi-er-opplugin"));
					return false;
				}
			}
			// Quote type "1" divides by the rate, anything else multiplies, both rounded HALF_UP
			// to the header currency's precision; 100 at rate 7 and precision 2 gives 14.29 by
			// division or 700.00 by multiplication.
			BigDecimal expenseOriAmount = ("1".equals(row.get("quoteType"))) ? expenseAmount.divide(exchangeRate, amtprecision, HALF_UP)
					: expenseAmount.multiply(exchangeRate).setScale(amtprecision, HALF_UP);
			row.put("currexpenseamount", expenseOriAmount.toString());
			row.put("expeapproveamount", expenseAmount.toString());

			row.put("expeapprovecurramount", expenseOriAmount.toString());
			// The bill total sums the converted amounts, not the entered ones.
			amount = amount.add(expenseOriAmount);

			// 校验可抵扣金额
			boolean offset = (boolean) row.get("offset");
			BigDecimal deductibletax = new BigDecimal(0);
			// With offset on, a given deductible tax must parse, be zero or more and not exceed
			// the entered expense amount; a blank value and offset off both store "0".
			if (offset) {
				String deductibletaxeStr = (String) row.get("deductibletax");
				if (!StringUtils.isBlank(deductibletaxeStr)) {
					try {
						deductibletax = new BigDecimal(deductibletaxeStr);
						if (deductibletax.compareTo(new BigDecimal(0)) < 0) {
							this.fail(expIndex, iterator, logger,
									ResManager.loadKDString("可抵扣金额格式不能为负", "ReimburseBillImportHandle_34",
											"fi-er-opplugin"));
							return false;
						}
						if (deductibletax.compareTo(expenseAmount) > 0) {
							this.fail(expIndex, iterator, logger,
									ResManager.loadKDString("抵扣税额大于报销金额", "ReimburseBillImportHandle_31",
											"fi-er-opplugin"));
							return false;
						}
					} catch (Exception e) {
						this.fail(expIndex, iterator, logger,
								ResManager.loadKDString("可抵扣金额格式不正确", "ReimburseBillImportHandle_35",
										"fi-er-opplugin"));
						return false;
					}
				} else
					{
						row.put("deductibletax","0");
					}
			}else {row.put("deductibletax","0");}
			// The incoming orientryamount is saved as price before being replaced by the amount
			// net of tax, for example 106 minus 6.36 gives 99.64.
			row.put("price",row.get("orientryamount"));
			row.put("orientryamount",expenseAmount.subtract(taxamount));
			// When no tax rate was given, the tax amount falls back to the deductible tax, which
			// is zero unless offset supplied one.
			if (row.get("taxamount") == null) row.put("taxamount",deductibletax.toString());
		}

		// All four header amounts get the same converted total; the account step later compares
		// receipts against this value.
		String amountStr = amount.toString();
		dataMap.put("reimburseamount", amountStr);
		dataMap.put("approveamount", amountStr);
    	dataMap.put("notpayamount", amountStr);
		dataMap.put("payamount", amountStr);

		return true;
	}

	/**
	 * Checks each payee row, resolves the payee and its bank, currency and rate, converts each
	 * receipt, and requires the receipt total to equal the reimbursement total.
	 */
	@Override
	public boolean handleAccountEntry(ImportBillData data, Iterator<ImportBillData> iterator, ImportLogger logger) {

		Map<String, Object> dataMap = data.getData();

		BigDecimal reimburseAmountSum = null;
		// An imported header amount takes precedence; otherwise the total written by the expense
		// step is used, and neither parsing fails the bill.
		String amountStr = (String) dataMap.get("amount");
		if (amountStr == null) {
			amountStr = (String) dataMap.get("reimburseamount");
		}
		try {
			reimburseAmountSum = new BigDecimal(amountStr);
		} catch (Exception e) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("报销金额格式不正确", "ErBillBaseImportHandle_7", "fi-er-opplugin"));
			return false;
		}
		BigDecimal receiveAmountSum = new BigDecimal(0);
		// The rate date defaults to today, is replaced by a Date value, and an unparsable string
		// fails the bill.
		Date bizdate = new Date();
		if (dataMap.get("bizdate") instanceof Date) {
			bizdate = (Date) dataMap.get("bizdate");
		}

		if (dataMap.get("bizdate") != null && dataMap.get("bizdate") instanceof String) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				bizdate = sdf.parse(String.valueOf(dataMap.get("bizdate")));
			} catch (ParseException e) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("申请日期格式不对。", "TripReimburseBillImportHandle_13", "fi-er-opplugin"));
				return false;
			}
		}

		JSONArray accountEntry = (JSONArray) dataMap.get("accountentry");
		for (int i = 0; i < accountEntry.size(); i++) {
			DynamicObject accountInfo = null;

			Map<String, Object> row = (Map<String, Object>) accountEntry.get(i);
			// 收款人类型
			if (row.get("payertype") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("收款人类型不能为空。", "PubReimburseBillInitImportHandle_05", "fi-er-opplugin"));
				return false;
			}
			// 收款人
			if (row.get("payername") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("收款人不能为空。", "PubReimburseBillInitImportHandle_11", "fi-er-opplugin"));
				return false;
			}

			String payername = (String) row.get("payername");
			String payerType = String.valueOf(row.get("payertype"));
			// Customers and suppliers are found by number within the cost company's usage rights,
			// organizations through the org structure and then the org itself, payees by payer
			// number; other types skip the lookup and leave accountInfo null.
			switch (payerType) {
				case "bd_customer":// 客户
				case "bd_supplier":// 供应商
					QFilter orgfilter = null;
					JSONObject costcompany = (JSONObject) dataMap.get("costcompany");
					if(costcompany.getLong("id") != null){
						orgfilter = BaseDataServiceHelper.getBaseDataFilter(payerType,costcompany.getLong("id"));
					}
					if(orgfilter == null){
						accountInfo = BusinessDataServiceHelper.loadSingleFromCache(payerType,  "id, number, name, enable",
								new QFilter[] { new QFilter("number", QCP.equals, payername) });
					}else{
						accountInfo = BusinessDataServiceHelper.loadSingleFromCache(payerType,  "id, number, name, enable",
								new QFilter[] { new QFilter("number", QCP.equals, payername).and(orgfilter)});
					}

					if (accountInfo == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("往来单位不存在或费用承担公司无往来单位使用权限，请检查或联系管理员进行设置。", "PubReimburseBillInitImportHandle_08",
										"fi-er-opplugin"));
						return false;
					}
					break;
				case "bos_org":
					// 校验资金组织收款人
					String selectFields = "isfreeze";
					QFilter treeTypeFilter = new QFilter("view.number", QCP.equals, "08");
					QFilter orgFilter = new QFilter("org.number", QCP.equals, payername);
					QFilter filters[] = {treeTypeFilter, orgFilter};
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.loadSingleFromCache("bos_org_structure", selectFields, filters);
					if (dynamicObject == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("该资金组织收款人不存在。", "PubReimburseBillInitImportHandle_06",
										"fi-er-opplugin"));
						return false;
					}

					DynamicObject bosOrg= BusinessDataServiceHelper.loadSingleFromCache("bos_org",  "id,number, name, enable",
							new QFilter[] { new QFilter("number", QCP.equals, payername) });
					if (bosOrg == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("该资金组织收款人不存在。", "PubReimburseBillInitImportHandle_06",
										"fi-er-opplugin"));
						return false;
					}
					accountInfo = bosOrg;
					break;
				case "er_payeer":
					QFilter userFilter = new QFilter("payer.number", QCP.equals, payername);

					DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("er_payeer",  "outpayer, enable", new QFilter[] { userFilter });
					if (applier == null) {

						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("收款人不存在。", "PubReimburseBillInitImportHandle_07", "fi-er-opplugin"));
						return false;
					} else {
						accountInfo = applier;
					}
			}
			// The imported payee number is replaced by the found record's name, or by outpayer for
			// the er_payeer type.
			if (accountInfo != null) {
				if (!"er_payeer".equals(payerType)) {
					row.put("payername", accountInfo.get("name"));
				} else {
					row.put("payername", accountInfo.get("outpayer"));
				}
			}
			// The payee reference is stored under a field chosen by the payer type; the payer type
			// stores the bank account number instead of the record number.
			PayerTypeEnum payerEnum = PayerTypeEnum.getValue(payerType);
			JSONObject casorg = new JSONObject();
			if (accountInfo != null && payerEnum != PayerTypeEnum.PAYER) {
				casorg.put("number", accountInfo.getString("number"));
			}
			if (PayerTypeEnum.CASORG == payerEnum) {
				row.put("casorg", casorg);
			} else if (PayerTypeEnum.SUPPLIER == payerEnum) {
				row.put("supplier", casorg);
			} else if (PayerTypeEnum.CUSTOMER == payerEnum) {
				row.put("customer", casorg);
			} else if (PayerTypeEnum.PAYER == payerEnum) {
				casorg.put("number", row.get("payeraccount"));
				row.put("payer", casorg);
			}

			// 开户银行
			if (row.get("payerbank") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("开户银行不能为空。", "PubReimburseBillInitImportHandle_09", "fi-er-opplugin"));
				return false;
			}
			// 收款金额
			if (row.get("orireceiveamount") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("收款金额不能为空。", "PubReimburseBillInitImportHandle_13", "fi-er-opplugin"));
				return false;
			}
			// 立即支付
			if (row.get("ispaynow") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("立即支付不能为空。", "PubReimburseBillInitImportHandle_14", "fi-er-opplugin"));
				return false;
			}
			// 收款账号
			if (row.get("payeraccount") == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("银行账号不能为空。", "PubReimburseBillInitImportHandle_12", "fi-er-opplugin"));
				return false;
			}

			// 校验开户银行
			JSONObject payerbank = (JSONObject) row.get("payerbank");
			// The bank must exist by number and be enabled.
			QFilter treeTypeFilter = new QFilter("number", QCP.equals, payerbank.get("number"));
			QFilter[] filters = new QFilter[] {treeTypeFilter,new QFilter("enable", QCP.equals, "1")};
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "number",
					filters);
			if (dynamicObject == null) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("开户银行不存在。", "PubReimburseBillInitImportHandle_10", "fi-er-opplugin"));
				return false;
			}

			// 校验币别，回填汇率

			BigDecimal exchangeRate = BigDecimal.ONE;
			// Same rule as in the expense step: a differing account currency sets iscurrency, and
			// a matching one only sets false when no value exists yet.
			if (row.get("accountcurrency") != null && !((JSONObject) dataMap.get("currency")).get("number").equals(((JSONObject) row.get("accountcurrency")).get("number")))
				dataMap.put("iscurrency", true);
			else
				dataMap.putIfAbsent("iscurrency", false);

			// A missing settlement type is filled with the enabled default one when it exists; an
			// entered one fails only when found and disabled, so an unknown number passes.
			if (row.get("paymode") == null ){
				QFilter qFilter = new QFilter("isdefault", "=", true);
				qFilter.and(new QFilter("enable", QCP.equals, true));

				DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype","number,name,enable",new QFilter[]{qFilter});
				if (payMode != null){
					row.put("paymode", ImportUtils.packageJsonObject(payMode));
				}
			}else {
				JSONObject jsonPaymode = ((JSONObject) row.get("paymode"));
				QFilter qFilter = new QFilter("number", "=",jsonPaymode.getString("number") );
				DynamicObject payMode = BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype","number,name,enable",new QFilter[]{qFilter});
				if(payMode != null && !payMode.getBoolean("enable")) {
					this.fail(data.getStartIndex(), iterator, logger,
							ResManager.loadKDString("结算方式被禁用", "ErBillBaseImportHandle_8", "fi-er-opplugin"));
					return false;
				}
			}

			if (row.get("accountcurrency") != null && ((JSONObject) row.get("accountcurrency")).getString("number") != null) {
				JSONObject accountcurrency = ((JSONObject) row.get("accountcurrency"));
				String accountcurrencyNumber = accountcurrency.getString("number");
				DynamicObject currencyDy = ImportUtils.getCurrencyIdByNumber(accountcurrencyNumber);
				if (currencyDy == null) {

					this.fail(data.getStartIndex(), iterator, logger,
							String.format(ResManager.loadKDString("编码为%s的币别不存在。",
											"ErPubBillInitImportBaseHandle_12", "fi-er-opplugin"),
									accountcurrencyNumber));
					return false;
				}
				String exchangeRateStr = (String) row.get("accexchangerate");
				// An entered rate is used as is with the quote direction from the rate config; the
				// same currency as the header gives quote type "0" with rate 1; otherwise the rate
				// table is consulted through the company and cost company.
				if (row.get("accexchangerate") != null) {

					try {
						exchangeRate = new BigDecimal(exchangeRateStr);

					} catch (Exception e) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("汇率数据格式不正确", "ReimburseBillImportHandle_33", "fi-er-opplugin"));
						return false;
					}
					boolean quoteType = ExchangeRateService.getRateConversionConfig((Long) currencyDy.getPkValue(), ((JSONObject) dataMap.get("currency")).getLong("id"), bizdate);
					row.put("accquotetype", quoteType ? "1" : "0");
				} else if (currencyDy.getPkValue().equals((((JSONObject)dataMap.get("currency")).getLong("id")))) {
					row.put("accquotetype", "0");

				}

				else {
					if (dataMap.get("company") == null || dataMap.get("costcompany") == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
										"PubReimburseBillInitImportHandle_22", "fi-er-opplugin"));
						return false;
					}
					Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper
							.getExchangeRateAndQuoteTypeNoDefault(((JSONObject) dataMap.get("company")).get("id"),
									((JSONObject) dataMap.get("costcompany")).get("id"),
									(Long) currencyDy.getPkValue(), ((JSONObject)dataMap.get("currency")).getLong("id"),
									bizdate);
					if (exchangeRateAndQuoteType.get("exchangeRate") == null) {
						this.fail(data.getStartIndex(), iterator, logger,
								ResManager.loadKDString("该币别在汇率表中没有对应的汇率，请联系管理员进行设置或手工填写汇率。",
										"PubReimburseBillInitImportHandle_22", "fi-er-opplugin"));
						return false;
					}
					exchangeRate = (BigDecimal) exchangeRateAndQuoteType.get("exchangeRate");
					row.put("accquotetype", exchangeRateAndQuoteType.get("quoteType"));
				}
			} else {
				// A row without its own currency takes the header currency with rate 1 and quote
				// type "0".
				row.put("accountcurrency", dataMap.get("currency"));
				row.put("accquotetype", "0");
			}
			row.put("accexchangerate", exchangeRate);

			// 单据金额
			Integer amtprecision = null;

				amtprecision= ((JSONObject)dataMap.get("currency")).getInteger("amtprecision");


			// 校验金额
			BigDecimal orireceiveAmount;
			String orireceiveAmountStr = (String) row.get("orireceiveamount");
			try {
				orireceiveAmount = new BigDecimal(orireceiveAmountStr);
			} catch (Exception e) {
				this.fail(data.getStartIndex(), iterator, logger,
						ResManager.loadKDString("请输入正确格式的收款金额", "ErBillBaseImportHandle_11", "fi-er-opplugin"));
				return false;
			}
			// Same conversion as for expenses: quote type "1" divides by the rate, else
			// multiplies, rounded HALF_UP to the header precision.
			BigDecimal receiveAmount = ("1".equals(row.get("accquotetype"))) ? orireceiveAmount.divide(exchangeRate, amtprecision, HALF_UP)
					: orireceiveAmount.multiply(exchangeRate).setScale(amtprecision, HALF_UP);

			receiveAmountSum = receiveAmountSum.add(receiveAmount);
			row.put("receiveamount", receiveAmount);
			// The unpaid amounts start as the full receipt, the original amount in the row
			// currency and the converted amount in the header currency.
			row.put("oriaccnotpayamount", orireceiveAmount);
			row.put("accnotpayamount", receiveAmount);
		}
		// Both totals are rescaled to 10 places before comparing, so 30.00 plus 20.00 matches a
		// total of "50".
		if (receiveAmountSum.setScale(10, HALF_UP).compareTo(reimburseAmountSum.setScale(10, HALF_UP)) != 0) {
			this.fail(data.getStartIndex(), iterator, logger,
					ResManager.loadKDString("收款金额不等于报销金额", "ErBillBaseImportHandle_12", "fi-er-opplugin"));
			return false;
		}

		// Only after the totals match are the header encash amount and import markers set.
		dataMap.put("encashamount", receiveAmountSum);
		dataMap.put("isimport", Boolean.TRUE);
		dataMap.put("reimbursetype","expense");
		return true;
	}
}
