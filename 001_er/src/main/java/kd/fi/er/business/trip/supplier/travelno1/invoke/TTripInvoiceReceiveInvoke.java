/*
 * Maps pushed invoice JSON from the travel supplier into InvoiceModel objects. pullInvoices
 * returns an empty array, so every invoice that reaches toInvoiceModel comes from a push. Records
 * are keyed by businessCode joined to serviceItem, matching the supplier serial number on the
 * invoice request.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.AbstractInvoiceReceiveInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅壹号发票接收：开票结果由差旅壹号推送(业务编号 businessCode 为结算批次号)，
 * 开票申请单的服务商流水号为 批次号&服务项目
 */
public class TTripInvoiceReceiveInvoke extends AbstractInvoiceReceiveInvoke<JSONObject> {

    private static final Log logger = LogFactory.getLog(TTripInvoiceReceiveInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.CHAILVYIHAO.name();
    }

    /**
     * 差旅壹号不提供开票结果查询，只接收推送
     */
    @Override
    protected JSONArray pullInvoices(Map<String, List<Object>> params) {
        logger.info("商旅集成,差旅壹号发票接收,开票结果由服务商推送,未主动查询.");
        return new JSONArray();
    }

    @Override
    protected InvoiceModel toInvoiceModel(JSONObject invoiceJson) {
        String businessCode = invoiceJson.getString("businessCode");
        // A record without a businessCode yields null instead of a model.
        if (StringUtils.isBlank(businessCode)) {
            return null;
        }
        InvoiceModel model = new InvoiceModel();
        // Example: businessCode "B1" and serviceItem "HOTEL" give "B1&HOTEL"; a missing
        // serviceItem is concatenated as the text "null".
        model.setTrdinvoiceid(businessCode + "&" + invoiceJson.getString("serviceItem"));
        model.setInvoicenum(invoiceJson.getString("invoiceNo"));
        model.setInvoicecode(invoiceJson.getString("invoiceCode"));
        model.setInvoicedate(TripCommonUtil.convertToDate(invoiceJson.getString("invoiceDate")));
        model.setInvoiceamount(invoiceJson.getBigDecimal("invoiceAmount"));
        model.setInvoicetax(invoiceJson.getBigDecimal("taxAmount"));
        model.setInvoicetaxrate(invoiceJson.getBigDecimal("taxRate"));
        // Status is "3" when an invoice number is present, otherwise "5".
        model.setInvoicestatus(StringUtils.isNotBlank(model.getInvoicenum()) ? "3" : "5");
        return model;
    }
}
