/*
 * Deprecated query of the invoices chosen in a selection batch. It posts batchNumber, eid and
 * ticketParam as a JSON map to the selection URL built with the company's token, and relies on
 * AbstractAction.execute for the token-refresh retry.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 查询选择的发票
 */
@Deprecated
public class SelectInvoiceAction extends AbstractAction {
    private String batchNumber;
    private String eid;
    private String ticketParam;
    private long companyId;

    /**
     * companyId stays 0 with this constructor, so the token is requested for company id 0.
     */
    public SelectInvoiceAction(String batchNumber, String eid, String ticketParam) {
        this.batchNumber = batchNumber;
        this.eid = eid;
        this.ticketParam = ticketParam;
    }

    public SelectInvoiceAction(String batchNumber, String eid, String ticketParam, long companyId) {
        this.batchNumber = batchNumber;
        this.eid = eid;
        this.ticketParam = ticketParam;
        this.companyId = companyId;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String url = AllInvoiceUrl.selectInvoiceAction(getToken(companyId, refreshToken));

        // Sent through the Map overload of doPost, which serializes it to JSON.
        Map param = new HashMap();
        param.put("batchNumber", batchNumber);
        param.put("eid", eid);
        param.put("ticketParam", ticketParam);

        return buildResult(doPost(url, param));
    }

    @Override
    public String desc() {
        // The three values fill the positional placeholders in order.
        String desc = ResManager.loadKDString("【发票云】查询选择的发票：{batchNumber:%1$s, eid:%2$s, ticketParam:%3$s}", "SelectInvoiceAction_0", "fi-er-business", new Object[0]);
        return String.format(desc, batchNumber, eid, ticketParam);
    }
}
