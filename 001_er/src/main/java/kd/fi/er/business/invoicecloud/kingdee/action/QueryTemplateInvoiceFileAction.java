/*
 * Fetches the invoice attachments recorded for one expense in the invoice cloud. It posts the
 * expense id and applier id to a caller-supplied attachment URL with the company's token. When the
 * local simulator setting is on, a fixed success response is returned without any request. Results
 * go through buildResult, so AbstractAction.execute retries once on a token failure.
 */
package kd.fi.er.business.invoicecloud.kingdee.action;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.model.ActionResult;
import kd.fi.er.business.utils.ErStdConfig;

public class QueryTemplateInvoiceFileAction extends AbstractAction {

    private static final Log logger = LogFactory.getLog(QueryTemplateInvoiceFileAction.class);

    private static final String LOGSTRING = "【发票云】";
    private long orgId;
    private String attachmentUrl;
    private String expenseId;
    private long applierId;


    public QueryTemplateInvoiceFileAction(long orgId, String attachmentUrl, String expenseId, long applierId) {
        super();
        this.orgId = orgId;
        this.attachmentUrl = attachmentUrl;
        this.expenseId = expenseId;
        this.applierId = applierId;
    }

    @Override
    protected ActionResult doTokenAction(boolean refreshToken) {
        String result = "";
        //是否本地模拟数据
        if (ErStdConfig.getShowImportInvoiceDataSimulatorPC()) {
            // Fixed payload with errcode 0000 and a single image attachment entry.
            result = "{\"errcode\":\"0000\",\"data\":[{\"serialNo\":\"f2aec979ac96417a90f428992590aba10\",\"gatherTime\":\"2023-02-20\",\"attachmentName\":\"精神抖擞\",\"attachmentType\":\"2\",\"remark\":\"\",\"originalFileName\":\"精神抖擞.jpg\",\"localUrl\":\"https://api-dev.invoice.example/test/base/download/files/tenant-files/5368720929/9461dv9t6k.jpg\",\"snapshotUrl\":\"https://api-dev.invoice.example/test/base/download/files/tenant-files/5368720929/9461dv9t6k.jpg\",\"frotationAngle\":0}],\"description\":\"成功\"}";
            return buildResult(result);
        }
        String accessToken;
        try {
            accessToken = getToken(orgId, refreshToken);
        } catch (Exception e) {
            logger.error(LOGSTRING + "同步发票附件报错：", e);
            // A token failure is raised as a business exception and bypasses execute's retry
            // entirely.
            throw new KDBizException(ResManager.loadKDString("发票云附件同步苍穹单据异常：token获取失败，请联系管理员检查配置和网络或联系发票云服务商。", "APIHelper_25", "fi-er-business", new Object[]{}));
        }
        // The token is appended as the first query parameter, so attachmentUrl should carry no
        // query string of its own.
        final String url = attachmentUrl + "?access_token=" + accessToken;
        JSONObject body = new JSONObject();
        body.put("expenseId", expenseId);
        // The applier id is sent under the key eid.
        body.put("eid", applierId);
        logger.info("{}发票集成，执行同步附件post请求：url: {}，param: {}", LOGSTRING, url, body.toJSONString());
        result = doPost(url, body.toJSONString());
        return buildResult(result);
    }

    @Override
    public String desc() {
        return LOGSTRING + "发票集成，执行同步附件。";
    }

}
