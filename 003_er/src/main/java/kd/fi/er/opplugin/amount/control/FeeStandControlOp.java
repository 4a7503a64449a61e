/*
 * Checks the expense entry rows of the bills in an operation against their fee standards, and then
 * marks each bill as over standard or not. onPreparePropertys loads every bill field plus the
 * entry seq. onAddValidators registers the inner validator together with three other validators.
 * For each bill, the validator checks the required dimension values, per-row amount overruns, how
 * many times a standard was used against other bills (stored ones and ones in this batch),
 * summary-control groups and rows with duplicate dimensions. Row overruns set each row's isover
 * flag, and group overruns put the bill into summaryOverBills. beginOperationTransaction reads
 * both signals afterwards to set stdover, so it relies on validation having run first in the same
 * plugin instance.
 */
package kd.fi.er.opplugin.amount.control;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.validator.AttachmentSubmitValidator;
import kd.fi.er.validator.ReimburseTypeSettingValidator;
import kd.fi.er.validator.SensetiveFieldSubmitValidator;

import org.apache.commons.lang3.StringUtils;

/**
* 描述/说明：
* 费用对比标准控制
*/

public class FeeStandControlOp extends AbstractOperationServicePlugIn {

	// 排除这些单据状态的单据
	private static final QFilter statusFilter = new QFilter("billstatus", "not in",
			new String[] { "A", "D", "H" });

	/**
	 * The bills of this batch with a summary or duplicate-dimension overrun, added by
	 * checkSummaryControl or checkDupEntryByNotSumControl.
	 */
	private final Set<DynamicObject> summaryOverBills = Sets.newIdentityHashSet();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);
		// The entry seq is needed because rows are reported by it, keyed by it in
		// dimensionMonsterMap, and used as a 1-based index into the entry collection in
		// checkDupEntryByNotSumControl.
		e.getFieldKeys().add("expenseentryentity" + ".seq");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		// The fee-standard validator is added first, before the reimbursement-type,
		// sensitive-field and attachment validators.
		e.addValidator(new FeeStandControlValidate());
		e.addValidator(new ReimburseTypeSettingValidator());
		e.addValidator(new SensetiveFieldSubmitValidator());
		e.addValidator(new AttachmentSubmitValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		for (DynamicObject bill : e.getDataEntities()) {
			Optional<DynamicObject> findAny = bill.getDynamicObjectCollection("expenseentryentity").stream()
					.filter(v -> v.getBoolean("isover")).findAny();
			// A bill is marked stdover if any of its entry rows was flagged isover by the
			// validator, or if a summary or duplicate-dimension overrun was recorded for this
			// bill. It has to run after validation so that both signals are already set.
			if (findAny.isPresent() || summaryOverBills.contains(bill)) {
				bill.set("stdover", Boolean.TRUE);
			} else {
				// Bills that have no flagged row and no recorded group overrun get an explicit
				// FALSE, which overwrites whatever stdover value the bill already carried.
				bill.set("stdover", Boolean.FALSE);
			}
		}
	}

	/**
	 * Runs the fee-standard checks for every bill in the batch. Each problem becomes a warning or
	 * an error through addOverStdTips, and overrun rows and bills are recorded for
	 * beginOperationTransaction.
	 */
	class FeeStandControlValidate extends AbstractValidator {
		@Override
		public void validate() {
			// The primary keys of the whole batch are collected once. Stored bills that are also
			// in this batch are then left out of the database result, because their in-memory
			// versions are matched separately and would otherwise be counted twice.
			Set<Object> pks = Stream.of(this.getDataEntities()).map(ExtendedDataEntity::getBillPkId)
					.collect(Collectors.toSet());
			for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
				DynamicObject bill = extendedDataEntity.getDataEntity();
				// When the fee standard is not enabled for the bill's business item and company,
				// the bill is skipped entirely: no row checks and no summaryOverBills entry. The
				// Long cast requires that company is set and has a Long primary key.
				boolean openFeeStand = FeeStandardHelper.isOpenFeeStand(bill.getDynamicObject("bizitem"),
						(Long) bill.getDynamicObject("company").getPkValue());
				if (!openFeeStand) {
					continue;
				}
				DynamicObject company = bill.getDynamicObject("company");
				Date bizdate = bill.getDate("bizdate");
				// 获取单据的维度
				DynamicObject bizItem = bill.getDynamicObject("bizitem");
				// The dimension fields are property names. Each one is read from the entry row if
				// the row has that property, otherwise from the bill header (see getValueSafe).
				List<String> dimensions = FeeStandardHelper.collectDimension(bizItem);
				// 需要控制的分录行
				List<DynamicObject> expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity").stream()
						.filter(v -> "3".equals(v.getDynamicObject("expenseitem") == null ? "null" : v
								.getDynamicObject("expenseitem").getString("isreimburseamountctl")))
						.collect(Collectors.toList());
				// Only rows whose expense item has isreimburseamountctl equal to "3" are checked.
				// A row without an expense item maps to "null" and is dropped. If any kept row is
				// missing a dimension value, the bill gets errors and every further check on it is
				// skipped.
				if (checkMustInput(extendedDataEntity, dimensions, expenseentryentity)) {
					continue;
				}
				// Maps each row's full dimension key to the seqs of all rows that share it. A key
				// holding more than one seq is a duplicate-dimension group for
				// checkDupEntryByNotSumControl.
				ArrayListMultimap<String, Integer> dimensionKeyMap = ArrayListMultimap.create();
				// 每行对应的标准、标准金额
				Map<Integer, DimensionMonster> dimensionMonsterMap = Maps
						.newHashMapWithExpectedSize(expenseentryentity.size());
				for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
					DynamicObject entry = expenseentryentity.get(rowIndex);
					int seq = entry.getInt("seq");
					// 一张单内，组成维度的每一行，维度可能相同
					DimensionMonster dimensionMonster = new DimensionMonster(entry, dimensions, company, bizItem,
							entry.getDynamicObject("feestandid"), bill.getDynamicObject("applier"), bizdate);
					// Keyed by seq, so seq is expected to be unique within a bill, or a later row
					// would replace an earlier one.
					dimensionMonsterMap.put(seq, dimensionMonster);
					dimensionKeyMap.put(dimensionMonster.getTotolDimensionKey(), seq);
				}
				// 标记分录行是否超出
				for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
					DynamicObject entry = expenseentryentity.get(rowIndex);
					int seq = entry.getInt("seq");
					// 超标准金额(核定)
					if (entry.getBigDecimal("expeapproveamount").compareTo(entry.getBigDecimal("controlamt")) > 0
							&& (entry.getDynamicObject("feestandid") == null
									|| !entry.getDynamicObject("feestandid").getBoolean("summarycontrol")
											&& !entry.getDynamicObject("feestandid").getBoolean("actualreimexpense"))) {
						// Because && binds tighter than ||, a row is flagged when its approved
						// amount exceeds controlamt and it either has no standard or its standard
						// is neither summary-controlled nor actual-expense. For example, approved
						// 500 with controlamt 400 and no standard is flagged. Summary-controlled
						// rows are judged in checkSummaryControl instead.
						entry.set("isover", true);
						String tips = String.format(
								ResManager.loadKDString("第[%1s]行,“%2s”超出“%3s”",
										"FeeStandardControlOp_overstdtip", "fi-er-opplugin"),
								seq, getDisplayName(entry, "expenseamount"), getDisplayName(entry, "controlamt"));
						addOverStdTips(extendedDataEntity, tips);
					}

					// 其他标准总额校验
					if (entry.getDynamicObject("feestandid") != null
							&& entry.getDynamicObject("feestandid").getBoolean("otherstand") &&
							entry.getBigDecimal("otherfeeamount")
									.compareTo(entry.getBigDecimal("otherstandamount")) > 0
							&& !entry.getDynamicObject("feestandid").getBoolean("actualreimexpense")) {
						// Only applies when the row's standard enables the other-standard check
						// and is not actual-expense. A row can get both this flag and tip and the
						// one above.
						entry.set("isover", true);
						String tips = String.format(
								ResManager.loadKDString("第[%1s]行,“%2s”超出“%3s”",
										"FeeStandardControlOp_overstdtip", "fi-er-opplugin"),
								seq, getDisplayName(entry, "otherfeeamount"),
								getDisplayName(entry, "otherstandarddesc"));
						addOverStdTips(extendedDataEntity, tips);
					}
					DimensionMonster dimensionMonster = dimensionMonsterMap.get(seq);
					DynamicObject feeStand = dimensionMonster.getFeeStand();
					// Count control needs a standard, and actual-expense standards are exempt from
					// it.
					if (feeStand == null || (feeStand.getBoolean("actualreimexpense"))) {
						continue;
					}
					// 校验费用对比标准次数控制
					int ctlNum = feeStand.getInt("ctlnumber");
					if (ctlNum <= 0) {
						continue;
					}
					// 组成维度一致，且，在控制的时间周期范围内，支出单（不包含本次）
					DynamicObjectCollection query = QueryServiceHelper.query(this.getEntityKey(), "id",
							dimensionMonster.getBillFilter());
					// 存在不在本次提交的单据中的数据，需要二次查库
					Object[] pkArr = query.stream().filter(v -> {
						// The query only narrows candidates by the index dimensions, the
						// standard's period, the applier and the billstatus exclusion. Ids of
						// bills in this batch are removed here.
						return !pks.contains(v.get("id"));
					}).map(v -> v.get("id")).collect(Collectors.toList()).toArray();

					// The loaded bills are matched again because matchDeminsion requires one
					// single entry row to agree on the expense item, currency, level and every
					// dimension field. The same matching is then applied to the batch itself.
					List<DynamicObject> sameDeminsionBillsFromDB = matchSameDeminsionBill(entry, bill, dimensions,
							BusinessDataServiceHelper.load(pkArr, bill.getDynamicObjectType()));
					List<DynamicObject> sameDeminsionBillsFromCurSubmit = matchSameDeminsionBill(entry, bill, dimensions,
							this.getDataEntities());
					// 库中单据 + 本次提交单据的数量达到控制次数即提示
					if (sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size() >= ctlNum) {
						// The current bill is never counted by matchSameDeminsionBill. So with a
						// ctlnumber of 2, one earlier stored bill plus one other bill in this
						// batch gives 1 + 1 = 2, and the tip is added.
						String tips = String.format(ResManager.loadKDString("第[%1s]行已超费用控制次数，已使用单据：[%2s]",
								"FeeStandardControlOp_overstdtip_1", "fi-er-opplugin"), seq,
								getBillNos(sameDeminsionBillsFromDB, sameDeminsionBillsFromCurSubmit));
						addOverStdTips(extendedDataEntity, tips);
					}

				}
				// Both group checks run once per bill after the row loop, on the filtered rows and
				// the dimension-key map built above.
				checkSummaryControl(extendedDataEntity, expenseentryentity);
				checkDupEntryByNotSumControl(extendedDataEntity, dimensionKeyMap);
			}
		}

		/**
		 * Every missing dimension on every row adds its own error, so one bill can collect several
		 * messages. A null value and a value whose text is empty both count as missing. Returns
		 * true if at least one was found.
		 */
		private boolean checkMustInput(ExtendedDataEntity extendedDataEntity, List<String> dimensions,
				List<DynamicObject> expenseentryentity) {
			boolean mustInput = false;
			for (int rowIndex = 0; rowIndex < expenseentryentity.size(); rowIndex++) {
				DynamicObject entry = expenseentryentity.get(rowIndex);
				for (String field : dimensions) {
					Object value = getValueSafe(entry, field);
					if (value == null || StringUtils.isEmpty(value.toString())) {
						mustInput = true;
						addErrorMessage(extendedDataEntity,
								String.format(
										ResManager.loadKDString("第[%1s]行，请填写“%2s”",
												"FeeStandardControlOp_mustinputtips", "fi-er-opplugin"),
										entry.get("seq"), getDisplayName(entry, field)));
					}
				}
			}
			return mustInput;
		}

		/**
		 * Bill numbers from the database come first, then those from this batch, joined with
		 * commas.
		 */
		private String getBillNos(List<DynamicObject> sameDeminsionBillsFromDB,
				List<DynamicObject> sameDeminsionBillsFromCurSubmit) {
			List<String> list = Lists
					.newArrayListWithExpectedSize(sameDeminsionBillsFromDB.size() + sameDeminsionBillsFromCurSubmit.size());
			sameDeminsionBillsFromDB.stream().forEach(v -> {
				list.add(v.getString("billno"));
			});
			sameDeminsionBillsFromCurSubmit.stream().forEach(v -> {
				list.add(v.getString("billno"));
			});
			return StringUtils.join(list, ",");
		}

		/**
		 * The array may hold ExtendedDataEntity items (the current batch) or DynamicObject items
		 * (bills loaded from the database). The current bill is excluded by primary key
		 * comparison.
		 */
		private List<DynamicObject> matchSameDeminsionBill(DynamicObject entry, DynamicObject curBill,
				List<String> dimensions, Object[] bills) {
			List<DynamicObject> sameDeminsionBills = Lists.newArrayListWithExpectedSize(4);
			for (Object obj : bills) {
				DynamicObject bill = null;
				if (obj instanceof ExtendedDataEntity) {
					bill = ((ExtendedDataEntity) obj).getDataEntity();
				} else {
					bill = (DynamicObject) obj;
				}
				if (bill.getPkValue().equals(curBill.getPkValue())) {
					continue;
				}
				if (matchDeminsion(entry, curBill, bill, dimensions)) {
					sameDeminsionBills.add(bill);
				}
			}
			return sameDeminsionBills;
		}

		private boolean matchDeminsion(DynamicObject entry, DynamicObject curBill, DynamicObject bill,
				List<String> dimensions) {
			// The header company, business item and applier must be equal, the other bill's date
			// must fall in the period derived from the current bill's date, and at least one of
			// its entry rows must match.
			return FeeStandardHelper.equals(curBill.get("company"), bill.get("company"))
					&& FeeStandardHelper.equals(curBill.get("bizitem"), bill.get("bizitem"))
					&& FeeStandardHelper.equals(curBill.get("applier"), bill.get("applier"))
					&& inCtlPeriod(entry.getDynamicObject("feestandid"), curBill.getDate("bizdate"),
							bill.getDate("bizdate"))
					&& existSameEntry(entry, bill.getDynamicObjectCollection("expenseentryentity"), dimensions);
		}

		private boolean inCtlPeriod(DynamicObject feeStand, Date curBizdate, Date bizdate) {
			// The period comes from the row's standard and the current bill's date. Both ends are
			// inclusive, and a bill without a bizdate never falls inside. The standard is non-null
			// here, because rows without one are skipped before count control.
			Date[] periodDate = FeeStandardHelper.getPeriodDate(feeStand.getString("ctlperiod"), curBizdate);
			return bizdate != null && !bizdate.before(periodDate[0]) && !bizdate.after(periodDate[1]);
		}

		/**
		 * Returns on the first row of the other bill that matches. Dimension values of that row
		 * fall back to the other bill's own header, through getValueSafe.
		 */
		private boolean existSameEntry(DynamicObject curEntry, DynamicObjectCollection entrys, List<String> dimensions) {
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);

				boolean dimensionEq = FeeStandardHelper.equals(entry.get("expenseitem"), curEntry.get("expenseitem"))
						&& FeeStandardHelper.equals(entry.get("entrycurrency"), curEntry.get("entrycurrency"))
						&& FeeStandardHelper.equals(entry.get("reimburselevel"), curEntry.get("reimburselevel"))
						&& dimensionEq(curEntry, entry, dimensions);
				// 维度都一样，即判定为同维度单据
				if (dimensionEq) {
					return true;
				}
			}
			return false;
		}

		private boolean dimensionEq(DynamicObject curEntry, DynamicObject entry, List<String> dimensions) {
			// With an empty dimension list the loop never runs, so the rows count as equal.
			boolean dimensionEq = true;
			for (String field : dimensions) {
				if (!FeeStandardHelper.equals(getValueSafe(entry, field), getValueSafe(curEntry, field))) {
					dimensionEq = false;
					break;
				}
			}
			return dimensionEq;
		}

		private void addOverStdTips(ExtendedDataEntity extendedDataEntity, String tips) {
			// The choice between warning and error is made per bill from its company's parameter,
			// so bills of different companies in one batch can be treated differently.
			if (justWarning((Long) extendedDataEntity.getDataEntity().getDynamicObject("company").getPkValue())) {
				addWarningMessage(extendedDataEntity, tips);
			} else {
				addErrorMessage(extendedDataEntity, tips);
			}
		}

		private boolean justWarning(Long companyId) {
			// Only the value "3" gives warnings. Any other value, including a missing one, gives
			// errors.
			return "3".equals(ErCommonUtils.getEMParameter(companyId, "feestandardcontroltype"));
		}

		/**
		 * Groups the summary-controlled rows and compares each group's total approved amount with
		 * its control amount. The groups come from the standard's related-standard list, or one
		 * group per row when that list is empty.
		 */
		private void checkSummaryControl(ExtendedDataEntity extendedDataEntity,
				List<DynamicObject> expenseentryList ) {
			if (expenseentryList == null || expenseentryList.isEmpty()) {
				return;
			}
			// 汇总控制的行
			List<DynamicObject> expenseentrys = expenseentryList.stream()
					.filter(v -> v.getDynamicObject("feestandid") != null
							&& v.getDynamicObject("feestandid").getBoolean("summarycontrol")
							&& !v.getDynamicObject("feestandid").getBoolean("actualreimexpense"))
					.collect(Collectors.toList());
			if (expenseentrys == null || expenseentrys.isEmpty()) {
				return;
			}
			// The map key is either the row's primary key or the sorted, comma-joined
			// related-standard ids.
			Map<String, List<DynamicObject>> summaryControlMap = new HashMap<>();
			for (DynamicObject expense : expenseentrys) {
				DynamicObjectCollection relatedstandards = expense.getDynamicObject("feestandid")
						.getDynamicObjectCollection("relatedstandard");
				if (relatedstandards == null || relatedstandards.isEmpty()) {
					// 没有设置关联字段，则以分录id作为key，不做汇总。即相同费用对比标准，但分录行不同，则汇总的key也不同 即不算同一组
					List<DynamicObject> value = summaryControlMap.get(expense.getPkValue().toString());
					if (value == null) {
						value = Lists.newArrayListWithExpectedSize(2);
					}
					value.add(expense);
					summaryControlMap.put(expense.getPkValue().toString(), value);
				} else {
					// 对关联的基础资料从小到大排序拼接成key，则key相同的行，则属于汇总控制行
					List<Long> ids = Lists.newArrayListWithExpectedSize(relatedstandards.size());
					for (DynamicObject relatedstandard : relatedstandards) {
						// Rows whose related standards are listed in a different order still land
						// in one group. For example, ids 7,3 and 3,7 both give the key "3,7".
						ids.add(relatedstandard.getLong("FBASEDATAID_id"));
					}
					Collections.sort(ids);
					String key = StringUtils.join(ids, ",");
					List<DynamicObject> value = summaryControlMap.get(key);
					if (value == null) {
						value = Lists.newArrayListWithExpectedSize(2);
					}
					value.add(expense);
					summaryControlMap.put(key, value);
				}
			}

			Iterator<Map.Entry<String, List<DynamicObject>>> iterator = summaryControlMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, List<DynamicObject>> entry = iterator.next();
				List<DynamicObject> summaryExpenseEntryList = entry.getValue();
				// The approved amounts of the grouped rows are added together and compared with
				// the group's summed control amount. A group that goes over also marks this bill
				// as over standard.
				BigDecimal expeapproveamount = summaryExpenseEntryList.stream()
						.map(e -> (BigDecimal) e.get("expeapproveamount")).reduce((a, b) -> a.add(b))
						.orElse(BigDecimal.ZERO);
				BigDecimal controlamt = sumControlamt(summaryExpenseEntryList);
				// The comparison is strict, so a total equal to the control amount passes.
				if (expeapproveamount.compareTo(controlamt) > 0) {
					summaryOverBills.add(extendedDataEntity.getDataEntity());
					// 只有一行时按单行提示
					List<Integer> seqList = summaryExpenseEntryList.stream().map(v -> v.getInt("seq"))
							.collect(Collectors.toList());
					if (seqList.size() == 1) {
						addOverStdTips(extendedDataEntity, String.format(
								ResManager.loadKDString("第[%1s]行,“%2s”超出“%3s”",
										"FeeStandardControlOp_overstdtip", "fi-er-opplugin"),
								summaryExpenseEntryList.get(0).getInt("seq"),
								getDisplayName(summaryExpenseEntryList.get(0), "expenseamount"),
								getDisplayName(summaryExpenseEntryList.get(0), "controlamt")));
					} else {
						// For a multi-row group, the seqs are listed with commas. The totals are
						// shown without trailing zeros, so 1200.00 prints as 1200.
						addOverStdTips(extendedDataEntity, String.format(
								ResManager.loadKDString("第[%1s]行,“%2s”合计[%3s]超出“%4s”合计[%s]",
										"FeeStandardControlOp_overstdtip_2", "fi-er-opplugin"),
								StringUtils.join(seqList, ","), getDisplayName(summaryExpenseEntryList.get(0), "expenseamount"),
								expeapproveamount.stripTrailingZeros().toPlainString(),
								getDisplayName(summaryExpenseEntryList.get(0), "controlamt"),
								controlamt.stripTrailingZeros().toPlainString()));
					}
				}
			}
		}

		/**
		 * When feestand.cancelCheckDup is on, each row's controlamt is added. Otherwise controlamt
		 * is counted once per distinct standard, and rows without a standard add nothing. For
		 * example, two rows on standard A with 300 each and one row on B with 200 give 500 instead
		 * of 800.
		 */
		private BigDecimal sumControlamt(List<DynamicObject> summaryExpenseEntryList) {
			// 汇总控制，同一个标准的控制金额算多次
			if (ErStdConfig.getBoolean("feestand.cancelCheckDup")) {
				return summaryExpenseEntryList.stream().map(e -> (BigDecimal) e.get("controlamt"))
						.reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO);
			}
			// 相同标准，相同控制金额，去重处理
			Set<Object> dupSet = Sets.newHashSetWithExpectedSize(summaryExpenseEntryList.size());
			BigDecimal controlamt = BigDecimal.ZERO;
			for (int i = 0; i < summaryExpenseEntryList.size(); i++) {
				DynamicObject feeStand = summaryExpenseEntryList.get(i).getDynamicObject("feestandid");
				if (feeStand != null && dupSet.add(feeStand.getPkValue())) {
					controlamt = controlamt.add(summaryExpenseEntryList.get(i).getBigDecimal("controlamt"));
				}
			}
			return controlamt;
		}

		/**
		 * 描述：非汇总控制下，相同维度，汇总金额，超出标准，提示
		 */
		private boolean checkDupEntryByNotSumControl(ExtendedDataEntity extendedDataEntity,
				ArrayListMultimap<String, Integer> dimensionKeyMap) {
			// 取消重复校验时不检查
			if (ErStdConfig.getBoolean("feestand.cancelCheckDup")) {
				return false;
			}
			// Each key in the map is one full dimension key built by DimensionMonster for a
			// filtered row of this bill.
			Set<String> keySet = dimensionKeyMap.keySet();
			Boolean isdup = false;
			for (String totolDimensionKey : keySet) {
				List<Integer> seqList = dimensionKeyMap.get(totolDimensionKey);
				// A key used by only one row is not a duplicate.
				if (seqList.size() <= 1) {
					continue;
				}
				DynamicObjectCollection entrys = extendedDataEntity.getDataEntity()
						.getDynamicObjectCollection("expenseentryentity");
				// Seq is used as a 1-based index into the bill's full entry collection, not the
				// filtered list, so seq 3 reads index 2. The first row of the group decides which
				// standard applies.
				DynamicObject feestand = entrys.get(seqList.get(0) - 1).getDynamicObject("feestandid");
				if (feestand == null
						|| feestand.getBoolean("summarycontrol") || feestand.getBoolean("actualreimexpense")) {
					// A duplicate group that has no standard, uses summary control or uses actual
					// reimbursement is skipped, and the remaining groups are still checked.
					continue;
				}

				BigDecimal expeapproveamount = BigDecimal.ZERO;
				for (Integer seq : seqList) {
					// The approved amounts of all rows in the group are summed but compared with
					// the controlamt of the first row only. For example, seqs 2 and 5 with 300 and
					// 250 against a controlamt of 500 give 550, which is over.
					expeapproveamount = expeapproveamount.add(entrys.get(seq - 1).getBigDecimal("expeapproveamount"));
				}
				BigDecimal controlamt = entrys.get(seqList.get(0) - 1).getBigDecimal("controlamt");
				if (expeapproveamount.compareTo(controlamt) > 0) {
					summaryOverBills.add(extendedDataEntity.getDataEntity());
					// The seq list prints in list form, for example [2, 5]. The field display
					// names are taken from the bill's first entry row.
					addOverStdTips(extendedDataEntity,
							String.format(
									ResManager.loadKDString("第%1s行维度重复,“%2s”的汇总金额[%3s]超出“%4s”[%s]",
											"FeeStandardControlOp_dupentrytips", "fi-er-opplugin"),
									seqList, getDisplayName(entrys.get(0), "expenseamount"),
									expeapproveamount.stripTrailingZeros().toPlainString(),
									getDisplayName(entrys.get(0), "controlamt"),
									controlamt.stripTrailingZeros().toPlainString()));

				}
			}
			return isdup;
		}

	}

	/**
	 * Lets a dimension be either an entry field or a bill header field. When the row lacks the
	 * property, its parent is read, which requires that the row belongs to a bill.
	 */
	private Object getValueSafe(DynamicObject entry, String field) {
		// 分录没有该属性时取父对象的值
		Object value = null;
		if (entry.getDynamicObjectType().getProperty(field) != null) {
			value = entry.get(field);
		} else {
			value = ((DynamicObject) entry.getParent()).get(field);
		}

		return value;
	}

	/**
	*
	* 维度
	*
	*/
	class DimensionMonster {
		/**
		 * One "field:value|" segment per dimension, in the order of the dimension list.
		 */
		private String dimensionKey;
		// c:%1s|e:%2s|cu:%3s|rl:%4s|st:%5s|
		// company（公司）|expenseitem（费用项目）|entrycurrency（货币）|reimburselevel（报销档次）|bizitem（业务事项）
		private String indexDimensionKey;
		// indexDimensionKey + dimensionKey
		private String totolDimensionKey;
		/**
		 * Raw value of each dimension field as read through getValueSafe.
		 */
		private Map<String, Object> dimensionMap;

		// 索引维度
		private DynamicObject expenseitem;
		private DynamicObject currency;
		private DynamicObject reimburselevel;
		private DynamicObject company;
		private DynamicObject applier;
		private DynamicObject bizitem;
		private Date bizdate;

		/**
		 * May be null. getBillFilter and getTimeFilter read it, so they are only called for rows
		 * that have a standard.
		 */
		private DynamicObject feeStand;

		public DimensionMonster(DynamicObject entry, List<String> dimensions, DynamicObject company,
				DynamicObject bizitem, DynamicObject feeStand, DynamicObject applier, Date bizdate) {
			// Both init steps must run before the concat, because they set indexDimensionKey and
			// dimensionKey. A null in either part would make concat fail.
			initIndexDimension(entry, company, bizitem);
			buildDimensionMap(entry, dimensions);
			this.totolDimensionKey = indexDimensionKey.concat(dimensionKey);
			this.feeStand = feeStand;
			this.applier = applier;
			this.bizitem = bizitem;
			this.bizdate = bizdate;

		}

		private void initIndexDimension(DynamicObject entry, DynamicObject company, DynamicObject bizitem) {
			this.company = company;
			this.expenseitem = entry.getDynamicObject("expenseitem");
			this.currency = entry.getDynamicObject("entrycurrency");
			this.reimburselevel = entry.getDynamicObject("reimburselevel");
			// Objects are written by primary key and nulls as "null". With example keys the result
			// could read c:101|e:202|cu:1|rl:null|st:303|, and two rows match only when every
			// segment is equal.
			this.indexDimensionKey = String.format("c:%1s|e:%2s|cu:%3s|rl:%4s|st:%5s|", format(this.company),
					format(this.expenseitem), format(this.currency), format(this.reimburselevel), format(bizitem));
		}

		private void buildDimensionMap(DynamicObject entry, List<String> dimensions) {
			this.dimensionMap = Maps.newHashMapWithExpectedSize(dimensions.size());
			StringBuilder sb = new StringBuilder();
			for (String field : dimensions) {
				Object value = getValueSafe(entry, field);
				this.dimensionMap.put(field, value);
				// For example, a dimension field region whose value has pk 8 adds "region:8|".
				sb.append(field).append(":").append(format(value)).append("|");
			}
			this.dimensionKey = sb.toString();
		}

		private String format(Object value) {
			if (value instanceof DynamicObject) {
				// The primary key is used, so two different loaded objects for the same record
				// give the same text.
				return ((DynamicObject) value).getPkValue().toString();
			}
			return value == null ? "null" : value.toString();
		}

		public String getTotolDimensionKey() {
			return totolDimensionKey;
		}

		public Map<String, Object> getDimensionMap() {
			return dimensionMap;
		}

		public DynamicObject getFeeStand() {
			return feeStand;
		}

		/**
		 * Currency and reimbursement level are added as filters only when present, so a missing
		 * one does not restrict the query. Expense item, business item, company and applier must
		 * be set, since their primary keys are read directly.
		 */
		public QFilter[] getBillFilter() {
			// 同日期段，同索引维度，且申请人为同一人，排除指定状态的单据
			QFilter q1 = new QFilter("expenseentryentity.expenseitem", "=", expenseitem.getPkValue());
			QFilter q2 = currency == null ? null
					: new QFilter("expenseentryentity.entrycurrency", "=", currency.getPkValue());
			QFilter q3 = reimburselevel == null ? null
					: new QFilter("expenseentryentity.reimburselevel", "=", reimburselevel.getPkValue());
			QFilter q4 = new QFilter("bizitem", "=", bizitem.getPkValue());
			QFilter q5 = new QFilter("company", "=", company.getPkValue());
			QFilter q6 = getTimeFilter();
			QFilter q7 = new QFilter("applier", "=", applier.getPkValue());

			return Stream.of(q1, q2, q3, q4, q5, q6, q7, statusFilter).filter(q -> q != null)
					.toArray(QFilter[]::new);
		}

		private QFilter getTimeFilter() {
			String ctlPeriod = feeStand.getString("ctlperiod");
			// The period is computed from the standard's ctlperiod and this bill's date, the same
			// way inCtlPeriod does in memory, so the query and the in-memory check use one range.
			Date[] periodDate = FeeStandardHelper.getPeriodDate(ctlPeriod, bizdate);
			return QFilter.of("bizdate >= ? and bizdate <= ?", periodDate[0], periodDate[1]);
		}

	}

	private String getDisplayName(DynamicObject entry, String field) {
		// Supplies the field names used in the tips for both entry and header fields.
		return BillSettingRuleUtil.getDisplayName(entry, field);
	}
}
