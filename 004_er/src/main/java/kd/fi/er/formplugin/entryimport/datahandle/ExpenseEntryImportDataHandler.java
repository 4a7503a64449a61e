/*
 * Imports spreadsheet rows into a bill's expense entry grid, checking each row and collecting
 * per-row error text instead of stopping at the first bad row. For daily loan bills, setEntryData
 * first rejects the whole import when any reimburser number falls outside the payee list for the
 * current user and the applier. It then clears existing entries in cover mode, settles the
 * multi-currency and cost-org display settings, and creates one entry row per spreadsheet row,
 * resolving base data itself and passing other columns to the inherited setColumnData.
 * Budget-query and batch-import flags in the page cache are switched off and on around the loop,
 * and progress and errors go out through the page cache keys "task_percent" and "task_error".
 */
package kd.fi.er.formplugin.entryimport.datahandle;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;
import kd.fi.er.formplugin.util.StreamUtil;
import kd.fi.er.opplugin.daily.web.importplugin.utils.ImportUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用信息数据导入处理类
 *
 */
public class ExpenseEntryImportDataHandler extends AbstractEntryModelDataHandler {
	
	private final static Log logger = LogFactory.getLog(ExpenseEntryImportDataHandler.class);
	
    /**
     * Passes the entry key to the base class; setEntryData also uses "expenseentryentity"
     * literally, so both places must change together.
     */
    public ExpenseEntryImportDataHandler()  {
    	super("expenseentryentity");
    }

    /**
     * 设置分录数据，并检查
     */
    @SuppressWarnings("unchecked")
	@Override
    public void setEntryData(IDataModel model, IFormView view, IPageCache pageCache, Map<String, Object> returnData) {
		// The entity name selects the bill-type branches below and is passed on when the expense
		// item filter is built.
		String billFormId = model.getDataEntityType().getName();
		// 日常借款单导入时校验借款人在可选收款人范围内
		if (ErEntityTypeUtils.isDailyLoanBill(billFormId)) {

			// The same list holding the current user id and the applier pk is passed as both of
			// the first two filter arguments.
			List<Long> useId = Arrays.asList(CommonServiceHelper.getCurrentUserID(),
					ErCommonUtils.getPk(model.getValue("applier")));
			QFilter qFilter = PayeeServiceHelper.getPayeeF7Filter(useId, useId, Collections.emptyList());
			List<DynamicObject> payee = PayeeServiceHelper.getPayerAccountByFilter(qFilter);
			// Payers that are null or have an empty number are dropped, and distinctByKey keeps
			// one payer per number, because Collectors.toMap throws IllegalStateException on a
			// duplicate key.
			Map<String, String> payerNumerNameMap = payee.stream().map(x -> x.getDynamicObject("payer"))
					.filter(x -> x != null && StringUtils.isNotEmpty(x.getString("number")))
					.filter(StreamUtil.distinctByKey(x -> x.getString("number")))
					.collect(Collectors.toMap(x -> x.getString("number"), x -> x.getString("name")));
			List<Map<String, String>> rows = (List) returnData.get("rowDatas");
			// The lambda below cannot assign a local String, so messages from all rows accumulate
			// through this reference.
			AtomicReference<String> errMsg = new AtomicReference<>("");
			// The return only ends the current lambda call, so every row is checked; with rows for
			// numbers A and B where only A is a payer, a single message naming B's excel row is
			// built.
			IntStream.range(0, rows.size()).forEach(idx -> {
				Map<String, String> row1 = (Map) rows.get(idx);
				String reimburserNumber = row1.get("reimburser.number");
				if (!StringUtils.isEmpty(reimburserNumber) && !payerNumerNameMap.containsKey(reimburserNumber)) {
					StringBuilder errMsgBuilder = new StringBuilder(errMsg.get());
					errMsgBuilder.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0]))
							.append(row1.get("excelrow"))
							.append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0]))
							.append(String.format(ResManager.loadKDString("借款人编码%1$s 名称%2$s 不在选择范围。",
									"ExpenseEntryImportDataHandler_20", "fi-er-formplugin", new Object[0]), reimburserNumber,
									payerNumerNameMap.get(reimburserNumber))).append("\n");
					errMsg.set(errMsgBuilder.toString());
					return;
				}
			});
			// Throwing here happens before any entry row is created or deleted, so for loan bills
			// this check is all-or-nothing.
			if (StringUtils.isNotEmpty(errMsg.get())) {
				logger.info("EntryImport >> 数据导入存在异常 >> ",errMsg);
				throw new KDBizException(errMsg.get());
			}
		}
		Object imptMethod = returnData.get("imptmethod");
		if (imptMethod != null && "cover".equals(imptMethod)) {
			// 页面是要覆盖导入，需要删除已有分录数据
			List<IDataEntityProperty> entries = new ArrayList<>();
			entries.add(model.getProperty("expenseentryentity"));
			// 合同费用明细包含发票明细
			entries.add(model.getProperty("invoiceentry"));
			entries.add(model.getProperty("invoicemerge"));
			entries.add(model.getProperty("invoiceitementry"));
			// Properties that getProperty returns as null are skipped, so the same four-entry list
			// serves bill types with or without invoice entries.
			for (IDataEntityProperty entry : entries) {
				if (entry == null) {
					continue;
				}
				model.deleteEntryData(entry.getName());

			}
		}
		IDataEntityProperty showType = model.getProperty("expensesassumeshowtypes");
		// Bills without the expensesassumeshowtypes field keep "1", which makes the loop skip
		// every entrycostdept column.
		String compayShowType = "1";
		if (showType != null) {
			compayShowType = CommonServiceHelper.getBillCostOrgShowType(view);
		}
		Boolean isCurrency = (Boolean) model.getValue("iscurrency");
		if (isCurrency == null) {
			isCurrency = Boolean.FALSE;
		}
		DynamicObject currency = (DynamicObject) model.getValue("currency");
		// When the header has no currency, currencyNum stays "-1", so any non-blank entry currency
		// turns multi-currency on.
		String currencyNum = "-1";
		if (currency != null) {
			currencyNum = currency.getString("number");
		}
		List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
		// The budget-query flag is saved and switched off for the whole loop, and the batch-import
		// flag is switched on; both are restored after the loop.
		Boolean isQueryBudgetFlag = BudgetCommonUtil.getIsQueryBudgetFlag(pageCache); // 获取预算查询标识
		BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, false);
		ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, true);
		StringBuilder errorInfo = new StringBuilder();
		// Rows without a reimburser number are left out; for rows with reimburser numbers U1, U1,
		// U2 the map has two keys, and it is read only for its size and the applier's number
		// below.
		Map<Object, List<Map<String, String>>> collect = rowDatas.stream()
				.filter(row -> row.get("reimburser.number") != null)
				.collect(Collectors.groupingBy(row -> row.get("reimburser.number")));
		// For contract bills, a prorataamount taken from the first row alone, or a paypercent in
		// any row, turns pay-by-ratio on, and from then on expenseamount columns are skipped; both
		// casts assume paybyrata is not null.
		if(ErEntityTypeUtils.isContractBill(billFormId)) {
			BigDecimal prorataamount = null;
			if (!((Boolean) model.getValue("paybyrata")) && rowDatas.get(0).get("prorataamount") != null) {
				prorataamount = new BigDecimal(rowDatas.get(0).get("prorataamount"));
				model.setValue("prorataamount", prorataamount);
				model.setValue("paybyrata", true);
			}
			if(!((Boolean) model.getValue("paybyrata")) && rowDatas.stream().anyMatch(row->row.get("paypercent")!=null)) {
				model.setValue("paybyrata", true);
			}
		}
		// 把行数据导入到单据中
		for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
			// The header currency pk is read below before this row writes anything, so that a
			// change caused by the first row's cost department can be detected later.
			Map<String, String> row = rowDatas.get(rowNum);
			// 获取分录行的币别
			String entryCurrency = row.get("entrycurrency.number");
			// 获取单据头的币别
			Long oldCurrency = ErCommonUtils.getPk(model.getValue("currency"));
			// 分录币别与单据币别不同时设为多币别
			if (!isCurrency && entryCurrency != null && !"".equals(entryCurrency.trim())
					&& !entryCurrency.equals(currencyNum)) {
				// Multi-currency is switched on at most once; updating the local flag means
				// entrycurrency and exchangerate columns are imported from this row onward.
				model.setValue("iscurrency", true); // 设置多币别
				isCurrency = true;
			}
			// The batch-import flag is cleared before the final row's values are written; it is
			// cleared again after the loop in case that row is skipped.
			if (rowNum == rowDatas.size() - 1) {
				ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
			}
			// 验证多人报销单中的报销人
			if (ErEntityTypeUtils.isDailyReimburseBill(view.getEntityId())) {
				if (!StringUtils.isEmpty(row.get("reimburser.number"))) {
					DynamicObject company = model.getDataEntity().getDynamicObject("company");
					// An unknown reimburser number adds an error line and skips the row without
					// creating an entry.
					final DynamicObject reimburser = ImportUtils.getUserByNumber(row.get("reimburser.number"));
					if(reimburser==null) {
						// 报销人不存在
						errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow"))
						.append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0]))
						.append(ResManager.loadKDString("报销人不存在", "ExpenseEntryImportDataHandler_21", "fi-er-formplugin",
								new Object[0]))
						.append("\n");
						// continue skips only this row, so later rows are still imported.
						continue;
					}
					if (null != model.getDataEntity().get("applier")) {
						DynamicObject applier = model.getDataEntity().getDynamicObject("applier");
						// With applier A, rows only for A leave ismultireimburser unchanged, while
						// rows for A and B, or only for B, set it to true.
						if (collect.size() > 1 || collect.get(applier.get("number")) == null) {
							// 设置多人报销属性
							model.setValue("ismultireimburser", true);
						}
					}
					
					if (company != null) {
						// The company parameter selects the range check: "0" needs one of the
						// reimburser's dpt numbers to equal the bill org's number, "1" needs a dpt
						// masterid among the company's subordinate orgs, and any other value
						// checks nothing.
						String value = (String) ErCommonUtils.getEMParameter((Long) (company.getPkValue()),
								"scopeofmultireimburser");
						// The flag starts true and turns false once a matching department is
						// found, so in the "0" case a bill with no org rejects the row.
						Boolean hacontine = true;
						DynamicObjectCollection entryentity = reimburser.getDynamicObjectCollection("entryentity");
						if ("0".equals(value)) {
							DynamicObject org = model.getDataEntity().getDynamicObject("org");
							if (org != null) {
								for (DynamicObject dynamicObject : entryentity) {
									if (org.get("number").equals(dynamicObject.getDynamicObject("dpt").get("number"))) {
										hacontine = false;
									}
								}

							}
							if (hacontine) {
								errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow"))
								.append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0]))
								.append(ResManager.loadKDString(
										"多报销单选范围为“本部门”时，不应该引入非本部门人员，引入的报销人不在选择范围内",
										"ExpenseEntryImportDataHandler_22", "fi-er-formplugin", new Object[0]))
								.append("\n");
								// As above, this continue skips only this row.
								continue;
							}
						}

						if ("1".equals(value)) {
							List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
									Collections.singletonList((Long) company.getPkValue()), true);
							for (DynamicObject dynamicObject : entryentity) {
								DynamicObject dept = dynamicObject.getDynamicObject("dpt");
								// Departments are matched by masterid here, while the "0" case
								// compares numbers.
								if (allOrgList.contains(dept.getLong("masterid"))) {
									hacontine = false;
								}
							}
							if (hacontine) {
								errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow"))
								.append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0]))
								.append(ResManager.loadKDString(
										"多报销单选范围为“本公司”时，不应该引入非本公司人员，引入的报销人不在选择范围内",
										"ExpenseEntryImportDataHandler_23", "fi-er-formplugin", new Object[0]))
								.append("\n");
								// As above, this continue skips only this row.
								continue;
							}
						}

					}

				}
			}

			// 创建数据
			int rowIndex = model.createNewEntryRow("expenseentryentity");
			// Bills that have an itemfrom field get "4" on every imported row.
			IDataEntityProperty itemFrom = model.getProperty("itemfrom");
			if (itemFrom != null) {
				model.setValue("itemfrom", "4", rowIndex);
			}
			// The inner catch stores the failing column and its value and rethrows, so the outer
			// catch can name them in the error line.
			String exceptionkey = "";
			String exceptionValue = "";
			try {
				// The cost department, pay percent and cost company columns are moved to the front
				// and deductibletax to the end; row keys {expenseitem.number, deductibletax,
				// paypercent, entrycostdept.number} become [entrycostdept.number, paypercent,
				// expenseitem.number, deductibletax].
				List<String> keys = row.keySet().stream()
						.filter(key -> !StringUtils.equalsAny(key, "deductibletax","entrycostdept.number","paypercent","entrycostcompany.number")).collect(Collectors.toList());
				// 费用承担部门、付款比例、费用承担公司先处理，可抵扣税额最后处理
				if (row.containsKey("entrycostcompany.number")) {
					keys.add(0, "entrycostcompany.number");
				}
				if (row.containsKey("paypercent")) {
					keys.add(0, "paypercent");
				}
				if (row.containsKey("entrycostdept.number")) {
					keys.add(0, "entrycostdept.number");
				}
				if (row.containsKey("deductibletax")) {
					keys.add("deductibletax");
				}
				for (int i = 0; i < keys.size(); i++) {
					String key = keys.get(i);
					String value = row.get(key);
					try {
						if (StringUtils.isBlank(value)) {
							continue;
						}

						// The test is on the cell value, not the key: any value containing ".name"
						// is not imported.
						if (value.contains(".name")) {
							continue;
						}
						if ("expenseamount".equals(key) && "er_contractbill".equals(billFormId) && ((boolean) model.getValue("paybyrata"))) {
							//合同单按比例付款时，不导入金额
							continue;
						}

						// Stripping the suffix lets the key match the property name, so
						// "entrycurrency.number" becomes "entrycurrency".
						if (key.contains(".number")) {
							key = key.replace(".number", "");
						}
						// 费用承担显示方式为1时，不导入费用承担部门列
						if ("entrycostdept".equals(key) && "1".equals(compayShowType)) {
							continue;
						}
						// 非多币别，则不导入分录币别列
						if ("entrycurrency".equals(key) && !isCurrency) {
							continue;
						}
						// 多币别且分录币别与单据币别不同时，才导入汇率列
						if ("exchangerate".equals(key) && (!isCurrency || currencyNum.equals(row.get("entrycurrency.number")))) {
							continue;
						}
						// Bounds are inclusive, so "100" passes and "100.5" throws; the throw is
						// reported as a row error and the entry row is removed.
						if ("paypercent".equals(key)) {
							BigDecimal paypercentValue = new BigDecimal(value);
							if (paypercentValue.compareTo(BigDecimal.ZERO) < 0 || paypercentValue.compareTo(new BigDecimal("100")) > 0) {
								throw new KDBizException(ResManager.loadKDString("付款比例范围0~100", "ContractBillImportDataOp_1", "fi-er-opplugin"));
							}
						}
						if("taxrate".equals(key)){
							BigDecimal taxrateValue = new BigDecimal(value);
							if (taxrateValue.compareTo(BigDecimal.ZERO) < 0 || taxrateValue.compareTo(new BigDecimal("100")) > 0) {
								throw new KDBizException(ResManager.loadKDString("税率范围0~100", "ContractBillImportDataOp_2", "fi-er-opplugin"));
							}
						}
						// 检验数量
						if ("num".equals(key)) {
							// Integer.parseInt rejects a value such as "1.5" with
							// NumberFormatException, which is reported as a format error, and zero
							// or negative counts also throw.
							int paramValue = Integer.parseInt(value);
							if (paramValue <= 0) {// 若数量不大于0，则抛出异常
								throw new KDBizException(ResManager.loadKDString("数量要≥0", "ContractBillImportDataOp_4", "fi-er-opplugin"));
							}
						}
						// Columns with no matching property are ignored without any error.
						IDataEntityProperty property = model.getProperty(key);
						if (property != null) {
							// The cost company is looked up again for every column, and the header
							// company is used when the row has no match, to scope the project and
							// expense item base data.
							QFilter qFCompany = new QFilter("number", QCP.equals,row.get("entrycostcompany.number"));
							DynamicObject entrycostcompany = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
									"id", new QFilter[]{qFCompany});
							if(entrycostcompany == null) {
								entrycostcompany = (DynamicObject)model.getValue("company");
							}
							//项目
							if (StringUtils.equalsIgnoreCase(key, "std_project")) {
								BasedataProp baseProp = (BasedataProp) property;
								// A project must match the number, be a leaf and be enabled, and
								// fall within the base data filter of the cost company.
								QFilter qf = QFilter.of("number=?", value)
										.and(QFilter.of("isleaf=?", Boolean.TRUE))
										.and("enable", QCP.equals, Boolean.TRUE);
								qf.and(BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(),(Long)entrycostcompany.getPkValue()));
								DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(
										baseProp.getBaseEntityId(), "id",
										new QFilter[]{qf});
								if (null == basedataDOFromCache) {
									throw new KDBizException(ResManager.loadKDString("此项目不可用", "ContractBillImportDataOp_6", "fi-er-opplugin"));
								}
								// The value is written between beginInit and endInit, and then
								// that cell is refreshed on the view explicitly.
								model.beginInit();
								model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
								model.endInit();
								view.updateView(key, rowIndex);
								continue;
							}
							//费用项目
							if (StringUtils.equalsIgnoreCase(key, "expenseitem")) {
								BasedataProp baseProp = (BasedataProp) property;
								// The expense item filter combines number, leaf and enabled with
								// the bill-type filter, an optional filter for the row's cost
								// department, and the company base data filter; for contract bills
								// it is further limited to the item ids of the project type, but
								// only when that list is not empty.
								QFilter qf = QFilter.of("number=?", value)
										.and(QFilter.of("isleaf=?", Boolean.TRUE))
										.and("enable", QCP.equals, Boolean.TRUE);
								QFilter relBillFilter = ExpenseItemServiceHelper
										.getRelBillFilter(model.getDataEntityType().getName());
								qf = qf.and(relBillFilter);
								//部门
								QFilter qFDept = new QFilter("number", QCP.equals,row.get("entrycostdept.number"));
								DynamicObject entrycostdept = BusinessDataServiceHelper.loadSingleFromCache("bos_org",
										"id", new QFilter[]{qFDept});
								if(entrycostdept != null){
									QFilter relDeptFilter = ExpenseItemServiceHelper
											.getRelDeptFilter((Long)entrycostdept.getPkValue());
									qf = qf.and(relDeptFilter);
								}
								qf = qf.and(BaseDataServiceHelper.getBaseDataFilter(baseProp.getBaseEntityId(),(Long)entrycostcompany.getPkValue()));
								if (ErEntityTypeUtils.isContractBill(billFormId)) {
									DynamicObject projecttype = (DynamicObject) model.getValue("projecttype");
									if (projecttype != null) {

										List<Long> numbers = projecttype.getDynamicObjectCollection("entryentity")
												.stream().map(dy -> dy.getLong("expenseitem.id"))
												.collect(Collectors.toList());
										if(!numbers.isEmpty()){
											QFilter qFilter = new QFilter("id", QCP.in, numbers);
											qf = qf.and(qFilter);
										}


									}
								}
								DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(
										baseProp.getBaseEntityId(), "id,offset",
										new QFilter[]{qf});
								if (null == basedataDOFromCache) {
									throw new KDBizException(ResManager.loadKDString("此费用项目不可用", "ContractBillImportDataOp_5", "fi-er-opplugin"));
								}
								model.beginInit();
								model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
								model.endInit();
								//消费是否抵扣
								if (model.getProperty("offset") != null && StringUtils.isBlank(row.get("offset"))) {
									model.setValue("offset", basedataDOFromCache.get("offset"), rowIndex);
								}
								view.updateView(key, rowIndex);
								continue;
							} else if (property instanceof BasedataProp) {
								BasedataProp baseProp = (BasedataProp) property;
								// Other base data is matched by number alone; when nothing is
								// found the number is handed to setItemValueByNumber instead.
								DynamicObject basedataDOFromCache = BusinessDataServiceHelper.loadSingleFromCache(
										baseProp.getBaseEntityId(), "id", new QFilter[]{QFilter.of("number=?", value)});
								if (basedataDOFromCache != null) {
									if (key.equals("entrycostdept")) {
										// A cost department outside the range allowed for the
										// applier and company raises the returned message as the
										// row error.
										String msg = ImportUtils.checkCostDeptSelectInRange(ErCommonUtils.getPk(model.getValue("applier")),ErCommonUtils.getPk(model.getValue("company")),(Long)basedataDOFromCache.get("id"));
										if(!StringUtils.isEmpty(msg)) {
											throw new KDBizException(msg);
										}
									}
									model.setValue(key, basedataDOFromCache.get("id"), rowIndex);
								} else {
									model.setItemValueByNumber(key, value, rowIndex);
								}
							}
							// 首行费用承担部门使单据币别改变时，不再处理本行其余列
							if (key.equals("entrycostdept") && rowIndex == 0) {
								Long newCurrency = ErCommonUtils.getPk(model.getValue("currency"));
								if (oldCurrency.longValue() != newCurrency.longValue()) {
									break;

								}
							}
							if (key.equals("deductibletax")) {
								// Since deductibletax is processed last, an offset of "否" forces
								// it to zero and any other value is parsed as the tax amount.
								model.setValue(key, StringUtils.equals("否", row.get("offset")) ? BigDecimal.ZERO : new BigDecimal(row.get(key)), rowIndex);
								continue;
							}
							// Columns not handled above are delegated to the base class, which may
							// append its own messages to errorInfo.
							super.setColumnData(row, rowIndex, key, model, view, errorInfo);
						}
					} catch (Exception e) {
						exceptionkey = key;
						exceptionValue = value;
						throw e;
					}
				}

			} catch (Exception e) {
				// A failing row is removed only if it still exists, and the message holds the
				// excel row, the column, its value and the exception text.
				if (model.getEntryRowCount("expenseentryentity") > rowIndex) {
					model.deleteEntryRow("expenseentryentity", rowIndex);
				}
				errorInfo.append(ResManager.loadKDString("第", "ExpenseEntryImportDataHandler_0", "fi-er-formplugin", new Object[0])).append(row.get("excelrow"))
						.append(ResManager.loadKDString("行: ", "ExpenseEntryImportDataHandler_9", "fi-er-formplugin", new Object[0]))
						.append(String.format(ResManager.loadKDString("%1$s的值%2$s格式有问题。", "ExpenseEntryImportDataHandler_50", "fi-er-formplugin", new Object[0]), exceptionkey,exceptionValue))
						.append(e.getMessage() == null ? e.toString() : e.getMessage()).append("\n");
				logger.info("EntryImport >> 数据导入存在异常 >> ",e);
			}

			// Progress is published on rowNum 1, 4, 7 and so on; with rowNum 4 of 10 rows, (4 - 1)
			// / 10 * 100 gives "30.0", and the regex strips the fraction to leave "30".
			if (rowNum % 3 == 1) {
				view.getPageCache().put("task_percent",
						String.valueOf((rowNum - 1.0f) / rowDatas.size() * 100).replaceAll("\\.[0-9]*", ""));
			}

		}

		// task_error is written only when at least one row failed.
		if (!"".equals(errorInfo.toString())) {
			view.getPageCache().put("task_error", errorInfo.toString());
		}
		ErCommonUtils.setIsBatchExcelImportExpenseEnry(pageCache, false);
		// Once the saved flag is restored, budget amounts are rebuilt once for all rows if budget
		// querying was on before the import.
		BudgetCommonUtil.setIsQueryBudgetFlag(pageCache, isQueryBudgetFlag);// 还原设置的值
		if (isQueryBudgetFlag) {
			BudgetCommonUtil.buildBudgetAmountField(view);
		}
		logger.info("费用明细分录引入结束>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:ms").format(new Date()));
    }
}
