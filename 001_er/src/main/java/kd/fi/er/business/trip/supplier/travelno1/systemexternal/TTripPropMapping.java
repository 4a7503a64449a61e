/*
 * Translates values received from the external supplier into this product's internal codes and
 * enum constants. Each map method builds and returns a new HashMap on every call, so callers share
 * no state and may change the returned map. Many keys are display texts loaded through
 * ResManager.loadKDString, so a lookup only hits when the incoming text equals the resource text
 * loaded for the current language. The getXxxEnumByKey methods first translate the raw value
 * through the matching map, substitute a fallback key where they have one, and then scan the
 * target enum's values() for a constant whose getKey() equals the result.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;

import org.apache.commons.lang3.StringUtils;

/**
 * ttrip与差旅产品各属性互相映射
 */
public class TTripPropMapping {

	/**
	 * 根据类型转枚举类
	 *
	 * @param orderType 订单类型
	 * @return 订单类型枚举
	 */
	public static AbstractOrderModel.OrderType getOrderTypeEnumByKey(String orderType){

		// Raw order type texts are looked up here. A null or unknown input yields null from the
		// map, and the blank check below handles that case.
		String key = orderTypeMap().get(orderType);
		// An unmapped text falls back to "O", the same code that issuing, ride and pickup texts
		// map to. For example, "改签" resolves to "G", while an unknown "abc" resolves to "O".
		if (StringUtils.isBlank(key)) {
			key = "O";
		}

		// Linear scan that returns the first enum constant whose key equals the resolved code.
		for (AbstractOrderModel.OrderType enumKey : AbstractOrderModel.OrderType.values()) {
			if(StringUtils.equals(key, enumKey.getKey())){
				return enumKey;
			}
		}
		// Reached only when no OrderType constant carries the resolved key.
		return null;
	}
	
	/**
	 * 默认状态
	 */
	public static String undefinedStatus() {
		// The plane and hotel status lookups below use this same literal as their fallback key
		// when a status text is unmapped.
		return "9999";
	}

	public static Map<String, String> orderTypeMap() {
		// Several texts collapse onto one code: every ride or pickup variant maps to "O", and
		// every refund-like text maps to "T". If two resource strings ever resolved to the same
		// text, HashMap.put would keep the later value.
		Map<String, String> ttripOrderTypeMap = new HashMap<>();
		ttripOrderTypeMap.put(ResManager.loadKDString("出票", "TTripPropMapping_74", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("改签", "TTripPropMapping_75", "fi-er-business", new Object[0]), "G");
		ttripOrderTypeMap.put(ResManager.loadKDString("退票", "TTripPropMapping_76", "fi-er-business", new Object[0]), "T");
		ttripOrderTypeMap.put(ResManager.loadKDString("调整", "TTripPropMapping_77", "fi-er-business", new Object[0]), "C");
		ttripOrderTypeMap.put(ResManager.loadKDString("实时叫车", "TTripPropMapping_78", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("预约叫车", "TTripPropMapping_79", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("预约接机", "TTripPropMapping_80", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("退改签", "TTripPropMapping_18", "fi-er-business", new Object[0]), "T");
		ttripOrderTypeMap.put(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), "T");
		ttripOrderTypeMap.put(ResManager.loadKDString("已退票", "TTripPropMapping_81", "fi-er-business", new Object[0]), "T");
		ttripOrderTypeMap.put(ResManager.loadKDString("退保", "TTripPropMapping_20", "fi-er-business", new Object[0]), "T");
		// 用车类型
		ttripOrderTypeMap.put(ResManager.loadKDString("实时", "TTripPropMapping_21", "fi-er-business", new Object[0]), "O");
		// These ride type texts all map to "O", so ride orders of any booking mode resolve to the
		// same order type.
		ttripOrderTypeMap.put(ResManager.loadKDString("实时用车", "TTripPropMapping_22", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("接机", "TTripPropMapping_23", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("预约用车", "TTripPropMapping_24", "fi-er-business", new Object[0]), "O");
		ttripOrderTypeMap.put(ResManager.loadKDString("预约送机", "TTripPropMapping_25", "fi-er-business", new Object[0]), "O");
		return ttripOrderTypeMap;
	}

	/**
	 * 根据ttrip操作类型转操作code
	 *
	 * @param operationtype 操作类型
	 * @return 操作类型枚举
	 */
	public static AbstractOrderModel.OperationType getOperationTypeEnumByKey(String operationtype){
		// The numeric operation code is remapped before the enum lookup. For example, "1" becomes
		// "2" and "6" becomes "3". An input outside the map becomes null here, and that null is
		// passed on to getByKey.
		operationtype =  operationTypeMap().get(operationtype);
		return AbstractOrderModel.OperationType.getByKey(operationtype);
	}

	public static Map<String, String> operationTypeMap() {
		Map<String, String> operationTypeMap = new HashMap<>();
		// The map is not an identity mapping: the supplier code on the left differs from the
		// internal code on the right for every entry from "1" to "6".
		operationTypeMap.put("1", "2");
		operationTypeMap.put("2", "4");
		operationTypeMap.put("3", "1");
		operationTypeMap.put("4", "5");
		operationTypeMap.put("5", "6");
		operationTypeMap.put("6", "3");
		// Both "11" and "15" map to internal "11", so two supplier operations share one internal
		// operation type.
		operationTypeMap.put("11", "11");
		operationTypeMap.put("15", "11");
		return operationTypeMap;
	}

	/**
	 * 机票订单状态映射
	 *
	 * @param orderStatus 机票订单状态
	 * @return 机票订单状态枚举
	 */
	public static PlaneOrderModel.OrderStatus getPlaneOrderStatusEnumByKey(String orderStatus){

		// Plane statuses are matched by display text. For example, "已出票" becomes "40000", and all
		// four failure texts share "30000".
		String key = planeOrderStatusMap().get(orderStatus);
		// An unmapped or null status falls back to the same value returned by undefinedStatus().
		// The result is then null only if no PlaneOrderModel.OrderStatus constant has that key.
		if (StringUtils.isBlank(key)) {
			key = "9999";
		}
		for (PlaneOrderModel.OrderStatus planeOrderStatus : PlaneOrderModel.OrderStatus.values()) {
			if(StringUtils.equals(key, planeOrderStatus.getKey())){
				return planeOrderStatus;
			}
		}
		return null;
	}

	/**
	 * 所属产品类型
	 *
	 * @param productsontype 所属产品类型
	 * @return java.lang.String
	 */
	public static String getProductsontypeEnumByKey(String productsontype){
		// A blank input short-circuits to an empty string rather than null. The no-match case
		// below also returns an empty string, so callers see the same value in both cases.
		if(StringUtils.isBlank(productsontype)){
			return "";
		}

		// Unlike the other lookups, this one matches against the enum's getName() and returns the
		// enum's getKey(). It therefore converts a name into a key without using a map.
		for (AbstractCheckingBillDetailModel.Productsontype planeOrderStatus : AbstractCheckingBillDetailModel.Productsontype.values()) {
			if(StringUtils.equals(productsontype, planeOrderStatus.getName())){
				return planeOrderStatus.getKey();
			}
		}
		return "";
	}

	/**
	 * 酒店订单状态映射
	 *
	 * @param orderStatus 酒店订单状态
	 * @return 酒店订单状态枚举
	 */
	public static HotelOrderModel.OrderStatus getHotelOrderStatusEnumByKey(String orderStatus){

		// Hotel statuses use their own map. For example, "订房失败" becomes "14", while any refund
		// text becomes "10".
		String key = hotelOrderStatusMap().get(orderStatus);
		if (StringUtils.isBlank(key)) {
			// The fallback is the same value as undefinedStatus(), so hotel and plane lookups
			// handle unknown statuses alike.
			key = "9999";
		}
		for (HotelOrderModel.OrderStatus planeOrderStatus : HotelOrderModel.OrderStatus.values()) {
			if(StringUtils.equals(key, planeOrderStatus.getKey())){
				return planeOrderStatus;
			}
		}
		return null;
	}

	public static Map<String, String> planeOrderStatusMap() {
		Map<String, String> orderStatusMap = new HashMap<>();
		// Both "已退票" and "差额退款" map to "50202", so a balance refund is treated as a refunded
		// order.
		orderStatusMap.put(ResManager.loadKDString("已出票", "TTripPropMapping_82", "fi-er-business", new Object[0]), "40000");
		orderStatusMap.put(ResManager.loadKDString("已退票", "TTripPropMapping_81", "fi-er-business", new Object[0]), "50202");
		orderStatusMap.put(ResManager.loadKDString("已支付", "TTripPropMapping_83", "fi-er-business", new Object[0]), "20000");
		orderStatusMap.put(ResManager.loadKDString("已改签", "TTripPropMapping_84", "fi-er-business", new Object[0]), "50302");
		// The failure and failure-with-refund texts all collapse to "30000", so the returned
		// status cannot tell them apart.
		orderStatusMap.put(ResManager.loadKDString("出票失败", "TTripPropMapping_26", "fi-er-business", new Object[0]), "30000");
		orderStatusMap.put(ResManager.loadKDString("出票失败退款", "TTripPropMapping_27", "fi-er-business", new Object[0]), "30000");
		orderStatusMap.put(ResManager.loadKDString("改签失败", "TTripPropMapping_28", "fi-er-business", new Object[0]), "30000");
		orderStatusMap.put(ResManager.loadKDString("改签失败退款", "TTripPropMapping_29", "fi-er-business", new Object[0]), "30000");
		orderStatusMap.put(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), "50202");
		return orderStatusMap;
	}

	public static Map<String, String> hotelOrderStatusMap() {
		Map<String, String> orderStatusMap = new HashMap<>();
		// "已退款", "订房失败退款" and "差额退款" all map to "10". Only "房态确认成功" and "订房失败" have distinct
		// codes.
		orderStatusMap.put(ResManager.loadKDString("已退款", "TTripPropMapping_85", "fi-er-business", new Object[0]), "10");
		orderStatusMap.put(ResManager.loadKDString("房态确认成功", "TTripPropMapping_86", "fi-er-business", new Object[0]), "5");
		orderStatusMap.put(ResManager.loadKDString("订房失败", "TTripPropMapping_87", "fi-er-business", new Object[0]), "14");
		orderStatusMap.put(ResManager.loadKDString("订房失败退款", "TTripPropMapping_88", "fi-er-business", new Object[0]), "10");
		orderStatusMap.put(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), "10");
		return orderStatusMap;
	}

	/**
	 * 机票票状态
	 *
	 * @param planeTicketStatus 机票票状态
	 * @return 机票票状态枚举
	 */
	public static PlaneOrderModel.TicketStatus getPlaneTicketStatusEnumByKey(String planeTicketStatus){
		// The input parameter is overwritten with the mapped value. There is no fallback here, so
		// an unmapped ticket status leaves null.
		planeTicketStatus = planeTicketStatusMap().get(planeTicketStatus);
		// StringUtils.equals treats two nulls as equal. A null mapped value therefore matches only
		// a constant whose key is null, and otherwise the method returns null.
		for (PlaneOrderModel.TicketStatus planeOrderStatus : PlaneOrderModel.TicketStatus.values()) {
			if(StringUtils.equals(planeTicketStatus, planeOrderStatus.getKey())){
				return planeOrderStatus;
			}
		}
		return null;
	}

	public static Map<String, String> planeTicketStatusMap() {
		Map<String, String> planeTicketStatusMap = new HashMap<>();
		// The supplier's ticket states collapse into four internal keys: UNUSED, USED, REFOUND and
		// CHANGED. Any state not listed here is unmapped.
		planeTicketStatusMap.put("OPEN_FOR_USE", "UNUSED");
		planeTicketStatusMap.put("VOID", "UNUSED");
		planeTicketStatusMap.put("REFUNDED", "REFOUND");
		planeTicketStatusMap.put("CHECKED_IN", "UNUSED");
		planeTicketStatusMap.put("USED_FLOWN", "USED");
		// The doubled form is listed separately because lookups are exact string matches.
		planeTicketStatusMap.put("USED_FLOWN/USED_FLOWN", "USED");
		planeTicketStatusMap.put("SUSPENDED", "UNUSED");//停飞
		planeTicketStatusMap.put("EXCHANGED", "CHANGED");
		planeTicketStatusMap.put("LIFT_BOARDED", "UNUSED");
		planeTicketStatusMap.put("FIM_EXCH", "UNUSED");
		planeTicketStatusMap.put("CPN_NOTE", "UNUSED");
		// The literal text "None" is a key of its own here. It is distinct from a null input,
		// which has no entry in this map.
		planeTicketStatusMap.put("None",  "UNUSED");//空
		planeTicketStatusMap.put("N",  "UNUSED");
		planeTicketStatusMap.put("G",  "UNUSED");
		planeTicketStatusMap.put("PRINT/EXCH",  "UNUSED");
		planeTicketStatusMap.put("PRINT_EXCH",  "UNUSED");
		return planeTicketStatusMap;
	}

	/**
	 * 币种
	 */
	public static Map<String, String> currencyMap() {
		Map<String, String> currencyMap = new HashMap<>();
		// Only one currency text is mapped. Any other currency name yields null from this map.
		currencyMap.put(ResManager.loadKDString("人民币", "TTripPropMapping_89", "fi-er-business", new Object[0]), "1");
		return currencyMap;
	}

	/**
	 * 机票超标标识映射
	 */
	public static Map<String, String> planeOverFlagMap() {
		Map<String, String> planeOverFlagMap = new HashMap<>();
		// Supplier flag values become display texts rather than codes. "0" and "2" give the same
		// text, and "1" and "3" give the same text.
		planeOverFlagMap.put("0", ResManager.loadKDString("未超标", "TTripPropMapping_90", "fi-er-business", new Object[0]));
		planeOverFlagMap.put("1", ResManager.loadKDString("已超标", "TTripPropMapping_91", "fi-er-business", new Object[0]));
		planeOverFlagMap.put("2", ResManager.loadKDString("未超标", "TTripPropMapping_90", "fi-er-business", new Object[0]));
		planeOverFlagMap.put("3", ResManager.loadKDString("已超标", "TTripPropMapping_91", "fi-er-business", new Object[0]));
		return planeOverFlagMap;
	}

	/**
	 * 根据支付类型转产品类型枚举
	 * @param payType 支付类型
	 * @return 产品类型枚举
	 */
	public static AbstractOrderModel.ProductType getPayTypeEnumByKey(String payType){

		// The supplier pay type decides the product type. There is no fallback, so an unmapped pay
		// type yields a null key, and the method then returns null unless a ProductType key is
		// itself null.
		String key = payTypeMap().get(payType);
		for (AbstractOrderModel.ProductType enumKey : AbstractOrderModel.ProductType.values()) {
			if(StringUtils.equals(key, enumKey.getKey())){
				return enumKey;
			}
		}
		return null;
	}

	/**
	 * ttrip支付类型 --> 差旅产品后台对应 ProductType
	 */
	public static Map<String, String> payTypeMap() {
		Map<String, String> payTypeMap = new HashMap<>();
		// "1", "2", "6" and "7" map to product type "1", while "0", "3" and "4" map to "2". For
		// example, a pay type of "4" resolves to the ProductType whose key is "2".
		payTypeMap.put("1", "1");
		payTypeMap.put("2", "1");
		payTypeMap.put("3", "2");
		payTypeMap.put("4", "2");
		payTypeMap.put("0", "2");
		payTypeMap.put("6", "1");
		payTypeMap.put("7", "1");
		return payTypeMap;
	}

	public static Map<String, String> trainSeatMap() {
		// The seat texts are grouped into internal seat classes, marked by the inline group
		// comments. A class code can have many texts: every hard sleeper variant maps to "1".
		Map<String, String> trainSeatMap = new HashMap<>(40);
		//硬卧
		trainSeatMap.put(ResManager.loadKDString("硬卧", "TTripPropMapping_30", "fi-er-business", new Object[0]), "1");
		// The berth variants (upper, middle, lower) are listed as separate keys because lookups
		// need an exact text match.
		trainSeatMap.put(ResManager.loadKDString("二等卧", "TTripPropMapping_31", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("包厢硬卧", "TTripPropMapping_32", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("硬卧上", "TTripPropMapping_33", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("硬卧中", "TTripPropMapping_34", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("硬卧下", "TTripPropMapping_35", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("二等双软", "TTripPropMapping_36", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("二等双软上", "TTripPropMapping_37", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("二等双软中", "TTripPropMapping_38", "fi-er-business", new Object[0]), "1");
		trainSeatMap.put(ResManager.loadKDString("二等双软下", "TTripPropMapping_39", "fi-er-business", new Object[0]), "1");
		//软卧
		trainSeatMap.put(ResManager.loadKDString("软卧", "TTripPropMapping_40", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("一等卧", "TTripPropMapping_41", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("软卧上", "TTripPropMapping_42", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("软卧下", "TTripPropMapping_43", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("一等双软", "TTripPropMapping_44", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("一等双软上", "TTripPropMapping_45", "fi-er-business", new Object[0]), "2");
		trainSeatMap.put(ResManager.loadKDString("一等双软下", "TTripPropMapping_46", "fi-er-business", new Object[0]), "2");
		//无座
		trainSeatMap.put(ResManager.loadKDString("无座", "TTripPropMapping_47", "fi-er-business", new Object[0]), "3");
		//硬座
		trainSeatMap.put(ResManager.loadKDString("硬座", "TTripPropMapping_48", "fi-er-business", new Object[0]), "4");
		trainSeatMap.put(ResManager.loadKDString("多功能座", "TTripPropMapping_49", "fi-er-business", new Object[0]), "4");
		//动卧
		trainSeatMap.put(ResManager.loadKDString("动卧", "TTripPropMapping_50", "fi-er-business", new Object[0]), "5");
		trainSeatMap.put(ResManager.loadKDString("动卧上", "TTripPropMapping_51", "fi-er-business", new Object[0]), "5");
		trainSeatMap.put(ResManager.loadKDString("动卧下", "TTripPropMapping_52", "fi-er-business", new Object[0]), "5");
		//高级软卧
		trainSeatMap.put(ResManager.loadKDString("高级软卧", "TTripPropMapping_53", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级软卧上", "TTripPropMapping_54", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级软卧下", "TTripPropMapping_55", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级动卧", "TTripPropMapping_56", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级动卧上", "TTripPropMapping_57", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级动卧下", "TTripPropMapping_58", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级软包上", "TTripPropMapping_59", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("高级软包下", "TTripPropMapping_60", "fi-er-business", new Object[0]), "6");
		trainSeatMap.put(ResManager.loadKDString("一人软包", "TTripPropMapping_61", "fi-er-business", new Object[0]), "6");
		//软座
		trainSeatMap.put(ResManager.loadKDString("软座", "TTripPropMapping_62", "fi-er-business", new Object[0]), "9");
		trainSeatMap.put(ResManager.loadKDString("一等软座", "TTripPropMapping_63", "fi-er-business", new Object[0]), "9");
		trainSeatMap.put(ResManager.loadKDString("二等软座", "TTripPropMapping_64", "fi-er-business", new Object[0]), "9");
		trainSeatMap.put(ResManager.loadKDString("特等软座", "TTripPropMapping_65", "fi-er-business", new Object[0]), "9");
		//其他
		trainSeatMap.put(ResManager.loadKDString("商务座", "TTripPropMapping_66", "fi-er-business", new Object[0]), "B");
		// The premium seat "特等座" and the first class seat "一等座" both map to "C", so they share one
		// internal class.
		trainSeatMap.put(ResManager.loadKDString("特等座", "TTripPropMapping_67", "fi-er-business", new Object[0]), "C");
		trainSeatMap.put(ResManager.loadKDString("一等座", "TTripPropMapping_68", "fi-er-business", new Object[0]), "C");
		trainSeatMap.put(ResManager.loadKDString("二等座", "TTripPropMapping_69", "fi-er-business", new Object[0]), "D");
		// The text "其他" maps to "E". Texts that are not listed at all still return null from this
		// map rather than "E".
		trainSeatMap.put(ResManager.loadKDString("其他", "TTripPropMapping_70", "fi-er-business", new Object[0]), "E");
		return trainSeatMap;
	}

	/**
	 * 火车票订单状态映射
	 */
	public static Map<String,String> trainOrderStatusMap(){
		// Train statuses use a numbering of their own, separate from the plane and hotel maps. For
		// example, "已出票" maps to "1" here but to "40000" in the plane map.
		Map<String, String> orderStatusMap = new HashMap<>();
		orderStatusMap.put(ResManager.loadKDString("已出票", "TTripPropMapping_82", "fi-er-business", new Object[0]), "1");
		orderStatusMap.put(ResManager.loadKDString("已改签", "TTripPropMapping_84", "fi-er-business", new Object[0]), "2");
		orderStatusMap.put(ResManager.loadKDString("已退票", "TTripPropMapping_81", "fi-er-business", new Object[0]), "3");
		orderStatusMap.put(ResManager.loadKDString("出票失败", "TTripPropMapping_26", "fi-er-business", new Object[0]), "4");
		orderStatusMap.put(ResManager.loadKDString("出票失败退款", "TTripPropMapping_27", "fi-er-business", new Object[0]), "5");
		// As in the plane map, a balance refund is grouped with refunded tickets, here under "3".
		// Offline rebooking likewise shares "2" with rebooked tickets.
		orderStatusMap.put(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), "3");
		orderStatusMap.put(ResManager.loadKDString("线下改签", "TTripPropMapping_92", "fi-er-business", new Object[0]), "2");
		return orderStatusMap;
	}
	
	public static Map<String, String> getProjectTypeRelateServiceitemMap() {
		// The supplier project type codes map to display texts for service items. The codes "3"
		// and "6" have no entry, so they yield null.
		Map<String, String> serviceitemMap = new HashMap<>();
		serviceitemMap.put("0", ResManager.loadKDString("票价", "TTripPropMapping_71", "fi-er-business", new Object[0]));
		// Only code "1" maps to the refund fee item and only "7" to the service fee item. Every
		// other listed code maps to the fare text.
		serviceitemMap.put("1", ResManager.loadKDString("行程单-退票费", "TTripPropMapping_72", "fi-er-business", new Object[0]));
		serviceitemMap.put("2", ResManager.loadKDString("票价", "TTripPropMapping_71", "fi-er-business", new Object[0]));
		serviceitemMap.put("4", ResManager.loadKDString("票价", "TTripPropMapping_71", "fi-er-business", new Object[0]));
		serviceitemMap.put("5", ResManager.loadKDString("票价", "TTripPropMapping_71", "fi-er-business", new Object[0]));
		serviceitemMap.put("8", ResManager.loadKDString("票价", "TTripPropMapping_71", "fi-er-business", new Object[0]));
		serviceitemMap.put("7", ResManager.loadKDString("服务费", "TTripPropMapping_73", "fi-er-business", new Object[0]));
		return serviceitemMap;
	}

}
