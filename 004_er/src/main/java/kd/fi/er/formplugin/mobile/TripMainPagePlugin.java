/*
 * Drives the mobile travel home page: it fills the page's counters, low-carbon points board and
 * trip-days ranking, and opens the right form or list when a tile is tapped. The static controlMap
 * links clickable control keys to a MainPageModel holding the form id, caption, form type and
 * callback flag. registerListener subscribes those keys plus the menu keys that click handles
 * itself. afterCreateNewData grants first-entry points, fills the not-reimbursed counters and
 * computes the board rank and avatars into the myRank field; afterBindData then sets header and
 * menu visibility and may pop the overdue-order reminder. closedCallBack refreshes the counters
 * after any child form closes and handles returns from the add-new dialog and the reminder.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ai.util.AIPlatformUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.MobileFormPosition;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.IntegralServiceHelper;
import kd.fi.er.business.trip.overtime.TripOrderBillOvertimeHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang3.StringUtils;

public class TripMainPagePlugin extends AbstractFormPlugin {
	/**
	 * Shared by every instance and filled once in the static block; keys are control keys on the
	 * page, values describe the form click opens for them.
	 */
	protected final static Map<String, MainPageModel> controlMap = new HashMap<>();
	private static final Log logger = LogFactory.getLog(TripMainPagePlugin.class);
	/**
	 * Points granted by afterCreateNewData when isFirstEnterApp reports a zero count.
	 */
	public static final int INTEGRALSCORE = 10;
	/**
	 * App id set on every mobile list opened by showMobList and on forms opened from the add-new
	 * dialog.
	 */
	private static final String ER_APP_ID = "18XD+/5EDN8X";

	// 页头
	private static final String FLEX_HEADER = "flex_header";
	// 足迹
	private static final String FLEX_TRIPIMG = "flex_tripimg";

	/**
	 * Current user's place on the low-carbon board, written to labelap_myintegrerankv;
	 * afterCreateNewData overwrites it only when it finds a rank, otherwise it stays 1.
	 */
	private int myRank = 1;

	static {
		// Every control that makes up the points board (titles, values, the three avatars) maps to
		// the same er_integralboard_m entry, so a tap anywhere on the board opens it.
		controlMap.put(FLEX_TRIPIMG, new MainPageModel("er_timeline",
				ResManager.loadKDString("个人足迹", "TripMainPagePlugin_0", "fi-er-formplugin", new Object[0]),
				"5"));
		controlMap.put("mmutirptips", new MainPageModel("er_triptiplist",
				ResManager.loadKDString("差旅贴士", "TripMainPagePlugin_1", "fi-er-formplugin", new Object[0]),
				"5"));
		// The true fourth argument is the callback flag that click copies into the FormModel;
		// closedCallBack handles returns under the action id er_addNew_dialog, the same id as this
		// form.
		controlMap.put("floatbuttonap", new MainPageModel("er_addNew_dialog",
				ResManager.loadKDString("新增", "TripMainPagePlugin_2", "fi-er-formplugin", new Object[0]), "5",
				true));
		// 积分榜
		controlMap.put("flexp_lowintegral2", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		controlMap.put("flex_lowcarbonintegre", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		controlMap.put("labelap_myintegrerankv", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 我的排名标题
		controlMap.put("flex_myintegrerank", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 我的积分
		controlMap.put("labelap_lowcarbonintegrv", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 我的排名
		controlMap.put("labelap_myintegrerank", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		controlMap.put("labelap_lowcarbonintegre", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 头像三
		controlMap.put("image_avatarthrid", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 头像二
		controlMap.put("image_avatartwo", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));
		// 头像一
		controlMap.put("image_avatar", new MainPageModel("er_integralboard_m",
				ResManager.loadKDString("低碳积分榜", "TripMainPagePlugin_3", "fi-er-formplugin", new Object[0]), "5"));

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		// Registers the map keys, then the keys that click handles directly without a map entry,
		// so both sets reach click.
		this.addClickListeners(controlIds);
		this.addClickListeners(new String[] { "mnutriprequest", "mnutripreimbur", "flex_oustangding", "flex_waiting",
				"imag_help", FLEX_HEADER, "mnutripreimburgrid", "wf_mobile" });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// Defaults the app id to "tra" only when the caller left it null; a given app id is kept.
		FormShowParameter showParam = (FormShowParameter) e.getSource();
		Object appId = showParam.getAppId();
		if (appId == null)
			showParam.setAppId("tra");
	}

	public void afterBindData(EventObject e) {
		// The overdue-order check runs only when checkServerAuth returns false; header and menu
		// visibility are set in every case.
		boolean serverAuthChecked = TripUserGrantUtils.checkServerAuth(this.getView(), "", false);
		if (!serverAuthChecked) {
			checkOvertimeOrderBill();
		}
		setFlexHeader();
		setTripReimMenu();
	}

	/**
	 * 差旅报销展示形式控制
	 */
	private void setTripReimMenu() {
		// 差旅报销展示类型
		String tripReimType = SystemParamterUtil.getTripReimburseTypeByCurrentUser();
		// When the parameter is neither "card" nor "grid", both menus keep the visibility from the
		// form design.
		if (StringUtils.equals(tripReimType, "card")) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "mnutripreimbur" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "mnutripreimburgrid" });
		} else if (StringUtils.equals(tripReimType, "grid")) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "mnutripreimbur" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "mnutripreimburgrid" });
		}
	}

	private void setFlexHeader() {
		Long mainCompany = CommonServiceHelper.getCompanyIdByUserId(CommonServiceHelper.getCurrentUserID());
		Control header_banner = this.getControl(FLEX_HEADER);
		// The header is shown and the footprint tile hidden only when the header control exists,
		// the user's company resolves and isUseLittleKApp is true; in any other case the header is
		// hidden instead.
		if (header_banner != null && mainCompany != null && SystemParamterUtil.isUseLittleKApp(mainCompany))
			this.getView().setVisible(Boolean.valueOf(false), new String[] { FLEX_TRIPIMG });
		else
			this.getView().setVisible(Boolean.valueOf(false), new String[] { FLEX_HEADER });
	}

	private void checkOvertimeOrderBill() {
		// The request context holds the user id as a string; Long.parseLong throws
		// NumberFormatException if it is not numeric.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		TripOrderBillOvertimeHelper helper = new TripOrderBillOvertimeHelper();
		List<DynamicObject> overtimeOrderBill = helper.getOrderToRemind(userId);
		// The reminder opens only when at least one order is returned; its size goes to the dialog
		// as "count", and the close callback id routes the result to overtimeRemindClosedCallBack.
		if (!overtimeOrderBill.isEmpty()) {
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("count", overtimeOrderBill.size());
			Map<String, Object> para = new HashMap<>();
			para.put("formId", "er_overtime_remind");
			MobileFormShowParameter showParameter = (MobileFormShowParameter) FormShowParameter
					.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setPosition(MobileFormPosition.Bottom);
			showParameter.setCustomParams(customParam);
			CloseCallBack closeCallBack = new CloseCallBack(this, "er_overtime_remind");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = ((Control) evt.getSource());
		String key = control.getKey();
		FormModel formModel = null;
		Map<String, Object> customParamMap = new HashMap<>();
		// Null for keys that have no map entry, such as the list menus, help and approval keys.
		MainPageModel mainPageModel = controlMap.get(key);
		// Only the footprint branch uses this leader check, though it runs on every click.
		boolean flag = TripCommonUtil.isCurrentUserLeader(CommonServiceHelper.getCurrentUserID());
		// The footprint tile ignores its map entry: leaders get the er_trip_report form, everyone
		// else the personal er_timeline.
		if (FLEX_TRIPIMG.equals(key)) {
			if (flag) {
				formModel = new FormModel("er_trip_report",
						ResManager.loadKDString("足迹", "TripMainPagePlugin_4", "fi-er-formplugin", new Object[0]),
						"5");
			} else {
				formModel = new FormModel("er_timeline",
						ResManager.loadKDString("个人足迹", "TripMainPagePlugin_0", "fi-er-formplugin", new Object[0]),
						"5");
			}
		}
		else if(FLEX_HEADER.equalsIgnoreCase(key)) {
			// 启动通用智能助手
			AIPlatformUtil.invokeAIRobot(this.getView());
		}
		else if (mainPageModel != null) {
			formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
					mainPageModel.getFormType(), mainPageModel.getCallBack().booleanValue());

		}
		if ("mmutirptips".equals(key)) {
			formModel = new FormModel("er_triptiplist",
					ResManager.loadKDString("差旅贴士", "TripMainPagePlugin_1", "fi-er-formplugin", new Object[0]),
					"5");
		}
		// The list-opening branches below leave formModel null, so after showing the list the
		// method returns at the null check.
		if ("mnutriprequest".equals(key)) {
			showMobList("er_tripreqbill", "er_tripreqlisttemplate", customParamMap, null);
		}
		if ("flex_waiting".equals(key)) {
			// tabKey noReimburse opens the trip request list with a custom tab and the "待报销"
			// caption.
			customParamMap.put("tabKey", "noReimburse");
			showMobList("er_tripreqbill", "er_tripreqlisttemplate", customParamMap,
					ResManager.loadKDString("待报销", "TripMainPagePlugin_6", "fi-er-formplugin", new Object[0]));
		}
		if ("mnutripreimbur".equals(key)) {
			showMobList("er_tripreimbursebill", "er_tripreimbilltemplate", null, null);
		}
		if ("flex_oustangding".equals(key)) {
			// Uses the grid-style or card-style reimbursement form, as chosen by
			// getTripReimburseMobFormId.
			showMobList(getTripReimburseMobFormId(), "er_tripreimbilltemplate", null, null);
		}
		if (org.apache.commons.lang.StringUtils.equals(key, "mnutripreimburgrid")) {
			showMobList("er_tripreim_grid_mb", "er_tripreimbilltemplate", null, null);
		}

		if ("imag_help".equals(key)) {
			Map<String, Object> para = new HashMap<>();
			para.put("formId", "er_todotips");
			FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			// closedCallBack gets the action id "callBackName" for this dialog; it matches neither
			// branch there, so only the counters are refreshed.
			CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
			showParameter.setCloseCallBack(closeCallBack);
			this.getView().showForm(showParameter);
		}

		if ("wf_mobile".equals(key)) {
			// 打开审批待办
			String clientFullContextPath = RequestContext.get().getClientFullContextPath();// 获取当前请求的域名
			String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
			// The approval to-do page URL is the client's full context path plus the mobile.html
			// route, passed to er_wfmobilelist_mb as custom parameter "url".
			String url = clientFullContextPath + suffixUrl;
			Map<String, Object> custom_param = new HashMap<>();
			custom_param.put("url", url);
			Map<String, Object> paramMap = new HashMap<>();
			paramMap.put("formType", "5");
			paramMap.put("formId", "er_wfmobilelist_mb");
			paramMap.put("customParam", custom_param);
			paramMap.put("needCallBack", Boolean.FALSE);
			paramMap.put("formName", ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin", new Object[0]));
			ShowPageUtils.showPage(paramMap, this);
		}

		// Null when the key matched no form-opening branch or was handled by a list or dialog
		// branch above.
		if (formModel == null) {
			return;
		}
		String formId = formModel.getFormId();
		// An entry with an empty form id shows the "敬请期待" message in place of opening a form.
		if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
			this.getView().showMessage(
					ResManager.loadKDString("敬请期待", "TripMainPagePlugin_8", "fi-er-formplugin", new Object[0]));
			return;
		}
		ShowPageUtils.showPage(formModel, this);
	}

	/**
	 * 关联功能-打开移动列表页
	 * 
	 * @param billFormId
	 *            单据列表，显示的单据类型
	 * @param formId
	 *            列表模板，实际显示的列表模板
	 * @param paraMap
	 *            打开表单带过去的参数
	 * @param Caption
	 *            列表标题，为空时不设置
	 */
	private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String Caption) {
		MobileListShowParameter showParameter = new MobileListShowParameter();
		showParameter.setBillFormId(billFormId);
		showParameter.setFormId(formId);
		// Opens as a floating list under ER_APP_ID with setHasRight(true); caption and custom
		// parameters are set only when non-null.
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		showParameter.setAppId(ER_APP_ID);

		if (Caption != null) {
			showParameter.setCaption(Caption);
		}
		if (paraMap != null) {
			showParameter.setCustomParams(paraMap);
		}
		showParameter.setHasRight(true);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Runs before the action id is checked, so the waiting count and outstanding amount are
		// reloaded after any child form closes, whatever it was.
		initNotReimburse();
		String actionId = e.getActionId();
		if ("er_addNew_dialog".equalsIgnoreCase(actionId)) {
			if (e.getReturnData() != null) {
				FormModel formModel = (FormModel) e.getReturnData();
				if (formModel == null) {
					return;
				}
				String formId = formModel.getFormId();
				if (org.apache.commons.lang.StringUtils.isEmpty(formId)) {
					this.getView().showMessage(ResManager.loadKDString("敬请期待", "TripMainPagePlugin_8",
							"fi-er-formplugin", new Object[0]));
					return;
				}
				// A form returned without an app id gets ER_APP_ID; this page's own show parameter
				// is also switched to ER_APP_ID before the form is shown.
				FormShowParameter formShowParameter = formModel.getFormShowParameter();
				if (formShowParameter.getAppId() == null) {
					formShowParameter.setAppId(ER_APP_ID);
				}
				FormShowParameter viewFormShowParameter = this.getView().getFormShowParameter();
				viewFormShowParameter.setAppId(ER_APP_ID);
				ShowPageUtils.showPage(formModel, this);
			}
		} else if ("er_overtime_remind".equalsIgnoreCase(actionId)) {
			overtimeRemindClosedCallBack(e);
		}
	}

	private void overtimeRemindClosedCallBack(ClosedCallBackEvent e) {
		Object returnData = e.getReturnData();
		// Only the return value "go" opens the order view; any other value or null just closes the
		// reminder.
		if (returnData != null && "go".equals(returnData.toString())) {
			Map<String, Object> customParam = new HashMap<>();
			// 定位到实时渠道
			customParam.put("isRealTime", true);
			// 定位到逾期
			customParam.put("isOverdue", true);
			ShowPageUtils.showPage(
					new FormModel("er_vieworder",
							ResManager.loadKDString("查看订单", "TripMainPagePlugin_9", "fi-er-formplugin", new Object[0]),
							"5", false, customParam),
					this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Long userId = CommonServiceHelper.getCurrentUserID();
		// A zero count grants INTEGRALSCORE points and then writes a first-enter record for the
		// user.
		int count = IntegralServiceHelper.isFirstEnterApp(userId);
		if (count == 0) {
			IntegralServiceHelper.insertUserScore(userId, INTEGRALSCORE, false, false);
			IntegralServiceHelper.insertFirstEnterIntegralRescord(userId);
		}

		initNotReimburse();

		List<String> avatarList = new ArrayList<>();
		Long curUserId = CommonServiceHelper.getCurrentUserID();
		try {
			// The board covers users of the current user's main organisation as expanded by
			// getSubOrgLimitLevel with level limit 1; their rows come back from
			// getPraiseUserDataSet.
			long Orgid = UserServiceHelper.getUserMainOrgId(curUserId);
			logger.info("TripMainPagePlugin afterCreateNewData Orgid:"+Orgid+"_curUserId:"+curUserId);
			List<Long> Orgids = new ArrayList<>();
			Orgids.add(Orgid);
			List<Long> subOrgIds;

			subOrgIds = OrgUnitServiceHelper.getSubOrgLimitLevel(Orgids, 1, true);

			List<Long> allUserList0;

			allUserList0 = UserServiceHelper.getAllUsersOfOrg(subOrgIds, false);

			DynamicObjectCollection scoreDynamicObjects = IntegralServiceHelper.getPraiseUserDataSet(allUserList0,
					curUserId);
			int loginCount = IntegralServiceHelper.ishaveMyId(CommonServiceHelper
					.getCurrentUserID());
			logger.info("TripMainPagePlugin afterCreateNewData loginCount:"+loginCount);
			String myYearScore = "0";
			// A zero count puts the user after everyone listed: with 7 rows the rank is 8 and the
			// year score label shows "0".
			if (loginCount == 0) {
				myRank = scoreDynamicObjects.size() + 1;
			} else {
				//如果存在排名，表示有积分，有积分就一定会统计出年积分数
				DynamicObject myScore = IntegralServiceHelper.getMyScoreList(curUserId);
				myYearScore = myScore.getString("yearscore");
				if (scoreDynamicObjects != null && !scoreDynamicObjects.isEmpty()) {
					logger.info("TripMainPagePlugin afterCreateNewData scoreDynamicObjects.size:"+scoreDynamicObjects.size());
					int i = 0;
					// The collection's order is the ranking: the first three rows supply avatar
					// URLs, and the user's position i gives rank i+1, so a user at index 4 is
					// shown as 5.
					for (DynamicObject scoreDynamicObject : scoreDynamicObjects) {
						Long uid = scoreDynamicObject.getLong("user");
						//拿到前3的头像
						if (i < 3) {
							String avatarStr = scoreDynamicObject.getString("avatar");
							avatarList.add(UrlService.getImageFullUrl(avatarStr));
						}
						//拿到登录用户
						if (curUserId.equals(uid)) {
							myRank = i + 1;
						}
						i++;
					}
				}
			}
			logger.info("TripMainPagePlugin afterCreateNewData avatarList.size:"+avatarList.size());
			((Label) getControl("labelap_myintegrerankv")).setText(myRank + "");
			((Label) getControl("labelap_lowcarbonintegrv")).setText(myYearScore);
			// Avatar slots fill from the first; with two avatars the third slot and image_no3 are
			// hidden, with one the second and third slots and their number images are hidden, with
			// none nothing is changed.
			if (avatarList.size() >= 3) {
				String avatarListOne = avatarList.get(0);
				String avatarListTwo = avatarList.get(1);
				String avatarListThird = avatarList.get(2);
				((Image) getControl("image_avatar")).setUrl(avatarListOne);
				((Image) getControl("image_avatartwo")).setUrl(avatarListTwo);
				((Image) getControl("image_avatarthrid")).setUrl(avatarListThird);

			} else if (avatarList.size() == 2) {
				String avatarListOne = avatarList.get(0);
				String avatarListTwo = avatarList.get(1);
				((Image) getControl("image_avatar")).setUrl(avatarListOne);
				((Image) getControl("image_avatartwo")).setUrl(avatarListTwo);
				this.getView().setVisible(false, new String[] { "image_avatarthrid", "image_no3" });
			} else if (avatarList.size() == 1) {
				String avatarListOne = avatarList.get(0);
				((Image) getControl("image_avatar")).setUrl(avatarListOne);
				this.getView().setVisible(false,
						new String[] { "image_avatarthrid", "image_avatartwo", "image_no3", "image_no2" });
			}
			// The trip-days ranking is computed only when this view's entity is er_mainpage.
			if(org.apache.commons.lang.StringUtils.equals(this.getView().getEntityId(), "er_mainpage")) {
				setRankAndDays();
			}
		} catch (SQLException ex) {
			logger.error("TripMainPagePlugin>>>",ex);
		}
	}

	protected void initNotReimburse() {
		Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper
				.getCurrentUserID());

		// The not-reimbursed count for the waiting label comes from the "tripNotReimburseCount"
		// entry of the map.
		int tripNotReimburseCount = ((Integer) countMap.get("tripNotReimburseCount")).intValue();

		Long currentUserID = CommonServiceHelper.getCurrentUserID();
		logger.info("er outstandingamount userId:" + currentUserID);
		String amountStr = "0.00";
		BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);

		Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);

		Label labelap_watingv = (Label) this.getView().getControl("labelap_watingv");
		Label labelap_outstandingv = (Label) this.getView().getControl("labelap_outstandingv");

		DynamicObject currency = null;
		// The waiting label is always set; the outstanding label below is set only when the user
		// map has an org whose base currency resolves, otherwise it keeps its previous text.
		labelap_watingv.setText(tripNotReimburseCount + "");
		if (userMap != null) {
			DynamicObject dept = (DynamicObject) userMap.get("org");
			if (dept != null) {
				currency = BaseCurrencyServiceHelper.getBaseCurrencyObject((Long) dept.getPkValue());
				if(currency!=null) {
					AmountFormatsUtil.setAmountLabel(labelap_outstandingv, currency, amount);
				}
			}
		}


	}

	private void setRankAndDays() {
		String rank_day = getTripReqBillCount(CommonServiceHelper.getCurrentUserID());
		// 获取视图
		IFormView view = this.getView();
		// rank_day has the form "rank,days": "3,12" shows the current year, 12 trip days and rank
		// 3, shows flex_trip and hides labelap; a null or short value does the reverse.
		if (rank_day != null && org.apache.commons.lang.StringUtils.isNotBlank(rank_day)
				&& rank_day.split(",").length >= 2) {
			// 年份
			Label labelap_year1 = (Label) this.getView().getControl("labelap_year1");
			labelap_year1.setText((Calendar.getInstance().get(Calendar.YEAR)) + "");
			// 出差天数
			Label labelap_tripcount1 = (Label) this.getView().getControl("labelap_tripcount1");
			labelap_tripcount1.setText(rank_day.split(",")[1]);
			// 排名
			Label labelap_tripcount3 = (Label) this.getView().getControl("labelap_tripcount3");
			labelap_tripcount3.setText(rank_day.split(",")[0]);
			// 是否显示
			view.setVisible(true, new String[] { "flex_trip" });// 需要显示的
			view.setVisible(false, new String[] { "labelap" });
		} else {
			view.setVisible(false, new String[] { "flex_trip" });
			view.setVisible(true, new String[] { "labelap" });
		}
	}

	private String getTripReqBillCount(Long userId) {
		String result = null;// 排名，天数；
		DataSet dataSet = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			QFilter filter2 = new QFilter("billstatus", "in", new String[] { "E", "F", "G", "I" });
			int year = Calendar.getInstance().get(Calendar.YEAR);
			String startDateStr = year + "-01-01 00:00:00";
			String endDateStr = year + 1 + "-01-01 00:00:00";
			Date startDate = sdf.parse(startDateStr);
			Date endDate = sdf.parse(endDateStr);
			QFilter filter5 = new QFilter("renddate", ">", startDate);
			filter5.and(new QFilter("renddate", "<=", endDate));
			String selectFields = "id,renddate,rstartdate,applier.id";
			QFilter[] filters = new QFilter[] { filter2, filter5 };
			ORM orm = ORM.create();
			dataSet = orm.queryDataSet("whole.company.TripRank", "er_tripreqbill",
					selectFields, filters);

			// Day count includes both ends: a trip from the 3rd to the 5th counts 3 days, a
			// one-day trip counts 1.
			dataSet = dataSet.select(
					new String[] { "DATEDIF(rstartdate,renddate,\"D\")+1 as daycount", "renddate", "rstartdate",
							"applier.id", "id" });
			// Sums each applier's days and sorts by the total, highest first, which is the order
			// getRankAndDays counts through.
			DataSet dataSetTotal = dataSet.groupBy(new String[] { "applier.id" }).sum("daycount").finish()
					.orderBy(new String[] { "daycount desc" });// 天数排序
			result = getRankAndDays(dataSetTotal, userId);
		} catch (Exception e) {
			logger.info("获取排名错误：" + e.getMessage());
		} finally {
			// By this point dataSet refers to the result of select, and that is the dataset closed
			// here.
			if (dataSet != null) {
				dataSet.close();
			}
		}
		return result;
	}

	/**
	 * Rank counts the rows before the user's row; column 0 is the applier id and column 1 the
	 * summed days. With rows (A,20),(B,15),(user,15) the result is "3,15": equal totals still get
	 * separate ranks, in row order.
	 */
	private String getRankAndDays(DataSet dataSet, Long userId) {
		Long tripDayCount = 0L;
		int rank = 1;
		for (Row row : dataSet) {
			if (row.get(0).equals(userId)) {// 获取当前用户的id
				tripDayCount = (Long) row.get(1);
				break;
			}
			rank++;// 获取排名
		}
		// A user with no row, or with zero summed days, gets null, which hides the ranking block.
		if (tripDayCount.longValue() == 0L)
			return null;
		return rank + "," + tripDayCount;
	}

	protected String getTripReimburseMobFormId() {
		// Picks the grid-style mobile reimbursement form when ErStdConfig enables it, otherwise
		// the card-style bill form.
		return ErStdConfig.isEnableGridStyleInTripReimMob() ? "er_tripreim_grid_mb" : "er_tripreimbursebill";
	}
}
