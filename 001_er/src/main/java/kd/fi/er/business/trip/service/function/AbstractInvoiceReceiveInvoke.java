/*
 * Receive step that takes invoicing results from a supplier and writes them onto existing invoice
 * request bills. process takes pushed data from the data or jsondata parameter, or otherwise calls
 * the subclass's pullInvoices. convert turns each JSON object into an InvoiceModel through the
 * subclass. saveInfos looks up all the bills in one batch, copies fields and tax onto them, and
 * saves once at the end.
 */
package kd.fi.er.business.trip.service.function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.InvoiceExistDataModel;
import kd.fi.er.business.trip.model.InvoiceModel;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;

/**
 * 接收服务商开票结果，回写开票申请单(er_invoiceorderbill)
 * 参数 data(服务商推送) 或 jsondata(集成测试) 为开票结果列表；其余参数由各服务商主动查询开票结果
 * 发票税额与原税额的差额计入该发票金额最大的结算关系及其结算单
 */
public abstract class AbstractInvoiceReceiveInvoke<T> extends InPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(AbstractInvoiceReceiveInvoke.class);

    @Override
    protected String function() {
        return "invoiceReceiveInvoke";
    }

    @Override
    protected Object process(Map params) throws TripException {
        // Null params give an empty array, so convert yields an empty list and saveInfos records
        // the no-results message.
        if (params == null) {
            return new JSONArray();
        }
        // data takes precedence over jsondata. Writing the value to JSON text and parsing it back
        // turns the passed list object into a JSONArray.
        Object pushed = params.get("data") != null ? params.get("data") : params.get("jsondata");
        if (pushed != null) {
            return JSON.parseArray(JSON.toJSONString(pushed));
        }
        return pullInvoices(params);
    }

    /**
     * 主动向服务商查询开票结果
     */
    protected abstract JSONArray pullInvoices(Map<String, List<Object>> params);

    /**
     * 服务商开票结果转换为模型，trdinvoiceid 必填
     */
    protected abstract InvoiceModel toInvoiceModel(JSONObject invoiceJson);

    @Override
    protected Object convert(Object value) throws TripException {
        JSONArray invoiceArray = (JSONArray) value;
        List<InvoiceModel> invoiceModels = new ArrayList<>(invoiceArray.size());
        // Results the subclass maps to null, or that lack a third-party invoice id, are dropped
        // without a log line. Kept models are stamped with this supplier.
        for (int i = 0; i < invoiceArray.size(); i++) {
            InvoiceModel invoiceModel = toInvoiceModel(invoiceArray.getJSONObject(i));
            if (invoiceModel != null && invoiceModel.getTrdinvoiceid() != null) {
                invoiceModel.setServer(supplier());
                invoiceModels.add(invoiceModel);
            }
        }
        return invoiceModels;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        List<InvoiceModel> invoiceModels = (List<InvoiceModel>) infos;
        // Returning here leaves the status null, so InPutFunctionTemp.execute then marks the run
        // "A".
        if (invoiceModels == null || invoiceModels.isEmpty()) {
            tripSyncLogParam.setMessage("商旅集成,接收发票,没有开票结果.");
            return;
        }
        InvoiceExistDataModel existData = new InvoiceExistDataModel();
        existData.setServer(supplier());
        // All ids are collected before query, so the lookup runs once for the whole batch.
        invoiceModels.forEach(model -> existData.getInvoiceFilter().add(model.getTrdinvoiceid()));
        existData.query();
        Date now = new Date();
        for (InvoiceModel model : invoiceModels) {
            // The lookup goes in two steps, supplier sequence to invoice id, then invoice id to
            // bill. A miss at either step is logged and the result skipped.
            String invoiceId = existData.getCustInvSequenceInvoiceidRelMap().get(model.getTrdinvoiceid());
            DynamicObject invoice = invoiceId == null ? null : existData.getInvoiceMapping().get(invoiceId);
            if (invoice == null) {
                logger.info("商旅集成,接收发票,开票申请单不存在,流水号:" + model.getTrdinvoiceid());
                continue;
            }
            model.setId(null);
            // A status without a time gets one shared timestamp, the same for every result in this
            // call.
            if (model.getInvoicestatus() != null && model.getInvoicestatustime() == null) {
                model.setInvoicestatustime(now);
            }
            TripFieldSetValueUtil.getInstance().HandleAllClassField(invoice, model, InvoiceModel.class);
            // Amount and tax are set only when present, so a null leaves the bill's existing value
            // in place.
            if (model.getInvoiceamount() != null) {
                invoice.set("invoiceamount", model.getInvoiceamount());
            }
            if (model.getInvoicetax() != null) {
                // An old tax of null counts as zero. For example, an old value of 10.00 and a new
                // value of 13.00 pass a difference of 3.00 on.
                BigDecimal oldTax = invoice.getBigDecimal("invoicetax") == null ? BigDecimal.ZERO : invoice.getBigDecimal("invoicetax");
                invoice.set("invoicetax", model.getInvoicetax());
                addTaxDiff(existData, invoiceId, model.getInvoicetax().subtract(oldTax));
            }
        }
        // Changes are saved once, after the loop, so an exception inside the loop means this
        // method saves nothing.
        existData.save();
        tripSyncLogParam.setStatus("A");
    }

    private static void addTaxDiff(InvoiceExistDataModel existData, String invoiceId, BigDecimal diff) {
        DynamicObject settleRel = existData.getInvoiceSettleRelMaxMapping().get(invoiceId);
        // Nothing happens when the invoice has no settlement relation or the difference is zero.
        if (settleRel == null || diff.signum() == 0) {
            return;
        }
        BigDecimal relTax = settleRel.getBigDecimal("taxamount") == null ? BigDecimal.ZERO : settleRel.getBigDecimal("taxamount");
        // For example, a relation tax of 5.00 plus a difference of 3.00 becomes 8.00.
        settleRel.set("taxamount", relTax.add(diff));
        // The key joins the settlement form id and bill id with "&". merge adds differences from
        // several invoices that hit the same bill: 3.00 and -1.00 give 2.00.
        String key = settleRel.getString("settleformid") + "&" + settleRel.getLong("settleid");
        existData.getCheckingBillMapping_().merge(key, diff, BigDecimal::add);
    }
}
