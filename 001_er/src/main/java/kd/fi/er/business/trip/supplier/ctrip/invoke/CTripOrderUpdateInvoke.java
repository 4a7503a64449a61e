/*
 * Fetches settlement records for one business type (plane, train, car or hotel) from the
 * supplier's settlement service and turns them into order models flagged as checked. process
 * either parses a JSON string passed in the parameters or calls getOrderUpdateDatas. That method
 * builds and posts the query and records the URL, request, response and failure status on the
 * inherited tripSyncLogParam. convert picks the settlement array found in the response and hands
 * it to a per-type converter. Each converter builds one model per settlement detail (hotel details
 * may yield one per traveler) and then merges models that share an order number by summing their
 * amounts.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.AbstractOrderModel.OperationType;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderNatrue;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderSort;
import kd.fi.er.business.trip.model.AbstractOrderModel.OrderType;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripPlaneOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * @description： 订票数据补充接口
 */
public class CTripOrderUpdateInvoke extends CTripOrderInvoke {

    private static final Log logger = LogFactory.getLog(CTripOrderUpdateInvoke.class);

    /**
     * When params carry a "jsondata" string, that text is parsed and returned directly, so no HTTP
     * request is sent and the sync log gets no request or response. Otherwise the settlement query
     * is built and posted. A null return means the query failed, and convert turns null into an
     * empty list.
     */
    @Override
    protected JSONObject process(Map params) throws TripException {
        logger.info("商旅集成,携程订单,补充订单数据,进入");
        String data = (String) params.get("jsondata");//调试用
        if (data != null) {
            return JSONObject.parseObject(data);
        }
        return getOrderUpdateDatas(params);
    }

    /**
     * 获取携程订单结算数据
     *
     * @param params：参数
     * @return
     */
    private JSONObject getOrderUpdateDatas(Map<String, String> params) {
        // businessType picks the config key for the day window, the endpoint and one type-specific
        // filter flag. A value matching no case leaves the key and the URL as empty strings.
        String businessType = params.get("businessType");
        JSONObject postJson = new JSONObject();
        String dayCountSign = "";
        String url = "";
        switch (businessType) {
            case "PLANE":
                dayCountSign = "ctrip_getPlaneOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/FlightOrderSettlement/GetCorpAccountFlightOrderSettlements?type=jso";
                postJson.put("PayType", "Y");
                break;
            case "TRAIN":
                dayCountSign = "ctrip_getTrainOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementTrainOrder/SearchSettlementTrainOrderDetail";
                postJson.put("SettlementType", "M");
                break;
            case "CAR":
                dayCountSign = "ctrip_getCarOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/CarOrderSettlement/SearchSettlementCarOrderDetail";
                postJson.put("SelType", "M");
                break;
            case "HOTEL":
                dayCountSign = "ctrip_getHotelOrderT2_daycount";
                url = "https://ct.ctrip.com/switchapi/SettlementHltOrder/SearchSettlementHltOrderDetail";
                postJson.put("PayType", "Y");
                break;
            default:
                break;
        }
        // The sync log's bill id and number are overwritten in sequence: the order number first,
        // then a non-empty batch number, then the start date. The last value present wins, so with
        // both ordernum and checkingbillnum given and no dates, the log shows the batch number.
        if (null != params.get("ordernum")) {//存在订单号
            postJson.put("OrderID", params.get("ordernum"));
            this.tripSyncLogParam.setBillid(params.get("ordernum"));
            this.tripSyncLogParam.setBillno(params.get("ordernum"));
        }
        if (null != params.get("checkingbillnum")    && !params.get("checkingbillnum").isEmpty()) {//存在账单号
            String billId = String.valueOf(params.get("checkingbillnum"));
            postJson.put("BatchNo", params.get("checkingbillnum"));
            this.tripSyncLogParam.setBillid(billId);
            this.tripSyncLogParam.setBillno(billId);
        }
        String dateFromStr = "";
        String dateToStr = "";
        // Both dates must be present. They are parsed with the pattern that Date.toString()
        // produces, in the US locale, and reformatted as yyyy-MM-dd before being sent.
        if (null != params.get("beginDate") && null != params.get("endDate")) {//存在入参开始日期和结束日期
            dateFromStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", dateFromStr);
            postJson.put("DateTo", dateToStr);
            this.tripSyncLogParam.setBillid(dateFromStr);
            this.tripSyncLogParam.setBillno(dateFromStr);
        } else {
            // With neither a date range nor an order number, a window ending yesterday is
            // computed. With an order number and no dates, both date strings stay empty and are
            // still written into the request.
            if (null == params.get("ordernum")) {//不存在订单号
                int dayCount = TripSyncConfigUtil.getIntValue(dayCountSign,2);//可用于定时器获取日期段，比如昨天至前个周期
                // Worked example: with dayCount 2 (the default) on day D, DateTo becomes D-1. The
                // second add moves back from yesterday rather than from today, so DateFrom is D-3
                // and the window covers dayCount + 1 calendar days.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DATE, -1);
                Date dateTo = cal.getTime();
                cal.add(Calendar.DATE, -dayCount);
                Date dateFrom = cal.getTime();
                dateFromStr = TripCommonUtil.date2TimeStamp(dateFrom, "yyyy-MM-dd");
                dateToStr = TripCommonUtil.date2TimeStamp(dateTo, "yyyy-MM-dd");
            }
        }

        // Authentication comes from CorpSync. The date fields are written here on every path,
        // replacing the earlier puts with the same strings.
        postJson.put("Auth", CorpSync.getAuthentification());
        postJson.put("DateFrom", dateFromStr);
        postJson.put("DateTo", dateToStr);

        logger.info("商旅集成,携程订单,补充订单数据,请求入参:" + postJson.toJSONString());
        this.tripSyncLogParam.setRequesturl(url);
        this.tripSyncLogParam.setRequestdata(postJson);
        //若语句在http发送过程中报错，此处应记录入参
        String result = HttpServiceHelper.PostData(url, postJson.toJSONString());
        // The response text is stored on the log before parsing, so even a body that fails the
        // checks below remains visible in the sync record.
        this.tripSyncLogParam.setResponsedata(result);
        logger.info("商旅集成,携程订单,补充订单数据,请求返回结果:" + result);
        // Success is read only from Status.Success in the parsed body. A null parse result or
        // Success false falls through, marks the log status "B" and returns null.
        JSONObject backJson = JSONObject.parseObject(result);
        if (backJson != null) {
            JSONObject statusJson = backJson.getJSONObject("Status");
            Boolean sucess = (Boolean) statusJson.get("Success");
            if (sucess) {
                return backJson;
            }
        }
        this.tripSyncLogParam.setStatus("B");//请求失败，标记状态
        return null;
    }

    @Override
    protected Object convert(Object value) throws TripException {
        // A null value, which getOrderUpdateDatas returns on failure, yields an empty list instead
        // of an exception.
        if (value == null) {
            return new ArrayList<>();
        }

        JSONObject orderBillUpdateJson = (JSONObject) value;
        // The arrays are checked in the order plane, train, hotel, car. Each one present replaces
        // orderModels rather than adding to it, so the returned list comes from the last array
        // found. A response holding none of them gives an empty list.
        List<? extends AbstractOrderModel> orderModels = new ArrayList<>();
        // Any exception from the converters is logged with its stack trace and rethrown as a
        // KDBizException with a localized message. This includes CloneNotSupportedException from
        // the hotel path and runtime errors from absent JSON fields.
        try{
            JSONArray planeSettlementArray = orderBillUpdateJson.getJSONArray("FlightOrderAccountSettlementList");
            JSONArray trainSettlementArray = orderBillUpdateJson.getJSONArray("LstTrainSettlement");
            JSONArray hotelSettlementArray = orderBillUpdateJson.getJSONArray("LstHtlSettlement");
            JSONArray carSettlementArray = orderBillUpdateJson.getJSONArray("CarOrderAccountSettlementList");
            if (planeSettlementArray != null) {
                orderModels = planeOrderUpdateConvert(planeSettlementArray);
            }
            if (trainSettlementArray != null) {
                orderModels = trainOrderUpdateConvert(trainSettlementArray);
            }
            if (hotelSettlementArray != null) {
                orderModels = hotelOrderUpdateConvert(hotelSettlementArray);
            }
            if(carSettlementArray!= null){
                orderModels = carOrderUpdateConvert(carSettlementArray);
            }
            return orderModels;
        }
        catch (Exception e){
            logger.error("商旅集成,携程订单,补充数据失败:",e);
            throw new KDBizException(ResManager.loadKDString("商旅集成,携程订单,补充数据失败。","CTripOrderUpdateInvoke_0","fi-er-business",
                    new Object[0]));
        }
    }

    /**
     * @description 用车补充携程结票数据
     */
    private List<VehicleOrderModel> carOrderUpdateConvert(JSONArray carSettlementArray) {
        // Builds one VehicleOrderModel per settlement detail across all settlement objects, but
        // only for details of product type 4. Equal order numbers are then merged by
        // handleRepeatVehicleTicketNo. Every detail needs SettlementBaseInfo, OrderDetail and its
        // three sub-objects.
        List<VehicleOrderModel> orderModels = new ArrayList<>(carSettlementArray.size());
        for (int i = 0; i < carSettlementArray.size(); i++) {
            JSONObject carSettlementObject = carSettlementArray.getJSONObject(i);
            JSONArray carSettlementDetails = carSettlementObject.getJSONArray("CarSettlementDetailList");
            for (int j = 0; j < carSettlementDetails.size(); j++) {
                JSONObject carSettlementDetail = carSettlementDetails.getJSONObject(j);
                JSONObject settlementBaseInfo = carSettlementDetail.getJSONObject("SettlementBaseInfo");
                int ProductType1 = settlementBaseInfo.getIntValue("ProductType");
                // Only ProductType 4 is converted. Details with another type are skipped.
                if(ProductType1 != 4){
                    continue;
                }
                VehicleOrderModel vehicleOrderModel = new VehicleOrderModel();
                vehicleOrderModel.setChecking(Boolean.TRUE);
                JSONObject orderDetail = carSettlementDetail.getJSONObject("OrderDetail");
                JSONObject carOrderBaseInfo = orderDetail.getJSONObject("OrderBaseInfo");
                JSONObject carOrderCorpInfo = orderDetail.getJSONObject("CorpInfo");
                JSONObject carOrderQuickProductInfo = orderDetail.getJSONObject("QuickProductInfo");
                vehicleOrderModel.setServer(Supplier.XIECHENG.name());
                vehicleOrderModel.setOaBillNum(carOrderBaseInfo.getString("CorpTravelEndorsementId"));
                vehicleOrderModel.setOperationType(AbstractOrderModel.OperationType.C);
                vehicleOrderModel.setOrderStatus(ConvertUtil.getEnum(carOrderBaseInfo.getString("OrderStatus"),VehicleOrderModel.OrderStatus.class));
                //结算创建时间
                String createTimeStr = settlementBaseInfo.getString("CreateTime");
                // HappendDate comes from the settlement record's CreateTime, while OrderDate comes
                // from the order itself. Both are parsed at second precision, whereas UseTime
                // below is parsed with milliseconds.
                Date createTime = TripCommonUtil.strToDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
                //订单日期
                String orderDateStr = carOrderBaseInfo.getString("OrderDate");
                Date orderDate = TripCommonUtil.strToDate(orderDateStr, "yyyy-MM-dd HH:mm:ss");
                // This replaces the value taken from CorpTravelEndorsementId above, so the model
                // keeps the JouneryId from CorpInfo.
                vehicleOrderModel.setOaBillNum(carOrderCorpInfo.getString("JouneryId"));
                vehicleOrderModel.setHappendDate(createTime);
                vehicleOrderModel.setOrderDate(orderDate);
                vehicleOrderModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
                vehicleOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
                // Order number and parent order number are both the plain OrderID. Several
                // settlement details for one car order therefore share a number and are summed
                // into one model later.
                vehicleOrderModel.setOrderNum(carOrderBaseInfo.getString("OrderID"));
                vehicleOrderModel.setParentOrderNum(carOrderBaseInfo.getString("OrderID"));
                vehicleOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                // ProductType A here is only provisional. It is overwritten below by
                // setCarProductType using SelType.
                vehicleOrderModel.setProductType(AbstractOrderModel.ProductType.A);
                vehicleOrderModel.setSourceBookedId(carOrderBaseInfo.getString("PreEmployeeID"));
                //预订人姓名
                vehicleOrderModel.setBookedname(carOrderBaseInfo.getString("UserName"));
                //城市
                vehicleOrderModel.setCityName(carOrderQuickProductInfo.getString("DepartureCityName"));
                //起点
                vehicleOrderModel.setDepartAddress(carOrderQuickProductInfo.getString("DepartureAddressDetail"));
                //终点
                vehicleOrderModel.setArriveAddress(carOrderQuickProductInfo.getString("ArrivalAddressDetail"));
                //用车时间
                String useTimeStr = carOrderQuickProductInfo.getString("UseTime");
                Date useTime = TripCommonUtil.strToDate(useTimeStr, "yyyy-MM-dd HH:mm:ss.SSS");
                vehicleOrderModel.setUseTime(useTime);
                //结算类型
                vehicleOrderModel.setProductType(setCarProductType(settlementBaseInfo.getString("SelType")));
                //行驶距离
                vehicleOrderModel.setDistance(carOrderQuickProductInfo.getString("NormalDistance"));
                //真实扣费金额 含邮寄费用
                BigDecimal amount = settlementBaseInfo.getBigDecimal("RealAmountHasPost");
                // For SelType "M", TotalAmount is RealAmountHasPost rounded half-up to two places
                // (the legacy constant 4): 12.345 becomes 12.35. ServiceFee adds ServerFee,
                // PostServiceFee and ExpressFee, for example 5 + 2 + 10 = 17. DealAmount adds
                // Amount, the value-added fee, the added tax, the penalty and those three fees.
                // Any other SelType sets total, service fee and deal amount all to PostServiceFee
                // alone.
                if ("M".equals(settlementBaseInfo.getString("SelType"))) {
                    //总金额
                    vehicleOrderModel.setTotalAmount(amount.setScale(2, 4));
                    //服务费 (服务费+邮寄服务费+快递费)
                    vehicleOrderModel.setServiceFee(settlementBaseInfo.getBigDecimal("ServerFee")
                            .add(settlementBaseInfo.getBigDecimal("PostServiceFee"))
                            .add(settlementBaseInfo.getBigDecimal("ExpressFee")));
                    vehicleOrderModel.setDealAmount(settlementBaseInfo.getBigDecimal("Amount")
                            .add(settlementBaseInfo.getBigDecimal("CarValueAddFee"))
                            .add(settlementBaseInfo.getBigDecimal("CarAddTaxAmount"))
                            .add(settlementBaseInfo.getBigDecimal("PenaltyFee"))
                            .add(settlementBaseInfo.getBigDecimal("ServerFee"))
                            .add(settlementBaseInfo.getBigDecimal("ExpressFee"))
                            .add(settlementBaseInfo.getBigDecimal("PostServiceFee")).setScale(2, 4));
                } else {
                    //总金额 邮寄服务费
                    vehicleOrderModel.setTotalAmount(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, 4));
                    //服务费 邮寄服务费
                    vehicleOrderModel.setServiceFee(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, 4));
                    //交易金额
                    vehicleOrderModel.setDealAmount(settlementBaseInfo.getBigDecimal("PostServiceFee").setScale(2, 4));
                }
                //车型
                vehicleOrderModel.setVehicleType(ConvertUtil.getEnum(carOrderQuickProductInfo.getString("VehicleId"),VehicleOrderModel.VehicleType.class));
                //乘车人ID
                vehicleOrderModel.setPasseger(carOrderBaseInfo.getString("PreEmployeeID"));
                //乘车人名称
                vehicleOrderModel.setPassegername(carOrderBaseInfo.getString("UserName"));
                //订单支付状态
                vehicleOrderModel.setPaymentStatus(ConvertUtil.getEnum(carOrderBaseInfo.getString("PaymentStatus"), VehicleOrderModel.PaymentStatus.class));
                orderModels.add(vehicleOrderModel);
            }
        }
        // Merging happens after all details are collected, so duplicates from different settlement
        // objects are combined too.
        orderModels =handleRepeatVehicleTicketNo(orderModels);
        return orderModels;
    }

    /**
     * 设置车辆单据的产品类型
     */
    private static AbstractOrderModel.ProductType setCarProductType(String productType) {
        // "M" maps to ProductType A. Every other value, null included, maps to B.
        if ("M".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        } else {
            return AbstractOrderModel.ProductType.B;
        }
    }

    /**
     * @description 酒店补充携程结票数据
     */
    private List<HotelOrderModel> hotelOrderUpdateConvert(JSONArray hotelSettlementArray) throws CloneNotSupportedException {
        // Builds hotel models per settlement detail and traveler, under the config flag
        // Split_hotel_settlement. When the flag is true, every traveler gets a share of the
        // detail's amounts. When it is false, handleHotelJson is applied to the details first, and
        // only the traveler whose name matches the detail's ClientName gets a model carrying the
        // full amounts.
        List<HotelOrderModel> orderModels = new ArrayList<>(hotelSettlementArray.size());
        for (int i = 0; i < hotelSettlementArray.size(); i++) {
            JSONObject hotelSettlementObjects = hotelSettlementArray.getJSONObject(i);//酒店结算JSONObject
            JSONArray hotelSettlementDetails = hotelSettlementObjects.getJSONArray("LstHotelSettlementDetail");//酒店结算详情Json数据
            // The flag is read once per settlement object. The same value then governs every
            // detail and traveler of that object.
            boolean paramValue= TripSyncConfigUtil.getBoolean("Split_hotel_settlement");
            //添加逻辑，如果携程接口没有拆分数据，就执行拆分逻辑
            if(!paramValue){
                CTripHotelUtil.handleHotelJson(hotelSettlementDetails);
            }
            
            for (int j =0;j< hotelSettlementDetails.size();j++) {//酒店结算详情Json数据
                HotelOrderModel orderModel = new HotelOrderModel();
                orderModel.setChecking(Boolean.TRUE);
                JSONObject  hotelSettlementDetail 	= hotelSettlementDetails.getJSONObject(j);                    //酒店结算详情
                JSONObject  settlementDetailObject 	= hotelSettlementDetail.getJSONObject("SettlementDetail");    //结算明细
                JSONObject  orderDetailObject 		= hotelSettlementDetail.getJSONObject("OrderDetail");         //订单信息
                JSONObject  hotelDetailObject		= hotelSettlementDetail.getJSONObject("HotelDetail");         //酒店信息
                // 明细级字段
                orderModel.setOrderNum(settlementDetailObject.getString("OrderID"));
                orderModel.setServer(Supplier.XIECHENG.name());
                // 处理酒店特殊类型字段，含服务费为明细级字段
                //总金额
                BigDecimal amount = settlementDetailObject.getBigDecimal("Amount");
                //服务费
                BigDecimal servicefee = settlementDetailObject.getBigDecimal("Servicefee");
                //额外费用
                BigDecimal extraCharge = settlementDetailObject.getBigDecimal("ExtraCharge");
                //前置服务费
                BigDecimal frontendServiceFee = settlementDetailObject.getBigDecimal("FrontendServiceFee");
                //快递费
                BigDecimal expressFee = settlementDetailObject.getBigDecimal("ExpressFee");
                //个人结算金额
                BigDecimal settlementPersonAmt = orderDetailObject.getBigDecimal("SettlementPersonAmt");

                // RoomAmount = Amount - FrontendServiceFee - ExpressFee + SettlementPersonAmt,
                // rounded half-up to two places. For example, 500 - 20 - 10 + 15 = 485.00. All
                // four amounts must be present.
                orderModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee).add(settlementPersonAmt).setScale(2, 4));
                // With PayType "Y", ServiceFee = FrontendServiceFee + Servicefee and TotalAmount =
                // Amount + Servicefee + ExtraCharge. With 20, 8, 500 and 0 that gives 28.00 and
                // 508.00. Any other PayType sets both service fee and total to Servicefee alone,
                // so the room amount is left out of the total.
                if(( null !=settlementDetailObject) && "Y".equals(settlementDetailObject.getString("PayType")) ){
                    orderModel.setServiceFee(frontendServiceFee.add(servicefee).setScale(2, 4));
                    orderModel.setTotalAmount(amount.add(servicefee).add(extraCharge).setScale(2, 4));
                }
                else{
                    orderModel.setServiceFee(servicefee.setScale(2, 4));
                    orderModel.setTotalAmount(servicefee.setScale(2, 4));
                }
                //个人金额
                orderModel.setPersonalFee(settlementPersonAmt);
                //非统收金额
                orderModel.setUnbookFee(BigDecimal.ZERO);
                // The product type follows the same PayType: "Y" gives A, anything else gives B.
                orderModel.setProductType(setProductType(settlementDetailObject.getString("PayType")));
                orderModel.setServer(Supplier.XIECHENG.name());
                String journeyID = orderDetailObject.getString("HotelRelatedJourneyNo");  //OA申请单号
                orderModel.setParentOrderNum(settlementDetailObject.getString("OrderID"));   //母单号
                orderModel.setOaBillNum(journeyID);
                orderModel.setServer(Supplier.XIECHENG.name());
                //账单日期
                Date Createtime = TripCommonUtil.strToDate(settlementDetailObject.getString("Createtime"), "yyyy-MM-dd HH:mm:ss.SSS");
                //订单日期
                Date orderDate = TripCommonUtil.strToDate(orderDetailObject.getString("OrderDate"), "yyyy-MM-dd HH:mm:ss.SSS");

                // Both OrderDate and HappendDate take the order's OrderDate.
                orderModel.setOrderDate(orderDate);
                orderModel.setHappendDate(orderDate);
                orderModel.setOrderNatrue(OrderNatrue.A);
                orderModel.setOrderType(OrderType.O);
                orderModel.setOrderNum(settlementDetailObject.getString("OrderID"));
                orderModel.setOrderStatus(HotelOrderModel.OrderStatus.G);
                orderModel.setSourceBookedId(orderDetailObject.getString("EmployeeID")); //预订人EmployeeID
                orderModel.setBookedName(orderDetailObject.getString("EmployeeName"));
                orderModel.setHotelName(hotelDetailObject.getString("HotelName"));
                // IsDomestic true gives order sort A with operation type A; false gives sort B
                // with operation type E.
                if (hotelDetailObject.getBoolean("IsDomestic")) {
                    orderModel.setOrderSort(OrderSort.A);
                    orderModel.setOperationType(OperationType.A);
                } else {
                    orderModel.setOrderSort(OrderSort.B);
                    orderModel.setOperationType(OperationType.E);
                }
                orderModel.setCheckinDate(TripCommonUtil.strToDate(orderDetailObject.getString("StartTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
                orderModel.setCheckoutDate(TripCommonUtil.strToDate(orderDetailObject.getString("EndTime"), "yyyy-MM-dd HH:mm:ss.SSS"));
                orderModel.setRoomStyleName(orderDetailObject.getString("RoomName"));
                orderModel.setRoomCount(orderDetailObject.getIntValue("RoomQuantity"));
                orderModel.setCityName(hotelDetailObject.getString("CityName"));
                // ClientDetailList must be present, and its size drives the traveler loop below.
                // The settlement's ClientName decides which traveler matches when the flag is off.
                JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");    //入住人信息
                String clientName=settlementDetailObject.getString("ClientName");
                
                orderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));

                //表头部分相同逻辑
                int size = travelers.size();
                // Each traveler works on a clone of the detail-level model. Per-traveler order
                // numbers and shares therefore never change orderModel, whose amounts stay the
                // base for every share.
                for (int z = 0; z < size; z++) {
                    // breakFlag marks the traveler matched when the flag is off and ends the loop
                    // after that traveler. orginBreak records that a refund copy was already added
                    // for the match, so the base model is not added as well.
                    boolean breakFlag=false;//标识，跳出循环标志
                    boolean orginBreak=false;
                    HotelOrderModel hotelTravelersOrderModel = (HotelOrderModel) orderModel.clone();
                    JSONObject traveler = travelers.getJSONObject(z);
                    hotelTravelersOrderModel.setSourceTravelerId(traveler.getString("EmployeeID"));//入住人EmployeeID
                    String tmpClientName=traveler.getString("ClientName");
                    hotelTravelersOrderModel.setTravelerName(tmpClientName);//入住人姓名
                    // 单据级金额字段，需要均摊
                    if(paramValue) {
                        // Worked split with three travelers: TotalAmount 100.00 gives 33.33 each,
                        // because the division rounds down to two places. The first traveler takes
                        // 100.00 - 33.33 × 2 = 33.34, so the shares add back to the exact total.
                        // Order numbers become OrderID-1, -2 and -3. A single traveler keeps the
                        // full amounts and the bare OrderID.
                        if(size>1) {
                            hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum()+"-"+(z+1));
                            BigDecimal amount_down = orderModel.getTotalAmount().divide(new BigDecimal(size),2,RoundingMode.DOWN);
                            BigDecimal service_down = orderModel.getServiceFee().divide(new BigDecimal(size),2,RoundingMode.DOWN);
                            BigDecimal room_down = orderModel.getRoomAmount().divide(new BigDecimal(size),2,RoundingMode.DOWN);
                            BigDecimal personal_down =orderModel.getPersonalFee().divide(new BigDecimal(size),2,RoundingMode.DOWN);
                            if(z==0) {
                                BigDecimal amount_rest = orderModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size-1)));
                                BigDecimal service_rest = orderModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size-1)));
                                BigDecimal room_rest = orderModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size-1)));
                                BigDecimal personal_rest =orderModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size-1)));
                                hotelTravelersOrderModel.setTotalAmount(amount_rest);
                                hotelTravelersOrderModel.setServiceFee(service_rest);
                                hotelTravelersOrderModel.setRoomAmount(room_rest);
                                hotelTravelersOrderModel.setPersonalFee(personal_rest);
                            }
                            else {
                                hotelTravelersOrderModel.setTotalAmount(amount_down);
                                hotelTravelersOrderModel.setServiceFee(service_down);
                                hotelTravelersOrderModel.setRoomAmount(room_down);
                                hotelTravelersOrderModel.setPersonalFee(personal_down);
                            }
                        }
                    }
                    else {
                        // Travelers whose name differs from the settlement's ClientName produce
                        // nothing. The first exact match gets the full detail amounts, and if no
                        // name matches, the detail yields no model at all.
                        if(!tmpClientName.equals(clientName)) {
                            continue;
                        }
                        else {
                            breakFlag=true;
                            // The suffix uses the traveler's position z + 1 in ClientDetailList. A
                            // match at index 1 of two travelers gives OrderID-2.
                            if(size>1) { hotelTravelersOrderModel.setOrderNum(hotelTravelersOrderModel.getOrderNum()+"-"+(z+1)); }
                            BigDecimal amount_down = orderModel.getTotalAmount();
                            BigDecimal service_down = orderModel.getServiceFee();
                            BigDecimal room_down = orderModel.getRoomAmount();
                            BigDecimal personal_down = orderModel.getPersonalFee();
                            hotelTravelersOrderModel.setTotalAmount(amount_down);
                            hotelTravelersOrderModel.setServiceFee(service_down);
                            hotelTravelersOrderModel.setRoomAmount(room_down);
                            hotelTravelersOrderModel.setPersonalFee(personal_down);
                            if("R".equals(settlementDetailObject.getString("DetailType"))) {
                                 orginBreak=true;
                                 HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                                 hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum()+"-T1");
                                 hotelRefundOrderModel.setOrderStatus(HotelOrderModel.OrderStatus.I);
                                 hotelRefundOrderModel.setOrderType(OrderType.T);
                                 orderModels.add(hotelRefundOrderModel);
                            }
                        }
                    }
                    
                      //表明是退款单，退款单和原始单一样
                      if("R".equals(settlementDetailObject.getString("DetailType")) && paramValue) {
                          HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                          hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum()+"-T1");
                          hotelRefundOrderModel.setOrderStatus(HotelOrderModel.OrderStatus.I);
                          hotelRefundOrderModel.setOrderType(OrderType.T);
                          orderModels.add(hotelRefundOrderModel);
                      }
                      
                      //不拆分逻辑
                      else {
                          // With the flag off, a model is added only for a matched non-refund
                          // traveler. With it on, every traveler's share is added.
                          if(!paramValue) {
                              if(breakFlag&&!orginBreak) {
                                  orderModels.add(hotelTravelersOrderModel);
                              }
                          }
                          else {//拆分逻辑  和单据一一对应
                              orderModels.add(hotelTravelersOrderModel);
                          }
                      }
                    
                    if(breakFlag) {
                        break;
                    }
                }
                
            }
        }
        // Details that end up with the same order number are combined into one model with summed
        // amounts, for example two details of a single-traveler order.
        orderModels =handleRepeatHotelTicketNo(orderModels);
        return orderModels;
    }

    /**
     * @description 处理类型
     * @param productType
     * @return
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        // "Y" maps to ProductType A. Every other value, null included, maps to B.
        if ("Y".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        } else {
            return AbstractOrderModel.ProductType.B;
        }
    }

    /**
     * @description 机票补充携程结票数据
     */
    private List<PlaneOrderModel> planeOrderUpdateConvert(JSONArray planesettlementArray) {
        // Builds one PlaneOrderModel per OrderSettlementList entry. The order number joins the
        // order id, passenger name and arrival city, and ends with the key of the entry's order
        // type.
        List<PlaneOrderModel> orderModels = new ArrayList<>(planesettlementArray.size());
        for (int i = 0; i < planesettlementArray.size(); i++) {
            JSONObject planeSettlementObjects = planesettlementArray.getJSONObject(i);
            JSONArray planeSettlementDetail = planeSettlementObjects.getJSONArray("OrderSettlementList");
            for (int j = 0; j < planeSettlementDetail.size(); j++) {//分机票和改签或退票
                PlaneOrderModel planeOrderModel = new PlaneOrderModel();
                planeOrderModel.setChecking(Boolean.TRUE);
                JSONObject OrderSettlementList = planeSettlementDetail.getJSONObject(j);
                JSONObject flightOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("OrderSettlementBaseInfo");
                JSONObject flightOrderPassenger = OrderSettlementList.getJSONObject("OrderPassengerInfo");
                JSONObject orderFlightInfo = OrderSettlementList.getJSONObject("OrderFlightInfo");
                String orderID = flightOrderSettlementBaseInfo.getString("OrderID");
                String toCityName = orderFlightInfo.getString("ACityName");
                String passengerName = flightOrderPassenger.getString("PassengerName");
                String orderDetailType = flightOrderSettlementBaseInfo.getString("OrderDetailType");
                // The "-O" suffix is a starting value that handelOrderNum replaces with the key of
                // the final order type. Entries that differ only by type therefore get distinct
                // numbers.
                String orderNum = CorpSync.splicOrderNumNotype(orderID, passengerName, toCityName) + "-O";
                // updateConvert fills fields from the entry first. Ticket and order status are
                // then reset to A, and the switch below overrides the type, and for refunds also
                // both statuses.
                CTripPlaneOrderConvert.updateConvert(planeOrderModel, OrderSettlementList);
                planeOrderModel.setTicketStatus(PlaneOrderModel.TicketStatus.A);
                planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
                // The labels are rebooking (G), refund (T, also setting status E and ticket status
                // C), cancellation (Q), adjustment (Z) and issuance (O). Any other label leaves
                // the type that the model held after updateConvert.
                switch (orderDetailType) {
                    case "改签":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.G);
                        break;
                    case "退票":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                        planeOrderModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
                        planeOrderModel.setTicketStatus(PlaneOrderModel.TicketStatus.C);
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                        break;
                    case "取消":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.Q);
                        break;
                    case "调整":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.Z);
                        break;
                    case "出票":
                        planeOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
                        break;
                    default:
                        break;
                }
                orderNum = handelOrderNum(orderNum, planeOrderModel.getOrderType().getKey());//因机票有改签，订单号需要特殊处理处理
                planeOrderModel.setOrderNum(orderNum);
                logger.info("商旅集成,携程订单,携程机票订单B订单号:" + orderNum);
                planeOrderModel.setStandPrice(orderFlightInfo.getBigDecimal("StandardPrice"));
                planeOrderModel.setDiscount(orderFlightInfo.getBigDecimal("PriceRate"));
                // TicketPrice = Price + PriceDifferential. The single Tax value fills both airport
                // price and tax.
                planeOrderModel.setTicketPrice(flightOrderSettlementBaseInfo.getBigDecimal("Price").add((flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential"))));
                planeOrderModel.setAirportPrice(flightOrderSettlementBaseInfo.getBigDecimal("Tax"));
                planeOrderModel.setTax(flightOrderSettlementBaseInfo.getBigDecimal("Tax"));
                planeOrderModel.setFuelPrice(flightOrderSettlementBaseInfo.getBigDecimal("OilFee"));
                planeOrderModel.setRefundAmount(flightOrderSettlementBaseInfo.getBigDecimal("Refund"));
                planeOrderModel.setAssuranceAmount(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee"));
                planeOrderModel.setEndorsementAmount(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee"));
                // The service fee adds seven fee fields, and each must be present in the entry.
                planeOrderModel.setServiceFee(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee")
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee"))
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee"))
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee"))
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice"))
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"))
                        .add(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee")));
                //总金额=结算金额+邮寄服务费
                BigDecimal amount = flightOrderSettlementBaseInfo.getBigDecimal("Amount").setScale(2, 4);

                // Amount is rounded half-up before PostServiceFee is added unrounded: 800.005
                // becomes 800.01, plus 20 gives 820.01. PostServiceFee also counts in ServiceFee
                // above.
                planeOrderModel.setTotalAmount(amount.add(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")));
                planeOrderModel.setOtherAmount(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));
                planeOrderModel.setServer(Supplier.XIECHENG.name());
                //扩展字段
                handlePlaneOrderExtCovert(planeOrderModel, OrderSettlementList);
                orderModels.add(planeOrderModel);
            }
        }
        // Merging follows conversion so entries with the same passenger, arrival city and type
        // collapse into one model.
        orderModels = handleRepeatTicketNo(orderModels);
        return orderModels;
    }

    /**
     * @description 处理重复票号的单据
     * @param details
     * @return
     */
    private static List<PlaneOrderModel> handleRepeatTicketNo(List<PlaneOrderModel> details) {
        // Groups models by order number in encounter order. The first model for each number is
        // kept; when its number occurs more than once, its listed amounts become the sums over the
        // whole group including itself, and the later duplicates are dropped. For example, totals
        // 500 and 300 give 800. Fields outside the list, such as tax or endorsement amount, keep
        // the first model's values.
        Multimap<String, PlaneOrderModel> mapS = ArrayListMultimap.create();
        List<PlaneOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (PlaneOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum()))
                continue;
            // The group size passes through BigDecimal, but the test is simply a count above one.
            // The cast is valid because ArrayListMultimap returns List views.
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<PlaneOrderModel> list = (List<PlaneOrderModel>) mapS.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));// --total_amt
                detail.setAirportPrice(list.stream().map(e -> e.getAirportPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--机建
                detail.setFuelPrice(list.stream().map(e -> e.getFuelPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--燃油
                detail.setRefundAmount(list.stream().map(e -> e.getRefundAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--退票费
                detail.setAssuranceAmount(list.stream().map(e -> e.getAssuranceAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--保险费
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--服务费
                detail.setOtherAmount(list.stream().map(e -> e.getOtherAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//其它金额
                detail.setTicketPrice(list.stream().map(e -> e.getTicketPrice()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//票面价
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * @description 处理重复订单号的单据
     * @param details
     * @return
     */
    private static List<HotelOrderModel> handleRepeatHotelTicketNo(List<HotelOrderModel> details) {
        // Same grouping rule as handleRepeatTicketNo. The total, service fee, room amount and
        // personal fee are summed, with no null filtering.
        Multimap<String, HotelOrderModel> mapS = ArrayListMultimap.create();
        List<HotelOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (HotelOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum()))
                continue;
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<HotelOrderModel> list = (List<HotelOrderModel>) mapS.get(detail.getOrderNum());
                detail.setTotalAmount(list.stream().map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setServiceFee(list.stream().map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setRoomAmount(list.stream().map(e -> e.getRoomAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
                detail.setPersonalFee(list.stream().map(e -> e.getPersonalFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * @description 将订单号最后一个"-"之后的部分替换为订单类型
     * @param orderNum
     * @param orderType
     * @return
     */
    private static String handelOrderNum(String orderNum, String orderType) {
        // Only the segment after the last hyphen is replaced, so hyphens inside a name or city
        // survive. For example, "X-Y-O" with key K becomes "X-Y-K". A number without a hyphen is
        // returned unchanged.
        if (orderNum.contains("-")) {
            orderNum = orderNum.substring(0, orderNum.lastIndexOf('-') + 1) + orderType;
            return orderNum;
        }
        return orderNum;
    }

    /**
     * @description 火车补充携程结票数据
     */
    private List<TrainOrderModel> trainOrderUpdateConvert(JSONArray trainSettelArray) {
        // Builds one TrainOrderModel per LstTrainSettlementDetail entry. Order, passenger and
        // detail blocks are required, while the ticket block is optional.
        List<TrainOrderModel> orderModels = new ArrayList<>(trainSettelArray.size());
        for (int i = 0; i < trainSettelArray.size(); i++) {
            JSONObject trainSettlementObjects = trainSettelArray.getJSONObject(i);
            JSONArray trainSettlementDetail = trainSettlementObjects.getJSONArray("LstTrainSettlementDetail");
            for (int j = 0; j < trainSettlementDetail.size(); j++) {
                JSONObject OrderSettlementList = trainSettlementDetail.getJSONObject(j);
                JSONObject traintOrderSettlementBaseInfo = OrderSettlementList.getJSONObject("TrainSettlementOrder"); //TrainSettlementOrder
                JSONObject traintSettlementPassengerInfo = OrderSettlementList.getJSONObject("TrainSettlementPassenger"); //乘客明细
                JSONObject traintSettlementTicketInfo = OrderSettlementList.getJSONObject("TrainSettlementTicket"); //车票信息
                JSONObject trainSettlementDetailInfo = OrderSettlementList.getJSONObject("TrainSettlementDetail");  //结算明细信息
                TrainOrderModel trainOrderModel = new TrainOrderModel();
                trainOrderModel.setChecking(Boolean.TRUE);
                String orderID = traintOrderSettlementBaseInfo.getString("OrderId");  //订单id
                String passengerName = traintSettlementPassengerInfo.getString("PassengerName");  //乘客姓名
                String arriveaddress = null;
                // When TrainSettlementTicket is absent, the arrival city stays null and is passed
                // into the order number. Route, times, train name and seat are then left unset.
                if (traintSettlementTicketInfo != null) {
                    arriveaddress = traintSettlementTicketInfo.getString("ArrivalCityName");  //到达城市
                }
                String detailType = trainSettlementDetailInfo.getString("DetailType");  //业务类型
                String subDetailType = trainSettlementDetailInfo.getString("SubDetailType");  //业务子类型
                String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, passengerName, arriveaddress);

                // The number is base + "-" + DetailType + "-" + SubDetailType, so a detail of type
                // D and subtype S becomes base-D-S. Entries with the same base, type and subtype
                // are merged later.
                trainOrderModel.setOrderNum(orderNumNotype + "-" + detailType + "-" + subDetailType);
                trainOrderModel.setBookedname(traintOrderSettlementBaseInfo.getString("UserName"));      //预定人姓名
                trainOrderModel.setSourceBookedId(traintOrderSettlementBaseInfo.getString("PreEmployeeID")); //预定人ID
                trainOrderModel.setPassegername(passengerName);
                trainOrderModel.setPasseger(traintSettlementPassengerInfo.getString("EmployeeID"));  //出行人ID
                trainOrderModel.setOaBillNum(traintOrderSettlementBaseInfo.getString("JouneryID"));  //申请单号

                Date orderDate = TripCommonUtil.strToDate(traintOrderSettlementBaseInfo.getString("TargetDate"), "yyyy-MM-dd HH:mm:ss.SSS"); //订单日期
                trainOrderModel.setOrderDate(orderDate);

                Date happendDate = TripCommonUtil.strToDate(trainSettlementDetailInfo.getString("Createtime"), "yyyy-MM-dd HH:mm:ss.SSS");
                trainOrderModel.setHappendDate(happendDate);
                trainOrderModel.setParentOrderNum(orderID);
                trainOrderModel.setOrderSort(OrderSort.A);  //订单类型 国内

                trainOrderModel.setOrderNatrue(OrderNatrue.A); //行程性质

                // The online/offline product type and the order type are both mapped through
                // CTripPropMapping: the first from SettlementType, the second from DetailType.
                trainOrderModel.setProductType(CTripPropMapping.setProductType(trainSettlementDetailInfo.getString("SettlementType"))); //线上还是线下
                OrderType orderType = CTripPropMapping.setOrderType(trainSettlementDetailInfo.getString("DetailType")); //业务类型
                trainOrderModel.setOrderType(orderType);
                trainOrderModel.setServer(Supplier.XIECHENG.name());

                if (traintSettlementTicketInfo != null) {
                    trainOrderModel.setDepartAddress(traintSettlementTicketInfo.getString("DepartureCityName"));  //出发地名称
                    trainOrderModel.setArriveAddress(arriveaddress);       //到达地名称
                    trainOrderModel.setDepartCity(traintSettlementTicketInfo.getString("DepartureCityName"));//出发城市名称
                    trainOrderModel.setArriveCity(arriveaddress);      //到达城市名称

                    Date departureDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getString("DepartureDate"), "yyyy-MM-dd HH:mm:ss.SSS"); //出发时间
                    trainOrderModel.setDepartTime(departureDate);

                    Date arrivalDate = TripCommonUtil.strToDate(traintSettlementTicketInfo.getString("ArrivalDate"), "yyyy-MM-dd HH:mm:ss.SSS"); //到达时间
                    trainOrderModel.setArriveTime(arrivalDate);

                    trainOrderModel.setVendorName(traintSettlementTicketInfo.getString("TrainName"));//列车名称
                    trainOrderModel.setTrainseat(TTripPropMapping.trainSeatMap().get(traintSettlementTicketInfo.getString("FirstSeatTypeName")));//座位类型
                }

                trainOrderModel.setTotalAmount(trainSettlementDetailInfo.getBigDecimal("RealAmountHasPost"));//总金额
                trainOrderModel.setServiceFee(trainSettlementDetailInfo.getBigDecimal("ServerFee").add(trainSettlementDetailInfo.getBigDecimal("ReBookingServiceFee"))
                        .add(trainSettlementDetailInfo.getBigDecimal("PostServiceFee"))); //服务费

                trainOrderModel.setRefundamount(trainSettlementDetailInfo.getBigDecimal("TrainOtherFee"));//退票费
                trainOrderModel.setDealAmount(trainSettlementDetailInfo.getBigDecimal("InsuranceFee"));//交易金额
                trainOrderModel.setTicketPrice(trainSettlementDetailInfo.getBigDecimal("TrainChangePrice"));//票价
                //订单状态
                String orderStatus = CTripPropMapping.ctripTrainOrderStatusMap().get(trainSettlementDetailInfo.getString("DetailType"));
                trainOrderModel.setOrderStatus(orderStatus);

                // Every train model gets operation type F, whereas hotel models take theirs from
                // IsDomestic.
                trainOrderModel.setOperationType(OperationType.F);//操作类型 补充
                //扩展字段
                handleTrainOrderExtCovert(trainOrderModel, OrderSettlementList);
                orderModels.add(trainOrderModel);

            }
        }
        // After merging, each distinct order-number string appears only once in the returned list.
        orderModels = handleRepeatTrainTicketNo(orderModels);
        return orderModels;
    }

    /**
     * Same grouping rule as handleRepeatTicketNo, but null amounts are skipped when summing. A
     * group whose values are all null gets zero, and ticket price counts null as zero directly.
     */
    private List<TrainOrderModel> handleRepeatTrainTicketNo(List<TrainOrderModel> details) {
        Multimap<String, TrainOrderModel> mapS = ArrayListMultimap.create();
        List<TrainOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (TrainOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum()))
                continue;
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<TrainOrderModel> list = (List<TrainOrderModel>) mapS.get(detail.getOrderNum());

                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--总金额
                detail.setRefundamount(list.stream().filter(e -> e.getRefundamount() != null).map(e -> e.getRefundamount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--退票费
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));// -交易金额
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));// -服务费
                detail.setTicketPrice(list.stream().map(e -> (e.getTicketPrice() == null ? BigDecimal.ZERO : e.getTicketPrice())).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));// -票价
            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

    /**
     * Same null-skipping grouping as for trains, over total, deal amount and service fee. Because
     * car order numbers are the raw OrderID, this folds all ProductType 4 details of one order
     * together.
     */
    private List<VehicleOrderModel> handleRepeatVehicleTicketNo(List<VehicleOrderModel> details) {
        Multimap<String, VehicleOrderModel> mapS = ArrayListMultimap.create();
        List<VehicleOrderModel> newDetails = new ArrayList<>(details.size());
        List<String> orderNums = new ArrayList<>(details.size());
        details.forEach(e -> mapS.put(e.getOrderNum(), e));
        for (VehicleOrderModel detail : details) {
            if (orderNums.contains(detail.getOrderNum()))
                continue;
            BigDecimal size = new BigDecimal(mapS.get(detail.getOrderNum()).size());
            if (size.longValue() > 1) {
                List<VehicleOrderModel> list = (List<VehicleOrderModel>) mapS.get(detail.getOrderNum());

                detail.setTotalAmount(list.stream().filter(e -> e.getTotalAmount() != null).map(e -> e.getTotalAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--总金额
                detail.setDealAmount(list.stream().filter(e -> e.getDealAmount() != null).map(e -> e.getDealAmount()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));//--交易金额
                detail.setServiceFee(list.stream().filter(e -> e.getServiceFee() != null).map(e -> e.getServiceFee()).reduce((a, b) -> a.add(b)).orElse(BigDecimal.ZERO));// -服务费

            }
            newDetails.add(detail);
            orderNums.add(detail.getOrderNum());
        }
        return newDetails;
    }

}
