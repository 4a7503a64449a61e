/*
 * Drives the mobile business-travel home page: it wires click listeners onto booking tiles, order
 * lists, help images and hotline buttons, then routes each click to a supplier login or URL, a
 * trip-request selection or creation dialog, a customer-service form, or a form looked up in the
 * static control maps. beforeClick runs before click and cancels the click when validateBizInfo or
 * the supplier grant check says so, so click only handles keys that passed. afterCreateNewData
 * hides supplier panels and tiles from per-supplier enable flags and fills the overdue order count
 * and amount, while beforeBindData fills the date labels, a random banner and a random slogan.
 * closedCallBack takes results from the dialogs this page opened and opens the chosen form or a
 * new bill.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

public class TripBusinessMobileEdit extends AbstractMobBillPlugIn implements ClickListener,RowClickEventListener {

	private static Log logger = LogFactory.getLog(TripBusinessMobileEdit.class);

	/**
	 * Keys of the per-supplier flex panels that afterCreateNewData hides when a supplier has no
	 * flags; floatbuttonap is also a key in both control maps.
	 */
	private static final String floatbuttonap = "floatbuttonap";
	private static final String beeflexpanel = "beeflexpanel";
	private static final String corpflexpanel = "corpflexpanel";
	private static final String travelnooneflexpanel = "travelnooneflexpanel";
	private static final String didiflexpanel = "didiflexpanel";
	private static final String meituanflexpanel = "meituanflexpanel";
	private static final String gaodeflexpanel = "gaodeflexpanel";

	/**
	 * Maps a clicked control key to the form that showPage(String) opens on the regular home page.
	 * It is filled once in the static block, and its key set is also what registerListener listens
	 * on, so adding an entry makes the control clickable too.
	 */
	protected static final Map<String, MainPageModel> controlMap = new HashMap<>();
	/**
	 * Same entries as controlMap except that the floating add button opens the daily-expense add
	 * dialog; showPage(String) uses it instead of controlMap when any ancestor view is
	 * er_mainpage_daily.
	 */
	protected static final Map<String, MainPageModel> dailyControlMap = new HashMap<>();

	protected static final String[] userArray = {"8638558", "1688480", "11850374", "3059307", "850423", "76039514",
			"878357", "11850505", "77176637", "207762", "8640558","100324","875772","9136860","7758013","848697"};

	/**
	 * Banner images; beforeBindData picks one index uniformly at random and sends that path to the
	 * backgroundflex control.
	 */
	protected static final String[] backgroundImageArray = {"/images/mobile/banner/banner1_2x.jpg",
			"/images/mobile/banner/banner2_2x.jpg", "/images/mobile/banner/banner3_2x.jpg",
			"/images/mobile/banner/banner4_2x.jpg", "/images/mobile/banner/banner5_2x.jpg",
			"/images/mobile/banner/banner6_2x.jpg", "/images/mobile/banner/banner7_2x.jpg",
			"/images/mobile/banner/banner8_2x.jpg"};

	/**
	 * Slogans for citylabel, one chosen at random on each bind; all entries except the single
	 * English literal go through ResManager, so they follow the user's language.
	 */
	protected static final String[] wordArray = {
			ResManager.loadKDString("每个人都是一条河流，每条河都有自己的方向", "TripBusinessMobileEdit_0", "fi-er-formplugin"),
			ResManager.loadKDString("看过世界的孩子更强大", "TripBusinessMobileEdit_1", "fi-er-formplugin"),
			ResManager.loadKDString("跑下去，天自己会亮", "TripBusinessMobileEdit_2", "fi-er-formplugin"),
			"Life Writes the Best Stories",
			ResManager.loadKDString("哪有什么天生如此，只是我们天天坚持", "TripBusinessMobileEdit_3", "fi-er-formplugin"),
			ResManager.loadKDString("真正的对手，是你最想赢的那个", "TripBusinessMobileEdit_4", "fi-er-formplugin"),
			ResManager.loadKDString("人生没有白走的路，每一步都算数", "TripBusinessMobileEdit_5", "fi-er-formplugin"),
			ResManager.loadKDString("普通的改变，将改变普通", "TripBusinessMobileEdit_6", "fi-er-formplugin"),
			ResManager.loadKDString("去征服，所有不服", "TripBusinessMobileEdit_7", "fi-er-formplugin"),
			ResManager.loadKDString("只看风景，不问脚下", "TripBusinessMobileEdit_8", "fi-er-formplugin"),
			ResManager.loadKDString("只要心中有沙，哪里都是马尔代夫", "TripBusinessMobileEdit_9", "fi-er-formplugin"),
			ResManager.loadKDString("别赶路，去感受路", "TripBusinessMobileEdit_10", "fi-er-formplugin"),
			ResManager.loadKDString("理想就是离乡", "TripBusinessMobileEdit_11", "fi-er-formplugin"),
			ResManager.loadKDString("用实力让情怀落地", "TripBusinessMobileEdit_12", "fi-er-formplugin"),
			ResManager.loadKDString("每个人都是生活的导演", "TripBusinessMobileEdit_13", "fi-er-formplugin"),
			ResManager.loadKDString("朝生活卖萌，它就朝你笑", "TripBusinessMobileEdit_14", "fi-er-formplugin")};

	// 前台控件id
	protected static final String[] tripControlIds = {"bee_domair", "bee_intair", "bee_hotel", "bee_train", "bee_car",
			"flex_beetrain", "flex_beecar", "corp_domair", "corp_hotel", "corp_car", "corp_train", "corp_home",
			"travelnoone_domair", "travelnoone_hotel", "travelnoone_train", "travelnoone_car", "travelnoone_home"};
	/**
	 * Control keys that beforeClick and getNumber assign to the travelnoone supplier.
	 * handleBookingBillEvent also uses membership here to need two or more trip requests before
	 * showing the selector, since exactly one is opened directly. travelnoone_meal is listed here
	 * but not in tripControlIds, so a meal click goes to the travelnoone branch of click rather
	 * than to handleBookingBillEvent.
	 */
	protected static final String[] travelnooneKeys = {"travelnoone_domair", "travelnoone_hotel", "travelnoone_train",
			"travelnoone_car", "travelnoone_meal", "travelnoone_home"};
	/**
	 * Car and order-list keys of one supplier; beforeClick skips the grant check for the two list
	 * keys, and getNumber maps all four to the same supplier number.
	 */
	protected static final String[] didiControlIds = {"didi_car", "didi_carlabelap", "didi_list", "didi_listabelap"};
	protected static final String[] beeControlIds = {"bee_domair", "bee_intair", "bee_car", "bee_train", "bee_list"};
	/**
	 * Keys that getNumber maps to the XIECHENG supplier number; beforeClick runs the grant check
	 * for all of them except corp_list. Only contains() is ever called on this array.
	 */
	protected static final String[] corpControlIds = {"corp_home", "corp_domair", "corp_hotel", "corp_car", "corp_train",
			"corp_list", "corp_home"};
	// 无需出差申请单直接跳转的控件
	private static final Set<String> DIRECT_JUMP_CONTROLS;

	static { // 主页控件与要打开页面的映射
		// The add button's model asks for a close callback; closedCallBack handles a FormModel
		// returned under the action ids er_addNew_dialog and er_addNew_dialog_daily.
		controlMap.put(floatbuttonap,
				new MainPageModel("er_addNew_dialog", ResManager.loadKDString("新增", "TripBusinessMobileEdit_15", "fi-er-formplugin"),
						"5", true));

		Map<String, Object> customParam = new HashMap<>();
		customParam = new HashMap<>();
		// Both overdue tiles below hold this same map instance, so a change to it affects both
		// entries.
		customParam.put("isRealTime", true);
		customParam.put("isOverdue", true);
		controlMap.put("flex_overduecount", new MainPageModel("er_vieworder",
				ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin"),
				"5", false,customParam));
		controlMap.put("flex_overdueamount",
				new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin"),
						"5", false,customParam));

		// A fresh map is created for the more link so that it carries isRealTime alone, leaving
		// the isOverdue flag of the two overdue entries untouched.
		customParam = new HashMap<>();
		customParam.put("isRealTime", true);
		controlMap.put("flex_overdue_more",
				new MainPageModel("er_vieworder", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin"),
						"5", false,customParam));

		// The copy is taken only after every shared entry is in controlMap; then only the add
		// button is replaced. Anything put into controlMap after this point would not reach
		// dailyControlMap.
		dailyControlMap.putAll(controlMap);
		dailyControlMap.put(floatbuttonap,
				new MainPageModel("er_addNew_dialog_daily", ResManager.loadKDString("新增", "TripBusinessMobileEdit_15", "fi-er-formplugin"),
						"5", true));
		// Keys in this set open the supplier page directly in handleBookingBillEvent, bypassing
		// both the reservation-control parameter and the trip-request lookup; the set is wrapped
		// unmodifiable.
		DIRECT_JUMP_CONTROLS = Collections.unmodifiableSet(Arrays.stream(new String[]{"travelnoone_home", "corp_home"})
				.collect(Collectors.toSet()));
	}

	@Override
	public void registerListener(EventObject e) {
		// Every controlMap key gets a listener, so the floating button and the overdue tiles need
		// no separate registration.
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		addClickListeners(controlIds);
		addClickListeners(tripControlIds);
		addClickListeners(didiControlIds);
		// Further keys outside the arrays above. Several of them, such as flex_overduecount and
		// corp_home, were already passed in an earlier call, so addClickListeners receives them
		// more than once.
		addClickListeners(new String[]{"imag_help1", "imag_help2", "flex_overduecount", "flex_overdueamount",
				"labelap_myorder", "flex_overdue_more", "bee_list", "travelnoone_car", "travelnoone_list",
				"corp_list", "meituan_dinner", "travelnoone_meal","corp_home","travelnoone_home", "travelnoone_guide","gaode_car"});
		// Hotline buttons are fetched one by one and registered only when getControl returns one,
		// so a layout without a given button still loads; click maps each of them to a service
		// name.
		Button xiecheng = getControl("xiecheng");
		if (null != xiecheng) {
			xiecheng.addClickListener(this);
		}
		Button zhongxing = getControl("zhongxing");
		if (null != zhongxing) {
			// button加回调事件，电话拨打
			zhongxing.addClickListener(this);
		}
		Button no1 = getControl("no1");
		if (null != no1) {
			no1.addClickListener(this);
		}
		Button diditel = getControl("diditel");
		if (null != diditel) {
			diditel.addClickListener(this);
		}
		Button meituanTel = getControl("meituantel");
		if (null != meituanTel) {
			meituanTel.addClickListener(this);
		}
		Button gaodetel = getControl("gaodetel");
		if (null != gaodetel) {
			gaodetel.addClickListener(this);
		}
	}

	/**
	 * 进入高级版权限拦阻界面时弹出限制界面 并阻止点击事件运行
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// validateBizInfo decides first; once it cancels, the supplier grant check below is not
		// run at all.
		boolean isCancel = TripCommonUtil.validateBizInfo(key, this.getView());
        evt.setCancel(isCancel);
		if (!isCancel) {
			String server = "";
			DynamicObjectCollection servers = null;
			boolean loginExternalPlat = false;
			// 判断控件所属服务商：差旅壹号/滴滴/携程
			if (Arrays.asList(travelnooneKeys).contains(key) && !StringUtils.equalsAny(key, "travelnoone_list", "travelnoone_guide")) {
				servers = TripUserGrantUtils.getServers(Supplier.CHAILVYIHAO.name());
				server = Supplier.CHAILVYIHAO.name();
			} else if (Arrays.asList(didiControlIds).contains(key) && !StringUtils.equalsAny(key, "didi_list", "didi_listabelap")) {
				servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
				server = Supplier.DIDI.name();
				// Only this branch sends true as the external-login argument to the reminder page;
				// it is passed as the string true or false rather than a Boolean.
				loginExternalPlat = true;
			} else if (Arrays.asList(corpControlIds).contains(key) && !StringUtils.equalsAny(key, "corp_list")) {
				servers = TripUserGrantUtils.getServers(Supplier.XIECHENG.name());
				server = Supplier.XIECHENG.name();
			}
			// When no servers are configured for the matched supplier, the click goes ahead
			// unchanged.
			if (CollectionUtils.isNotEmpty(servers)) {
				// A true result shows the reminder page and cancels the click; false lets it run,
				// which matches the already uncancelled state.
				boolean grant = TripUserGrantUtils.judgeIsOpenPage(servers);
				if (grant) {
					TripUserGrantUtils.openRemindPage(Boolean.FALSE, this.getView(), Boolean.FALSE, server, this , loginExternalPlat? "true" : "false");
				}
				evt.setCancel(grant);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Hotline buttons are handled first and return early; diditel, meituantel and gaodetel
		// pass a service name shorter than their key, e.g. diditel sends didi as indexservice.
		switch (key) {
			case "zhongxing":
				this.show("zhongxing");
				return;
			case "xiecheng":
				this.show("xiecheng");
				return;
			case "no1":
				this.show("no1");
				return;
			case "diditel":
				this.show("didi");
				return;
			case "meituantel":
				this.show("meituan");
				return;
			case "gaodetel":
				this.show("gaode");
				return;
		}

		// Used by the bee_list and travelnoone branches; the corp_list, didi and meituan branches
		// build their own parameter maps instead.
		Map<String, Object> customParam = new HashMap<>();
		customParam.put("isPC", Boolean.FALSE);
		logger.info("Click key is: " + key);
		// -----------与差旅预订有关 事件
		if (Arrays.asList(tripControlIds).contains(key)) {
			// Booking keys are checked before the prefix branches below, so a key in
			// tripControlIds such as travelnoone_hotel always goes to handleBookingBillEvent. Only
			// travelnoone keys not in that array, such as travelnoone_list or travelnoone_meal,
			// reach the travelnoone branch.
			handleBookingBillEvent(evt, key);
		} else if ("imag_help1".equalsIgnoreCase(key) || "imag_help2".equalsIgnoreCase(key)) {
			this.showDialog("er_triptips");
		} else if ("bee_list".equalsIgnoreCase(key)) {
			// Looks up the current user in the cached bos_user data to pass the employee number,
			// together with an invoke class name and the domestic air order business type, to the
			// external system page.
			QFilter[] qFilters1 = {new QFilter("id", "=", CommonServiceHelper.getCurrentUserID())};
			DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number", qFilters1);
			customParam.put("employeeNumber", userObject.getString("number"));// 员工号
			customParam.put("externalInvokeClass", "kd.fi.er.business.externalsystem.BeeToCInvoke");
			customParam.put("businessType", "domairorder");
			this.showPage(new FormModel("er_externalsystem", ResManager.loadKDString("查看订单", "TripBusinessMobileEdit_16", "fi-er-formplugin"),
					"5", false, customParam));
		} else if ("corp_list".equalsIgnoreCase(key)) {
			// Logs in through the trip service with InitPage MyOrder and logindetail.html, passing
			// the view so the service can open its page on it.
			Map<String,Object> params = new HashMap<>();
			params.put("InitPage","MyOrder");
			params.put("employeeNumber",UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
			params.put("view",this.getView());
			params.put("isPC",Boolean.FALSE);
			params.put("tohtml","logindetail.html");
			ITripService tripService = TripServiceFactory.getTripService("CTripService");
			tripService.login(params);
		} else if (key.contains("travelnoone")) {
			Map<String, String> travelnooneMap = new HashMap<>();
			travelnooneMap.put("travelnoone_list", "orderlist");
			travelnooneMap.put("travelnoone_car", "car");
			travelnooneMap.put("travelnoone_meal", "meal");
			travelnooneMap.put("travelnoone_guide", "guide");
			// Trip requests available to the user for this supplier. When there are none and the
			// key is the car key, the user is sent to create a request instead of the supplier
			// page.
			List<Map<String, Object>> bills = TripReqSelectPlugin.getData(Supplier.CHAILVYIHAO.name());
			if ((bills == null || bills.isEmpty()) && "travelnoone_car".equals(key)) {//只在差旅壹号用车时生效
				Map<String, Object> paramMap = new HashMap<>();
				paramMap.put("showType", ShowType.Modal);
				paramMap.put("needCallBack", Boolean.TRUE);
				paramMap.put("formId", "er_tripreq_create");
				ShowPageUtils.showMobileForm(paramMap, this);
				return;
			}
			// Each map entry whose key equals the clicked key opens the supplier URL with the
			// mapped business type, e.g. travelnoone_meal opens meal; a key absent from the map
			// opens nothing. The employee number is looked up only when an entry matches.
			for (Map.Entry<String, String> entry : travelnooneMap.entrySet()) {
				String travelnooneKey = entry.getKey();
				String travelnooneValue = entry.getValue();
				if (travelnooneKey.equals(key)) {
					customParam.put("employeeNumber",
							UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number"));
					TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneValue, customParam, this.getView());
				}
			}
		} else if (key.contains("didi")) {
		 	// Starts from the current user's details and adds the view; businessType is car for
		 	// the two car keys, orderlist for the two list keys, and left unset for any other didi
		 	// key.
		 	Map<String, Object> paramMap = CommonServiceHelper.getUserMap(CommonServiceHelper.getCurrentUserID());
		 	paramMap.put("view", this.getView());
		 	if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("didi_car",key) || org.apache.commons.lang.StringUtils.equalsIgnoreCase("didi_carlabelap",key)) {
		 		paramMap.put("businessType", "car");
		 	}else if (org.apache.commons.lang.StringUtils.equalsIgnoreCase("didi_list",key) || org.apache.commons.lang.StringUtils.equalsIgnoreCase("didi_listabelap",key)) {
				paramMap.put("businessType", "orderlist");
			}
			ITripService tripService = TripServiceFactory.getTripService("DiDiTripService");
			tripService.login(paramMap);
		} else if (key.startsWith("meituan_")) {
			TripCommonUtil.openURL(Supplier.MEITUAN.name(), "dinnner", new HashMap<>(), this.getView());
		} else if (key.startsWith("gaode_")) {
			openGaoDePage(this.getView(), key);
		} else {
			// Remaining keys, such as the floating button and the overdue tiles, are looked up in
			// the control maps. A key found in neither, like labelap_myorder, gives a null model
			// and showPage returns without doing anything.
			this.showPage(key);
		}
	}

	private void openGaoDePage(IFormView view, String key) {
		// Only gaode_car is handled; any other gaode_ key does nothing.
		if ("gaode_car".equals(key)) {
			try {
				Map<String, Object> params = new HashMap<>();
				// getToken returns a list of result maps. For each successful one, the first
				// element of its data list holds a code and, when that code is 1, a nested data
				// object with the token.
				List<Map<String, Object>> list = (List<Map<String, Object>>) GtripFieldMappingInvoke.getToken("G_Token", params);
				logger.info("DailyApplyCheckOrderValidator" + JSON.toJSONString(list));
				String token = "";
				// When several results succeed, the last one with code 1 sets the token. Codes
				// 311019 and 311023 stop immediately with a tip, and any other code leaves the
				// token as it was.
				for (Map<String, Object> o : list) {
					// The cast unboxes success, so an entry without it throws
					// NullPointerException, which the catch below reports as a token failure.
					if ((Boolean) o.get("success")) {
						JSONObject data =  (JSONObject) ((List<Object>) o.get("data")).get(0);
						String code =  data.getString("code");
						if ("1".equals(code)) {
							token =   data.getJSONObject("data").getString("token");
						} else if ("311019".equals(code)) {
							logger.error("单点登录获取token失败code311019");
							view.showTipNotification(ResManager.loadKDString("当前用户未维护手机号，请联系相关人员进行处理。", "TripBusinessMobileEdit_23", "fi-er-formplugin"));
							return;
						} else if ("311023".equals(code)) {
							logger.error("单点登录获取token失败code311023");
							view.showTipNotification(ResManager.loadKDString("人员未同步给商旅平台，请联系相关人员进行处理。", "TripBusinessMobileEdit_24", "fi-er-formplugin"));
							return;
						}
					}
				}
				// Base URL and node come from the supplier's biz info record, in reserved fields 4
				// and 5.
				DynamicObject bizInfo = BusinessDataServiceHelper.loadSingle("er_biz_info", "reservedfield4,reservedfield5", new QFilter[]{new QFilter("number", "=", Supplier.GAODE.name())});
				StringBuilder urlBuilder = new StringBuilder(bizInfo.getString("reservedfield4"));
				String node = bizInfo.getString("reservedfield5");
				if (urlBuilder.length() > 0 && org.apache.commons.lang.StringUtils.isNotBlank(node) && org.apache.commons.lang.StringUtils.isNotBlank(token)) {
					// Example: base B, node n1 and token t give B/n1?token=t#/guide.
					urlBuilder.append(String.format("/%1$s?token=%2$s#/guide", node, token));
					logger.info("高德单点登录，url:" + urlBuilder);
					view.openUrl(urlBuilder.toString());
				} else {
					// A configured URL and node with a blank token pass neither check below, so
					// the user sees no message in that case; only the log shows the missing token.
					if (urlBuilder.length() == 0) {
						logger.error("高德单点登录，自定义字段4为空");
						view.showTipNotification(ResManager.loadKDString("获取单点登录url失败，请将服务商设置中自定义字段4配置为高德环境地址。", "TripBusinessMobileEdit_20", "fi-er-formplugin"));
					} else if (org.apache.commons.lang.StringUtils.isBlank(node)) {
						logger.error("高德单点登录，自定义字段5为空");
						view.showTipNotification(ResManager.loadKDString("获取单点登录url失败，请将服务商设置中自定义字段5配置为高德提供的node。", "TripBusinessMobileEdit_21", "fi-er-formplugin"));
					}
				}
			} catch (Exception e) {
				// Any exception in the whole flow, including casts on unexpected result shapes,
				// ends in one generic error notification.
				logger.error("高德获取Token失败", e);
				view.showErrorNotification(ResManager.loadKDString("获取Token失败。", "TripBusinessMobileEdit_22", "fi-er-formplugin"));
			}
		}
	}

	/**
	 * Opens the customer-service telephone form modally, passing the service name as the
	 * indexservice custom parameter.
	 */
	private void show(String service) {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", "er_customer_service_tel");
		MobileFormShowParameter formshow = (MobileFormShowParameter) FormShowParameter.createFormShowParameter(para);
		formshow.setCustomParam("indexservice", service);
		formshow.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(formshow);
	}

	/**
	 * Opens the given form modally with a close callback named callBackName. closedCallBack has no
	 * branch for that action id, so only a Map result carrying isApply would lead to any action.
	 */
	private void showDialog(String fid) {
		Map<String, Object> para = new HashMap<>();
		para.put("formId", fid);
		// 打开一个由formId指定的页面
		FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
		showParameter.setCloseCallBack(closeCallBack);
		getView().showForm(showParameter);
	}

    /**
     * Routes a booking key. Car keys choose between a vehicle-type picker and the supplier car
     * page. Other keys either jump straight to the supplier page, let the user pick one of several
     * trip requests, open the single matching request directly, or start a new request.
     */
    private void handleBookingBillEvent(EventObject evt, String key) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("showType", ShowType.Modal);// 显示方式
        Map<String, Object> customParam = new HashMap<>();
        // The clicked key goes into customParam so that whichever selection or creation form opens
        // below receives it.
        customParam.put("key", key);
        paramMap.put("customParam", customParam);

        String number = this.getNumber(key);
        // Matches any key containing _car, e.g. bee_car, corp_car and travelnoone_car.
        if (key.contains("_car")) {
            QFilter qA = new QFilter("enable", "=", "1");
            QFilter qB = new QFilter("server", "=", number);
            // Enabled vehicle settings whose server is this supplier's number, keyed by number.
            Map<Object, DynamicObject> dynamices = BusinessDataServiceHelper.loadFromCache("er_trip_vehicle_setting",
                    "id,number,name,vehicletype", new QFilter[]{qA, qB}, "number");
            if (null == dynamices || dynamices.isEmpty()) {// 没有启用的车型时直接打开用车页面
                Map<String, Object> travelnoCustomParam = new HashMap<>();
                travelnoCustomParam.put("isPC" ,Boolean.FALSE);
                travelnoCustomParam.put("employeeNumber",UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number")); //员工工号
                TripCommonUtil.openURL(number, "car", travelnoCustomParam, this.getView());
            } else {
                // With vehicle types configured, the picker opens with a callback; closedCallBack
                // reacts to an isApply result and creates a daily vehicle bill when the returned
                // formid is er_dailyvehicle_create.
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formId", "er_trip_cartype_sel");
                customParam.put("number", number);
                ShowPageUtils.showMobileForm(paramMap, this);
            }
        } else {
			// 单据类型，判断是否需要新建出差申请单
			if (DIRECT_JUMP_CONTROLS.contains(key) || (key.startsWith("corp_") || key.startsWith("travelnoone_")) &&
					!key.endsWith("_meal") && !isNeedTripReqBill()) {
				// Reached for the two home keys, or for corp_ and travelnoone_ keys other than
				// meal when isNeedTripReqBill is false. Because && binds tighter than ||, the meal
				// and parameter checks apply only to the prefix part, never to the home keys.
				Map<String, Object> paraMap = new HashMap<>(3);
				paraMap.put("dotneedreqbill", true);
				paraMap.put("isPC",Boolean.FALSE);
				QFilter[] qFilters = {new QFilter("id", "=", RequestContext.get().getCurrUserId())};
				DynamicObject userObject = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,number,name", qFilters);
				paraMap.put("employeeNumber",userObject.get("number"));
				paraMap.put("key",key);
				TripCommonUtil.openTripPage(this.getView(), paraMap);
				return;
			}
			// Bills selectable for this supplier; null or empty falls to the create branch at the
			// end.
			List<Map<String, Object>> bills = TripReqSelectPlugin.getData(number);
			// Keys outside travelnooneKeys open the selector for one or more bills, while
			// travelnoone keys need at least two because a single bill is opened directly below.
			// Example: with one bill, travelnoone_hotel opens that bill directly, whereas
			// corp_hotel opens er_tripreq_sel when the direct jump is not taken.
			if (bills != null && ((!Arrays.asList(travelnooneKeys).contains(key) && !bills.isEmpty())
					|| (Arrays.asList(travelnooneKeys).contains(key) && bills.size() > 1))) {
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formId", "er_tripreq_sel");
                customParam.put("bills", bills);
                ShowPageUtils.showMobileForm(paramMap, this);
            } else if (bills != null && Arrays.asList(travelnooneKeys).contains(key) && bills.size() == 1) {
                // The single bill's id is parsed from its map entry to fetch business section
                // info; putAll below lets those values replace isPC or employeeNumber when the
                // keys coincide.
                Map<String, Object> paraMap = TripCommonUtil.getBusinessSectionInfo(Long.parseLong(bills.get(0).get("id").toString()));
                // 控件id和差旅壹号key值映射
                Map<String, String> travelnooneMap = new HashMap<>();
                // travelnoone_home has no entry, but it never gets here because it is a
                // direct-jump key.
                travelnooneMap.put("travelnoone_domair", "domair");
                travelnooneMap.put("travelnoone_hotel", "hotel");
                travelnooneMap.put("travelnoone_train", "train");
                travelnooneMap.put("travelnoone_car", "car");
                travelnooneMap.put("travelnoone_meal", "meal");

                Map<String, Object> travelnoCustomParam = new HashMap<>();
                travelnoCustomParam.put("isPC",Boolean.FALSE);
				travelnoCustomParam.put("employeeNumber",UserServiceHelper.getUserInfoByID(Long.parseLong(RequestContext.get().getUserId())).get("number")); //员工工号
                travelnoCustomParam.putAll(paraMap);
                TripCommonUtil.openURL(Supplier.CHAILVYIHAO.name(), travelnooneMap.get(key), travelnoCustomParam, this.getView());
            } else if (bills == null || bills.isEmpty()) {
                paramMap.put("needCallBack", Boolean.TRUE);
                paramMap.put("formId", "er_tripreq_create");
                ShowPageUtils.showMobileForm(paramMap, this);
            }
        }
    }

	/**
	 * Maps a control key to a supplier number by membership in the arrays, tested in a fixed
	 * order; a key found in none of them gives null.
	 */
	private String getNumber(String key) {
		String number = null;
		if (Arrays.asList(travelnooneKeys).contains(key)) {
			number = Supplier.CHAILVYIHAO.name();
		} else if (Arrays.asList(didiControlIds).contains(key)) {
			number = Supplier.DIDI.name();
		} else if (Arrays.asList(beeControlIds).contains(key)) {
			number = Supplier.ZHONGXING.name();
		} else if (Arrays.asList(corpControlIds).contains(key)) {
			number = Supplier.XIECHENG.name();
		}
		return number;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Sets the app id on this page's own show parameter on every close callback, before any
		// branch runs.
		FormShowParameter viewFormShowParameter = getView().getFormShowParameter();
		viewFormShowParameter.setAppId("18XD+/5EDN8X");
		String actionId = closedCallBackEvent.getActionId();
		// Add dialogs return a FormModel. An empty form id shows the stay-tuned message instead of
		// opening a page, and any other model is opened through ShowPageUtils.
		if (("er_addNew_dialog".equalsIgnoreCase(actionId)
				|| "er_addNew_dialog_daily".equalsIgnoreCase(actionId))
				&& closedCallBackEvent.getReturnData() != null) {
			FormModel formModel = (FormModel) closedCallBackEvent.getReturnData();
			if (formModel == null) {
				return;
			}
			String formId = formModel.getFormId();
			if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
				getView().showMessage(ResManager.loadKDString("敬请期待", "TripBusinessMobileEdit_17", "fi-er-formplugin"));
				return;
			}

			ShowPageUtils.showPage(formModel, this);
		}
		// Runs independently of the branch above: a Map result with isApply true creates a bill.
		// It is a daily vehicle bill when it comes from the vehicle-type picker with formid
		// er_dailyvehicle_create, and a trip request bill in every other case.
		if (null != closedCallBackEvent.getReturnData() && closedCallBackEvent.getReturnData() instanceof Map) {
			Map ret = (Map) closedCallBackEvent.getReturnData();
			if (null != ret.get("isApply")) {
				boolean isApply = Boolean.parseBoolean(ret.get("isApply").toString());
				// formid must be present whenever isApply is, because toString on a missing value
				// throws NullPointerException.
				String formid = ret.get("formid").toString();
				if (isApply) {// 新增
					if (actionId.equals("er_trip_cartype_sel") && formid.equals("er_dailyvehicle_create")) {
						this.createDailyVehicleBill();
					} else {
						this.createTripReqBill();
					}
				}
			}
		}
	}

	private void createDailyVehicleBill() {
		Map<String, Object> customParam = new HashMap<>();
		this.showPage(new FormModel("er_dailyvehiclebill_mob",
			ResManager.loadKDString("新建用车申请", "TripBusinessMobileEdit_19", "fi-er-formplugin"), "6", false,
			customParam));
	}

	private void createTripReqBill() {
		Map<String, Object> customParam = new HashMap<>();
		// The new trip request form is opened with isloan false and no close callback.
		customParam.put("isloan", Boolean.FALSE);
		this.showPage(new FormModel("er_tripreqbill_mob",
				ResManager.loadKDString("新建出差申请", "TripBusinessMobileEdit_18", "fi-er-formplugin"), "6", false,
				customParam));
	}

	/**
	 * A null model, which comes from an unmapped key, is ignored; an empty form id shows the
	 * stay-tuned message instead.
	 */
	private void showPage(FormModel formModel) {
		if (formModel == null) {
			return;
		}
		String formId = formModel.getFormId();
		if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
			getView().showMessage(ResManager.loadKDString("敬请期待", "TripBusinessMobileEdit_17", "fi-er-formplugin"));
			return;
		}

		ShowPageUtils.showPage(formModel, this);
	}

	/**
	 * Picks dailyControlMap when any ancestor view is the daily main page, otherwise controlMap,
	 * then copies the MainPageModel fields, including its custom parameters, into a FormModel.
	 */
	private void showPage(String key) {
		boolean result = isDailyExpense(getView());
		FormModel formModel = null;
		MainPageModel mainPageModel = null;
		if (result) {
			mainPageModel = dailyControlMap.get(key);
		} else {
			mainPageModel = controlMap.get(key);
		}
		if (mainPageModel != null) {
			formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
					mainPageModel.getFormType(), mainPageModel.getCallBack(), mainPageModel.getCustomParam());
		}
		this.showPage(formModel);
	}

	/**
	 * Walks up the parent views recursively. For example, a page opened from er_mainpage_daily
	 * returns true, while reaching a view without a parent ends the search with false.
	 */
	private boolean isDailyExpense(IFormView formView) {
		IFormView parentView = formView.getParentView();
		if (parentView == null) {
			return false;
		}
		if (org.apache.commons.lang.StringUtils.equalsIgnoreCase(parentView.getEntityId(), "er_mainpage_daily")) {
			return true;
		}
		return isDailyExpense(parentView);
	}

	@Override
	public void afterCreateNewData(EventObject event) {
		super.afterCreateNewData(event);

		IFormView view = this.getView();

		Map<String, String> supplierKeyMap = Supplier.getSupplierKeyMap();
		// Requests enable flags for all supplier keys at once; the result maps a supplier number
		// to flag names and Boolean values.
		Map<String, Map<String, Boolean>> map = TripCommonUtil.getTripBusinessServerTrialOrg(supplierKeyMap.values().stream().collect(Collectors.toList()));
		// When no supplier flags come back at all, nothing is hidden and every panel stays as laid
		// out.
		if (null != map && map.size() > 0) {
			Map<String, Boolean> beemap = map.get(Supplier.ZHONGXING.name());
			if (null != beemap) {
				// A missing flag counts as disabled, so each tile stays visible only if its flag
				// is explicitly true.
				if (null == beemap.get("enabledomestic") || !beemap.get("enabledomestic")) {
					view.setVisible(false, "flex_beedomair");
				}
				if (null == beemap.get("enableinternational") || !beemap.get("enableinternational")) {
					view.setVisible(false, "flex_beeintair");
				}
				if (null == beemap.get("enablehotel") || !beemap.get("enablehotel")) {
					view.setVisible(false, "flex_beehotel");
				}
				if (null == beemap.get("enabletrain") || !beemap.get("enabletrain")) {
					view.setVisible(false, "flex_beetrain");
				}
				if (null == beemap.get("enablecar") || !beemap.get("enablecar")) {
					view.setVisible(false, "flex_beecar");
				}
				TripCommonUtil.getServerMapValueSet(view, beemap, beeflexpanel);
			} else {
				// A supplier absent from the result has its whole panel hidden.
				view.setVisible(false, beeflexpanel);
			}

			Map<String, Boolean> corpmap = map.get(Supplier.XIECHENG.name());
			if (null != corpmap) {
				// The air tile is hidden when either flag is missing or both are false; both
				// present with one true keeps it. The hotel tile below follows the same rule with
				// its two hotel flags.
				if (null == corpmap.get("enabledomestic") || null == corpmap.get("enableinternational")
						|| (!corpmap.get("enabledomestic") && !corpmap.get("enableinternational"))) {
					view.setVisible(false, "flex_corpdomair");
				}
				if (null == corpmap.get("enablehotel") || null == corpmap.get("enableinternationalhotel")
						|| (!corpmap.get("enablehotel") && !corpmap.get("enableinternationalhotel"))) {
					view.setVisible(false, "flex_corphotel");
				}
				if (null == corpmap.get("enablecar") || !corpmap.get("enablecar")) {
					view.setVisible(false, "flex_corpcar");
				}
				if (null == corpmap.get("enabletrain") || !corpmap.get("enabletrain")) {
					view.setVisible(false, "flex_corptrain");
				}
				TripCommonUtil.getServerMapValueSet(view, corpmap, corpflexpanel);
			} else {
				view.setVisible(false, corpflexpanel);
			}

			Map<String, Boolean> travelnoonemap = map.get(Supplier.CHAILVYIHAO.name());
			if (null != travelnoonemap) {
				if (null == travelnoonemap.get("enabledomestic") || !travelnoonemap.get("enabledomestic")) {
					view.setVisible(false, "flex_travelnoonedomair");
				}
				if (null == travelnoonemap.get("enablehotel") || !travelnoonemap.get("enablehotel")) {
					view.setVisible(false, "flex_travelnoonehotel");
				}
				if (null == travelnoonemap.get("enablecar") || !travelnoonemap.get("enablecar")) {
					view.setVisible(false, "flex_travelnoonecar");
				}
				if (null == travelnoonemap.get("enabletrain") || !travelnoonemap.get("enabletrain")) {
					view.setVisible(false, "flex_travelnoonetrain");
				}
				if (null == travelnoonemap.get("enablemeal") || !travelnoonemap.get("enablemeal")) {
					view.setVisible(false, "flex_travelnoonemeal");
				}
				// The guide tile stays visible only when all three flags are present and at least
				// one of them is true.
				if (null == travelnoonemap.get("enabledomestic") || null == travelnoonemap.get("enablehotel")
						|| null == travelnoonemap.get("enabletrain")
						|| (!travelnoonemap.get("enabledomestic") && !travelnoonemap.get("enablehotel")
						&& !travelnoonemap.get("enabletrain"))) {
					view.setVisible(false, "flex_travelnooneguide");
				}
				TripCommonUtil.getServerMapValueSet(view, travelnoonemap, travelnooneflexpanel);
			} else {
				view.setVisible(false, travelnooneflexpanel);
			}

			Map<String, Boolean> didimap = map.get(Supplier.DIDI.name());
			// For these three suppliers an empty flag map also hides the whole panel, whereas for
			// the first three an empty map hides each tile and then still calls
			// getServerMapValueSet.
			if (null != didimap && didimap.size() > 0) {
				if (null == didimap.get("enablecar") || !didimap.get("enablecar")) {
					view.setVisible(false, "flex_didicar");
				}
				TripCommonUtil.getServerMapValueSet(view, didimap, didiflexpanel);
			} else {
				view.setVisible(false, didiflexpanel);
			}

			Map<String, Boolean> meituanmap = map.get(Supplier.MEITUAN.name());
			if (null != meituanmap && meituanmap.size() > 0) {
				if (null == meituanmap.get("enabledinner") || !meituanmap.get("enabledinner")) {
					view.setVisible(false, "flex_meituandinner");
				}
				TripCommonUtil.getServerMapValueSet(view, meituanmap, meituanflexpanel);
			} else {
				view.setVisible(false, meituanflexpanel);
			}

			Map<String, Boolean> gaodemap = map.get(Supplier.GAODE.name());
			if (null != gaodemap && gaodemap.size() > 0) {
				if (null == gaodemap.get("enablecar") || !gaodemap.get("enablecar")) {
					view.setVisible(false, "flex_gaodecar");
				}
				TripCommonUtil.getServerMapValueSet(view, gaodemap, gaodeflexpanel);
			} else {
				view.setVisible(false, gaodeflexpanel);
			}
		}

		// Count and total amount of the orders the overtime helper returns for reminding, shown on
		// the two overdue labels.
		Map<String, Object> amoutmap = this.getUnConfirmOrderCountAndAmount();
		((Label) this.getControl("labelap_overduecount")).setText(String.valueOf(amoutmap.get("count")));
		// 查询当前组织本位币
		RequestContext requestContext = RequestContext.get();
		Long orgId = requestContext.getOrgId();
		// The overdue amount is formatted in the base currency of the current organization.
		DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(orgId);
		String amountStr = CommonServiceHelper.getCurUserAmountFormatValueByCurrency((BigDecimal) amoutmap.get("amount"), currency);
		((Label) this.getControl("labelap_overdueamount")).setText(amountStr);

		// When the travelnoone supplier is enabled, getCacheToken is called with a key of
		// TTRIPLOGINTOKEN plus the yyyyMMdd date plus the hour of day without padding, so 9
		// o'clock adds 9, not 09. A failure is only logged, so the page still loads.
		if (TripCommonUtil.isEnbleServer(Supplier.CHAILVYIHAO.name())) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateNowStr = sdf.format(new Date());
			int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			String currentTime = "TTRIPLOGINTOKEN" + dateNowStr + hour;
			try {
				TravelNoOneSync.getCacheToken(currentTime);
			} catch (Exception exception) {
				logger.info("获取差旅报销单token异常：{}", exception.getMessage());
			}
		}
	}

	/**
	 * Sums totalamount over the reminder orders; a null or empty list yields count 0 and amount
	 * ZERO. Example: two orders of 100 and 50.5 give count 2 and amount 150.5. A null totalamount
	 * would make add throw.
	 */
	private Map<String, Object> getUnConfirmOrderCountAndAmount() {
		long userId = Long.parseLong(RequestContext.get().getUserId());
		TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
		List<DynamicObject> overtimeOrderBills = helper.getOrderToRemind(userId);
		BigDecimal totalAmout = BigDecimal.ZERO;
		int count = 0;
		if (overtimeOrderBills != null && !overtimeOrderBills.isEmpty()) {
			for (int i = 0; i < overtimeOrderBills.size(); i++) {
				DynamicObject overtimeOrderBill = overtimeOrderBills.get(i);
				BigDecimal amount = (BigDecimal) overtimeOrderBill.get("totalamount");
				totalAmout = totalAmout.add(amount);
			}
			count = overtimeOrderBills.size();
		}
		Map<String, Object> map = new HashMap<>();
		map.put("count", count);
		map.put("amount", totalAmout);
		return map;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 日期
		DateFormat yearFm = new SimpleDateFormat("MM/yyyy");
		DateFormat dayFm = new SimpleDateFormat("dd");
		Date date = new Date();
		Label yearlabel = (Label) this.getControl("yearlabel");
		yearlabel.setText(yearFm.format(date));
		Label daylabel = (Label) this.getControl("daylabel");
		daylabel.setText(dayFm.format(date));
		Label weeklabel = (Label) this.getControl("weeklabel");
		String language = ResManager.getLanguage();
		// For Chinese UI languages the weekday name comes from the default locale; for every other
		// language it is forced to English.
		if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
			SimpleDateFormat weekFm = new SimpleDateFormat("EEEE");
			weeklabel.setText(weekFm.format(date));
		} else {
			SimpleDateFormat weekFm = new SimpleDateFormat("EEEE", Locale.ENGLISH);
			weeklabel.setText(weekFm.format(date));
		}

		SecureRandom secRandom = new SecureRandom();
        // nextDouble is in [0,1), so the index stays within 0 to length minus 1; with eight
        // images, 0.99 gives index 7.
        int imageRandom = (int) (secRandom.nextDouble() * backgroundImageArray.length);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("backgroundflex", "setBackgroundImg", new Object[] {backgroundImageArray[imageRandom]});

		Label citylabel = (Label) this.getControl("citylabel");
		// Same rule for the slogans: with sixteen entries, 0.5 gives index 8.
		int random = (int) (secRandom.nextDouble() * wordArray.length);
		citylabel.setText(wordArray[random]);
	}
	
	/**
	 * 校验用户白名单是否是预订前出差申请单
	 * 
	 * @return true/false
	 */
	private boolean isNeedTripReqBill() {
		// Loads the current user from the cache; the reservation control type comes from the
		// company of the department of the user's main job.
		Long userId = RequestContext.get().getCurrUserId();
		DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");

		// The first entry whose ispartjob is false is taken in collection order, even when several
		// main jobs exist.
		Optional<DynamicObject> mainJobOp = userInfo.getDynamicObjectCollection("entryentity").stream()
				.filter(e -> !e.getBoolean("ispartjob")).findFirst();
		// Without a main job, the type stays 0, which means no trip request is required.
		String tripReverseControlType = "0";
		if (mainJobOp.isPresent()) {
			Long companyId = CoreBaseBillServiceHelper
					.initCompanyByDept(ErCommonUtils.getPk(mainJobOp.get().getDynamicObject("dpt")));
			tripReverseControlType = SystemParamterUtil.getTripReserveControlType(companyId);
		}

		// Type 0 never requires a request, type 2 always does, and any other value requires one
		// unless the user has an enabled entry in er_businesswhitelist.
		if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "0")) {
			return false;
		} else if (org.apache.commons.lang.StringUtils.equals(tripReverseControlType, "2")) {
			return true;
		} else {
			return !QueryServiceHelper.exists("er_businesswhitelist", new QFilter[] {new QFilter("user", "=", userId),
					new QFilter("enble", "=", Boolean.TRUE)});
		}
	}
}
