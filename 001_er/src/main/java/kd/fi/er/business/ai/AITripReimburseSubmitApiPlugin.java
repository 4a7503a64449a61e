/*
 * Submits an existing travel reimbursement bill for a chatbot command and replies with a card
 * whose title states the outcome. doAICommand loads the bill by the id parameter into the bill
 * field, picks the form ids from billkind, opens a view and model, and runs the submit operation
 * on the model's data entity. getResponseModel reads the stored bill for description, route and
 * trip dates, requires a cost-bearing company, and adds a device-specific link, the id and a
 * random token. A failed submit still yields a successful ApiResult with a hint as the title; only
 * exceptions set success to false.
 */
package kd.fi.er.business.ai;

import com.alibaba.fastjson.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.utils.ErAIUtils;

public class AITripReimburseSubmitApiPlugin extends AbstractBillWebApiPlugin {
    private final static Log logger = LogFactory.getLog(AITripReimburseSubmitApiPlugin.class);
    /**
     * bill is set in doAICommand before the submit and read by getResponseModel, so the card
     * reflects the bill as loaded before the submit ran.
     */
    private DynamicObject bill = null;
    private IFormView view;
    private IDataModel model;
    /**
     * formId is the PC form, also used in the CQ chatbot link, and formidmob the mobile form in
     * the app link. Both switch to the grid variants when billkind is 1.
     */
    private String formId;
    private String formidmob;

    @Override
    public void doAICommand(AICommandEvent e) {
        long startTime = System.currentTimeMillis();
        logger.info("小KAITripReimburseSubmitApiPlugin doAICommand方法，开始执行时间：" + startTime);

        logger.info("小KAITripSubmit doAICommand方法，开始执行时间：" + startTime);
        // 对话指令（对象）
        AICommand cmd = e.getCommand();
        // 获取入参
        Map params = cmd.getParameter();
        logger.info(params.toString());
        // 返回对象
        ApiResult ret = new ApiResult();
        String bizAppId = "tra";
        // 校验不通过
        if (null == params.get("id") || params.get("id").toString().isEmpty()) {
            logger.info("小K 单据不存在，请求参数不全 :{}", JSON.toJSONString(params));
            ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(ResManager.loadKDString("请求参数缺失，请联系管理员。", "AITripReimburseSubmitApiPlugin_01", "fi-er-business", new Object[0]));
            ret.setData(responseData);
            e.setResult(ret);
            return;
        }

        Long billId = Long.parseLong(params.get("id").toString());

        // The full bill is loaded by id. Its billkind then chooses the form pair, with 1 meaning
        // the grid forms.
        bill = BusinessDataServiceHelper.loadSingle(billId, "er_tripreimbursebill");
        if (bill == null) {
            logger.info("小K单据不存在，可能已被删除,单据id为:" + billId);
            ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimburseSubmitApiPlugin_02", "fi-er-business", new Object[0]));
            ret.setData(responseData);
            e.setResult(ret);
            return;
        }
        int billkind = bill.getInt("billkind");
        formId = "er_tripreimbursebill";
        formidmob = "er_tripreimbursebill_mob";
        if (1 == billkind) {
            formId = "er_tripreimbill_grid";
            formidmob = "er_tripreim_grid_mb";
        }

        try {
            // The submit runs on the view's model entity, not on the bill loaded above. The
            // finally block closes the view on every exit from the try.
            view = ErAIUtils.getView(formId);
            model = ErAIUtils.getModel(view, Long.parseLong(billId.toString()));
            Long pkId = bill.getLong("id");

            OperationResult submit = OperationServiceHelper.executeOperate("submit", "er_tripreimbursebill", new DynamicObject[]{model.getDataEntity(true)}, OperateOption.create());
            String errorMsg = null;
            // A failed submit does not stop the command. Its own messages are not shown; instead a
            // fixed hint to edit the bill in its details becomes the card title.
            if (!submit.isSuccess()) {
                errorMsg = ResManager.loadKDString("该单据信息不完整，请点击单据详情进行编辑。", "AITripReimburseSubmitApiPlugin_04", "fi-er-business", new Object[0]);
            }
            // success is true whenever no exception occurs, even when the submit failed.
            ret.setSuccess(Boolean.TRUE);

            ErAiResponseModel responseData = getResponseModel(pkId, params, errorMsg);

            ret.setData(responseData);
            e.setResult(ret);
            long endTime = System.currentTimeMillis();
            logger.info("小K結束doAICommand方法，返回数据：" + JSON.toJSONString(responseData));
            logger.info("小K結束doAICommand方法，总共执行时间：" + (endTime - startTime));
        } catch (Exception e1) {
            logger.error(e1);
            ErAiResponseModel responseData = ErAiResponseModel.createTextResponse(ResManager.loadKDString("生成差旅报销单失败，请联系管理员。", "AITripReimburseSubmitApiPlugin_02", "fi-er-business", new Object[0]));
            ret.setSuccess(Boolean.FALSE);
            ret.setData(responseData);
            e.setResult(ret);
        } finally {
            if (view != null) {
                view.close();
            }
        }

    }

    /**
     * 生成差旅报销单返回模型
     */
    private ErAiResponseModel getResponseModel(Long billId, Map<String, Object> params, String subErrorMsg) {
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("id", billId);
        // These values come from the bill field loaded before the submit, not from the view's
        // model.
        responseMap.put("description", bill.getString("description"));
        responseMap.put("from", bill.getString("rfrom"));
        responseMap.put("to", bill.getString("rto"));

        // 设置出差日期
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Dates start empty. The last trip row with a date wins, and a row lacking a header date
        // falls back to the first non-null trip2startdate or trip2enddate in its details.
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
        // Without a cost-bearing company the reply is plain text instead of a card. The submit
        // above has already run by this point.
        if (costcompany == null) {
            logger.info("小K当前差旅报销单费用承担公司为空请检查");
            return ErAiResponseModel.createTextResponse(ResManager.loadKDString("当前差旅报销单费用承担公司为空请检查。", "AITripReimburseSubmitApiPlugin_05", "fi-er-business", new Object[0]));
        }
        // AI_DEVICE must be present, and any value other than the two cases leaves billUrl unset.
        // CQ_CHATBOT has no break but is the last case.
        String YZJ_CHATBOT = params.get("AI_DEVICE").toString();
        switch (YZJ_CHATBOT) {
            case "APP_CHATBOT":
                // For a standard bill the result reads: client context path +
                // mobile.html#/form/er_tripreimbursebill_mob?billStatusValue=1&pkId=<bill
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
                String billUrl = SerializationUtils.toJsonString(new ShowBillFormData("tra", formId, billId));
                responseMap.put("billUrl", String.format("bizAction://%s?%s", ChatbotActionEnum.ShowBillForm.name(), billUrl));
        }
        // billNumber carries the same bill id as the id key.
        responseMap.put("billNumber", billId);
        // 生成一个随机数
        responseMap.put("random", UUID.randomUUID().toString().replace("-", ""));

        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);
        NumCardModel numCardModel = new NumCardModel();
        // A null or empty error text means the submit succeeded, so the success text becomes the
        // title.
        if (null == subErrorMsg || subErrorMsg.isEmpty()) {
            subErrorMsg = ResManager.loadKDString("已成功为你提交。", "AITripReimburseSubmitApiPlugin_06", "fi-er-business", new Object[0]);
        }
        numCardModel.setTitle(subErrorMsg);
        numCardModel.setCardBody(cardBody);
        logger.info("小K返回小K差旅报销单提交数据为" + SerializationUtils.toJsonString(cardBody));
        // The cardId parameter, which may be null, is passed along with the card.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }

}
