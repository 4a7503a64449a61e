/*
 * Batch import plugin for personal reimbursement quota rows. save first gathers every row's cost
 * company number and loads those organizations into costCompanyMap in one query. It then passes
 * each row to validBillData, which checks the referenced base data, fills totalamount according to
 * the expense item's control method, and looks for a stored er_reimburseamount record with the
 * same company, employee, item, currency and year. Failing rows are logged and removed before the
 * base save runs. When a stored record is found in override mode, its id is written into the row,
 * and "id" is the key field this plugin declares.
 */
package kd.fi.er.opplugin.web.reimctl.importdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.constant.ErExpenseItemConstant;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * @desc 个人额度转入
 */
public class PersonReimCtlImportDataOp extends BatchImportPlugin {
	/**
	 * Static platform log. Inside save the ImportLogger parameter of the same name shadows it,
	 * while validBillData and validateNumber write to this log.
	 */
	private static final Log logger = LogFactory.getLog(PersonReimCtlImportDataOp.class);
	/**
	 * Possible values of the "importtype" option; validBillData compares the option only with NEW,
	 * which rejects rows that match a stored record.
	 */
	public static final String NEW = "new";
	public static final String OVERRIDE = "override";
	public static final String OVERRIDE_NEW = "overridenew";
	// 核算组织的map
	private Map<String, DynamicObject> costCompanyMap = new ConcurrentHashMap<>(3);

	/**
	 * Validation has to finish before super.save, because only rows still left in rowdatas reach
	 * the base import.
	 */
	@Override
	public ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
		// Maps the duplicate key built in validBillData to the start row of the first row that
		// passed with that key, so a repeat within the same batch can point back to it.
		HashMap<String, Integer> validMap = new HashMap<>(); // 用于精确校验
		// 获取核算组织的编码
		Set<String> costCompanyNumberSet = rowdatas.stream()
				.map(row -> row.getData().getJSONObject("costcompany").getString("number")).collect(Collectors.toSet());
		// 查询核算组织
		QueryCostCompany(costCompanyMap, costCompanyNumberSet);
		// An explicit iterator is used so that failing rows can be removed during the loop without
		// a ConcurrentModificationException.
		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			ImportBillData data = it.next();
			// A blank or null message means the row passed; any other text fails the row and
			// removes it from the batch.
			String validMsg = validBillData(data, validMap);
			if (StringUtils.isNotBlank(validMsg)) {
				logger.log(data.getStartIndex(), validMsg);
				logger.fail();
				it.remove();
			}
		}
		// validMap only lives for one save call, so duplicate detection covers a single batch and
		// not earlier batches.
		validMap.clear();
		validMap = null;
		return super.save(rowdatas, logger);
	}
	/**
	 * 查询核算组织
	 * @param costCompanyMap
	 * @param costCompanyNumberSet
	 */
	private void QueryCostCompany(Map<String, DynamicObject> costCompanyMap, Set<String> costCompanyNumberSet) {
		// Only the numbers collected from the current rows are queried, together with the fixed
		// view id filter, so the map gains at most one entry per distinct number.
		QFilter orgFilter = new QFilter("org.number", "in", costCompanyNumberSet);
		QFilter viewType = new QFilter("view.id", "=", 10);
		DynamicObjectCollection costCompanys = QueryServiceHelper.query("bos_org_structure",
				"org.id,org.number,isfreeze", new QFilter[] { orgFilter, viewType });
		for (DynamicObject costCompany : costCompanys) {
			// Keyed by org number so that validBillData can look up a row's cost company directly.
			// costCompanyMap is an instance field that is never cleared, so entries from earlier
			// save calls stay in it.
			costCompanyMap.put(costCompany.getString("org.number"), costCompany);
		}
	}

	/**
	 * 精确校验导入的额度数据
	 * 
	 * @param data
	 * @param validMap
	 * @return
	 */
	private String validBillData(ImportBillData data, HashMap<String, Integer> validMap) {
		// Checks run in a fixed order and stop at the first failure: company, cost company,
		// expense item, control flag, employee, currency, then amounts and duplicates.
		String validMsg = "";
		// 验证管理组织(公司)是否存在
		validMsg = validateNumber(data, "company", "bos_org",
				ResManager.loadKDString("公司", "PersonReimCtlImportDataOp_0", "fi-er-opplugin"));
		// validateNumber returns null on success, so any non-null value is an error message.
		if (validMsg != null) {
			return validMsg;
		}
		// 验证费用项目是否存在
		String expenseItemNumber = data.getData().getJSONObject("expenseitem").getString("number");
		QFilter qfNumber = new QFilter("number", "=", expenseItemNumber);
		QFilter qfEnable = new QFilter("enable", "=", Boolean.TRUE);
		// 公司的过滤条件
		QFilter orgNumber = new QFilter("number", "=", getBasedataNumber(data, "company"));
		// 查询公司
		DynamicObject company = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[] { orgNumber, qfEnable });
		// Resolves the accounting organization for the company. The expense item is then looked up
		// within the base data visible to that organization.
		Long costCompanyPK = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(company.getLong("id")), Boolean.valueOf(Boolean.TRUE));
		QFilter baseDataFilter = null;
		// If no accounting organization is found (null or 0), baseDataFilter stays null and the
		// expense item query does not add the organization restriction.
		if (costCompanyPK != null && costCompanyPK != 0L) {
			baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompanyPK);
		}
		// 判断核算组织是否已经封存
		String costCompanyNumber = data.getData().getJSONObject("costcompany").getString("number");
		// Filled in advance by QueryCostCompany; a missing entry means the number matched no
		// structure record in the queried view.
		DynamicObject costCompany = costCompanyMap.get(costCompanyNumber);
		if (costCompany == null) {
			validMsg = ResManager.loadKDString("此条数据中的核算组织在系统中不存在。", "DeptReimCtlImportDataOp_19",
					"fi-er-opplugin");
			logger.info("核算组织不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
			return validMsg;
		}
		if (costCompany.getBoolean("isfreeze")) {
			validMsg = ResManager.loadKDString("此条数据中的核算组织已封存。", "DeptReimCtlImportDataOp_20",
					"fi-er-opplugin");
			logger.info("核算组织已经封存, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
			return validMsg;
		}
		DynamicObject expenseItemDO = QueryServiceHelper.queryOne("er_expenseitemedit",
				"reimburseamountctlmethod,isreimburseamountctl", new QFilter[] { qfNumber, qfEnable, baseDataFilter });
		if (expenseItemDO == null) {
			validMsg = ResManager.loadKDString("此条数据中的费用项目在系统中不存在或不可用, 请修改费用项目编码",
					"PersonReimCtlImportDataOp_1", "fi-er-opplugin");
			logger.info("对应的费用项目不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
			return validMsg;
		}

		// The expense item must have quota control switched on ("1"); otherwise the row fails.
		if (!"1".equals(expenseItemDO.getString("isreimburseamountctl"))) {
			// 费用项目不是个人额度控制
			validMsg = ResManager.loadKDString("此条数据中的费用项目不是个人额度控制", "PersonReimCtlImportDataOp_2",
					"fi-er-opplugin");
			logger.info("费用项目不是个人额度控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
			return validMsg;
		}
		// 验证员工是否存在
		validMsg = validateNumber(data, "employee", "bos_user",
				ResManager.loadKDString("职员", "PersonReimCtlImportDataOp_3", "fi-er-opplugin"));
		if (validMsg != null) {
			return validMsg;
		}
		// 验证币别是否存在
		validMsg = validateNumber(data, "currency", "bd_currency",
				ResManager.loadKDString("币别", "PersonReimCtlImportDataOp_4", "fi-er-opplugin"));
		if (validMsg != null) {
			return validMsg;
		}
		///////////////////////// 以上是在校验数据///////////////////////////////////
		List<Object> recorder = Lists.newArrayListWithExpectedSize(0);
		boolean isUpdatePartOfData = false;
		String ctrlMethod = expenseItemDO.getString("reimburseamountctlmethod");
		///////////////
		// 按年控制(ReimburseAmountCtlMethod.Yearly), 总额必填
		////////////////
		if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Yearly.getValue())) {
			// A month1 column shows the monthly template was used, which the yearly control method
			// does not accept.
			if (data.getData().containsKey("month1")) {
				validMsg = ResManager.loadKDString("此条费用项目为按年控制, 请使用<额度表维护(按年控制)>模板引入", "PersonReimCtlImportDataOp_5",
						"fi-er-opplugin");
				logger.info("按年控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
				return validMsg;
			}
			// 判断只需要校验总额 不能为负数
			String totalAmountText = data.getData().getString("totalamount");
			if (StringUtils.isBlank(totalAmountText)) {
				validMsg = ResManager.loadKDString("总额度不能为空", "PersonReimCtlImportDataOp_18", "fi-er-opplugin");
				return validMsg;
			}
			// Only the supplied total is checked for yearly control; it is parsed as given and
			// must be zero or more.
			BigDecimal totalAmount = new BigDecimal(totalAmountText);
			if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
				validMsg = ResManager.loadKDString("总额度不能为负数", "PersonReimCtlImportDataOp_6", "fi-er-opplugin");
				return validMsg;
			}
		} else if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Monthly.getValue())
				|| StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Accumulative.getValue())) {
			// 按月、累积(ReimburseAmountCtlMethod.Monthly/ReimburseAmountCtlMethod.Accumulative)时
			// 如果月份是空的或者数据含有空值时, 总额 = 月度的总和; 需要查询数据库, 把最原始的数据, 代入上面的规则算总额
			if (!data.getData().keySet().stream().anyMatch(key -> key.contains("month"))) {
				// 没有月份, 报错
				validMsg = ResManager.loadKDString("此条费用项目为按月/累积控制, 请使用<额度表维护>模板引入", "PersonReimCtlImportDataOp_7",
						"fi-er-opplugin");
				logger.info("按月/累积控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
				return validMsg;
			}
			BigDecimal totalAmount = BigDecimal.ZERO;
			recorder = new ArrayList<>(12);
			for (int i = 1; i <= 12; i++) {
				Object rawAmount = data.getData().get("month" + i);
				recorder.add(rawAmount);
				// One blank month marks the row as a partial update. The total is then rebuilt
				// when the stored record is merged in.
				isUpdatePartOfData = isUpdatePartOfData || rawAmount == null;
				totalAmount = totalAmount.add((rawAmount == null ? BigDecimal.ZERO : new BigDecimal(rawAmount.toString()))); // 如果有一个空置为零,不影响总和
			}
			// Blank months count as zero here; an override rebuilds the total from stored values.
			// Example: twelve months of 100 give a totalamount of 1200.
			data.getData().put("totalamount", totalAmount.toString());
			// The negative check runs after totalamount has been written, but a failing month
			// still returns an error, so the row is dropped anyway.
			for (int i = 1; i <= 12; i++) {
				String name = "month" + i;
				Object rawAmount = data.getData().get(name);
				BigDecimal amount = rawAmount == null ? BigDecimal.ZERO : new BigDecimal(rawAmount.toString());
				if (amount.compareTo(BigDecimal.ZERO) < 0) {
					validMsg = String.format("%1$s%2$s", name,
							ResManager.loadKDString("额度不能为负数", "PersonReimCtlImportDataOp_8", "fi-er-opplugin"));
					return validMsg;
				}
			}
		} else if (StringUtils.equals(ctrlMethod, ErExpenseItemConstant.ReimburseAmountCtlMethod.Quarterly.getValue())) {
			// 按季(ReimburseAmountCtlMethod.Quarterly)时 如果季度是空的或者数据含有空值时, 总额 = 季度的总和
			// 需要查询数据库, 把最原始的数据, 代入上面的规则算总额
			if (!data.getData().keySet().stream().anyMatch(key -> key.contains("quarter"))) {
				// 没有季度, 报错
				validMsg = ResManager.loadKDString("此条费用项目为按季控制, 请使用<额度表维护(按季控制)>模板引入",
						"PersonReimCtlImportDataOp_9", "fi-er-opplugin");
				logger.info("按季控制, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
				return validMsg;
			}
			BigDecimal totalAmount = BigDecimal.ZERO;
			// Same scheme as the monthly branch, but here negatives are rejected inside the
			// summing loop. Example: quarters 100, 200, 300, 400 give a totalamount of 1000.
			recorder = new ArrayList<>(4);
			for (int i = 1; i <= 4; i++) {
				BigDecimal rawAmount = data.getData().getBigDecimal("quarter" + i);
				recorder.add(rawAmount);
				isUpdatePartOfData = isUpdatePartOfData || rawAmount == null;
				if (rawAmount != null && rawAmount.compareTo(BigDecimal.ZERO) < 0) {
					// Produces a message prefixed with the field name, for example "quarter3"
					// followed by the localized text.
					validMsg = String.format("%1$s%2$s%3$s", "quarter", i,
							ResManager.loadKDString("额度不能为负数", "PersonReimCtlImportDataOp_8", "fi-er-opplugin"));
					return validMsg;
				}
				totalAmount = totalAmount.add((rawAmount == null ? BigDecimal.ZERO : rawAmount)); // 如果有一个空置为零,不影响总和
			}
			data.getData().put("totalamount", totalAmount.toString());
		}
		/////// 以上完成了对控制方式的判断, 将总额计算好, 或者将最原始的数据抽出来了/////////
		String importType = (String) this.ctx.getOption().get("importtype");
		String companyNumber = getBasedataNumber(data, "company");
		String employeeNumber = getBasedataNumber(data, "employee");
		String currencyNumber = getBasedataNumber(data, "currency");
		String year = data.getData().getString("dateyear");
		// 是否已经执行
		String pk_key = companyNumber + employeeNumber + expenseItemNumber + currencyNumber + year;
		// A second row with a key already in validMap fails, and the message quotes the start row
		// of the first one.
		if (null != validMap.get(pk_key)) {
			validMsg = String.format(ResManager.loadKDString(
					"第%1$s行 %2$s年, 职员%3$s在%4$s公司, 费用项目为%5$s, 币别为%6$s的报销额度数据已存在,不能新增, 请选择覆盖方式导入",
					"PersonReimCtlImportDataOp_10", "fi-er-opplugin"), validMap.get(pk_key), year, employeeNumber,
					companyNumber, expenseItemNumber, currencyNumber);
			return validMsg;
		}
		// Records with auditstatus '2' are left out of the match, so a row can be imported as new
		// next to them.
		QFilter qFilter = QFilter.of(
				"company.number=? and employee.number=? and expenseitem.number=? and currency.number=? and dateyear=? and auditstatus != '2'",
				new Object[] { companyNumber, employeeNumber, expenseItemNumber, currencyNumber, year });
		DynamicObjectCollection reimburseAmountDOs = QueryServiceHelper.query("er_reimburseamount",
				"id,auditstatus,month1,month2,month3,month4,month5,month6,month7,month8,month9,month10,month11,month12,quarter1,quarter2,quarter3,quarter4",
				new QFilter[] { qFilter });
		if (reimburseAmountDOs != null) {
			// More than one match breaks the one-record-per-key rule, so the row fails rather than
			// picking one of them.
			if (reimburseAmountDOs.size() > 1) {
				// 查询结果出现多条数据, 有严重的脏数据, 报错
				validMsg = ResManager.loadKDString("公司+职员 +费用项目+币别+年度 查询结果不唯一, 有脏数据, 请先清理脏数据后再导入",
						"PersonReimCtlImportDataOp_11", "fi-er-opplugin");
				logger.info(String.format(
						"公司(%s)+职员(%s)+费用项目(%s)+币别(%s)+年度(%s) 查询结果不唯一, 有脏数据, 查询结果为:%s",
						companyNumber, employeeNumber, expenseItemNumber, currencyNumber, year,
						SerializationUtils.toJsonString(reimburseAmountDOs)));
				return validMsg;
			} else if (reimburseAmountDOs.size() == 1) {
				// 查询到一条记录
				if (StringUtils.equals(importType, PersonReimCtlImportDataOp.NEW)) {
					// 新增模式, 报错
					String errorMsg = String.format(ResManager
							.loadKDString(
									"%1$s年, 职员%2$s在%3$s公司, 费用项目为%4$s, 币别为%5$s的报销额度数据已存在,不能新增, 请选择覆盖方式导入",
									"PersonReimCtlImportDataOp_12", "fi-er-opplugin"),
							year, employeeNumber, companyNumber, expenseItemNumber, currencyNumber);
					validMsg = errorMsg;
					logger.info(errorMsg);
					logger.info(String.format("%1$s%2$s",
							ResManager.loadKDString("当前引入模式为新增, 但数据库中已经对应的额度数据, 新增失败>>>",
									"PersonReimCtlImportDataOp_13", "fi-er-opplugin"),
							SerializationUtils.toJsonString(reimburseAmountDOs)));
					return validMsg;
				}
				DynamicObject reimburseAmountDO = reimburseAmountDOs.get(0);
				// Audited records ("1") may only be overwritten when the global configuration
				// allows it.
				boolean iscover = ErStdConfig.getIsCoverAuditForReimburseAmount();
				if (!iscover && "1".equals(reimburseAmountDO.getString("auditstatus"))) {
					// 查询到一条记录, 但是状态为已审核
					String errorMsg = String.format(ResManager.loadKDString(
							"%1$s年, 职员%2$s在%3$s公司, 费用项目为%4$s, 币别为%5$s的报销额度数据状态为已审核,不允许覆盖, 请反审核后重新引入。",
							"PersonReimCtlImportDataOp_14", "fi-er-opplugin"), year, employeeNumber,
							companyNumber, expenseItemNumber, currencyNumber);
					validMsg = errorMsg;
					logger.info(errorMsg);
					return validMsg;
				}
				// Only rows with at least one blank month or quarter are merged. Blank cells take
				// the stored value (or zero if that is empty too), and filled cells are turned
				// into BigDecimal.
				if (isUpdatePartOfData) {
					int size = recorder.size();
					// Four recorded values mean quarterly control; otherwise recorder holds the
					// twelve monthly values. Example: input quarters 100, blank, 200, blank with
					// stored quarter2 50 and stored quarter4 empty give 100, 50, 200, 0 and a
					// total of 350.
					if (size == 4) {
						// 按季
						for (int i = 0; i < 4; i++) {
							if (recorder.get(i) == null) {
								// 说明对应字段没有数据, 把数据库中的数据抽取出来
								recorder.set(i, reimburseAmountDO.getBigDecimal("quarter" + (i + 1)) == null ? BigDecimal.ZERO
										: reimburseAmountDO.getBigDecimal("quarter" + (i + 1)));
							} else {
								recorder.set(i, new BigDecimal(recorder.get(i).toString()));
							}
						}
					} else {
						// 按月
						for (int i = 0; i < 12; i++) {
							if (recorder.get(i) == null) {
								// 说明对应字段没有数据, 把数据库中的数据抽取出来
								recorder.set(i, reimburseAmountDO.getBigDecimal("month" + (i + 1)) == null ? BigDecimal.ZERO
										: reimburseAmountDO.getBigDecimal("month" + (i + 1)));
							} else {
								recorder.set(i, new BigDecimal(recorder.get(i).toString()));
							}
						}
					}
					// 根据指定的数据去计算总额
					BigDecimal sum = recorder.stream().map(a -> (BigDecimal) a)
							.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
					// Stored null cells are taken as zero in recorder, so the add in the reduce
					// never meets a null.
					data.getData().put("totalamount", sum);
				}
				// Setting the stored id makes the base save update that record, since "id" is the
				// declared key field.
				data.getData().put("id", Long.valueOf(reimburseAmountDO.getLong("id")));
			}
		}
		// Only rows that pass every check are recorded, so a failed row never blocks a later row
		// with the same key.
		validMap.put(pk_key, data.getStartIndex());
		return null;
	}

	/**
	 * 按编码判断导入的基础数据是否存在
	 * 
	 * @param data
	 * @param fieldName
	 * @param entityName
	 * @param showName
	 * @return
	 */
	private String validateNumber(ImportBillData data, String fieldName, String entityName, String showName) {
		// Shared existence check: the number must match an enabled record of entityName.
		String validMsg = "";
		String number = data.getData().getJSONObject(fieldName).getString("number");
		QFilter qfNumber = new QFilter("number", "=", number);
		QFilter qfEnable = new QFilter("enable", "=", Boolean.TRUE);
		DynamicObject DO = QueryServiceHelper.queryOne(entityName, "id", new QFilter[] { qfNumber, qfEnable });
		// For organizations, an enabled bos_org record is not enough; it must also have a
		// structure record that is not frozen, otherwise DO becomes null and the row fails.
		if ("bos_org".equals(entityName) && DO != null) {
			QFilter isFreezeFilter = new QFilter("org", "=", Long.valueOf(DO.getLong("id")))
					.and("isfreeze", "=", Boolean.valueOf(false));
			DO = QueryServiceHelper.queryOne("bos_org_structure", "id", new QFilter[] { isFreezeFilter });
		}
		if (DO == null) {
			validMsg = String.format("%1$s%2$s%3$s",
					ResManager.loadKDString("此条数据中的", "PersonReimCtlImportDataOp_15", "fi-er-opplugin"),
					showName,
					ResManager.loadKDString("编码不存在, 请修改正确后再导入", "PersonReimCtlImportDataOp_16", "fi-er-opplugin"));
			logger.info("此条数据中的" + showName + "编码不存在, 这条数据导入失败:" + JSONObject.toJSONString(data.getData()));
			return validMsg;
		}
		return null;
	}

	/**
	 * 取基础数据字段的编码
	 * @param data
	 * @param fieldName
	 * @return
	 */
	private String getBasedataNumber(ImportBillData data, String fieldName) {
		// Reads the number from the nested base data object of the row, for example
		// {"company":{"number":...}}.
		return data.getData().getJSONObject(fieldName).getString("number");
	}

	@Override
	public List<ComboItem> getOverrideFieldsConfig() {
		// Offers "id" as the only field that can be chosen for override matching, which fits the
		// id that validBillData writes into matched rows.
		return Lists.newArrayList(new ComboItem[] { new ComboItem(
				new LocaleString(ResManager.loadKDString("内码", "PersonReimCtlImportDataOp_17", "fi-er-opplugin")),
				"id") });
	}

	@Override
	public String getDefaultKeyFields() {
		// The default key is "id", so an override updates the record whose id validBillData found.
		return "id";
	}

	@Override
	public List<String> getDefaultLockUIs() {
		// Locks the key-field control so that users cannot change the key away from "id".
		return Lists.newArrayList(new String[] { "keyfields" });
	}
}
