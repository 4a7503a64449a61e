/*
 * Writes state back from reimbursement bills onto the request bills and order bills they came
 * from. Each method reads the link from the target bill (its "sourcebillid", clear-loan entries,
 * trip entries or order numbers), loads the linked bills, changes balance, status or flag fields
 * in memory and then saves them. Loan-type requests are handled entry by entry through their
 * account entries; other requests get their balance and status set directly. The three
 * reverseOrderStatus overloads chain into the seven-argument one, which updates all-order bills,
 * checking bills and vehicle or meal order bills in that order.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.common.BillOperateEnum;
import kd.fi.er.common.ErBillStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers that hold no state; the logger is the only field.
 */
public class ReverseBillServiceHelper {

	private static Log logger = LogFactory.getLog(ReverseBillServiceHelper.class);

	/**
	 * 差旅报销单撤销或反审核后反写原申请单状态
	 *
	 * @param tripReimburseBill
	 * @return 始终返回 true
	 */
	@Deprecated
	public static boolean writeTripreqbillFromTripreimbursebill(DynamicObject tripReimburseBill, boolean isAudit, boolean isSubmit, boolean isUnSubmit, boolean isUnAudit) {
		logger.info("writeTripreqbillFromTripreimbursebill login!");
		// A blank source id means the bill has no request to write back to, so the method returns
		// before any load.
		String sourcebillId = tripReimburseBill.getString("sourcebillid");
		if (StringUtils.isBlank(sourcebillId)) {
			return true;
		}
		String billProperties = "id,isloan,company,billstatus,istravelers,tripentry.id,tripentry.tripentrysourceid," +
				"tripentry.travelers,tripentry.tripentrystatus";
		// Only the listed properties are loaded, so any field the later code reads or sets must
		// appear in billProperties; a missing source bill is treated as nothing to do.
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourcebillId), "er_tripreqbill",
				billProperties);
		if (sourceBill == null) {
			return true;
		}
		boolean isLoan = sourceBill.getBoolean("isloan");
		if (!isLoan) {//借款申请单启用,并且借款类型为费用借款的，暂不处理
			DynamicObjectCollection sourceTripEntrys = sourceBill.getDynamicObjectCollection("tripentry");
			boolean istravelers = sourceBill.getBoolean("istravelers");
			//差旅日程处理逻辑：相同日程被多次报销时，只判断驳回后的报销单，并反写日程的报销状态
			if ((isUnSubmit || isUnAudit) && istravelers) {
				// Gathers each source trip entry's status after any reset below, so the bill
				// status can be derived from the whole set.
				Set sourceTripEntryStatusSet = new HashSet<>();
				for (DynamicObject sourceTripEntry : sourceTripEntrys) {
					Long sourceTripEntryID = (Long) sourceTripEntry.getPkValue();
					//查询引用该日程的差旅报销单
					QFilter qFilter = new QFilter("tripentry.tripentrysourceid", "=", sourceTripEntryID);
					// Finds every reimbursement bill with any trip entry that points at this
					// source entry; statuses are then gathered from all trip entries of those
					// bills.
					DynamicObject[] lastTargetBills = BusinessDataServiceHelper.load("er_tripreimbursebill",
							"id,tripentry.id,tripentry.traveler,tripentry.tripentrystatus,tripentry.tripentrysourceid", new QFilter[]{qFilter});
					//目标单差旅日程状态对应的集合
					Set targetTripEntryStatusSet = new HashSet<>();
					if (lastTargetBills != null && lastTargetBills.length > 0) {
						for (DynamicObject lastTargetBill : lastTargetBills) {
							DynamicObjectCollection lastTargetBillTripEntrys = lastTargetBill.getDynamicObjectCollection("tripentry");
							lastTargetBillTripEntrys.stream().forEach(lastTargetBillTripEntry -> {
								String tripentrystatus = lastTargetBillTripEntry.getString("tripentrystatus");
								targetTripEntryStatusSet.add(tripentrystatus);
							});

						}
					}
					//驳回场景对应状态
					if ((targetTripEntryStatusSet != null && (targetTripEntryStatusSet.contains("A") || targetTripEntryStatusSet.contains("D"))) ||
							!istravelers) {
						sourceTripEntry.set("tripentrystatus", "E");
						logger.info("writeTripreqbillFromTripreimbursebill sourceTripEntry E_login");
					}
					sourceTripEntryStatusSet.add(sourceTripEntry.getString("tripentrystatus"));
				}
				sourceTripEntryStatusSet.stream().forEach(v -> logger.info("sourceTripEntryStatusSet foreach v:" + v));
				//单据状态处理
				if (sourceTripEntryStatusSet != null && sourceTripEntryStatusSet.contains("E")) {
					sourceBill.set("billstatus", "E");
					logger.info("writeTripreqbillFromTripreimbursebill sourceBill E_login");
				}
				SaveServiceHelper.save(new DynamicObject[]{sourceBill});
				logger.info("writeTripreqbillFromTripreimbursebill sourceBill billstatus：" + sourceBill.get("billstatus"));
			}
		}
		return true;
	}

	/**
	 * Moves operatedValue from one amount field to another on the same object and returns that
	 * mutated object; with add=100, subtract=50 and value 20 the fields become 120 and 30. Both
	 * fields must hold a BigDecimal, or the arithmetic throws.
	 */
	public static DynamicObject adjuestAmount(DynamicObject needAdjuestDO, String needAddAmountField, String needSubtractAmountField, BigDecimal operatedValue) {
		needAdjuestDO.set(needAddAmountField, needAdjuestDO.getBigDecimal(needAddAmountField).add(operatedValue));
		needAdjuestDO.set(needSubtractAmountField, needAdjuestDO.getBigDecimal(needSubtractAmountField).subtract(operatedValue));
		return needAdjuestDO;
	}

	/**
	 * Linear search returning the first entry whose primary key equals entryId, or null for an
	 * empty collection or no match; equals on a Long only matches a key that is also a Long.
	 */
	public static DynamicObject getEntryById(DynamicObjectCollection entrys, Long entryId) {
		DynamicObject entry = null;
		for (DynamicObject dynamicObject : entrys) {
			if (dynamicObject.getPkValue().equals(entryId)) {
				entry = dynamicObject;
				break;
			}
		}
		return entry;
	}


	/**
	 * 反写关联申请单余额及状态
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void submitReverseTripReqBill(DynamicObject targetBill, BillOperateEnum operateEnum) {
		// The id is read with a cast to String, so a non-string "sourcebillid" value would throw
		// here.
		String sourceBillId = (String) targetBill.get("sourcebillid");
		if (StringUtils.isBlank(sourceBillId)) {
			return;
		}
		String selectField = "isloan,balanceamount,billstatus,accountentry.accbalamount,accountentry.oriaccbalamount";
		DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId),
				"er_tripreqbill", selectField);
		boolean isLoan = sourceBill.getBoolean("isloan");
		// A non-loan request is closed outright: balance zero and status "I". A loan request has
		// its balances reduced entry by entry before the shared save.
		if (!isLoan) {
			sourceBill.set("balanceamount", BigDecimal.ZERO);
			sourceBill.set("billstatus", "I");
		} else {//借款申请单启用,并且借款类型为费用借款的，暂不处理
			reverseTripReqLoanBill(targetBill, sourceBill, operateEnum, sourceBillId);
		}
		SaveServiceHelper.save(new DynamicObject[]{sourceBill});
	}

	/**
	 * Collects the distinct, non-blank order numbers from every expense entry under every trip
	 * entry, then copies the reimbursement bill's isnewrule flag onto each all-order bill with
	 * those numbers, saving them one at a time.
	 */
	public static void submitReverseAllOrderBill(DynamicObject targetBill) {
		// 记录订单是否使用新规则
		Set<String> orderNumsSet = new HashSet<>();
		Boolean isnewrule = targetBill.getBoolean("isnewrule");
		logger.info(targetBill.getPkValue() + "是否使用新规则：" + isnewrule);
		// 遍历差旅费用
		DynamicObjectCollection tripEntrys = targetBill.getDynamicObjectCollection("tripentry");
		for(DynamicObject tripEntry : tripEntrys){
			DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
			for(DynamicObject entry : entrys) {
				String orderNum = entry.getString("ordernum");
				if (StringUtils.isNotBlank(orderNum)) {
					orderNumsSet.add(orderNum);
					logger.info("差旅报销单" + targetBill.getPkValue() + ",反写的订单：" + orderNum);
				}
			}
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("ordernum", "in", orderNumsSet) };
		String selectField = "id,ordernum,isnewrule";
		DynamicObject[] allOrderBills = BusinessDataServiceHelper.load("er_allorderbill", selectField, qFilters);

		List<DynamicObject> allOrderBillList = Arrays.asList(allOrderBills);
		for (int i = 0; i < allOrderBillList.size(); i++){
			DynamicObject allOrderBill = allOrderBillList.get(i);
			allOrderBill.set("isnewrule", isnewrule);
			SaveServiceHelper.save(new DynamicObject[]{allOrderBill});
		}
	}

	/**
	 * Subtracts each clear-loan amount from the linked request account entry and from the bill
	 * balance, skipping entries with no link or no matching account entry. On APPROVE the snapshot
	 * amounts are added back first, so only the difference is applied; for example, accbal 500,
	 * snapshot 200 and clear 300 give 500+200-300=400. Only accbalamount is rounded to 2 places,
	 * half-down.
	 */
	private static void reverseTripReqLoanBill(DynamicObject targetBill, DynamicObject sourceBill, BillOperateEnum operateEnum, String sourceBillId) {
		DynamicObjectCollection sourceAccountEntrys = sourceBill.getDynamicObjectCollection("accountentry");
		DynamicObjectCollection clearLoanEntrys = targetBill.getDynamicObjectCollection("clearloanentry");
		BigDecimal sourceBalanceAmount = sourceBill.getBigDecimal("balanceamount");
		Long targetBillId = (Long) targetBill.getPkValue();
		for (DynamicObject clearLoanEntry : clearLoanEntrys) {
			String sourceReqAccEntryId = clearLoanEntry.getString("reqaccountentryid");
			if (StringUtils.isEmpty(sourceReqAccEntryId)) {
				continue;
			}
			DynamicObject sourceAccountEntry = getEntryById(sourceAccountEntrys, Long.valueOf(sourceReqAccEntryId));

			if (null == sourceAccountEntry) {
				continue;
			}
			BigDecimal accBalanceAmount = sourceAccountEntry.getBigDecimal("accbalamount");
			BigDecimal oriAccBalamount = sourceAccountEntry.getBigDecimal("oriaccbalamount");

			BigDecimal loanClearAmount = clearLoanEntry.getBigDecimal("loanclearamount");
			BigDecimal loanClearOriAmount = clearLoanEntry.getBigDecimal("loanclearoriamount");
			if (BillOperateEnum.APPROVE == operateEnum) {
				BigDecimal lastLoanClearAmount = clearLoanEntry.getBigDecimal("snaploanclearamount");
				BigDecimal lastLoanClearOriAmount = clearLoanEntry.getBigDecimal("snaploanclearoriamount");
				accBalanceAmount = accBalanceAmount.add(lastLoanClearAmount);
				oriAccBalamount = oriAccBalamount.add(lastLoanClearOriAmount);
				sourceBalanceAmount = sourceBalanceAmount.add(lastLoanClearAmount);
			}
			sourceAccountEntry.set("accbalamount", accBalanceAmount.subtract(loanClearAmount).setScale(2, BigDecimal.ROUND_HALF_DOWN));
			sourceAccountEntry.set("oriaccbalamount", oriAccBalamount.subtract(loanClearOriAmount));
			sourceBalanceAmount = sourceBalanceAmount.subtract(loanClearAmount);

		}
		sourceBill.set("balanceamount", sourceBalanceAmount);
		// 审核完毕控制单据状态
		if (BillOperateEnum.APPROVE == operateEnum && sourceBalanceAmount.compareTo(BigDecimal.ZERO) <= 0 && !existOtherReimBill(Long.valueOf(sourceBillId), targetBillId)) {
			sourceBill.set("billstatus", "I");
		}
	}

	/**
	 * True when another reimbursement bill with the same source and status "B" or "C" exists; the
	 * bill being processed is excluded by id.
	 */
	private static boolean existOtherReimBill(Long sourceBillId, Long targetBillId) {
		QFilter qFilter = new QFilter("sourcebillid", "=", sourceBillId);
		qFilter = qFilter.and(new QFilter("billstatus", "in", new String[]{"B", "C"}));
		qFilter = qFilter.and(new QFilter("id", "!=", targetBillId));
		IErDao tripreImburseBillDao = ErDaoFactory.getInstance("er_tripreimbursebill");
		DynamicObject[] tripreImburseBillObjects = tripreImburseBillDao.query("id", new QFilter[]{qFilter});
		if (null != tripreImburseBillObjects && tripreImburseBillObjects.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 驳回反写关联申请单借款余额
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void notPassReverseTripReqBill(DynamicObject targetBill) {
		// Reject, abandon, unsubmit and unaudit all share the same balance restore.
		reverseTripReqBalance(targetBill);
	}

	/**
	 * 作废反写关联申请单借款余额
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void abandonReverseTripReqBill(DynamicObject targetBill) {
		reverseTripReqBalance(targetBill);
	}

	/**
	 * 撤销反写关联申请单借款余额
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void unSubmitReverseTripReqBill(DynamicObject targetBill) {
		reverseTripReqBalance(targetBill);
	}

	/**
	 * 反审核反写关联申请单借款余额
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void disAuditReverseTripReqBill(DynamicObject targetBill) {
		reverseTripReqBalance(targetBill);
	}

	/**
	 * 反写申请单
	 *
	 * @param targetBill
	 */
	@Deprecated
	public static void reverseTripReqBalance(DynamicObject targetBill) {
		// Undoes the submit-time write-back. A non-loan request gets its balance reset to
		// approveamount and status "E". A loan request has each clear-loan amount added back to
		// its account entry and to the bill balance, and turns "G" if the balance ends above zero;
		// for example, balance 0 with clears of 100 and 50 ends at 150 with "G". This path loads
		// and updates through ORM rather than the save helper.
		String sourceBillId = targetBill.getString("sourcebillid");
		if (StringUtils.isBlank(sourceBillId)) {
			return;
		}
		ORM orm = ORM.create();
		DynamicObject sourceBill = orm.getById("er_tripreqbill", sourceBillId);
		boolean isLoan = sourceBill.getBoolean("isloan");
		if (!isLoan) {
			sourceBill.set("balanceamount", sourceBill.getBigDecimal("approveamount"));
			sourceBill.set("billstatus", ErBillStatusEnum.E.toString());
		} else { //借款申请单启用,并且借款类型为费用借款的，暂不处理
			DynamicObjectCollection sourceAccountEntrys = sourceBill.getDynamicObjectCollection("accountentry");
			DynamicObjectCollection clearLoanEntrys = targetBill.getDynamicObjectCollection("clearloanentry");
			BigDecimal sourceBalanceAmount = sourceBill.getBigDecimal("balanceamount");

			for (DynamicObject clearLoanEntry : clearLoanEntrys) {
				String sourceAccEntryId = clearLoanEntry.getString("reqaccountentryid");
				if (StringUtils.isEmpty(sourceAccEntryId)) {
					continue;
				}
				DynamicObject sourceAccountEntry = getEntryById(sourceAccountEntrys, Long.valueOf(sourceAccEntryId));
				if (sourceAccountEntry == null) {
					continue;
				}
				BigDecimal accBalanceAmount = sourceAccountEntry.getBigDecimal("accbalamount");
				BigDecimal oriAccBalamount = sourceAccountEntry.getBigDecimal("oriaccbalamount");
				BigDecimal loanClearAmount = clearLoanEntry.getBigDecimal("loanclearamount");
				BigDecimal loanClearOriAmount = clearLoanEntry.getBigDecimal("loanclearoriamount");
				sourceAccountEntry.set("accbalamount", accBalanceAmount.add(loanClearAmount).setScale(2, BigDecimal.ROUND_HALF_DOWN));
				sourceAccountEntry.set("oriaccbalamount", oriAccBalamount.add(loanClearOriAmount));
				sourceBalanceAmount = sourceBalanceAmount.add(loanClearAmount);
			}
			sourceBill.set("balanceamount", sourceBalanceAmount);
			if (sourceBalanceAmount.compareTo(BigDecimal.ZERO) > 0) {
				sourceBill.set("billstatus", "G");
			}

		}
		orm.update(sourceBill);
	}

	@Deprecated
	public static void reverseOrderStatus(Map<String, HashSet<Long>> sourceBillIds, Integer isreimburse, Integer isapprove, String billstatus, String reimburseStatus) {
		// Passes an empty bill number onward.
		reverseOrderStatus(sourceBillIds, isreimburse, isapprove, billstatus, reimburseStatus, "");
	}

	public static void reverseOrderStatus(Map<String, HashSet<Long>> sourceBillIds, Integer isreimburse, Integer isapprove, String billstatus, String reimburseStatus, String reimburseBillNo) {
		// Passes an empty reimbursement form id onward.
		reverseOrderStatus(sourceBillIds, isreimburse, isapprove, billstatus, reimburseStatus, reimburseBillNo, "");
	}

	public static void reverseOrderStatus(Map<String, HashSet<Long>> sourceBillIds, Integer isreimburse, Integer isapprove, String billstatus, String reimburseStatus, String reimburseBillNo, String reimFormId) {
		// A null or empty map means no write-back at all.
		if (null == sourceBillIds || sourceBillIds.isEmpty()) {
			return;
		}
		for (Map.Entry<String, HashSet<Long>> sourceBillId : sourceBillIds.entrySet()) {
			String formId = sourceBillId.getKey();
			HashSet<Long> checkingBillIds = sourceBillId.getValue();
			// Only vehicle and meal checking bills are processed; other form ids in the map are
			// skipped.
			if (!"er_vehiclecheckingbill".equals(formId) && !"er_mealcheckingbill".equals(formId)) {
				continue;
			}
			QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", checkingBillIds)};
			String selectField = "id,billstatus,allorderbase, reimbursestatus";
			if ("er_vehiclecheckingbill".equals(formId)) {
				selectField += ",orderisapproverep" + ",";
			}

			DynamicObject[] checkingBills = BusinessDataServiceHelper.load(formId, selectField, qFilters);
			// A null load result ends the whole method, so later map entries are not processed.
			if(null == checkingBills){
				return;
			}
			Set<String> orderNumSet = new HashSet<>(checkingBills.length);
			for (int j = 0; j < checkingBills.length; j++) {
				// A checking bill without a linked all-order record adds an empty string to the
				// order-number set.
				orderNumSet.add(checkingBills[j].getDynamicObject("allorderbase") == null ? "" : checkingBills[j].getDynamicObject("allorderbase").getString("ordernum"));
			}
			qFilters = new QFilter[]{new QFilter("ordernum", "in", orderNumSet)};
			selectField = "id,isapprove,isreimburse,billstatus,reimbillformid";
			// formId now names the order bill form that matches the checking form; the meal case
			// also loads reimbursenum so it can be set below.
			if ("er_vehiclecheckingbill".equals(formId)) {
				formId = "er_vehiclebill";
			} else if ("er_mealcheckingbill".equals(formId)) {
				formId = "er_mealbill";
				selectField = selectField + ",reimbursenum";
			}
			DynamicObject[] allOrderBills = BusinessDataServiceHelper.load("er_allorderbill", selectField, qFilters);
			List<DynamicObject> allOrderBillList = Arrays.asList(allOrderBills);
			List<DynamicObject> allorders = new ArrayList<>(allOrderBillList.size());
			for (int j = 0; j < allOrderBillList.size(); j++) {
				DynamicObject allOrderBill = allOrderBillList.get(j);
				allOrderBill.set("isreimburse", isreimburse);
				allOrderBill.set("isapprove", isapprove);
				allOrderBill.set("billstatus", billstatus);
				allOrderBill.set("reimbillformid", reimFormId);
				// reimbursenum is written only when it was loaded, which happens only in the meal
				// case.
				if (allOrderBill.containsProperty("reimbursenum")) {
					allOrderBill.set("reimbursenum", reimburseBillNo);
				}
				allorders.add(allOrderBill);
			}

			if (allorders.size() > 0) {
				SaveServiceHelper.save(allorders.toArray(new DynamicObject[0]));
			}
			// Checking bills get only the reimbursement status; the other flags go to the order
			// records.
			if(checkingBills != null && checkingBills.length > 0){
				Arrays.stream(checkingBills).forEach(e -> e.set("reimbursestatus", reimburseStatus));
				SaveServiceHelper.save(checkingBills);
			}
			// The same ordernum filter is reused against the order bill form, and the same values
			// are applied there, plus the reimbursement status.
			selectField = selectField + ",reimbursestatus";
			DynamicObject[] orderBills = BusinessDataServiceHelper.load(formId, selectField, qFilters);
			List<DynamicObject> orderBillList = new ArrayList<>(orderBills.length);
			for (int j = 0; j < orderBills.length; j++) {
				DynamicObject orderBill = orderBills[j];
				orderBill.set("isreimburse", isreimburse);
				orderBill.set("isapprove", isapprove);
				orderBill.set("billstatus", billstatus);
				orderBill.set("reimbursestatus", reimburseStatus);
				orderBill.set("reimbillformid", reimFormId);
				if (orderBill.containsProperty("reimbursenum")) {
					orderBill.set("reimbursenum", reimburseBillNo);
				}
				orderBillList.add(orderBill);
			}

			if (orderBillList.size() > 0) {
				SaveServiceHelper.save(orderBillList.toArray(new DynamicObject[0]));
			}

		}
	}
}
