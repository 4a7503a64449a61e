/*
 * Checks trip reimbursement bills on submit. Each bill goes through a fixed chain: the trip area
 * rule, the approved amount rule, and per trip entry its dates, exchange rates, taxes and amount
 * totals. Then come the payee entries, the extra detail fields for new-style reimbursements, the
 * travel orders already reimbursed by another bill, and last the write-off apply rows. Most
 * failing checks add one message and jump to the next bill through the billLoop label, so later
 * checks only run on bills that passed the earlier ones. The newTripReimMustInputValidator
 * messages are the exception: they are added without stopping the chain.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;

/**
 * 行程报销提交校验器
 */
public class TripReimburseSubmitValidator extends AbstractValidator{

	/**
	 * Checks run per bill in a fixed order, and most failures add one message and end the checks
	 * of that bill; later bills in the same batch are still checked.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		billLoop:
		for(ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			// The company must be set on the bill; its id selects the company-level system
			// parameters read below.
			Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
			DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");
			
			//启用差标且有控制方式时，行程分录"出差地域"必填
			if(StringUtils.equals(dynamicObject.getString("billkind"), "0") && SystemParamterUtil.isEnableTripStandard(companyId) && SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL) {
				// Collects the 1-based row numbers of trip entries with no area, joined by commas;
				// for example, rows at indexes 0 and 2 missing give "1,3" in a single message.
				String msg = IntStream.range(0, tripEntrys.size()).filter(idx -> {
					DynamicObject tripEntry = tripEntrys.get(idx);
					return tripEntry.getDynamicObject("tripentryarea") == null;
				}).mapToObj(idx -> String.valueOf(idx + 1)).collect(Collectors.joining(","));
				if(!StringUtils.isBlank(msg)) {
					addErrorMessage(dataEntity, String.format(ResManager.loadKDString("行程卡片分录第%s行出差地域不能为空，请修改。", "TripReimburseSubmitValidator_22", "fi-er-opplugin"), msg));
					continue;
				}
			}
			
			boolean isFlag =SystemParamterUtil.isReimburseAmountLargerZero(companyId);
			BigDecimal approveAmount =dynamicObject.getBigDecimal("approveamount");
			// A null amount fails like zero when the company parameter is on; for example, 0.00
			// fails and 0.01 passes.
			if(isFlag && (approveAmount ==null || approveAmount.compareTo(BigDecimal.ZERO)<=0)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("报销金额必须大于0，请修改。", "TripReimburseSubmitValidator_20", "fi-er-opplugin"));
				continue;
			}
			int tripEntrySize = tripEntrys.size();
			for (int index = 0; index < tripEntrySize; index++) {
				String billKind = dynamicObject.getString("billkind");
				// Only bill kind "0" requires both dates; other kinds skip this check for every
				// entry.
				if("0".equals(billKind) && (tripEntrys.get(index).getDate("enddate") == null
						|| null == tripEntrys.get(index).getDate("startdate"))) {
					addErrorMessage(dataEntity, 
							String.format(ResManager.loadKDString("第%s段行程开始时间，结束时间不能为空。", "TripReimburseSubmitValidator_19", "fi-er-opplugin"), index + 1));
    				continue billLoop;
				}
				// Both accumulators restart for each trip entry, so the month flag and the detail
				// sum belong to this entry only.
				Boolean isMonthSettlement = Boolean.FALSE;
				BigDecimal totalEntryAmount = BigDecimal.ZERO;
				DynamicObjectCollection entrys = tripEntrys.get(index).getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					BigDecimal exchangeRate = entry.getBigDecimal("exchangerate");
					if (exchangeRate == null) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("汇率不能为空", "TripReimburseSubmitValidator_1", "fi-er-opplugin"));
						continue billLoop;
					}
					DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
					String monthType = entry.getString("settlementtype");
					// The tax check applies only to details whose expense item number is "002" and
					// whose settlement type is not "2".
					if(expenseitem != null && !"2".equalsIgnoreCase(monthType)) {
						if("002".equalsIgnoreCase(expenseitem.getString("number"))) {
							BigDecimal oriEntryAmount = entry.getBigDecimal("orientryamount");
							if(oriEntryAmount == null) {
								oriEntryAmount = BigDecimal.ZERO;
							}
							BigDecimal taxAmount = entry.getBigDecimal("taxamount");
							if(taxAmount == null) {
								taxAmount = BigDecimal.ZERO;
							}
							
							// Tax is compared with the absolute original amount, so refund lines
							// pass too; for example, amount -100 with tax 13 passes, but tax 120
							// fails.
							if(taxAmount.compareTo(oriEntryAmount.abs()) > 0) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("不能存在税额大于报销金额", "TripReimburseSubmitValidator_2", "fi-er-opplugin"));
								continue billLoop;
							}
						}
					}
					// One month-settled detail (type "2") is enough to exempt the whole trip entry
					// from the zero trip amount check below.
					if("2".equals(entry.getString("settlementtype"))){
						isMonthSettlement = Boolean.TRUE;
					}
					BigDecimal entryAmount = entry.getBigDecimal("entryamount");
					totalEntryAmount = totalEntryAmount.add(entryAmount);
				}
				BigDecimal tripAmount = BigDecimal.ZERO;
				if (null != tripEntrys.get(index)){
					tripAmount = tripEntrys.get(index).getBigDecimal("tripamount");
				}
				if (!isMonthSettlement && (tripAmount == null || tripAmount.compareTo(BigDecimal.ZERO) == 0)) {
					String tripInfo = null;
					// A zero trip whose details all come from the invoice cloud and whose linked
					// invoices also total zero is accepted with no message.
					if (!isInvoiceAmoutZero(dynamicObject, tripEntrys, index)) {
						
						if (DailyBillServiceHelper.isNewTripReim(dynamicObject)) {
							// The new-style message has no placeholder, so the row number passed
							// to format is not shown.
							tripInfo = String.format(ResManager.loadKDString("全部差旅明细金额为0，需至少一项不为0，请修改。", "TripReimburseSubmitValidator_14",
									"fi-er-opplugin"), index + 1);
						} else {
							tripInfo = String.format(ResManager.loadKDString("第%s段行程金额为0，请修改或删除后再提交。","TripReimburseSubmitValidator_12", "fi-er-opplugin"), index + 1);
						}
						
						// 校验配置
						if(!ErStdConfig.getBoolean("validate.cancel.amountlargezero")) {
							// This error is only raised when the config key
							// "validate.cancel.amountlargezero" is false.
							addErrorMessage(dataEntity, tripInfo);
							continue billLoop;
						}
					}
				}
				// compareTo ignores scale, so 100.0 and 100.00 count as equal; for example,
				// details of 60 and 40 match a trip amount of 100.
				if (null != tripAmount && tripAmount.compareTo(totalEntryAmount) != 0) {

					addErrorMessage(dataEntity, ResManager.loadKDString("行程金额必须等于明细金额之和。", "TripReimburseSubmitValidator_4", "fi-er-opplugin"));
					continue billLoop;
				}
			}
			BigDecimal accAmounts = BigDecimal.ZERO;
			BigDecimal encashAmount = dynamicObject.getBigDecimal("encashamount");
			List<Integer> indexs = new ArrayList<>();
			DynamicObjectCollection accountEntrys = dynamicObject.getDynamicObjectCollection("accountentry");
			if (accountEntrys != null && !accountEntrys.isEmpty()) {
				// Row numbers are 1-based so they can be shown directly in the disabled-bank
				// message.
				int index = 1;
				for (DynamicObject accountEntry : accountEntrys) {
					if (accountEntry.getDynamicObject("accountcurrency") == null) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息币别", "TripReimburseSubmitValidator_8", "fi-er-opplugin"));
						continue billLoop;
					}
					accAmounts =accAmounts.add(accountEntry.getBigDecimal("receiveamount"));
					DynamicObject payerbank = accountEntry.getDynamicObject("payerbank");
					if(payerbank != null && !payerbank.getBoolean("enable")) {
						indexs.add(index);
					}
					index ++;
				}
			}else if (encashAmount.compareTo(accAmounts) != 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("请填写收款信息。", "TripReimburseSubmitValidator_5", "fi-er-opplugin"));
				
				continue;
			}
			// For example, payee rows of 300 and 200 match an encash amount of 500.
			if (encashAmount.compareTo(accAmounts) != 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("收款金额本位币之和必须等于付现金额。", "TripReimburseSubmitValidator_9", "fi-er-opplugin"));
				continue;
			}
			if(!indexs.isEmpty()) {
				// A list such as [1, 3] has its brackets and spaces removed to give "1,3", and
				// then its commas are turned into full-width commas.
				addErrorMessage(dataEntity, ResManager.loadKDString("收款信息第%s行中的开户银行已被禁用。", "TripReimburseSubmitValidator_21", "fi-er-opplugin"
						, indexs.toString().replaceAll("[^\\d|,]", "").replaceAll(",", "，")));
				continue;
			}

			//新行程报销校验
			if (DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
				// These errors do not stop the remaining checks for the bill.
				newTripReimMustInputValidator(dataEntity);
			}
			

			//校验明细中的商旅订单是否已被其他报销单报销
			HashSet<String> ordernums = new HashSet<String>();
			// All order numbers are gathered first, including null ones, so that a single query
			// finds those already marked as reimbursed.
			DynamicObjectCollection tripentries = dynamicObject.getDynamicObjectCollection("tripentry");
			for (DynamicObject tripentry : tripentries) {
				DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryentity : entryentities) {
					String ordernum = (String) entryentity.get("ordernum");
					ordernums.add(ordernum);
				}
			}
			QFilter qFilter1 = new QFilter("ordernum", "in", ordernums);
			QFilter qFilter2 = new QFilter("isreimburse", "=", "1");
			DynamicObjectCollection isreimbOrders = QueryServiceHelper.query("er_allorderbill", "id,ordernum,reimbursenum", new QFilter[]{qFilter1, qFilter2});
			
			Boolean isExistReim = false;
			int tripIndex = 0;
			for (DynamicObject tripentry : tripentries) {
				tripIndex += 1;
				DynamicObjectCollection entryentities = tripentry.getDynamicObjectCollection("entryentity");
				int entryIndex = 0;
				for (DynamicObject entryentity : entryentities) {
					entryIndex += 1;
					String ordernum = (String) entryentity.get("ordernum");
					for (DynamicObject isreimbOrder : isreimbOrders) {
						// A detail with no order number matches no reimbursed order.
						if (!StringUtils.equals(ordernum, isreimbOrder.getString("ordernum"))) {
							continue;
						}
						// An order reimbursed under this bill's own number is allowed; one
						// reimbursed under any other number adds a message for each matching
						// detail.
						if (!dynamicObject.get("billno").equals(isreimbOrder.getString("reimbursenum"))) {
							isExistReim = true;
							addErrorMessage(dataEntity, ResManager.loadKDString("第%s段行程，第%d行明细商旅订单已报销，请修改。", "TripReimburseSubmitValidator_23", "fi-er-opplugin", tripIndex, entryIndex));
						}
					}

				}
			}

			// Every conflicting detail has already been reported above, so the bill stops here
			// instead of at the first conflict.
			if (isExistReim) {
				continue;
			}

			//校验冲销申请
			validatWriteOffApply(dataEntity);
		}
	}

	/**
	 * Row numbers in these messages restart at 1 within each trip entry's detail list. One detail
	 * can add up to three messages, and none of them stop the caller.
	 */
	private void newTripReimMustInputValidator(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();
		DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
		if (!tripEntrys.isEmpty()) {
			for (DynamicObject tripEntry : tripEntrys) {
				DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject entry = entrys.get(i);
					DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
					//如果没有费用项目或报销金额不大于0，则跳过校验
					if (expenseitem == null || BigDecimal.ZERO.compareTo(entry.getBigDecimal("orientryamount")) >= 0) {
						continue;
					}
					boolean isVehicle = vehicleAttibute(expenseitem);
					boolean isOther = otherAttibute(expenseitem);
					// Only vehicle-type items need a departure place; items that are neither
					// vehicle nor "other" need only the destination and the period.
					if (entry.get("trip2from") == null && isVehicle) {//车船的属性下“出发地”必填，其余属性（除“差旅其他费”）的“出发地”非必填
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“出发地”。", "TripReimburseSubmitValidator_16", "fi-er-opplugin"), i + 1));
					}
					if (entry.get("trip2to") == null && !isOther) {//除“差旅其他费”外，其余属性的“目的地”都是必填
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“目的地”。", "TripReimburseSubmitValidator_17", "fi-er-opplugin"), i + 1));
					}
					if ((entry.get("trip2startdate") == null || entry.get("trip2enddate") == null) && !isOther) {
						addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%s行请录入“行程期间”。", "TripReimburseSubmitValidator_18", "fi-er-opplugin"), i + 1));
					}
				}
			}
		}
	}


	//车船属性
	private boolean vehicleAttibute(DynamicObject expenseitem) {
		return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
	}

	//其他属性
	protected boolean otherAttibute(DynamicObject expenseitem) {
		return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
	}

	//补助属性
	protected boolean subsidyAttribute(DynamicObject expenseitem) {
		return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
	}

	/**
	 * 取行程卡片分录明细，若全部来自发票云，则累加其关联发票金额并判断是否为0
	 * @param dataEntity        行程报销单实体
	 * @param tripEntry         行程分录
	 * @param index             行程分录下标
	 * @return  true-累加发票金额=0
	 */
	private boolean isInvoiceAmoutZero(DynamicObject dataEntity, DynamicObjectCollection tripEntry, int index) {
		DynamicObjectCollection items = tripEntry.get(index).getDynamicObjectCollection("entryentity");
		if (items.stream().allMatch(v -> StringUtils.equals(v.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()))) {
			// Rows with a null or 0 id are left out, since they cannot be linked to invoice rows.
			Set<Long> itemIdSet = items.stream().map(v -> (Long) v.getPkValue()).filter(v -> v != null && v != 0).collect(Collectors.toSet());
			// The invoice item entries link detail ids to invoice head entry ids, and those ids
			// pick the invoices to sum.
			Set<Long> invoiceIdSet = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(v -> itemIdSet.contains(v.get("itementryid"))).map(v -> v.getLong("invoiceheadentryid")).collect(Collectors.toSet());
			// If no invoice matches, the sum defaults to zero. An entry with no details also
			// passes allMatch, so that case returns true as well.
			BigDecimal invoiceTotal = dataEntity.getDynamicObjectCollection("invoiceentry").stream().filter(v -> invoiceIdSet.contains(v.getPkValue())).map(v -> v.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			return invoiceTotal.compareTo(BigDecimal.ZERO) == 0;
		}
		return false;
	}

	/**
	 * 校验冲销申请
	 * 冲销申请分录关联的行程申请单，若已存在除当前单据外、单据状态不为H的下游行程报销单，则报错。
	 */
	private Boolean validatWriteOffApply(ExtendedDataEntity dataEntity) {
		DynamicObject bill = dataEntity.getDataEntity();

		// 参数 reqbilltoreimbursecount 大于0时不校验
		int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(bill.get("company")),"reqbilltoreimbursecount");
		// A positive value of the company parameter skips the whole check.
		if(reqbilltoreimbursecount > 0){
			return true;
		}

		//必须具备冲销申请行才生效
		DynamicObjectCollection writeOffApply = bill.getDynamicObjectCollection("writeoffapply");
		if (writeOffApply == null || writeOffApply.isEmpty()) {
			return true;
		}

		//申请单据编号
		Set<String> applyBillNo = writeOffApply.stream().map(v -> v.getString("applybillno")).collect(Collectors.toSet());
		if (applyBillNo.isEmpty()) {
			return true;
		}

		//申请单据id
		DynamicObjectCollection bills = QueryServiceHelper.query("er_tripreqbill", "id", new QFilter[]{new QFilter("billno", "in", applyBillNo)});
		Set<Long> applyBillId = bills.stream().map(v -> (Long) v.get("id")).collect(Collectors.toSet());

		//寻找下游单据
		Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", applyBillId.stream().toArray(Long[]::new));
		// The result is keyed by entity name; if no trip reimbursement bill is downstream, there
		// is nothing to check.
		if (targetBills == null || !targetBills.containsKey("er_tripreimbursebill")) {
			return true;
		}

		//下游行程报销单
		Set<Long> targetBillId = targetBills.get("er_tripreimbursebill");
		//移除当前单据id
		Object id = bill.get("id");
		if (id != null) {
			// The bill being submitted is removed so that it does not count as its own downstream
			// bill.
			targetBillId.remove(ErCommonUtils.getPk(id));
		}
		//查询下游行程报销单是否存在
		QFilter qFilter = new QFilter("id", "in", targetBillId);
		// Downstream bills with status 'H' are ignored; any other remaining bill blocks the
		// submit.
		qFilter.and("billstatus", "!=", 'H');
		DynamicObjectCollection targetBill = QueryServiceHelper.query("er_tripreimbursebill", "id", new QFilter[]{qFilter});

		if (targetBill.size() > 0) {
			addErrorMessage(dataEntity, ResManager.loadKDString("冲申请分录关联单据已存在下游单据，请清理后操作。", "TripReimburseSubmitValidator_24", "fi-er-opplugin"));
			return false;
		}
		return true;
	}
}
