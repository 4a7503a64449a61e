/*
 * Implements the expense module's calls to the remote invoice cloud: it queries invoice details,
 * either in one request or split across a fork-join pool, updates invoice status, deletes invoices
 * bound to a bill, validates an invoice by serial number, and saves or deletes vouchers. Most
 * operations branch on the "invoice.switch" setting. The "old" value builds a URL from a cached
 * token through APIHelper and AllInvoiceUrl, posts with HttpServiceHelper, and on errcode "1300"
 * with response code 403 fetches a new token and retries once; any other value hands the org id
 * and JSON body to an action class. Replies are parsed with fastjson, and errcode "0000" is
 * treated as success. Status updates and deletions write an interaction log through AsyncLogUtil,
 * and saveVoucher always calls deleteVoucher before saving.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;
import kd.fi.er.business.invoicecloud.asynclog.InvoiceCloudOperEnum;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.concurrency.KdForkJoinWorkerThreadFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceTask;
import kd.fi.er.business.invoicecloud.kingdee.action.DelAction;
import kd.fi.er.business.invoicecloud.kingdee.action.DelVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.kingdee.action.SaveVouchAction;
import kd.fi.er.business.invoicecloud.kingdee.action.TokenAction;
import kd.fi.er.business.invoicecloud.kingdee.action.UpdateInvoiceStatusAction;
import kd.fi.er.business.invoicecloud.kingdee.action.ValidateAction;
import kd.fi.er.business.invoicecloud.model.BatchQueryInvoiceRespBO;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.UpdateInvoiceStatusReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.DeleteInvoiceStdRespParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdReqParam;
import kd.fi.er.business.invoicecloud.provider.param.std.UpdateInvoiceStatusStdResqParam;
import kd.fi.er.business.invoicecloud.provider.service.CommonInvoiceService;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceReqParam;
import kd.fi.er.business.invoicecloud.request.bean.ValidateInvoiceRespParam;
import kd.fi.er.business.invoicecloud.v2.util.AllInvoiceUrl;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.utils.Er;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance fields; the only shared state is the static logger and the static thread
 * factory below.
 */
public class CommonInvoiceServiceImpl implements CommonInvoiceService {

  private static Log logger = LogFactory.getLog(CommonInvoiceServiceImpl.class);

  /**
   * Passed to the pool created on each batch query, so every worker thread of those pools is built
   * by KdForkJoinWorkerThreadFactory.
   */
  public static final ForkJoinPool.ForkJoinWorkerThreadFactory kdForkJoinWorkerThreadFactory =
      new KdForkJoinWorkerThreadFactory();

  /**
   * Calls the token endpoint through the given action and returns the access_token field when
   * errcode is "0000"; a null parse result and any other errcode both end in the same
   * KDBizException with a generic message.
   */
  private String getToken(TokenAction tokenAction) {
    // When the "intranet" setting is true, no request is made and the fixed string below is
    // returned as the token.
    if (ErStdConfig.getBoolean("intranet")) {
      return "whatever";
    }

    // 请求token接口
    String raw_response = tokenAction.execute();

    // 解析token
    Map<String, Object> response = Er.jsonToObj(raw_response, Map.class);
    // A null parse result skips straight to the exception at the end.
    if (response != null) {
      Object errcode = response.get("errcode");
      if (errcode != null && errcode.toString().equals("0000")) {
        logger.info("【调用发票云】获取token成功");
        return response.get("access_token").toString();
      }
    }

    throw new KDBizException(
        ResManager.loadKDString(
            "星瀚费用与发票云交互失败，请联系管理员。",
            "CommonInvoiceServiceImpl_7",
            "fi-er-business",
            new Object[0]));
  }

  /**
   * Kept for callers without an extension hook; passes a null proxy so no callback runs.
   */
  @Deprecated
  public List<InvoiceVO> queryInvoiceVos(QueryInvoiceDetailBO queryBO) throws InvoiceCloudException {
    return queryInvoiceVos(queryBO, null);
  }

  /**
   * 通过查询发票详细信息获取发票数据
   *
   * @param queryBO 查询条件
   * @param afterSelectInvoicePluginProxy 查询发票详细信息后的回调，如果为null，则不回调
   * @return 发票详细信息
   * @throws InvoiceCloudException 向发票云请求错误
   */
  public List<InvoiceVO> queryInvoiceVos(
      QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy)
      throws InvoiceCloudException {
    // The serial numbers are handed to QueryBySerialNoAction as one unsplit string, unlike the
    // batch method below, which splits them on commas.
    String serialNos = queryBO.getSerialNo();
    if (serialNos == null || serialNos.isEmpty()) {
      logger.info("【发票云】查询发票详细, 传递进来的序列号为空");
      return Collections.emptyList();
    }

    // The cost company is optional, but when present it must be numeric text, because Long.valueOf
    // throws NumberFormatException otherwise; for example "1001" becomes 1001L.
    Long orgId = null;
    if (StringUtils.isNotBlank(queryBO.getCostCompany())) {
      orgId = Long.valueOf(queryBO.getCostCompany());
    }

    QueryBySerialNoAction queryAction = new QueryBySerialNoAction(serialNos);
    queryAction.setTaxNo(queryBO.getTaxNo());
    queryAction.setCompanyName(queryBO.getCompanyName());
    queryAction.setBxdKey(queryBO.getBxdKey());
    queryAction.setInvoiceOrgId(orgId);

    // A single remote call whose raw JSON is used both for parsing and for the extension callback.
    String apiReturnJson = queryAction.execute();
    InvoiceDetailRetrunVO invoiceDetailReturnVO =
        InvoiceJsonParseUtils.parseInvoiceDetailReturnVO(apiReturnJson);
    String errCode = invoiceDetailReturnVO.getErrcode();
    // Only errcode "0000" counts as success; any other code, including null, ends in
    // InvoiceCloudException with a generic message, and the remote description is not passed on.
    if (StringUtils.equals(errCode, "0000")) {
      logger.info("【发票云】调用发票云查询详细信息成功");
      List<InvoiceVO> data = invoiceDetailReturnVO.getData();

      // callReplace hands the unparsed JSON to the AfterSelectInvoice extension so it can cache
      // it; the lambda's null return is not used, and the list is returned exactly as parsed.
      if (afterSelectInvoicePluginProxy != null) {
        logger.info("二开缓存发票云返回的发票json");
        String finalApiReturnJson = apiReturnJson;
        afterSelectInvoicePluginProxy.callReplace(
            afterSelectInvoice -> {
              afterSelectInvoice.cacheJsonFromInvoiceCloud(finalApiReturnJson);
              return null;
            });

        logger.info("end 二开缓存发票云返回的发票json");
      }

      return data;
    } else {

      throw new InvoiceCloudException(
          ResManager.loadKDString(
              "星瀚费用与发票云交互失败，请联系管理员。",
              "CommonInvoiceServiceImpl_7",
              "fi-er-business",
              new Object[0]));
    }
  }

  /**
   * Same as the two-argument form, with no extension callback.
   */
  @Override
  public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryBO)
      throws InvoiceCloudException {
    return batchQueryInvoiceVosBySerialNos(queryBO, null);
  }

  /**
   * 分支查询发票详细，并合并结果
   *
   * @param queryBO 查询条件
   * @param afterSelectInvoicePluginProxy 查询发票详细信息后的回调，如果为null，则不回调
   * @return 发票详细信息
   * @throws InvoiceCloudException 任一分支查询出错
   */
  @Override
  public List<InvoiceVO> batchQueryInvoiceVosBySerialNos(
      QueryInvoiceDetailBO queryBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy)
      throws InvoiceCloudException {
    String serialNoStr = queryBO.getSerialNo();
    logger.info("【发票云】queryInvoiceDetailBySerialNo: " + serialNoStr);
    if (StringUtils.isBlank(serialNoStr)) {
      return Lists.newArrayList();
    }

    // trim strips only the two ends of the whole string, so "a,b" gives ["a","b"] while "a, b"
    // keeps the space in " b".
    String[] serialNoArr = serialNoStr.trim().split(",");

    // A copy of the current RequestContext with the caller's trace id is handed to the task, so
    // the work done on pool threads has the caller's context and trace available.
    RequestContext copyRequestContext = RequestContext.copy(RequestContext.get());
    copyRequestContext.setTraceId(RequestContext.get().getTraceId());
    // The task receives the whole array range, from 0 up to serialNoArr.length, along with the
    // query parameters and the extension proxy; any further splitting is left to QueryInvoiceTask.
    QueryInvoiceTask queryInvoiceTask =
        new QueryInvoiceTask(
            queryBO,
            serialNoArr,
            0,
            serialNoArr.length,
            copyRequestContext,
            afterSelectInvoicePluginProxy);

    // A new pool is built on each call with a parallelism of four times the processor count, for
    // example 32 workers on 8 processors; the null handler leaves uncaught worker errors to the
    // default handling, and false selects LIFO ordering for forked tasks.
    ForkJoinPool forkJoinPool =
        new ForkJoinPool(
            Runtime.getRuntime().availableProcessors() * 4,
            kdForkJoinWorkerThreadFactory,
            null,
            false);

    // invoke blocks until the whole task tree finishes; failures that branches record are read
    // from the result objects below.
    List<BatchQueryInvoiceRespBO> batchQueryInvoiceRespBOs = forkJoinPool.invoke(queryInvoiceTask);
    // If several branches failed, findAny picks one of them and only its message is rethrown;
    // results from the successful branches are discarded.
    Optional<BatchQueryInvoiceRespBO> anyRespBOWithException =
        batchQueryInvoiceRespBOs.stream().filter(q -> q.getException() != null).findAny();
    if (anyRespBOWithException.isPresent()) {
      throw new InvoiceCloudException(anyRespBOWithException.get().getException().getMessage());
    }

    // The lists from all branches are concatenated in the order of the returned result list, with
    // no de-duplication.
    List<InvoiceVO> invoiceVOs =
        batchQueryInvoiceRespBOs.stream()
            .flatMap(q -> q.getInvoiceVOs().stream())
            .collect(Collectors.toList());
    logger.info("【发票云】合并后查询到的发票信息为: " + JSONArray.toJSONString(invoiceVOs));
    return invoiceVOs;
  }

  /**
   * Maps the request onto the standard parameter object, sends it, and returns a result whose
   * errcode mirrors the remote one; both the normal path and the catch path write the interaction
   * log.
   */
  @Override
  public UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam request)
      throws Exception {

    // 标准产品参数转换
    // 组装数据
    UpdateInvoiceStatusStdReqParam stdReqParam = new UpdateInvoiceStatusStdReqParam();
    stdReqParam.setBillNumber(request.getBillNumber());
    stdReqParam.setBxd_key(request.getBillId());
    // The status enum is sent as its numeric value in text form; for example, a value of 2 becomes
    // "2".
    stdReqParam.setInvoiceStatus(String.valueOf(request.getInvoiceStatus().getValue()));
    stdReqParam.setTicketParam(request.getTicketParam());
    stdReqParam.setInvoiceData(request.getInvoiceData());
    stdReqParam.setCoverNumber(request.getCoverNumber());
    stdReqParam.setCoverFileType(request.getCoverFileType());
    stdReqParam.setCoverBase64(request.getCoverBase64());
    stdReqParam.setCreatorId(request.getCreatorId());
    stdReqParam.setCreatorName(request.getCreatorName());
    stdReqParam.setCreatorEmail(request.getCreatorEmail());
    stdReqParam.setCreatorPhone(request.getCreatorPhone());
    stdReqParam.setReimbursingId(request.getReimbursingId());
    // The resource field is sent as "4" whatever the request holds.
    stdReqParam.setResource("4");
    stdReqParam.setAttachmentFids(request.getAttachmentFids());
    // 异步日志使用参数
    Date reqTime = new Date();
    InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.update;
    String stdReqParamStr = JSON.toJSONString(stdReqParam);
    BillOperationInfo billOperationInfo = request.getBillOperationInfo();
    UpdateInvoiceStatusRespParam result = new UpdateInvoiceStatusRespParam();
    // Async mode is on only when operation info is present and flagged async; a null
    // BillOperationInfo means synchronous, so exceptions are rethrown.
    boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
    // Set just before throwing on an empty token, so the catch block logs a token-failure message
    // instead of the stack trace.
    boolean isTokenFail = false;
    try {
      // 调用发票云
      String respStr;
      UpdateInvoiceStatusStdResqParam stdResp;

      String invoiceSwitch = ErStdConfig.get("invoice.switch");
      if (StringUtils.equals("old", invoiceSwitch)) {
        // The second argument is false here and true on the retry after a rejected-token reply.
        String token = APIHelper.getCacheToken(request.getOrgId(), false);
        if (StringUtils.isEmpty(token)) {
          isTokenFail = true;
          throw new KDBizException(
              ResManager.loadKDString(
                  "星瀚费用与发票云交互失败，请联系管理员。",
                  "CommonInvoiceServiceImpl_7",
                  "fi-er-business",
                  new Object[0]));
        }

        String url = AllInvoiceUrl.updateInvoiceStatus(token);
        respStr =
            HttpServiceHelper.doPost_noVerify(
                ResManager.loadKDString(
                    "修改发票状态",
                    "CommonInvoiceServiceImpl_2",
                    "fi-er-business",
                    new Object[0]),
                url,
                null,
                stdReqParamStr);
        stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
        // token失效时刷新token后重试
        if (stdResp.getErrcode().equals("1300") && stdResp.getResponseCode() == 403) {
          token = APIHelper.getCacheToken(request.getOrgId(), true);
          if (StringUtils.isEmpty(token)) {
            isTokenFail = true;
            throw new KDBizException(
                ResManager.loadKDString(
                    "星瀚费用与发票云交互失败，请联系管理员。",
                    "CommonInvoiceServiceImpl_7",
                    "fi-er-business",
                    new Object[0]));
          }
          url = AllInvoiceUrl.updateInvoiceStatus(token);
          respStr =
              HttpServiceHelper.doPost_noVerify(
                  ResManager.loadKDString(
                      "修改发票状态",
                      "CommonInvoiceServiceImpl_2",
                      "fi-er-business",
                      new Object[0]),
                  url,
                  null,
                  stdReqParamStr);
          stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
        }
      } else {
        // In this branch token handling is left to UpdateInvoiceStatusAction, so isTokenFail stays
        // false.
        UpdateInvoiceStatusAction updateAction =
            new UpdateInvoiceStatusAction(request.getOrgId(), stdReqParamStr);
        respStr = updateAction.execute();
        stdResp = JSON.parseObject(respStr, UpdateInvoiceStatusStdResqParam.class);
      }

      String errcode = stdResp.getErrcode();
      result.setErrcode(errcode);
      // success is taken before the async override below, so the log records the real remote
      // outcome while an async caller is told "0000".
      boolean success = result.isSuccess();
      if (isAsync && !success) {
        result.setErrcode("0000");
      }

      // 写发票云交互日志
      AsyncLogUtil.writeAsyncLog(
          billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
      return result;
    } catch (Exception e) {
      String errMsg;
      // For a token failure the message is the token-failure text formatted with an empty detail,
      // so only its prefix remains.
      if (isTokenFail) {
        errMsg =
            String.format(
                ResManager.loadKDString(
                    "获取token失败：%1$s",
                    "CommonInvoiceServiceImpl_12",
                    "fi-er-business",
                    new Object[0]),
                "");
      } else {
        errMsg = ThrowableHelper.toString(e);
      }
      AsyncLogUtil.writeAsyncLog(
          billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);

      if (isAsync) { // 异步直接成功
        result.setErrcode("0000");
        return result;
      } else {
        throw e;
      }
    }
  }

  /** 关联单据删除 */
  @Override
  public DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam request)
      throws InvoiceCloudException {

    // 标准产品参数转换
    // 组装参数
    DeleteInvoiceStdReqParam stdReqParam = new DeleteInvoiceStdReqParam();
    // The bill id is placed in the billNumber field, and it is the only field sent.
    stdReqParam.setBillNumber(request.getBillId());
    // 异步日志使用参数
    Date reqTime = new Date();
    InvoiceCloudOperEnum invoiceCloudOperEnum = InvoiceCloudOperEnum.delete;
    String stdReqParamStr = JSON.toJSONString(stdReqParam);
    BillOperationInfo billOperationInfo = request.getBillOperationInfo();
    DeleteInvoiceRespParam result = new DeleteInvoiceRespParam();
    // Same rule as in updateInvoiceStatus: without BillOperationInfo the call is synchronous and
    // failures propagate.
    boolean isAsync = billOperationInfo != null && billOperationInfo.isAsync();
    boolean isTokenFail = false;

    try {
      // 调用发票云
      String respStr;
      DeleteInvoiceStdRespParam stdResp;
      // Same two-way split as in updateInvoiceStatus, using the delete URL and DelAction.
      String invoiceSwitch = ErStdConfig.get("invoice.switch");
      if (StringUtils.equals("old", invoiceSwitch)) {
        // 获取token
        String token = APIHelper.getCacheToken(request.getOrgId(), false);
        if (StringUtils.isEmpty(token)) {
          isTokenFail = true;
          throw new KDBizException(
              ResManager.loadKDString(
                  "星瀚费用与发票云交互失败，请联系管理员。",
                  "CommonInvoiceServiceImpl_7",
                  "fi-er-business",
                  new Object[0]));
        }

        String url = AllInvoiceUrl.delAction(token);
        respStr =
            HttpServiceHelper.doPost_noVerify(
                ResManager.loadKDString(
                    "删除单据绑定的发票",
                    "CommonInvoiceServiceImpl_3",
                    "fi-er-business",
                    new Object[0]),
                url,
                null,
                stdReqParamStr);
        stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
        String errCode = stdResp.getErrcode();
        int responseCode = stdResp.getResponseCode();
        // Retries once with a new token when the reply is errcode "1300" with response code 403; a
        // repeated rejection is parsed and returned as the result.
        if (StringUtils.equals(errCode, "1300") && responseCode == 403) {
          logger.info("【发票云】token 失效或过期，尝试重新获取token");
          token = APIHelper.getCacheToken(request.getOrgId(), true);
          if (StringUtils.isEmpty(token)) {
            isTokenFail = true;
            throw new KDBizException(
                ResManager.loadKDString(
                    "星瀚费用与发票云交互失败，请联系管理员。",
                    "CommonInvoiceServiceImpl_7",
                    "fi-er-business",
                    new Object[0]));
          }
          url = AllInvoiceUrl.delAction(token);
          respStr =
              HttpServiceHelper.doPost_noVerify(
                  ResManager.loadKDString(
                      "删除单据绑定的发票",
                      "CommonInvoiceServiceImpl_3",
                      "fi-er-business",
                      new Object[0]),
                  url,
                  null,
                  stdReqParamStr);
          stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
        }
      } else {
        // Token handling is inside DelAction here, so isTokenFail cannot be set on this path.
        DelAction delAction = new DelAction(request.getOrgId(), stdReqParamStr);
        respStr = delAction.execute();
        stdResp = JSON.parseObject(respStr, DeleteInvoiceStdRespParam.class);
      }

      // 结果解析
      String errCode = stdResp.getErrcode();
      result.setErrcode(errCode);
      // The log is written before the async override below, but it uses this success value, so it
      // still records the real outcome.
      boolean success = result.isSuccess();

      // 写发票云交互日志
      AsyncLogUtil.writeAsyncLog(
          billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, respStr, success);
      if (isAsync && !success) { // 异步直接成功
        result.setErrcode("0000");
      }

      return result;
    } catch (Exception e) {

      // Token failures log the token-failure text with an empty detail; every other exception logs
      // its full string form.
      String errMsg = null;
      if (isTokenFail) {
        errMsg =
            String.format(
                ResManager.loadKDString(
                    "获取token失败：%1$s",
                    "CommonInvoiceServiceImpl_12",
                    "fi-er-business",
                    new Object[0]),
                "");
      } else {
        errMsg = ThrowableHelper.toString(e);
      }
      AsyncLogUtil.writeAsyncLog(
          billOperationInfo, reqTime, invoiceCloudOperEnum, stdReqParamStr, errMsg, false);
      // Async callers get "0000" even after an exception, and only the log records the failure.
      if (isAsync) {
        result.setErrcode("0000");
        return result;
      } else {
        throw e;
      }
    }
  }

  /** 根据序列号去发票云查验发票 */
  @Override
  public ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam request)
      throws InvoiceCloudException {

    // 组装参数
    ValidateInvocieRespParam result = new ValidateInvocieRespParam();
    // 如果开发版，直接返回通过
    if (ErStdConfig.isDev()) {
      // Dev environments skip the remote call and report a pass with the fixed serial number
      // "abc"; no configuration is read.
      result.setPass(true);
      InvoiceVO invoiceVO = new InvoiceVO();
      invoiceVO.setSerialNo("abc");
      result.setInvoiceVO(invoiceVO);
      return result;
    }

    ValidateInvoiceReqParam validateInvoiceReqParam = new ValidateInvoiceReqParam();
    // 获取发票云配置的信息
    InvoiceCloudCfgBO config;

    // A company id takes precedence over the tax registration number, and the lookup must find a
    // configuration, because its fields are read directly below.
    if (request.getInvoiceCompanyId() != null) {
      config = KingdeeInvoiceCloudConfig.getConfig(request.getInvoiceCompanyId());
    } else {
      config = KingdeeInvoiceCloudConfig.getConfig(request.getTaxRegNum());
    }
    // The client id, buyer name and buyer tax number all come from the configuration, so the check
    // is made as the configured company rather than from request fields.
    validateInvoiceReqParam.setClientId(config.getClientId());
    validateInvoiceReqParam.setCheckBuyerName(config.getFirmname());
    validateInvoiceReqParam.setCheckBuyerTaxNo(config.getTaxRegnum());

    // Only the bill id and the serial number come from the request.
    validateInvoiceReqParam.setExpenseId(request.getBillId());
    validateInvoiceReqParam.setSerialNo(request.getSerialNo());
    validateInvoiceReqParam.setTicketParam(config.genTicketParam());

    // 发票查验
    ValidateInvoiceRespParam validateResult;

    String invoiceSwitch = ErStdConfig.get("invoice.switch");
    if (StringUtils.equals("old", invoiceSwitch)) {
      // 获取token
      String token = APIHelper.getCacheToken(config.getInvoiceOrgId(), false);

      String url = AllInvoiceUrl.validate(token);

      String respStr =
          HttpServiceHelper.doPost_noVerify(
              ResManager.loadKDString(
                  "查验发票",
                  "CommonInvoiceServiceImpl_4",
                  "fi-er-business",
                  new Object[0]),
              url,
              null,
              JSON.toJSONString(validateInvoiceReqParam));

      validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);

      String errCode = validateResult.getErrcode();
      int responseCode = validateResult.getResponseCode();
      // 校验结果
      if (StringUtils.equals(errCode, "1300") && responseCode == 403) {
        logger.info("【发票云】token失效或过期，尝试重新获取token。");
        token = APIHelper.getCacheToken(config.getInvoiceOrgId(), true);
        url = AllInvoiceUrl.validate(token);

        // 查验发票
        respStr =
            HttpServiceHelper.doPost_noVerify(
                ResManager.loadKDString(
                    "查验发票",
                    "CommonInvoiceServiceImpl_4",
                    "fi-er-business",
                    new Object[0]),
                url,
                null,
                JSON.toJSONString(validateInvoiceReqParam));

        // 校验结果
        validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
      }
    } else {
      // The action receives the configuration's org id, not anything from the request.
      ValidateAction validateAction =
          new ValidateAction(config.getInvoiceOrgId(), JSON.toJSONString(validateInvoiceReqParam));
      String respStr = validateAction.execute();
      validateResult = JSON.parseObject(respStr, ValidateInvoiceRespParam.class);
    }

    String errCode = validateResult.getErrcode();
    // The result passes only on errcode "0000"; the remote description is returned as the message
    // either way.
    result.setPass(StringUtils.equals(errCode, "0000"));
    result.setMsg(validateResult.getDescription());
    // On a pass only the serial number is copied into a fresh InvoiceVO, and getData is read only
    // in that case.
    if (result.isPass()) {
      InvoiceVO invoiceVO = new InvoiceVO();
      invoiceVO.setSerialNo(validateResult.getData().getSerialNo());
      result.setInvoiceVO(invoiceVO);
    }
    return result;
  }

  /**
   * 通知发票云保存凭证。
   *
   * @param request 保存凭证的请求参数。
   * @return 返回保存凭证的响应结果。
   */
  @Override
  public SaveVoucherResp saveVoucher(SaveVoucherRequestParam request) {

    // The request's own list is rewritten in place to "entityName_id"; for example, entity "bill"
    // and id "42" give "bill_42". The copy taken first keeps the bare ids for the delete call.
    List<String> expenseIdArray = request.getExpenseIdArray();
    List<String> unprefixedIds = expenseIdArray == null ? null : new ArrayList<>(expenseIdArray);
    if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
      for (int i = 0; i < expenseIdArray.size(); i++) {
        expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
      }
    }

    // Serialized after the prefixing loop, so the payload carries the prefixed ids.
    String requestStr = JSON.toJSONString(request);
    logger.info("通知发票云保存凭证, 请求参数： {}", requestStr);

    Long invoiceOrgId = request.getInvoiceOrgId();
    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
    // When no configuration exists for the org, null is returned rather than an empty response,
    // and nothing is sent.
    if (config == null) {
      // 该费用承担公司未启用发票云，直接返回，不执行凭证保存
      logger.debug("{}该费用承担公司未启用发票云", invoiceOrgId);
      return null;
    }

    // A delete runs before every save and its return value is ignored; request.getVoucherInfo()
    // must be non-null here.
    logger.info("【发票云】aws: 保存凭证前先删除凭证。");
    DeleteVoucherRequestParam delRequest = new DeleteVoucherRequestParam();
    delRequest.setVouchId(request.getVoucherInfo().getVouchId());
    // deleteVoucher prefixes its list itself, so it receives a fresh copy of the bare ids; the
    // prefixed list would become "bill_bill_42", and passing unprefixedIds itself would let the
    // delete rewrite it.
    delRequest.setExpenseIdArray(unprefixedIds == null ? null : new ArrayList<>(unprefixedIds));
    delRequest.setInvoiceOrgId(request.getInvoiceOrgId());
    delRequest.setEntityName(request.getEntityName());
    deleteVoucher(delRequest);

    String invoiceSwitch = ErStdConfig.get("invoice.switch");
    if (StringUtils.equals("old", invoiceSwitch)) {
      String token = APIHelper.getCacheToken(invoiceOrgId, false);

      String url = AllInvoiceUrl.getSaveVoucherUrl(token);

      String response =
          HttpServiceHelper.doPost_noVerify(
              ResManager.loadKDString(
                  "凭证保存时通知发票云",
                  "CommonInvoiceServiceImpl_5",
                  "fi-er-business",
                  new Object[0]),
              url,
              null,
              requestStr);
      JSONObject responseJsonObject = JSON.parseObject(response);
      Integer responseCode = responseJsonObject.getInteger("responseCode");
      String errCode = responseJsonObject.getString("errcode");

      // One retry on errcode "1300" with response code 403; the reply is only logged and never
      // checked, so an empty SaveVoucherResp is returned in every case that gets this far.
      if (errCode.equals("1300") && responseCode == 403) {
        logger.info("【发票云】重新获取token保存凭证。");

        token = APIHelper.getCacheToken(invoiceOrgId, true);
        url = AllInvoiceUrl.getSaveVoucherUrl(token);

        response =
            HttpServiceHelper.doPost_noVerify(
                ResManager.loadKDString(
                    "凭证保存时通知发票云",
                    "CommonInvoiceServiceImpl_5",
                    "fi-er-business",
                    new Object[0]),
                url,
                null,
                requestStr);
      }
      logger.info("【发票云】保存凭证response：" + response);
    } else {
      SaveVouchAction saveVouchAction = new SaveVouchAction(invoiceOrgId, requestStr);
      // The action's return value is discarded.
      saveVouchAction.execute();
    }

    return new SaveVoucherResp();
  }

  /**
   * 通知发票云删除凭证。
   *
   * @param request 删除凭证的请求参数。
   * @return 返回删除凭证的响应结果。
   */
  @Override
  public DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam request) {

    // Rewrites the caller's list in place to "entityName_id", so calling this twice on the same
    // list would prefix the ids twice; this is why saveVoucher passes a copy.
    List<String> expenseIdArray = request.getExpenseIdArray();
    if (expenseIdArray != null && !expenseIdArray.isEmpty()) {
      for (int i = 0; i < expenseIdArray.size(); i++) {
        expenseIdArray.set(i, request.getEntityName() + "_" + expenseIdArray.get(i));
      }
    }

    String requestStr = JSON.toJSONString(request);
    logger.info("【发票云】通知发票云删除凭证, 请求参数： {}", requestStr);

    Long invoiceOrgId = request.getInvoiceOrgId();
    // Checked again here because deleteVoucher can also be called directly; a missing
    // configuration returns null and sends nothing.
    InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
    if (config == null) {
      // 该费用承担公司未启用发票云，直接返回，不执行凭证删除
      logger.debug("{}-该费用承担公司未启用发票云", invoiceOrgId);
      return null;
    }

    String invoiceSwitch = ErStdConfig.get("invoice.switch");
    if (StringUtils.equals("old", invoiceSwitch)) {
      String token = APIHelper.getCacheToken(invoiceOrgId, false);

      String url = AllInvoiceUrl.getDeleteVoucherUrl(token);

      String response =
          HttpServiceHelper.doPost_noVerify(
              ResManager.loadKDString(
                  "凭证删除时通知发票云",
                  "CommonInvoiceServiceImpl_6",
                  "fi-er-business",
                  new Object[0]),
              url,
              null,
              requestStr);

      JSONObject responseJsonObject = JSON.parseObject(response);
      Integer responseCode = responseJsonObject.getInteger("responseCode");
      String errCode = responseJsonObject.getString("errcode");

      // The same single retry with a forced new token as in saveVoucher.
      if (errCode.equals("1300") && responseCode == 403) {
        logger.info("【发票云】重新获取token通知发票云删除凭证。");

        token = APIHelper.getCacheToken(invoiceOrgId, true);
        url = AllInvoiceUrl.getDeleteVoucherUrl(token);

        response =
            HttpServiceHelper.doPost_noVerify(
                ResManager.loadKDString(
                    "凭证删除时通知发票云",
                    "CommonInvoiceServiceImpl_6",
                    "fi-er-business",
                    new Object[0]),
                url,
                null,
                requestStr);
      }
      // The reply is only logged; neither branch inspects it for success.
      logger.info("【发票云】删除凭证response：" + response);
    } else {
      DelVouchAction delVouchAction = new DelVouchAction(invoiceOrgId, requestStr);
      delVouchAction.execute();
    }

    // An empty response is returned whenever a configuration was found, whatever the remote
    // outcome.
    return new DeleteVoucherResp();
  }
}
