/*
 * Pulls invoice results from the supplier for pending invoice requests and turns each returned
 * record into an InvoiceModel for the base receive flow. pullInvoices first clears this class's
 * cached Auth. For each main account it then posts one request listing that account's request ids,
 * logs the call on its own clone of the shared log param, and merges every returned InvoiceList
 * into one array. toInvoiceModel maps each merged entry field by field and sets its status from
 * the Success flag and the invoice number. The cache key used for clearing is the same key passed
 * to CorpSync.getCacheAuthentification, so the first account of a run fetches a fresh ticket and
 * later accounts reuse it.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 携程发票接收：按主账户查询开票申请(CustInvSequence 为开票申请单id)的开票结果
 */
public class CTripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(CTripInvoiceReceiveInvoke.class);

    private static final String CTRIPINVOICERECEIVEINVOKE = "CTripInvoiceReceiveInvoke";
    private static final String INVOICE_DETAIL_URL = "https://ct.ctrip.com/SwitchApi/CorpSettlement/GetInvoiceDetail";

    @Override
    protected String supplier() {
        return Supplier.XIECHENG.getValue();
    }

    /**
     * @param params 主账户id -> 开票申请单id列表
     */
    @Override
    protected JSONArray pullInvoices(Map<String, List<Object>> params) {
        // Dropping the cached Auth makes the first account below fetch a new ticket, and every
        // later account in this call reads the cached one.
        ErCommonUtils.removeKeyFromAppCache(CTRIPINVOICERECEIVEINVOKE);
        JSONArray invoices = new JSONArray();
        params.forEach((accountId, invoiceIds) -> {
            JSONObject paramJson = new JSONObject();
            paramJson.put("Auth", CorpSync.getCacheAuthentification(CTRIPINVOICERECEIVEINVOKE));
            paramJson.put("AccountID", accountId);
            paramJson.put("CustInvSequenceList", invoiceIds);
            // Each account gets its own clone, so the request, response and status of one call
            // don't overwrite another's; each clone is added to tripSyncLogParamList at the end of
            // the lambda.
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setRequesturl(INVOICE_DETAIL_URL);
            currentLog.setRequestdata(paramJson);
            JSONObject retJson = HttpServiceHelper.doPost(INVOICE_DETAIL_URL, paramJson.toJSONString(), JSONObject.class);
            currentLog.setResponsedata(retJson);
            // A null response or a missing Status goes to the failure branch with a fixed message;
            // any ErrorCode other than "0" logs the supplier's Message.
            JSONObject status = retJson == null ? null : retJson.getJSONObject("Status");
            if (status != null && "0".equals(status.getString("ErrorCode"))) {
                currentLog.setStatus("A");
                JSONArray invoiceList = retJson.getJSONArray("InvoiceList");
                if (invoiceList != null) {
                    // Results of all accounts go into one array; an account with ErrorCode "0" but
                    // no InvoiceList adds nothing yet is still logged as status A.
                    invoices.addAll(invoiceList);
                }
            } else {
                currentLog.setStatus("B");
                currentLog.setMessage(status == null ? "商旅集成,携程发票接收,返回为空." : status.getString("Message"));
            }
            logger.info("商旅集成,携程发票接收,主账户:" + accountId + ",返回:" + retJson);
            tripSyncLogParamList.add(currentLog);
        });
        return invoices;
    }

    /**
     * 有发票号码为已开票(3)，开票失败为 5，其余仍为开票中
     */
    @Override
    protected InvoiceModel toInvoiceModel(JSONObject invoiceJson) {
        InvoiceModel model = new InvoiceModel();
        model.setTrdinvoiceid(invoiceJson.getString("CustInvSequence"));
        model.setInvoicenum(invoiceJson.getString("InvoiceNo"));
        model.setInvoicecode(invoiceJson.getString("InvoiceCode"));
        model.setInvoicedate(TripCommonUtil.convertToDate(invoiceJson.getString("InvoiceDate")));
        model.setInvoicetax(invoiceJson.getBigDecimal("TaxAmount"));
        model.setInvoiceamount(invoiceJson.getBigDecimal("InvoiceAmount"));
        model.setInvoicetaxrate(invoiceJson.getBigDecimal("TaxRate"));
        // Only an explicit false counts as failure, and it is checked first: Success false with an
        // InvoiceNo present still gives 5, while a missing Success with a blank number leaves the
        // status unset.
        if (Boolean.FALSE.equals(invoiceJson.getBoolean("Success"))) {
            model.setInvoicestatus("5");
        } else if (StringUtils.isNotBlank(model.getInvoicenum())) {
            model.setInvoicestatus("3");
        }
        return model;
    }
}
