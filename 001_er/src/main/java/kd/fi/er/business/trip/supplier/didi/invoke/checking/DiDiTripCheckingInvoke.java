/*
 * Fetches DiDi ride settlement bills and turns each into a CheckingBillModel made of a header and
 * vehicle detail rows. process either parses bills supplied as a "jsondata" string in params, or
 * asks the remote API for bill ids and then fetches each bill's summary, bill detail and
 * transaction detail; either way every bill becomes a DiDiCheckingBillInfo. convert then maps each
 * summary to a header and merges both detail arrays into VehicleCheckingBillDetailModel rows
 * through the shared detailConvert. Remote reads page through
 * DiDiServiceUtil.getExternalDataByRecure, which appends into a caller-owned JSONArray and records
 * calls in tripSyncLogParamList. Orders paid before the bill period starts get the period's yyyyMM
 * appended to their order number.
 */
package kd.fi.er.business.trip.supplier.didi.invoke.checking;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillHeaderModel;
import kd.fi.er.business.trip.model.CheckingBillModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.service.function.AbstractCheckingInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiTripPropMapping;
import kd.fi.er.business.trip.supplier.didi.systemexternal.IOffsetCaculateAble;
import kd.fi.er.business.trip.supplier.didi.systemexternal.TripJSONAnalysisConstruct;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * 滴滴用车结算单集成类
 *
 */
public class DiDiTripCheckingInvoke extends
		AbstractCheckingInvoke<JSONObject> {
	private static final Log logger = LogFactory.getLog(DiDiTripCheckingInvoke.class);
	/**
	 * Each value is sent in turn as the "type" parameter of a separate paged bill detail query,
	 * and the results of all queries go into one array.
	 */
	private static final int[] BILLDETAIL_TYPE = {1,2,3};
	@Override
	protected String supplier() {
		// The same name is written as server on the header and on every detail row, and is passed
		// into each TripSyncLogParam.
		return Supplier.DIDI.name();
	}

	@Override
	protected Object process(Map params) {
		logger.info("商旅集成,滴滴结算单,获取滴滴结算单数据开始-------------");
		//如果参数包含对账JSON则赋值，否则从供应商自动获取
		if(params != null && params.get("jsondata") != null){
			// The value must be a String, otherwise this cast throws.
			JSONObject paramJson = JSONObject.parseObject((String)params.get("jsondata"));
			if(paramJson.isEmpty()){
				logger.info("商旅集成,滴滴结算单,集成工具调试参数解析为空！");
				return null;
			}
			JSONArray bills = paramJson.getJSONArray("bills");
			List<DiDiCheckingBillInfo> billInfoList = new ArrayList<>(bills.size());
			for(int i=0;i<bills.size();i++){
				JSONObject bill = bills.getJSONObject(i);
				JSONObject summary = bill.getJSONObject("summary");
				JSONArray detail = bill.getJSONArray("detail");
				JSONArray transactionDetail = bill.getJSONArray("transactionDetail");
				// summary, detail and transactionDetail are stored as found, so a missing array
				// stays null; checkingBillDetailConvert counts a null array as empty.
				DiDiCheckingBillInfo billInfo = new DiDiCheckingBillInfo(summary,detail,transactionDetail);
				billInfoList.add(billInfo);
			}
			return billInfoList;
		}
		// Remote path: bill ids are chosen by the perioddate and org entries of params.
		List<DiDiCheckingBillInfo> result  =  getDiDiCheckingBillInfo(params);
		logger.info("商旅集成,滴滴结算单,获取滴滴结算单数据结束-------------");
		return result;
	}

	@Override
	protected Object convert(Object obj) {
		/**
		 * 处理滴滴返回的用车结算单
		 * 1. billSummaryInfo是滴滴返回的账单汇总信息
		 * 2. billDetailInfo、transactionDetailInfo是账单下的明细
		 * 3. 组装用车结算单为集成对账单发给下游
		 */
		List<DiDiCheckingBillInfo> checkingBillInfoList = (List<DiDiCheckingBillInfo>)obj;
		// Null or empty input gives null, not an empty list.
		if(checkingBillInfoList == null || checkingBillInfoList.size() < 1 ){
			return null;
		}
		DiDiCheckingBillInfo checkingBillInfo;
		logger.info("商旅集成,滴滴结算单,convert滴滴结算单数据开始-------------，结算单数据:"+checkingBillInfoList.size());
		List<CheckingBillModel> checkingBillModelList =  new ArrayList<CheckingBillModel>(checkingBillInfoList.size());
		for(int i=0;i<checkingBillInfoList.size();i++){
			CheckingBillModel carCheckingBillModel = new CheckingBillModel();
			checkingBillInfo = checkingBillInfoList.get(i);
			//处理账单结算汇总信息
			JSONObject headInfo =  checkingBillInfo.getBillSummaryInfo();
			// The header is built first because detailConvert and the cross-month check read its
			// bill number and period start date.
			CheckingBillHeaderModel headerModel = checkingBillHeadConvert(headInfo);
			carCheckingBillModel.setCheckingBillHeaderModel(headerModel);
			//处理账单结算订单明细信息
			List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList = checkingBillDetailConvert(headerModel,
					checkingBillInfo.getBillDetailInfo(),
					checkingBillInfo.getTransactionDetailInfo());
			// A bill without any detail rows is dropped completely, header included, so the result
			// can be shorter than the input.
			if(null == carCheckingBillDetailModelList||carCheckingBillDetailModelList.isEmpty()){
				continue;
			}
			carCheckingBillModel.setCheckingBillDetailModels(carCheckingBillDetailModelList);
			checkingBillModelList.add(carCheckingBillModel);
		}
		return checkingBillModelList;
	}



	/**
	 * 转化滴滴结算单汇总信息
	 * @param headJson
	 * @return
	 */
	private CheckingBillHeaderModel checkingBillHeadConvert(JSONObject headJson) {
		// Reads bill_id, bill_period and amount_money from the summary JSON; the summary must not
		// be null.
		CheckingBillHeaderModel headerModel = new CheckingBillHeaderModel();
		//设置供应商
		headerModel.setServer(Supplier.DIDI.name());
		//设置账单编号
		headerModel.setBillNo(headJson.getString("bill_id"));
		//设置账单周期
		String billPeriod = headJson.getString("bill_period");
		// bill_period is expected as "yyyy-mm-dd至yyyy-mm-dd": in that 21-character form, chars 0
		// to 9 give the start and everything from index 11 gives the end, skipping the
		// one-character separator. A string of 11 characters or fewer is used whole as the start,
		// and the end date is converted from null.
		if (StringUtils.isNotEmpty(billPeriod)) {
			String startDateStr = null,endDateStr = null;
			//滴滴格式:yyyy-mm-dd至yyyy-mm-dd
			if(billPeriod.length()>11){
				startDateStr = billPeriod.substring(0, 10);
				endDateStr = billPeriod.substring(11);
			}else{
				startDateStr = billPeriod;
			}
			headerModel.setPeriodStartDate(TripCommonUtil.convertToDate(startDateStr));
			headerModel.setPeriodEndDate(TripCommonUtil.convertToDate(endDateStr));
		}
		//设置账单状态
		headerModel.setBillstatusname("1");
		//设置账单实际结算金额
		headerModel.setSettlementAmount(headJson.getBigDecimal("amount_money"));
		return headerModel;
	}

	private List<AbstractCheckingBillDetailModel> checkingBillDetailConvert(
			CheckingBillHeaderModel headerModel,
			JSONArray billDetailInfo,
			JSONArray transactionDetailInfo) {
		// The two array sizes are added only to size the result list; the order is all bill detail
		// rows first, then all transaction rows.
		int detailSize = 0;
		if(billDetailInfo != null){
			detailSize = detailSize + billDetailInfo.size();
		}
		if(transactionDetailInfo != null){
			detailSize = detailSize + transactionDetailInfo.size();
		}
		if(detailSize == 0){
			// Returned when both arrays are null or empty; the empty list makes convert skip this
			// bill.
			return new ArrayList<>(1);
		}
		List<AbstractCheckingBillDetailModel> carCheckingBillDetailModelList = new ArrayList<>(detailSize);
		List<AbstractCheckingBillDetailModel> billDetailModelList = billDetailConvert(headerModel, billDetailInfo);
		List<AbstractCheckingBillDetailModel> transactionlDetailModelList = transactionlDetailConvert(headerModel,transactionDetailInfo);
		if (billDetailModelList != null) {
			carCheckingBillDetailModelList.addAll(billDetailModelList);
		}
		if (transactionlDetailModelList != null) {
			carCheckingBillDetailModelList.addAll(transactionlDetailModelList);
		}
		return carCheckingBillDetailModelList;
	}

	private List<AbstractCheckingBillDetailModel> billDetailConvert(
			CheckingBillHeaderModel headerModel,
			JSONArray billDetailInfoList) {
		// Null input gives null, which checkingBillDetailConvert skips instead of adding.
		if(billDetailInfoList == null){
			return null;
		}
		List<AbstractCheckingBillDetailModel> billDetailModelList = new ArrayList<>(billDetailInfoList.size());
		JSONObject detailInfo;
		for(int i=0;i<billDetailInfoList.size();i++){
			detailInfo = billDetailInfoList.getJSONObject(i);
			// A null element of the array is skipped, so the output can hold fewer rows than the
			// input.
			if (detailInfo == null) {
				//如果订单为空则不需要集成
				continue;
			}
			VehicleCheckingBillDetailModel checkingBillDetailModel = detailConvert(headerModel, detailInfo);
			String orderNum = detailInfo.getString("order_id");
			Date payDate = TripCommonUtil.convertToDate(detailInfo.getString("pay_time"));
			// parentordernum always keeps the raw order_id, while orderNum may get a month suffix
			// below, so rows split across months still link to one parent order.
			checkingBillDetailModel.setParentordernum(orderNum);
			Date periodStartDate = headerModel.getPeriodStartDate();
			//跨月订单按月更改订单号，服务费置为0，退款金额作为抵扣
			if (payDate != null && periodStartDate != null && payDate.before(periodStartDate)) {
				DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
				orderNum = orderNum + "-" + dateFormat.format(periodStartDate);
				checkingBillDetailModel.setServiceFee(BigDecimal.ZERO);
				BigDecimal payAmount = BigDecimal.ZERO.subtract(detailInfo.getBigDecimal("company_real_refund"));
				checkingBillDetailModel.setTotalAmount(payAmount);
				checkingBillDetailModel.setDealAmount(payAmount);
			}
			checkingBillDetailModel.setOrderNum(orderNum);
			billDetailModelList.add(checkingBillDetailModel);
		}
		return billDetailModelList;
	}

	private List<AbstractCheckingBillDetailModel> transactionlDetailConvert(
			CheckingBillHeaderModel headerModel,
			JSONArray transactionDetailInfo) {
		// Null input gives null, which the caller skips.
		if(transactionDetailInfo == null){
			return null;
		}
		List<AbstractCheckingBillDetailModel> billDetailModelList = new ArrayList<>(transactionDetailInfo.size());
		JSONObject detailInfo;
		for(int i=0;i<transactionDetailInfo.size();i++){
			detailInfo = transactionDetailInfo.getJSONObject(i);
			// detailConvert runs before the null check and returns null for a null element; the
			// guard below then skips that element.
			VehicleCheckingBillDetailModel checkingBillDetailModel = detailConvert(headerModel, detailInfo);
			if (detailInfo != null) {
				StringBuilder orderNum = new StringBuilder();
				String orderId = detailInfo.getString("order_id");
				// A transaction with an empty order_id or order_id "0" takes transaction_id both
				// as order number and as parent order number, and never gets a month suffix.
				if(StringUtils.isEmpty(orderId) || orderId.equals("0")){
					orderId = detailInfo.getString("transaction_id");
					orderNum = orderNum.append(orderId);
				}else{
					orderNum.append(orderId);
					Date periodStartDate = headerModel.getPeriodStartDate();
					Date payDate = TripCommonUtil.convertToDate(detailInfo.getString("pay_time"));
					// Same cross-month suffix as the bill detail rows, but here the amounts are
					// left unchanged.
					if (payDate != null && periodStartDate != null && payDate.before(periodStartDate)) {
						DateFormat dateFormat = new SimpleDateFormat("yyyyMM");
						orderNum = orderNum.append("-").append(dateFormat.format(periodStartDate));
					}
				}
				// Replaces the company pay amount set by detailConvert with in_money minus
				// out_money; for example 30 in and 5 out gives 25. Both fields must be present,
				// because subtract is called on the first value with the second as its argument.
				BigDecimal payAmount = detailInfo.getBigDecimal("in_money").subtract(detailInfo.getBigDecimal("out_money"));
				checkingBillDetailModel.setTotalAmount(payAmount);
				checkingBillDetailModel.setDealAmount(payAmount);
				checkingBillDetailModel.setParentordernum(orderId);
				checkingBillDetailModel.setOrderNum(orderNum.toString());
				billDetailModelList.add(checkingBillDetailModel);
			}
		}
		return billDetailModelList;
	}

	private VehicleCheckingBillDetailModel detailConvert(
			CheckingBillHeaderModel headerModel,
			JSONObject detailInfo) {
		// Null in gives null out; the callers either filter nulls first or check the element
		// before using the result.
		if(detailInfo == null){
			return null;
		}
		// Rows are batched by the bill number, and their bill period is the period start date, so
		// every row of one bill shares both values.
		String billId = headerModel.getBillNo();
		// 打车单
		VehicleCheckingBillDetailModel detail = new VehicleCheckingBillDetailModel();
		detail.setBillPeriod(headerModel.getPeriodStartDate());
		// pay_type is mapped only when present; when it is absent or unmapped, productType below
		// becomes "" and no order nature is set.
		String pay_type = detailInfo.getString("pay_type");
		if (StringUtils.isNotEmpty(pay_type)) {
			detail.setProductType(DiDiTripPropMapping.getPayTypeByStr(pay_type));
		}
		String productType = detail.getProductType() == null? "":detail.getProductType().getKey();
		// A product type key of "1" gives OrderNatrue A, any other non-empty key gives B, and an
		// empty key leaves the nature unset.
		if (org.apache.commons.lang.StringUtils.equals(productType, "1")) {
			detail.setOrderNatrue(kd.fi.er.business.trip.model.AbstractOrderModel.OrderNatrue.A);
		} else if (StringUtils.isNotEmpty(productType)){
			detail.setOrderNatrue(kd.fi.er.business.trip.model.AbstractOrderModel.OrderNatrue.B);
		}
		detail.setBatchno(billId);

		detail.setOaBillNum(detailInfo.getString("out_approval_id"));
		// 下单时间
		detail.setOrderDate(TripCommonUtil.convertToDate(detailInfo.getString("create_time")));
		// 支付时间
		detail.setHappendDate(TripCommonUtil.convertToDate(detailInfo.getString("pay_time")));
		// 出行人工号
		detail.setSourceBookedId(detailInfo.getString("employee_number"));
		detail.setBookedname(detailInfo.getString("member_name"));
		// 出行人编号
		DynamicObject passegarUser = CommonServiceHelper.getObjByProp("bos_user", "phone",
				detailInfo.getString("passenger_phone")); // 使用电话号码查询人员编号
		if (passegarUser != null) {
			detail.setPasseger(String.valueOf(passegarUser.getString("number")));
		}

		// 乘车人姓名
		detail.setPassegerName(detailInfo.getString("passenger_name"));

		// 订单状态
		String statusPram = detailInfo.getString("status");
		// The order status is set only when status is present; the raw value is also reused below
		// to pick the order type.
		if (StringUtils.isNotEmpty(statusPram)) {
			detail.setOrderstatus(DiDiTripPropMapping.setCheckingOrderStatus(statusPram).getKey());
		}
		//公司实付金额
		BigDecimal payAmount = detailInfo.getBigDecimal("company_real_pay").subtract(detailInfo.getBigDecimal("company_real_refund"));
		detail.setTotalAmount(payAmount);
		detail.setDealAmount(payAmount);
		//服务费
		detail.setServiceFee(detailInfo.getBigDecimal("discount_after_price"));
		detail.setPersonalFee(detailInfo.getBigDecimal("personal_real_pay"));
		// 城市
		detail.setCityName(detailInfo.getString("city"));
		// 乘车人上车位置
		detail.setDepartAddress(detailInfo.getString("actual_start_name"));
		// 乘车人下车位置
		detail.setArriveAddress(detailInfo.getString("actual_end_name"));

		// 用车时间
		detail.setUseTime(detailInfo.getDate("begin_charge_time"));
		
		// 订单里程数
		detail.setDistance(detailInfo.getString("normal_distance"));
		   
		// 用车规则名称
		detail.setTravelWays(detailInfo.getString("rule_name"));
		detailInfo.getString("budget_id");
		detail.setServer(Supplier.DIDI.name());
		// The order type defaults to O and switches to T only when the raw status is "3" or "7".
		AbstractOrderModel.OrderType orderType = AbstractOrderModel.OrderType.O;
		if("3".equals(statusPram) || "7".equals(statusPram)){
			orderType = AbstractOrderModel.OrderType.T;
		}
		detail.setOrderType(orderType);
		detail.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
		// The vendor name is a localized resource string, not a value from the DiDi row.
		detail.setVendorname(ResManager.loadKDString("滴滴", "DiDiTripCheckingInvoke_1", "fi-er-business", new Object[0]));
		detail.setOperationType(AbstractOrderModel.OperationType.C);
		// Called last, so the raw row is seen after every field above has been filled in.
		handleCarCheckingExtCovert(detail, detailInfo);
		return detail;
	}



	private List<DiDiCheckingBillInfo> getDiDiCheckingBillInfo(Map params){
		// One summary request, one paged bill detail request per type, and one paged transaction
		// request are made for each id, and the results keep the order of the ids.
		List<String> billIdList  = getStructrueBillId(params);
		List<DiDiCheckingBillInfo> resultList = new ArrayList<DiDiCheckingBillInfo>(billIdList.size());
		JSONObject billSummmaryInfo;
		JSONArray billDetailInfo;
		JSONArray transationDetailInfo;
		String billId;
		for(int i=0;i<billIdList.size();i++){
			billId = billIdList.get(i);
			billSummmaryInfo = getBillSummaryInfoByBillId(billId);
			billDetailInfo = getBillDetailInfoByBillId(billId);
			transationDetailInfo = getTransactionDetailInfoByBillId(billId);
			resultList.add(new DiDiCheckingBillInfo(billSummmaryInfo,billDetailInfo,transationDetailInfo));
		}

		return resultList;
	}
	/**
	 * 获取账单汇总信息
	 * @param billId
	 * @return
	 */
	private JSONObject getBillSummaryInfoByBillId(String billId){
		// A fresh log parameter carries the current request trace id, the supplier and the
		// function.
		TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
		JSONObject result  = null;
		// An empty bill id gives a null summary without a remote call; header conversion then gets
		// null.
		if(StringUtils.isEmpty(billId)){
			return result;
		}
		Map<String,Object> bizParam = new HashMap<String,Object>(16);
		bizParam.put("bill_id", billId);
		String url = ExternalConstants.DIDIURLMAP.get("billSummaryGetKey");
		JSONArray resultArr = new JSONArray();
		// Results are appended to resultArr, and only its first element is used as the summary.
		DiDiServiceUtil.getExternalDataByRecure(url, bizParam,resultArr,
				new TripJSONAnalysisConstruct("data"
						,null
						,null
						,0
						,1,null),tripSyncLogParam,tripSyncLogParamList);
		if(resultArr.size() > 0){
			result = resultArr.getJSONObject(0);
		}else{
			// With no data an empty JSONObject is used, so the header is still built, with every
			// field unset.
			result = new JSONObject();
		}
		logger.info("当前billId{},返回Summary{}",billId,result);
		return result;
	}
	/**
	 * 获取交易明细
	 * @param billId
	 * @return
	 */
	private JSONArray getTransactionDetailInfoByBillId(String billId){
		// An empty bill id gives an empty array without a remote call.
		JSONArray resultArr = new JSONArray();
		if(StringUtils.isEmpty(billId)){
			return resultArr;
		}
		Map<String,Object> bizParam = new HashMap<String,Object>(16);
		bizParam.put("bill_id", billId);
		String url = ExternalConstants.DIDIURLMAP.get("transactionDetailKey");
		// The next page position is taken from the last_id field of the latest response data, not
		// worked out from the initial offset or page size.
		IOffsetCaculateAble offsetCaculate = new IOffsetCaculateAble() {
			@Override
			public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
				return  data.getLong("last_id");
			}
		};
		// This call passes the shared tripSyncLogParam field itself, while bill detail passes a
		// clone for each request.
		DiDiServiceUtil.getExternalDataByRecure(url, bizParam,resultArr,
				new TripJSONAnalysisConstruct("data"
						,"transaction_list"
						,"last_id"
						,0
						,100,offsetCaculate),tripSyncLogParam,tripSyncLogParamList);
		return resultArr;
	}
	/**
	 * 获取账单详细信息
	 * @param billId
	 * @return
	 */
	private JSONArray getBillDetailInfoByBillId(String billId){
		// This local log parameter is cloned for each type request below.
		TripSyncLogParam tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
		JSONArray resultArr  = new JSONArray();
		if(StringUtils.isEmpty(billId)){
			return resultArr;
		}
		Map<String,Object> bizParam = new HashMap<String,Object>(16);
		bizParam.put("bill_id", billId);
		String url = ExternalConstants.DIDIURLMAP.get("billDetailGetKey");
		// As for transactions, paging follows the last_id returned in each response.
		IOffsetCaculateAble offsetCaculate = new IOffsetCaculateAble() {
			@Override
			public Object caculateOffset(Object initOffset, int maxLength, JSONObject data) {
				return  data.getLong("last_id");
			}
		};
		for(int type : BILLDETAIL_TYPE){
			// Nothing in this method puts "sign" into the shared bizParam, so it is removed to
			// stop a value left by the previous request from going into the next one. The "type"
			// entry is overwritten on each pass.
			bizParam.remove("sign");
			bizParam.put("type",type);
			DiDiServiceUtil.getExternalDataByRecure(url, bizParam,resultArr,
					new TripJSONAnalysisConstruct("data"
							,"orders"
							,"last_id"
							,0
							,100,offsetCaculate),tripSyncLogParam.clone(),tripSyncLogParamList);
		}
		logger.info("当前billId{},返回BillDetailInfo{}",billId,resultArr);
		return resultArr;
	}


	/**
	 * Lists bills with bill_status 1, paged by "offset" with the default offset calculation, and
	 * keeps every non-empty bill_id in the order returned.
	 */
	private List<String> getToBeConfirmedBillId(){
		List<String> toBeConfirmedIdList = new ArrayList<String>();
		Map<String,Object> bizParam = new HashMap<String,Object>(16);
		bizParam.put("bill_status", 1);
		JSONArray resultArr = new JSONArray();
		TripJSONAnalysisConstruct construct = new TripJSONAnalysisConstruct("data"
				,"records"
				,"offset"
				,0
				,100,new TripJSONAnalysisConstruct.DefaultOffsetCaculation());
		String url = ExternalConstants.DIDIURLMAP.get("billListGetKey");
		DiDiServiceUtil.getExternalDataByRecure(url,bizParam,resultArr,construct,tripSyncLogParam.clone(),tripSyncLogParamList);
		int  i = 0;
		JSONObject didiBillInfo;
		String billId;
		for(;i<resultArr.size();i++){
			didiBillInfo = (JSONObject)resultArr.get(i);
			billId = didiBillInfo.getString("bill_id");
			if(StringUtils.isNotEmpty(billId)){
				toBeConfirmedIdList.add(billId);
			}
		}
		return toBeConfirmedIdList;
	}

	/**
	 * Lists bill structures, optionally limited to one payment month, then filters them by the org
	 * entry of params.
	 */
	private List<String> getStructrueBillId( Map<String, Object> params){
		List<String> toBeConfirmedIdList = new ArrayList<String>();
		Map<String,Object> bizParam = new HashMap<String,Object>(16);
		if(null != params && null != params.get("perioddate")){
			Calendar cal = Calendar.getInstance();
			cal.setTime((Date)params.get("perioddate"));
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			// payment_period runs from the first to the last day of perioddate's month, as
			// "yyyy-MM-dd~yyyy-MM-dd"; for February of a non-leap year this gives day 01 to day
			// 28. Without perioddate no period filter is sent.
			cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
			String startDate = format.format(cal.getTime());
			cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
			String endDate = format.format(cal.getTime());
			bizParam.put("payment_period", startDate +"~"+endDate);
		}
		JSONArray resultArr = new JSONArray();
		TripJSONAnalysisConstruct construct = new TripJSONAnalysisConstruct("data"
				,"list"
				,"offset"
				,0
				,100,new TripJSONAnalysisConstruct.DefaultOffsetCaculation());
		String url = ExternalConstants.DIDIURLMAP.get("getBillStructure");
		DiDiServiceUtil.getExternalDataByRecure(url,bizParam,resultArr,construct,tripSyncLogParam.clone(),tripSyncLogParamList);
		int  i = 0;
		LinkedHashMap didiBillMap;
		Object billId;
		for(;i<resultArr.size();i++){
			// Each result element must be a LinkedHashMap, otherwise this cast throws.
			didiBillMap = (LinkedHashMap)resultArr.get(i);
			billId = didiBillMap.get("bill_id");
			Object out_budget_id = didiBillMap.get("out_budget_id");
			// A bill is kept when there are no params, no org, or no out_budget_id on the bill, or
			// when the two values match as strings, so an org value of 1001 matches an
			// out_budget_id of "1001".
			if(null == params 
					|| null == params.get("org") 
					|| out_budget_id == null
					|| params.get("org").toString().equals(out_budget_id.toString())){//只保留根据条件选择的公司
				// Bills with a null or empty bill_id are skipped even when they pass the org
				// filter.
				if(billId != null){
					if(StringUtils.isNotEmpty(billId.toString())){
						toBeConfirmedIdList.add(billId.toString());
					}
				}
			}
		}
		return toBeConfirmedIdList;
	}

	/**
	 * 对账单内容
	 * 1. billSummaryInfo是滴滴返回的账单汇总信息
	 * 2. billDetailInfo是账单下的账单明细
	 * 3. transactionDetailInfo是账单下的交易明细
	 */
	private static class DiDiCheckingBillInfo{
		//账单汇总信息
		private JSONObject billSummaryInfo;
		//账单明细
		private JSONArray billDetailInfo;
		//交易明细
		private JSONArray transactionDetailInfo;

		/**
		 * Stores the three references as given, with no copying or null checks; on the jsondata
		 * path any of them can be null.
		 */
		public DiDiCheckingBillInfo(JSONObject billSummaryInfo,JSONArray billDetailInfo, JSONArray transactionDetailInfo) {
			super();
			this.billDetailInfo = billDetailInfo;
			this.billSummaryInfo = billSummaryInfo;
			this.transactionDetailInfo = transactionDetailInfo;
		}
		public JSONObject getBillSummaryInfo() {
			return billSummaryInfo;
		}
		public void setBillSummaryInfo(JSONObject billSummaryInfo) {
			this.billSummaryInfo = billSummaryInfo;
		}
		public JSONArray getBillDetailInfo() {
			return billDetailInfo;
		}
		public void setBillDetailInfo(JSONArray billDetailInfo) {
			this.billDetailInfo = billDetailInfo;
		}

		public JSONArray getTransactionDetailInfo() {
			return transactionDetailInfo;
		}
		public void setTransactionDetailInfo(JSONArray transactionDetailInfo) {
			this.transactionDetailInfo = transactionDetailInfo;
		}



	}
}
