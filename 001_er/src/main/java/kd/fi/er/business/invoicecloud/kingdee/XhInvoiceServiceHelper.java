/*
 * Calls an invoice cloud service through DispatchServiceHelper.invokeBizService (app "imc", group
 * "rim", service "FpzsService") and maps its replies into this module's response types. Each
 * public method turns its typed request into a map or JSON object, logs it, invokes one named
 * operation, logs the request with the reply, writes a WEB_REQUEST record through InvoiceLogUtils
 * using buildInvoiceLog, and then reads the reply. Most methods treat an errcode of exactly "0000"
 * as success. The only shared state is the static logger, so the methods are independent and can
 * be called in any order.
 */
package kd.fi.er.business.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.model.XHUpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.RecognitionCheckReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.SaveVoucherRequestParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.SaveVoucherResp;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.XhUpdateInvoiceStatusRespParam;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.QueryInvoiceDetailParam;
import kd.fi.er.common.model.invoice.xh.ValidateInvoiceRespParamXh;

import org.apache.commons.lang3.StringUtils;

/**
 * Has no instance state; every member is static, and each call does one round trip to the service.
 */
public class XhInvoiceServiceHelper {

    /**
     * Used by every method to log each request before the dispatch and the request with its reply
     * after it.
     */
    private static final Log log = LogFactory.getLog(XhInvoiceServiceHelper.class);

    /**
     * 更新发票云状态
     */
     public static UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusParam param) {

        // Starts with only the success flag and description unset; the branch below fills them
        // from the reply.
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();

        // JSON.toJSON on a bean returns a JSONObject, which implements Map, so this cast holds;
        // the service receives this map, not the bean.
        Map<String, Object> mapParam = (Map<String, Object>) JSON.toJSON(param);
        log.info("更新发票云状态，请求参数：{}", JSON.toJSONString(param));
        Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "save", new Object[]{mapParam});
        log.info("更新发票云状态，请求参数：{}, 返回结果：{}", JSON.toJSONString(param), JSON.toJSONString(rawResult));

        // Records the call in the invoice log under the param's bill number, so calls can be
        // traced per bill.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(), "更新发票云状态",
                buildInvoiceLog("imc.rim.FpzsService.save", JSON.toJSONString(param), JSON.toJSONString(rawResult)));

        // Success needs errcode to equal exactly "0000". StringUtils.equals returns false for a
        // null errcode, so a reply without one counts as failure, and the service's description is
        // then passed back for the caller to show.
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * 更新发票云状态
     */
    public static UpdateInvoiceStatusRespParam updateInvoiceStatus(XHUpdateInvoiceStatusParam param) {

        // Same flow as the overload above, but takes XHUpdateInvoiceStatusParam; what the service
        // receives is whatever fields that class serializes to.
        XhUpdateInvoiceStatusRespParam result = new XhUpdateInvoiceStatusRespParam();

        Map<String, Object> mapParam = (Map<String, Object>) JSON.toJSON(param);
        log.info("更新发票云状态，请求参数：{}", JSON.toJSONString(param));
        Map<String, Object> rawResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "save", new Object[]{mapParam});
        log.info("更新发票云状态，请求参数：{}, 返回结果：{}", JSON.toJSONString(param), JSON.toJSONString(rawResult));

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillNo(), "更新发票云状态",
                buildInvoiceLog("imc.rim.FpzsService.save", JSON.toJSONString(param), JSON.toJSONString(rawResult)));
        if (StringUtils.equals((String) rawResult.get("errcode"), "0000")) {
            result.setSuccess(true);
        } else {
            result.setSuccess(false);
            result.setDescription((String) rawResult.get("description"));
        }
        return result;
    }

    /**
     * 删除整单发票云
     */
    public static DeleteInvoiceRespParam deleteInvoice(String entityName, Long billId, Map<String, Object> option) {

        // Sized for the two entries below. String.valueOf turns billId 123L into "123", and a null
        // Long into "null".
        Map<String, Object> param = new HashMap<String, Object>(2);
        param.put("billId", String.valueOf(billId));
        param.put("entityId", entityName);

        log.info("删除整单发票云，请求参数：{}", JSON.toJSONString(param));
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "delete", new Object[]{param});
        log.info("删除整单发票云，请求参数：{}，返回结果：{}", JSON.toJSONString(param), result.toJSONString());

        // The log key joins entity name and bill id with no separator; for example "abc" and 5
        // give "abc5".
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, entityName + billId,
                "删除整单发票云", buildInvoiceLog("imc.rim.FpzsService.delete", JSON.toJSONString(param), result.toJSONString()));

        DeleteInvoiceRespParam resultResp = new DeleteInvoiceRespParam();
        // Only errcode is copied out, so the caller must check whether it is "0000"; the
        // description is not kept.
        resultResp.setErrcode(result.getString("errcode"));
        return resultResp;
    }

    /**
     * 校验发票合法性
     */
    public static ValidateInvocieRespParam validateInvoice(ValidateInvocieReqParam request, Map<String, Object> option) {

        // The service request uses getRealBillId, while the log key below uses getBillId; these
        // are separate getters on the request.
        Map<String, Object> param = new HashMap<String, Object>(3);
        param.put("entityId", request.getEntityName());
        param.put("billId", String.valueOf(request.getRealBillId()));
        param.put("serialNo", request.getSerialNo());

        log.info("查验发票，请求参数：{}", JSON.toJSONString(param));
        JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "checkNew", new Object[]{param});
        log.info("查验发票，请求参数：{}，返回结果：{}", JSON.toJSONString(param), resultJson.toJSONString());

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                request.getEntityName() + request.getBillId(), "查验发票",
                buildInvoiceLog("imc.rim.FpzsService.check", JSON.toJSONString(param), resultJson.toJSONString()));

        // Maps the raw reply onto the Xh response model so errcode, description and data can be
        // read as typed fields.
        ValidateInvoiceRespParamXh validateResult = resultJson.toJavaObject(ValidateInvoiceRespParamXh.class);
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        // The message is copied whether or not the check passes, so on failure it carries the
        // service's reason.
        result.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            InvoiceVO invoiceVO = new InvoiceVO();
            // On a pass, only the serial number of the first data entry is kept; the code expects
            // data to hold at least one entry whenever errcode is "0000".
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            result.setInvoiceVO(invoiceVO);
        }

        return result;
    }

    /**
     * 查询发票详细信息
     */
    public static List<InvoiceVO> queryInvoiceDetail(QueryInvoiceDetailParam param, Map<String, Object> option) {

        // With no serial numbers there is nothing to query, so this returns an immutable empty
        // list without calling the service or writing a log record.
        if (param.getSerialNos() == null || param.getSerialNos().isEmpty()) {
            return Collections.emptyList();
        }

        log.info("查询发票，请求参数：{}", JSON.toJSONString(param));
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});

        // The reply is serialized once and the string is reused for the log, the invoice log
        // record and the typed parse below.
        String respJson = JSON.toJSONString(result);
        log.info("查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillType() + param.getBillId(), "查询发票",
                buildInvoiceLog("imc.rim.FpzsService.queryVerify", JSON.toJSONString(param), respJson));

        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errcode = invoiceDetailReturnVO.getErrcode();
        // On any errcode other than "0000" the reason is only logged and an empty list is
        // returned, so callers get the same result for a failed call as for one that found no
        // invoices.
        if (StringUtils.equals(errcode, "0000")) {
            log.info("调用发票云查询详细信息成功");
            return invoiceDetailReturnVO.getData();
        } else {
            log.error("查询发票详情返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
            return Collections.emptyList();
        }
    }

    /**
     * 一次获取发票、发票文件和附件等信息
     */
    public static InvoiceDetailRetrunVO queryInvoiceAndFile(QueryInvoiceDetailParam param, Map<String, Object> option) {

        // Unlike queryInvoiceDetail, there is no guard for empty serial numbers, so the service is
        // always called.
        log.info("查询发票、附件、封面，请求参数：{}", JSON.toJSONString(param));
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "queryInvoiceAndFile", new Object[]{JSON.toJSON(param)});

        String respJson = JSON.toJSONString(result);
        log.info("查询发票、附件、封面：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, param.getBillType() + param.getBillId(),
                "查询发票、附件、封面", buildInvoiceLog("imc.rim.FpzsService.queryInvoiceAndFile",
                        JSON.toJSONString(param), JSON.toJSONString(result)));

        // The reply is parsed into InvoiceDetailRetrunVO so the caller gets the invoices, files
        // and attachments in one object.
        InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
        String errorCode = invoiceDetailReturnVO.getErrcode();
        // The errcode check only chooses the log level; the parsed reply is returned either way,
        // so the caller must check errcode itself.
        if (StringUtils.equals(errorCode, "0000")) {
            log.info("调用发票云查询详细信息成功");
        } else {
            log.error("查询发票、附件、封面返回数据异常,异常原因：{}", invoiceDetailReturnVO.getDescription());
        }

        return invoiceDetailReturnVO;
    }

    /**
     * 通知发票云保存凭证
     */
    public static SaveVoucherResp saveVoucherToInvoiceCloud(SaveVoucherRequestParam request, Map<String, Object> option) {
        // Serialized once so the same string is logged, parsed into a JSONObject for the service
        // and stored in the log record.
        String requestStr = JSON.toJSONString(request);
        log.info("通知发票云保存凭证, 请求参数： {}", requestStr);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "saveVoucher", new Object[]{JSON.parseObject(requestStr)});

        log.info("通知发票云保存凭证, 请求参数： {}, 返回值：{}", requestStr, result.toJSONString());

        // Logged without a bill key, because this method does not read any bill identifier from
        // the request.
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "通知发票云保存凭证",
                buildInvoiceLog("imc.rim.FpzsService.saveVoucher", requestStr, result.toJSONString()));

        // The reply is only logged; a new empty SaveVoucherResp is returned whatever the service
        // answered.
        return new SaveVoucherResp();
    }

    /**
     * 通知发票云删除凭证
     */
    public static DeleteVoucherResp deleteVoucherInInvoiceCloud(DeleteVoucherRequestParam request, Map<String, Object> option) {
        String requestStr = JSON.toJSONString(request);
        log.info("通知发票云删除凭证, 请求参数： {}", requestStr);

        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "deleteVoucher", new Object[]{JSON.parseObject(requestStr)});

        log.info("通知发票云删除凭证, 请求参数： {}, 返回值：{}", requestStr, result.toJSONString());

        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "通知发票云删除凭证",
                buildInvoiceLog("imc.rim.FpzsService.deleteVoucher", requestStr, result.toJSONString()));

        // As with saving, the reply is only logged, and a new empty DeleteVoucherResp is returned
        // whatever the outcome.
        return new DeleteVoucherResp();
    }

    /**
     * 单张识别验真
     */
    public static ValidateInvocieRespParam recognitionCheckInvoice(RecognitionCheckReqParam request) {
        // Sized for the three fields below, which pass the file location, its type and the org id
        // to the recognize-and-verify operation.
        Map<String, Object> param = new HashMap<>(3);
        param.put("fileDownUrl", request.getFileDownUrl());
        param.put("fileType", request.getFileType());
        param.put("orgId", request.getOrgId());

        log.info("查验发票，请求参数：{}", JSON.toJSONString(param));
        JSONObject resultJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService",
                "recognitionCheck", new Object[]{param});
        log.info("查验发票，请求参数：{}，返回结果：{}", JSON.toJSONString(param), resultJson.toJSONString());
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", "查验发票",
                buildInvoiceLog("imc.rim.FpzsService.recognitionCheck", JSON.toJSONString(param), resultJson.toJSONString()));

        // Reads the reply the same way as validateInvoice: a pass needs errcode "0000", and on a
        // pass only the first entry's serial number is kept.
        ValidateInvoiceRespParamXh validateResult = resultJson.toJavaObject(ValidateInvoiceRespParamXh.class);
        ValidateInvocieRespParam result = new ValidateInvocieRespParam();
        result.setPass(StringUtils.equals(validateResult.getErrcode(), "0000"));
        result.setMsg(validateResult.getDescription());
        if (result.isPass()) {
            InvoiceVO invoiceVO = new InvoiceVO();
            invoiceVO.setSerialNo(validateResult.getData().get(0).getSerialNo());
            result.setInvoiceVO(invoiceVO);
        }

        return result;
    }

    /**
     * Puts the operation path, request and response into a HashMap and returns its toString, in
     * the form {key=value, ...}. HashMap does not fix the key order, so the order of the three
     * keys in the text may vary.
     */
    private static String buildInvoiceLog(String url, String param, String response) {
        Map<String, String> logMap = new HashMap<>();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);
        return logMap.toString();
    }

}
