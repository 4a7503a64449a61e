/*
 * Connects expense bills to the integration service through DispatchServiceHelper calls on the
 * "isc"/"iscb" app. It looks up integration scheme numbers in the key/value entries of the
 * er_isc_setting record, translates bills into target documents, calls remote facades and flows,
 * and builds connection maps. It also runs a one-click initialization. checkExistBefore picks the
 * bill or report register and ensures a self-connection and data source. It then imports the .dts
 * resources directly, or after the overwrite confirmation that importConfirmCallBack handles;
 * importDTS then enables triggers, releases service flows and starts the items listed under
 * executeNow. The static jsonuri carries the chosen register from checkExistBefore to
 * executeDtsNow, so the two must run in that order within one flow.
 */
package kd.fi.er.business.isc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.fileservice.ErFileUtils;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.Resource;

/**
 * Every member is static; jsonuri is the only field that changes after class load, and it is
 * shared by all callers.
 */
public class IscHelper {

	private static final Log logger = LogFactory.getLog(IscHelper.class);

	/**
	 * TRIGGER_ENTITY and SERVICEFLOW_ENTITY are the entities that checkExistBefore queries and
	 * that enableDts enables or releases.
	 */
	private static final String TRIGGER_ENTITY = "isc_data_copy_trigger";
	private static final String SERVICEFLOW_ENTITY = "isc_service_flow";
	/**
	 * DATATRIGGER and SERVICEFLOW are used as keys of the map returned by checkExistBefore and as
	 * keys inside the executeNow JSON object, so they must match the register file.
	 */
	private static final String DATATRIGGER = "dataTrigger";
	private static final String SERVICEFLOW = "serviceFlow";
	private static final String EXECUTENOW = "executeNow";
	/**
	 * Used both as the callback id of the overwrite confirm and as the id that
	 * importConfirmCallBack tests, so the two must stay identical.
	 */
	public static final String ACTIONID_ISOVERRIDEIMPORT = "isOverrideImport";
	private static final String TRIPREQBILL = "er_tripreqbill";

	private static final String TRIPREQLOANBILL = "er_triploanbill";

	/**
	 * Replaces the reimbursement key when the bill's billkind is "1", which sends the
	 * shared-budget lookup to a separate setting entry.
	 */
	private static final String TRIPREIMBILL_GRID = "er_tripreimbill_grid";

	/**
	 * Setting key whose value is the connection configuration number required by doEASFacade and
	 * execBudgetService.
	 */
	private static final String ISC_DB_LINK_NUMBER = "isc_database_link_number";


	public static final String IS_QUERY_EAS_BUDGET_NOW = "is_query_eas_budget_now";
	// EAS公共facade服务
	private static final String SYNC_EAS_COMMON_FACADE = "facade://com.kingdee.eas.cp.bc.app.FetchDataFacade:syncData4ng";

	private static final String SYNC_EAS_GETAPPROVE = "facade://com.kingdee.eas.cp.bc.app.FetchDataFacade:getApprove";

	// 公共facade服务的参数
	private static final String SYNC_EAS_COMMON_FACADE_METHOD = "method";

	private static final String SYNC_EAS_COMMON_FACADE_DATA = "dataJson";

	// facade调用EAS接口管控方法值
	public static final String EAS_METHOD_CHECKBUDGET = "checkEASBillBudget";

	public static final String EAS_METHOD_CHECKBUDGETWITHRETURN = "checkEASBillBudgetReturn";

	public static final String EAS_METHOD_CHECKBUDGETAFTERBGRETURN = "checkEASBillBudgetAfterBgReturn";

	public static final String EAS_METHOD_QUERYBUDGET = "queryEASBillBudget";

	public static final String EAS_METHOD_QUERYBUDGET_BTN = "btnQueryEASBillBudget";

	/**
	 * Holds "bill" or "report" after checkExistBefore has run; executeDtsNow reads it to pick the
	 * matching executeNow block.
	 */
	public static String jsonuri = " ";

	/**
	 * 根据业务数据id和启动方案匹配规则,获取EAS中对应的单据id
	 *
	 * @param entityName
	 *            -单据标识
	 * @param businessKey
	 *            -单据id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEasId(String entityName, Object businessKey) {
		// 集成服务云-启动方案-映射值查询
		String rulenumber = getRuleNumber(entityName, businessKey);
		// A null or empty rule number returns null without any remote call.
		if (StringUtils.isNotEmpty(rulenumber)) {
			Map<String, Object> result;
			// Passed unchanged as the third argument of findMappingValue.
			int extendType = 2;
			try {
				logger.info("开始调用集成服务云findMappingValue");
				result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
						"ISCDataCopyService", "findMappingValue", new Object[]{rulenumber, businessKey.toString(),
								extendType});
				logger.info("结束调用集成服务云findMappingValue");
				// Only a Boolean TRUE under "success" counts; a string "true" or a missing key
				// yields null.
				if (!Boolean.TRUE.equals(result.get("success"))) {
					return null;
				}
			} catch (Exception e) {
				logger.error("EAS集成,报错", e);
				return null;
			}
			return result;
		}
		return null;
	}

	private static String getRuleNumber(String entityName, Object businessKey) {
		if (TRIPREQBILL.equals(entityName)) {
			// 如果当前单据为差旅申请单,则特殊处理一下,判断是否借款申请,如果不是则取entityName标识
			// 否则key取借款单的entityName,查询启动方案时需要
			DynamicObject reqbill = BusinessDataServiceHelper.loadSingle(businessKey, TRIPREQBILL, "isloan");
			entityName = getKeyInISCSetting(reqbill);
		}
		return getISCSettingValue(entityName);
	}

	/**
	 * 获取单据对应的iscSetting中的key，差旅申请单进行特殊处理，判断是否是借款申请单
	 *
	 * @param billDo
	 * @return key
	 */
	public static String getKeyInISCSetting(DynamicObject billDo) {
		// Example: a trip request with isloan set returns "er_triploanbill"; with isloan clear it
		// returns "er_tripreqbill"; any other bill returns its own type name.
		String entityName = billDo.getDynamicObjectType().getName();
		if (TRIPREQBILL.equals(entityName)) {
			// 如果当前单据为差旅申请单,则特殊处理一下,判断是否借款申请,如果不是则取entityName标识
			// 否则key取借款单的entityName,查询启动方案时需要
			boolean isTripReqLoan = billDo.getBoolean("isloan");
			if (isTripReqLoan) {
				entityName = TRIPREQLOANBILL;
			}
		}
		return entityName;
	}


	public static String getEasBgIscNumber(DynamicObject billDo) {
		String  entityName = getKeyInISCSetting(billDo);
		String easBgIscNumber;
		//判断是否开启EAS共享预算
		easBgIscNumber =getEasShareBgIscNumber(billDo);
		//未启用共享预算时取普通预算启动方案
		if (easBgIscNumber==null) {
			easBgIscNumber = getISCSettingValue(entityName + "_isc_eas_budget");
		}
		logger.info(String.format("单据%s获取到的预算启动方案编码为：%s", billDo.getDataEntityType().getDisplayName().getLocaleValue(),easBgIscNumber));
		return easBgIscNumber;
	}





	/**
	 * Plain substring test on the scheme number; the argument must not be null.
	 */
	public static boolean isEasShareBudget(String iscNumber) {
		return iscNumber.contains("_share(IERP-EAS)");
	}


	/**
	 * 获取差旅报销单是否启用EAS共享预算，是返回已配置预算编码否则返回空
	 * 根据iscSettingKey从iscSetting中配置的值中获取是否开启EAS共享预算管控
	 *
	 * @param billDo 单据DO
	 * @return EAS共享预算编码
	 */
	public static String getEasShareBgIscNumber(DynamicObject billDo) {
		String easShareBudgetIscNumber = null;
		String iscSettingKey = getKeyInISCSetting(billDo);
		DynamicObjectType billDt = billDo.getDynamicObjectType();
		DataEntityPropertyCollection billProperties = billDt.getProperties();
		//根据开关iscSetting中的差旅报销单key，对差旅报销单走共享或非共享的iscSetting中的key进行区分
		if (StringUtils.equalsIgnoreCase(iscSettingKey, "er_tripreimbursebill")) {
			//增加校验billkind是否存在
			if (billProperties.get("billkind") != null && billDo.getString("billkind").equals("1")) {
				iscSettingKey = TRIPREIMBILL_GRID;
			}
		}
		//单据不含“isbeforeshare”字段或未勾选时不走共享预算
		if (billProperties.get("isbeforeshare") != null && billDo.getBoolean("isbeforeshare")) {
			//取共享预算启动方案
			easShareBudgetIscNumber = getISCSettingValue(iscSettingKey + "_eas_shareBudget");
			// An empty value becomes null so that getEasBgIscNumber falls back to the ordinary
			// budget scheme.
			if (easShareBudgetIscNumber == null || easShareBudgetIscNumber.isEmpty()) {
				logger.info(String.format("IscHelper>>>[iscSetting key=%s]已启用分摊预算查询，但未找到相应的预算集成方案。", iscSettingKey));
				easShareBudgetIscNumber = null;
			} else {
				logger.info(String.format("IscHelper>>>[iscSetting key=%s]已启用分摊预算查询，对应的集成方案编码为：%s", iscSettingKey, easShareBudgetIscNumber));
			}
		} else {
			logger.info(String.format("IscHelper>>>[iscSetting key=%s]未启用分摊预算查询。", iscSettingKey));
		}
		return easShareBudgetIscNumber;
	}

	public static String getISCSettingValue(String key) {
		// Reads the cached record numbered "setting" and scans its entries in order; the first
		// entry whose key equals the argument wins, and null is returned when the record or key is
		// absent.
		DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting",
				"id,entryentity.key,entryentity.value",
				new QFilter[]{new QFilter("number", "=", "setting")});
		if (setting != null) {
			DynamicObjectCollection collection = setting
					.getDynamicObjectCollection("entryentity");
			for (int i = 0; i < collection.size(); i++) {
				if (collection.get(i).get("key")
						.equals(key)) {
					return collection.get(i)
							.getString("value");
				}
			}
		}
		return null;
	}

	/**
	 *
	 * 获取eas连接信息
	 */
	public static Map<String, Object> getErLinkMap() {
		// Returns an empty map, never null, when no config or no entries exist; for a duplicate
		// key the later entry overwrites the earlier one.
		Map<String, Object> map = Maps.newHashMap();

		// 查询eas的连接信息
		QFilter qFilter = new QFilter("slnName", "=", "eas");
		QFilter[] filters = new QFilter[]{qFilter};
		DynamicObject dbConfig = BusinessDataServiceHelper
				.loadSingleFromCache("er_config_webservice", "id, f7propery.key, f7propery.val", filters);
		// load动态对象集合
		if (dbConfig != null) {
			// 获取配置项目
			DynamicObjectCollection coll = dbConfig.getDynamicObjectCollection("f7propery");

			if (coll != null && coll.size() > 0) {
				// 遍历存储键值对
				for (DynamicObject obj : coll) {
					map.put(obj.getString("key"), obj.getString("val"));
				}
			}
		}
		return map;
	}

	/**
	 *
	 * 从集成云获取eas信息
	 */
	public static Map<String, Object> getIscLinkMap(String iscNumber) {
		// 集成服务云-启动方案-获取方案的目标系统连接信息
		DynamicObject linkInfo = null;
		// Any exception from the remote call is logged and turned into null, the same as an empty
		// answer.
		try {
			linkInfo = (DynamicObject) DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
					"getConnInfoByTriggerNumber", new Object[]{iscNumber, false});

		} catch (Exception e) {
			logger.error(String.format(
					"EAS集成,根据方案编码%s,调用集成云未获取到目标系统连接信息,异常信息:",
					iscNumber), e);
			return null;
		}

		if (linkInfo == null) {
			logger.info("EAS集成,根据方案编码未获取到目标系统连接信息");
			return null;
		}

		return buildIscLinkMap(linkInfo);
	}

	public static Map<String, Object> buildIscLinkMap(DynamicObject linkInfo) {
		if (linkInfo == null) {
			return null;
		}

		Map<String, Object> map = Maps.newHashMap();
		try {

			// Example: server_ip "host" and server_port "8080" give "host:8080". Any exception
			// while reading these fields makes the whole method return null.
			Object ip_port = linkInfo.getString("server_ip").concat(":").concat(linkInfo.getString("server_port"));
			map.put("ip_port", ip_port);
			map.put("userName", linkInfo.get("user"));
			map.put("password", linkInfo.get("password"));
			// slnName and language are fixed values, not read from the connection record.
			map.put("slnName", "eas");
			map.put("dcName", linkInfo.get("data_center"));
			map.put("language", "l2");
			map.put("http_protocal", linkInfo.get("http_protocal"));
		} catch (Exception e) {
			logger.error(
					"EAS集成,集成云连接配置不正确,请检查连接配置。异常信息:", e);
			return null;
		}

		// 从设置获取dbType
		DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_isc_setting",
				"dbtype", new QFilter[]{new QFilter("number", "=", "setting")});

		// The database type comes from the setting record, not from the connection; without it the
		// method returns null even when the connection fields are complete.
		if (setting == null || setting.get("dbtype") == null) {
			logger.info("EAS集成,集成云设置[er_isc_setting]功能未设置数据库类型");
			return null;
		}
		map.put("dbType", setting.get("dbtype"));

		return map;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> buildTargetBillMap(DynamicObject srcBill, String number) {
		// 苍穹根据集成方案编码转换EAS单据实体
		logger.info("EAS集成,苍穹根据集成方案编码转换EAS单据实体,集成方案编码:" + number);
		// Same object, not a copy; the bill itself is serialized and converted.
		DynamicObject newSrcBill = srcBill;

		logger.info("EAS集成,苍穹单据实体为:" + SerializationUtils.toJsonString(newSrcBill));
		Map srcBillMap = DynamicObjConverToMapUtil.convertDynamicObjToMap(newSrcBill);

		logger.info("EAS集成,苍穹单据简要实体为:" + SerializationUtils.toJsonString(srcBillMap));


		List<Map<String, Object>> srcBillList = new ArrayList<>();
		srcBillList.add(srcBillMap);
		// translate receives the scheme number and a one-element list, and the first element of
		// its "data" list is taken as the result.
		Map<String, Object> convertBillMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
				"ISCDataCopyService", "translate", new Object[]{number, srcBillList});

		// An empty or null reply throws, so callers never receive a null map.
		if (convertBillMap == null || convertBillMap.size() < 1) {
			throw new KDBizException(ResManager.loadKDString("苍穹根据集成方案编码转换EAS单据实体失败,转换后实体为空",
					"IscHelper_0", "fi-er-business", new Object[]{}));
		}

		// "success" is parsed from its string form, so Boolean true or the string "true" in any
		// case passes. When "msg" is missing, the exception text ends with "null".
		if (!Boolean.parseBoolean(String.valueOf(convertBillMap.get("success")))) {
			Object msg = convertBillMap.get("msg");
			String errorMsg = null;
			if (msg != null) {
				errorMsg = String.valueOf(msg);
			}
			throw new KDBizException(String.format("%1$s%2$s",
					ResManager.loadKDString("苍穹根据集成方案编码转换EAS单据实体失败,异常信息:", "IscHelper_1", "fi-er-business",
							new Object[]{}),
					errorMsg));
		}

		Map<String, Object> targetBillMap = (Map<String, Object>) ((List<Object>) convertBillMap.get("data")).get(0);
		logger.info("EAS集成,转换后的EAS单据实体为:" + SerializationUtils.toJsonString(targetBillMap));

		return targetBillMap;
	}

	/**
	 * 通过苍穹根据集成方案编码转换单据实体获取
	 *
	 * @param srcBill
	 * @param number
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String buildTargetBillJson(DynamicObject srcBill, String number) {

		Map<String, Object> targetBillMap = buildTargetBillMap(srcBill, number);
		// 表头预算数为null时补0
		if (targetBillMap.get("budgetDo") == null) {
			targetBillMap.put("budgetDo", BigDecimal.valueOf(0.0));
		}
		if (targetBillMap.get("entries") != null) {
			List<Map<String, Object>> entrys = (List<Map<String, Object>>) targetBillMap.get("entries");
			// 移除分录id，分录预算数为null时补0
			for (Map<String, Object> entry : entrys) {
				if (entry.get("id") != null) {
					entry.remove("id");
				}
				if (entry.get("budgetDo") == null) {
					entry.put("budgetDo", BigDecimal.valueOf(0.0));
				}
				if (entry.get("budgetDoOri") == null) {
					entry.put("budgetDoOri", BigDecimal.valueOf(0.0));
				}
			}
		}
		return SerializationUtils.toJsonString(targetBillMap);
	}

	/**
	 * EAS接口服务
	 *
	 * @param method
	 * @param dataJson
	 * @return
	 */
	public static Object doEASFacade(String method, Object dataJson) {
		// The target facade expects exactly the keys "method" and "dataJson".
		Map<String, Object> paramsMap = new HashMap<>(2);
		paramsMap.put(SYNC_EAS_COMMON_FACADE_METHOD, method);
		paramsMap.put(SYNC_EAS_COMMON_FACADE_DATA, dataJson);

		return doEASFacade(SYNC_EAS_COMMON_FACADE, paramsMap);
	}

	/**
	 * 执行eas接口
	 *
	 * @param facade
	 * @param paramsMap
	 */
	private static Object doEASFacade(String facade, Map<String, Object> paramsMap) {
		String cn_number = getISCSettingValue(ISC_DB_LINK_NUMBER);
		logger.info(String.format(
				"EAS集成,根据集成云-连接配置编码:%s,执行目标系统facade,执行的方法method:%s,入参dataJson:%s", cn_number,
				facade, paramsMap));
		// The check comes after the log line, so a blank number is still logged before the
		// exception is thrown.
		if (StringUtils.isBlank(cn_number)) {
			throw new KDBizException(ResManager.loadKDString("集成云设置-连接配置编码不存在,请联系管理员!", "IscHelper_2",
					"fi-er-business", new Object[]{}));
		}

		Object responseData = DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCDataCopyService",
				"callFacadeService", new Object[]{cn_number, facade, paramsMap});
		logger.info("EAS集成,执行目标系统facade,返回信息为:" + SerializationUtils.toJsonString(responseData));

		return responseData;
	}

	public static String getEasApproves(String easId) {
		Map<String, Object> paramsMap = new HashMap<>(1);
		paramsMap.put("billId", easId);
		Object approves = doEASFacade(SYNC_EAS_GETAPPROVE, paramsMap);

		// A null reply stays null; any other reply is returned as its toString form.
		return approves == null ? null : approves.toString();
	}

	/**
	 * 解析eas接口管控异常提示，服务云集成方案只支持200字符串的，过滤掉栈信息，只返回异常message
	 *
	 * <pre>
	 * Caused by: com.kingdee.eas.cp.bc.api.BgControlException: 当前单据没有对应的预算关联,请核对
	 * 	at com.kingdee.eas.cp.bc.app.FetchDataFacadeControl._doAtc(FetchDataFacadeControl.java:270)
	 * 		at com.kingdee.eas.cp.bc.app.FetchDataFacadeControl._doCheckEASBillBudget(FetchDataFacadeControl.java:453)
	 * 			at com.kingdee.eas.cp.bc.app.FetchDataFacadeControl._doCheckEASBillAddBudget(FetchDataFacadeControl.java:669)
	 * 			at com.kingdee.eas.cp.bc.app.FetchDataFacadeControl.checkEASBillAddBudget(FetchDataFacadeControl.java:116)
	 * </pre>
	 *
	 * @param error
	 * @return
	 */
	public static String getExceptionDescription(String error) {

		// Blank input, including null, gives an empty string.
		if (StringUtils.isBlank(error)) {
			return "";
		}

		// Example: "BgControlException: bad at Foo" gives start 19 (the marker's length) and the
		// remainder " bad at Foo". The first "at" is at 5, so " bad " is returned. Without this
		// marker, the text after the last "Exception:" (10 characters) is used, or the whole
		// string when neither marker exists.
		int start = error.lastIndexOf("BgControlException:");

		if (start == -1) {
			start = error.lastIndexOf("Exception:");
			start = start == -1 ? 0 : start + 10;
		} else {
			start += 19;
		}

		String substring = error.substring(start);
		int end = substring.indexOf("at");

		// With no "at" or one beyond 200 characters, the result is cut to at most 200 characters.
		if (end == -1 || end > 200) {
			end = substring.length() > 200 ? 200 : substring.length();
		}

		return error.substring(start, start + end);
	}

	/**
	 * 执行eas预算单提交接口
	 *
	 * @param flowNumber
	 * @param method
	 * @param targetJson
	 * @return 集成流程输出中的budgetResult
	 */
	public static Object execBudgetService(String flowNumber, String method, String targetJson) {
		String cn_number = getISCSettingValue(ISC_DB_LINK_NUMBER);
		if (StringUtils.isBlank(cn_number)) {
			throw new KDBizException(ResManager.loadKDString("集成云设置-连接配置编码不存在,请联系管理员!", "IscHelper_2",
					"fi-er-business", new Object[]{}));
		}
		// The flow receives its inputs in this order: connection number, method, target JSON.
		List<Object> inputs = Lists.newArrayList(cn_number, method, targetJson);
		Map<String, Object> responseData = doISCFlowService(flowNumber, inputs);
		// The call is treated as succeeded unless errorCode is the string "false"; the success
		// path returns output.budgetResult.
		if (!"false".equals(responseData.get("errorCode"))) {
			@SuppressWarnings("unchecked")
			Map<String, Object> output = (Map<String, Object>) responseData.get("output");
			return output.get("budgetResult");
		}
		// The failure path throws with the flow's message as the only argument.
		throw new KDException(new ErrorCode("", ""), new Object[]{(String) responseData.get("message")});
	}

	/**
	 * 执行集成云流程
	 *
	 * @param flowNumber
	 * @param inputs
	 * @return
	 */
	private static Map<String, Object> doISCFlowService(String flowNumber, List<Object> inputs) {
		logger.info(String.format("doISCFlowService :flowNumber:%s,inputs:%s",
				flowNumber, StringUtils.join(inputs)));
		@SuppressWarnings("unchecked")
		Map<String, Object> responseData = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc", "iscb",
				"IscFlowService", "execute", new Object[]{flowNumber, inputs});
		logger.info("执行iscflow,返回信息为:" + SerializationUtils.toJsonString(responseData));

		return responseData;
	}


	public static void importConfirmCallBack(MessageBoxClosedEvent evt, IFormView view) throws IOException {
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		//导入覆盖确认
		if (StringUtils.equals(IscHelper.ACTIONID_ISOVERRIDEIMPORT, callBackId) && MessageBoxResult.Yes.equals(result)) {
			importDTS(view);
		}
	}

	public static String checkISCSelfishConnection() {
		String failureMsg = "";

		String dataBaseLinkEntityId = "isc_database_link";
		// Looks for connection records carrying the preset dum_link marker; when none exists, one
		// is created with fixed number, type and marker and saved.
		Map<Object, DynamicObject> dataBaseLinksDO = BusinessDataServiceHelper.loadFromCache(dataBaseLinkEntityId,
				"", new QFilter[]{new QFilter("dum_link", "=", "0COJ5GJ+UJWT")});
		DynamicObject dataBaseLinkDO = null;
		if (dataBaseLinksDO.size() < 1) {
			MainEntityType dataBaseLinkDT = MetadataServiceHelper.getDataEntityType(dataBaseLinkEntityId);
			DynamicObject dataBaseLinkDTO = new DynamicObject(dataBaseLinkDT);
			dataBaseLinkDTO.set("number", "PREINS_SELF");
			dataBaseLinkDTO.set("name", ResManager.loadKDString("预置当前账套连接",
					"IscHelper_10", "fi-er-business", new Object[]{}));
			dataBaseLinkDTO.set("database_type", "self");
			dataBaseLinkDTO.set("dum_link", "0COJ5GJ+UJWT");
			dataBaseLinkDTO.set("isv", "kingdee.fi.er");
			Object[] dataBaseLinkDOs = SaveServiceHelper.save(dataBaseLinkDT, new Object[]{dataBaseLinkDTO});
			if (dataBaseLinkDOs.length == 1) {
				dataBaseLinkDO = (DynamicObject) dataBaseLinkDOs[0];
				logger.info("IscHelper>>>checkISCSelfishConnection:没有找到自连接类型的连接配置。新创建的连接配置pk：" + ErCommonUtils.getPk(dataBaseLinkDO));
			}
		} else {
			// With several matches, the first value of the returned map is used.
			dataBaseLinkDO = dataBaseLinksDO.values().toArray(new DynamicObject[0])[0];
			logger.info("IscHelper>>>checkISCSelfishConnection:使用客户自己的自连接类型连接配置。pk：" + ErCommonUtils.getPk(dataBaseLinkDO));

		}

		// A "test" operation is run on the chosen connection, and its validation messages become
		// the returned failure text; an empty string means the test passed.
		OperationResult dataBaseLinkOR = OperationServiceHelper.executeOperate("test", dataBaseLinkEntityId, new Object[]{ErCommonUtils.getPk(dataBaseLinkDO)}, OperateOption.create());
		failureMsg = outputFailureMsg(dataBaseLinkOR, null);

		// Only after a passing test is the data source numbered "KDIERP" created, or every
		// existing one pointed at this connection, and then saved.
		if (failureMsg.isEmpty()) {
			String dataSourceManageEntityId = "isc_data_source";
			DynamicObject[] dataSourceManageDOs = BusinessDataServiceHelper.load(dataSourceManageEntityId,
					"number,name,dblink,enable", new QFilter[]{new QFilter("number", "=", "KDIERP")});
			if (dataSourceManageDOs==null||dataSourceManageDOs.length==0) {
				MainEntityType dataSourceManageDT = MetadataServiceHelper.getDataEntityType(dataSourceManageEntityId);
				DynamicObject dataSourceManageDO = new DynamicObject(dataSourceManageDT);
				dataSourceManageDO.set("number", "KDIERP");
				dataSourceManageDO.set("name", ResManager.loadKDString("预置当前苍穹",
						"IscHelper_11", "fi-er-business", new Object[]{}));
				dataSourceManageDO.set("dblink", dataBaseLinkDO);
				dataSourceManageDO.set("enable","1");
				dataSourceManageDOs=new DynamicObject[]{dataSourceManageDO};
			}else{
				DynamicObject finalDataBaseLinkDO = dataBaseLinkDO;
				Arrays.stream(dataSourceManageDOs).forEach(e -> e.set("dblink", finalDataBaseLinkDO));
			}
			SaveServiceHelper.save(dataSourceManageDOs);
		}

		return failureMsg;
	}


	public static Map<String, DynamicObject[]> checkExistBefore(IFormView view, boolean isShowMsg) throws IOException {

		Map<String, DynamicObject[]> existDtsMap = new HashMap<>();
		JSONArray dataTriggers;
		JSONArray serviceFlows;
		//判断是否是合同单据列表的一键初始化
		if ("bos_list".equals(view.getFormShowParameter().getFormId()) && "er_contractbill".equals(((ListShowParameter) view.getFormShowParameter()).getBillFormId())) {
			jsonuri = "bill";
			dataTriggers = IscHelper.dtsBillRegister.dataTrigger;
			// The bill register may have no serviceFlow array, so an empty array stands in to keep
			// the query and logging working.
			serviceFlows = IscHelper.dtsBillRegister.serviceFlow == null ? new JSONArray() : IscHelper.dtsBillRegister.serviceFlow;
		} else {
			jsonuri = "report";
			dataTriggers = IscHelper.dtsRegister.dataTrigger;
			serviceFlows = IscHelper.dtsRegister.serviceFlow;
		}


		// The connection check runs on each call, including the second call that enableDts makes,
		// and on failure an empty map is returned.
		String selfishConnectionMsg = checkISCSelfishConnection();
		if (!selfishConnectionMsg.isEmpty()) {
			view.showErrorNotification(String.format(ResManager.loadKDString("创建自身数据源连接失败，原因如下：\n%1$s",
					"IscHelper_9", "fi-er-business", new Object[]{}), selfishConnectionMsg));
			return existDtsMap;
		}


		logger.info("IscHelper#checkExistBefore>>>" + dataTriggers.toJSONString());
		// Loads the records whose numbers appear in the register; each map key is added only when
		// at least one record is found.
		DynamicObject[] dataTriggerDO = BusinessDataServiceHelper.load(TRIGGER_ENTITY,
				"id,number,enable,trigger_type,expired_time", new QFilter[]{new QFilter("number",
						"in", dataTriggers)});
		if (dataTriggerDO.length != 0) {
			existDtsMap.put(DATATRIGGER, dataTriggerDO);
		}

		logger.info("IscHelper#checkExistBefore>>>" + serviceFlows.toJSONString());
		DynamicObject[] serviceFlowDO = BusinessDataServiceHelper.load(SERVICEFLOW_ENTITY, "id",
				new QFilter[]{new QFilter("number", "in", serviceFlows)});
		if (serviceFlowDO.length != 0) {
			existDtsMap.put(SERVICEFLOW, serviceFlowDO);
		}

		// With nothing already present, the user's check imports straight away (enableDts's check
		// after an import does not). When something already exists, the import waits for the user
		// to confirm overwriting through importConfirmCallBack.
		if (isShowMsg && dataTriggerDO.length == 0 && serviceFlowDO.length == 0) {
			importDTS(view);
		}

		if (isShowMsg && (dataTriggerDO.length != 0 || serviceFlowDO.length != 0)) {
			view.showConfirm(ResManager.loadKDString("是否覆盖导入？", "IscHelper_7", "fi-er-business", new Object[]{}),
					ResManager.loadKDString("检测到系统中已经存在启动方案及服务流程，若选择覆盖导入则会将以前数据集成方案的修改清除掉。数据无价，请谨慎操作。\n" +
							"点击\"确定\"将会覆盖导入，\"取消\"则不导入。", "IscHelper_8", "fi-er-business", new Object[]{}), MessageBoxOptions.OKCancel,
					ConfirmTypes.Default, new ConfirmCallBackListener(IscHelper.ACTIONID_ISOVERRIDEIMPORT));
		}

		return existDtsMap;
	}

	private static void importDTS(IFormView view) throws IOException {
		//根据当前列表单据确定导入目录
		String uri = "";
		// Picks the import directory with the same rule that checkExistBefore uses for the
		// register.
		if ("bos_list".equals(view.getFormShowParameter().getFormId()) && "er_contractbill".equals(((ListShowParameter) view.getFormShowParameter()).getBillFormId())) {
			uri = "bill";
		} else {
			uri = "report";
		}
		// The directory is checked first, then its files are imported.
		ErFileUtils.checkFileExists(uri + "/");
		ErFileUtils.impoortDTSFile(uri);
		// enableDts and executeDtsNow are combined with &&, so nothing is executed when enabling
		// fails, and the success message shows only when both return true.
		if (enableDts(view) && executeDtsNow()) {
			view.showMessage(ResManager.loadKDString("报表一键初始化成功。", "IscHelper_5", "fi-er-business", new Object[]{}));
		}
	}

	/**
	 * The static block runs on first access to a field, reading and parsing
	 * report/dtsRegister.json once; the parsed arrays are then shared by all callers.
	 */
	public static class dtsRegister {
		static JSONArray dataTrigger;
		static JSONArray serviceFlow;
		static JSONObject executeNow;

		static {
			String dtsRegisterJSONStr = ErFileUtils.readFile(kd.fi.er.business.fileservice.ErFileUtils.checkFileExists("report/dtsRegister.json"));
			JSONObject dtsRegster = (JSONObject) JSONObject.parse(dtsRegisterJSONStr);
			dataTrigger = (JSONArray) dtsRegster.get("dataTrigger");
			serviceFlow = (JSONArray) dtsRegster.get("serviceFlow");
			executeNow = (JSONObject) dtsRegster.get("executeNow");
		}
	}

	/**
	 * Same as dtsRegister, but loaded from bill/dtsRegister.json for the contract bill list.
	 */
	public static class dtsBillRegister {
		static JSONArray dataTrigger;
		static JSONArray serviceFlow;
		static JSONObject executeNow;

		static {
			String dtsRegisterJSONStr = ErFileUtils.readFile(kd.fi.er.business.fileservice.ErFileUtils.checkFileExists("bill/dtsRegister.json"));
			JSONObject dtsRegster = (JSONObject) JSONObject.parse(dtsRegisterJSONStr);
			dataTrigger = (JSONArray) dtsRegster.get("dataTrigger");
			serviceFlow = (JSONArray) dtsRegster.get("serviceFlow");
			executeNow = (JSONObject) dtsRegster.get("executeNow");
		}
	}


	private static boolean enableDts(IFormView view) throws IOException {
		String failureMsg;
		// checkExistBefore is called again with isShowMsg false, so no confirm dialog appears and
		// nothing is imported again.
		Map<String, DynamicObject[]> existDtsMap = IscHelper.checkExistBefore(view, false);

		// The arrays come from a fresh lookup made after the import, so newly imported triggers
		// and flows are included.
		DynamicObject[] dataTriggerDO = existDtsMap.get(DATATRIGGER);
		OperationResult enableDataTriggerResult = OperationServiceHelper.executeOperate("enable", TRIGGER_ENTITY,
				dataTriggerDO, OperateOption.create());
		if (!enableDataTriggerResult.isSuccess()) {
			// Errors with code "errorcode_001" are ignored; when every error has that code,
			// processing goes on to the service flows.
			failureMsg = outputFailureMsg(enableDataTriggerResult,
					errorInfo -> !errorInfo.getErrorCode().equals("errorcode_001"));
			if (!failureMsg.isEmpty()) {
				view.showErrorNotification(String.format(ResManager.loadKDString("启动方案启用失败，原因如下：\n%1$s",
								"IscHelper_4", "fi-er-business", new Object[]{}), failureMsg));
				return false;
			}
		}

		DynamicObject[] serviceFlowDO = existDtsMap.get(SERVICEFLOW);
		// Service flows are made active by the "release" operation rather than "enable".
		OperationResult enableSerivceFlowResult = OperationServiceHelper.executeOperate("release",
				SERVICEFLOW_ENTITY, serviceFlowDO, OperateOption.create());
		if (!enableSerivceFlowResult.isSuccess()) {
			failureMsg = outputFailureMsg(enableSerivceFlowResult, null);
			if (!failureMsg.isEmpty()) {
				view.showErrorNotification(String.format(ResManager.loadKDString("服务流程启用失败，原因如下：\n%1$s",
								"IscHelper_6", "fi-er-business", new Object[]{}), failureMsg));
				return false;
			}
			return false;
		}
		return true;
	}

	private static boolean executeDtsNow() {
		// Which executeNow block is used depends on the value that checkExistBefore last stored in
		// jsonuri.
		JSONObject executeNowJSONObject = "bill".equals(jsonuri) ? IscHelper.dtsBillRegister.executeNow : IscHelper.dtsRegister.executeNow;

		JSONArray dataTriggerNumbers = (JSONArray) executeNowJSONObject.get(DATATRIGGER);
		// 立即执行数据复制触发器
		List<String> dataTriggerExecuteResults = dataTriggerNumbers.stream().map(number -> {
					@SuppressWarnings("unchecked")
					Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("isc",
							"iscb", "ISCDataCopyService", "execute", new Object[]{number, null, null});
					if (result != null) {
						return (String) result.get("trigger_number");
					}
					return null;
				}
		).collect(Collectors.toList());

		JSONArray serviceFlowNumbers = (JSONArray) executeNowJSONObject.get(SERVICEFLOW);
		// Each listed flow is started, and the id it returns is kept.
		List<Long> serviceFlowExecuteResults = serviceFlowNumbers.stream().map(number -> {
					// 立即执行服务流程
					Long flowId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "start",
							new Object[]{number});
					return flowId;
				}
		).collect(Collectors.toList());

		return dataTriggerNumbers.size() == dataTriggerExecuteResults.size()
				&& serviceFlowNumbers.size() == serviceFlowExecuteResults.size();

	}

	/**
	 * Flattens all validation errors into one text, one message per line. A null predicate keeps
	 * every error; an empty result means no validation message, even if the operation failed for
	 * another reason.
	 */
	private static String outputFailureMsg(OperationResult operationResult, Predicate<OperateErrorInfo> predicate) {
		return operationResult.getValidateResult().getValidateErrors().stream().flatMap(e -> e.getAllErrorInfo().stream()).filter(
				Optional.ofNullable(predicate).orElse(errorInfo -> Boolean.TRUE)).map(OperateInfo::getMessage).collect(Collectors.joining("\n"));
	}

	public static void readDts(Resource[] resources) {
		// Each resource is read and imported in turn; an IOException is logged and the loop
		// continues with the next resource.
		Arrays.stream(resources).forEach(e -> {
			try {
				readDts(ErFileUtils.readFile(e.getInputStream()));
			} catch (IOException ioException) {
				logger.error("IscHelper>>>readDts:导入dts文件失败。");
				logger.error(ioException);
			}
		});
	}

	public static void readDts(String dtsContent) {
		// The content goes to importResourceWithPattern with the fixed flag true.
		DispatchServiceHelper.invokeBizService("isc", "iscb", "IscResourceService", "importResourceWithPattern",
				new Object[]{dtsContent, true});
	}

	public static boolean isDtsFile(File file) {
		// Splits the file name on dots and looks for a part equal to "dts": "a.dts" and
		// "a.dts.bak" match, "adts" does not.
		return Arrays.asList(file.getName().split("\\.")).contains("dts");
	}

	public static boolean isIntegratedWithEAS() {
		// Integration counts as present when the preset data source record with the fixed id
		// exists.
		return getPresetDataSourceOfEAS() != null;
	}

	public static DynamicObject getPresetDataSourceOfEAS() {
		return getPresetDataSource(646975250281566208L);
	}


	public static boolean isIntegratedWithXK() {
		return getPresetDataSourceOfXK() != null;
	}


	public static DynamicObject getPresetDataSourceOfXK() {
		return getPresetDataSource(772210344872678400L);
	}

	/**
	 * Looks up a cached isc_data_source record by id and returns null when none exists.
	 */
	private static DynamicObject getPresetDataSource(long id) {
		return BusinessDataServiceHelper.loadSingleFromCache("isc_data_source",
				new QFilter[]{new QFilter("id", "=", id)});
	}
}
