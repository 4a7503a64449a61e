/*
 * Creates and then submits a trip request bill from a voice-assistant command. Parameters are
 * completed by ErAIService.preHandleData, checked for a trip type, mapped by parseAIObjectByKey
 * and saved through OperationWebApi "save". The first saved pk is then passed to "submit" via
 * executeOperationForWeb. Success returns a link to the mobile form and a message with the bill
 * number read back from the stored bill. A failure at any step returns a text message instead. The
 * ApiResult is set on the event and then post-processed by ApiResultProcessor.processUrl.
 */
package kd.fi.er.business.ai;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.ai.model.ResponseModel;
import kd.bos.ai.model.UrlModel;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.entity.DynamicObject;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ApiResultProcessor;

public class TripReqBillSubmitApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(TripReqBillSubmitApiPlugin.class);
    private static final String CUSTPARAM = "custParam";
    private static final String BIZ_APPID = "appId";

    @Override
    public void doAICommand(AICommandEvent e) {
        long startTime = System.currentTimeMillis();
        logger.info("进入TripReqBillSubmitApiPlugin doAICommand方法，开始执行时间：" + startTime);
        AICommand cmd = e.getCommand();
        Map params = cmd.getParameter();
        logger.info(params.toString());

        String error = null;
        error = ErAIService.preHandleData(params);

        // preHandleData fills triptype only when a default trip type exists, so it can still be
        // null here. The check runs only when preprocessing succeeded, and an empty string passes
        // because only null is tested.
        if (error == null && params.get("triptype") == null) {
            logger.info(ResManager.loadKDString("出差类型不允许为空", "ErAIService_2",
                "fi-er-business", new Object[0]));
            error = ResManager.loadKDString("出差类型不允许为空", "TripReqBillSubmitApiPlugin_7",
                    "fi-er-business", new Object[0]);
        }

        if (error != null) {
            ResponseModel.createTextResponse(error);
            ApiResult result = new ApiResult();
            result.setSuccess(false);
            result.setMessage(error);
            e.setResult(result);
            return;
        }

        Map bizData = parseAIObjectByKey(params);
        // The fixed app id "tra" goes into the saved data and the URL, and it is also the app the
        // submit call is sent to.
        String bizAppId = "tra";
        String formId = getFormId();
        bizData.put("appid", bizAppId);
        String jsondata = SerializationUtils.toJsonString(bizData);
        logger.info(jsondata);
        ApiResult ret = executeSaveOperation(formId, jsondata);
        String pkId = null;
        ResponseModel responseData;
        if (!ret.getSuccess()) {
            // On a failed save, the platform message becomes the reply text, with a generic
            // message when it is empty.
            pkId = ret.getMessage();
            if (pkId == null || pkId.isEmpty()) {
                pkId = ResManager.loadKDString("业务平台创建表单失败。",
                    "TripReqBillSubmitApiPlugin_0", "fi-er-business", new Object[0]);
            }

            responseData = ResponseModel.createTextResponse(pkId);
            logger.info("创建表单失败。" + "formId=" + formId + " bizAppId=" + bizAppId + params
                + ret.getErrorCode() + ret.getMessage());
        } else {
            pkId = parsePkId(ret);
            if (pkId == null) {
                // The flag is cleared so that the final step reports a failure although the save
                // itself succeeded.
                ret.setSuccess(false);
                responseData = ResponseModel.createTextResponse(
                    ResManager.loadKDString("业务平台创建表单失败,pkId为空", "TripReqBillSubmitApiPlugin_4",
                        "fi-er-business", new Object[0]));
                logger.info("创建表单失败,save得到pkId为空," + "formId=" + formId + " bizAppId=" + bizAppId
                    + params + ret.getErrorCode() + ret.getMessage());
            } else {
                // Submit runs only after the save returned a pk. A bill that saved but failed to
                // submit therefore stays stored unsubmitted.
                ApiResult submitRet = this.executeSubmitOperation(bizAppId, formId, pkId);
                // ret's flag is replaced by the submit outcome so that the final branch reflects
                // the submit. ret's error code and message still come from the save, so a failed
                // submit's message ends with the save's details.
                ret.setSuccess(submitRet.getSuccess());
                if (!submitRet.getSuccess()) {
                    String subErrorMsg = submitRet.getMessage();
                    if (subErrorMsg == null || subErrorMsg.isEmpty()) {
                        subErrorMsg = ResManager.loadKDString("业务平台提交表单失败。",
                            "TripReqBillSubmitApiPlugin_2", "fi-er-business", new Object[0]);
                    }

                    responseData = ResponseModel.createTextResponse(subErrorMsg);
                    logger.info("提交表单失败。" + "formId=" + formId + params + submitRet.getMessage()
                        + submitRet.getErrorCode());
                } else {
                    StringBuilder url = new StringBuilder("/mobile.html#/form/");
                    url.append(formId).append("_mob").append("?");
                    url.append("billStatusValue=1&").append("pkId=").append(pkId);
                    url.append("&returnDefaultHome=true&isAI=true&app=").append(bizAppId);
                    UrlModel urlModel = new UrlModel();
                    MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
                    urlModel.setTitle(dataEntityType.getDisplayName().getLocaleValue());
                    urlModel.setUrl(url.toString());
                    // The content is the localized prefix followed directly by the bill number.
                    // This costs an extra load of the saved bill.
                    urlModel.setContent(String.format("%1$s%2$s", ResManager.loadKDString("出差申请单已经提交，单据编号为", "TripReqBillSubmitApiPlugin_3", "fi-er-business", new Object[0]), this.queryBillNoByPkId(pkId, formId)));
                    // This reply is marked for iframe display.
                    urlModel.setIframe(true);
                    responseData = ResponseModel.createUrlResponse(urlModel);
                }
            }
        }

        if (ret.getSuccess()) {
            ret.setData(responseData);
        } else {
            ret.setMessage(responseData.getContent() + ret.getErrorCode() + ret.getMessage());
        }

        e.setResult(ret);
        ApiResultProcessor.processUrl(e);
        long endTime = System.currentTimeMillis();
        logger.info("結束doAICommand方法，总共执行时间：" + (endTime - startTime));
    }

    /**
     * The single pk is wrapped as {"ids": [pk]} and submitted under bizAppId. The save call
     * instead asks FormService for the form's app.
     */
    private ApiResult executeSubmitOperation(String bizAppId, String formId, String pkId) {
        long startTime = System.currentTimeMillis();
        logger.info("进入executeSubmitOperation方法，开始执行时间：" + startTime);
        Map<String, Object> dataMap = Maps.newHashMap();
        List<String> ids = Lists.newArrayList(new String[] {pkId});
        dataMap.put("ids", ids);

        String result =
            (String)DispatchServiceHelper.invokeBOSService(bizAppId,
                OperationWebApi.class.getSimpleName(), "executeOperationForWeb",
                new Object[] {formId, "submit", SerializationUtils.toJsonString(dataMap)});
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        long endTime = System.currentTimeMillis();
        logger.info("结束executeSubmitOperation方法，总共执行时间：" + (endTime - startTime));
        return ApiResult.fromMap(ret);
    }

    private String queryBillNoByPkId(String pkId, String formId) {
        // The bill is loaded by its pk string. If billno is null, String.valueOf returns the text
        // "null".
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pkId, formId);
        return String.valueOf(object.get("billno"));
    }

    private ApiResult executeSaveOperation(String formId, String data) {
        String invokeAppid =
            ServiceFactory.getService(FormService.class).getAppId(formId);
        long startTime = System.currentTimeMillis();
        logger.info("进入executeSaveOperation方法，开始执行时间：" + startTime);
        String result =
            (String)DispatchServiceHelper.invokeBOSService(invokeAppid,
                OperationWebApi.class.getSimpleName(), "save", new Object[] {formId, data});
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        long endTime = System.currentTimeMillis();
        logger.info("结束executeSaveOperation方法，总共执行时间：" + (endTime - startTime));
        return ApiResult.fromMap(ret);
    }

    /**
     * Returns the first entry of successPkIds as text. It returns null when data is not a Map or
     * the list is missing or empty.
     */
    private String parsePkId(ApiResult ret) {
        Object data = ret.getData();
        if (data instanceof Map) {
            List<Object> pkIds = (List)((Map)data).get("successPkIds");
            if (pkIds != null && !pkIds.isEmpty()) {
                return pkIds.get(0).toString();
            }
        }

        return null;
    }

    protected DynamicObjectCollection query(String entityName, String selectFields,
        QFilter[] filters, String orderBys, int top) {
        // Only the first filter is kept: its value becomes a prefix match limited to enabled city
        // records. For example, "Shen" becomes like "Shen%". An empty filters array throws.
        if ("bd_admindivision".equals(entityName)) {
            String property = filters[0].getProperty();
            String cityName = (String)filters[0].getValue();
            filters = new QFilter[] {new QFilter(property, " like ", cityName + "%"),
                new QFilter("enable", "=", "1"), new QFilter("iscity", "=", "1")};
        }

        // Currency lookups are reduced to an id match on the first filter's value.
        if ("bd_currency".equals(entityName)) {
            filters = new QFilter[] {new QFilter("id", "=", filters[0].getValue())};
        }

        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
    }
}
