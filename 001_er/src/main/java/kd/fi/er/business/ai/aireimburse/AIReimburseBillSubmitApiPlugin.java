/*
 * Submits an existing daily reimbursement bill named by the "id" parameter and answers with a bill
 * card. A missing id or a bill that cannot be loaded ends early with a text response. Otherwise
 * the bill is opened in a form view and model, extensions are called after the view is created and
 * after the card is built, and the submit result only changes the card title. An exception gives a
 * failure response, and the view is closed in every case.
 */
package kd.fi.er.business.ai.aireimburse;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.utils.ErAIUtils;
import kd.sdk.fi.er.extpoint.ai.IAIReimburseService;

public class AIReimburseBillSubmitApiPlugin extends AbstractAIReimburseAPIPlugin {

    /**
     * Used only to confirm that the bill exists; the submit below runs on the entity loaded into
     * the model.
     */
    private DynamicObject bill = null;

    private static final Log logger = LogFactory.getLog(AIReimburseBillSubmitApiPlugin.class);

    protected PluginProxy<IAIReimburseService> afterSelectInvoicePluginProxy = PluginProxy.create(null, IAIReimburseService.class,
            "FI_ER_AI_REIMBURSE", null);

    @Override
    public void doAICommand(AICommandEvent e) {

        long startTime = System.currentTimeMillis();
        logger.info("小KAIReimburseSubmitApiPlugin doAICommand方法，开始执行时间：" + startTime);
        AICommand cmd = e.getCommand();
        Map params = cmd.getParameter();
        logger.info(params.toString());
        ApiResult ret = new ApiResult();
        appId = "exp";
        // A null or empty id returns before any form id is set, any extension is called or
        // anything is loaded.
        if (null == params.get("id") || params.get("id").toString().isEmpty()) {
            logger.info("小K" + " 单据不存在，请求参数不全 :{}", JSON.toJSONString(params));
            this.responseModel = ErAiResponseModel.createTextResponse(ResManager.loadKDString("请求参数缺失，请联系管理员。", "AIReimburseBillSubmitApiPlugin_0", "fi-er-business", new Object[0]));
            ret.setData(this.responseModel);
            e.setResult(ret);
            return;
        }
        formId = "er_dailyreimbursebill";
        formidmob = "er_dailyreimbursebill_mob";
        afterSelectInvoicePluginProxy.callReplace(proxy -> {
            proxy.initDataMember(this, params);
            return null;
        });
        // A non-numeric id makes parseLong throw here, before the try below.
        Long billId = Long.parseLong(params.get("id").toString());
        this.bill = BusinessDataServiceHelper.loadSingle(billId, formId);
        // A null result means no bill with that id could be loaded, so the same generic failure
        // text is returned.
        if (this.bill == null) {
            logger.info("小KAIReimburseSubmitApiPlugin单据不存在，可能已被删除,单据id为:" + billId);
            this.responseModel = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成报销单失败，请联系管理员。", "AIReimburseBillSubmitApiPlugin_1", "fi-er-business", new Object[0]));
            ret.setData(this.responseModel);
            e.setResult(ret);
            return;
        }
        try {
            view = ErAIUtils.getView(formId);
            model = ErAIUtils.getModel(view, billId);
            afterSelectInvoicePluginProxy.callReplace(proxy -> {
                proxy.afterCreateView(view, params);
                return null;
            });

            // Submit runs on the model's entity; a failed submit is not an error here, ret still
            // reports success, and the card title tells the user to complete the bill.
            OperationResult submit = OperationServiceHelper.executeOperate("submit", formId, new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
            String errorMsg = null;
            if (!submit.isSuccess()) {
                errorMsg = ResManager.loadKDString("该单据信息不完整，请点击单据详情进入单据进行编辑。", "AIReimburseBillSubmitApiPlugin_2", "fi-er-business", new Object[0]);
            }
            ret.setSuccess(Boolean.TRUE);
            // errorMsg is still null only when the submit succeeded, so the success title is used.
            if (null == errorMsg || errorMsg.isEmpty()) {
                errorMsg = ResManager.loadKDString("已成功为您提交单据。", "AIReimburseBillSubmitApiPlugin_3", "fi-er-business", new Object[0]);
            }
            // The same card is built in both cases; only its title differs.
            this.responseModel = getResponseModel(params, errorMsg);
            afterSelectInvoicePluginProxy.callReplace(proxy -> {
                proxy.responseModelExt(view, responseModel, params);
                return null;
            });
            ret.setData(this.responseModel);
            e.setResult(ret);
            // The elapsed milliseconds since startTime are logged only when the try finishes
            // without an exception.
            long endTime = System.currentTimeMillis();
            logger.info("小K結束doAICommand方法，返回数据：" + JSON.toJSONString(this.responseModel));
            logger.info("小K結束doAICommand方法，总共执行时间：" + (endTime - startTime));
        } catch (Exception exception) {
            logger.error(exception);
            this.responseModel = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成报销单失败，请联系管理员。", "AIReimburseBillSubmitApiPlugin_1", "fi-er-business", new Object[0]));
            ret.setSuccess(Boolean.FALSE);
            ret.setData(this.responseModel);
            e.setResult(ret);
        }finally {
            if(null != view){
                view.close();
            }
        }

    }
}
