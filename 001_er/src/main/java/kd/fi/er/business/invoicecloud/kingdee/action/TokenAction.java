/*
 * Requests an access token from the invoice cloud. It loads the client id and secret from the
 * configuration for an org id, or for a tax registration number when no org id was given. It then
 * signs them with the timestamp and returns the raw response unparsed. There is no retry loop,
 * because it implements Action directly.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.MD5;

public class TokenAction implements Action {
    /**
     * Captured at construction, so every execute on the same instance signs and sends this same
     * timestamp.
     */
    private long timestamp = new Date().getTime();
    private String taxRegNum;
    private Long orgId;

    @Deprecated
    public TokenAction(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
    public TokenAction(Long orgId) {
        this.orgId = orgId;
    }


    @Override
    public String execute() {
        InvoiceCloudCfgBO config = null != orgId ? KingdeeInvoiceCloudConfig.getConfig(orgId) : KingdeeInvoiceCloudConfig.getConfig(taxRegNum);

        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();

        String url = AllInvoiceUrl.tokenAction();
        // The secret is only part of the MD5 input; the request itself carries just client_id,
        // sign and timestamp.
        String raw_sign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(raw_sign);

        Map m = new HashMap();
        m.put("client_id", client_id);
        m.put("sign", sign);
        m.put("timestamp", timestamp);
        String raw_response = doPost(url, m);

        return raw_response;
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】获取token", "TokenAction_0", "fi-er-business", new Object[0]);
    }
}
