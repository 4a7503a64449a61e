/*
 * Pulls the supplier's order records for a modification-time window, converts each record into a
 * typed order model, and after the base class saves them, pushes refund or status changes from
 * child orders up to their parent orders. process either takes pushed JSON from params["jsondata"]
 * or pages through the order query API, gathering every page into one JSONArray. convert then
 * picks a converter for each record by productType. The window start comes from the stored
 * er_biz_info timestamp on scheduled runs, or from explicit beginDate/endDate. The instance fields
 * set in process are read later by buildPostParams and by execute, which writes the window end
 * back only when every page succeeded.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.service.function.AbstractOrderInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据同步
 *
 */
public class TTripOrderInvoke extends AbstractOrderInvoke<JSONObject> {

	private static Log logger = LogFactory.getLog(TTripOrderInvoke.class);

	/**
	 * Window start. Loaded from er_biz_info on scheduled runs, or parsed from beginDate when dates
	 * are passed in.
	 */
	private Date lastSyncOrderBillTamp;
	/**
	 * Window end. On scheduled runs buildPostParams resets it to now for every page, so the value
	 * saved afterwards is the time of the last page request.
	 */
	private Date currSyncOrderBillTamp;
	/**
	 * Set to false for pushed data and to true before paging. Any failed page sets it back to
	 * false, and that blocks the timestamp update in execute.
	 */
	private AtomicReference<Boolean> syncSuccessFlag;
	private final static String LASTSYNCORDERBILLTAMP_PROP = "lastsyncorderbilltamp";
	/**
	 * Access-token cache key; it is removed from the app cache at the start of each query run.
	 */
	private final static String TTRIPSYNCORDERBILLSIGN = "TTripSyncOrder";

	public TTripOrderInvoke() {
	}

	public TTripOrderInvoke(Map<String, ? extends Object> params) {
		super(params);
	}

	// 基础信息（同步时间）保存
	private DynamicObject bizInfoObject = null;

	/**
	 * Decides both where the window comes from and whether execute stores the new timestamp.
	 */
	private Boolean isScheduledTask = true;// 默认为定时任务触发

	@Override
	protected String supplier() {
		return Supplier.CHAILVYIHAO.name();
	}

	/**
	 * Pushed data returns its "data" array unqueried. The flag is set false because
	 * isScheduledTask keeps its default true on this path, and the flag keeps execute from
	 * overwriting the stored timestamp.
	 */
	@Override
	protected Object process(Map params) throws TripException {

		// 回调数据
		if (params != null && params.get("jsondata") != null) {
			this.syncSuccessFlag = new AtomicReference<Boolean>(false);
			return JSONObject.parseObject((String) params.get("jsondata")).getJSONArray("data");
		}

		logger.info("商旅集成,差旅壹号订单,query差旅壹号订单数据开始-------------");
		// 指定了起止时间时按指定区间查询，否则按定时任务处理
		if (params != null && params.size() > 0 && params.get("beginDate") != null && params.get("endDate") != null) {
			// Both values are parsed with the Date.toString() pattern in US locale, so they must
			// arrive in that text form.
			Date beginNewDate = TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			Date endNewDate = TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
			this.lastSyncOrderBillTamp = beginNewDate;
			this.currSyncOrderBillTamp = endNewDate;
			this.isScheduledTask = false;
		} else {
			this.isScheduledTask = true;
		}
		// 数据集合
		final JSONArray dataArray = new JSONArray();
		this.queryOrderData(dataArray);

		logger.info("商旅集成,差旅壹号订单,query差旅壹号订单数据结束-------------");

		return dataArray;
	}

	private void queryOrderData(JSONArray dataArray) {

		if (this.isScheduledTask) {
			// 查询上次同步订单时间戳
			this.getTTripLastSyncOrderBillTamp();
		}

		// Reset to true before paging so that only a failure during this run can block the
		// timestamp save.
		this.syncSuccessFlag = new AtomicReference<Boolean>(true);
		// 设置起始索引和分页大小
		int index = 1;
		int pageSize = TripSyncConfigUtil.getIntValue("ttrip_sync_orderbill_size", 500);

		ErCommonUtils.removeKeyFromAppCache(TTRIPSYNCORDERBILLSIGN);
		// 执行分页查询并处理数据
		this.startQueryOrderData(index, pageSize, dataArray);
	}

	/**
	 * Reads the stored timestamp from the er_biz_info record whose number equals the supplier
	 * name. A value earlier than the fixed cutoff is replaced with one month before now, so a
	 * first run fetches only recent orders.
	 */
	private void getTTripLastSyncOrderBillTamp() {
		this.bizInfoObject = BusinessDataServiceHelper.loadSingle("er_biz_info", LASTSYNCORDERBILLTAMP_PROP, new QFilter[] { new QFilter("number", "=", this.supplier()) });

		this.lastSyncOrderBillTamp = this.bizInfoObject.getDate(LASTSYNCORDERBILLTAMP_PROP);
		if (this.lastSyncOrderBillTamp.before(ErCommonUtils.getDateFromLocalDate(LocalDate.of(2000, 1, 1)))) {
			this.lastSyncOrderBillTamp = TripCommonUtil.delayByMonth(new Date(), -1);
		}
	}

	/**
	 * Requests one page and recurses while pages come back full. With pageSize 500 and pages of
	 * 500, 500 and 120 records, that makes three requests and 1120 collected records. A failed
	 * response clears everything collected so far, so later steps see either all pages or none.
	 */
	private void startQueryOrderData(int index, int pageSize, JSONArray dataArray) {

		// 1.拼装请求路径
		String url = TripCommonUtil.getTravelNoOneApiUrl("queryorderbillurlkey");

		// 2.发请求、存日志
		String reqData = this.buildPostParams(index, pageSize);
		// Each request gets its own cloned log entry, and the entry is added on both success and
		// failure.
		TripSyncLogParam currentLog = tripSyncLogParam.clone();
		currentLog.setRequesturl(url);
		currentLog.setRequestdata(reqData);
		String result = HttpServiceHelper.PostData(url, reqData);
		currentLog.setResponsedata(result);

		// 3.解析
		JSONObject jsonObject = JSONObject.parseObject(result);
		if (jsonObject != null && jsonObject.getString("errcode").equals("0")) {
			// 成功，累加日志
			tripSyncLogParamList.add(currentLog);

			// 数据处理
			JSONArray currDataArray = jsonObject.getJSONArray("data");
			// A missing data array ends paging without marking the run as failed.
			if (currDataArray == null) {
				return;
			}
			// 当前页已满时，递归查询下一页
			dataArray.addAll(currDataArray);
			// When the total is an exact multiple of pageSize, one further request is made and it
			// returns a short or empty page.
			if (pageSize == currDataArray.size()) {
				index++;
				startQueryOrderData(index, pageSize, dataArray);
			}
		} else {
			currentLog.setStatus("B");
			this.syncSuccessFlag.set(false);
			dataArray.clear();
			// 失败
			logger.info("商旅集成,差旅壹号订单,获取差旅壹号订单数据失败, 报错信息errmsg: %s" + result);
			tripSyncLogParamList.add(currentLog);
		}
	}

	/**
	 * Both window bounds are sent as modification-time filters along with the page position and
	 * the cached access token.
	 */
	protected String buildPostParams(int index, int pageSize) {
		if (this.isScheduledTask) {
			this.currSyncOrderBillTamp = new Date();
		}
		JSONObject dataObject = new JSONObject();
		dataObject.put("pageIndex", index);
		dataObject.put("pageSize", pageSize);
		dataObject.put("modifyStartingTime", TripCommonUtil.DateToStr(this.lastSyncOrderBillTamp));
		dataObject.put("modifyEndTime", TripCommonUtil.DateToStr(this.currSyncOrderBillTamp));

		// 请求数据
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("access_token", TravelNoOneSync.getCacheToken(TTRIPSYNCORDERBILLSIGN));
		jsonObject.put("data", dataObject);
		logger.info("商旅集成,差旅壹号订单,获取差旅壹号订单数据，上送数据postdata: " + jsonObject.toJSONString());
		return jsonObject.toJSONString();
	}

	/**
	 * An empty or null input gives an empty list. Records whose productType matches no case are
	 * dropped without a log entry.
	 */
	@Override
	protected Object convert(Object object) {
		JSONArray billArray = (JSONArray) object;
		if (billArray == null || billArray.size() < 1) {
			return new ArrayList<AbstractOrderModel>();
		}
		logger.info("商旅集成,差旅壹号订单,convert差旅壹号订单数据开始-------------，订单数据：" + billArray.size());
		List<AbstractOrderModel> orderModels = new ArrayList<>();
		for (int i = 0; i < billArray.size(); i++) {
			JSONObject orderJson = billArray.getJSONObject(i);
			String productType = orderJson.getString("productType");

			// 按产品类型分别转换为机票、酒店、用车、火车、餐饮订单
			switch (productType) {
				case "1":
				case "2": {
					PlaneOrderModel planeOrderModel = TTripOrderPlaneConvert.convert(orderJson);
					this.handlePlaneOrderExtCovert(planeOrderModel, orderJson);
					orderModels.add(planeOrderModel);
					break;
				}

				case "3":
				case "4": {
					HotelOrderModel hotelOrderModel = TTripOrderHotelConvert.convert(orderJson);
					this.handleHotelOrderExtCovert(hotelOrderModel, orderJson);
					orderModels.add(hotelOrderModel);
					break;
				}

				case "6": {
					VehicleOrderModel vehicleOrderModel = TTripOrderCarConvert.convert(orderJson);
					this.handleCarOrderExtCovert(vehicleOrderModel, orderJson);
					orderModels.add(vehicleOrderModel);
					break;
				}
				case "5": {
					TrainOrderModel trainOrderModel = TTripOrderTrainConvert.convert(orderJson);
					this.handleTrainOrderExtCovert(trainOrderModel, orderJson);
					orderModels.add(trainOrderModel);
					break;
				}

				case "11":
				case "15": {
					MealOrderModel mealOrderModel = TTripOrderMealConvert.convert(orderJson);
					this.handleMealOrderExtCovert(mealOrderModel, orderJson);
					orderModels.add(mealOrderModel);
					break;
				}
			}
		}
		logger.info("商旅集成,差旅壹号订单,convert差旅壹号订单数据结束-------------");
		return orderModels;
	}

	/**
	 * The base class runs first, and the timestamp is stored only after it returns normally.
	 */
	@Override
	public void execute() throws TripException {
		logger.info("商旅集成,差旅壹号订单,save差旅壹号订单数据开始-------------");
		super.execute();

		if (this.isScheduledTask) {
			// 更新差旅壹号同步单据时间戳
			this.saveLastSyncOrderbilltTamp();
		}

		logger.info("商旅集成,差旅壹号订单,save差旅壹号订单数据结束-------------");
	}

	/**
	 * The timestamp is written as a "yyyy-MM-dd HH:mm:ss" string into the er_biz_info record
	 * loaded earlier.
	 */
	private void saveLastSyncOrderbilltTamp() {
		// 只有同步成功时才更新
		if (this.syncSuccessFlag.get()) {
			logger.info("商旅集成,差旅壹号订单,更新同步订单时间戳为：" + this.currSyncOrderBillTamp);
			// 设置日期格式
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String currentTime = sdf.format(this.currSyncOrderBillTamp);
			this.bizInfoObject.set(LASTSYNCORDERBILLTAMP_PROP, currentTime);
			SaveServiceHelper.save(new DynamicObject[] { this.bizInfoObject });
		}
	}

	/**
	 * After saving, each plane, hotel or train child bill in the given state updates its parent
	 * bill, which is found through parentordernum.
	 */
	@Override
	protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
		if (!Supplier.CHAILVYIHAO.name().equals(this.supplier())) {
			return;
		}

		DynamicObject[] orderBillData;
		Map<String, DynamicObject> planeBillMap = orderMapping.get("er_planebill");
		Map<String, DynamicObject> hotelBillMap = orderMapping.get("er_hotelbill");
		Map<String, DynamicObject> trainBillMap = orderMapping.get("er_trainbill");

		// 机票：已退票的子单，将其父单的出票状态同步为退票
		if (planeBillMap != null && !planeBillMap.isEmpty()) {
			List<String> planeParentOrderNums = Lists.newArrayListWithCapacity(planeBillMap.size());
			Set<Map.Entry<String, DynamicObject>> entries = planeBillMap.entrySet();
			for (Map.Entry<String, DynamicObject> entry : entries) {
				DynamicObject dynamicObject = entry.getValue();
				if (dynamicObject == null) continue;
				String orderStatus = dynamicObject.getString("orderstatus");
				if (StringUtils.isEmpty(orderStatus) || !"50302".equals(orderStatus))
					continue;
				String ticketStatus = dynamicObject.getString("ticketstatus");
				if (StringUtils.isEmpty(ticketStatus) || !"REFOUND".equals(ticketStatus))
					continue;
				String parentOrderNum = dynamicObject.getString("parentordernum");
				if (StringUtils.isEmpty(parentOrderNum))
					continue;
				planeParentOrderNums.add(parentOrderNum);
			}
			orderBillData = this.update(planeParentOrderNums, "er_planebill");
			if (orderBillData != null) {
				for (DynamicObject orderBillDatum : orderBillData) {
					orderBillDatum.set("ticketstatus", "REFOUND");
				}
				SaveServiceHelper.save(orderBillData);
			}
		}

		// 酒店：状态值为 "10" 的子单，同步父单状态
		if (null != hotelBillMap && !hotelBillMap.isEmpty()) {
			this.setParentOrderStatus(hotelBillMap, "10", "er_hotelbill");
		}

		// 火车同上逻辑，状态值为 "3"
		if (null != trainBillMap && !trainBillMap.isEmpty()) {
			this.setParentOrderStatus(trainBillMap, "3", "er_trainbill");
		}

	}

	/**
	 * Collects the parent numbers of children whose orderstatus equals tmpOrderStatus, ignoring
	 * case, then loads those parents, sets the same status on them and saves them.
	 */
	private void setParentOrderStatus(Map<String, DynamicObject> orderBillMap, String tmpOrderStatus, String entityName) {
		DynamicObject[] orderBillData;
		List<String> trainParentOrderNums;
		trainParentOrderNums = Lists.newArrayListWithCapacity(orderBillMap.size());
		Set<Map.Entry<String, DynamicObject>> entries = orderBillMap.entrySet();
		for (Map.Entry<String, DynamicObject> entry : entries) {
			DynamicObject dynamicObject = entry.getValue();
			String orderStatus = dynamicObject.getString("orderstatus");
			if (StringUtils.isEmpty(orderStatus) || !tmpOrderStatus.equalsIgnoreCase(orderStatus))
				continue;
			String parentOrderNum = dynamicObject.getString("parentordernum");
			if (StringUtils.isEmpty(parentOrderNum))
				continue;
			trainParentOrderNums.add(parentOrderNum);
		}

		orderBillData = this.update(trainParentOrderNums, entityName);
		if (orderBillData != null) {
			for (DynamicObject hotelBillDatum : orderBillData) {
				hotelBillDatum.set("orderstatus", tmpOrderStatus);
			}
			SaveServiceHelper.save(orderBillData);
		}
	}

	/**
	 * Loads the parent bills whose ordernum is in the list, reading only the status fields and id.
	 * An empty list returns null, so callers skip the save.
	 */
	private DynamicObject[] update(List<String> parentOrderNums, String entityName) {
		DynamicObject[] orderBillData;
		if (CollectionUtils.isNotEmpty(parentOrderNums)) {
			orderBillData = BusinessDataServiceHelper.load(entityName, "orderstatus,id,orderstatusname,ticketstatus",
					new QFilter[]{new QFilter("ordernum", "in", parentOrderNums)});
		} else {
			orderBillData = null;
		}
		return orderBillData;
	}

}
