/*
 * Base for the AI reimbursement command plugins: it holds the form view, data model, form ids, app
 * id and last response that a subclass's doAICommand sets and uses. getFormId reports the form id
 * that subclasses assign. getResponseModel turns the bill in the model into a card with header
 * fields, expense entries, first payer account and a link to the bill, so the model must be loaded
 * before it is called.
 */
package kd.fi.er.business.ai.aireimburse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.ai.response.ErAiResponseModel;
import kd.fi.er.business.ai.response.model.NumCardModel;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;

public class AbstractAIReimburseAPIPlugin extends AbstractBillWebApiPlugin {

    /**
     * Opened by the subclass in doAICommand, which also closes it.
     */
    protected IFormView view;

    protected IDataModel model;

    /**
     * Returned by getFormId, so it stays null until a subclass assigns it.
     */
    protected String formId;

    protected String formidmob;

    protected String appId;

    /**
     * Holds the response last built, which subclasses hand to extensions before returning it.
     */
    protected ErAiResponseModel responseModel;

    @Override
    public String getFormId() {
        return this.formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormidmob() {
        return formidmob;
    }

    public void setFormidmob(String formidmob) {
        this.formidmob = formidmob;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Reads the bill from this.model, so a null model fails here.
     */
    public ErAiResponseModel getResponseModel(Map params, String titleMsg) {

        Map<String, Object> responseMap = new HashMap<>();
        DynamicObject dataEntity = this.model.getDataEntity(true);
        // The primary key becomes the card's "id" and is also used to build the bill URL below.
        Long billId = ErCommonUtils.getPk(dataEntity.getPkValue());
        responseMap.put("id", billId);
        responseMap.put("billno", dataEntity.getString("billno"));
        responseMap.put("description", dataEntity.getString("description"));
        // Each amount is formatted by getAmountStr from its amount field together with its
        // currency field.
        responseMap.put("reimamount", ErAIUtils.getAmountStr(dataEntity, "currency", "reimburseamount"));
        List<Map<String, Object>> entryEntityList = new ArrayList<>();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // One map per expense entry; an entry without an expense item gets an empty name rather
        // than null.
        for (DynamicObject entry : entryEntity) {
            Map<String, Object> map = new HashMap<>();
            map.put("entryId", entry.getPkValue());
            map.put("expenseitem", entry.getDynamicObject("expenseitem") == null ? "" : entry.getDynamicObject("expenseitem").getString("name"));
            map.put("entryAmount", ErAIUtils.getAmountStr(entry, "entrycurrency", "expenseamount"));
            entryEntityList.add(map);
        }

        responseMap.put("entryEntityList", entryEntityList);

        String payerName = "";
        String payerAccount = "";
        String payerBank = "";
        // These defaults are what the card shows when the account entry collection is null or
        // empty.
        String receiveAmountStr = "￥0";
        DynamicObjectCollection accountentry = dataEntity.getDynamicObjectCollection("accountentry");
        if (accountentry != null && accountentry.size() > 0) {
            // Only the first account entry is read; any others are ignored.
            DynamicObject entry = accountentry.get(0);
            payerName = entry.getString("payername");
            payerAccount = entry.getString("payeraccount01");
            payerBank = entry.getDynamicObject("payerbank") == null ? "" : entry.getDynamicObject("payerbank").getString("name");
            receiveAmountStr = ErAIUtils.getAmountStr(entry, "accountcurrency", "orireceiveamount");
        }

        responseMap.put("payerName", payerName);
        responseMap.put("payerAccount", payerAccount);
        responseMap.put("payerBank", payerBank);
        responseMap.put("receiveamount", receiveAmountStr);
        // The link is built from both form ids, the app id, the bill id and the request
        // parameters.
        responseMap.put("billUrl", ErAIUtils.getUrl(this.formId, this.formidmob, this.appId, billId, params));

        List<Map<String, Object>> cardBody = new ArrayList<>();
        cardBody.add(responseMap);
        NumCardModel numCardModel = new NumCardModel();
        numCardModel.setTitle(titleMsg);
        numCardModel.setCardBody(cardBody);

        // The card body holds this one map, and its card id is read from the "cardId" parameter,
        // null when absent.
        return ErAiResponseModel.createCardJsonResponse(numCardModel, params.get("cardId"), null);
    }
}
