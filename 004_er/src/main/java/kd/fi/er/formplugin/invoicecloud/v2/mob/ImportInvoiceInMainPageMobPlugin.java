/*
 * Drives mobile one-click reimbursement from the main page. A tap on mscaninvoice or
 * mscanquickreim resolves the cost company and caches the tapped key. It then opens either the
 * cosmic collection page, when the global xh flag is on, or the invoice package. Results return
 * either through customEvent, as alreadyBackFromInvoiceCloud, or through closedCallBack, as
 * alreadyBackFromXHInvoiceCloud. Each return path turns the returned invoices and attachments into
 * a quick reimbursement list, passing the cached key along.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ErMainPageDailyService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.util.QuickReimUtil;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErOrgUtils;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 移动端一键报销
 */
public class ImportInvoiceInMainPageMobPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceInMainPageMobPlugin.class);
    /**
     * Page cache key: written in click before a page opens, read in both callbacks to tell
     * openQuickReimList which button started the flow.
     */
    private static final String MSCAN_TYPE = "mscantype";

    @Override
    public void afterCreateNewData(EventObject e) {
        Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        // The check callback is registered only when the cost company has an invoice cloud config.
        if(config != null) {
            ShowInvoiceCloudPageUtil.registCheckback(this);
        }
    }


    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners(new String[]{"mscaninvoice"});
        this.addClickListeners(new String[]{"mscaninvoice_cosmic"});
        this.addClickListeners(new String[]{"mscanquickreim"});
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            if (StringUtils.equals(ctl.getKey(), "mscaninvoice")
                ||StringUtils.equals(ctl.getKey(), "mscanquickreim")) {

                Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
                // Without a cost company nothing is cached or opened.
                if (costCompanyId != null) {

                    // The flag takes no company argument, so the choice of page does not depend on
                    // costCompanyId.
                    boolean enableXhInvoice = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

                    // The key must be cached before the page opens, because the callbacks read it
                    // afterwards.
                    this.getPageCache().put(MSCAN_TYPE, ctl.getKey());
                    if (enableXhInvoice) {
                        // 打开移动端发票采集页面
                        ShowInvoiceCloudPageUtil.showCosmicInvoiceListOnMob(this,
                                "rim_inv_collect_mobile",
                                "alreadyBackFromXHInvoiceCloud",
                                ShowType.Floating,
                                costCompanyId);
                    } else {
                        // 打开发票云
                        ShowInvoiceCloudPageUtil.importInvoiceFromInvoicePackageInMob(this, costCompanyId, null);
                    }
                }
            }
        }
    }

    /**
     * Handles only the invoice-cloud return event, matched case-insensitively; payloads without a
     * version key are ignored silently.
     */
    public void customEvent(CustomEventArgs e) {
        try {
            String eventName = e.getEventName();
            log.info("【一键报销】发票助手已关闭，触发: " + eventName);
            if (!"alreadyBackFromInvoiceCloud".equalsIgnoreCase(eventName)) {
                return;
            }
            String msg = e.getEventArgs();
            log.info("【一键报销】发票助手已关闭，返回: " + msg);
            JSONObject importInvoiceJson = JSON.parseObject(msg);
            if(!importInvoiceJson.containsKey("version")) {
                return;
            }

            // 获取返回数据
            String serialNoStr = importInvoiceJson.getString("serialNo");
            // 接收影像返回的数据
            JSONObject option = importInvoiceJson.getJSONObject("option");
            JSONArray certificateList = option.getJSONArray("certificateList");
            // The error shows only when both the serial string and the certificate list are empty;
            // either one alone continues.
            if (StringUtils.isEmpty(serialNoStr) && certificateList.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }

            // The cost company is resolved again here, and the flow stops without a message when
            // no config exists.
            Long costCompanyId = ErOrgUtils.getCostCompanyId(this, getView().getService(ErMainPageDailyService.class));
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
            if (config == null) {
                return;
            }
            // 查询发票
            List<InvoiceVO> invoiceVOS = QuickReimUtil.queryInvoice(serialNoStr,config,this.getView());
            // Certificates become InvoiceAttachmentVo here, while closedCallBack converts
            // attachments to AttachData.
            List<InvoiceAttachmentVo> attachmentVos = certificateList.toJavaList(InvoiceAttachmentVo.class);

            if ((!CollectionUtils.isEmpty(invoiceVOS)) || (!CollectionUtils.isEmpty(attachmentVos))) {
                // 有发票或影像时进行快速报销列表转换
                String mscanType = this.getPageCache().get(MSCAN_TYPE);
                ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
            }
        } catch (Exception ex) {
            // Any exception in the flow is shown with its string form inserted into the message,
            // then logged.
            getView().showErrorNotification(String.format(ResManager.loadKDString("【一键报销】customEvent异常：%s",
                    "ImportInvoiceInMainPageMobPlugin_3", "fi-er-formplugin", new Object[0]), ex));
            log.error(ex);
        }
    }

    /**
     * 空间一键报销回调补充
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        log.info("【一键报销】发票助手已关闭，触发: " + actionId);
        if (actionId!=null && StringUtils.equals(actionId, "alreadyBackFromXHInvoiceCloud")) {
            log.info("【一键报销】发票助手已关闭，返回: " + returnData);
            // A plain string return is serialized with quotes, e.g. cancel becomes "cancel" in
            // quotes, which does not start with a brace.
            String returnJsonStr = JSON.toJSONString(returnData);

            // No return, or a plain non-object return that contains "cancel", means the user left
            // the page, and it gets a tip instead of an error.
            if (returnData == null || (!isJsonStr(returnJsonStr) && StringUtils.contains(returnJsonStr, "cancel"))) {
                log.info("已退出一键报销。");
                getView().showTipNotification(ResManager.loadKDString("已退出一键报销。",
                        "ImportInvoiceInMainPageMobPlugin_5", "fi-er-formplugin", new Object[0]));
                return;
            }

            // invoiceData and attachData are read from the returned object and converted to
            // InvoiceVO and AttachData lists.
            JSONObject returnJsonOb = JSON.parseObject(returnJsonStr);
            JSONArray invoiceDataJson = returnJsonOb.getJSONArray("invoiceData");
            JSONArray attachDataJson = returnJsonOb.getJSONArray("attachData");
            List<InvoiceVO> invoiceVOS = invoiceDataJson.toJavaList(InvoiceVO.class);
            List<AttachData> attachmentVos = attachDataJson.toJavaList(AttachData.class);
            if (CollectionUtils.isEmpty(invoiceVOS) && CollectionUtils.isEmpty(attachmentVos)) {
                getView().showErrorNotification(ResManager.loadKDString("【一键报销】未接收到发票云传递的数据。",
                        "ImportInvoiceInMainPageMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }
            // 有发票或影像时进行快速报销列表转换
            String mscanType = getPageCache().get(MSCAN_TYPE);
            ShowInvoiceCloudPageUtil.openQuickReimList(invoiceVOS, attachmentVos, mscanType, this);
        }
    }

    /**
     * Checks only that the text starts with "{" and ends with "}", with no parsing: "{}" gives
     * true, "[1]" and an empty string give false.
     */
    private boolean isJsonStr(String returnData) {
        if (StringUtils.isEmpty(returnData)) {
            return false;
        }
        // 以花括号包围时视为JSON对象
        if (returnData.startsWith("{") && returnData.endsWith("}")) {
            return true;
        }
        return false;
    }
}
