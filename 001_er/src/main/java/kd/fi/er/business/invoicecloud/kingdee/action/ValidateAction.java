/*
 * Builds and sends an invoice validation request for one company. doTokenAction gets a token
 * through the inherited getToken, puts it into the validate URL, posts the stored JSON parameters,
 * and wraps the response with buildResult. desc gives a localized log label.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;

public class ValidateAction extends AbstractAction {

    /**
     * 公司内码
     */
    private long companyId;
    /**
     * 完整的标准请求参数json串
     */
    private String stdReqParamStr;

    public ValidateAction(long companyId, String stdReqParamStr){
        this.companyId = companyId;
        this.stdReqParamStr = stdReqParamStr;
    }

    /**
     * The refreshToken flag goes straight to getToken, so the caller decides whether a new token
     * is fetched before the URL is built.
     */
    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String url = AllInvoiceUrl.validate(getToken(companyId, refreshToken));
        return buildResult(this.doPost(url, stdReqParamStr));
    }

    @Override
    public String desc() {
        // The %s placeholder gets the whole request JSON, so this label grows with the size of the
        // request.
        String fmt = ResManager.loadKDString("【发票云】查验单据。%s", "ValidateAction_0", "fi-er-business");
        return String.format( fmt, stdReqParamStr);
    }

}
