package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ImportInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowAllInvoiceIframParam;
import kd.fi.er.business.invoicecloud.provider.param.req.H5ShowInvoiceIframReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.WeChatMiniProgramShowInvoiceIframeReqParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 业务达人-移动端推送发票要素云模块处理时
 *
 */
public interface InvoiceServiceForMob {

    /**
     * 用于获取发票导入iframe地址与发票导入提交接口
     * 	用在智能填单导入发票、日常费用报销单、差旅费用报销单、资金付款单、
     *  差旅费用申请单、费用申请单、证券报销单提交时的发票操作入口
     * @param req 获取导入iframe地址参数
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceIframParam(H5ImportInvoiceIframReqParam req, IFormView view) throws InvoiceCloudException;

    /**
     * 获取从发票包导入明细的Iframe地址参数
     * @param req
     * @return
     * @throws InvoiceCloudException
     */
    default IframeParam getImportInvoiceFromInvoicePackageIframeParam(ImportInvoiceFromInvoicePackageParam req, IFormView view) throws InvoiceCloudException {
        // Default returns null, meaning the provider offers no invoice-package import; callers
        // must check for null before using the result.
        return null;
    }

    /**
     * 用于获取查看已导入发票材料的iframe地址
     * 在单据编辑态选择在H5端查看发票材料时
     * @param req 获取发票材料iframe地址参数
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    default IframeParam getShowDeleteAttachIframeParam(H5ImportInvoiceIframReqParam req, IFormView view) throws InvoiceCloudException{
        // Unlike the package import default, this returns an empty IframeParam instead of null, so
        // callers get an object with unset fields rather than null.
        return new IframeParam();
    }

    /**
     * 分享小程序到企业微信获取查看已导入发票材料iframe中(页面)
     * 云报销的单据附件 使用下面的getH5ShowAllInvoiceIframParam
     * @param req
     * @return
     * @throws InvoiceCloudException
     */
    IframeParam getH5ShowInvoiceIframParam(H5ShowInvoiceIframReqParam req, IFormView view) throws InvoiceCloudException;

    /**
     * 查看已导入发票材料iframe中
     * * 在单据编辑态选择在H5端查看发票材料时
     * @param reqParam 获取iframe地址参数
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getH5ShowAllInvoiceIframParam(H5ShowAllInvoiceIframParam reqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 小程序进入获取发票导入iframe地址
     * @param req 获取导入iframe地址参数
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getWeChatMiniProgramShowInvoiceIframeParam(WeChatMiniProgramShowInvoiceIframeReqParam req, IFormView view) throws InvoiceCloudException;

}
