/*
 * Connects expense bills to an external invoice cloud service. It covers access tokens, user keys,
 * event codes, invoice status changes, invoice deletion, reading serial numbers from front-end and
 * mini-program replies, and attachment queries. Many operations have a deprecated overload keyed
 * by tax registration number beside one keyed by org id or an InvoiceCloudCfgBO. Raw actions run
 * through invokeAction and handleRawResponse, which accept errcode "0000" and throw KDBizException
 * otherwise; status and delete calls go through the CommonInvoiceService singleton, and the
 * remaining requests go through post. The "intranet" and dev flags short-circuit several calls
 * with fixed replies, and tokens are shared per org through the "er" application cache.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Objects;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.action.AbstractAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryTemplateInvoiceFileAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SelectInvoiceAction;
import kd.fi.er.business.invoicecloud.kingdee.action.TokenAction;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRequestParam;
import kd.fi.er.business.invoicecloud.request.bean.CommonUserKeyRespParam;
import kd.fi.er.business.invoicecloud.request.bean.EventCodeReqBean;
import kd.fi.er.business.invoicecloud.request.bean.EventCodeRespBean;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.AttachVo;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.Response;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.MD5;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

public class APIHelper {

    private static Log logger = LogFactory.getLog(APIHelper.class);

    /**
     * Prefix for the log lines written by getTempInvoiceFiles.
     */
    private static final String LOGSTRING = "APIHelper>>> ";

    /**
     * Public thread factory that other code can hand to a ForkJoinPool; this class never uses it
     * itself.
     */
    public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory = new KdForkJoinWorkerThreadFactory();

    /**
     * Parses the JSON text into a Map and reuses the Map overload, so malformed JSON fails inside
     * Er.jsonToObj before any field is read.
     */
    public static String fetchSerialNo(String msg) {
        Map originData = Er.jsonToObj(msg, Map.class);
        return fetchSerialNo(originData);
    }

    /**
     * Expects originData to hold a "data" map carrying either an "invoicesData" or an
     * "invoiceData" list of invoice maps, each with a "serialNo".
     */
    public static String fetchSerialNo(Map originData) {
        //console发票返回的data里面包含了所有发票信息和serialNo
        Map data = (Map) originData.get("data");
        List<Map> rawInvoiceData;
        // "invoicesData" wins when both keys are present; when neither is, the whole payload is
        // logged and a KDBizException stops the caller.
        if (data.get("invoicesData") != null) {
            rawInvoiceData = (List<Map>) data.get("invoicesData");
        } else if (data.get("invoiceData") != null) {
            rawInvoiceData = (List<Map>) data.get("invoiceData");
        } else {
            logger.error(String.format("选择发票前端返回的msg中，没有invoiceData和invoicesData: %s", Er.objToJson(originData)));
            throw new KDBizException(ResManager.loadKDString("发票云返回数据有误，请联系管理员", "APIHelper_0", "fi-er-business"));
        }
        //只取serialNo，批量数据的话，用逗号连接
        return rawInvoiceData.stream().map(v -> v.get("serialNo").toString()).collect(Collectors.joining(","));
    }



    /**
     * Runs a QueryBySerialNoAction through the tax-number invokeAction and returns the response
     * "data" cast to a list of raw invoice maps; a non-"0000" reply throws before the cast.
     */
    @Deprecated
    public static List<Map> queryRawBySerialNo(String taxRegNum, String serialNo) {
        //调用查询接口获取发票原始数据
        QueryBySerialNoAction action = new QueryBySerialNoAction(serialNo);
        Map response = invokeAction(taxRegNum, action);
        return (List<Map>) response.get("data");
    }

    /**
     * Same as the two-argument form with no AfterSelectInvoice plugin proxy.
     */
    public static List<InvoiceVO>  queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO) throws Exception {
        return queryInvoiceDetailBySerialNo(queryBO,null);
    }

    /**
     * Hands the whole query to CommonInvoiceService.batchQueryInvoiceVosBySerialNos, passing the
     * optional plugin proxy through, then logs the merged result as JSON.
     */
    public static List<InvoiceVO>  queryInvoiceDetailBySerialNo(QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws Exception {
        CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        // When the factory has no service registered, the caller gets an empty list instead of an
        // error.
        if(commonInvoiceService == null){
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return  new ArrayList<InvoiceVO>();
        }
        //调用查询接口获取发票原始数据
        List<InvoiceVO> result = commonInvoiceService.batchQueryInvoiceVosBySerialNos(queryBO,afterSelectInvoicePluginProxy);
        logger.info("【发票云】合并后查询到的发票信息为: " + JSONArray.toJSONString(result));
        return result;
    }




    @Deprecated
    private static Map invokeAction(String taxRegNum, AbstractAction action) {
        //实际发送请求
        String raw_response = action.execute();
        //返回
        return handleRawResponse(raw_response, taxRegNum, action, false);
    }

    /**
     * Sends the action, then validates the raw text with the org-id handleRawResponse; any
     * exception is logged with its stack and rethrown unchanged.
     */
    private static Map invokeAction(Long orgId, AbstractAction action) {
        try {
            //实际发送请求
            String raw_response = action.execute();
            //返回
            return handleRawResponse(raw_response, orgId, action, false);
        }catch (Exception e) {
            logger.error("【发票云】" + e,e);
            throw e;
        }

    }
    //获取token
    @Deprecated
    public static String getToken(String taxRegNum){
        //内网版不需要token
        if (ErStdConfig.getBoolean("intranet")) {
            return "whatever";
        }
        // Deprecated tax-number path; it behaves like getToken(Long) below but keys the
        // TokenAction and the error message by taxRegNum.
        TokenAction tokenAction = new TokenAction(taxRegNum);
        //调用接口获取报文
        String raw_response = tokenAction.execute();
        //处理结果
        Map response = Er.jsonToObj(raw_response, Map.class);
        // Only a parsed reply whose errcode is exactly "0000" returns its access_token; a null
        // reply, a missing errcode or any other code falls through to the exception.
        if (response != null) {
            if (response.get("errcode") != null) {
                String errcode = response.get("errcode").toString();
                if (errcode.equals("0000")) {
                    logger.info("【调用发票云】获取token成功");
                    String access_token = (String) response.get("access_token");
                    return access_token;
                }
            }
        }
        String description = null;
        if (response != null) {
            description = String.valueOf(response.get("description"));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("获取token失败，企业税号: %1$s，失败原因: %2$s", "APIHelper_37", "fi-er-business"), taxRegNum, description));
    }

    /**
     * Returns the token cached for the org and fetches a fresh one on a miss. Callers that got a
     * token-expired reply pass needRefresh=true to drop the cached value first.
     */
    public static String getCacheToken(Long orgId, boolean needRefresh) throws KDBizException {
        // Removal happens before the lookup, so a refresh always forces a new getToken call.
        if(needRefresh){
            logger.info("【发票云】原有token失效，删除原有token。");
            AppCache.get("er").remove("invoicetoken"+orgId);
        }
        // Cache key is "invoicetoken" plus the org id, e.g. orgId 100 gives "invoicetoken100" in
        // the "er" AppCache.
        String token = AppCache.get("er").get("invoicetoken"+orgId, String.class);
        if (StringUtils.isNotEmpty(token)) {
            logger.info("【发票云】从缓存中获取token");
            return token;
        } else {
            // Only a non-empty token is cached; an empty one is still returned, so the next call
            // will try the service again.
            try {
                token = APIHelper.getToken(orgId);
                logger.info("【发票云】调用接口获取token");
                if (StringUtils.isNotEmpty(token)) {
                    logger.info("【发票云】缓存token");
                    AppCache.get("er").put("invoicetoken"+orgId, token);
                }
                return token;
            } catch (Exception exception) {
                // If the failure happened after the token was obtained, e.g. while writing the
                // cache, the token is cached again and returned. Otherwise the failure is rethrown
                // as a KDBizException carrying the original exception's text.
                logger.error(exception);
                Exception e = exception;
                if (StringUtils.isNotEmpty(token)) {
                    logger.info("【发票云】缓存token");
                    AppCache.get("er").put("invoicetoken"+orgId, token);
                    return token;
                } else {
                    logger.info("【发票云】未获取到有效token");
                    if (e != null) {
                        throw new KDBizException(e.toString());
                    }
                }
                return token;
            }
        }
    }
    //获取token
    public static String getToken(Long orgId){
        //内网版不需要token
        if (ErStdConfig.getBoolean("intranet")) {
            // In intranet mode no token call is made and this fixed string is returned.
            return "whatever";
        }
        TokenAction tokenAction = new TokenAction(orgId);
        //调用接口获取报文
        String raw_response = tokenAction.execute();
        //处理结果
        Map response = Er.jsonToObj(raw_response, Map.class);
        // Success requires errcode "0000"; the access_token field is then returned as is, even
        // when it is empty.
        if (response != null) {
            if (response.get("errcode") != null) {
                String errcode = response.get("errcode").toString();
                if (errcode.equals("0000")) {
                    logger.info("【调用发票云】获取token成功");
                    String access_token = (String) response.get("access_token");
                    return access_token;
                }
            }
        }
        // String.valueOf turns a missing description into the text "null". For example, a reply
        // with errcode "1001" and description "x" throws a message naming the org id and "x".
        String description = null;
        if (response != null) {
            description = String.valueOf(response.get("description"));
        }
        throw new KDBizException(String.format(ResManager.loadKDString("获取token失败，公司id: %1$s，失败原因: %2$s", "APIHelper_29", "fi-er-business"), orgId.toString(), description));
    }

    //只调用接口获得Map数据，从data中取出userKey
    @Deprecated
    public static String getUserKey(String taxRegNum, String userId, String bxdKey){
        //如果为内网环境，直接返回
        if (ErStdConfig.getBoolean("intranet")) {
            // Intranet mode skips the remote call and returns this fixed value.
            return "whatever";
        }
        //调用获取报销单UserKey的接口
        UserKeyAction userKeyAction = new UserKeyAction(taxRegNum, userId, bxdKey);
        // invokeAction throws on any non-"0000" errcode, so the "data.userKey" lookup runs only on
        // a successful reply.
        Map response = invokeAction(taxRegNum, userKeyAction);
        Map data = (Map) response.get("data");
        return data.get("userKey").toString();
    }

    /**
     * Org-id variant: builds a UserKeyAction for the user and bill key and reads "userKey" from
     * the response data map.
     */
    public static String getUserKey(Long orgId, String userId, String bxdKey){
        //如果为内网环境，直接返回
        if (ErStdConfig.getBoolean("intranet")) {
            return "whatever";
        }
        //调用获取报销单UserKey的接口
        UserKeyAction userKeyAction = new UserKeyAction(orgId, userId, bxdKey);
        // Failures surface as KDBizException from handleRawResponse, which logs the action
        // description and raw reply first.
        Map response = invokeAction(orgId, userKeyAction);
        Map data = (Map) response.get("data");
        return data.get("userKey").toString();
    }

    /**
     * 修改发票状态
     * 会从CommonInvoiceService中获取具体服务，再调用相关接口
     * @param taxRegNum
     * @param invoiceStatus
     * @param serialNo
     * @return
     * @throws Exception
     */
    @Deprecated
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(String taxRegNum, InvoiceStatusEnum invoiceStatus, String billTypeAndId, String serialNo,String billNumber) throws Exception{
        // Pre-filled success reply, returned only by the intranet short-circuit below; otherwise
        // the service result is returned.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        // Intranet mode reports success without touching the invoice cloud.
        if (ErStdConfig.getBoolean("intranet")) {
            logger.info("【单据操作】内网模式");
            return updateInvoiceStatusRespParam;
        }
        // Blank input becomes "" so the split below yields no serial numbers instead of throwing
        // on null.
        if(StringUtils.isBlank(serialNo)){
            serialNo="";
        }
        // Splits on commas and drops blank pieces without trimming the rest, e.g. "a,,b" gives [a,
        // b] and "" gives an empty list.
        List<String> serialNoSet = Arrays.stream(serialNo.split(",")).filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toList());
        //数据拼装
        UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
        request.setBillId(billTypeAndId);
        request.setBillNumber(billNumber);
        request.setInvoiceStatus(invoiceStatus);
        request.setSerialNos(serialNoSet);
        // One AWSInvoiceData carrying only the serial number is built per serial number, in the
        // same order as serialNos.
        List<AWSInvoiceData> awsInvoiceDatas = Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for (String sNo : serialNoSet) {
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(sNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        request.setInvoiceData(awsInvoiceDatas);
        request.setTaxRegNum(taxRegNum);
        // Ticket parameter and tax number are both looked up from config by tax number here; the
        // org id is left unset.
        request.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum));
        return updateInvoiceStatus(request);
    }

    /**
     * 修改发票状态
     * 会从CommonInvoiceService中获取具体服务，再调用相关接口
     *
     * @param invoiceCloudCfgBO
     * @param invoiceStatus
     * @param billTypeAndId
     * @param serialNo
     * @param billNumber
     * @return
     * @throws Exception
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(InvoiceCloudCfgBO invoiceCloudCfgBO, InvoiceStatusEnum invoiceStatus, String billTypeAndId, String serialNo, String billNumber) throws Exception {
        // Unlike the deprecated overload there is no intranet short-circuit, and this pre-filled
        // success reply is never returned.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        if (StringUtils.isBlank(serialNo)) {
            serialNo = "";
        }
        // A missing config means the org has no invoice cloud setup, so the status change is
        // refused with a KDBizException.
        if(invoiceCloudCfgBO == null){
            throw new KDBizException(ResManager.loadKDString("当前组织未启用发票云，请先配置发票云。", "APIHelper_22", "fi-er-business"));
        }
        List<String> serialNoSet = Arrays.stream(serialNo.split(",")).filter(s -> StringUtils.isNotBlank(s)).collect(Collectors.toList());
        //数据拼装
        UpdateInvoiceStatusReqParam request = new UpdateInvoiceStatusReqParam();
        request.setBillId(billTypeAndId);
        request.setBillNumber(billNumber);
        request.setInvoiceStatus(invoiceStatus);
        request.setSerialNos(serialNoSet);
        List<AWSInvoiceData> awsInvoiceDatas = Lists.newArrayListWithExpectedSize(request.getSerialNos().size());
        for (String sNo : serialNoSet) {
            AWSInvoiceData awsInvoiceData = new AWSInvoiceData();
            awsInvoiceData.setSerialNo(sNo);
            awsInvoiceDatas.add(awsInvoiceData);
        }
        request.setInvoiceData(awsInvoiceDatas);
        // Tax number, ticket parameter and invoice org id all come from the supplied config, so
        // the request is routed by org rather than by tax number alone.
        request.setTaxRegNum(invoiceCloudCfgBO.getTaxRegnum());
        request.setTicketParam(invoiceCloudCfgBO.genTicketParam());
        request.setOrgId(invoiceCloudCfgBO.getInvoiceOrgId());
        return updateInvoiceStatus(request);
    }

    /**
     * 修改发票状态的底层处理逻辑，由CommonInvoiceService发起
     *
     * @param request
     * @return
     * @throws Exception
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request) throws Exception {
        // Starts as a success reply so that a missing service still reads as success to callers.
        UpdateInvoiceStatusRespParam updateInvoiceStatusRespParam = new UpdateInvoiceStatusRespParam();
        updateInvoiceStatusRespParam.setErrcode("0000");
        CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        // Without a registered CommonInvoiceService the status change is skipped and errcode
        // "0000" is returned.
        if(commonInvoiceService == null){
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return  updateInvoiceStatusRespParam;
        }
        //调用修改发票状态接口
        updateInvoiceStatusRespParam = commonInvoiceService.updateInvoiceStatus(request);
        return updateInvoiceStatusRespParam;
    }

    /**
     * Deprecated delete keyed by tax number; in dev mode it returns an errcode "0000" reply
     * without calling anything.
     */
    @Deprecated
    public static DeleteInvoiceRespParam del(String taxRegNum, String billId) throws InvoiceCloudException {
        if(ErStdConfig.isDev()) {
            DeleteInvoiceRespParam deleteInvoiceRespParam = new DeleteInvoiceRespParam();
            deleteInvoiceRespParam.setErrcode("0000");
            return deleteInvoiceRespParam;
        }
        //数据拼装
        DeleteInvoiceReqParam request = new DeleteInvoiceReqParam();
        CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        // When no service is found, the returned reply has no errcode set, unlike the dev-mode
        // reply above.
        if(commonInvoiceService == null){
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return  new DeleteInvoiceRespParam();
        }
        request.setBillId(billId);
        request.setTaxRegNum(taxRegNum);
        return commonInvoiceService.deleteInvoicesByBillId(request);
    }

    /**
     * Delegates with a fresh DeleteInvoiceReqParam, so the caller cannot add extra request fields.
     */
    @Deprecated
    public static DeleteInvoiceRespParam del(Long invoiceOrgId, String billId) throws InvoiceCloudException {
        return del(new DeleteInvoiceReqParam(), invoiceOrgId,billId);
    }
    /**
     * 删除发票
     * @param request
     * @param invoiceOrgId
     * @param billId
     * @return
     * @throws InvoiceCloudException
     */
    public static DeleteInvoiceRespParam del(DeleteInvoiceReqParam request, Long invoiceOrgId, String billId) throws InvoiceCloudException {
        // Dev mode answers with an errcode "0000" reply before any service lookup.
        if(ErStdConfig.isDev()) {
            DeleteInvoiceRespParam deleteInvoiceRespParam = new DeleteInvoiceRespParam();
            deleteInvoiceRespParam.setErrcode("0000");
            return deleteInvoiceRespParam;
        }
        CommonInvoiceService commonInvoiceService = InvoiceServiceFactory.getSingletonService(CommonInvoiceService.class);
        if(commonInvoiceService == null){
            logger.info("【发票云】未找到CommonInvoiceService服务。");
            return  new DeleteInvoiceRespParam();
        }
        request.setBillId(billId);
        // Tax number is resolved from the invoice org id and set together with the org id, then
        // the service deletes every invoice bound to billId.
        request.setTaxRegNum(KingdeeInvoiceCloudConfig.getTaxRegNum(invoiceOrgId));
        request.setOrgId(invoiceOrgId);
        return commonInvoiceService.deleteInvoicesByBillId(request);
    }

    /**
     * 选择发票操作
     * @param taxRegNum
     * @param batchNumber
     * @param eid
     * @param ticketParam
     */
    @Deprecated
    public static Map selectInvoice(String taxRegNum, String batchNumber, String eid, String ticketParam){
        // Sends a SelectInvoiceAction routed by tax number and returns the raw response map on
        // errcode "0000".
        try {
            //数据拼装
            SelectInvoiceAction action = new SelectInvoiceAction(batchNumber, eid,ticketParam);
            return invokeAction(taxRegNum, action);
        }catch (KDBizException e){
            // 未加入发票云的单据也可以选择发票，不做记录
        }
        // A KDBizException from a bill that has not joined the invoice cloud is swallowed, so
        // callers get null and must handle it; other exceptions still propagate.
        return null;
    }

    /**
     * Tax-number twin of the org-id handler below; reInvoke is accepted but not read.
     */
    @Deprecated
    private static Map handleRawResponse(String raw_response, String taxRegNum, AbstractAction action, boolean reInvoke) {
        String errMsg = ResManager.loadKDString("原因不明","APIHelper_4", "fi-er-business");
        Map response = null;
        //转为map方便取值
        try {
            // A parse failure leaves response null and swaps the reason to the parse-error text,
            // so the reply is treated as failed.
            response = Er.jsonToObj(raw_response, Map.class);
        } catch (Exception e) {
            errMsg =  ResManager.loadKDString("响应信息解析出错","APIHelper_5", "fi-er-business");
            logger.error("响应信息解析出错", e);
        }
        // Only errcode "0000" returns the map; any other code replaces the generic reason with the
        // reply's description when one is present.
        if (response != null) {
            if (response.get("errcode") != null) {
                String errcode = response.get("errcode").toString();
                //todo 其他特殊情况未考虑，token失效在异步线程中调用则无法重新执行该线程
                if (errcode.equals("0000")) {
                    logger.info("【调用发票云】成功");
                    return response;
                }
                if (response.get("description") != null) {
                    errMsg = response.get("description").toString();
                }
            }
        }

        // The three localized lines use positional placeholders %1$s, %2$s and %3$s, filled below
        // with the reason, action.desc() and the raw reply.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("【调用发票云】失败，错误描述: %1$s","APIHelper_30", "fi-er-business"))
                .append(System.lineSeparator())
                .append(ResManager.loadKDString("调用信息: %2$s","APIHelper_31", "fi-er-business"))
                .append(System.lineSeparator())
                .append(ResManager.loadKDString("响应信息: %3$s","APIHelper_32", "fi-er-business"));
        String logfmt = sb.toString();
        logger.info(String.format(logfmt, errMsg, action.desc(), raw_response));
        //报错，从上层暂停流程
        String msgfmt = ResManager.loadKDString("调用发票云失败，%s","APIHelper_11", "fi-er-business");
        // Every non-success path ends here, so callers never receive a failed response map.
        throw new KDBizException(String.format(msgfmt, errMsg));
    }

    /**
     * Parses the raw reply and returns the map when errcode is "0000". Otherwise it logs the
     * reason, the action description and the raw text, then throws KDBizException; reInvoke is not
     * read.
     */
    private static Map handleRawResponse(String raw_response, Long orgId, AbstractAction action, boolean reInvoke) {
        String errMsg = ResManager.loadKDString("原因不明","APIHelper_4", "fi-er-business");
        Map response = null;
        //转为map方便取值
        try {
            response = Er.jsonToObj(raw_response, Map.class);
        } catch (Exception e) {
            errMsg =  ResManager.loadKDString("响应信息解析出错","APIHelper_5", "fi-er-business");
            logger.error("响应信息解析出错", e);
        }
        if (response != null) {
            if (response.get("errcode") != null) {
                String errcode = response.get("errcode").toString();
                //todo 其他特殊情况未考虑，token失效在异步线程中调用则无法重新执行该线程
                if (errcode.equals("0000")) {
                    logger.info("【调用发票云】成功");
                    return response;
                }
                if (response.get("description") != null) {
                    errMsg = response.get("description").toString();
                }
            }
        }

        StringBuilder sb = new StringBuilder(ResManager.loadKDString("【调用发票云】失败，错误描述: %1$s","APIHelper_30", "fi-er-business"))
                .append(System.lineSeparator())
                .append(ResManager.loadKDString("调用信息: %2$s","APIHelper_31", "fi-er-business"))
                .append(System.lineSeparator())
                .append(ResManager.loadKDString("响应信息: %3$s","APIHelper_32", "fi-er-business"));
        String logfmt = sb.toString();
        logger.info(String.format(logfmt, errMsg, action.desc(), raw_response));
        //报错，从上层暂停流程
        String msgfmt = ResManager.loadKDString("调用发票云失败，%s","APIHelper_11", "fi-er-business");
        throw new KDBizException(String.format(msgfmt, errMsg));
    }

    // todo 有时间改成通用的
    private static final Map<String, String> sscBillToNormalBill = new HashMap<>();

    static {
        // Maps each shared-service bill entity to its normal bill entity, so both forms produce
        // the same key in getBillNoCachedInCloud.
        sscBillToNormalBill.put("er_dailyreimbursebil_ssc", "er_dailyreimbursebill");
        sscBillToNormalBill.put("er_publicreimburse_ssc", "er_publicreimbursebill");
        sscBillToNormalBill.put("er_tripreimbursebill_ssc", "er_tripreimbursebill");
    }

    /**
     * 单据编号，Number参数，在发票云中会被缓存<br/>
     * 因此保证billNo的唯一性：单据名 + 单据id，来确保哪怕单据编号相同，也不会查询到错误的信息
     * @param dataEntity
     * @return
     */
    public static String getBillNoCachedInCloud(DynamicObject dataEntity) {
        // Builds the key "entityName_id" under which the invoice cloud caches the bill, so bills
        // with equal bill numbers stay distinct.
        String entityName = dataEntity.getDynamicObjectType().getName();
        // Shared-service names are normalised, e.g. "er_tripreimbursebill_ssc" with id 123 gives
        // "er_tripreimbursebill_123"; other names pass through.
        entityName = sscBillToNormalBill.getOrDefault(entityName, entityName);
        // 单据id一定不能为空, 且假定必定是id数值类型
        if (dataEntity.getDataEntityType().getProperties().get("id") != null) {
            Long id = dataEntity.getLong("id");
            // A null or zero id is replaced by a newly generated id written back into dataEntity,
            // so later calls on the same entity produce the same key.
            if(id == null || Objects.equal(id, 0L)) {
                id = ORM.create().genLongId(dataEntity.getDataEntityType());
                dataEntity.set("id", id);
            }
            return entityName + "_" + id;
        } else {
            // Without an id property, a dash-free random UUID is used, so each call returns a
            // different key.
            String uid = UUID.randomUUID().toString().replace("-", "");
            logger.warn("entityName: " + entityName + ", 不存在id属性, 以uuid代替: " +uid);
            return entityName + "_" + uid;
        }
    }

    /**
     * 解析通过云之家调用发票云小程序的返回结果中的发票流水号
     *
     * @param msg 云之家返回的结果
     * @return 返回结果data中的serialNos，取不到时返回null
     */
    public static String fetchSerialNosFromResOfMiniProgram(String msg){
        // Reads the serial numbers from the host app's reply to a mini-program call; the raw
        // message is logged first.
        logger.info("解析云之家调用小程序的返回: " + msg);
        // Intranet mode returns a fixed string without parsing the message.
        if (ErStdConfig.getBoolean("intranet")) {
            return "ssssss";
        }
        // The reply is expected to be a JSON object with a "success" flag.
        JSONObject yzj = JSON.parseObject(msg);
        String errMsg = ResManager.loadKDString("请联系管理员查看！","APIHelper_12", "fi-er-business");
        StringBuilder errStrBuilder = new StringBuilder(errMsg);
        // A missing "success" key skips both branches and reaches the final exception with only
        // the base message.
        if (yzj.get("success") != null) {
            if (Boolean.parseBoolean(yzj.get("success").toString())) {
                JSONObject yzjData = yzj.getJSONObject("data");
                Object invoiceCloudRawRes = yzjData.get("extraData");
                if(invoiceCloudRawRes == null) {
                    return null;
                }
                JSONObject data = null;
                // "extraData" may arrive as JSON text or as an already parsed object; both are
                // reduced to their "data" object.
                if(invoiceCloudRawRes instanceof String) {
                    data = JSON.parseObject(invoiceCloudRawRes.toString()).getJSONObject("data");
                } else {
                    data = ((JSONObject)invoiceCloudRawRes).getJSONObject("data");
                }
                // Returns data.serialNos as the invoice cloud sent it, or null when either "data"
                // or "serialNos" is missing.
                if (data != null && data.getString("serialNos") != null) {
                    return data.getString("serialNos");
                }
                return null;
            }else {
                // errorCode "404" gets its own message asking for an upgrade of the host app,
                // thrown before the generic error.
                if (yzj.get("errorCode") != null) {
                    if (yzj.get("errorCode").toString().equals("404")) {
                        throw new KDBizException(ResManager.loadKDString("该版本不支持小程序调用，请升级云之家！","APIHelper_13", "fi-er-business"));
                    }
                }
                // The "reason" label and the "error" value are appended after the base message,
                // e.g. base text, label, then the error text.
                if(yzj.get("error") != null) {
                    errMsg = ResManager.loadKDString("原因：","APIHelper_14", "fi-er-business");
                    errStrBuilder.append(errMsg).append(yzj.get("error"));
                }
            }
        }
        // Reached when success is false or absent; the built message is passed to %s and wrapped
        // in a KDBizException.
        throw new KDBizException(String.format(ResManager.loadKDString("解析云之家调发票云小程序的返回结果时出错，%s","APIHelper_33", "fi-er-business"), errStrBuilder));
    }


    @Deprecated
    public static void putSerialNosToInvoiceCloudCache(String taxRegNum, String key, Collection<String> serialNos) throws Exception {
        // An empty or null collection is only logged; the status update still runs, and
        // StringUtils.join gives null or "", which the updater turns into an empty serial list.
        if(serialNos == null || serialNos.isEmpty()) {
            logger.info("需要将发票状态修改为缓存中的发票序列号为空.");
        }
        logger.info("将如下数据存储到发票云的缓存中>>>key:" + key + ", serialNos:" + serialNos);
        // 使用save状态，先存于发票云缓存
        updateInvoiceStatus(taxRegNum, InvoiceStatusEnum.save, key, StringUtils.join(serialNos, ","), key);
    }

    /**
     * 将发票流水号以key存入发票云缓存，之后在后续流程中可通过key占用发票
     * @param key 一般是单据主键(eg:er_tripreimbursebill_66544ffc)
     */
    public static void putSerialNosToInvoiceCloudCache(InvoiceCloudCfgBO config, String key, Collection<String> serialNos) throws Exception {
        // Marks the serial numbers with the save status under key, using key as both bill id and
        // bill number. The same empty-input behaviour applies as in the deprecated overload.
        if(serialNos == null || serialNos.isEmpty()) {
            logger.info("需要将发票状态修改为缓存中的发票序列号为空.");
        }
        logger.info("将如下数据存储到发票云的缓存中>>>key:" + key + ", serialNos:" + serialNos);
        // 使用save状态，先存于发票云缓存
        updateInvoiceStatus(config, InvoiceStatusEnum.save, key, StringUtils.join(serialNos, ","), key);
    }


    /**
     * 按发票云配置决定是否检测https证书：启用时校验证书发送请求，否则不校验
     */
    public static String post(String url, String jsonReq, String desc) {
        // With certificate checking enabled, the request goes through the verifying helper;
        // otherwise through the non-verifying helper, which is the only one that receives desc.
        return KingdeeInvoiceCloudConfig.checkHttpsCertificate()
                ? HttpServiceHelper.doPost_returnOriginResponse(url, jsonReq)
                : HttpServiceHelper.doPost_noVerify(desc, url, null, jsonReq);
    }

    @Deprecated
    public static String getEventCode(String taxRegNum, Collection<String> invoiceSerialNos, Collection<String> certifacateSerialNos) throws InvoiceCloudException {
        // Asks the invoice cloud for an event code covering the given invoice and attachment
        // serial numbers, using credentials looked up by tax number.
        EventCodeReqBean eventCodeReqBean = new EventCodeReqBean();
        String clientId = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
        String clientSecret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);
        String timestamp = String.valueOf(System.currentTimeMillis());
        //拼MD5
        String sign = MD5.md5crypt(clientId + clientSecret + timestamp);
        // Sign is the MD5 of clientId, clientSecret and timestamp concatenated in that order, e.g.
        // "c" + "s" + "t" hashes "cst".
        eventCodeReqBean.setClient_id(clientId);
        eventCodeReqBean.setSign(sign);
        eventCodeReqBean.setTimestamp(timestamp);
        eventCodeReqBean.setType("EXPENSE_SERIALNO_QUERY");
        // 拼接共用请求参数
        EventCodeReqBean.Data data = new EventCodeReqBean.Data();
        data.setInvoiceSerialNos(invoiceSerialNos != null ? invoiceSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        data.setCertifacateSerialNos(certifacateSerialNos != null ? certifacateSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        eventCodeReqBean.setData(data);
        eventCodeReqBean.setTicketParam(KingdeeInvoiceCloudConfig.getTicketParam(taxRegNum));

        // 获取event_code 失败了尝试三次
        int repeat = 3;
        // 如果失败，则1秒后重试下一次
        long sleepMilliseconds = 1000;
        // Up to three attempts, but only transport exceptions from post are retried; a parsed
        // reply returns or throws on the first attempt.
        for (int i = 1; i <= repeat; i++) {
            String resp = null;
            try {
                resp = post(AllInvoiceUrl.eventCodeUrl(), JSON.toJSONString(eventCodeReqBean),
                        new StringBuilder(ResManager.loadKDString("第", "APIHelper_18", "fi-er-business")).append(i).append(ResManager.loadKDString("次获取发票流水号和附件流水号对应的event_code", "APIHelper_19", "fi-er-business")).toString());
            } catch (Exception e) {
                // On the last attempt the failure becomes an InvoiceCloudException with the
                // original exception as its cause.
                if (i == repeat) {
                    logger.error(e);
                    throw new InvoiceCloudException(ResManager.loadKDString("访问发票云接口异常", "APIHelper_20", "fi-er-business"), e);
                } else {
                    try {
                        // Waits one second before retrying; an interrupt is logged and the loop
                        // goes on.
                        Thread.sleep(sleepMilliseconds);
                    } catch (InterruptedException e1) {
                        logger.error(e1);
                    }
                    // 进入下一轮循环
                    continue;
                }
            }
            // Reply is mapped onto EventCodeRespBean; its errcode must parse as an integer.
            EventCodeRespBean eventCodeRespBean = JSON.parseObject(resp, EventCodeRespBean.class);
            int errcode = 1000;
            // Any errcode numerically at most 1000 counts as success, e.g. "0000" or "1000" return
            // the event code, while "1001" throws with the reply description.
            if (Integer.parseInt(eventCodeRespBean.getErrcode()) <= errcode) {
                return eventCodeRespBean.getEvent_code();
            } else {
                logger.info(resp);
                throw new InvoiceCloudException(eventCodeRespBean.getDescription());
            }
        }
        return null;
    }

    /**
     * Org-id variant: client id, secret and ticket parameter all come from the org's
     * InvoiceCloudCfgBO instead of separate lookups.
     */
    public static String getEventCode(Long orgId, Collection<String> invoiceSerialNos, Collection<String> certifacateSerialNos) throws InvoiceCloudException {
        EventCodeReqBean eventCodeReqBean = new EventCodeReqBean();
        // The config is used without a null check, so an org with no invoice cloud config fails on
        // the next line.
        InvoiceCloudCfgBO config  = KingdeeInvoiceCloudConfig.getConfig(orgId);

        String clientId = config.getClientId();
        String clientSecret = config.getClientSecret();
        String ticketParam = config.genTicketParam();
        String timestamp = String.valueOf(System.currentTimeMillis());
        //拼MD5
        String sign = MD5.md5crypt(clientId + clientSecret + timestamp);
        eventCodeReqBean.setClient_id(clientId);
        eventCodeReqBean.setSign(sign);
        eventCodeReqBean.setTimestamp(timestamp);
        eventCodeReqBean.setType("EXPENSE_SERIALNO_QUERY");
        // 拼接共用请求参数
        EventCodeReqBean.Data data = new EventCodeReqBean.Data();
        data.setInvoiceSerialNos(invoiceSerialNos != null ? invoiceSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        data.setCertifacateSerialNos(certifacateSerialNos != null ? certifacateSerialNos.stream().collect(Collectors.toList()) : Lists.newArrayList());
        eventCodeReqBean.setData(data);
        eventCodeReqBean.setTicketParam(ticketParam);

        // 获取event_code 失败了尝试三次
        int repeat = 3;
        // 如果失败，则1秒后重试下一次
        long sleepMilliseconds = 1000;
        // Same retry rules as the tax-number version: three tries, one second apart, retrying only
        // when post throws.
        for (int i = 1; i <= repeat; i++) {
            String resp = null;
            try {
                resp = post(AllInvoiceUrl.eventCodeUrl(), JSON.toJSONString(eventCodeReqBean),
                        new StringBuffer(ResManager.loadKDString("第", "APIHelper_18", "fi-er-business")).append(i).append(ResManager.loadKDString("次获取发票流水号和附件流水号对应的event_code", "APIHelper_19", "fi-er-business")).toString());
            } catch (Exception e) {
                if (i == repeat) {
                    logger.error(e);
                    throw new InvoiceCloudException(ResManager.loadKDString("访问发票云接口异常", "APIHelper_20", "fi-er-business"), e);
                } else {
                    try {
                        Thread.sleep(sleepMilliseconds);
                    } catch (InterruptedException e1) {
                        logger.error(e1);
                    }
                    // 进入下一轮循环
                    continue;
                }
            }
            EventCodeRespBean eventCodeRespBean = JSON.parseObject(resp, EventCodeRespBean.class);
            int errcode = 1000;
            // Errcode values up to 1000 return the event code; anything larger throws an
            // InvoiceCloudException with the description.
            if (Integer.parseInt(eventCodeRespBean.getErrcode()) <= errcode) {
                return eventCodeRespBean.getEvent_code();
            } else {
                logger.info(resp);
                throw new InvoiceCloudException(eventCodeRespBean.getDescription());
            }
        }
        return null;
    }

    /**
     * 查询单据附件。
     *
     * @param dataEntity
     * @return
     */
    public static List<AttachVo> queryInvoiceAttach(DynamicObject dataEntity) {
        // Dev mode returns an empty immutable list without any remote call.
        if(ErStdConfig.isDev()) {
            return Collections.emptyList();
        }
        Long billId = ErCommonUtils.getPk(dataEntity);
        String billNo = dataEntity.getString("billno");
        String entityName = dataEntity.getDataEntityType().getName();
        // Checking pay bills keep the paying company in "company"; the other bills use
        // "costcompany".
        String costCompanyField = entityName.equals("er_checkingpaybill")? "company":"costcompany";
        Long costCompany = ErCommonUtils.getPk(dataEntity.getDynamicObject(costCompanyField));
        String bxdKey = entityName + "_" + billId;
        // Delegates with the entity name, bill primary key, bill number and the cost company's
        // primary key.
        return queryInvoiceAttach(dataEntity.getDataEntityType().getName(), billId, billNo, costCompany);
    }

    /**
     * 查询单据附件。
     *
     * @param entityName
     * @param billId
     * @param billNo
     * @param costCompanyId
     * @return
     */
    public static List<AttachVo> queryInvoiceAttach(String entityName, Long billId, String billNo, Long costCompanyId) {
        // Bill key is "entityName_billId", matching the key format used elsewhere for the invoice
        // cloud.
        String bxdKey = entityName + "_" + billId;
        String userKey = null;
        try {
            // A failure to obtain a userKey is logged and turned into an empty list instead of an
            // exception.
            userKey = APIHelper.getCommonUserKey(costCompanyId, bxdKey, billNo);
        } catch (InvoiceCloudException e) {
            logger.error(e);
            return Collections.emptyList();
        }
        String url = AllInvoiceUrl.getQueryAttachUrl();
        Map<String, Object> requestParam = new HashMap<>();
        requestParam.put("userKey", userKey);
        // The attachment query is a GET with the userKey as its only parameter; the raw reply is
        // logged with the bill key.
        String data = HttpServiceHelper.doGet(url, requestParam);
        logger.info(String.format("单据(%s)【发票云】查询附件返回数据: %s", bxdKey, data));
        try {
            // Response.parseInvoiceData turns the reply into AttachVo items; a parse failure also
            // yields an empty list.
            return Response.parseInvoiceData(data);
        } catch (InvoiceCloudException e) {
            logger.error(e);
            return Collections.emptyList();
        }
    }


    /**
     * 根据单据信息，构造附件查询接口的参数对象，并调用接口，返回userKey
     * @param costCompany
     * @param bxdKey
     * @param billNo
     * @return
     * @throws InvoiceCloudException
     */
    public static String getCommonUserKey(Long costCompany, String bxdKey, String billNo) throws InvoiceCloudException {
        // Resolves the cost company's config, builds the user-key request from it and posts that
        // request.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompany);
        if(config == null) {
            throw new InvoiceCloudException(ResManager.loadKDString("当前费用承担公司的发票云配置异常，请检查。", "APIHelper_38", "fi-er-business"));
        }
        // The request object is built from the config, the bill key and the bill number.
        CommonUserKeyRequestParam requestParam = CommonUserKeyRequestParam.buildUserKeyRequestParam(config, bxdKey, billNo);
        return getCommonUserKey(requestParam);
    }

    public static String getCommonUserKey(CommonUserKeyRequestParam userKeyRequestParamParam) throws InvoiceCloudException {
        String url = AllInvoiceUrl.getCommonUserKey();
        // Posts the serialized request through post, so certificate checking follows the invoice
        // cloud setting.
        String userKeyResp = post(url, JSON.toJSONString(userKeyRequestParamParam), ResManager.loadKDString("获取userKey", "APIHelper_21", "fi-er-business"));
        logger.info("commonUserKey resp" + userKeyResp);

        CommonUserKeyRespParam respParam = JSON.parseObject(userKeyResp, CommonUserKeyRespParam.class);
        // Errcode is trimmed before comparing with "0000"; on failure the message includes the
        // description and the code.
        if(StringUtils.equals(respParam.getErrcode().trim(), "0000")){
            return respParam.getData().getUserKey();
        }
        throw new InvoiceCloudException(
                String.format(
                        ResManager.loadKDString("获取userKey失败, 失败原因:%s", "APIHelper_34", "fi-er-business")
                        , respParam.getDescription() + ", code:" + respParam.getErrcode()));
    }



    /**
     * 上传影像
     *
     * @param uploadUrl
     * @param userKey
     * @return 返回影像流水号
     * @throws InvoiceCloudException
     */
    public static String uploadImage(String uploadUrl, String userKey) throws InvoiceCloudException {
        // Sends the image's upload URL and the userKey to the collection endpoint and returns the
        // serial number it assigns.
        String url = AllInvoiceUrl.upload();
        JSONObject param = new JSONObject();
        param.put("uploadUrl", uploadUrl);
        param.put("userKey", userKey);
        long stracttime = System.currentTimeMillis();
        String responseStr = post(url, JSON.toJSONString(param), ResManager.loadKDString("将影像地址上传至采集接口。", "APIHelper_39", "fi-er-business"));
        long endtime = System.currentTimeMillis();
        logger.info("影像地址上传采集接口耗时" + (endtime - stracttime) + "uploadImage resp" + responseStr);


        JSONObject respone = JSON.parseObject(responseStr, JSONObject.class);
        // Success needs a non-empty JSON object whose errcode is exactly "0000".
        boolean isSuccess = !(respone.isEmpty()) && StringUtils.equals(respone.getString("errcode"), "0000");
        if(isSuccess){
            // Only the first element of "data" is read; a null first element falls through to the
            // failure exception.
            JSONObject data = respone.getJSONArray("data").getJSONObject(0);
            if(data != null){
                return data.getString("serialNo");
            }
        }
        // The failure message carries the reply's description, its errcode and the current request
        // trace id for matching server logs.
        throw new InvoiceCloudException(
                String.format(
                        ResManager.loadKDString("将影像地址上传至采集接口失败, 失败原因:%1$s,发票云返回code为：%2$s，traceid为:%3$s", "APIHelper_35", "fi-er-business")
                        , respone.getString("description"), respone.getString("errcode"), RequestContext.get().getTraceId()));
    }

    /**
     * 发票验真
     *
     * @param validateInvoiceReqParam
     * @return
     * @throws Exception
     */
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam validateInvoiceReqParam) throws Exception {
        // Forwards to the current InvoiceService instance, passing null as its second argument.
        return InvoiceService.getInstanceService().validateInvoice(validateInvoiceReqParam, null);
    }

    /**
     * 可视化模板调用发票云接口查询单据附件
     * @param dataEntity 单据
     * @param orgId      会计主体
     * @return JSONObject 可使用 getString("errcode") 获得errcode
     * 是否有真实附件可使用 getJSONArray("data").size()
     * 数组中每一个附件信息含有 serialNo(真实附件流水号) imageSerialNo(影像流水号) image(影像) 具体参数看发票云接口
     */
    public static JSONObject getTempInvoiceFiles (DynamicObject dataEntity, long orgId) {
        // A null bill returns null instead of throwing, so callers must null-check the result.
        if (dataEntity == null) {
            logger.info("APIHelper_getInoviceFiles>>> [dataEntity is null]");
            return null;
        }
        String expenseId = APIHelper.getBillNoCachedInCloud(dataEntity);
        // Bill key comes from getBillNoCachedInCloud, which may assign and write a new id into
        // dataEntity.
        if (StringUtils.isEmpty(expenseId)) {
            logger.info(LOGSTRING + "expenseId 获取失败");
            return null;
        }
        DynamicObject applier = dataEntity.getDynamicObject("applier");
        // Defaults to 0 when the bill has no applier, so the query still runs.
        Long applierId = 0L;
        if (applier != null) {
            applierId = ErCommonUtils.getPk(applier);
        }
        // A missing attachment API address in the standard config stops the call with an explicit
        // configuration error.
        String attachmentUrl = KingdeeInvoiceCloudConfig.getInvoiceAttachmentAPIURL();
        if(StringUtils.isEmpty(attachmentUrl)) {
            logger.info(LOGSTRING + "同步发票附件：er_stdconfig 未配置发票云附件api地址");
            throw  new KDBizException(ResManager.loadKDString("同步发票附件：er_stdconfig 未配置发票云附件api地址。","APIHelper_23", "fi-er-business"));
        }
        // An org with no config, or a config without a tax registration number, is rejected before
        // any request is sent.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId));
        if(config == null || StringUtils.isEmpty(config.getTaxRegnum())) {
            logger.info(LOGSTRING + "同步发票附件：组织: " + orgId + "未取到企业税号");
            String format = ResManager.loadKDString("同步发票附件：组织: %s未取到企业税号。", "APIHelper_24", "fi-er-business");
            throw new KDBizException(String.format(format, Long.valueOf(orgId)));
        }
        try {
            // Query is built from the org, the attachment URL, the bill key and the applier id,
            // then executed and parsed as JSON.
            QueryTemplateInvoiceFileAction queryInvoiceFileAction = new QueryTemplateInvoiceFileAction(
                    orgId,
                    attachmentUrl,
                    expenseId,
                    applierId
            );
            JSONObject result = JSON.parseObject(queryInvoiceFileAction.execute());
            logger.info(LOGSTRING + result);
            String errorCode = result.getString("errcode");
            // A non-"0000" reply is logged and thrown, but the catch below replaces it with the
            // generic environment-address message.
            if (!StringUtils.equals("0000", errorCode)) {
                logger.info(LOGSTRING + "返回结果异常" + result);
                String format = ResManager.loadKDString("【发票云】发票云附件同步苍穹单据异常：调用查询附件接口返回结果异常：%s。",
                        "APIHelper_26", "fi-er-business");
                throw new KDBizException(String.format(format, result));
            }
            return result;
        } catch (Exception e) {
            // Every failure inside the try, including the errcode check above, is logged and
            // rethrown as one generic KDBizException.
            logger.error(LOGSTRING + ": " + e);
            throw new KDBizException(ResManager.loadKDString("发票云附件同步苍穹单据异常，请检查获取发票附件信息环境地址是否准确。","APIHelper_27", "fi-er-business"));
        }
    }

    /**
     * 使用可视化模板，调用查询单据附件接口
     * @param dataEntity    标准单据实例
     * @param orgId         财务组织main_org_id
     * @return              附件信息
     */
    public static List<InvoiceAttachmentVo> getTempInvoiceAttachments(DynamicObject dataEntity, long orgId) {
        // Starts empty, so every path that finds no attachments returns an empty list, never null.
        List<InvoiceAttachmentVo> attachments = new ArrayList<>(2);
        JSONObject returnData = APIHelper.getTempInvoiceFiles(dataEntity, orgId);
        // Null result or non-"0000" errcode leaves the list empty; errors from getTempInvoiceFiles
        // itself propagate.
        if (returnData != null && StringUtils.equals("0000", returnData.getString("errcode"))) {
            JSONArray attachmentJSonArray = returnData.getJSONArray("data");
            if (attachmentJSonArray == null) {
                return attachments;
            }
            // The "data" array is serialized again and parsed into InvoiceAttachmentVo objects; a
            // missing array returns the empty list above.
            attachments = JSON.parseArray(attachmentJSonArray.toJSONString(), InvoiceAttachmentVo.class);
        }
        return attachments;
    }
}
