/*
 * Shows the invoice cloud unbind page inside the "iframeap" frame. preOpenForm stops the form from
 * opening when the login organisation has no invoice cloud configuration. beforeBindData asks the
 * PC invoice service for the unbind URL and sets it as the frame source. When the service is
 * missing or the call throws, the error is logged and shown, and the frame source is left unset.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.InvoiceUnbindUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForPC;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;

/**
 * 发票云PC-发票解绑
 */

public class InvoiceUnbindPCPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(InvoiceUnbindPCPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // A null configuration for the current login organisation cancels opening and shows a
        // message instead.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(RequestContext.get().getOrgId());
        if (config == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前登录组织未启用发票云配置，请启用或者切换至已启用发票云配置的组织。", "InvoiceUnbindPCPlugin_0", "fi-er-formplugin"));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFrame iframe = (IFrame) this.getView().getControl("iframeap");
        IframeParam iframeParam;
        try {
            InvoiceServiceForPC singletonService = InvoiceServiceFactory.getSingletonService(InvoiceServiceForPC.class);
            // A missing service is turned into an exception so it takes the same log-and-notify
            // path as a failing call.
            if (singletonService == null) {
                log.info("【发票云】未找到构造InvoiceServiceForPC的服务。");
                throw new Exception("【发票云】未找到构造InvoiceServiceForPC的服务。");
            }
            iframeParam = singletonService.getInvocieUnbindUrl(new InvoiceUnbindUrlReqParam(), this.getView());
        } catch (Exception e1) {
            log.error(e1);
            this.getView().showErrorNotification(e1.getMessage());
            return;
        }
        // This is reached only when the service returned without throwing, so iframeParam has been
        // assigned.
        String invoiceUnbindSrc = iframeParam.getUrl();
        log.info("finally gain Src : " + invoiceUnbindSrc);
        iframe.setSrc(invoiceUnbindSrc);
    }
}
