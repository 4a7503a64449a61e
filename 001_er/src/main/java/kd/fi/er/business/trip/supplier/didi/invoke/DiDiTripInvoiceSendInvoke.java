/*
 * Sends one invoice request per record and saves the outcome on each record. getInnerData hands
 * over pk, which convert and saveInvoiceStatus both read as an Object[] of DynamicObject. convert
 * builds one request per record, tagged with the record's primary key. batPushProcess posts the
 * requests one at a time and keeps each response's data, or null, by that key. It then saves the
 * status, invoice code, invoice number and time on the records in one save. A failure on any
 * record makes the whole call return "300", but the remaining records are still sent.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.service.function.AbstractInvoiceSendInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * 滴滴开票申请：逐张开票申请单申请开票，成功后记下滴滴返回的发票代码、发票号码，状态置为开票中(2)，
 * 失败置为 5；开票结果由滴滴发票接收按发票代码获取
 */
public class DiDiTripInvoiceSendInvoke extends AbstractInvoiceSendInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripInvoiceSendInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.getValue();
    }

    @Override
    protected Object getInnerData() {
        return pk;
    }

    @Override
    protected Object convert(Object value) {
        // pk must be an Object[] of DynamicObject; saveInvoiceStatus reads the same array again.
        Object[] invoices = (Object[]) value;
        JSONArray requests = new JSONArray();
        for (Object invoice : invoices) {
            DynamicObject invoiceOrder = (DynamicObject) invoice;
            JSONObject request = new JSONObject();
            // The primary key goes along as id so that batPushProcess can match each response to
            // its record; it is removed before sending.
            request.put("id", invoiceOrder.getPkValue());
            request.put("out_invoice_id", invoiceOrder.getString("trdinvoiceid"));
            request.put("amount", invoiceOrder.getBigDecimal("settleamountwithtax"));
            request.put("invoice_type", invoiceOrder.getString("invoicetype"));
            request.put("title_type", invoiceOrder.getString("invoiceheadnametype"));
            handleInvoiceSendExtDataConvert(invoiceOrder, request);
            requests.add(request);
        }
        return requests;
    }

    @Override
    protected String batPushProcess(Object data) {
        JSONArray requests = (JSONArray) data;
        String url = ExternalConstants.DIDIURLMAP.get("invoiceChargeKey");
        Map<Object, JSONObject> results = new HashMap<>(requests.size());
        String code = "200";
        for (int i = 0; i < requests.size(); i++) {
            JSONObject request = requests.getJSONObject(i);
            // remove returns the id and also takes it out of the request, so the signed parameters
            // don't include it.
            Object invoiceId = request.remove("id");
            TripSyncLogParam currentLog = tripSyncLogParam.clone();
            currentLog.setBillid(invoiceId);
            // The request is copied into a new map before signing, and buildRequestParams also
            // receives this record's log entry.
            Map<String, Object> requestParam = DiDiServiceUtil.buildRequestParams(new HashMap<>(request), currentLog);
            currentLog.setRequesturl(url);
            currentLog.setRequestdata(requestParam);
            String result = HttpServiceHelper.PostData(url, new JSONObject(requestParam).toJSONString());
            currentLog.setResponsedata(result);
            JSONObject resultJson = JSONObject.parseObject(result);
            if (resultJson != null && "0".equals(resultJson.getString("errno"))) {
                currentLog.setStatus("A");
                // On success the data object is stored as is; if it is null, saveInvoiceStatus
                // treats it like a failure and sets status 5.
                results.put(invoiceId, resultJson.getJSONObject("data"));
            } else {
                code = "300";
                currentLog.setStatus("B");
                currentLog.setMessage(resultJson == null ? result : resultJson.getString("errmsg"));
                // The explicit null keeps the key present, so saveInvoiceStatus still updates this
                // record, with status 5.
                results.put(invoiceId, null);
            }
            tripSyncLogParamList.add(currentLog);
        }
        saveInvoiceStatus((Object[]) pk, results);
        logger.info("商旅集成,滴滴开票申请,结果:" + code);
        return code;
    }

    private static void saveInvoiceStatus(Object[] invoices, Map<Object, JSONObject> results) {
        Date now = new Date();
        List<DynamicObject> invoiceOrders = new ArrayList<>(invoices.length);
        for (Object invoice : invoices) {
            DynamicObject invoiceOrder = (DynamicObject) invoice;
            // Records that have no entry in results are skipped and not saved.
            if (!results.containsKey(invoiceOrder.getPkValue())) {
                continue;
            }
            JSONObject data = results.get(invoiceOrder.getPkValue());
            if (data != null) {
                invoiceOrder.set("invoicestatus", "2");
                invoiceOrder.set("invoicecode", data.getString("invoice_code"));
                invoiceOrder.set("invoicenum", data.getString("invoice_no"));
            } else {
                invoiceOrder.set("invoicestatus", "5");
            }
            // All updated records get the same timestamp, taken once before the loop.
            invoiceOrder.set("invoicestatustime", now);
            invoiceOrders.add(invoiceOrder);
        }
        // One save call covers every updated record; an empty array is passed when no record was
        // updated.
        SaveServiceHelper.save(invoiceOrders.toArray(new DynamicObject[0]));
    }
}
