/*
 * Writes a reimbursement bill's state back onto travel order bills and their settlement bills.
 * reverseOrderBill reads the bill's order entries, groups order numbers by order form and collects
 * supplier servers, then loads matching orders per form, the combined er_allorderbill rows and the
 * settlement bills of the five forms in checkingBillFormIDs. Every loaded bill is changed by
 * setReverseValue before any is saved, and each form's array is saved separately. reimburseStatus
 * changes only the reimbursement status: for travel bills it goes through trip entries, and for
 * daily and public bills it follows upstream tracking to vehicle settlement bills and their
 * vehicle orders.
 */
package kd.fi.er.business.trip.dailybiz;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅集成,报销单反写到商旅订单和结算单工具类
 *
 */
public class DailyReimWriteBackOrderUtil {

	private static Log logger = LogFactory.getLog(DailyReimWriteBackOrderUtil.class);

	/**
	 * Settlement bill form ids. setReverseValue uses membership here to tell a settlement bill
	 * from an order bill, and queryCheckingBill loads one query per entry with the same filter.
	 */
	private static Set<String> checkingBillFormIDs = new HashSet<String>() {
		{
			// 酒店结算单
			add("er_hotelcheckingbill");
			// 机票结算单
			add("er_planecheckingbill");
			// 汽车结算单
			add("er_vehiclecheckingbill");
			// 火车结算单
			add("er_traincheckingbill");
			// 餐补结算单
			add("er_mealcheckingbill");

		}
	};

	/**
	 * 报销单确认拉单，反写商旅订单和结算单
	 * 
	 * @param billId         单据id
	 * @param isReimburse    是否确认报销
	 * @param isAudit        是否审核通过
	 * @param operateKey     操作
	 * @param entityName     单据标识
	 */
	public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit, String operateKey, String entityName) {
		logger.info(String.format("商旅集成,报销单反写商旅订单和结算单start,单据id:%s,是否确认报销:%s,是否审核通过:%s,"
				+ " 操作： %s,单据标识:  %s", billId, isReimburse, isAudit, operateKey, entityName));
		// 加载报销单
		DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityName,"id,billno,company,costcompany,costdept,orderentry,"
				+ "ordercostcompany,ordercostdept,server,orderformid,ordernumber");
		
		// 订单类型 -->请求的订单号集合
		Map<String, Set<String>> orderNumMap = new HashMap<>();
		// These three collections are filled by getEntryOrderInfo and then drive every query
		// below.
		Set<String> allOrderNumSet = new HashSet<>();
		Set<String> serverSet = new HashSet<>();
		getEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
		// No usable order entry means nothing is loaded or saved.
		if (orderNumMap.size() < 1) {
			return;
		}
		// 单据formId-->单据集合
		Map<String, DynamicObject[]> billMap = new HashMap<String, DynamicObject[]>();
		// A null result means none of the entry order forms matched any order; settlement bills
		// are then skipped too, even if some exist.
		Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
		if (orderBillMap == null) {
			return;
		}
		billMap.putAll(orderBillMap);

		// 查询结算单
		Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
		// Settlement bills are keyed by their own form ids next to the order forms, so the later
		// loops treat both kinds the same way.
		billMap.putAll(checkingBillMap);

		String billno = reimburseBill.getString("billno");

		// 遍历更新
		billMap.forEach((billFormId, billArray) -> {
			// All bills are changed first and saved only afterwards, so a failure while setting
			// values leaves nothing saved.
			for (DynamicObject bill : billArray) {
				setReverseValue(bill, reimburseBill, isReimburse, isAudit, billno, operateKey);
			}
		});
		// One save call per form id, because each array holds bills of a single form.
		billMap.forEach((billFormId, billArray) -> SaveServiceHelper.save(billArray));

		logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
	}
	
	/**
	 * Fills the three output collections from the bill's order entries. For example, entries
	 * (serverA, er_planebill, N1) and (serverA, er_planebill, N2) give orderNumMap
	 * {er_planebill=[N1, N2]}, allOrderNumSet [N1, N2] and serverSet [serverA].
	 */
	private static void getEntryOrderInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
		DynamicObjectCollection orderEntrys = reimburseBill.getDynamicObjectCollection("orderentry");
		for (DynamicObject orderEntry : orderEntrys) {
			String server = orderEntry.getString("server");
			String orderFormId = orderEntry.getString("orderformid");
			String orderNum = orderEntry.getString("ordernumber");
			// An entry that lacks a server, form id or order number, or whose form id holds a
			// comma (several forms in one entry), adds nothing to any collection.
			if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum)
					|| orderFormId.indexOf(",") != -1) { // 有多种单据情况,不处理
				continue;
			}
			Set<String> orderNumSet = orderNumMap.get(orderFormId);
			// The set is created on first use for a form id, so numbers from later entries of the
			// same form join the same set.
			if (orderNumSet == null || orderNumSet.size() < 1) {
				orderNumSet = new HashSet<String>();
				orderNumMap.put(orderFormId, orderNumSet);
			}
			orderNumSet.add(orderNum);
			allOrderNumSet.add(orderNum);
			// Servers are pooled for all forms, so the queries match any collected number with any
			// collected server, not only the pairs found on one entry.
			serverSet.add(server);
		}
	}
	
	/**
	 * Loads orders per form by order number and server, and returns null when no form yields any.
	 * Only then is er_allorderbill queried with the numbers of every form, under its own key.
	 */
	private static Map<String, DynamicObject[]> queryOrderBill(Map<String, Set<String>> orderNumMap, Set<String> serverSet, Set<String> allOrderNumSet){

		String selectOrderFields = "id, server, ordernum, isconfirm, isreimburse, isapprove, company, expcommitcomnum, expcommitdepnum,"
				+ "reimbursenum, reimbursestatus, reimbillformid";
		Map<String, DynamicObject[]> orderBillMap = new HashMap<String, DynamicObject[]>();
		orderNumMap.forEach((orderFormId, orderNumSet) -> {
			DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, selectOrderFields,
					new QFilter[] { new QFilter("ordernum", "in", orderNumSet).and(new QFilter("server", "in", serverSet)) });
			if (orders != null && orders.length >= 1) {
				orderBillMap.put(orderFormId, orders);
			}
		});
		if (orderBillMap.size() < 1) {
			return null;
		}
		QFilter[] filters = new QFilter[] { new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet)) };
		DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", selectOrderFields, filters);
		if (allOrders != null && allOrders.length > 0) {
			orderBillMap.put("er_allorderbill", allOrders);
		}
		
		return orderBillMap;
	}
	
	/**
	 * Loads each settlement form with one shared number-and-server filter; forms with no match are
	 * left out, so the result can be empty but is never null.
	 */
	private static Map<String, DynamicObject[]> queryCheckingBill(Set<String> serverSet, Set<String> allOrderNumSet){
		String selectCheckingFields = "id, server, settlemain, settledept, reimbursestatus,"
				+ "ordernum, reimbillformid";
		QFilter[] filters = new QFilter[] { new QFilter("ordernum", "in", allOrderNumSet)
                .and(new QFilter("server", "in", serverSet)) };
		Map<String, DynamicObject[]> checkingBillMap = new HashMap<String,DynamicObject[]>();
		
		checkingBillFormIDs.forEach(checkingBillFormID->{
			DynamicObject[] checkingBills = BusinessDataServiceHelper.load(checkingBillFormID, selectCheckingFields,filters);
			if (null != checkingBills && checkingBills.length > 0) {
				checkingBillMap.put(checkingBillFormID,checkingBills);	
			}	
		});
		return checkingBillMap;
	}
	
	/**
	 * 获取取是否回写成本中心参数: value: true:回写成本中心 false:则写到费用承担部门
	 * @param serverSet
	 * @return
	 */
	private static Map<String, Boolean> getCostParamMap(Set<String> serverSet) {
		Map<String, Boolean> costParamMap = new HashMap<>();
		Arrays.stream(Supplier.values()).forEach(supplier->{
			costParamMap.put(supplier.name(), true);
		});
		Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
		setCostMap.forEach((id, dynamicObject) -> {
			String server = dynamicObject.getString("number");
			String param = dynamicObject.getString("setcostorg");
			boolean flag = (param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param));
			costParamMap.put(server, flag);
		});
		return costParamMap;
	}

	/**
	 * 设置单据回写字段
	 * @param bill
	 * @param reimburseBill
	 * @param isReimburse
	 * @param isAudit
	 * @param billno
	 * @param operateKey
	 */
	private static void setReverseValue(DynamicObject bill, DynamicObject reimburseBill, boolean isReimburse,
			boolean isAudit, String billno, String operateKey) {
		// 单据标识
		String billFormId = bill.getDataEntityType().getName();
		// 报销单标识
		String formId = reimburseBill.getDataEntityType().getName();
		// 订单
		if (!checkingBillFormIDs.contains(billFormId)) {
			// 非保存操作
			if (!"save".equals(operateKey)) {
				// For order bills and any operation but save, the confirm and reimburse flags both
				// take isReimburse, and the approve flag takes isAudit.
				bill.set("isreimburse", isReimburse);

				// Confirming stores the reimbursement bill number and form id on the order;
				// otherwise both are set to an empty string.
				if (isReimburse) {
					bill.set("reimbursenum", billno);
					bill.set("reimbillformid", formId);
				} else {
					bill.set("reimbursenum", "");
					bill.set("reimbillformid", "");
				}
				bill.set("isconfirm", isReimburse);
				bill.set("isapprove", isAudit);
			}
		
			// 不同单据对应的报销状态
			if (Arrays.asList(
					new String[] { "er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill", "er_mealbill" })
					.contains(billFormId)) {
				// Only these five order forms get a reimbursement status; er_allorderbill rows
				// keep theirs.
				bill.set("reimbursestatus", getReimburseStatus(operateKey));
			}
		}
		// Settlement bills always get the status, save included: operateKey "save" gives "B".
		// Their reimbursement form id follows isReimburse, but no bill number is stored.
		if (checkingBillFormIDs.contains(billFormId)) {
			bill.set("reimbursestatus", getReimburseStatus(operateKey));
			if(isReimburse){
				bill.set("reimbillformid", formId);
			} else{			
				bill.set("reimbillformid", "");
			}		
		}
	
	}
	
	/**
	 * 根据动作类型，获取单据报销状态
	 * @param operateKey
	 * @return
	 */
	private static String getReimburseStatus(String operateKey) {
		// 默认为待付款
		String reimburseStatus = "B";
		// A null or empty operation gives the default "B".
		if(StringUtils.isEmpty(operateKey)) {
			return reimburseStatus;
		}
		// 删除、整单转费用、作废 变为未申请
		if (Arrays.asList(new String[] { "delete", "converttoh",
				"invalidbtn" }).contains(operateKey)) {
			// For example "converttoh" gives "A".
			reimburseStatus = "A";
		}// 拆行转费用、关闭 变为已付款
		else if (Arrays
				.asList(new String[] { "converttoi", "closebill" })
				.contains(operateKey)) {
			// For example "closebill" gives "C"; a key in neither list, such as "submit", stays
			// "B".
			reimburseStatus = "C";
		} 
		return reimburseStatus;

	}
	
	/**
	 * 根据单据类型，更新报销状态
	 * 
	 * @param entityId
	 *            单据标识
	 * @param billId
	 *            单据ID
	 * @param reimburseStatus
	 *            报销状态
	 */
	public static void reimburseStatus(String entityId, Long billId, String reimburseStatus) {
		// Entity ids other than the three named below fall through both branches, so nothing is
		// changed or saved.
		logger.info(String.format("更新商旅订单报销状态： billid： %s, reimburseStatus: %s, 单据类型： %s", billId,
				reimburseStatus, entityId));
		Map<String, List<DynamicObject>> orderMap = new HashMap<String, List<DynamicObject>>(8);
		Map<String, Set<String>> orderNumMap = new HashMap<>();
		// 差旅报销单
		if ("er_tripreimbursebill".equals(entityId)) {
			
			// The tripentry.entryentity field is loaded because the trip entry sub-entries supply
			// the order data.
			DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(
					billId,
					"er_tripreimbursebill",
					"id,billno,costcompany,costdept,tripentry,tripentry.entryentity,provider,orderformid,ordernum");
			Set<String> allOrderNumSet = new HashSet<>();
			Set<String> serverSet = new HashSet<>();
			// The travel bill is read through its trip entry sub-entries. When
			// it yields no usable entries, the method returns before any order or settlement bill
			// is touched.
			TripReimWriteBackOrderUtil.getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
			if (orderNumMap.size() < 1) {
				return;
			}
			// 构建 订单号和 订单单据的dynamicObject的映射关系
			for (Map.Entry<String, Set<String>> entry : orderNumMap.entrySet()) {
				// This lookup matches on order number only, without the server filter used for
				// settlement bills below.
				DynamicObject[] dynamicObjects = listOrdersByOrderNum(entry.getValue(), entry.getKey());
				orderMap.put(entry.getKey(), Arrays.asList(dynamicObjects));
			}
			// 更新商旅订单报销状态
			for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
				
				// Each form's orders are saved in a separate call; a form with no matching orders
				// is skipped by setReimburseStatus.
				setReimburseStatus(reimburseStatus, entry.getValue());
			}
			// 查询结算单
			Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
			// Unlike reverseOrderBill, only the status is set here, and each settlement form is
			// saved on its own.
			for (Map.Entry<String, DynamicObject[]> entry : checkingBillMap.entrySet()) {
				
				Arrays.stream(entry.getValue()).forEach(e -> e.set("reimbursestatus", reimburseStatus));
				SaveServiceHelper.save(entry.getValue());
			}
		} else if ("er_dailyreimbursebill".equals(entityId)
				|| "er_publicreimbursebill".equals(entityId)) {
			// 单据上下游追踪 获取汽车结算单和 汽车订单信息
			
			List<DynamicObject> checkingBills = new ArrayList<>();
			List<DynamicObject> orderBills = new ArrayList<>();
			// Both lists start empty and are filled by upstream tracking, so a daily or public
			// bill not created from a vehicle settlement bill updates nothing.
			findTravelOrdersByReimburseBill(entityId, billId, checkingBills, orderBills);
			// 更新汽车结算单
			setReimburseStatus(reimburseStatus, checkingBills);
			// 更新汽车订单
			setReimburseStatus(reimburseStatus, orderBills);
		}
	}
	
	/**
	 * 批量更新单据报销状态
	 * @param reimburseStatus
	 * @param checkingBills
	 */
	private static void setReimburseStatus(String reimburseStatus, List<DynamicObject> checkingBills ) {
		// An empty list makes no save call.
		if (checkingBills.size() > 0) {
			checkingBills.forEach(e -> e.set("reimbursestatus", reimburseStatus));
			SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[0]));
		}
	}

	/**
	 * 根据报销单找出对应的汽车结算单和汽车订单
	 * @param entityId 实体
	 * @param billId 单据ID
	 */
	private static void findTravelOrdersByReimburseBill(String entityId, Long billId,
			List<DynamicObject> checkingBills, List<DynamicObject> orderBills) {
		// 单据上下游追踪 获取源单
		Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(entityId, new Long[] { billId });
	
		// Only er_vehiclecheckingbill sources are used; other source forms in the tracking result
		// are ignored.
		DynamicObject[] checkings = getVehicleCheckingBill(sourceBillIds);
		checkingBills.addAll(Arrays.asList(checkings));
		// 收集结算单订单号
		Set<String> orderNumsSet = new HashSet<>(checkings.length);
		for (int j = 0; j < checkings.length; j++) {
			orderNumsSet.add(checkings[j].getString("ordernum"));
		}
		logger.info("");
		// 汽车订单
		orderBills.addAll(Arrays.asList(listOrdersByOrderNum(orderNumsSet, "er_vehiclebill")));		
	}

	/**
	 * 根据实体和订单号查询订单
	 * @param orderNumsSet
	 * @param entityId 
	 * @return
	 */
	private static DynamicObject[] listOrdersByOrderNum(Set<String> orderNumsSet, String entityId) {
		// Matches on order number alone, with no server condition.
		QFilter qFilter = new QFilter("ordernum", "in", orderNumsSet);
		DynamicObject[] orderBills = BusinessDataServiceHelper.load(entityId, "id,ordernum, reimbursestatus",
				new QFilter[] { qFilter });
		if (orderBills != null && orderBills.length > 0) {
			return orderBills;
		}
		// An empty array rather than null, so callers can wrap or add the result directly.
		return new DynamicObject[0];
	}

	/**
	 * 获取汽车结算单
	 *
	 * @param sourceBillIds
	 * @return
	 */
	private static DynamicObject[] getVehicleCheckingBill(Map<String, HashSet<Long>> sourceBillIds) {
		// A null or empty tracking result, or one without vehicle settlement bills, gives an empty
		// array.
		if (null == sourceBillIds || sourceBillIds.isEmpty()) {
			return new DynamicObject[0];
		}
		HashSet<Long> vehiclecheckingbillIds = sourceBillIds.get("er_vehiclecheckingbill");
		if (null == vehiclecheckingbillIds || vehiclecheckingbillIds.isEmpty()) {
			return new DynamicObject[0];
		}
		QFilter[] qFilters = new QFilter[] { new QFilter("id", "in", vehiclecheckingbillIds) };
		String selectField = "id,isapprove,billstatus,ordernum, reimbursestatus";
		DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_vehiclecheckingbill", selectField, qFilters);

		if (null != checkingBills && checkingBills.length > 0) {
			return checkingBills;
		}
		return new DynamicObject[0];
	}

	/**
	 * True for exactly four write-back operations: cancel pay, pay, cancel refund and cancel
	 * renote validation. Any other enum value gives false.
	 */
	public static boolean onlyValidate(String operateName) {
		CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
		if (CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.PAYVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.CANCELREFUNDVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.CANCELRENOTEVALIDATE == operateEnum
				) {
			return true;
		}
		return false;
	}
	
	
	
	
	
	
}
