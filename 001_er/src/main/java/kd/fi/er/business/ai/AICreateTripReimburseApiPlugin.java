/*
 * Answers a chatbot command by turning one er_tripreqbill into an er_tripreimbursebill, or by
 * returning a reimbursement already derived from it. doAICommand wraps doAiTripReqPushTripReim in
 * an ApiResult. That method loads the request named by the billId parameter and reuses a tracked
 * downstream reimbursement in status A or D if one exists. Otherwise it stops on pending
 * travel-order warnings, or pushes and saves through the BOTP rule chosen by getBotpRule.
 * getResponseModel opens the resulting bill in a form view, fills expense defaults, sets origin
 * and saves it. It then builds a card with trip dates, a device-specific open link and invoice
 * cloud parameters. The view field is set in getResponseModel and closed in doAICommand's finally
 * block.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.TripReimburseTypeControlUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名 AICreateTripReimburseApiPlugin
 * @描述 小K需求：查询到没有报销单生成报销单的api
 */
public class AICreateTripReimburseApiPlugin extends AbstractBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(AICreateTripReimburseApiPlugin.class);
    /**
     * Form view opened by getResponseModel; doAICommand closes it after the command whether or not
     * an exception was thrown.
     */
    private IFormView view;
    /**
     * Data model bound to view; it holds the reimbursement that getResponseModel edits and saves.
     */
    private IDataModel model;

    @Override
    public void doAICommand(AICommandEvent e) {

        logger.info("小K进入AICreateTripReimburseApiPlugin doAICommand方法");
        Map params = e.getCommand().getParameter();
        logger.info("小K第二个接口入参" + params.toString());
        //准备返回值
        ApiResult result = new ApiResult();
        // Only exceptions that escape the push flow become a failed result carrying their message.
        // Handled stops, such as a missing bill, an order warning or a push error, come back as a
        // successful result holding a text response.
        try {
            result.setData(doAiTripReqPushTripReim(params));
            result.setSuccess(true);
        } catch (Exception exception) {
            logger.error(exception);
            result.setSuccess(false);
            result.setMessage(exception.getMessage());
        } finally {
            // view stays null when getResponseModel was never reached, for example for a blank
            // billId or a failed push.
            if (view != null) {
                view.close();
            }
        }
        e.setResult(result);
        logger.info("小K结束doAICommand方法，返回数据为" + SerializationUtils.toJsonString(result.getData()));
    }


    /**
     * Handles a single request id: a blank billId gives a text response, and a non-numeric one
     * throws NumberFormatException, which doAICommand turns into a failed result. Every early stop
     * returns a text response, and a card comes only from getResponseModel.
     */
    private ErAiResponseModel doAiTripReqPushTripReim(Map params) {
        Object id = params.get("billId");
        if (null != id && !StringUtils.isBlank(id.toString())) {
            logger.info("小K传入的单据id为:" + id);
            List<Long> selectedIds = new ArrayList<Long>();
            selectedIds.add(Long.valueOf(id.toString()));
            // 获取出差申请单的标准信息
            MainEntityType billEntityType = MetadataServiceHelper.getDataEntityType("er_tripreqbill");
            DynamicObject[] selectedBills = BusinessDataServiceHelper.load(selectedIds.toArray(), billEntityType);
            // load returns an empty array when the id matches no travel request.
            if (selectedBills.length <= 0) {
                ErAiResponseModel model = ErAiResponseModel.createTextResponse(ResManager.loadKDString("未查询到要报销的出差申请单，请检查单据是否存在。", "AICreateTripReimburseApiPlugin_1", "fi-er-business"));
                logger.info("小K根据传入的出差申请单id没有查到出差申请单");
                return model;
            }
            logger.info("小K查询到的出差申请单有:" + selectedBills.length + "张");
            // findTargetBills maps each downstream entity number to the ids pushed from the given
            // requests; a null entry for er_tripreimbursebill means nothing was pushed to it.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
                    selectedIds.toArray(new Long[0]));
            HashSet<Long> targetBillIds = targetBills.get("er_tripreimbursebill");
            if (targetBillIds != null) {
                QFilter repaymentIdFilter = new QFilter("id", "in", targetBillIds);
                // Only downstream reimbursements in status A or D are reused; one in any other
                // status does not block a new push.
                QFilter repaymentStatusFilter = new QFilter("billstatus", "in", Lists.newArrayList("A", "D"));
                DynamicObjectCollection existingBillIds = QueryServiceHelper.query("er_tripreimbursebill",
                        "id,billstatus", new QFilter[]{repaymentIdFilter, repaymentStatusFilter});
                if (existingBillIds.size() > 0) {
                    // 存在下游则直接返回该单据
                    Long billId = (Long) existingBillIds.get(0).get("id");
                    ErAiResponseModel model = getResponseModel(billId, params);
                    logger.info("小K查询到存在的下游差旅报销单,返回已存在的差旅报销单,id为" + billId);
                    return model;
                }
            }
            // 查看差旅申请是否有订机票和酒店的申请订单中间状态
            String warningStr = TripNotReimbursedOrderUtil
                    .getNotUsedOrderWarningStrByReq(Arrays.asList(Arrays.stream(selectedBills).toArray()));
            // A non-blank warning skips the push, and its text is returned unchanged to the
            // chatbot.
            if (StringUtils.isNotBlank(warningStr)) {
                logger.info("小K商旅订单有中间状态停止下推:" + warningStr);
                return ErAiResponseModel.createTextResponse(warningStr);
            }
            // 设置差旅申请单类型进而决策具体下推报销单的formid
            TripReimburseTypeControlUtils.setTripReqBillReimType(selectedIds);
            // 下推出差报销单
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("er_tripreqbill");
            pushArgs.setAppId("tra");
            // The form id only selects the BOTP rule; the push target stays er_tripreimbursebill
            // for both form kinds.
            String formId = TripReimburseTypeControlUtils.getTripReqBillReimType(selectedIds, false);
            logger.info("小K下推formid:{}", formId);
            pushArgs.setTargetEntityNumber("er_tripreimbursebill");
            // The loan flag comes from the first loaded bill, which is the only one since a single
            // id is loaded.
            Boolean isloan = selectedBills[0].getBoolean("isloan");
            logger.info("小K下推设置BOTP规则 isloan: {}", isloan);
            logger.info("小K下推设置BOTP规则id : {}", getBotpRule(formId, isloan));
            // getBotpRule yields an empty string when formId matches neither known form.
            pushArgs.setRuleId(getBotpRule(formId, isloan));
            List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>();
            selectedIds.stream().forEach(v -> {
                ListSelectedRow selectedRow = new ListSelectedRow(v);
                selectedRows.add(selectedRow);
            });
            pushArgs.setSelectedRows(selectedRows);
            logger.info("小K下推 pushArgs： {}", JSON.toJSONString(pushArgs));
            // Replaced by pushAndSave; an exception there becomes a text response with its message
            // instead of reaching doAICommand.
            ConvertOperationResult convertResult = new ConvertOperationResult();
            // 获取转换结果
            try {
                convertResult = ConvertServiceHelper.pushAndSave(pushArgs);
            } catch (Exception exception) {
                String message = exception.getMessage();
                logger.info("小K下推失败 ： {}", message);
                return ErAiResponseModel.createTextResponse(message);
            }
            ErAiResponseModel model;
            // A failed conversion, or one with no target ids, reports the text of the first bill
            // report.
            if (!convertResult.isSuccess() || convertResult.getTargetBillIds().size() == 0) {
                model = ErAiResponseModel.createTextResponse((convertResult.getBillReports().get(0)).toString());
                logger.info("小K下推失败:" + (convertResult.getBillReports().get(0)).toString());
                return model;
            }
            Set<Object> resultBillIds = convertResult.getTargetBillIds();
            // Exactly one target is required. For example, if the rule produced two
            // reimbursements, the user is told to create one by hand from the request list instead
            // of receiving a card.
            if (resultBillIds.size() == 1) {
                model = getResponseModel(Long.valueOf(resultBillIds.iterator().next().toString()), params);
            } else {
                model = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，原因为生成多张单据，请进入出差申请单列表手动生成。", "AICreateTripReimburseApiPlugin_2", "fi-er-business"));
                logger.info("小K生成差旅报销单失败，原因为生成多张单据:" + resultBillIds.size());
            }
            return model;
        }
        // Reached when billId is absent or blank.
        ErAiResponseModel model = ErAiResponseModel
                .createTextResponse(ResManager.loadKDString("单据编码为空，请重新选择出差申请单进行报销。",
                        "AICreateTripReimburseApiPlugin_0", "fi-er-business"));
        logger.info("小K传入的单据id为空");
        return model;

    }

    /**
     * Serves both a reused and a freshly pushed reimbursement. The bill is loaded once for the
     * card fields and opened separately in a view for defaults and saving, so the card shows the
     * values loaded before that save.
     */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId,
                "er_tripreimbursebill");
        if (bill == null) {
            logger.info("小K单据不存在，可能已被删除,单据id为:" + billId);
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AICreateTripReimburseApiPlugin_7", "fi-er-business"));
        }
        // 根据单据类型选择PC端和移动端表单
        int billkind = bill.getInt("billkind");
        String formId = "er_tripreimbursebill";
        String formidmob = "er_tripreimbursebill_mob";
        // billkind 1 picks the grid-style PC and mobile forms; any other value keeps the standard
        // pair.
        if (billkind == 1) {
            formId = "er_tripreimbill_grid";
            formidmob = "er_tripreim_grid_mb";
        }
        view = ErAIUtils.getView(formId);
        // Stores the model in the field so the saved entity is the one bound to the view that
        // doAICommand later closes.
        model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
        TripReimburseServiceHelper.handleExpenseFieldDefaultValue(model);
        //设置单据来源是AI生成的
        model.getDataEntity(true).set("origin", 3);
        //保存报销单
        OperationServiceHelper.executeOperate("save","er_tripreimbursebill",
                new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
        // Card fields come from the bill loaded above: id, description, from and to places, and
        // trip dates.
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", billId);
        responseMap.put("description", bill.getString("description"));
        responseMap.put("from", bill.getString("rfrom"));
        responseMap.put("to", bill.getString("rto"));
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates start as empty strings and are overwritten per trip entry, so the last entry with
        // a date wins. For example, with two dated trip entries the second entry's start and end
        // are reported.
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

            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryentity : entryentitys) {
                // When the trip entry has no own date, the first non-null trip2startdate or
                // trip2enddate among its sub-entries is used for that entry.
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

        DynamicObject costcompany = bill.getDynamicObject("costcompany");
        // This check runs after the save, so the saved reimbursement remains even when only this
        // text is returned.
        if (costcompany == null) {
            logger.info("小K当前差旅报销单费用承担公司为空请检查");
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前差旅报销单费用承担公司为空请检查。", "AICreateTripReimburseApiPlugin_4", "fi-er-business"));
        }
        // 按调用端生成打开单据的链接
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();
        // APP_CHATBOT gets a mobile.html link to the mobile form with the bill's primary key.
        // CQ_CHATBOT gets a bizAction ShowBillForm URI carrying JSON of app, PC form and id. Any
        // other device value adds no billUrl.
        switch (YZJ_CHATBOT){
            case "APP_CHATBOT":
                StringBuilder url = new StringBuilder(RequestContext.get().getClientFullContextPath()).append(new StringBuilder("mobile.html#/form/")).append(formidmob).append("?");
                url.append("billStatusValue=1&").
                        append("pkId=").append(bill.getPkValue());
                url.append("&returnDefaultHome=true&isAI=true&app=tra");
                responseMap.put("billUrl", url);
                logger.info("小K生成的url为:" + url);
                break;
            case "CQ_CHATBOT":
                String billUrl = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", ChatbotActionEnum.ShowBillForm.name(), billUrl));
                break;
            default:
                break;
        }
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costcompany));
        if (config == null) {
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "AICreateTripReimburseApiPlugin_5", "fi-er-business"));
        }
        // The key joins entity and id; for example, bill 42 gives er_tripreimbursebill_42.
        Map<String, Object> dataParam = ErAIUtils.getInvoiceDataParam(config, "er_tripreimbursebill_" + billId, "tra");
        responseMap.put("billNumber", billId);
        responseMap.put("ticketParam", config.genTicketParam());
        // A UUID with its dashes removed, giving 32 hex characters.
        responseMap.put("random", UUID.randomUUID().toString().replace("-", ""));
        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(ResManager.loadKDString("已生成报销单，请关联发票信息。", "AICreateTripReimburseApiPlugin_6", "fi-er-business"));
        numCardModel.setCardBody(cardBody);
        numCardModel.setDataParam(dataParam);
        logger.info("小K返回小K下推生成的差旅报销单数据为" + SerializationUtils.toJsonString(cardBody));
        // cardId is passed through unchanged from the command parameters.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }

    /**
     * @return java.lang.String
     * @Title getBotpRule
     * @Description 根据目标报销单类型和是否借款确定下推BOTP规则ID
     * @Param [formId, isloan]
     **/
    public String getBotpRule(String formId, Boolean isloan) {
        // Picks a fixed rule id for each pairing of the loan flag with the grid or standard form.
        // Any other form id falls through to an empty string.
        if (isloan) {
            if ("er_tripreimbill_grid".equals(formId)) {
                return "1003623628845294592";
            }
            if ("er_tripreimbursebill".equals(formId)) {
                return "317070662978247680";
            }
        } else {
            if ("er_tripreimbill_grid".equals(formId)) {
                return "1006628811002885120";
            }
            if ("er_tripreimbursebill".equals(formId)) {
                return "331669392830235648";
            }
        }

        return "";
    }
}
