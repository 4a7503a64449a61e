/*
 * A single request that queries invoice details by serial numbers. It is built with the
 * serial-number string; the tax number, company name, bill key and invoice org are then set
 * through setters. doTokenAction builds the URL with a token for invoiceOrgId, posts all fields as
 * a map, logs the raw response and wraps it with buildResult. Setters must be called before the
 * action runs, and any field left unset is posted as null.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 按发票流水号（逗号分隔）查询发票详情，返回发票云的原始响应。
 */
public class QueryBySerialNoAction extends AbstractAction {

    private static final Log log = LogFactory.getLog(QueryBySerialNoAction.class);

    /**
     * Sent unchanged as the "serialNo" parameter. Splitting by comma, if any, happens on the
     * service side.
     */
    private final String serialNos;
    private String taxNo;
    private String companyName;
    private String bxdKey;
    private Long invoiceOrgId;

    public QueryBySerialNoAction(String serialNos) {
        this.serialNos = serialNos;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        // refreshToken is handed to the token lookup, together with invoiceOrgId, which selects
        // the token.
        String url = AllInvoiceUrl.queryInvoice(APIHelper.getCacheToken(invoiceOrgId, refreshToken));
        Map<String, Object> param = new HashMap<>();
        param.put("serialNo", serialNos);
        param.put("taxNo", taxNo);
        param.put("companyName", companyName);
        param.put("bxd_key", bxdKey);
        // The raw response is kept as text, both for the log line below and for buildResult.
        String rawResponse = doPost(url, param);
        log.info("【发票云】按流水号查询发票，发票云返回的原始数据:" + rawResponse);
        return buildResult(rawResponse);
    }

    @Override
    public String desc() {
        String desc = ResManager.loadKDString("【发票云】按流水号查询发票：{%s}", "QueryBySerialNoAction_0", "fi-er-business", new Object[0]);
        // The localized template holds one %s inside braces, so serialNos "a,b" is rendered as
        // {a,b} in the description.
        return String.format(desc, serialNos);
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setBxdKey(String bxdKey) {
        this.bxdKey = bxdKey;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }
}
