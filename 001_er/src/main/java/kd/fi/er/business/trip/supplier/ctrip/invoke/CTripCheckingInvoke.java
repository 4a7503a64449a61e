/*
 * Fetches monthly settlement data for hotel, plane, car and train orders and turns it into
 * CheckingBillModel lists. process either parses a JSON string passed in params or posts a request
 * to the supplier's settlement endpoint. It then flattens the nested response into a "data" array
 * and tags it with "businessType". convert reads that tagged object and builds either one bill for
 * the whole period or one bill per batch number, depending on the config value
 * "Ctrip_Billing_method". Detail rows come from the per-type converter classes and are extended
 * through the inherited handle...ExtCovert hooks; rows that share an order number are then merged
 * by summing their amounts. Request data, response data and status are recorded on the inherited
 * tripSyncLogParam field.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripCarCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripTrainCheckingDetailConvert;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * The type argument JSONObject is the payload that process returns and convert later receives as a
 * plain Object.
 */
public class CTripCheckingInvoke extends AbstractCheckingInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(CTripCheckingInvoke.class);

    /**
     * Key of the boolean flag inside the response's "Status" object; getCheckingOrder accepts a
     * response only when this flag is true.
     */
    private static final String SUCCESS = "Success";

    public CTripCheckingInvoke() {
    }

    /**
     * The params map is handed to the superclass unchanged.
     */
    public CTripCheckingInvoke(Map<String, ? extends Object> params) {
        super(params);
    }

    @Override
    protected String supplier() {
        // The supplier is identified by the enum constant's name, which is also written into every
        // bill header's server field.
        return Supplier.XIECHENG.name();
    }

    @Override
    protected Object convert(Object o) throws TripException {
        if (o == null) {
            return null;
        }
        JSONObject t = (JSONObject)o;
		CheckingBillModel billModel = new CheckingBillModel();
		// The value 1 selects a single bill for the whole period. Any other value groups rows by
		// batch number, and 3 switches the grouping key to the sub-account batch number (see
		// getBatchParam).
		int paramValue = TripSyncConfigUtil.getIntValue("Ctrip_Billing_method",1);
		List<CheckingBillModel> checkingBillModelList = new ArrayList<>();
		if (paramValue == 1) {
            //单据头数据处理
            CheckingBillHeaderModel headerModel = buildHeaderModel(t);
            //明细数据处理
            List<AbstractCheckingBillDetailModel> details = buildDetailModel(t);
            // Only the single-bill branch turns an empty detail list into a null result; batch
            // mode has no such check.
            if (details.size() == 0) {
                return null;
            }
            billModel.setCheckingBillHeaderModel(headerModel);
            billModel.setCheckingBillDetailModels(details);
            checkingBillModelList.add(billModel);
        } else {
            buildDataByBatchNo(t,checkingBillModelList,paramValue);
        }
        return checkingBillModelList;
    }

    /**
     * Reads the "data" array and the "businessType" tag that process added to the payload. The
     * initial capacity is only a hint, because one source row can convert into several models.
     */
    private List<AbstractCheckingBillDetailModel> buildDetailModel(JSONObject checkingBillJson) {
        JSONArray detailCheckingBill = checkingBillJson.getJSONArray("data");
        String businessType = checkingBillJson.getString("businessType");
        List<AbstractCheckingBillDetailModel> details = new ArrayList<>(detailCheckingBill.size());
        finalBuildDetailModel(detailCheckingBill, businessType, details);
        return details;
    }

    /**
     * Appends converted detail models to the caller's list, switching on businessType. An unknown
     * type adds nothing. Each branch converts every source object, runs the extension hook with
     * that source object, and then merges rows that share an order number with the matching
     * handleRepeat method. Because merging runs over exactly the rows passed in, batch mode merges
     * only within a single batch.
     */
    private void finalBuildDetailModel(JSONArray detailCheckingBill,
                                       String businessType, List<AbstractCheckingBillDetailModel> details) {
        switch (businessType) {
            case "PLANE":
                try {
                    List<PlaneCheckingBillDetailModel> planedetails =
                            new ArrayList<>(detailCheckingBill.size());
                    for (int i = 0; i < detailCheckingBill.size(); i++) {
                        JSONObject settlementInfoDetailObject = (JSONObject)detailCheckingBill.get(i);
                        // One source object can convert into several plane models. The hook below
                        // receives the element at index i of the accumulated list.
                        planedetails.addAll(CTripPlaneCheckingDetailConvert.convert(settlementInfoDetailObject));
                        PlaneCheckingBillDetailModel planeCheckingBill = planedetails.get(i);
                        handlePlaneCheckingExtCovert(planeCheckingBill, settlementInfoDetailObject);
                    }
                    planedetails = handleRepeatTicketNo(planedetails);
                    details.addAll(planedetails);
                    break;
                } catch (CloneNotSupportedException e) {
                    logger.error("商旅集成,携程结算单,PlaneCheckingDetailConvert_error:", e);
                    throw new RuntimeException(e);
                }
            case "TRAIN":
                List<TrainCheckingBillDetailModel> trainDetails =
                        Lists.newArrayListWithCapacity(detailCheckingBill.size());
                for (int i = 0; i < detailCheckingBill.size(); i++) {
                    JSONObject settlementInfoDetailObject = (JSONObject)detailCheckingBill.get(i);
                    trainDetails.addAll(CTripTrainCheckingDetailConvert.convert(settlementInfoDetailObject));
                    TrainCheckingBillDetailModel trainlecheckingBill = trainDetails.get(i);
                    handleTrainCheckingExtCovert(trainlecheckingBill, settlementInfoDetailObject);
                }
                details.addAll(handleRepeatTrainTicketNo(trainDetails));
                break;
            case "CAR":
                List<VehicleCheckingBillDetailModel> vehicleDetails =
                        Lists.newArrayListWithCapacity(detailCheckingBill.size());
                for (int i = 0; i < detailCheckingBill.size(); i++) {
                    JSONObject settlementInfoDetailObject = (JSONObject)detailCheckingBill.get(i);
                    List<VehicleCheckingBillDetailModel> datas = CTripCarCheckingDetailConvert.convert(settlementInfoDetailObject);
                    vehicleDetails.addAll(datas);
                    for (VehicleCheckingBillDetailModel vehiclecheckingBill : datas) {
                        handleCarCheckingExtCovert(vehiclecheckingBill, settlementInfoDetailObject);
                    }
                }
                details.addAll(handleRepeatVehicleTicketNo(vehicleDetails));
                break;
            case "HOTEL":
                List<HotelCheckingBillDetailModel> hotelDetails =
                        Lists.newArrayListWithCapacity(detailCheckingBill.size());
                try {
					// When the split-hotel-settlement switch is off, the array goes through
					// CTripHotelUtil.handleHotelJson before the loop reads it; with the switch on,
					// the rows are converted as received.
					boolean paramValue = TripSyncConfigUtil.getBoolean("Split_hotel_settlement");
					if (!paramValue) { // 不开启携程集成-拆分结算单的特性开关,则按照原来逻辑转换数据
						CTripHotelUtil.handleHotelJson(detailCheckingBill);
					}
                    for (int i = 0; i < detailCheckingBill.size(); i++) {
                        JSONObject settlementInfoDetailObject = (JSONObject)detailCheckingBill.get(i);
                        List<HotelCheckingBillDetailModel> datas =
                                CTripHotelCheckingDetailConvert.convert(settlementInfoDetailObject);
                        // A hotel row whose conversion gives an empty or null list adds nothing
                        // and skips the hook.
                        if (!CollectionUtils.isEmpty(datas)) {
                            hotelDetails.addAll(datas);
                            for (HotelCheckingBillDetailModel hotelCheckingBill : datas) {
                                handleHotelCheckingExtCovert(hotelCheckingBill, settlementInfoDetailObject);
                            }
                        }
                    }
                    details.addAll(handleRepeatHotelTicketNo(hotelDetails));
                    break;
                } catch (CloneNotSupportedException e) {
                    logger.error("商旅集成,携程结算单,HotelCheckingDetailConvert_error:", e);
                    throw new RuntimeException(e);
                }
            default:
                break;
        }
    }

    /**
     * Collapses plane rows that share an order number into the first row of that order, and drops
     * the later ones. The kept row is overwritten with the sums of eight amount fields across all
     * rows of the order. The relative order of first occurrences is preserved. Example: two rows
     * for order A with total amounts 100 and 20 become one row with total amount 120.
     */
    private static List<PlaneCheckingBillDetailModel> handleRepeatTicketNo(
            List<PlaneCheckingBillDetailModel> details) {
        Multimap<String, PlaneCheckingBillDetailModel> mapS = ArrayListMultimap.create();
        List<PlaneCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        // Indexes every row by order number first, so that the pass below can sum all rows of an
        // order when it meets that order's first row.
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (PlaneCheckingBillDetailModel detail : details) {
            // orderNums records orders already emitted; any later row of the same order is skipped
            // because its amounts were already folded into the first row.
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            // Only orders with more than one row are rewritten; a single-row order passes through
            // with its own values.
            if (size.longValue() > 1) {
                // ArrayListMultimap.get returns a List view, so this cast holds.
                List<PlaneCheckingBillDetailModel> list = (List<PlaneCheckingBillDetailModel>)mapS
                        .get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                detail.setAirportPrice(list.stream().map(e -> e.getAirportPrice()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                detail.setFuelPrice(list.stream().map(e -> e.getFuelPrice()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                detail.setRefundAmount(list.stream().map(e -> e.getRefundAmount()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                detail.setAssuranceAmount(
                        list.stream().map(e -> e.getAssuranceAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                detail.setOtherAmount(list.stream().map(e -> e.getOtherAmount()).reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO));
                // Ticket price is the one plane field where a null counts as zero before summing.
                detail.setTicketPrice(list.stream()
                        .map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Header for single-bill mode. The bill number is the business type followed by the first day
     * of last month as a yyyy-MM-dd string, for example "PLANE" plus that date. The period covers
     * last month, the status name is set to "1", and the settlement amount is the sum over every
     * row in "data".
     */
    private CheckingBillHeaderModel buildHeaderModel(JSONObject checkingBillJson) {
        CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
        JSONArray CheckingBillArray = checkingBillJson.getJSONArray("data");
        String businessType = checkingBillJson.getString("businessType");
        BigDecimal totalAmount = BigDecimal.ZERO;
        totalAmount = getTotalAmount(CheckingBillArray, businessType, totalAmount);

        headerModel.setBillNo(businessType + TripCommonUtil.getLastMonthFirstDay());
        headerModel.setSettlementAmount(totalAmount);
        headerModel.setBillstatusname("1");
        headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
        headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
        // 供应商
        headerModel.setServer(Supplier.XIECHENG.name());
        return headerModel;
    }

    /**
     * Adds each row's amount to the starting value and returns the result; both callers start from
     * zero. Which nested object and fields count depends on the business type. An unknown type
     * returns the starting value unchanged.
     */
    private BigDecimal getTotalAmount(JSONArray CheckingBillArray, String businessType, BigDecimal totalAmount) {
        switch (businessType) {
            case "PLANE":
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    JSONObject orderSettlementBaseInfo = settlementInfoDetailObject
                            .getJSONObject("OrderSettlementBaseInfo");
                    // Plane row amount is Amount plus PostServiceFee from OrderSettlementBaseInfo.
                    // For example, 500 and 20 add 520 to the total.
                    BigDecimal amount = orderSettlementBaseInfo.getBigDecimal("Amount");
                    BigDecimal PostServiceFee = orderSettlementBaseInfo.getBigDecimal("PostServiceFee");
                    amount = amount.add(PostServiceFee);
                    totalAmount = totalAmount.add(amount);
                }
                break;
            case "HOTEL":
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject("SettlementDetail");
                    BigDecimal amount = settlementDetailObject.getBigDecimal("Amount");
                    BigDecimal Servicefee = settlementDetailObject.getBigDecimal("Servicefee");
                    BigDecimal ExtraCharge = settlementDetailObject.getBigDecimal("ExtraCharge");// 杂费
                    // 总金额= 订单金额 + 服务费 +杂费
                    if (null != settlementDetailObject && "Y".equals(settlementDetailObject.getString("PayType"))) {
                        amount = amount.add(Servicefee).add(ExtraCharge);
                    } else {
                        amount = Servicefee;
                    }
                    totalAmount = totalAmount.add(amount);
                }
                break;
            case "CAR":
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    JSONObject settlementBaseInfo = settlementInfoDetailObject.getJSONObject("SettlementBaseInfo");
                    BigDecimal amount;
                    // M：月结订单
                    if ("M".equals(settlementBaseInfo.getString("SelType"))) {
                        amount = settlementBaseInfo.getBigDecimal("RealAmountHasPost");
                    } else {
                        amount = settlementBaseInfo.getBigDecimal("PostServiceFee");
                    }
                    totalAmount = totalAmount.add(amount);
                }
                break;
            case "TRAIN":
                for (int i = 0; i < CheckingBillArray.size(); i++) {
                    JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
                    JSONObject trainSettlementDetailInfo = settlementInfoDetailObject
                            .getJSONObject("TrainSettlementDetail");
                    // A train row always contributes RealAmountHasPost from TrainSettlementDetail.
                    BigDecimal amount = trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost");
                    totalAmount = totalAmount.add(amount);
                }
                break;
            default:
                break;
        }
        return totalAmount;
    }

    @Override
    protected JSONObject process(Map params) throws TripException {
        JSONObject dataJsonObject = new JSONObject();
        JSONArray checkingArray = new JSONArray();
        String businessType = (String)params.get("businessType");
        // param json是否有直接传入
        if (params.get("jsondata") != null) {
            dataJsonObject = JSONObject.parseObject((String)params.get("jsondata"));
        } else {
            dataJsonObject = getCheckingOrder(params, businessType);
        }
        if (dataJsonObject == null) {
            return dataJsonObject;
        }
        // Each case reads a different outer list key and inner list key. If the outer list is
        // missing, "data" stays an empty array. An unknown type also leaves "data" empty.
        switch (businessType) {
            case "HOTEL": {
                JSONArray hotelsettlementArray = dataJsonObject.getJSONArray("LstHtlSettlement");
                if (hotelsettlementArray != null) {
                    for (int i = 0; i < hotelsettlementArray.size(); i++) {
                        JSONObject hotelsettlementObjects = hotelsettlementArray.getJSONObject(i);
                        JSONArray hotelSettlementDetail = hotelsettlementObjects.getJSONArray("LstHotelSettlementDetail");
                        JSONObject hotelSettlementObject = new JSONObject();
                        // Only the inner detail objects are copied into the flat array; fields of
                        // the outer settlement objects are not carried into "data".
                        for (int j = 0; j < hotelSettlementDetail.size(); j++) {
                            hotelSettlementObject = hotelSettlementDetail.getJSONObject(j);
                            checkingArray.add(hotelSettlementObject);
                        }
                    }
                }
            }
                break;
            case "PLANE": {
                JSONArray planesettlementArray = dataJsonObject.getJSONArray("FlightOrderAccountSettlementList");
                if (planesettlementArray != null) {
                    for (int i = 0; i < planesettlementArray.size(); i++) {
                        JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);
                        JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
                        JSONObject planeSettlementObject = new JSONObject();
                        for (int j = 0; j < planeSettlementDetail.size(); j++) {
                            planeSettlementObject = planeSettlementDetail.getJSONObject(j);
                            checkingArray.add(planeSettlementObject);
                        }
                    }
                }
            }
                break;
            case "CAR": {
                JSONArray carOrderAccountSettlementList = dataJsonObject.getJSONArray("CarOrderAccountSettlementList");
                if (carOrderAccountSettlementList != null) {
                    for (int i = 0; i < carOrderAccountSettlementList.size(); i++) {
                        JSONObject carOrderSettlementObjects =
                            carOrderAccountSettlementList.getJSONObject(i);
                        JSONArray carSettlementDetailList =
                            carOrderSettlementObjects.getJSONArray("CarSettlementDetailList");
                        for (int j = 0; j < carSettlementDetailList.size(); j++) {
                            JSONObject carSettlementObject = carSettlementDetailList.getJSONObject(j);
                            checkingArray.add(carSettlementObject);
                        }
                    }
                }
            }
                break;
            case "TRAIN": {
                JSONArray trainOrderAccountSettlementList = dataJsonObject.getJSONArray("LstTrainSettlement");
                if (trainOrderAccountSettlementList != null) {
                    for (int i = 0; i < trainOrderAccountSettlementList.size(); i++) {
                        JSONObject trainOrderSettlementObjects =
                            trainOrderAccountSettlementList.getJSONObject(i);
                        JSONArray trainSettlementDetailList =
                            trainOrderSettlementObjects.getJSONArray("LstTrainSettlementDetail");
                        for (int j = 0; j < trainSettlementDetailList.size(); j++) {
                            JSONObject trainSettlementObject = trainSettlementDetailList.getJSONObject(j);
                            checkingArray.add(trainSettlementObject);
                        }
                    }
                }
            }
                break;
            default:
                break;
        }
        // These two keys are the contract with convert, buildDetailModel, buildHeaderModel and
        // getBatchNoMap, which all read them back from this object.
        dataJsonObject.put("data", checkingArray);
        dataJsonObject.put("businessType", businessType);
        // size() counts the top-level keys of the response object, not the number of detail rows
        // gathered.
        logger.info("商旅集成,携程结算单,返回结果:" + dataJsonObject.size());
        return dataJsonObject;
    }

    /**
     * Builds the request body, posts it, and returns the parsed response only when Status.Success
     * is true. Otherwise it marks the log record with status "B" and returns null. Every optional
     * filter also overwrites the log bill id and number, so the last one set wins: a BatchNo param
     * over checkingbillnum, checkingbillnum over the date range, and the date range over ordernum.
     */
    private JSONObject getCheckingOrder(Map<String, String> params, String businessType) {
        JSONObject postJson = new JSONObject();
        // Authentication comes from CorpSync's cache, looked up under this class name string.
        postJson.put("Auth", CorpSync.getCacheAuthentification("CTripCheckingInvoke"));
        if (null !=params.get("ordernum")){
            postJson.put("OrderID", params.get("ordernum"));
            tripSyncLogParam.setBillid(params.get("ordernum"));
            tripSyncLogParam.setBillno(params.get("ordernum"));
        }
        // Both dates are needed for a range filter. Each is read through String.valueOf in the
        // "EEE MMM dd HH:mm:ss zzz yyyy" pattern with Locale.US, which is the shape Date.toString
        // produces, and is re-emitted as yyyy-MM-dd.
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            String dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(
                    String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(
                    String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
            tripSyncLogParam.setBillid(dateFromStr);
            tripSyncLogParam.setBillno(dateFromStr);
        }
        String billId="";
        // An empty checkingbillnum is ignored, so it adds no BatchNo filter.
        if (null !=params.get("checkingbillnum") && !params.get("checkingbillnum").isEmpty()){
            billId = String.valueOf(params.get("checkingbillnum"));
            postJson.put("BatchNo", params.get("checkingbillnum"));
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
        }
		// When both params are given, this assignment replaces the BatchNo taken from
		// checkingbillnum.
		if (null !=params.get("BatchNo")){
		    billId = String.valueOf(params.get("BatchNo"));
            postJson.put("BatchNo", billId);
            tripSyncLogParam.setBillid(billId);
            tripSyncLogParam.setBillno(billId);
		}
        String url = "";
        // Each type has its own endpoint and a fixed filter: PayType "Y" for hotel and plane,
        // SelType "M" for car (monthly orders), and SettlementType "M" for train. For an unknown
        // type the URL stays empty.
        switch (businessType) {
            case "HOTEL":
                url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
                postJson.put("PayType", "Y");
                break;
            case "PLANE":
                url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
                postJson.put("PayType", "Y");
                break;
            case "CAR":
                url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
                // M：月结订单
                postJson.put("SelType", "M");
                break;
            case "TRAIN":
                url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
                postJson.put("SettlementType", "M");
                break;
            default:
                break;
        }
        // 日志中不输出认证信息
        JSONObject logJson = postJson.clone();
        // Removing the key from the copy leaves the request body that is actually sent unchanged.
        logJson.remove("Auth");
        logger.info("商旅集成,携程结算单,请求入参:" + logJson.toJSONString());
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(postJson);
        String result = HttpServiceHelper.PostData(url, postJson.toJSONString());
        tripSyncLogParam.setResponsedata(result);
        logger.info("商旅集成,携程结算单,请求返回结果:" + result);
        // A null parse result, or a false Success flag, falls through to the failure status and a
        // null return.
        JSONObject backJson = JSONObject.parseObject(result);
        if (backJson != null) {
            JSONObject statusJson = backJson.getJSONObject("Status");
            Boolean sucess = (Boolean)statusJson.get(SUCCESS);
            if (sucess) {
                return backJson;
            }
        }
        tripSyncLogParam.setStatus("B");
        return null;
    }

    /*
     * 火车票结算单重复数据处理
     */
    private List<TrainCheckingBillDetailModel> handleRepeatTrainTicketNo(
            List<TrainCheckingBillDetailModel> details) {
        Multimap<String, TrainCheckingBillDetailModel> mapS = ArrayListMultimap.create();
        List<TrainCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (TrainCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<TrainCheckingBillDetailModel> list = (List<TrainCheckingBillDetailModel>)mapS
                        .get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null)
                        .map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRefundamount(list.stream().filter(e -> e.getRefundamount() != null)
                        .map(e -> e.getRefundamount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setAssuranceAmount(list.stream().filter(e -> e.getAssuranceAmount() != null)
                        .map(e -> e.getAssuranceAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setTicketPrice(list.stream()
                        .map(e -> e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /*
     * 用车结算单重复数据处理
     */
    private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatVehicleTicketNo(
            List<VehicleCheckingBillDetailModel> details) {
        Multimap<String, VehicleCheckingBillDetailModel> mapS = ArrayListMultimap.create();
        List<VehicleCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (VehicleCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<VehicleCheckingBillDetailModel> list = (List<VehicleCheckingBillDetailModel>)mapS
                        .get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null)
                        .map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /*
     * 酒店结算单重复数据处理
     */
    private Collection<? extends AbstractCheckingBillDetailModel> handleRepeatHotelTicketNo(
            List<HotelCheckingBillDetailModel> details) {
        Multimap<String, HotelCheckingBillDetailModel> mapS = ArrayListMultimap.create();
        List<HotelCheckingBillDetailModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (HotelCheckingBillDetailModel detail : details) {
            if (orderNums.contains(detail.getOrderNum())) {
                continue;
            }
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<HotelCheckingBillDetailModel> list = (List<HotelCheckingBillDetailModel>)mapS
                        .get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null)
                        .map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRoomAmount(list.stream().filter(e -> e.getRoomAmount() != null).map(e -> e.getRoomAmount())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setPersonalFee(list.stream().filter(e -> e.getPersonalFee() != null).map(e -> e.getPersonalFee())
                        .reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Batch-mode path: groups the "data" rows by batch number, then appends one bill per group to
     * the caller's list.
     */
    private void buildDataByBatchNo(JSONObject checkingBillJson, List<CheckingBillModel> checkingBillModelList, int paramValue) {
        Map<String, JSONArray> batchNoMap = getBatchNoMap(checkingBillJson, paramValue);
        String businessType = checkingBillJson.getString("businessType");
        //取头数据以及 明细数据
        getHeaderDataAndDetailData(batchNoMap, checkingBillModelList, businessType);
    }

    /**
     * Maps each batch number to the rows that carry it. The nested object holding the batch number
     * differs by business type. Because the map is a HashMap, the order of the bills is not tied
     * to the order of the input rows.
     */
    private Map<String, JSONArray> getBatchNoMap(JSONObject checkingBillJson, int paramValue) {
        String businessType = checkingBillJson.getString("businessType");
        JSONArray checkingBillArray = checkingBillJson.getJSONArray("data");
        Map<String, JSONArray> batchNoMap = Maps.newHashMapWithExpectedSize(16);
        String batchParam = getBatchParam(paramValue, businessType);
        String detailKey = "";
        switch (businessType) {
            case "HOTEL":
                detailKey = "SettlementDetail";
                break;
            case "PLANE":
                detailKey = "OrderSettlementBaseInfo";
                break;
            case "CAR":
                detailKey = "SettlementBaseInfo";
                break;
            case "TRAIN":
                detailKey = "TrainSettlementDetail";
                break;
            default:
                break;
        }
        dealData(checkingBillArray, batchNoMap, batchParam, detailKey);

        return batchNoMap;
    }

    /**
     * Mode 3 always groups by "SubAccCheckBatchNo", whatever the business type. In other modes
     * hotel and plane use "AccCheckBatchNo", and car and train use "BatchNo"; for example, mode 2
     * with CAR gives "BatchNo". An unknown type gives an empty key.
     */
    private String getBatchParam(int paramValue, String businessType) {
        String batchParam = "";
        if (paramValue == 3) {
            batchParam = "SubAccCheckBatchNo";
            return batchParam;
        }
        switch (businessType) {
            case "HOTEL":
            case "PLANE":
                batchParam = "AccCheckBatchNo";
                break;
            case "CAR":
            case "TRAIN":
                batchParam = "BatchNo";
                break;
            default:
                break;
        }
        return batchParam;
    }

    /**
     * Appends each row to the array for its batch number, creating the array the first time that
     * number appears, so rows within a batch keep their input order. A row without the batch field
     * is grouped under a null key, which HashMap allows.
     */
    private void dealData(JSONArray CheckingBillArray, Map<String, JSONArray> batchNoMap, String batchParam, String detailKey) {
        for (int i = 0; i < CheckingBillArray.size(); i++) {
            JSONObject settlementInfoDetailObject = CheckingBillArray.getJSONObject(i);
            JSONObject settlementDetailObject = settlementInfoDetailObject.getJSONObject(detailKey);
            String batchNo = settlementDetailObject.getString(batchParam);
            if (batchNoMap.containsKey(batchNo)) {
                JSONArray value = batchNoMap.get(batchNo);
                value.add(settlementInfoDetailObject);
            } else {
                JSONArray dataArray = new JSONArray();
                dataArray.add(settlementInfoDetailObject);
                batchNoMap.put(batchNo, dataArray);
            }
        }
    }

    /**
     * Builds one bill per batch. Each bill is added to the output list before it is filled, and
     * the header and details are computed only from that batch's rows. Unlike single-bill mode, a
     * bill is kept even if its detail list ends up empty.
     */
    private void getHeaderDataAndDetailData(Map<String, JSONArray> batchNoMap, List<CheckingBillModel> checkingBillModelList, String businessType) {
        if (batchNoMap.isEmpty()) {
            return;
        }
        Set<Map.Entry<String, JSONArray>> entries = batchNoMap.entrySet();
        for (Map.Entry<String, JSONArray> entry : entries) {
            List<AbstractCheckingBillDetailModel> details = Lists.newArrayListWithCapacity(16);
            CheckingBillModel billModel = new CheckingBillModel();
            checkingBillModelList.add(billModel);
            JSONArray value = entry.getValue();
            //获取头数据
            CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
            String batchNo = entry.getKey();
            billModel.setCheckingBillHeaderModel(completeHeaderData(headerModel, value, batchNo, businessType));
            //获取明细数据
            finalBuildDetailModel(value, businessType, details);
            billModel.setCheckingBillDetailModels(details);
        }

    }

    /**
     * Fills the header for one batch. The bill number is the business type followed by the batch
     * number, so "HOTEL" with batch "B001" gives "HOTELB001". The amount is totalled over this
     * batch's rows only, and the period is still last month.
     */
    private CheckingBillHeaderModel completeHeaderData(CheckingBillHeaderModel headerModel,
                                                       JSONArray value, String batchNo, String businessType) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        totalAmount = getTotalAmount(value, businessType, totalAmount);
        headerModel.setBillNo(businessType + batchNo);
        headerModel.setSettlementAmount(totalAmount);
        headerModel.setBillstatusname("1");
        headerModel.setPeriodStartDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthFirstDay(), "yyyy-MM-dd"));
        headerModel.setPeriodEndDate(TripCommonUtil.strToDate(TripCommonUtil.getLastMonthLastDay(), "yyyy-MM-dd"));
        // 供应商
        headerModel.setServer(Supplier.XIECHENG.name());
        return headerModel;
    }
}
