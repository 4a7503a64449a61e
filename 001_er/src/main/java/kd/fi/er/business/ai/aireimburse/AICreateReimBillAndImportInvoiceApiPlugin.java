/*
 * Creates a daily reimbursement bill from an AI command's parameters, attaches the invoices those
 * parameters carry, and answers with a bill card. The parameters are checked first, then turned
 * into bill data and saved, and the saved id is opened in a form view and model. Invoices are
 * imported through that view, the header amounts are recomputed, and the bill is saved again
 * before the card is built from the model. Extension implementations are called after the ids are
 * set, after the view opens, after the amount refresh and after the card is built, and the view is
 * closed in every case.
 */
package kd.fi.er.business.ai.aireimburse;

import java.util.Map;

import kd.bos.bill.events.AICommandEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.ErAIService;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.sdk.fi.er.extpoint.ai.IAIReimburseService;

import org.apache.commons.lang3.StringUtils;

public class AICreateReimBillAndImportInvoiceApiPlugin extends AbstractAIReimburseAPIPlugin {

    private static final Log logger = LogFactory.getLog(AICreateReimBillAndImportInvoiceApiPlugin.class);

    /**
     * Extension point for IAIReimburseService implementations registered under FI_ER_AI_REIMBURSE;
     * each lambda returns null because only its effect on the passed objects is used.
     */
    protected PluginProxy<IAIReimburseService> afterSelectInvoicePluginProxy = PluginProxy.create(null, IAIReimburseService.class,
            "FI_ER_AI_REIMBURSE", null);

    @Override
    public void doAICommand(AICommandEvent e) {
        AICommand cmd = e.getCommand();
        Map params = cmd.getParameter();
        logger.info("xiaok AICreateReimBillAndImportInvoice doAICommand");
        // The ids are set before setFormId and initDataMember, so getFormId and the extension both
        // see the reimbursement bill form.
        formId = "er_dailyreimbursebill";
        formidmob = "er_dailyreimbursebill_mob";
        appId = "exp";
        setFormId(formId);
        // Because the plugin itself is passed, an extension can read the ids and, through the
        // public setters, change them before they are used for saving and opening the view.
        afterSelectInvoicePluginProxy.callReplace(proxyFun -> {
            proxyFun.initDataMember(this, params);
            return null;
        });
        logger.info("xiaok AICreateReimBillAndImportInvoice params" + params.toString());
        ApiResult result = new ApiResult();
        // A non-null return is a validation message; the command fails with it and nothing is
        // saved.
        String error = ErAIService.preCommonHandleData(params);
        if (null != error) {
            result.setSuccess(false);
            result.setMessage(error);
            e.setResult(result);
            return;
        }
        Map bizData = parseAIObjectByKey(params);
        // executeSaveOperation takes the bill as a JSON string, so the parsed map is serialized
        // first.
        String jsondata = SerializationUtils.toJsonString(bizData);

        // 创建表单
        ApiResult ret = ErAIUtils.executeSaveOperation(formId, jsondata);
        // Here success stays true and the save message goes back as a text response in the data as
        // well as in the message.
        if (!ret.getSuccess()) {
            this.responseModel = ErAiResponseModel.createTextResponse(ret.getMessage());
            logger.info("xiaok AICreateReimBillAndImportInvoice 创建表单失败。formId=" + formId + ret.getErrorCode() + ret.getMessage());
            result.setData(this.responseModel);
            result.setSuccess(true);
            result.setMessage(ret.getMessage());
            e.setResult(result);
            return;
        }

        // 打开表单
        String pkId = ErAIUtils.parsePkId(ret);
        if (null == pkId) {
            this.responseModel = ErAiResponseModel.createTextResponse(ResManager.loadKDString("业务平台创建表单失败,pkId为空。", "AICreateReimBillAndImportInvoiceApiPlugin_0", "fi-er-business", new Object[0]));
            logger.info("xiaok AICreateReimBillAndImportInvoice 创建表单失败,save得到pkId为空,formId=" + formId + params + ret.getErrorCode() + ret.getMessage());
            result.setData(this.responseModel);
            result.setSuccess(true);
            e.setResult(result);
            return;
        }

        try {
            // The model is loaded with the bill just saved, and the finally block closes this view
            // on every exit from the try, early returns included.
            view = ErAIUtils.getView(formId);
            model = ErAIUtils.getModel(view, Long.parseLong(pkId));
            afterSelectInvoicePluginProxy.callReplace(proxy -> {
                proxy.afterCreateView(view, params);
                return null;
            });

            // 导入发票
            String errMsg = ErAIUtils.importInvoiceToBill(view, params);
            if(StringUtils.isNotBlank(errMsg)){
                this.responseModel = ErAiResponseModel.createTextResponse(errMsg);
                result.setData(this.responseModel);
                result.setSuccess(true);
                e.setResult(result);
                return;
            }
            //更新表头金额
            WriteOffMoneyUtils.refreshBillHeadAmount(model);
            afterSelectInvoicePluginProxy.callReplace(proxy -> {
                proxy.afterCreateView(view, params);
                return null;
            });

            // 保存草稿
            OperationServiceHelper.executeOperate("save", formId, new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());

            // 返回卡片
            this.responseModel = getResponseModel(params, ResManager.loadKDString("已生成相关明细，请完善费用明细后提交。", "AICreateReimBillAndImportInvoiceApiPlugin_1", "fi-er-business", new Object[0]));
            afterSelectInvoicePluginProxy.callReplace(proxy -> {
                proxy.responseModelExt(view, responseModel, params);
                return null;
            });
            logger.info("xiaok AIGetInvoiceCloudcfgApiPlugin result" + SerializationUtils.toJsonString(result.getData()));
            result.setData(this.responseModel);
            result.setSuccess(true);
            e.setResult(result);
        } catch (Exception exception) {
            result.setSuccess(false);
            result.setMessage(exception.toString());
            e.setResult(result);
            logger.error(exception);
        }finally {
            if(null != view){
                view.close();
            }
        }
    }

    /**
     * Every filter is rewritten to compare on "id", and a DynamicObject value is replaced by its
     * primary key; a filter whose value is an object with pk 100 becomes id = 100. The filters
     * array must not be null.
     */
    protected DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        for (QFilter filter : filters) {
            filter.__setProperty("id");
            if (filter.getValue() instanceof DynamicObject) {
                filter.__setValue(ErCommonUtils.getPk(filter.getValue()));
            }
        }
        return QueryServiceHelper.query(entityName, selectFields, filters, orderBys, top);
    }
}
