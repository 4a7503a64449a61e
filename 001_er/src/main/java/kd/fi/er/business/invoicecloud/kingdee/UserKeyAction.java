/*
 * Requests a user key from the invoice cloud by posting a signed parameter map. The constructor
 * fixes the caller id, report key, timestamp and random value. doTokenAction then loads the
 * invoice cloud configuration by org id when one is set, and by tax registration number otherwise.
 * It fills in the tax number from that configuration if needed, then builds and signs the
 * parameters. Finally it posts them to a URL that carries an access token from the inherited
 * getToken.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class UserKeyAction extends AbstractAction {
    private Log logger = LogFactory.getLog(UserKeyAction.class);

    /**
     * Set only by the deprecated constructor; the org-id constructor leaves it null until
     * doTokenAction copies it from the configuration.
     */
    private String taxRegNum;
    private String userId;
    private String timestamp;
    private String random;
    private String bxdKey;
    private Long orgId;

    @Deprecated
    public UserKeyAction(String taxRegNum, String userId, String bxdKey) {
        this.taxRegNum = taxRegNum;
        this.userId = userId;
        this.timestamp = genTimestamp();
        this.random = genRandom();
        this.bxdKey = bxdKey;
    }

    public UserKeyAction(Long orgId, String userId, String bxdKey){
        this.orgId = orgId;
        this.userId = userId;
        // Timestamp and random value are taken once here, so every doTokenAction call on this
        // instance, including one with refreshToken set, sends the same values.
        this.timestamp = genTimestamp();
        this.random = genRandom();
        this.bxdKey = bxdKey;
    }
    
    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
    	InvoiceCloudCfgBO config = this.orgId != null ? KingdeeInvoiceCloudConfig.getConfig(this.orgId) : KingdeeInvoiceCloudConfig.getConfig(this.taxRegNum);
        logger.info("InvoiceCloudCfgBO : " + config);
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        String ticketParam = config.genTicketParam();
        String firmName = config.getFirmname();
        
        if (StringUtils.isEmpty(this.taxRegNum)) {
        	this.taxRegNum = config.getTaxRegnum();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("timestamp", this.timestamp);
        params.put("clientId", client_id);
        params.put("tin", this.taxRegNum);
        // The signature input is the plain concatenation of client id, client secret, tax number,
        // caller id and timestamp, hashed with MD5; it uses the same timestamp that is sent in the
        // params.
        String sign = client_id + client_secret + this.taxRegNum + this.userId + this.timestamp;
        params.put("sign", MD5.md5crypt(sign));
        params.put("cid", this.userId);
        params.put("ticketParam", ticketParam);
        params.put("random", this.random);
        params.put("bxd_key", this.bxdKey);
        params.put("ghf_mc", firmName);
        // With no org id, the token is requested for org 0.
        String url = AllInvoiceUrl.userKeyAction(this.getToken(this.orgId == null ? 0L : this.orgId, refreshToken));
        return buildResult(doPost(url, params));
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】获取小程序userKey", "UserKeyAction_0", "fi-er-business");
    }

    
    public static String genTimestamp() {
        // Epoch milliseconds as a decimal string.
        return String.valueOf(new Date().getTime());
    }

    public static String genRandom() {
        // Yields a value in [0, 1), rendered by String.valueOf.
        Random random = new SecureRandom();
        return String.valueOf(random.nextDouble());
    }
}
