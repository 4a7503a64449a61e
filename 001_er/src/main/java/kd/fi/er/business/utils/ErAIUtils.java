/*
 * Helpers for a chatbot-driven expense flow. They build and load a bill form view without a
 * browser page, assemble signed request parameters for the invoice cloud, and save a bill through
 * the operation web API and read back its id. They also import invoices into an open bill by
 * reflection and build a link that shows the bill on mobile or in a chat client. getModel takes a
 * view such as the one getView returns and loads a bill into it. importInvoiceToBill uses
 * buildQueryInvoiceDetailBO to resolve the cost company's invoice-cloud settings before fetching
 * invoices and handing them to the import plugin for that bill type.
 */
package kd.fi.er.business.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.webapi.OperationWebApi;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.MD5;

public class ErAIUtils {

    private static final Log logger = LogFactory.getLog(ErAIUtils.class);

    public static IFormView getView(String formId) {
        Map<String, Object> mapParam = new HashMap();
        mapParam.put("formId", formId);
        FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
        IFormView personView = parameter.createViewForWebApi();
        personView.initialize(parameter);
        return personView;
    }

    public static IDataModel getModel(IFormView view, Long fid) {
        // The cast requires the view to belong to a bill form. load fills the model with the bill
        // whose primary key is fid.
        IBillModel personModel = (IBillModel) view.getModel();
        personModel.load(fid);
        return personModel;
    }

    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config) {
        Map<String, Object> dataParam = new HashMap();
        // The base URL is the scheme from httpOrHttps plus the configured invoice-cloud API
        // domain. env is "prod" only when the system is marked as production.
        dataParam.put("baseUrl", httpOrHttps() + ErStdConfig.getInvoiceCloudApiDomain());
        dataParam.put("env", ErStdConfig.isProduct() ? "prod" : "test");
        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        // One timestamp is reused for sign, timestamp, timestampo and the bxd_key suffix, so they
        // all match. The sign is the MD5 of client id, client secret and that timestamp joined as
        // one string.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        String sign = MD5.md5crypt(clientId + clientSecret + timeStamp);
        dataParam.put("client_id", clientId);
        dataParam.put("client_secret", clientSecret);
        dataParam.put("tin", config.getTaxRegnum());
        dataParam.put("eid", RequestContext.get().getCurrUserId());
        dataParam.put("sign", sign);
        dataParam.put("ghf_mc", config.getFirmname());
        dataParam.put("timestamp", timeStamp);
        dataParam.put("ticketParam", config.genTicketParam());
        dataParam.put("billType", "quickReim");
        // bxd_key and billType default to quick-reimbursement values here, and the three-argument
        // overload replaces both.
        dataParam.put("bxd_key", "QucikReimId-" + timeStamp);
        // billNumber takes a random UUID, so it differs on each call.
        dataParam.put("billNumber", "QR-" + UUID.randomUUID());
        dataParam.put("timestampo", timeStamp);
        return dataParam;
    }

    public static Map<String, Object> getInvoiceDataParam(InvoiceCloudCfgBO config, String bxd_key, String billType) {
        Map<String, Object> dataParam = getInvoiceDataParam(config);
        dataParam.put("bxd_key", bxd_key);
        dataParam.put("billType", billType);
        return dataParam;
    }

    public static String httpOrHttps() {
        String httpOfPC = ErStdConfig.get("invoicecloud.httpOfPC");
        if (!StringUtils.isBlank(httpOfPC)) {
            if (StringUtils.equals("http://", httpOfPC)) {
                return httpOfPC;
            }
        }
        return "https://";
    }

    public static ApiResult executeSaveOperation(String formId, String data) {
        // 调用单据实体服务的保存操作
        String invokeAppid = ServiceFactory.getService(FormService.class).getAppId(formId);
        String result = (String) DispatchServiceHelper.invokeBOSService(invokeAppid,
                OperationWebApi.class.getSimpleName(), "save", new Object[] { formId, data });
        Map ret = SerializationUtils.fromJsonString(result, Map.class);
        return ApiResult.fromMap(ret);
    }

    public static String parsePkId(ApiResult ret) {
        Object data = ret.getData();
        if (data instanceof Map) {
            // Takes the first id in successPkIds as a string. Data that is not a map, or a missing
            // or empty list, gives null.
            List pkIds = (List) ((Map) data).get("successPkIds");
            return pkIds != null && !pkIds.isEmpty() ? pkIds.get(0).toString() : null;
        }
        return null;
    }

    public static QueryInvoiceDetailBO buildQueryInvoiceDetailBO(IFormView view, String serialNosStr) {
        IDataModel model = view.getModel();
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();

        queryInvoiceDetailBO.setSerialNo(serialNosStr);

        // Without a cost company, the object is still returned, only without tax number, company
        // name and cost company. With a company whose invoice-cloud config is missing, null is
        // returned, which importInvoiceToBill reports as an unconfigured company.
        DynamicObject costCompanyDO = getCostCompanyDO(model);
        if (costCompanyDO != null) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
            if (config == null) {
                return null;
            }
            queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
            queryInvoiceDetailBO.setCompanyName(config.getFirmname());
            queryInvoiceDetailBO.setCostCompany(costCompanyDO.getPkValue().toString());
        } else {
            logger.info("小K" + "costCompany" + " is Null...");
        }
        queryInvoiceDetailBO.setBxdKey(APIHelper.getBillNoCachedInCloud(model.getDataEntity()));
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    public static DynamicObject getCostCompanyDO(IDataModel model) {
        return (DynamicObject) model.getValue("costcompany");
    }

    // 导入，发票入单据
    public static String importInvoiceToBill(IFormView view, Map params) {
        String errMsg = "";
        Object invoceId = params.get("invoceId");
        // A missing invoice id returns a localized error text at once, while callers read an empty
        // string as success.
        if (null == invoceId) {
            logger.info("小K对话平台传入的发票序列号为空");
            errMsg = ResManager.loadKDString("未传入发票序列号，请联系管理员。", "ErAIUtils_0", "fi-er-business", new Object[0]);
            return errMsg;
        }
        QueryInvoiceDetailBO queryInvoiceDetailBO = buildQueryInvoiceDetailBO(view, invoceId.toString());
        if (queryInvoiceDetailBO == null) {
            logger.info("小K当前费用承担公司未配置发票云");
            errMsg = ResManager.loadKDString("当前费用承担公司未配置发票云。", "ErAIUtils_1", "fi-er-business", new Object[0]);
            return errMsg;
        }
        try {
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
            // The plugin class is chosen by the view's entity id through InvoicePlugin. For a form
            // not listed there the name is null, Class.forName throws, and the catch below turns
            // that into the returned message.
            Class<?>clz = Class.forName(InvoicePlugin.getInvoicePlugin(view.getEntityId()));
            Method setview=clz.getMethod("setView", IFormView.class);
            // A new plugin instance is made on each call. setView is invoked before
            // executeProcess, handing the plugin this view first and then the fetched invoices.
            Object bizBillPlugIn = clz.newInstance();
            Method invoke=clz.getMethod("executeProcess",List.class);
            setview.invoke(bizBillPlugIn, view);
            invoke.invoke(bizBillPlugIn,invoiceVOs);
        } catch (Exception exception) {
            // An empty string means success. Any failure returns the exception message instead of
            // throwing, or the exception's description when it has no message; for a failure inside
            // the invoked plugin, that of the plugin's own exception.
            logger.error("小K导入发票失败", exception);
            Throwable cause = exception instanceof InvocationTargetException && exception.getCause() != null ? exception.getCause() : exception;
            errMsg = StringUtils.isBlank(cause.getMessage()) ? cause.toString() : cause.getMessage();
        }
        return errMsg;
    }

    /**
     * Maps a bill form id to the class name of its invoice import plugin, and getInvoicePlugin
     * returns null for any other form id.
     */
    public enum InvoicePlugin {
        DAILYREIMBURSE("er_dailyreimbursebill", "kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForDailyReimPCPlugin"),
        PUBLICREIMBURSE("er_publicreimbursebill", "kd.fi.er.formplugin.invoicecloud.v2.pubreim.ImportInvoiceForPubReimPCPlugin");

        private String formId;
        private String invoicePlugin;
        public String getFormId() {
            return formId;
        }
        public String getInvoicePlugin() {
            return invoicePlugin;
        }

        InvoicePlugin(String formId, String invoicePlugin) {
            this.formId = formId;
            this.invoicePlugin = invoicePlugin;
        }

        public static String getInvoicePlugin(String formId) {
            for (InvoicePlugin invoicePlugin : InvoicePlugin.values()) {
                if (invoicePlugin.getFormId().equals(formId)) {
                    return invoicePlugin.getInvoicePlugin();
                }
            }
            return null;
        }
    }

    public static String getUrl(String formId, String formidmob, String appId, Long billId, Map<String, Object> params) {
        String url = "";
        // AI_DEVICE must be present in params, or toString throws. A value matching neither case
        // leaves the url empty.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();

        switch (YZJ_CHATBOT) {
        case "APP_CHATBOT":
            // Builds the mobile link, for example
            // ...mobile.html#/form/M?billStatusValue=1&pkId=42&returnDefaultHome=true&isAI=true&app=A
            // for mobile form M, bill 42 and app A.
            StringBuilder urlBuilder = new StringBuilder(RequestContext.get().getClientFullContextPath())
                    .append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
            urlBuilder.append("billStatusValue=1&").append("pkId=").append(billId);
            urlBuilder.append("&returnDefaultHome=true&isAI=true&app=").append(appId);
            url = urlBuilder.toString();
            break;
        case "CQ_CHATBOT":
            // Builds the chat-client link: a bizAction URL naming the ShowBillForm action,
            // followed by the app, form and bill ids serialized as JSON.
            String data = SerializationUtils.toJsonString(new ShowBillFormData(appId, formId, billId));
            url = String.format("bizAction://%s?%s", ChatbotActionEnum.ShowBillForm.name(), data);
            break;
        }
        logger.info("小K生成的url为:" + url);
        return url;
    }

    public static String getAmountStr(DynamicObject dataEntity, String currencyPropName, String amountPropName) {
        // Prefixes the currency sign, or ￥ when no currency is set, to the amount rounded half-up
        // to two places. A zero amount shows as "0", so 0 gives "￥0" and 12.345 in a currency
        // whose sign is $ gives "$12.35".
        String currencySign = dataEntity.getDynamicObject(currencyPropName) == null ? "￥"
                : dataEntity.getDynamicObject(currencyPropName).getString("sign");
        String amount = dataEntity.getBigDecimal(amountPropName).compareTo(BigDecimal.ZERO) == 0 ? "0"
                : dataEntity.getBigDecimal(amountPropName).setScale(2, RoundingMode.HALF_UP).toString();
        return currencySign + amount;
    }
}
