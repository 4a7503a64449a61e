/*
 * Contract an invoice-cloud provider implements so that bill events reach the invoice cloud:
 * status updates, deletion by bill id, validation, and saving or deleting voucher numbers.
 * Implementations must supply the single-argument batch query, updateInvoiceStatus,
 * deleteInvoicesByBillId and validateInvocieBySerialNo. The plugin-aware batch query and both
 * voucher methods have defaults. updateInvoiceStatus declares a plain Exception while the other
 * abstract methods declare InvoiceCloudException, so callers need wider catch handling for status
 * updates.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import java.util.List;

import kd.bos.extplugin.PluginProxy;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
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
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 推送发票云数据接口
 * 单据更新发票状态时、单据删除时、发票校验时调用
 *
 */
public interface CommonInvoiceService {

    /**
     * 批量获取发票明细
     * @param queryInvoiceDetailBO
     * @return
     * @throws InvoiceCloudException
     */
    @Deprecated
    List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryInvoiceDetailBO) throws InvoiceCloudException;

    /**
     * 批量获取发票明细
     * @param queryInvoiceDetailBO
     * @param afterSelectInvoicePluginProxy
     * @return
     * @throws InvoiceCloudException
     */
    default List<InvoiceVO> batchQueryInvoiceVosBySerialNos(QueryInvoiceDetailBO queryInvoiceDetailBO, PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy) throws InvoiceCloudException{
        // Delegates to the deprecated single-argument overload and drops
        // afterSelectInvoicePluginProxy. AfterSelectInvoice extensions therefore take effect only
        // in implementations that override this method.
        return batchQueryInvoiceVosBySerialNos(queryInvoiceDetailBO);
    }

    /**
     * 单据更新发票状态时调用
     * 更新发票状态
     * @param updateInvoiceStatusReqParam
     * @return
     * @throws Exception
     */
    UpdateInvoiceStatusRespParam updateInvoiceStatus(UpdateInvoiceStatusReqParam updateInvoiceStatusReqParam) throws Exception;

    /**
     * 单据删除时调用
     * 根据单据id删除发票云里面的发票
     * @param deleteInvoiceParam
     * @return
     * @throws InvoiceCloudException
     */
    DeleteInvoiceRespParam deleteInvoicesByBillId(DeleteInvoiceReqParam deleteInvoiceParam) throws InvoiceCloudException;

    /**
     * 发票校验时调用
     * @param validateInvocieReqParam
     * @return
     * @throws InvoiceCloudException
     */
    ValidateInvocieRespParam validateInvocieBySerialNo(ValidateInvocieReqParam validateInvocieReqParam) throws InvoiceCloudException;

    /**
     * 保存凭证号
     * @param saveVoucherRequestParam
     * @return
     */
    default SaveVoucherResp saveVoucher(SaveVoucherRequestParam saveVoucherRequestParam){
        // Returns null rather than an empty response object, so a provider that does not override
        // this yields null and callers must check before reading the result.
        return null;
    }

    /**
     * 删除凭证号
     * @param deleteVoucherRequestParam
     * @return
     */
    default DeleteVoucherResp deleteVoucher(DeleteVoucherRequestParam deleteVoucherRequestParam){
        // Returns null by default, just as saveVoucher does, so callers must handle a null result
        // from providers that do not override it.
        return null;
    }
}
