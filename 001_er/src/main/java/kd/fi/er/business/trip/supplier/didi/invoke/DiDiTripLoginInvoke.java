/*
 * Builds the single sign-on URL that opens the DiDi enterprise H5 page for the current user, then
 * opens it in the form view or reports why it could not. login() reads the DiDi supplier settings,
 * and getH5SignUrl picks one of two DiDi endpoints: the grant endpoint when the user has DiDi
 * servers granted, otherwise the plain encrypted-login endpoint. Both paths sign their request
 * parameters with the supplier's reservedfield1 key, call DiDi over HTTP GET and return the
 * encrypt_str from the reply, or null or an empty string on failure. DiDi's error text is kept in
 * errorMsg so that process() can show it later.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.TripSyncDataMappingModel;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.function.AbstractLoginInvoke;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.TripSyncDataMappingUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.common.ExternalConstants;

import org.apache.commons.lang.StringUtils;

public class DiDiTripLoginInvoke extends AbstractLoginInvoke {

	private static final Log logger = LogFactory.getLog(DiDiTripLoginInvoke.class);

	/**
	 * Holds DiDi's errmsg from the last error reply in this instance; process() appends it to its
	 * failure message. It is not set when the failure was a missing token or an exception.
	 */
	private String errorMsg;

	@Override
	public String login() {
		// The map supplies appkey, orationid and reservedfield1 to the methods below; the result
		// is the finished H5 URL, or an empty string when no encrypted string could be obtained.
		Map<String, String> bizInfoMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
		return getH5SignUrl(bizInfoMap);

	}

	/**
	 * 获取H5Url
	 */
	private String getH5SignUrl(Map<String, String> supplierMap) {
		String loginEncryptStr;
		// 获取当前用户授权地点的滴滴企业版H5的加密串
		DynamicObjectCollection servers = TripUserGrantUtils.getServers(Supplier.DIDI.name());
		// A non-empty server collection sends the user through the grant endpoint, which also
		// passes realname, budget centre and company-money settings; otherwise the plain login
		// endpoint is called.
		if (CollectionUtils.isNotEmpty(servers)) {
			loginEncryptStr = getGrantUrl(supplierMap);
		} else {
			loginEncryptStr = getLoginEncryptStr(supplierMap);
		}

		// Both null and a "" from a missing token end the login here, so no partial URL is built.
		if (StringUtils.isEmpty(loginEncryptStr)) {
			logger.info("商旅集成,滴滴登录,获取当前用户登录地点企业H5的加密串为空.");
			return "";
		}

		StringBuilder h5UrlBuilder = new StringBuilder(loginEncryptStr);

		// The encrypted string returned by DiDi forms the start of the URL, and the appkey is
		// appended after it as the client id.
		h5UrlBuilder.append("&client_id =").append(supplierMap.get("appkey"));
		// 订单查询跳转
		if ("orderlist".equals(param.get("businessType"))) {
			// Only the businessType value orderlist adds a jump to the order list page; any other
			// or missing value opens the default page.
			h5UrlBuilder.append("&jumpPage=orderlist");
		}
		logger.info("商旅集成,滴滴登录,h5Url已生成");
		return h5UrlBuilder.toString();
	}

	/**
	 * 获取登录滴滴企业版加密串
	 */
	protected String getLoginEncryptStr(Map<String, String> supplierMap) {
		// Stays null on an error reply or an exception, so callers get null there and an empty
		// string only when no token is cached.
		String encrypt_str = null;
		try {
			// 拼接登录滴滴企业版参数
			String client_id = supplierMap.get("appkey");
			String company_id = supplierMap.get("orationid");
			String access_token = DiDiServiceUtil.getCacheToken(new Date());
			// Without a cached token no signed request can be made; the empty string returned here
			// makes getH5SignUrl stop without building a URL.
			if (access_token == null) {
				logger.info("商旅集成,滴滴登录,获取token为空.");
				return "";
			}
			// The sign is computed over exactly the fields sent in the request map below, minus
			// sign itself, so these two maps must be kept in step.
			HashMap<String, Object> signMap = new HashMap<>();
			signMap.put("client_id", client_id);
			signMap.put("company_id", company_id);
			signMap.put("access_token", access_token);
			signMap.put("app_type", 2);
			String employeePhone = (String) param.get("tel");
			signMap.put("phone", employeePhone);
			// 员工工号
			String employeeNumber = param.get("number") != null ? (String) param.get("number") : "";
			signMap.put("employee_number", employeeNumber);
			// Unix time in seconds; the same string goes into the signed map and the request, so
			// the sign matches the timestamp actually sent.
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			signMap.put("timestamp", timestamp);
			String signKey = supplierMap.get("reservedfield1");
			// 生成sign
			String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);

			// 参数拼接
			Map<String, Object> h5LoginparamMap = new HashMap<>();
			h5LoginparamMap.put("client_id", client_id);
			h5LoginparamMap.put("company_id", company_id);
			h5LoginparamMap.put("access_token", access_token);
			h5LoginparamMap.put("timestamp", timestamp);
			h5LoginparamMap.put("app_type", 2);
			h5LoginparamMap.put("phone", employeePhone);
			h5LoginparamMap.put("employee_number", employeeNumber);
			h5LoginparamMap.put("sign", h5LoginSign);

			JSONObject result = HttpServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("getLoginEncryptKey"),
					h5LoginparamMap, JSONObject.class);
			// errno 0 marks success, and the reply's data object is read as a HashMap to get
			// encrypt_str. errno is parsed from its string form, so a missing errno throws and
			// ends in the catch below.
			if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
				HashMap<String, Object> data = (HashMap) result.get("data");
				encrypt_str = (String) data.get("encrypt_str");
			} else {
				// Saved for process(), which repeats it in its own failure message after this
				// notification.
				errorMsg = (String) result.get("errmsg");
				logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
				IFormView view = (IFormView) param.get("view");
				view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
				encrypt_str = null;
			}
		} catch (Exception e) {
			// Any exception, such as a failed HTTP call or an unexpected reply shape, is shown to
			// the user and the method returns null; errorMsg is left unchanged.
			IFormView view = (IFormView) param.get("view");
			view.showErrorNotification(e.getMessage());
		}
		return encrypt_str;
	}

	@Override
	protected void process(String loginString) {

		// Opens the built URL in the view when it is non-empty; otherwise shows the localised
		// failure prefix followed by errorMsg.
		IFormView formView = (IFormView) param.get("view");
		if (!StringUtils.isEmpty(loginString)) {
			((IFormView) param.get("view")).openUrl(loginString);
		} else {
			formView.showMessage(String.format("%1$s%2$s", ResManager
					.loadKDString("登录滴滴企业版页面失败,原因:", "DiDiTripLoginInvoke_0", "fi-er-business", new Object[0]), errorMsg));
		}
	}

	/**
	 * Calls the grant login endpoint, which adds the user's localised name, is_remark,
	 * use_company_money and, when found, the budget centre to the login fields. On success it also
	 * stores DiDi's member_id as the outer id of this user's mapping. On an error reply or
	 * exception it sets the view's custom param error to true and returns null; it returns an
	 * empty string when no token is cached.
	 */
	private String getGrantUrl(Map<String, String> supplierMap) {
		String encrypt_str = null;
		List<TripSyncDataMappingModel> dataMappingList = new ArrayList<>();
		try {
			// 拼接登录滴滴企业版参数
			String client_id = supplierMap.get("appkey");
			String company_id = supplierMap.get("orationid");
			String access_token = DiDiServiceUtil.getCacheToken(new Date());
			if (access_token == null) {
				logger.info("商旅集成,滴滴登录,获取token为空.");
				return "";
			}
			Object name = param.get("name");
			String realName = "";
			// Only an OrmLocaleValue name yields a real name, taken in the current locale;
			// anything else sends an empty realname.
			if (name instanceof OrmLocaleValue) {
				OrmLocaleValue nameLocale = (OrmLocaleValue) name;
				realName = nameLocale.getLocaleValue();
			}

			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			HashMap<String, Object> signMap = Maps.newHashMapWithExpectedSize(16);

			// A null result leaves budget_center_id out of both maps below. When no org mapping or
			// user is found the result is 0, and that value is sent as is.
			Object budgetCenterId = getBudgetCenterId();

			// 1 when the dtrip_use_company_money switch is on, else 0; unlike the budget centre it
			// is always sent.
			Integer useCompanyMoney = getUseCompanyMoney();

			signMap.put("client_id", client_id);
			signMap.put("company_id", company_id);
			signMap.put("access_token", access_token);
			signMap.put("app_type", 2);
			signMap.put("timestamp", timestamp);
			String employeePhone = (String) param.get("tel");
			signMap.put("phone", employeePhone);
			signMap.put("realname", realName);
			String employeeNumber = param.get("number") != null ? (String) param.get("number") : "";
			signMap.put("employee_number", employeeNumber);
			signMap.put("is_remark", 2);

			if (budgetCenterId != null) {
				signMap.put("budget_center_id", budgetCenterId);
			}
			signMap.put("use_company_money", useCompanyMoney);
			String signKey = supplierMap.get("reservedfield1");
			// 生成sign
			String h5LoginSign = DiDiServiceUtil.genSign(signMap, signKey);

			// 参数拼接
			Map<String, Object> h5LoginparamMap = new HashMap<>();
			h5LoginparamMap.put("client_id", client_id);
			h5LoginparamMap.put("company_id", company_id);
			h5LoginparamMap.put("access_token", access_token);
			h5LoginparamMap.put("timestamp", timestamp);
			h5LoginparamMap.put("app_type", 2);
			h5LoginparamMap.put("phone", employeePhone);
			h5LoginparamMap.put("employee_number", employeeNumber);
			h5LoginparamMap.put("is_remark", 2);
			h5LoginparamMap.put("realname", realName);

			if (budgetCenterId != null) {
				h5LoginparamMap.put("budget_center_id", budgetCenterId);
			}
			h5LoginparamMap.put("use_company_money", useCompanyMoney);
			h5LoginparamMap.put("sign", h5LoginSign);
			logger.info("即将登录授权接口DIDI");
			JSONObject result = HttpServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("grantLoginEncryptKey"),
					h5LoginparamMap, JSONObject.class);
			logger.info("授权接口返回errno:{}", result.get("errno"));

			Object errno = result.get("errno");
			// errno 50252 is treated as the user not yet being synced to DiDi: the user is asked
			// to retry and a background task pushes this user to DiDi. encrypt_str stays null, so
			// the method ends by returning null.
			if (Integer.parseInt(String.valueOf(errno)) != 0) {
				// 50252 == 返回数据说,还未同步滴滴-->做个补偿
				if (Integer.parseInt(String.valueOf(errno)) == 50252) {
					errorMsg = (String) result.get("errmsg");
					logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
					IFormView view = (IFormView) param.get("view");
					view.getFormShowParameter().setCustomParam("error", "true");
					view.showErrorNotification("正在同步人员,请稍后重试");
					// 起个线程去同步一下
					ThreadPools.executeOnce(String.valueOf(new SecureRandom().nextDouble()),
							new Runnable() {
								@Override
								public void run() {
									// Runs on a pool thread under a random task key, so each
									// failed login starts its own one-off task. It looks the user
									// up in bos_user by employee number and passes that primary
									// key as a one-element userList, with didi set to 1, to the
									// DiDi trip service's user sync.
									String tmpNumber = employeeNumber;
									ITripService iTripService = TripServiceFactory.getTripService("DiDiTripService");
									Map<String, Object> params = new HashMap<>(1);
									DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
											"bos_user", new QFilter[] { new QFilter("number", "=", tmpNumber) });
									params.put("userList", Collections.singletonList(ErCommonUtils.getPk(dynamicObject)));
									params.put("didi", 1);
									iTripService.synUserToTrip(params);
								}
							});
				} else {
					errorMsg = (String) result.get("errmsg");
					logger.info("商旅集成,滴滴登录,员工工号为:" + employeeNumber + "登录失败原因:" + result.get("errmsg"));
					IFormView view = (IFormView) param.get("view");
					view.getFormShowParameter().setCustomParam("error", "true");
					view.showErrorNotification(result.get("errmsg") == null ? "" : result.get("errmsg").toString());
					encrypt_str = null;
					return null;
				}
			} else {
				// 登录成功，需要记录滴滴侧人员ID
				HashMap<String, Object> data = (HashMap) result.get("data");
				// The URL is kept even if recording the member id below fails, because that
				// failure is only logged.
				encrypt_str = (String) data.get("encrypt_str");
				// 保存滴滴侧人员ID
				try {
					TripSyncDataMappingModel TripSyncDataMappingObj = new TripSyncDataMappingModel("bos_user",
							Supplier.DIDI.name());
					Object outdataid = data.get("member_id");
					// Without member_id nothing is saved and the encrypted string is returned at
					// once.
					if (outdataid == null) {
						logger.info("滴滴单点授权URL是否为空:{}", encrypt_str == null);
						return encrypt_str;
					}
					String userNumber = employeeNumber;
					TripSyncDataMappingObj.setNumber(userNumber);
					// member_id is parsed as a long, so a non-numeric id throws into the inner
					// catch and the login still succeeds.
					TripSyncDataMappingObj.setOutdataid(Long.parseLong(outdataid.toString()));
					dataMappingList.add(TripSyncDataMappingObj);
					// 保存
					TripSyncDataMappingUtil.saveTripSyncDataMapping(dataMappingList);
				} catch (Exception e) {
					logger.error("商旅集成,滴滴授权登录,员工工号为:" + employeeNumber + "记录滴滴侧人员ID失败原因:", e);
				}

			}

		} catch (Exception e) {
			// Any failure in building or calling the grant request is logged, flagged on the view
			// and shown to the user, and the method returns null.
			logger.error("授权接口失败:", e);
			IFormView view = (IFormView) param.get("view");
			view.getFormShowParameter().setCustomParam("error", "true");
			view.showErrorNotification(e.getMessage());
		}
		logger.info("滴滴单点授权URL是否为空:{}", encrypt_str == null);
		return encrypt_str;
	}

	private Integer getUseCompanyMoney() {
		return TripSyncConfigUtil.getBoolean("dtrip_use_company_money") ? 1 : 0;
	}

	/**
	 * Maps the current user's department, company or accounting org to DiDi's budget centre id
	 * through the bos_org rows of the DiDi data mapping, using innerdataid as key and outdataid as
	 * value. It returns 0 when no mapping exists or the user is not found. It returns null when
	 * the chosen org has no mapping or the setting is outside 0 to 3.
	 */
	private Object getBudgetCenterId() {
		QFilter uFilter = new QFilter("server", "=", Supplier.DIDI.name());
		uFilter.and(new QFilter("datatype", "=", "bos_org"));
		Map<Object, Object> dataOrgMappingMap =
				TripSyncDataMappingUtil.getDataMappingMapByFilter(uFilter, "innerdataid", "outdataid");
		if (dataOrgMappingMap.isEmpty()) {
			return 0;
		}

		DynamicObject userInfo = BusinessDataServiceHelper.loadSingle(
				"bos_user",
				"id,number,entryentity.dpt,entryentity.ispartjob,entryentity.id",
				new QFilter[] { new QFilter("id", "=", RequestContext.get().getCurrUserId()) });

		if (userInfo == null) {
			return 0;
		}

		// The budget_center_id setting picks the org and defaults to 1: 0 and 2 use the
		// department, 1 the department's company and 3 the department's accounting org. Example:
		// with setting 3 and department 100, the accounting org of 100 is looked up and its mapped
		// outer id is returned.
		int paramValue = TripSyncConfigUtil.getIntValue("budget_center_id", 1);

		Object budgetCenterId = null;

		Long dptId = getDptId(userInfo);

		logger.info("当前人员部门ID:{}", dptId);

		switch (paramValue) {
			case 0:
			case 2:
				// 使用个人所在部门
				budgetCenterId = dataOrgMappingMap.get(dptId);
				break;
			case 1:
				// 通过用户部门来取所归属的公司组织ID
				Long companyId = CoreBaseBillServiceHelper.initCompanyByDept(dptId);
				logger.info("当前人员公司ID:{}", companyId);
				budgetCenterId = dataOrgMappingMap.get(companyId);
				break;
			case 3:
				// 通过当前所在部门的核算组织
				Long accountOrgId = CoreBaseBillServiceHelper.getAccountOrgId(Long.parseLong(dptId.toString()));
				logger.info("当前人员核算组织ID:{}", accountOrgId);
				budgetCenterId = dataOrgMappingMap.get(accountOrgId);
				break;
		}
		return budgetCenterId;
	}

	/**
	 * Returns the dpt of the last entry whose ispartjob is false, or 0 when there are no entries
	 * or every entry is part-time. Example: entries [dept 10 part-time, dept 20 main] give 20.
	 */
	private Long getDptId(DynamicObject userInfo) {
		Long dptId = 0L;
		DynamicObjectCollection entryEntity = userInfo.getDynamicObjectCollection("entryentity");
		int size = entryEntity.size();
		for (int i = 0; i < size; i++) {
			DynamicObject dynamicObject = entryEntity.get(i);
			boolean ispartjob = dynamicObject.getBoolean("ispartjob");
			if (!ispartjob) {
				// 未兼职的人员使用主任职的部门来计算
				dptId = ErCommonUtils.getPk(dynamicObject.get("dpt"));
			}
		}
		return dptId;
	}

}
