/*
 * Queries the invoices collected by one user. It builds a JSON condition from the params map,
 * encrypts it with the configured key, and posts it to the per-user query URL using the token of
 * the config's invoice organization. The raw response goes through buildResult, so
 * AbstractAction.execute can retry once on a token failure.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.common.utils.AES128;

public class QueryByPersonalNoAction extends AbstractAction {

    private final static Log log = LogFactory.getLog(QueryByPersonalNoAction.class);
    /**
     * Expected keys: collectTimeStart and collectTimeEnd as String, expenseStatuses and
     * checkStatuses as int[], userType as Integer, userId as String, and config as
     * InvoiceCloudCfgBO.
     */
    private Map params;

    public QueryByPersonalNoAction(Map params) {
        this.params = params;
    }

    public static final int pageSize = 10; //每页查询条数

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String collectTimeStart = (String) params.get("collectTimeStart");
        String collectTimeEnd = (String) params.get("collectTimeEnd");
        int[] expenseStatuses = (int[]) params.get("expenseStatuses");
        int[] checkStatuses = (int[]) params.get("checkStatuses");
        // Unboxing throws if userType is missing from the map.
        int userType = (Integer) params.get("userType");
        String userId = (String) params.get("userId");
        InvoiceCloudCfgBO config = (InvoiceCloudCfgBO) params.get("config");
        JSONObject queryCondition = new JSONObject();
        queryCondition.put("collectTimeStart", collectTimeStart);
        queryCondition.put("collectTimeEnd", collectTimeEnd);
        queryCondition.put("expenseStatuses", expenseStatuses);
        queryCondition.put("checkStatuses", checkStatuses);
        queryCondition.put("userType", userType);
        queryCondition.put("userId", userId);
        // Only the first page, with at most pageSize (10) records, is requested.
        queryCondition.put("pageNo", 1);
        queryCondition.put("pageSize", pageSize);
        log.info("QueryByPersonalNoAction 入参为：" + queryCondition.toJSONString());
        String encryptKey = config.getEncryptKey();
        // Only whether a key is present is logged, never the key itself.
        log.info("config encryptKey configured: " + (encryptKey != null && !encryptKey.isEmpty()));
        String paramsStr = "";
        try {
            paramsStr = AES128.encrypt(queryCondition.toJSONString(), encryptKey);
        } catch (Exception e) {
            // If encryption fails, paramsStr stays empty and the request is still posted with an
            // empty body.
            log.error("AES128.encrypt中断了", e);
        }
        final String url = AllInvoiceUrl.selectInvoiceActionByUser(getToken(config.getInvoiceOrgId(), refreshToken));
        String raw_response = doPost(url, paramsStr);
        log.info("【发票云】发票云返回的原始数据:" + raw_response);
        return buildResult(raw_response);
    }

    @Override
    public String desc() {
        return ResManager.loadKDString("【发票云】根据业务条件查询指定用户采集的发票", "QueryByPersonalNoAction_0", "fi-er-business", new Object[0]);
    }
}
