/*
 * Fetches issued invoices by invoice code and matches them to invoice request records by invoice
 * number. For each code, pullInvoices pages through the supplier, indexes the returned records by
 * invoice_no, and, for each request whose invoicenum is found, copies its trdinvoiceid into the
 * matching record before collecting it. toInvoiceModel then maps those records and marks every one
 * as issued.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.supplier.didi.systemexternal.TripJSONAnalysisConstruct;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * 滴滴发票接收：按发票代码查询已开发票，按发票号码对应到开票申请单(trdinvoiceid)，补充金额、税额等开票信息
 */
public class DiDiTripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(DiDiTripInvoiceReceiveInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.getValue();
    }

    /**
     * @param params 发票代码 -> 开票申请单(含 trdinvoiceid、invoicenum)
     */
    @Override
    protected JSONArray pullInvoices(Map<String, List<Object>> params) {
        String url = ExternalConstants.DIDIURLMAP.get("invoiceNoGetKey");
        JSONArray invoices = new JSONArray();
        params.forEach((invoiceCode, invoiceOrders) -> {
            Map<String, Object> bizParam = new HashMap<>(8);
            bizParam.put("invoice_code", invoiceCode);
            JSONArray resultArr = new JSONArray();
            // Records are read from data.records in pages of 100, starting at offset 0 and moving
            // by the default offset rule, and appended to resultArr; the helper gets a clone of
            // the shared log param and the log list.
            DiDiServiceUtil.getExternalDataByRecure(url, bizParam, resultArr,
                    new TripJSONAnalysisConstruct("data", "records", "offset", 0, 100,
                            new TripJSONAnalysisConstruct.DefaultOffsetCaculation()),
                    tripSyncLogParam.clone(), tripSyncLogParamList);
            Map<String, JSONObject> invoiceNoMap = new HashMap<>(resultArr.size());
            for (int i = 0; i < resultArr.size(); i++) {
                // Round-tripping through a JSON string gives a JSONObject whatever the element's
                // type is, so the put below changes this copy and not resultArr.
                JSONObject invoice = JSON.parseObject(JSON.toJSONString(resultArr.get(i)));
                // If two records share an invoice_no, the later one replaces the earlier.
                invoiceNoMap.put(invoice.getString("invoice_no"), invoice);
            }
            // A request whose invoicenum has no match adds nothing to the result.
            for (Object order : invoiceOrders) {
                DynamicObject invoiceOrder = (DynamicObject) order;
                JSONObject invoice = invoiceNoMap.get(invoiceOrder.getString("invoicenum"));
                if (invoice != null) {
                    invoice.put("trdinvoiceid", invoiceOrder.getString("trdinvoiceid"));
                    invoices.add(invoice);
                }
            }
        });
        logger.info("商旅集成,滴滴发票接收,匹配到的发票数:" + invoices.size());
        return invoices;
    }

    @Override
    protected InvoiceModel toInvoiceModel(JSONObject invoiceJson) {
        InvoiceModel model = new InvoiceModel();
        model.setTrdinvoiceid(invoiceJson.getString("trdinvoiceid"));
        model.setInvoicenum(invoiceJson.getString("invoice_no"));
        model.setInvoicecode(invoiceJson.getString("invoice_code"));
        model.setInvoicedate(TripCommonUtil.convertToDate(invoiceJson.getString("invoice_date")));
        model.setInvoiceamount(invoiceJson.getBigDecimal("amount"));
        model.setInvoicetax(invoiceJson.getBigDecimal("tax_amount"));
        model.setInvoicetaxrate(invoiceJson.getBigDecimal("tax_rate"));
        // Every record here is taken as issued, because only invoices returned by the query and
        // matched to a request reach this method.
        model.setInvoicestatus("3");
        return model;
    }
}
