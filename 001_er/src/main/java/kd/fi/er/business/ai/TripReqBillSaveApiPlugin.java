/*
 * Handles a voice-assistant command that creates a trip request bill without submitting it.
 * Parameters are first completed by ErAIService.preHandleData and then mapped to bill fields by
 * parseAIObjectByKey. They are saved through the OperationWebApi "save" service, and the reply is
 * either a text message or a link to the mobile form. The ApiResult is set on the event before
 * ApiResultProcessor.processUrl post-processes it. query narrows the city and currency lookups
 * made while the spoken values are mapped.
 */
package kd.fi.er.business.ai;

import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.webapi.OperationWebApi;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ApiResultProcessor;

public class TripReqBillSaveApiPlugin extends AbstractBillWebApiPlugin {
	private static final Log logger = LogFactory.getLog(TripReqBillSaveApiPlugin.class);
	private static final String CUSTPARAM = "custParam";
	private static final String BIZ_APPID = "appId";

	@Override
	public void doAICommand(AICommandEvent e) {
		long startTime = System.currentTimeMillis();
		logger.info("进入TripReqBillSaveApiPlugin doAICommand方法，开始执行时间：" + System.currentTimeMillis());
		AICommand cmd = e.getCommand();
		Map params = cmd.getParameter();
		logger.info(params.toString());
		String error = null;
		// preHandleData changes params in place, so it must run before parseAIObjectByKey reads
		// them. Its error goes back as a failed result without any save.
		error = ErAIService.preHandleData(params);
		if (error != null) {
			ApiResult result = new ApiResult();
			result.setSuccess(false);
			result.setMessage(error);
			e.setResult(result);
			return;
		}
		Map bizData = parseAIObjectByKey(params);
		String bizAppId = "tra";
		String formId = getFormId();
		// The app id is fixed to "tra". It is written into the saved data and also into the app
		// parameter of the returned URL.
		bizData.put("appid", bizAppId);
		String jsondata = SerializationUtils.toJsonString(bizData);
		logger.info(jsondata);
		ApiResult ret = executeSaveOperation(formId, jsondata);
		ResponseModel responseData;
		if (!ret.getSuccess()) {
			// 创建失败
			String pkId = ret.getMessage();
			if (pkId == null || pkId.isEmpty()) {
				pkId = ResManager.loadKDString("业务平台创建表单失败。",
						"TripReqBillSaveApiPlugin_0", "fi-er-business", new Object[0]);
			}
			responseData = ResponseModel.createTextResponse(pkId);
			logger.info("创建表单失败。" + "formId=" + formId + " bizAppId=" + bizAppId + params
					+ ret.getErrorCode() + ret.getMessage());
		} else {
			// 创建成功
			String pkId = parsePkId(ret);
			if (pkId == null) {
				// 没有获得pkId
				responseData = ResponseModel.createTextResponse(
						ResManager.loadKDString("业务平台创建表单失败,pkId为空",
								"TripReqBillSaveApiPlugin_4", "fi-er-business", new Object[0]));
				// The flag is cleared so that the final step builds a failure message even though
				// the save reported success.
				ret.setSuccess(false);
				logger.info("创建表单失败,save得到pkId为空," + "formId=" + formId + " bizAppId=" + bizAppId + params
						+ ret.getErrorCode() + ret.getMessage());
			} else {
				// 返回URL
				StringBuilder url = new StringBuilder("/mobile.html#/form/");
				url.append(formId).append("_mob").append("?");
				url.append("billStatusValue=1&").append("pkId=").append(pkId);
				url.append("&returnDefaultHome=true&isAI=true&app=").append(bizAppId);
				UrlModel urlModel = new UrlModel();
				MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
				urlModel.setTitle(dataEntityType.getDisplayName().getLocaleValue());
				urlModel.setUrl(url.toString());
				logger.info(url.toString());
				urlModel.setContent(
						ResManager.loadKDString("单据已生成，您可以登录PC端修改或提交。",
								"TripReqBillSaveApiPlugin_2", "fi-er-business", new Object[0]));
				responseData = ResponseModel.createUrlResponse(urlModel);
			}
		}
		// Only a success carries the response model as data. A failure gets a message joining the
		// reply text, the error code and the original message, so the save message can appear
		// twice.
		if (ret.getSuccess()) {
			ret.setData(responseData);
		} else {
			ret.setMessage(responseData.getContent() + ret.getErrorCode() + ret.getMessage());
		}
		e.setResult(ret);
		// 解析url
		ApiResultProcessor.processUrl(e);
		long endTime = System.currentTimeMillis();
		logger.info("結束doAICommand方法，总共执行时间：" + (endTime - startTime));
	}

	// 调webapi save
	private ApiResult executeSaveOperation(String formId, String data) {
		// The service is called under the app that FormService reports for the form. The JSON
		// reply is turned back into an ApiResult.
		String invokeAppid =
				ServiceFactory.getService(FormService.class).getAppId(formId);
		String result = (String) DispatchServiceHelper.invokeBOSService(invokeAppid,
				OperationWebApi.class.getSimpleName(), "save", new Object[] { formId, data });
		Map ret = SerializationUtils.fromJsonString(result, Map.class);
		return ApiResult.fromMap(ret);
	}

	// 从返回值中获取第一个id成功的pkId
	private String parsePkId(ApiResult ret) {
		Object data = ret.getData();
		if (data instanceof Map) {
			@SuppressWarnings("unchecked")
			List<Object> pkIds = (List<Object>) ((Map) data).get("successPkIds");
			if (pkIds == null || pkIds.isEmpty()) {
				return null;
			}
			return pkIds.get(0).toString();

		}
		return null;
	}

	protected DynamicObjectCollection query(String entityName, String selectFields,
			QFilter[] filters, String orderBys, int top) {
		// Only the first filter survives: its property and value become a prefix match limited to
		// enabled city records. For example, value "Shen" turns into like "Shen%". An empty
		// filters array throws here.
		if ("bd_admindivision".equals(entityName)) {
			String property = filters[0].getProperty();
			String cityName = (String) filters[0].getValue();
			filters = new QFilter[] {new QFilter(property, " like ", cityName + "%"),
					new QFilter("enable", "=", "1"), new QFilter("iscity", "=", "1")};
		}
		if ("bd_currency".equals(entityName)) {
			// Currency lookups keep only an id match on the first filter's value.
			filters = new QFilter[] {new QFilter("id", "=", filters[0].getValue())};
		}
		return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
	}
}
