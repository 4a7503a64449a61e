/*
 * Answers a chatbot command with a card holding the current user's invoice cloud key parameters
 * and, on request, their invoices from the last two months. getInvoiceDataResult takes the user's
 * default cost company from CoreBaseBillServiceHelper.createNewData and loads that company's
 * invoice cloud config. If getInvoiceInfo is set, it queries invoices by personal number and
 * copies total and data from a successful reply. A missing company, a missing config or a query
 * exception yields a text response, yet doAICommand marks every returned result as successful.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryByPersonalNoAction;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名 AIGetInvoiceCloudCfgApiPlugin
 * @描述 AI小K获取发票云配置及当前用户发票数据的api
 */
public class AIGetInvoiceCloudCfgApiPlugin extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(AIGetInvoiceCloudCfgApiPlugin.class);

    @Override
    public void doAICommand(AICommandEvent e) {
        logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin doAICommand");
		Map params = e.getCommand().getParameter();
        logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin params" + params.toString());
        ApiResult result = new ApiResult();
        // There is no try here, so an exception outside the invoice query's own catch leaves
        // doAICommand without a result.
        result.setData(getInvoiceDataResult(params));
        result.setSuccess(true);
        e.setResult(result);
        logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin result" +  SerializationUtils.toJsonString(result.getData()));
    }

    private ErAiResponseModel getInvoiceDataResult(Map params) {
        // 默认日常报销单
        String billType = (String) params.getOrDefault("billFormId", "er_dailyreimbursebill");
        long applierId = RequestContext.get().getCurrUserId();
        // 当前登陆人组装新建单据的数据
        Map<String, Object> userMap = CoreBaseBillServiceHelper.createNewData(applierId);
        // A missing costcompany key stops the flow before any config lookup.
        if (!userMap.containsKey("costcompany")) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "AIGetInvoiceCloudCfgApiPlugin_0", "fi-er-business"));
        }
        Long costCompanyId = (Long) userMap.get("costcompany");
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "AIGetInvoiceCloudCfgApiPlugin_1", "fi-er-business"));
        }
        Map<String, Object> dataParam = new HashMap<>();
        // userKeyParam is always included, even when invoices are not requested.
        Map<String, Object> userKeyParam = ErAIUtils.getInvoiceDataParam(config);
        dataParam.put("userKeyParam", userKeyParam);
        JSONArray data = new JSONArray();
        // data and total stay empty and 0 when getInvoiceInfo is absent or the reply is not a
        // success, so the card still returns with no invoices.
        Integer total = 0;
        // Any non-null value triggers the query, including false or an empty string.
        if (params.get("getInvoiceInfo") != null) {
            // 查询当前登录人近两个月的发票数据
            try {
                logger.info("【发票云】小K 尝试从缓存中获取token。");
                Map<String, Object> paramsMap = new HashMap<>();
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                // Calendar clamps the day of month, so a date on the 31st becomes the last day of
                // the month two months back when that month is shorter.
                cal.add(Calendar.MONTH, -2);
                String stractTime = format.format(cal.getTime());
                String endTime = format.format(date);
                //收集开始时间
                paramsMap.put("collectTimeStart", stractTime);
                //收集结束时间
                paramsMap.put("collectTimeEnd", endTime);
                // The status filters and userType are fixed values passed to the query; userId is
                // the current user's id as a string.
                paramsMap.put("expenseStatuses", new int[]{1});
                paramsMap.put("checkStatuses", new int[]{1});
                paramsMap.put("userType", 3);
                paramsMap.put("userId", String.valueOf(applierId));
                paramsMap.put("config", config);
                QueryByPersonalNoAction queryByPersonalNoAction = new QueryByPersonalNoAction(paramsMap);
                String resultStr = queryByPersonalNoAction.execute();
                JSONObject result = JSONObject.parseObject(resultStr, JSONObject.class);
                String errCode = result.getString("errcode");
                Integer responseCode = result.getInteger("responseCode");
                // Both errcode 0000 and responseCode 200 are needed; any other reply is dropped
                // without an error message.
                if (StringUtils.equals(errCode, "0000") && responseCode == 200) {
                    if (result != null && result.containsKey("totalElement")) {
                        total = result.getInteger("totalElement");
                    }
                    if (result != null && result.containsKey("data")) {
                        data = result.getJSONArray("data");
                    }
                }
            } catch (Exception e) {
                logger.error(e);
                return ErAiResponseModel.createTextResponse(e.getMessage());
            }
        }
        dataParam.put("invoiceInfo", data);
        dataParam.put("total", total);
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setDataParam(dataParam);
        // The card carries only dataParam, with no title or body, and cardId is passed through
        // from the parameters.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }

}
