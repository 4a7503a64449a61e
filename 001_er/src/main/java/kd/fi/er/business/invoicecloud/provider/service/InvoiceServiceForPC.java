package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.provider.param.req.EditInvoiceIframeReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ShowInvoiceUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 业务单据-推送发票云模块处理时pc端
 *
 */
public interface InvoiceServiceForPC {

    /**
     * 获取导入发票iframe参数
     * 用于获取发票导入iframe地址与发票导入提交接口
     * 	用在日常费用报销单、差旅费用报销单、资金付款单、
     *  差旅费用申请单、费用申请单、证券报销单提交时的发票操作入口
     * @param createImportInvoiceIframeUrlReqParam
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getImportInvoiceIframeParam(ImportInvoiceIframeUrlReqParam createImportInvoiceIframeUrlReqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 获取查看发票iframe参数
     * 用于获取发票信息查看iframe地址
     *     主要用在报销单列表点击发票徽章查看发票信息，和已导入的发票信息查看 两个地方
     *     注意这里两个获取发票信息地址的时候 接口传参是不一样的
     * @param showInvoiceUrlReqParam
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getShowInvoiceIframeParam(ShowInvoiceUrlReqParam showInvoiceUrlReqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 获取单据下已导入的发票附件iframe参数
     * 用于获取查看已导入发票材料的iframe地址
     *     主要用在选择实体引用界面展示已导入的发票材料时使用
     * @param createImportInvoiceIframeUrlReqParam
     * @return IframeParam
     */
    default IframeParam getDeleteAttachIframeParam(ImportInvoiceIframeUrlReqParam createImportInvoiceIframeUrlReqParam, IFormView view) {
        // Default throws, so any provider used for this entry point must override it; calling it
        // on a provider that does not is a runtime failure, not a null result.
        throw new UnsupportedOperationException();
    }

    /**
     * 获取发票解绑iframe参数
     * @param invocieUnbindUrlReqParam
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getInvocieUnbindUrl(InvoiceUnbindUrlReqParam invocieUnbindUrlReqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 获取编辑发票信息iframe参数
     * 	用于获取编辑发票信息iframe地址与编辑提交接口， 只用在报销单据的列表中，选择多张发票点编辑，
     * 	编辑后点发票卡片编辑页面保存时，或者移动端编辑发票时传入报销单id
     * @param editInvoiceIframeReqParam
     * @return IframeParam
     * @throws InvoiceCloudException
     */
    IframeParam getEditInvoiceIframeParam(EditInvoiceIframeReqParam editInvoiceIframeReqParam, IFormView view) throws InvoiceCloudException;

    /**
     * 获取导入发票界面关闭前的提示信息
     * 在创建import iframe前调用；如果返回""不提示
     * @return String
     */
    default String getShowMessageBeforeCloseImportInvoicePage() {
        // An empty string means no prompt is shown before the import page closes; this is read
        // before the import iframe is created.
        return "";
    }
}
