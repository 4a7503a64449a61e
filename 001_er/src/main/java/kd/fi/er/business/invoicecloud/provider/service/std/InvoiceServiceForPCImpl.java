/*
 * Builds what a PC form view needs to embed invoice cloud pages in an iframe: choosing invoices,
 * listing a bill's invoices, deleting attachments, editing an invoice and unbinding. Most builders
 * resolve an InvoiceCloudCfgBO by org or company id, or else by tax number, then start from the
 * signed map of getInvoicePCPageCommonParams and add keys for their own action. Choosing, deleting
 * and editing also build a socket URL under the client context path; its separately signed
 * parameters carry the same timestamp and linkKey as the page parameters, plus the form page id
 * and an actionType. Unbinding instead posts signed credentials for the login org to an auth-code
 * endpoint and appends the returned code to the unbind address. Every builder reads the current
 * RequestContext for the user id.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.MD5;

import org.apache.commons.lang3.StringUtils;

public class InvoiceServiceForPCImpl implements InvoiceServiceForPC{


    private static final Log log = LogFactory.getLog(InvoiceServiceForPCImpl.class);

    /**
     * One SecureRandom is shared by all calls and supplies the "random" page parameter.
     */
    private final static Random rand = new SecureRandom();

    /**
     * Builds the invoice-choosing page. The URL is returned bare and its parameters travel
     * separately in content, unlike getEditInvoiceIframeParam, which writes them into the query
     * string.
     */
    @Override
    public IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) throws InvoiceCloudException {
        // One timestamp feeds both the page signature and the socket signature, so both are
        // computed from the same value.
        String timestamp = String.valueOf(System.currentTimeMillis());
        // A random UUID with dashes removed gives a 32-character hex linkKey, and the same value
        // is put in the page map and the socket map.
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        //选发票url

        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null? KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()) : KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        //billNumber
        urlParams.put("billNumber","0");
        // billNumber and serialNo are fixed at "0" here. The bill id goes to bxd_key instead and
        // falls back to "0" when it is blank.
        urlParams.put("serialNo", "0");
        urlParams.put("ticketParam", config.genTicketParam());
        urlParams.put("bxd_key", StringUtils.defaultIfBlank(request.getBillId(), "0"));
        urlParams.put("linkKey", linkKey);
        // A null, empty or whitespace optMode becomes "0".
        String optMode = StringUtils.isBlank(request.getOptMode())?"0":request.getOptMode();
        urlParams.put("optMode", optMode);
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam);
        String companyName = "no company name";
        // The firm name is used only when the config was found by invoice company id; a lookup by
        // tax number sends the literal placeholder.
        if(request.getInvoiceCompanyId() != null) {
            companyName = config.getFirmname();
        }
        urlParams.put("ghf_mc", companyName);
        urlParams.put("resource", "4");
        String url = KingdeeInvoiceCloudConfig.getInvoiceSelectURL_PC();
        log.info("选择发票的url: " + url);


        //选发票socketurl
        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey,formView.getPageId());
        // actionType sets this socket apart from the "deleteattach" and "editInvoice" sockets
        // built below.
        params.put("actionType","selectInvoice");


        // For a context path P ending in a slash, this gives P + "invoicecloud/ws.html?" + the
        // joined socket parameters.
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info("选择发票的socketurl: " + socketUrl);
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        // The map is copied to Map<String, Object> for IframeParam. Collectors.toMap throws
        // NullPointerException if any value is null, such as a null tin or client id from the
        // config.
        Map<String, Object> content = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue()));
        iframeParam.setContent(content);
        return iframeParam;
    }

    /**
     * First marks the requested serial numbers with the save status through the shared
     * CommonInvoiceServiceImpl, then builds the invoice-list page. A failure in the first step
     * never stops the second.
     */
    @Override
    public IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam request, IFormView formView) throws InvoiceCloudException {
        UpdateInvoiceStatusReqParam updateInvocieRequest = new UpdateInvoiceStatusReqParam();
        InvoiceCloudCfgBO config = request.getOrgId()!= null?KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()):KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        updateInvocieRequest.setBillId(request.getBillId());
        updateInvocieRequest.setBillNumber(request.getBillNumber());
        updateInvocieRequest.setInvoiceStatus(InvoiceStatusEnum.save);
        updateInvocieRequest.setSerialNos(request.getSerialNos());
        // getSerialNos() must not be null. Each serial number becomes an AWSInvoiceData that has
        // only serialNo set.
        List<AWSInvoiceData> awsInvoiceDatas = Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for(String serialNo : request.getSerialNos()){
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(serialNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        updateInvocieRequest.setInvoiceData(awsInvoiceDatas);
        updateInvocieRequest.setTaxRegNum(request.getTaxRegNum());
        updateInvocieRequest.setTicketParam(config.genTicketParam());
        updateInvocieRequest.setOrgId(request.getOrgId());

        // Any exception is logged at info level and dropped, including the one thrown when the
        // factory returns no service. Execution then continues to build the URL.
        try {
            CommonInvoiceServiceImpl singletonService = InvoiceServiceFactory.getSingletonService(CommonInvoiceServiceImpl.class);
            if(singletonService!=null) {
                singletonService.updateInvoiceStatus(updateInvocieRequest);
             } else {
                    log.info("【发票云】未找到CommonInvoiceService服务。");
                   throw new Exception("【发票云】未找到CommonInvoiceService服务。");
                }
        } catch (Exception e) {//有异常直接往后走
            log.info(e.getMessage());
        }

        //显示发票
        String timestamp = String.valueOf(System.currentTimeMillis());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        //单据编号
        String billNumber = StringUtils.defaultIfBlank(request.getBillId(), "0");
        urlParams.put("billNumber", billNumber);
        urlParams.put("bxd_key", billNumber);
        urlParams.put("ticketParam", config.genTicketParam());
        String optMode = StringUtils.isBlank(request.getOptMode())?"0":request.getOptMode();
        urlParams.put("optMode", optMode);
        // The firm name is used only when an org id was given; otherwise the placeholder text is
        // sent.
        String companyName = request.getOrgId() != null? config.getFirmname() : "No company name";
        urlParams.put("ghf_mc", companyName);
        //生成linkKey
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String gridParam = ErStdConfig.gridParam();
        urlParams.put("gridParam", gridParam);
        // relevanceExpenseId is added only when it is not blank, so the key is absent otherwise.
        if (!StringUtils.isBlank(request.getRelevanceExpenseId())) {
            urlParams.put("relevanceExpenseId", request.getRelevanceExpenseId());
        }
        // As with choosing, the list URL stays bare and the parameters go in content.
        String url = KingdeeInvoiceCloudConfig.getInvoiceListURL_PC();
        log.info("查看发票列表url:" + url);

        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        Map<String, Object> content = urlParams.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()));
        iframeParam.setContent(content);
        return iframeParam;


    }

    /**
     * Builds the attachment-deletion page and its socket. It uses only the common parameters plus
     * bill id, bxd_key and linkKey: no ticketParam, optMode or gridParam.
     */
    @Override
    public IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam request, IFormView formView) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        InvoiceCloudCfgBO config = request.getInvoiceCompanyId() != null? KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId()) : KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        String billNumber = StringUtils.defaultIfBlank(request.getBillId(), "0");
        urlParams.put("billNumber", billNumber);
        urlParams.put("bxd_key", billNumber);
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        urlParams.put("linkKey", linkKey);
        String url = AllInvoiceUrl.getDeleteAttachPCPageUrl();
        log.info("删除附件的url: " + url);


        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey,formView.getPageId());
        params.put("actionType","deleteattach");
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info("删除附件的socketurl: " + socketUrl);


        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        Map<String, Object> content = urlParams.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, (e) -> {
            return e.getValue();
        }));
        iframeParam.setContent(content);
        return iframeParam;
    }


    /**
     * Ignores the request and uses the current login org's config. Each failure path returns an
     * IframeParam with no URL set; some show a notification and some only log.
     */
    @Override
    public IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam request, IFormView formView) throws InvoiceCloudException {
        IframeParam iframeParam = new IframeParam();
        String invoiceUnbindSrc = "";
        RequestContext reqCon = RequestContext.get();
        /*
         * 1. 获取配置信息
         * 2. 拼接各参数信息，得到请求map
         * 3. 获取请求结果map；未成功则写错误日志，成功则继续
         * 4. 获取auth_code
         * 5. 拼接发票解绑地址，返回给前端
         * */
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(reqCon.getOrgId()));
        // With no config for the login org, the user sees an error notification and receives the
        // empty result.
        if (config == null) {
            formView.showErrorNotification(ResManager.loadKDString("当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。", "InvoiceServiceForPCImpl_0", "fi-er-business", new Object[0]));
            return iframeParam;
        } else {
            String clientId = config.getClientId();
            String clientSecret = config.getClientSecret();
            Long timestamp = System.currentTimeMillis();
            // This signature uses the trimmed client id and secret plus the millisecond timestamp.
            // It leaves out the tax number and user id that the page signature includes.
            String sign = MD5.md5crypt(clientId.trim() + clientSecret.trim() + timestamp);
            Long userID = Long.valueOf(reqCon.getUserId());
            // The user row is read by id. A null phone or email is sent as an empty string so the
            // request body always has both keys.
            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id, email, phone", new QFilter[]{new QFilter("id", "=", userID)});
            String userPhone = user.getString("phone");
            userPhone = userPhone == null ? "" : userPhone;
            String userEmail = user.getString("email");
            userEmail = userEmail == null ? "" : userEmail;
            Map<String, Object> params = Maps.newHashMap();
            params.put("client_id", clientId.trim());
            params.put("sign", sign);
            // Unlike the String maps elsewhere, timestamp and eid go into this map as Long values.
            params.put("timestamp", timestamp);
            params.put("eid", userID);
            params.put("phone", userPhone);
            params.put("email", userEmail);
            log.info("client_id : " + clientId + ", sign : " + sign + ", timestamp : " + timestamp);
            log.info("eid : " + userID + ", phone : " + userPhone + ", email : " + userEmail);
            Map<String, String> returnMap = null;
            String gainCodeUrl = ErStdConfig.getInvoiceUnbindAuthCode();

            try {
                // If the POST or the JSON parse fails, the error is only logged and an empty
                // result is returned without notifying the user.
                returnMap = Er.jsonToObj(HttpServiceHelper.doPost(gainCodeUrl, params), Map.class);
            } catch (Exception e) {
                log.info("invoiceCloud intel error , info : " + e.getMessage());
                return iframeParam;
            }

            String authCode = returnMap.get("auth_code");
            // A response without auth_code triggers a notification and an empty result.
            if (authCode == null) {
                log.info(String.format("authCode is null , info : %s ", authCode));
                formView.showErrorNotification(ResManager.loadKDString("获取发票云请求数据失败，请检查发票云配置或联系管理员。", "InvoiceServiceForPCImpl_1", "fi-er-business", new Object[0]));
                return iframeParam;
            } else {
                String src = ErStdConfig.getInvoiceUnbind();
                // The trimmed auth code is appended directly to the configured unbind address,
                // with no separator or parameter name added.
                invoiceUnbindSrc = src + authCode.trim();
                log.info("invoiceUnbindSrc : " + invoiceUnbindSrc);
                iframeParam.setUrl(invoiceUnbindSrc);
                return iframeParam;
            }
        }
    }

    /**
     * Builds the invoice-edit page and its socket. Here the page parameters are URL-encoded into
     * nothing; they are joined straight onto the edit URL, and content is left unset.
     */
    @Override
    public IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam request, IFormView formView) throws InvoiceCloudException {
        String timestamp = String.valueOf(System.currentTimeMillis());
        //生成linkKey
        String linkKey = UUID.randomUUID().toString().replace("-", "");
        InvoiceCloudCfgBO config = request.getOrgId() != null?KingdeeInvoiceCloudConfig.getConfig(request.getOrgId()):KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
        Map<String, String> urlParams = getInvoicePCPageCommonParams(config, timestamp);
        urlParams.put("billNumber","0");
        urlParams.put("ticketParam", config.genTicketParam());
        urlParams.put("indexType", "kingdeecq000");
        urlParams.put("gridParam", ErStdConfig.gridParam());
        urlParams.put("serialNo",request.getSerialNo());
        urlParams.put("linkKey", linkKey);
        String editInvoiceUrlPc = AllInvoiceUrl.getEditInvoiceUrlPc();
        // Values are joined as-is, without URL encoding, so a serial number containing & or =
        // would change the parsed query.
        String url = editInvoiceUrlPc + "?" + transferMapToUrlParam(urlParams);
        log.info("修改发票的url:" + url);
        //修改发票socketurl
        Map<String, String> params = getInvoicePCPageSocketParams(config, timestamp, linkKey,formView.getPageId());
        params.put("actionType","editInvoice");
        String socketUrl = getCtxPath() + "/ws.html?" + transferMapToUrlParam(params);
        log.info("修改发票的socketurl: " + socketUrl);
        IframeParam iframeParam = new IframeParam();
        iframeParam.setUrl(url);
        iframeParam.setSocketUrl(socketUrl);
        return iframeParam;
    }

    /**
     * Builds the socket parameters. The signature is MD5 of client_id + client_secret + timestamp;
     * tin, eid and pageid are sent but not signed. A fresh mutable HashMap is returned so callers
     * can add actionType.
     */
    private Map<String, String> getInvoicePCPageSocketParams(InvoiceCloudCfgBO config, String timestamp, String linkKey, String pageId) {
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String taxRegNum = config.getTaxRegnum();
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("timestamp", String.valueOf(timestamp));
        urlParams.put("client_id", client_id);
        urlParams.put("tin", taxRegNum);
        String rawSign = client_id + client_secret + timestamp;
        String sign = MD5.md5crypt(rawSign);
        urlParams.put("sign", sign);
        urlParams.put("eid", userId);
        urlParams.put("pageid",pageId);
        urlParams.put("clientType", "pc");
        urlParams.put("linkKey", linkKey);
        // env is "prod" or "test", depending on ErStdConfig.isProduct().
        urlParams.put("env", ErStdConfig.isProduct() ? "prod" : "test");
        return urlParams;
    }

    /**
     * 页面通用参数
     */
    private Map<String, String> getInvoicePCPageCommonParams(InvoiceCloudCfgBO config, String timestamp) {
        // Builds a new mutable map on each call with timestamp, client_id, tin, sign, eid, random
        // and reqid. Callers add keys for their page on top of it.
        RequestContext requestContext = RequestContext.get();
        String userId = requestContext.getUserId();
        String taxRegNum = config.getTaxRegnum();
        String client_id = config.getClientId();
        String client_secret = config.getClientSecret();
        Map<String,String> urlParams = new HashMap<>();
        //时间戳
        urlParams.put("timestamp", timestamp);
        //app_key
        urlParams.put("client_id", client_id);
        //纳税人识别号
        urlParams.put("tin", taxRegNum);
        //签名
        String rawSign = client_id + client_secret + taxRegNum + userId + timestamp;
        // The values are concatenated with no separator. For example, client id "a", secret "s",
        // tin "t", user "u" and timestamp "1" give the raw string "astu1" before hashing.
        String sign = MD5.md5crypt(rawSign);
        urlParams.put("sign", sign);
        //当前登录用户
        urlParams.put("eid", userId);
        //生成随机数
        urlParams.put("random", String.valueOf(rand.nextInt(Integer.MAX_VALUE)));
        // nextInt(Integer.MAX_VALUE) above yields a value from 0 to Integer.MAX_VALUE - 1.
        urlParams.put("reqid", AllInvoiceUrl.getRequestId());
        return urlParams;
    }

    /**
     * "invoicecloud" is appended without a separator, so the path is well formed only when the
     * client context path ends in a slash.
     */
    private String getCtxPath() {
        return RequestContext.get().getClientFullContextPath() + "invoicecloud";
    }

    /**
     * Joins entries as key=value pairs separated by &, without encoding. Pair order follows
     * HashMap iteration and is not fixed. A null value appears as "null", and a null or empty map
     * gives "".
     */
    private String transferMapToUrlParam(Map<String, String> map) {
        if (map != null && !map.isEmpty()) {
            return map.entrySet().stream().map((entry)->{return entry.getKey() + "=" + entry.getValue();}).collect(Collectors.joining("&"));
        } else {
            return "";
        }
    }

    /**
     * Returns a localized prompt, loaded by resource key, asking whether to close the import
     * window, since reopening it requires scanning again.
     */
    @Override
    public String getShowMessageBeforeCloseImportInvoicePage(){
        return ResManager.loadKDString("关闭窗口后，再打开需重新扫描，是否关闭？", "InvoiceServiceForPCImpl_2", "fi-er-business", new Object[0]);
    }
}
