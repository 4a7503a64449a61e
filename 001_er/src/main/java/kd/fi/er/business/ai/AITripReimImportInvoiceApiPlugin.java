/*
 * Imports invoices, found by a serial number, into an existing travel reimbursement bill for a
 * chatbot command, then replies with a summary card. doAICommand checks the invoceId and billId
 * parameters and picks the PC and mobile form ids from the bill's billkind. It opens a view and
 * model on the bill, fetches invoice details from the invoice cloud and passes them to a form
 * plugin loaded by reflection. getResponseModel then saves the model, reloads the bill and builds
 * the card with description, route, trip dates, expense items, formatted amounts and a link that
 * depends on the device. Handled failures are answered with text responses instead of the card.
 */
package kd.fi.er.business.ai;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ais.model.ShowBillFormData;
import kd.bos.ais.model.chatbot.ChatbotActionEnum;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class AITripReimImportInvoiceApiPlugin extends AbstractBillWebApiPlugin {

    private Log logger = LogFactory.getLog(AITripReimImportInvoiceApiPlugin.class);

    /**
     * The opened view, its model and the chosen form ids are instance fields. doAICommand sets
     * them before getResponseModel reads them.
     */
    private IFormView view;
    private IDataModel model;
    /**
     * formId is the PC form and is also used in the CQ chatbot link. formidmob is the mobile form
     * in the app link. Both default to the standard bill and switch to the grid variants when
     * billkind is 1.
     */
    private String formId;
    private String formidmob;

    @Override
    public void doAICommand(AICommandEvent e) {
        // The parent's handling runs before any parameter is read.
        super.doAICommand(e);
        long startTime = System.currentTimeMillis();
        logger.info("小K进入小KAITripReimImportInvoiceApiPlugin，开始执行时间" + startTime);
        Map<String, Object> params = e.getCommand().getParameter();
        logger.info("小KAITripReimImportInvoiceApiPlugin入参" + params.toString());

        // Both parameters are required. invoceId is checked first, so a call missing both reports
        // only the missing invoice serial number.
        Object billIdObj = params.get("billId");
        Object invoceId = params.get("invoceId");
        ApiResult result = new ApiResult();
        if (null == invoceId) {
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("未传入发票序列号，请联系管理员。", "AITripReimImportInvoiceApiPlugin_5", "fi-er-business", new Object[0])));
            logger.info("小K对话平台传入的发票序列号为空");
            e.setResult(result);
            return;
        }
        if (null == billIdObj) {
            logger.info("小K对话平台传入的差旅报销单id为空");
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("对话平台未传入差旅报销单，请联系管理员。", "AITripReimImportInvoiceApiPlugin_6", "fi-er-business", new Object[0])));
            e.setResult(result);
            return;
        }
        // Any value whose toString is a decimal long is accepted, e.g. the Long 1001 or the String
        // "1001".
        Long billId = Long.parseLong(billIdObj.toString());

        // 根据单据ID查询单据
        DynamicObject load = QueryServiceHelper.queryOne("er_tripreimbursebill", "billkind,id",
                new QFilter[]{new QFilter("id", "=", billId)});
        // Only billkind and id are fetched here, and the full bill is opened through the view
        // below. A missing row ends the command with a not-found text.
        if (load == null) {
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("未查询到差旅报销单，请检查单据是否存在。", "AITripReimImportInvoiceApiPlugin_0", "fi-er-business", new Object[0])));
            logger.info("小K对话平台传入的发票序列号为空");
            e.setResult(result);
            return;
        }
        int billkind = load.getInt("billkind");
        formId = "er_tripreimbursebill";
        formidmob = "er_tripreimbursebill_mob";
        // billkind 1 selects the grid-style PC and mobile forms. Any other value keeps the
        // standard forms.
        if (1 == billkind) {
            formId = "er_tripreimbill_grid";
            formidmob = "er_tripreim_grid_mb";
        }

        try {
            // The view and model are opened on the form chosen by billkind and loaded with the
            // bill. The finally block closes the view on every exit from this try, including the
            // early returns.
            view = ErAIUtils.getView(formId);
            model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
            // The query object is built from the view and the serial number. A null result is
            // reported to the user as the cost-bearing company having no invoice cloud configured.
            QueryInvoiceDetailBO queryInvoiceDetailBO = ErAIUtils.buildQueryInvoiceDetailBO(view, invoceId.toString());
            if (queryInvoiceDetailBO == null) {
                logger.info("小K当前费用承担公司未配置发票云");
                result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司未配置发票云。", "AITripReimImportInvoiceApiPlugin_1", "fi-er-business", new Object[0])));
                e.setResult(result);
                return;
            }
            try {
                // Invoice details are fetched by serial number and pushed into this same view, so
                // the import edits the model that getResponseModel later saves.
                List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                // 通过反射调用表单插件导入发票，避免直接依赖表单插件模块
                Class<?> clazz = Class.forName("kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin");
                // setView is invoked before executeProcess so the plugin instance, created fresh
                // per call, works on this command's view.
                Method setView = clazz.getMethod("setView", IFormView.class);
                Object pluginInstance = clazz.newInstance();
                Method processInvoiceVO = clazz.getMethod("executeProcess", List.class);
                setView.invoke(pluginInstance, view);
                processInvoiceVO.invoke(pluginInstance, invoiceVOs);
            } catch (Exception exception) {
                // Reflection wraps an exception thrown inside executeProcess in
                // InvocationTargetException, so its cause is unwrapped to show the plugin's own
                // message. Other failures, such as a missing class or method, show their own
                // message. This path returns before anything is saved.
                Throwable cause = exception instanceof InvocationTargetException && exception.getCause() != null ? exception.getCause() : exception;
                String message = cause.getMessage();
                result.setData(ErAiResponseModel.createTextResponse(message));
                e.setResult(result);
                return;
            }

            // Logs how many invoice detail rows the model holds after the import.
            logger.info("小K发票明细分录size" + model.getEntryRowCount("invoiceitementry"));
            ErAiResponseModel responseModel = getResponseModel(Long.parseLong(billId.toString()), params);
            logger.info("小K返回小K下推生成的差旅报销单数据为：" + SerializationUtils.toJsonString(responseModel));
            result.setData(responseModel);
            e.setResult(result);
        } catch (Exception e1) {
            logger.error(e1);
            result.setData(ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimImportInvoiceApiPlugin_2", "fi-er-business", new Object[0])));
            e.setResult(result);
        } finally {
            if (view != null) {
                view.close();
            }
        }
    }

    /**
     * 生成差旅报销单返回模型
     */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params) {
        //保存数据
        OperationServiceHelper.executeOperate("save", "er_tripreimbursebill", new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());

        // The save ran on the model edited by the import. The bill is then reloaded with the
        // model's entity type so the card shows stored values, and a missing bill yields the
        // failure text.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, model.getDataEntityType());
        if (bill == null) {
            logger.info("小K单据不存在，可能已被删除,单据id为:" + billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimImportInvoiceApiPlugin_2", "fi-er-business", new Object[0]));
        }
        // responseMap becomes the single row of the card body, and its keys are the fields the
        // card receives.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", billId);
        responseMap.put("description", bill.getString("description"));
        responseMap.put("from", bill.getString("rfrom"));
        responseMap.put("to", bill.getString("rto"));

        // 设置出差日期
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates start as empty strings and are overwritten whenever a value is found. The card
        // therefore shows, in yyyy-MM-dd, the start and end of the last trip row that yields a
        // date.
        responseMap.put("startdate", "");
        responseMap.put("enddate", "");
        for (DynamicObject tripentry : tripentrys) {
            Date startdate = tripentry.getDate("startdate");
            Date enddate = tripentry.getDate("enddate");
            if (null != startdate) {
                responseMap.put("startdate", sdf.format(startdate));
            }
            if (null != enddate) {
                responseMap.put("enddate", sdf.format(enddate));
            }
            // When a trip row has no header date, its detail rows are scanned and the first
            // non-null trip2startdate or trip2enddate is used. For example, a row with no enddate
            // whose details hold null and then a date takes the second detail's date.
            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentitys) {
                if (null == startdate) {
                    startdate = entryentity.getDate("trip2startdate");
                    if (null != startdate) {
                        responseMap.put("startdate", sdf.format(startdate));
                    }
                }
                if (null == enddate) {
                    enddate = entryentity.getDate("trip2enddate");
                    if (null != enddate) {
                        responseMap.put("enddate", sdf.format(enddate));
                    }
                }

            }
        }

        // Expense items and amounts come only from the details of the first trip row.
        DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity");
        if (null != entryEntity) {
            // Each detail row yields its expense item's localized name, or a "none" text when the
            // item is unset.
            String[] expenseitems = entryEntity.stream().map(v -> {
                if (null == v.getDynamicObject("expenseitem")) {
                    return ResManager.loadKDString("差旅项目：无", "AITripReimImportInvoiceApiPlugin_9", "fi-er-business", new Object[0]);
                } else {
                    return v.getDynamicObject("expenseitem").getLocaleString("name").getLocaleValue();
                }
            }).collect(Collectors.toList()).toArray(new String[0]);
            responseMap.put("expenseitems", expenseitems);
            // Amounts are first rounded half-up to 2 decimals, and a null amount becomes zero. For
            // example, 12.345 becomes 12.35.
            BigDecimal[] reimamount = entryEntity.stream().map(v -> {
                if (null == v.getBigDecimal("entryamount")) {
                    return BigDecimal.ZERO;
                } else {
                    return v.getBigDecimal("entryamount")
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }).collect(Collectors.toList()).toArray(new BigDecimal[0]);
            List<String> amounts = new ArrayList<>();
            String currencySign = "";
            int amountPrecition = 4;
            DynamicObject currency = bill.getDynamicObject("currency");
            // With a currency, each 2-decimal amount is rescaled to the currency's amtprecision
            // and formatted with its sign, e.g. 12.35 at precision 4 becomes 12.3500 before
            // formatting. Without a currency, the raw BigDecimal array is sent. Digits beyond the
            // second decimal are already gone after the first rounding.
            if (currency != null) {
                currencySign = currency.getString("sign");
                amountPrecition = currency.getInt("amtprecision");
                for (BigDecimal bigDecimal : reimamount) {
                    amounts.add(AmountFormatsUtil.getLabelAmountAfterFormat(currencySign,
                            bigDecimal.setScale(amountPrecition, BigDecimal.ROUND_HALF_UP), amountPrecition));
                }
                responseMap.put("reimamount", amounts);
            } else {
                responseMap.put("reimamount", reimamount);
            }
        }
        // AI_DEVICE must be present. APP_CHATBOT gets a mobile form URL and CQ_CHATBOT a bizAction
        // link. Any other value leaves billUrl out of the card.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();
        switch (YZJ_CHATBOT) {
            case "APP_CHATBOT":
                // For a grid-kind bill the result reads: client context path +
                // mobile.html#/form/er_tripreim_grid_mb?billStatusValue=1&pkId=<bill
                // id>&returnDefaultHome=true&isAI=true&app=tra.
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath())
                        .append("mobile.html#/form/")
                        .append(formidmob)
                        .append("?");
                url.append("billStatusValue=1&")
                        .append("pkId=")
                        // 单据id
                        .append(bill.getPkValue());
                url.append("&returnDefaultHome=true");

                url.append("&isAI=true&app=tra");

                responseMap.put("billUrl", url);
                logger.info("小K生成的url为:" + url);
                break;
            case "CQ_CHATBOT":
                String data = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", ChatbotActionEnum.ShowBillForm.name(), data));
                break;
        }
        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);
        NumCardModel numCardModel = new NumCardModel();
        // 本次差旅您可以报销的费用详情如下，确认后即可提交。
        numCardModel.setTitle(ResManager.loadKDString("本次差旅您可以报销的费用详情如下，确认后即可提交。", "AITripReimImportInvoiceApiPlugin_10", "fi-er-business", new Object[0]));
        numCardModel.setCardBody(cardBody);
        // The cardId parameter, which may be null, is passed along with the card.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }
}
