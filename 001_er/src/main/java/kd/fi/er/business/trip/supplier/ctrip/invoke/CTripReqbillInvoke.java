/*
 * Turns a travel request bill into the supplier's approval JSON and posts it to the supplier's
 * approval endpoint, returning "200" when the supplier reports success. convert chooses how to
 * build the payload. With a bill pk it always builds a push payload. Otherwise the "syncStatus"
 * parameter picks a push, a close, or nothing. convertPushBill collects dates, travelers and
 * cities from the journeys, reads company control settings through getTripSetting, and fills
 * flight, hotel, car and train endorsement blocks. batPushProcess wraps that payload, sends it,
 * and records the request and response in tripSyncLogParam.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCityUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Supplier-specific request-bill invoker; batPushProcess casts its input to JSONObject, which
 * matches what convert returns.
 */
public class CTripReqbillInvoke extends AbstractTripReqBillInvoke<JSONObject> {

	/**
	 * Passes the bill pk to the base class; while pk is non-null, convert takes the push path
	 * whatever syncStatus says.
	 */
	public CTripReqbillInvoke(Object pk) {
		super(pk);
	}

	/**
	 * Leaves pk to the base class; when pk is null, convert depends on the "syncStatus" entry of
	 * getParams.
	 */
	public CTripReqbillInvoke() {
	}

	@Override
	protected String supplier() {
		// getTripSetting also passes this name when it looks up the company's control settings.
		return Supplier.XIECHENG.name();
	}

	private static final Log logger = LogFactory.getLog(CTripReqbillInvoke.class);
	/**
	 * Key of the boolean read from SetApprovalResult.Status in the response.
	 */
	private static final String SUCCESS = "Success";

	@Override
	protected JSONObject convert(Object value) {
		if (pk != null) {
			logger.info("商旅集成,携程出差申请单,单据billid为:" + pk);
			return convertPushBill(value);
		}
		// syncStatus must be present: a switch on a null String throws NullPointerException.
		String syncStatus = (String) getParams().get("syncStatus");
		logger.info("商旅集成,携程出差申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:" + syncStatus);
		// "1" and "3" give the same full push payload, "2" gives that payload with Status 0, and
		// "4" or any other value returns null.
		switch (syncStatus) {
		case "1":
		case "3":
			return convertPushBill(value);
		case "2":
			return convertCloseBill(value);
		default:
			break;
		}
		return null;
	}
	@Override
	protected String batPushProcess(Object value) {
		// A null payload, such as convert returns for an unhandled status, ends here before any
		// HTTP call.
		if (value == null) {
			return null;
		}
		JSONObject t = (JSONObject) value;
		JSONObject requestJson = new JSONObject();
		requestJson.put("request", t);
		// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
		// "$ref" references, because the same city sets are put into several detail objects.
		String jsonStr = JSON.toJSONString(requestJson, SerializerFeature.DisableCircularReferenceDetect);

		String url = "https://ct.ctrip.com/switchapi/approval.svc/rest/setapproval";
		// The log records the unwrapped payload, while the body actually sent is the
		// "request"-wrapped string.
		tripSyncLogParam.setRequestdata(value);
		tripSyncLogParam.setRequesturl(url);
		String result = HttpServiceHelper.PostData(url, jsonStr);
		tripSyncLogParam.setResponsedata(result);
		logger.info("商旅集成,携程出差申请单,requestJson" + jsonStr + ",responseJson:" + result);
		// 结果判断
		JSONObject jsonObject = JSONObject.parseObject(result);
		// Only a true SetApprovalResult.Status.Success yields "200"; an unparseable response or a
		// false flag returns null.
		if (jsonObject != null) {
			JSONObject ApprovalJson = jsonObject.getJSONObject("SetApprovalResult");
			JSONObject status = ApprovalJson.getJSONObject("Status");
			boolean b = status.getBoolean(SUCCESS);
			if (b) {
				return "200";
			}
		}
		return null;
	}

	/**
	 * 携程出差申请单
	 */
	protected JSONObject convertPushBill(Object info) {
		logger.info("商旅集成,携程出差申请单,pushConvert");
		// 单据内容参给携程
		TripReqbillModel reqbill = (TripReqbillModel) info;
		// 请求体
		JSONObject bodyDataJson = new JSONObject();

		// 行程list
		List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();
		// 机票
		JSONArray flightEndorsementDetails = new JSONArray();
		// 酒店
		JSONArray hotelEndorsementDetails = new JSONArray();
		// 专车
		JSONArray CarQuickEndorsementDetails = new JSONArray();
		// 火车
		JSONArray TrainEndorsementDetails = new JSONArray();

		// 从单据行程取日期 计算 开始 结束 时间
		List<Date> dates = new ArrayList<>(journeyModelList.size());
		// Both the start and end date of every journey go into one list, so min and max give the
		// whole trip span; an empty journey list makes Collections.min throw
		// NoSuchElementException.
		for (JourneyModel journeyModel : journeyModelList) {
			dates.add(journeyModel.getStartDate());
			dates.add(journeyModel.getEndDate());
		}
		// Example: journeys on days 3–5 and 4–8 give begin day 3 and end day 8, and these two
		// strings fill every date range below.
		String firstStartDate = TripCommonUtil.date2TimeStamp(Collections.min(dates), "yyyy-MM-dd");
		String lastEndDate = TripCommonUtil.date2TimeStamp(Collections.max(dates), "yyyy-MM-dd");
		// 入参参数组装
		Set<JSONObject> passengerSet = new HashSet<>();
		// passengerSet holds Name and EID together, while the two sets below hold one key each;
		// because JSONObject compares by content, travelers repeated across journeys collapse into
		// one entry.
		Set<JSONObject> passengerNumSet = new HashSet<>();
		Set<JSONObject> passengerNameSet = new HashSet<>();
		// 出发地集合
		Set<Long> admindivisionIDs = new LinkedHashSet<>(journeyModelList.size() * 2);
		// 目的地集合
		Set<Long> toAdmindivisionIds = new LinkedHashSet<>(journeyModelList.size());

		// When this option is on, the intermediate legs of each journey also add their from and to
		// cities.
		Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");
		for (int i = 0; i < journeyModelList.size(); i++) {
			// 行程信息
			JourneyModel journeyModel = journeyModelList.get(i);
			// 出发地
			admindivisionIDs.add(journeyModel.getFromCityID());
			// 目的地
			toAdmindivisionIds.add(journeyModel.getToCityID());
			// 中转数据
			if (ispasswaypush && null != journeyModel.getMulwaytos() && journeyModel.getMulwaytos().size() > 0) {
				journeyModel.getMulwaytos().forEach(v -> {
					admindivisionIDs.add(v.getFromCityID());
					toAdmindivisionIds.add(v.getToCityID());
				});
			}

			Set<DynamicObject> travelers = journeyModel.getTravelers();
			travelers.stream().forEach(traveler -> {
				JSONObject passengerOb = new JSONObject();
				JSONObject passengerNumOb = new JSONObject();
				JSONObject passengerNameOb = new JSONObject();

				// 姓名和员工工号
				passengerOb.put("Name", traveler.getString("name"));
				passengerOb.put("EID", traveler.getString("number"));
				passengerNameOb.put("Name", traveler.getString("name"));
				passengerNumOb.put("EID", traveler.getString("number"));

				passengerSet.add(passengerOb);
				passengerNumSet.add(passengerNumOb);
				passengerNameSet.add(passengerNameOb);
			});
		}
		logger.info("出发地集合数据:" + admindivisionIDs);
		logger.info("目的地集合数据:" + toAdmindivisionIds);
		// 出发地
		List<Set<String>> citylist = TripCityUtil.getCityCodeAndIds(admindivisionIDs);
		Set<String> cityCodes = citylist.get(0);
		Set<String> cityIds = citylist.get(1);
		logger.info("出发地Id最后数据:" + cityIds);
		// 目的地
		List<Set<String>> toCityList = TripCityUtil.getCityCodeAndIds(toAdmindivisionIds);
		Set<String> toCityCodes = toCityList.get(0);
		Set<String> toCityIds = toCityList.get(1);
		logger.info("目的地Id最后数据:" + toCityIds);

		// 出发地城市编码list
		Set<String> fromCityCodeList = new LinkedHashSet<>();
		// 目的地城市编码list
		Set<String> toCityCodeList = new LinkedHashSet<>();
		// 出发地城市id list
		Set<String> fromCityIdList = new LinkedHashSet<>();
		// 目的地城市id list
		Set<String> toCityIdList = new LinkedHashSet<>();

		// Codes are copied only when both origin and destination code sets are non-empty, whereas
		// ids are always copied. Example: origins {A} and destinations {B,C} give from [A,B,C] and
		// to [B,C,A], so each list holds every city in a different order.
		if (CollectionUtils.isNotEmpty(cityCodes) && CollectionUtils.isNotEmpty(toCityCodes)) {
			fromCityCodeList.addAll(cityCodes);
			fromCityCodeList.addAll(toCityCodes);
			toCityCodeList.addAll(toCityCodes);
			toCityCodeList.addAll(cityCodes);
		}
		fromCityIdList.addAll(cityIds);
		fromCityIdList.addAll(toCityIds);
		toCityIdList.addAll(toCityIds);
		toCityIdList.addAll(cityIds);
		// Comma-joined destination-first ids, e.g. "B,C,A", used as the car Cities string.
		String cityIdsStr = StringUtils.join(toCityIdList.toArray(), ",");

		logger.info("商旅集成,携程出差申请单,passengerSet:" + passengerSet + passengerNumSet);

		// 获取控制参数
		Map<String, Object> tripControlSettingMap = new HashMap<>();
		// The map stays empty when the company id is null or no settings exist; tripCtrlObject is
		// then null and every product takes its fixed default branch.
		tripControlSettingMap = getTripSetting(tripControlSettingMap, reqbill.getCompanyId());
		DynamicObject tripCtrlObject = (DynamicObject) tripControlSettingMap.get("tripCtrlObject");

		/**
		 * 机票 ProductType 国内：1，国际：2
		 */
		// 国内
		JSONObject flightEndorsementDetail = new JSONObject();
		flightEndorsementDetail.put("DepartCityCodes", fromCityCodeList);
		flightEndorsementDetail.put("ArrivalCityCodes", toCityCodeList);

		flightEndorsementDetail.put("DepartCityIds", fromCityIdList);
		flightEndorsementDetail.put("ArrivalCityIds", toCityIdList);

		flightEndorsementDetail.put("ReturnDateBegin", firstStartDate);
		flightEndorsementDetail.put("ReturnDateEnd", lastEndDate);
		flightEndorsementDetail.put("DepartDateBegin", firstStartDate);
		flightEndorsementDetail.put("DepartDateEnd", lastEndDate);
		flightEndorsementDetail.put("CurrencyType", reqbill.getCurrency());
		// 舱等类型
		flightEndorsementDetail.put("SeatClass", 0);

		// Everything set before the clone below is shared by the international copy, which differs
		// only in ProductType "2".
		flightEndorsementDetail.put("ProductType", "1");
		if (tripCtrlObject != null) {
			// 机票 往返过滤设置
			flightEndorsementDetail.put("FlightWay", tripCtrlObject.getString("domairroundtripctrl"));
			// 折扣
			flightEndorsementDetail.put("Discount", tripCtrlObject.getBigDecimal("domairdiscountctrl").toString());
			String domPeopleCtr = tripCtrlObject.getString("domairtrippeoplectrl");
			// The base value comes from getTripSetting. Example: with both date and city control
			// on, 64991-8-390-1040 = 63553, and people mode "2" adds 32 to make 63585.
			Integer flightSkipFields = (Integer) tripControlSettingMap.get("flightSkipFields");
			// Mode "1" lists employee numbers, "0" lists names, and "2" lists names plus 32 on the
			// skip value; any other value leaves PassengerList unset.
			if (StringUtils.isNotEmpty(domPeopleCtr) && "1".equals(domPeopleCtr)) {
				// 按行程人员工号
				flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNumSet.toString()));
			} else if (StringUtils.isNotEmpty(domPeopleCtr) && "0".equals(domPeopleCtr)) {
				// 按行程人员姓名
				flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
			} else if (StringUtils.isNotEmpty(domPeopleCtr) && "2".equals(domPeopleCtr)) {
				flightEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
				flightSkipFields += 32;
			}
			flightEndorsementDetail.put("SkipFields", flightSkipFields);
		} else {
			// 机票 往返过滤设置
			flightEndorsementDetail.put("FlightWay", "2");
			// Without settings there is no Discount or PassengerList, and a fixed skip value is
			// used.
			flightEndorsementDetail.put("SkipFields", 64991);
		}
		// 国际
		JSONObject flightEndorsementIntDetail = flightEndorsementDetail.clone();
		flightEndorsementIntDetail.put("ProductType", "2");

		flightEndorsementDetails.add(flightEndorsementDetail);
		flightEndorsementDetails.add(flightEndorsementIntDetail);

		/**
		 * 酒店 ProductType 国内：3，国际：4
		 */
		// 国内
		JSONObject hotelEndorsementDetail = new JSONObject();
		hotelEndorsementDetail.put("CheckInDateBegin", firstStartDate);
		hotelEndorsementDetail.put("CheckInDateEnd", lastEndDate);
		hotelEndorsementDetail.put("CheckOutDateBegin", firstStartDate);
		hotelEndorsementDetail.put("CheckOutDateEnd", lastEndDate);

		// Check-in cities use the destination-first id list, not city codes.
		hotelEndorsementDetail.put("CheckInCityCodes", toCityIdList);
		hotelEndorsementDetail.put("CurrencyType", reqbill.getCurrency());

		hotelEndorsementDetail.put("ProductType", "3");
		if (tripCtrlObject != null) {
			// 酒店 最高星级
			hotelEndorsementDetail.put("MaxStarRating", tripCtrlObject.getInt("maxstarclass"));
			// 酒店 最低星级
			hotelEndorsementDetail.put("MinStarRating", tripCtrlObject.getInt("mixstarclass"));
			// 酒店 每天预定间数，最多8间
			int dayroomcount = tripCtrlObject.getInt("dayroomcount");
			// Caps the room count at 8: 10 becomes 8, while 5 stays 5.
			dayroomcount = dayroomcount >= 8 ? (dayroomcount = 8) : dayroomcount;
			hotelEndorsementDetail.put("RoomCount", dayroomcount);

			String hotelPeopleCtr = tripCtrlObject.getString("hoteltrippeoplectrl");
			// Example: 16367-4096-512-1024 = 10735; date control gives 10720, city control 10688,
			// and people mode "2" then adds 16 to make 10704.
			Integer hotelSkipFields = (Integer) tripControlSettingMap.get("hotelSkipFields");
			if (StringUtils.isNotEmpty(hotelPeopleCtr) && "1".equals(hotelPeopleCtr)) {
				// 按行程人员工号
				hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNumSet.toString()));
			} else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "0".equals(hotelPeopleCtr)) {
				// 按行程人员姓名
				hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
			} else if (StringUtils.isNotEmpty(hotelPeopleCtr) && "2".equals(hotelPeopleCtr)) {
				hotelEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
				hotelSkipFields += 16;
			}
			hotelEndorsementDetail.put("SkipFields", hotelSkipFields);
		} else {
			// Fixed default used when no control settings were found.
			hotelEndorsementDetail.put("SkipFields", 16367);
		}
		// 国际
		JSONObject hotelEndorsementIntDetail = hotelEndorsementDetail.clone();
		hotelEndorsementIntDetail.put("ProductType", "4");
		hotelEndorsementDetails.add(hotelEndorsementDetail);
		hotelEndorsementDetails.add(hotelEndorsementIntDetail);

		/**
		 * 专车 ProductType 10
		 */
		JSONObject CarQuickEndorsementDetail = new JSONObject();
		CarQuickEndorsementDetail.put("ProductType", "10");
		// Cities is sent as a comma-separated string here, unlike the arrays used by the other
		// products.
		CarQuickEndorsementDetail.put("Cities", cityIdsStr);
		CarQuickEndorsementDetail.put("BeginUseDate", firstStartDate);
		CarQuickEndorsementDetail.put("EndUseDate", lastEndDate);
		if (tripCtrlObject != null) {
			// Example: 2046 becomes 2044 with city control and 2020 with date control added; mode
			// "2" then adds 1 to make 2021.
			Integer carSkipFields = (Integer) tripControlSettingMap.get("carSkipFields");
			String carPeopleCtr = tripCtrlObject.getString("cartrippeoplectrl");
			if (StringUtils.isNotEmpty(carPeopleCtr) && "1".equals(carPeopleCtr)) {
				// 按行程人员工号
				CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNumSet.toString()));
			} else if (StringUtils.isNotEmpty(carPeopleCtr) && "0".equals(carPeopleCtr)) {
				// 按行程人员姓名
				CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
			} else if (StringUtils.isNotEmpty(carPeopleCtr) && "2".equals(carPeopleCtr)) {
				CarQuickEndorsementDetail.put("PassengerList", JSONArray.parse(passengerNameSet.toString()));
				carSkipFields += 1;
			}
			CarQuickEndorsementDetail.put("SkipFields", carSkipFields);
		} else {
			// Fixed default used when no control settings were found.
			CarQuickEndorsementDetail.put("SkipFields", 2046);
		}
		CarQuickEndorsementDetails.add(CarQuickEndorsementDetail);

		/**
		 * 火车 ProductType 5
		 */
		JSONObject TrainEndorsementDetail = new JSONObject();
		TrainEndorsementDetail.put("ProductType", "5");
		TrainEndorsementDetail.put("TripType", "2");
		TrainEndorsementDetail.put("DepartDateBegin", firstStartDate);
		TrainEndorsementDetail.put("DepartDateEnd", lastEndDate);
		// Train always gets the combined Name and EID list and a fixed skip value whatever the
		// settings say, and it reuses the id lists for both its city and code keys.
		TrainEndorsementDetail.put("PassengerList", JSONArray.parse(passengerSet.toString()));
		TrainEndorsementDetail.put("FromCities", fromCityIdList);
		TrainEndorsementDetail.put("ToCities", toCityIdList);
		TrainEndorsementDetail.put("ArrivalCityCodes", toCityIdList);
		TrainEndorsementDetail.put("DepartCityCodes", fromCityIdList);
		TrainEndorsementDetail.put("TrainSkipFields", 1792);
		TrainEndorsementDetails.add(TrainEndorsementDetail);

		// A single extension field carries the cost company under the name "CostCenter1".
		JSONObject extendField = new JSONObject();
		// 费控作用参数，可自定义
		extendField.put("FieldName", "CostCenter1");
		// 费用承担公司
		extendField.put("FieldValue", reqbill.getCostCompany());
		extendField.put("FieldType", "String");
		JSONArray extendFieldList = new JSONArray();
		extendFieldList.add(extendField);


		// Authentication runs before any request is sent. On failure the log gets this URL and
		// status "B", and a KDBizException with code "doPost" is thrown, carrying the localized
		// message and the original exception.
		try {
			JSONObject auth = CorpSync.getAuthentification();
			bodyDataJson.put("Auth", auth);
		} catch (KDBizException e) {
			this.tripSyncLogParam.setRequesturl("https://ct.ctrip.com/SwitchAPI/Order/Ticket");
			this.tripSyncLogParam.setStatus("B");
			throw new KDBizException(
					new ErrorCode("doPost",
							String.format("%1$s%2$s",
									ResManager.loadKDString("执行请求过程中出现异常。", "CTripReqbillInvoke_0", "fi-er-business",
											new Object[0]),
									e)),
					new Object[0]);
		}
		// EmployeeID starts with the applicant's number; other numbers are appended
		// comma-separated.
		StringBuilder employeeID = new StringBuilder(reqbill.getApplyEmpNum());
		Boolean isdoc = TripSyncConfigUtil.getBoolean("ctrip_reqbill_DocumentMaker");
		// 申请人与制单人不同时追加制单人
		if(!employeeID.toString().equals(reqbill.getCreatEmpNum()) && isdoc ) {
			employeeID.append(",").append(reqbill.getCreatEmpNum());
		}
		// 根据参数同步行程指定人员
		boolean paramValue = TripSyncConfigUtil.getBoolean("Reservation_ personnel_range");
		if(paramValue) {
		for (int i = 0; i < journeyModelList.size(); i++) {
			JourneyModel journeyModel = journeyModelList.get(i);
			Set<DynamicObject> travelers = journeyModel.getTravelers();
			Set<String> travelNumerSet = travelers.stream()
					.filter(traveler -> StringUtils.isNotEmpty(traveler.getString("number")))
					.map(traveler -> traveler.getString("number")).collect(Collectors.toSet());
			employeeID.append(",").append(StringUtils.join(travelNumerSet, ","));
			}
		}

		bodyDataJson.put("EmployeeID", employeeID.toString());
		bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
		// Status 1 marks a push; convertCloseBill overwrites it with 0.
		bodyDataJson.put("Status", 1);

		bodyDataJson.put("FlightEndorsementDetails", flightEndorsementDetails);
		bodyDataJson.put("HotelEndorsementDetails", hotelEndorsementDetails);
		bodyDataJson.put("CarQuickEndorsementDetails", CarQuickEndorsementDetails);
		bodyDataJson.put("TrainEndorsementDetails", TrainEndorsementDetails);
		bodyDataJson.put("ExtendFieldList", extendFieldList);
		logger.info("商旅集成,携程出差申请单,bodyDataJson:" + bodyDataJson);
		return bodyDataJson;
	}

	/**
	 * Fills and returns the given map with the settings object and the three skip values, or
	 * returns it unchanged when orgId is null or no settings exist.
	 */
	private Map<String, Object> getTripSetting(Map<String, Object> tripControlSettingMap, Long orgId) {
		if (orgId != null) {
			// 获取组织下的商旅供应商控制对象
			DynamicObject tripCtrlObject = TripCommonUtil.getTripControlSettings(orgId, supplier());
			if (tripCtrlObject != null) {
				logger.info("商旅集成,携程出差申请单,tripCtrlObject != null");

				// 各产品跳过校验字段（位掩码）初始值
				int flightSkipFields = 64991;
				int hotelSkipFields = 16367;
				int carSkipFields = 2046;
				// The 8 is always removed: 64991 becomes 64983 before the optional controls.
				flightSkipFields = flightSkipFields - 8;
				// 机票 日期控制，非0时校验日期
				String datectrl = tripCtrlObject.getString("domairdatectrl");
				// Only the exact string "0" disables the control; null or any other value applies
				// the subtraction, because "0".equals(null) is false.
				if (!"0".equals(datectrl)) {
					flightSkipFields = flightSkipFields - 2 - 4 - 128 - 256;
				}
				// 机票 城市控制，非0时校验城市
				String cityctrl = tripCtrlObject.getString("domaircityctrl");
				if (!"0".equals(cityctrl)) {
					flightSkipFields = flightSkipFields - 16 - 1024;
				}

				// 酒店 日期控制，非0时校验日期
				String hoteldatectrl = tripCtrlObject.getString("hoteldatectrl");
				if (!"0".equals(hoteldatectrl)) {
					hotelSkipFields = hotelSkipFields - 1 - 2 - 4 - 8;
				}
				// 酒店 城市控制，非0时校验城市
				String hotelcityctrl = tripCtrlObject.getString("hotelcityctrl");
				if (!"0".equals(hotelcityctrl)) {
					hotelSkipFields = hotelSkipFields - 32;
				}

				// 酒店 固定校验项
				hotelSkipFields = hotelSkipFields - 4096;
				hotelSkipFields = hotelSkipFields - 512;
				hotelSkipFields = hotelSkipFields - 1024;

				// 专车 城市控制，非0时校验城市
				String carcityctrl = tripCtrlObject.getString("carcityctrl");
				if (!"0".equals(carcityctrl)) {
					carSkipFields = carSkipFields - 2;
				}
				// 专车 日期控制，非0时校验日期
				String cardatectrl = tripCtrlObject.getString("cardatectrl");
				if (!"0".equals(cardatectrl)) {
					carSkipFields = carSkipFields - 8 - 16;
				}

				tripControlSettingMap.put("orgId", orgId);
				tripControlSettingMap.put("tripCtrlObject", tripCtrlObject);
				tripControlSettingMap.put("flightSkipFields", flightSkipFields);
				tripControlSettingMap.put("hotelSkipFields", hotelSkipFields);
				tripControlSettingMap.put("carSkipFields", carSkipFields);
			}

		}
		return tripControlSettingMap;
	}

	/**
	 * Builds a minimal payload with one domestic flight detail and Status 0; authentication here
	 * has no catch, so a KDBizException propagates as thrown.
	 */
	private JSONObject convertStatusChange(TripReqbillModel reqbill, String syncStatus) {
		JSONObject bodyDataJson = new JSONObject();
		JSONObject auth = CorpSync.getAuthentification();
		bodyDataJson.put("Auth", auth);
		JSONArray flightEndorsementDetails = new JSONArray();

		JSONObject flightEndorsementDetail = new JSONObject();
		flightEndorsementDetail.put("FlightWay", "2");
		flightEndorsementDetail.put("ProductType", "1");
		flightEndorsementDetails.add(flightEndorsementDetail);

		bodyDataJson.put("FlightEndorsementDetails", flightEndorsementDetails);

		bodyDataJson.put("EmployeeID", reqbill.getApplyEmpNum());
		bodyDataJson.put("ApprovalNumber", reqbill.getBillNo());
		bodyDataJson.put("Status", 0);
		return bodyDataJson;
	}

	/**
	 * Reuses the full push payload, so it repeats the authentication and settings lookups, and
	 * only the Status changes to 0.
	 */
	private JSONObject convertCloseBill(Object reqBill) {
		JSONObject jsonObject = convertPushBill(reqBill);
		jsonObject.put("Status", 0);
		return jsonObject;
	}
}
