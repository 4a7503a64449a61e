/*
 * Notifies the invoice cloud to delete the voucher linked to a bill by posting the given parameter
 * string to the delete-voucher URL for the company's token. AbstractAction.execute handles the
 * single token-refresh retry, and desc embeds the parameters in the log label.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

/**
 * 通知发票云删除单据关联凭证
 */
public class DelVouchAction extends AbstractAction {
    private long companyId;
    private String stdReqParamStr;

    public DelVouchAction(long companyId, String stdReqParamStr) {
        super();
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String url = AllInvoiceUrl.getDeleteVoucherUrl(getToken(companyId, refreshToken));
        return buildResult(doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        String desc = ResManager.loadKDString("【发票云】通知发票云删除单据关联凭证：{%s}", "DelVouchAction_0", "fi-er-business", new Object[0]);
        return String.format(desc, stdReqParamStr);
    }
}
