/*
 * Reads sync settings, stored as string rows of the er_tripsync_setting entity, through the
 * business-data cache and converts them for callers. getTripsyncSettingByKey is the single lookup.
 * getIntValue and getBoolean parse its string with fallbacks, getReqSyncMsgReceiverIds turns a
 * comma-separated list of user numbers into user ids, and groupPostDataMap splits a JSON array
 * into batches sized by the user batch setting. The public constants are the setting numbers to
 * pass as keys.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TripSyncConfigUtil {
	private static Log logger = LogFactory.getLog(TripSyncConfigUtil.class);

	/**
	 * Entity holding one row per setting, looked up by its number field.
	 */
	private static final String ER_TRIPSYNC_SETTING = "er_tripsync_setting";
	/**
	 * 是否保留所有同步日志
	 */
	public static final String KEEP_ALL_LOG_SIGN = "keep_all_log";
	/**
	 * 保留历史同步数据天数
	 */
	public static final String KEEP_LOG_DAYS_SIGN = "keep_log_days";
	/**
	 * 订单同步校验:申请人和预订人不为空
	 */
	public static final String IS_MUST_SIGN = "trip_sync_orderbill_isverify_mustinput";
	/**
	 * 火车票单次获取订单天数
	 */
	public static final String CTRIP_GETTRAIN_SIGN = "ctrip_getTrainOrderT2_daycount";
	/**
	 * 机票单次获取订单天数
	 */
	public static final String CTRIP_GETPLANE_SIGN = "ctrip_getPlaneOrderT2_daycount";
	/**
	 * 用车单次获取订单天数
	 */
	public static final String CTRIP_GETCAR_SIGN = "ctrip_getCarOrderT2_daycount";
	/**
	 * 酒店单次获取订单天数
	 */
	public static final String CTRIP_GETHOTEL_SIGN = "ctrip_getHotelOrderT2_daycount";
	/**
	 * 用户同步批次量
	 */
	public static final String TRIP_USERSIZE_SIGN = "trip_sync_org_user_size";
	/**
	 * 每次同步订单的数据量
	 */
	public static final String TTRIP_ORDERSIZE_SIGN = "ttrip_sync_orderbill_size";
	/**
	 * 申请单消费关闭消息接收人 用户编号
	 */
	public static final String REQBILLMSG_RECEIVER_SIGN = "reqbillsyncmsg_receiver";
	/**
	 * 同步之前是否全量
	 */
	public static final String ZTRIP_SYNC_ORG_USER_SIGN = "ztrip_sync_org_user";
	/**
	 * 全量同步间隔
	 */
	public static final String TTRIP_ISSYNCORG_NUM = "ttrip_issyncorg_num";
	/**
	 * 定时器执行之间多久时间内数据
	 */
	public static final String TTRIP_PERIOD_VALUE = "ttrip_period_value";
	/**
	 * 获取影像信息天数设置
	 */
	public static final String TTRIP_IMAGE_INFO_TIME = "ctrip_image_info_time";
	/**
	 * 预订申请单/订单是否自动生成订单
	 */
	public static final String TTRIP_ORDERBILL_CONFIRM = "ttrip_orderbill_confirm";
	/**
	 * 预订申请单开始时间设置
	 */
	public static final String DTRIP_ORDERBILL_STARTDATE = "dtrip_orderbill_startdate";
	/**
	 * 预订申请单结束时间设置
	 */
	public static final String DTRIP_ORDERBILL_ENDDATE = "dtrip_orderbill_enddate";
	/**
	 * 携程订单确认日期天数
	 */
	public static final String TTRIP_ORDER_CONFIRM_DATE = "order_confirm_date";
	
	/**
	 * 携程订单-价税是否需要拆分
	 */
	public static final String TTRIP_PRICE_TAX_SEPARATED = "ttrip_Price&Tax_Separated";
	/**
	 * 携程申请单取成本中心规则
	 */
	public static final String CTRIP_REQBILL_DOCUMENTMAKER = "ctrip_reqbill_DocumentMaker";

	public static final String CTRIP_PASSWAY_PUSH = "ctrip_PassWay_Push";

	/**
	 * 携程登录方式切换
	 */
	public static final String CTRIP_LOGIN_MODE = "ctrip_login_mode";

	/**
	 * 携程单据号回写行程
	 */
	public static final String TRIP_ORG_WRITEBACK_ORDER  = "trip_org_writeback_order";

	/**
	 * 在报销单中选择【出差】按钮进行出差单筛选的默认天数
	 */
	public static final String CHECKING_EXP_LIST_PERIOD = "checking_exp_list_period";
	/**
	 * 接口出差错误日志
	 */
	public static final String TRIP_LOG_ERROR_MSG = "trip_log_error_msg";

	/**
	 * 增量更新订单的开始时间
	 */
	public static final String MTRIP_ORDERBILL_STARTDATE = "mtrip_orderbill_startdate";

	/**
	 * 单号校验订单参数
	 */
	public static final String CHECKINGDATA_BY_BILLNO = "checkingdata_by_billno";
	/**
	 * 预订人范围参数
	 */
	public static final String RESERVATION_PERSONNEL_RANGE = "Reservation_ personnel_range";

	/**
	 * 已确认数据修改开关
	 */
	public static final String CONFIRMED_DATA_MODIFIED = "confirmed_data_modified";

    public static final String ctrip_personnel_rank = "ctrip_personnel_rank";

	/**
	 * 酒店订单是否按天拆分
	 */
	public static final String SPLIT_HOTEL_SETTLEMENT = "Split_hotel_settlement";


	/**
	 * 拉取全量接口(对接携程配置参数)
	 */
	public static final String CTRIP_OBTAIN_FULL_INTERFACE = "Ctrip_obtain_full_Interface";
	
	/**
	 * 根据订单实际产生的费用计费/订单金额计费
	 */
	public static final String CTRIP_BILLING_METHOD = "Ctrip_Billing_method";

	/**
	 * 携程默认预算国际机票、国际酒店使用预算中心
	 */
	public static final String BUDGET_CENTER_ID = "budget_center_id";

	/**
	 * 商旅集成直连携程使用的企业资金标识
	 */
	public static final String DTRIP_USE_COMPANY_MONEY = "dtrip_use_company_money";

	/**
	 * 商旅集成标识：是开发还是生产
	 */
	public static final String TRIP_ISDEV = "trip_isdev";

	/**
	 * 商旅集成标识：是否停止拉取携程数据
	 */
	public static final String TRIP_DISCONTINUE = "trip_discontinue";

	/**
	 * 商旅集成标识：申请单是否加锁
	 */
	public static final String TRIP_NOLOCK_FORM = "trip_nolock_form";

	/**
	 * 获取int类型配置参数值
	 *
	 * @param key          参数key 用 此类的常量
	 * @param defaultValue 参数取不到值时使用的默认值
	 * @return value 参数值
	 */
	public static int getIntValue(String key, int defaultValue){

		String intValue = getTripsyncSettingByKey(key);

		if(StringUtils.isBlank(intValue)) {
			return defaultValue;
		}
		
		// isNumeric accepts digits only, so "-5", "7 " or "1.5" fall back to the default. A digit
		// string beyond int range, such as "3000000000", makes parseInt throw
		// NumberFormatException.
		if(StringUtils.isNumeric(intValue)) {
			return Integer.parseInt(intValue);
		}

		return defaultValue;

	}


	//获取bool类型配置参数值
	public static boolean getBoolean(String key) {
		String value = getTripsyncSettingByKey(key);
		// A missing row gives false; otherwise only "true" in any letter case gives true, so "1"
		// or "yes" give false.
		if (value == null){
			return false;
		}
		return Boolean.parseBoolean(value);
	}


	/**
	 * 获取申请单失败消息接收人
	 * @return 接收人用户id列表
	 */
	public static List<Long> getReqSyncMsgReceiverIds(){

		List<Long> userIds = new ArrayList<>();

		String value = getTripsyncSettingByKey(REQBILLMSG_RECEIVER_SIGN);

		// An absent or blank setting returns an empty, modifiable list.
		if(StringUtils.isBlank(value)) {
			return userIds;
		}

		// Parts are not trimmed, so "u1, u2" looks up " u2" with its leading space.
		String[] userNos = value.split(",");

        // Loads only the id field of users whose number is in the list. Unknown numbers yield no
        // entry, and a repeated number yields one entry.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", "id"
                , new QFilter[]{new QFilter("number","in",userNos)});


        // The map keys are the users' primary keys, cast to Long.
        userMap.forEach((k, v) -> userIds.add((Long)k));
		
		logger.info("商旅集成,申请单集成失败时消息接收用户:" + userIds);
		
		return userIds;
	}

	/**
	 * 根据 key值 从 er_tripsync_setting 获取 value
	 * @param key 参数编码
	 * @return value
	 */
	public static String getTripsyncSettingByKey(String key) {
        String value = null;
        // Matches the setting row whose number equals the key and returns null when none matches.
        // Every caller above treats null as unset.
        QFilter filter = new QFilter("number", "=", key);
        QFilter[] qFilters = {filter};
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(ER_TRIPSYNC_SETTING, "value", qFilters);
        if (dynamicObject != null) {
            value = dynamicObject.getString("value");
        }
        return value;
    }

    /**
     * 通过 每批次用户数，将数组拆分成更小的数组
     * @param value 需拆分的数组
     * @return map 存放大数据量获取的小数据量
     */
    public static Map groupPostDataMap(JSONArray value) {
        // Batch size comes from the user batch setting, defaulting to 10; a configured 0 makes the
        // divisions below throw ArithmeticException.
        int eachLen = TripSyncConfigUtil.getIntValue(TRIP_USERSIZE_SIGN, 10);
        // Ceiling division: 25 elements in batches of 10 give 2 + 1 = 3 batches.
        int size = (value.size() / eachLen) + (value.size() % eachLen > 0 ? 1 : 0);
        Map<Integer, List<JSONObject>> map = new HashMap<>(size);
        for (int i = 0; i < size; i++)
            map.put(i, new ArrayList<>(eachLen));
        for (int i = 0; i < value.size(); i++) {
            // Element i goes to batch i / eachLen, so with 25 elements batches 0 and 1 hold 10
            // objects each and batch 2 holds the last 5. An empty array yields an empty map.
            int index = (i / eachLen);
            map.get(index).add(value.getJSONObject(i));
        }
        return map;
    }

}
