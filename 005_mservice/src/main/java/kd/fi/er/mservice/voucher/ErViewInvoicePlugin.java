/*
 * Builds invoice-view results for bills requested by entity key and id list, handling only four
 * reimbursement and payment bill types. Each requested id ends up as either a failure result or a
 * success result carrying a form show parameter for viewing its invoices. Failures are appended
 * through buildFailResult to the same list that view fills. Which parameter builder is used
 * depends on a flag read once from the invoice cloud configuration before the loop.
 */
package kd.fi.er.mservice.voucher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.ext.fi.invoice.param.InvoiceResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

public class ErViewInvoicePlugin implements IViewInvoicePlugin {

    private Log log = LogFactory.getLog(ErViewInvoicePlugin.class);


    @Override
    public List<InvoiceResult> view(Map<String, List<Long>> map) {
        log.info("总账凭证页查询发票信息入参： {}", SerializationUtils.toJsonString(map));
        List<InvoiceResult> results = new ArrayList<>(2);
        // True when the Xh invoice cloud is not enabled; it then selects the outside builder
        // instead of the Xh one with the rim_view_invoice form.
        boolean aws = !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();
        // Loads company for checking pay bills and costcompany for the other types, plus
        // invoiceentry.serialno for the serial number set below.
        String sql = "id, billno, company, costcompany, invoiceentry.serialno ";
        for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
            // Keys outside these four types add no result at all, so the returned list can be
            // shorter than the requested ids.
            if (!Arrays.asList(
                    "er_dailyreimbursebill",
                    "er_tripreimbursebill",
                    "er_checkingpaybill",
                    "er_publicreimbursebill"
            ).contains(entry.getKey())) {
                log.info("单据类型: {}不处理", entry.getKey());
                continue;
            }
            QFilter qFilter = new QFilter("id", "in", entry.getValue());
            DynamicObject[] dyns = BusinessDataServiceHelper.load(entry.getKey(),
                    sql,
                    new QFilter[]{qFilter});
            // Requested ids minus loaded ids gives the ones that were not found; e.g. requested
            // [1, 2, 3] with 1 and 3 loaded leaves {2}, which gets one failure. A duplicated id is
            // reported at most once because of the set.
            Set<Long> existIds = Arrays.stream(dyns).map(m -> m.getLong("id")).collect(Collectors.toSet());
            Set<Long> ids = new HashSet<>(entry.getValue());
            ids.removeAll(existIds);

            for (Long id : ids) {
                log.warn("未查询到单据信息");
                buildFailResult(entry.getKey(), id, ResManager.loadKDString("未查询到单据信息。", "ErViewInvoicePlugin_1", "fi-er-business"), results);
            }

            for (DynamicObject d : dyns) {
                // Checking pay bills take the company as the cost-bearing company; the other three
                // types use costcompany.
                Long costCompany = "er_checkingpaybill".equals(entry.getKey()) ?
                        ErCommonUtils.getPk(d.get("company")) :
                        ErCommonUtils.getPk(d.get("costcompany"));

                // A null or zero primary key is treated as no company, and the bill fails before
                // any configuration lookup.
                if (costCompany == null || costCompany == 0) {
                    log.warn("费用承担公司为空");
                    buildFailResult(entry.getKey(), d.getLong("id"), ResManager.loadKDString("费用承担公司为空。", "ErViewInvoicePlugin_0", "fi-er-business"), results);
                    continue;
                }
                // The invoice cloud configuration is looked up per company, so bills of one type
                // can succeed or fail independently.
                InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
                if (config == null) {
                    log.warn("未配置发票云。");
                    buildFailResult(entry.getKey(), d.getLong("id"), ResManager.loadKDString("未配置发票云。", "ErViewInvoicePlugin_3", "fi-er-business"), results);
                    continue;
                }
                // Serial numbers are collected into a set, so repeated serial numbers across
                // invoice entries are passed to the builder once.
                Set<String> serialnos = d.getDynamicObjectCollection("invoiceentry")
                        .stream()
                        .map(m -> m.getString("serialno"))
                        .collect(Collectors.toSet());
                if (serialnos == null || serialnos.size() == 0) {
                    log.warn("单据无发票信息");
                    buildFailResult(entry.getKey(), d.getLong("id"), ResManager.loadKDString("单据无发票信息。", "ErViewInvoicePlugin_2", "fi-er-business"), results);
                    continue;
                }

                FormShowParameter parameter = null;
                if (aws) {
                    parameter = InvoiceService.XhInvoiceService.buildOutShowInvoiceParamter(
                            d, serialnos, config, null);
                } else {
                    parameter = InvoiceService.XhInvoiceService.buildXhShowInvoiceParamter(
                            null, d, serialnos, config, null, "rim_view_invoice", ShowType.NewWindow);
                }
                InvoiceResult result = new InvoiceResult();
                result.setSuccess(true);
                result.setFormShowParameter(parameter);
                result.setEntityId(entry.getKey());
                result.setBillId(d.getLong("id"));
                results.add(result);
            }
        }
        // Only the first result is logged, whether it is a success or a failure.
        if (results.size() > 0) {
            InvoiceResult result = results.get(0);
            log.info("entityId: {}, billid: {}, success: {}, errorMsg: {}",
                    result.getEntityId(), result.getBillId(), result.isSuccess(), result.getErrorMsg());
            if (result.getFormShowParameter() != null && result.getFormShowParameter().getCustomParams() != null) {
                log.info("总账凭证页查询发票信息出参： {}", SerializationUtils.toJsonString(result.getFormShowParameter().getCustomParams()));
            }
        }
        return results;
    }

    /**
     * Appends the failure to the caller's list and returns that same list; view ignores the return
     * value.
     */
    private List<InvoiceResult> buildFailResult(String entityId, Long id, String msg, List<InvoiceResult> results) {
        InvoiceResult result = new InvoiceResult();
        result.setSuccess(false);
        result.setEntityId(entityId);
        result.setBillId(id);
        result.setErrorMsg(msg);
        results.add(result);
        return results;
    }
}
