/*
 * Writes the state of an expense reimbursement bill back onto the travel orders and settlement
 * (checking) bills it references. reverseOrderBill collects order form IDs, order numbers and
 * servers from the trip entries, then loads the matching order bills, the global order bill and
 * the settlement bills. setReverseValue then stamps reimbursement flags, a cost company and
 * department picked by getCostMap, and a status picked by getReimburseStatus, and each form's
 * array is saved. reimburseStatus only rewrites the status field: for trip bills it goes through
 * the trip entries; for public and daily bills it goes through BOTP source vehicle settlement
 * bills, and public bills also use their order entries. getCostMap can switch a server's cost flag
 * to false in the shared map, so it must run before that flag is read.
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
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;

import org.apache.commons.lang.StringUtils;

public class TripReimWriteBackOrderUtil {

	private static Log logger = LogFactory.getLog(TripReimWriteBackOrderUtil.class);
	/**
	 * The five settlement bill form IDs. queryCheckingBill queries each of them, and
	 * setReverseValue checks a bill's entity name against this set to choose between order
	 * handling and settlement handling.
	 */
	private static Set<String> checkingBillFormIDs = new HashSet<String>() {
		{
			add("er_hotelcheckingbill");
			add("er_planecheckingbill");
			add("er_vehiclecheckingbill");
			add("er_traincheckingbill");
			add("er_mealcheckingbill");
		}
	};

	/**
	 * Convenience overload that passes a null operate key. With a null key, getReimburseStatus
	 * yields "B", and updateOnlyReimburse is false, so settlement main and department are written.
	 */
	public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit) {
		reverseOrderBill(billId,isReimburse,isAudit,null);
	}
	/**
	 * 反写商旅订单和结算单
	 *
	 * @param billId      差旅报销单ID
	 * @param isReimburse 是否确认报销
	 * @param isAudit     是否审核通过
	 * @param operateKey  操作标识
	 */
	public static void reverseOrderBill(Long billId, Boolean isReimburse, Boolean isAudit,String operateKey) {
		logger.info(String.format("商旅集成,差旅报销单反写商旅订单和结算单start,差旅单据id:%s,是否确认报销:%s,是否审核通过:%s, 操作： %s", billId, isReimburse, isAudit,operateKey));
		//查询报销单
		DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill",
				"id,billno,company,costcompany,costdept,tripentry,tripentry.entrycostcompany,tripentry.entrycostdept,tripentry.entryentity,travelcostcompany,travelcostdept,provider,orderformid,ordernum,billKind");
		//订单表单ID -> 订单号
		Map<String, Set<String>> orderNumMap = new HashMap<>();
		//查询条件，统一所有的订单号
		Set<String> allOrderNumSet = new HashSet<>();
		//查询条件，所有的server
		Set<String> serverSet = new HashSet<>();
		//从单据体中按照订单表单ID和订单编号分组，统一所有的订单编号，统一所有的server。
		getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
		// No entry carried a complete provider, form ID and order number, so nothing is loaded or
		// saved.
		if (orderNumMap.size() < 1) {
			return;
		}
		//准备所有订单单据和结算单
		Map<String, DynamicObject[]> billMap=new HashMap<>();
		//查询订单单据
		Map<String, DynamicObject[]> orderBillMap = queryOrderBill(orderNumMap, serverSet, allOrderNumSet);
		// A null result means no order bill of any listed form matched. Settlement bills are then
		// left untouched as well, even if some exist.
		if(orderBillMap==null) {
			return;//没有找到相应的可反写的订单单据，结束执行，不抛出异常
		}
		billMap.putAll(orderBillMap);
		//查询结算单
		Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
		// Settlement bills go into the same map under their own form IDs, so the loops below
		// handle both kinds in one pass.
		billMap.putAll(checkingBillMap);
		//准备反写数据
		String billno = reimburseBill.getString("billno");
		// Built once per call and shared by every bill. getCostMap may change entries in it while
		// the bills are processed.
		Map<String, Boolean> costParamMap = getCostParamMap(serverSet);
		//每个server用不同的反写参数，同一server的多条订单，使用相同的反写参数。每条订单使用自己的分录上的成本中心
		//反写订单单据，反写结算单
		billMap.forEach((billFormId, billArray) -> {
			for (DynamicObject bill : billArray) {
				setReverseValue(bill,costParamMap,reimburseBill,isReimburse,isAudit,billno,operateKey);
			}
		});
		//保存反写的数据
		billMap.forEach((billFormId, billArray) -> SaveServiceHelper.save(billArray));
		logger.info("商旅集成,差旅报销单反写商旅订单和结算单end");
	}

	/**
	 * Fills the three collections passed in from the nested trip entries. An entry is skipped when
	 * provider, order form ID or order number is blank, or when the form ID contains a comma. For
	 * example, entries (provider P, form er_hotelbill, number H1) and (P, er_planebill, F1) give
	 * {er_hotelbill=[H1], er_planebill=[F1]}, all numbers [H1, F1] and servers [P].
	 */
	static void getTripEntryOrderInfo(DynamicObject reimburseBill, Map<String, Set<String>> orderNumMap, Set<String> allOrderNumSet, Set<String> serverSet) {
		DynamicObjectCollection tripEntrys = reimburseBill.getDynamicObjectCollection("tripentry");
		for (DynamicObject tripEntry : tripEntrys) {
			DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				String server = entry.getString("provider");
				String orderFormId = entry.getString("orderformid");
				String orderNum = entry.getString("ordernum");
				if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum) || orderFormId.indexOf(",") != -1) {
					continue;
				}
				Set<String> orderNumSet = orderNumMap.get(orderFormId);
				if (orderNumSet == null || orderNumSet.size() < 1) {
					orderNumSet = new HashSet<>();
					orderNumMap.put(orderFormId, orderNumSet);
				}
				orderNumSet.add(orderNum);
				allOrderNumSet.add(orderNum);
				serverSet.add(server);
			}
		}
	}

	private static Map<String, DynamicObject[]> queryOrderBill(Map<String, Set<String>> orderNumMap, Set<String> serverSet, Set<String> allOrderNumSet) {
		String selectOrderFields="id, server, ordernum, isconfirm, isreimburse, isapprove, company, expcommitcomnum, expcommitdepnum,reimbursenum, reimbursestatus";

		//按照订单表单ID，查询对应的订单单据
		Map<String, DynamicObject[]> orderBillMap = new HashMap<>();
		orderNumMap.forEach((orderFormId, orderNumSet) -> {
			// The filter matches any collected number together with any collected server, not the
			// exact pairs taken from the entries.
			DynamicObject[] orders = BusinessDataServiceHelper.load(orderFormId, selectOrderFields, new QFilter[]{new QFilter("ordernum", "in", orderNumSet).and(new QFilter("server", "in", serverSet))});
			// Returning from the lambda only skips this form ID. A form with no matches gets no
			// key at all.
			if (orders == null || orders.length < 1) return;
			orderBillMap.put(orderFormId, orders);
		});
		// Callers read null as "nothing to write back". The global order bill is not queried in
		// that case.
		if (orderBillMap.size() < 1) {
			return null;
		}
		//查询对应的全局订单单据
		QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
		// The global order bill is loaded with the union of all numbers rather than per form, and
		// is added only when it has rows.
		DynamicObject[] allOrders = BusinessDataServiceHelper.load("er_allorderbill", selectOrderFields, filters);
		if (allOrders != null && allOrders.length > 0) {
			orderBillMap.put("er_allorderbill", allOrders);
		}
		return orderBillMap;
	}

	/**
	 * The same number-and-server filter is run against each settlement form. The result holds only
	 * forms that returned rows and is never null.
	 */
	private static Map<String, DynamicObject[]> queryCheckingBill(Set<String> serverSet, Set<String> allOrderNumSet) {
		String selectCheckingFields = "id, server, settlemain, settledept, reimbursestatus,ordernum";
		QFilter[] filters = new QFilter[]{new QFilter("ordernum", "in", allOrderNumSet).and(new QFilter("server", "in", serverSet))};
		//将所有的结算单一起查询并返回
		Map<String, DynamicObject[]> checkingBillMap = new HashMap<>();
		checkingBillFormIDs.forEach(checkingBillFormID -> {
			DynamicObject[] checkingBills = BusinessDataServiceHelper.load(checkingBillFormID, selectCheckingFields, filters);
			if (checkingBills != null && checkingBills.length > 0) {
				checkingBillMap.put(checkingBillFormID, checkingBills);
			}
		});
		return checkingBillMap;
	}

	private static Map<String, Boolean> getCostParamMap(Set<String> serverSet) {
		//查询各server反写成本中心参数，是否反写成本中心
		//作为默认值，全部server默认为true
		Map<String, Boolean> costParamMap = new HashMap<>();
		//取系统提供商名称作为默认值列表
		Arrays.stream(Supplier.values()).forEach(supplier -> costParamMap.put(supplier.name(), true));
		//查询数据库里各server的参数，覆盖默认值
		Map<Object, DynamicObject> setCostMap = TripCommonUtil.getTripServiceInfoDOMap(serverSet);
		setCostMap.forEach((id, dynamicObject) -> {
			String server = dynamicObject.getString("number");
			String param = dynamicObject.getString("setcostorg");
			//根据反写成本中心参数，判断是否反写成本中心
			boolean flag = param == null || StringUtils.isBlank(param) || "0".equalsIgnoreCase(param);
			costParamMap.put(server, flag);
		});
		return costParamMap;
	}

	/**
	 * Applies one bill's changes in memory; the caller saves them. Order bills and settlement
	 * bills take different branches, told apart by the bill's entity name.
	 */
	private static void setReverseValue(DynamicObject bill, Map<String, Boolean> costParamMap,
										DynamicObject reimburseBill, boolean isReimburse, boolean isAudit, String billno, String operateKey) {
		String billFormId = bill.getDataEntityType().getName();
		String server = bill.getString("server");
		String ordernum = bill.getString("ordernum");
		if (StringUtils.isNotEmpty(server)) {
			// Trimmed so that the lookup in costParamMap uses the same key as the service number.
			server = server.trim();
		}
		// Must run before isReverseCost is read: with the write-back setting at 0, getCostMap
		// stores false for this server, which then suppresses cost fields on orders and every
		// change on settlement bills.
		Map<String,Long> costMap = getCostMap(reimburseBill, ordernum, costParamMap, server);
		Long costCompany = costMap.get("costCompany");
		Long costDept = costMap.get("costDept");
		boolean isReverseCost = costParamMap.get(server);
		//订单单据反写报销状态、是否确认报销、是否审核通过
		if (!checkingBillFormIDs.contains(billFormId)) {
			// A save operation leaves the reimbursement, confirmation and approval flags as they
			// are. Cost fields and status are still written.
			if(!"save".equals(operateKey)) {
				bill.set("isreimburse", isReimburse);
				if(isReimburse) {
					bill.set("reimbursenum", billno);
				} else {
					// Clearing the reimbursement number when reimbursement is not confirmed keeps
					// it from pointing at this bill.
					bill.set("reimbursenum", "");
				}
				bill.set("isconfirm", isReimburse);
				bill.set("isapprove", isAudit);
			}
			//根据反写成本中心参数，判断是否反写成本中心
			if (isReverseCost) {
				bill.set("expcommitcomnum", costCompany);
				bill.set("expcommitdepnum", costDept);
			}
			// Only these five order forms get a status here. The global order bill and any other
			// order form keep their current status.
			if (Arrays.asList("er_planebill", "er_trainbill", "er_vehiclebill", "er_hotelbill", "er_mealbill").contains(billFormId)) {
				bill.set("reimbursestatus", getReimburseStatus(operateKey));
			}
		}
		//结算单据反写结算主体/部门、报销状态
		if (checkingBillFormIDs.contains(billFormId) && isReverseCost) {
			if(!updateOnlyReimburse(operateKey)) {
				//非仅更新报销状态的操作，反写结算信息
				bill.set("settlemain", costCompany);
				bill.set("settledept", costDept);
			}
			// The status is written even for update-only operations. Those only skip the
			// settlement main and department.
			bill.set("reimbursestatus", getReimburseStatus(operateKey));
		}
	}

	/**
	 * Reads trip_org_writeback_order, with a default of 1. A value of 1 takes cost company and
	 * department from the bill header. A value of 2 takes them from the entry whose order number
	 * matches. A value of 0 marks the server as not writing back. Any other value leaves both IDs
	 * at 0. Example: with value 2, billKind "1" and order X in a second trip entry, the travel
	 * cost company and department of X's entry are returned.
	 */
	public static Map<String,Long> getCostMap(
			DynamicObject reimburseBill, String ordernum, Map<String, Boolean> costParamMap, String server) {
		int orgwritebackorder = TripSyncConfigUtil.getIntValue("trip_org_writeback_order",1);
		Long costCompany = 0L;
		Long costDept = 0L;
		Map<String,Long> costMap = new HashMap<>(2);
		String billKind = reimburseBill.getString("billKind");
		if(0 == orgwritebackorder){
			// Mutates the caller's shared map, which affects every later bill of the same server
			// in the same run.
			costParamMap.put(server,false);
		}
		//根据反写参数获取相应的成本中心
		//取表头的成本中心
		if(1 == orgwritebackorder){
			costCompany = (Long) reimburseBill.getDynamicObject("costcompany").getPkValue();
			costDept = (Long) reimburseBill.getDynamicObject("costdept").getPkValue();
		}
		if(2 == orgwritebackorder){
			DynamicObjectCollection tripentrys = reimburseBill.getDynamicObjectCollection("tripentry");
			for (DynamicObject tripentry : tripentrys) {
				DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryentity : entryentitys) {
					if (ordernum.equals(entryentity.getString("ordernum"))) {
						// Bill kind "0" uses the cost center on the trip entry itself. Any other
						// kind uses the one on the inner entry that holds the order.
						if(StringUtils.equals(billKind,"0")) {
							//取行程上的成本中心
							costCompany = (Long) tripentry.getDynamicObject("entrycostcompany").getPkValue();
							costDept = (Long) tripentry.getDynamicObject("entrycostdept").getPkValue();
						}else {
							//取行程内部分录的成本中心
							costCompany = (Long) entryentity.getDynamicObject("travelcostcompany").getPkValue();
							costDept = (Long) entryentity.getDynamicObject("travelcostdept").getPkValue();
						}
						// This break leaves only the inner loop. A matching order in a later trip
						// entry overwrites the values found earlier.
						break;
					}
				}
			}
		}
		costMap.put("costCompany",costCompany);
		costMap.put("costDept",costDept);
		return costMap;
	}

	/**
	 * A null or empty key gives "B". delete, converttoh and invalidbtn give "A". converttoi and
	 * closebill give "C". Every other key, including audit-type operations and save, gives "B".
	 */
	private static String getReimburseStatus(String operateKey) {
		String reimburseStatus = "B";
		if (StringUtils.isEmpty(operateKey)) {
			return reimburseStatus;
		}

		if (Arrays.asList("delete","converttoh", "invalidbtn").contains(operateKey)) {
			reimburseStatus = "A";

		} else if (Arrays.asList("converttoi", "closebill").contains(operateKey)) {
			reimburseStatus = "C";
		}
		return reimburseStatus;
	}

	private static boolean updateOnlyReimburse(String operateKey) {
		// These operations change only settlement status. invalidbtn is not listed, so it still
		// rewrites settlement main and department.
		if(Arrays.asList("delete", "converttoh", "save", "converttoi", "closebill").contains(operateKey)){
			return true;
		}
		return false;
	}

	/**
	 * 设置商旅订单的报销状态
	 *
	 * @param entityId        单据类型
	 * @param billId          单据ID
	 * @param reimburseStatus 报销状态
	 */
	public static void reimburseStatus(String entityId, Long billId, String reimburseStatus) {
		logger.info(String.format("更新商旅订单报销状态： billid： %s, reimburseStatus: %s, 单据类型： %s", billId, reimburseStatus, entityId));
		Map<String, List<DynamicObject>> orderMap = new HashMap<>(8);
		//订单表单ID -> 订单号
		Map<String, Set<String>> orderNumMap = new HashMap<>();
		//差旅报销单，按行程分录上的订单更新订单和结算单状态
		if ("er_tripreimbursebill".equals(entityId)) {
			DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill",
					"id,billno,costcompany,costdept,tripentry,tripentry.entryentity,provider,orderformid,ordernum");
			//查询条件，所有的订单号
			Set<String> allOrderNumSet = new HashSet<>();
			//查询条件，所有的server
			Set<String> serverSet = new HashSet<>();
			getTripEntryOrderInfo(reimburseBill, orderNumMap, allOrderNumSet, serverSet);
			updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);
		} else if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
			List<DynamicObject> checkingBills = new ArrayList<>();
			List<DynamicObject> orderBills = new ArrayList<>();
			// Follows BOTP links back to source vehicle settlement bills, then to the vehicle
			// orders sharing their order numbers. Both lists are saved directly.
			findTravelOrdersByReimburseBill(entityId, billId, checkingBills, orderBills);
			//更新业务单据
			setReimburseStatus(reimburseStatus, checkingBills);
			setReimburseStatus(reimburseStatus, orderBills);
			//对公报销单，按订单分录更新订单和结算单状态
			if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
				DynamicObject reimburseBill = BusinessDataServiceHelper.loadSingle(billId, entityId,
						"id,billno,costcompany,costdept,orderentry,orderentry.ordernumber,orderformid,server");
				//查询条件，所有的订单号
				Set<String> allOrderNumSet = new HashSet<>();
				//查询条件，所有的server
				Set<String> serverSet = new HashSet<>();
				if (null != reimburseBill) {
					for (DynamicObject entry : reimburseBill.getDynamicObjectCollection("orderentry")) {
						String server = entry.getString("server");
						String orderFormId = entry.getString("orderformid");
						String orderNum = entry.getString("ordernumber");
						if (StringUtils.isBlank(server) || StringUtils.isBlank(orderFormId) || StringUtils.isBlank(orderNum)) {
							continue;
						}
						Set<String> orderNumSet = orderNumMap.get(orderFormId);
						if (orderNumSet == null || orderNumSet.size() < 1) {
							orderNumSet = new HashSet<>();
							orderNumMap.put(orderFormId, orderNumSet);
						}
						orderNumSet.add(orderNum);
						allOrderNumSet.add(orderNum);
						serverSet.add(server);
					}
				}
				updateOrderandCheckingStatus(orderMap, orderNumMap, allOrderNumSet, serverSet, reimburseStatus);
			}
		}
	}

	/**
	 * Order bills are found by order number alone, while settlement bills are also filtered by
	 * server through queryCheckingBill. orderMap is filled here from the caller's empty map, then
	 * each list is saved.
	 */
	private static void updateOrderandCheckingStatus(Map<String, List<DynamicObject>> orderMap,
													 Map<String, Set<String>> orderNumMap,
													 Set<String> allOrderNumSet,
													 Set<String> serverSet, String reimburseStatus) {
		//按照订单表单ID，查询对应的订单单据
		if (orderNumMap.size() < 1) {
			return;
		}
		for (Map.Entry<String, Set<String>> entry : orderNumMap.entrySet()) {
			DynamicObject[] dynamicObjects = listOrdersByOrderNum(entry.getValue(), entry.getKey());
			orderMap.put(entry.getKey(), Arrays.asList(dynamicObjects));
		}
		for (Map.Entry<String, List<DynamicObject>> entry : orderMap.entrySet()) {
			setReimburseStatus(reimburseStatus, entry.getValue());
		}
		Map<String, DynamicObject[]> checkingBillMap = queryCheckingBill(serverSet, allOrderNumSet);
		for (Map.Entry<String, DynamicObject[]> entry : checkingBillMap.entrySet()) {
			Arrays.stream(entry.getValue()).forEach(e -> e.set("reimbursestatus", reimburseStatus));
			SaveServiceHelper.save(entry.getValue());
		}
	}

	/**
	 * Saves only when the list is non-empty, so an empty list makes no save call.
	 */
	private static void setReimburseStatus(String reimburseStatus, List<DynamicObject> checkingBills) {
		if (checkingBills.size() > 0) {
			checkingBills.forEach(e -> e.set("reimbursestatus", reimburseStatus));
			SaveServiceHelper.save(checkingBills.toArray(new DynamicObject[]{}));
		}
	}

	/**
	 * 通过报销单的源单，查询关联的用车结算单和用车订单
	 *
	 * @param entityId      单据类型
	 * @param billId        单据ID
	 * @param checkingBills 用车结算单列表
	 * @param orderBills    用车订单列表
	 */
	private static void findTravelOrdersByReimburseBill(String entityId, Long billId, List<DynamicObject> checkingBills, List<DynamicObject> orderBills) {
		// The result is keyed by source entity name. Only the vehicle settlement entry is used.
		Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(entityId, new Long[]{billId});
		DynamicObject[] checkings = getVehicleCheckingBill(sourceBillIds);
		checkingBills.addAll(Arrays.asList(checkings));
		Set<String> orderNumsSet = new HashSet<>(checkings.length);
		for (int j = 0; j < checkings.length; j++) {
			orderNumsSet.add(checkings[j].getString("ordernum"));
		}
		logger.info("");
		// Vehicle orders are looked up by the order numbers on the linked settlement bills,
		// without any server filter.
		orderBills.addAll(Arrays.asList(listOrdersByOrderNum(orderNumsSet, "er_vehiclebill")));
	}

	/**
	 * Never returns null: a missing or empty load result becomes an empty array, which callers may
	 * wrap in Arrays.asList safely.
	 */
	private static DynamicObject[] listOrdersByOrderNum(Set<String> orderNumsSet, String entityId) {
		QFilter qFilter = new QFilter("ordernum", "in", orderNumsSet);
		DynamicObject[] orderBills = BusinessDataServiceHelper.load(entityId,
				"id,ordernum, reimbursestatus", new QFilter[]{qFilter});
		if (orderBills != null && orderBills.length > 0) {
			return orderBills;
		}else {
			return new DynamicObject[0];
		}

	}

	/**
	 * Returns an empty array when there are no source bills, no vehicle settlement source, or no
	 * loaded rows.
	 */
	private static DynamicObject[] getVehicleCheckingBill(Map<String, HashSet<Long>> sourceBillIds) {
		if (null == sourceBillIds || sourceBillIds.isEmpty()) {
			return new DynamicObject[0];
		}
		HashSet<Long> vehiclecheckingbillIds = sourceBillIds.get("er_vehiclecheckingbill");
		if (null == vehiclecheckingbillIds || vehiclecheckingbillIds.isEmpty()) {
			return new DynamicObject[0];
		}
		QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", vehiclecheckingbillIds)};
		String selectField = "id,isapprove,billstatus,ordernum, reimbursestatus";
		DynamicObject[] checkingBills = BusinessDataServiceHelper.load("er_vehiclecheckingbill", selectField, qFilters);
		if (checkingBills != null && checkingBills.length > 0) {
			return checkingBills;
		}
		return new DynamicObject[0];
	}

	/**
	 * True only for the four listed operation constants. Any other name, or a name the enum lookup
	 * does not match, gives false.
	 */
	public static boolean onlyValidate(String operateName) {
		CasWriteBackOperateEnum operateEnum = CasWriteBackOperateEnum.getWriteOperateEnumByValue(operateName);
		if (CasWriteBackOperateEnum.CANCELPAYVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.PAYVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.CANCELREFUNDVALIDATE == operateEnum
				|| CasWriteBackOperateEnum.CANCELRENOTEVALIDATE == operateEnum) {
			return true;
		}
		return false;
	}


}
