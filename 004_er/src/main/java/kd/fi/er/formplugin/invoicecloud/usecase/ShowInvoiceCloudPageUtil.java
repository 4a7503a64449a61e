/*
 * Opens the invoice cloud pages of the expense bills on PC and mobile. Several methods first
 * resolve a company's invoice cloud configuration through KingdeeInvoiceCloudConfig, stop with a
 * tip when it is null, and then hand over to the service returned by
 * InvoiceService.getInstanceService(). The mobile invoice package import and the callback
 * registration instead post messages to the HTML control under Constants.CTRL_HTML_KEY. The
 * registration tells that control which page and event name to use when sending the picked
 * invoices back. The quick reimbursement list is opened directly as a floating mobile form.
 */
package kd.fi.er.formplugin.invoicecloud.usecase;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.kingdee.Constants;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceFromInvoicePackageParam;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.IframeParam;
import kd.fi.er.business.invoicecloud.provider.service.InvoiceServiceForMob;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.common.FormConstants;
import kd.fi.er.common.model.invoice.InvoiceAttachmentVo;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.AttachData;

/**
 * 打开发票云相关页面的工具类：导入发票、查看发票、编辑发票、删除附件、一键报销等页面。
 * 具体的页面由当前启用的发票云服务(InvoiceService.getInstanceService())决定。
 */
public class ShowInvoiceCloudPageUtil {

    private static final Log log = LogFactory.getLog(ShowInvoiceCloudPageUtil.class);

    /**
     * PC端打开导入发票页面
     */
    public static void showImportInvoicePageInPC(AbstractFormPlugin plugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        // The PC import, delete-attachment and edit pages go straight to the active service with
        // no config check here; the callback and request are passed on as given.
        InvoiceService.getInstanceService().showImportInvoicePageInPC(plugin, model, callBack, importRequestParam);
    }

    /**
     * PC端打开删除发票附件页面
     */
    public static void showDeleteAttachPageInPC(AbstractFormPlugin plugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        InvoiceService.getInstanceService().showDeleteAttachPageInPC(plugin, model, callBack, importRequestParam);
    }

    /**
     * 移动端打开删除发票附件页面
     */
    public static void showDeleteAttachPageInMob(AbstractFormPlugin plugin, IDataModel model, CloseCallBack callBack,
            ImportInvoiceIframeUrlReqParam importRequestParam) {
        InvoiceService.getInstanceService().showDeleteAttachPageInMob(plugin, model, callBack, importRequestParam);
    }

    /**
     * PC端打开编辑发票页面
     */
    public static void showEditInvoicePC(AbstractFormPlugin plugin, IDataModel model, String serialNo, CloseCallBack callBack) {
        InvoiceService.getInstanceService().showEditInvoicePageInPC(plugin, model, serialNo, callBack, null);
    }

    /**
     * PC端查看发票列表
     * @param invoiceOrgId 发票云组织(费用承担公司)
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, IDataModel model, Collection<String> serialNos, Long invoiceOrgId) {
        // Delegates with a null mode, so no optMode entry is sent.
        viewInvoiceLst_pc(plugin, model, serialNos, invoiceOrgId, null);
    }

    /**
     * PC端查看发票列表
     * @param invoiceOrgId 发票云组织(费用承担公司)
     * @param optMode 发票云页面的操作模式，为空时按只查看打开
     */
    public static void viewInvoiceLst_pc(AbstractFormPlugin plugin, IDataModel model, Collection<String> serialNos, Long invoiceOrgId, String optMode) {
        // The config is resolved from the given org id; a null config ends the call after the tip.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(invoiceOrgId);
        if (!checkConfig(plugin, config)) {
            return;
        }
        // otherParam is built only when a mode is given, so a null mode sends null rather than an
        // empty map to the service.
        Map<String, Object> otherParam = null;
        if (optMode != null) {
            otherParam = new HashMap<>(1);
            otherParam.put("optMode", optMode);
        }
        log.info("【发票云】PC端查看发票列表，serialNos: " + serialNos);
        InvoiceService.getInstanceService().showInvoiceListInPC(plugin, model, serialNos, config, otherParam);
    }

    /**
     * 查看当前单据的发票列表，移动端页面打开移动端列表，否则打开PC端列表
     */
    public static void showAllInvoiceList(AbstractFormPlugin plugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        // The mobile branch runs its own config check inside showInvoiceListInMiniProgram, which
        // is why it returns before the PC check.
        if (isMobile(plugin.getView())) {
            showAllInvoiceListInMiniProgram(plugin, config, serialNos);
            return;
        }
        if (!checkConfig(plugin, config)) {
            return;
        }
        // The PC list uses the view's own model and no extra parameters, unlike viewInvoiceLst_pc,
        // which takes a given model and an optional mode.
        InvoiceService.getInstanceService().showInvoiceListInPC(plugin, plugin.getView().getModel(), serialNos, config, null);
    }

    /**
     * 移动端查看当前单据的发票列表
     */
    public static void showAllInvoiceListInMiniProgram(AbstractFormPlugin plugin, InvoiceCloudCfgBO config, Collection<String> serialNos) {
        // Uses the plugin's own model; callers that need another bill's model call
        // showInvoiceListInMiniProgram directly.
        showInvoiceListInMiniProgram(plugin, config, serialNos, plugin.getView().getModel());
    }

    /**
     * 移动端查看发票列表
     * @param model 发票所在的单据模型(明细页面上查看时为上级单据的模型)
     */
    public static void showInvoiceListInMiniProgram(AbstractFormPlugin plugin, InvoiceCloudCfgBO config, Collection<String> serialNos, IDataModel model) {
        if (!checkConfig(plugin, config)) {
            return;
        }
        log.info("【发票云】移动端查看发票列表，serialNos: " + serialNos);
        InvoiceService.getInstanceService().showInvoiceListInMob(plugin, model, serialNos, config, null);
    }

    /**
     * 移动端打开星瀚发票云的发票采集页面(不关联单据)，关闭时按actionId回调
     */
    public static void showCosmicInvoiceListOnMob(AbstractFormPlugin plugin, String formId, String actionId, ShowType showType, Long costCompanyId) {
        // The config is looked up for the cost company, and its invoice org id, tax number and
        // firm name fill the page's custom parameters.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (!checkConfig(plugin, config)) {
            return;
        }
        Map<String, Object> customParam = new HashMap<>(8);
        customParam.put("orgId", config.getInvoiceOrgId());
        customParam.put("resource", "4");
        // companyInfo is sent as a one-element list holding a single map with taxNo and name.
        List<Map<String, String>> companyInfos = new ArrayList<>(1);
        Map<String, String> companyInfo = new HashMap<>(2);
        companyInfo.put("taxNo", config.getTaxRegnum());
        companyInfo.put("name", config.getFirmname());
        companyInfos.add(companyInfo);
        customParam.put("companyInfo", companyInfos);

        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParams(customParam);
        // The close callback carries actionId, so the plugin can tell this page's return apart
        // from others by that id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        log.info("【发票云】移动端打开星瀚发票采集页面，customParam: " + JSON.toJSONString(customParam));
        plugin.getView().showForm(parameter);
    }

    /**
     * 移动端从发票夹导入发票(外部发票云)，选票结果以自定义事件 alreadyBackFromInvoiceCloud 回传
     * @param nameKeys 可选择的单据(key=名称)，为空时不限定单据
     */
    public static void importInvoiceFromInvoicePackageInMob(AbstractFormPlugin plugin, Long costCompanyId,
            List<ImportInvoiceFromInvoicePackageParam.NameAndKey> nameKeys) {
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (!checkConfig(plugin, config)) {
            return;
        }
        // A missing mobile service, a thrown exception or a null iframe parameter each end the
        // call without posting anything. Only the exception reaches the user, with its message
        // shown as an error notification.
        InvoiceServiceForMob invoiceServiceForMob = InvoiceServiceFactory.getSingletonService(InvoiceServiceForMob.class);
        if (invoiceServiceForMob == null) {
            log.info("【发票夹】移动端打开发票夹，未找到构造iframeParam的服务。");
            return;
        }
        ImportInvoiceFromInvoicePackageParam request = new ImportInvoiceFromInvoicePackageParam();
        // The request carries the cost company id and the selectable bills; a null or empty
        // nameKeys list is passed on unchanged.
        request.setOrgInvoiceId(costCompanyId);
        request.setNameKeys(nameKeys);
        IframeParam iframeParam;
        try {
            iframeParam = invoiceServiceForMob.getImportInvoiceFromInvoicePackageIframeParam(request, plugin.getView());
        } catch (Exception e) {
            log.error("【发票夹】" + e);
            plugin.getView().showErrorNotification(e.getMessage());
            return;
        }
        // A null parameter ends the call with only a log entry.
        if (iframeParam == null) {
            log.info("【发票夹】当前发票云服务不支持从发票夹导入发票。");
            return;
        }
        // The HTML control is told, by the ACTION_OPEN_FPZS action, to open the page at the
        // returned URL, with the content serialized to JSON as the message body.
        postMessage(plugin.getView(), new IFrameMessage(Constants.ACTION_OPEN_FPZS, iframeParam.getUrl(),
                JSON.toJSONString(iframeParam.getContent())));
    }

    /**
     * 注册发票云页面的回传监听：移动端发票云页面返回时，由HTML控件以自定义事件
     * (alreadyBackFromInvoiceCloud)把选择结果回传给当前页面。页面重新加载后需再次注册。
     */
    public static void registCheckback(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        // Pages without the HTML control skip registration, since postMessage targets that
        // control.
        if (view.getControl(Constants.CTRL_HTML_KEY) == null) {
            return;
        }
        // The message tells the control which page to return to and which custom event name to
        // raise there.
        Map<String, Object> content = new HashMap<>(2);
        content.put("pageId", view.getPageId());
        content.put("eventName", Constants.ACTION_BACK_FROM_FPZS);
        postMessage(view, new IFrameMessage("registCheckback", "", JSON.toJSONString(content)));
    }

    /**
     * 移动端一键报销：带着选中的发票和附件打开一键报销列表
     * @param attachments 附件，外部发票云返回 InvoiceAttachmentVo，星瀚发票云返回 AttachData
     * @param mscanType 发起一键报销的卡片
     */
    public static void openQuickReimList(List<InvoiceVO> invoiceVOs, List<?> attachments, String mscanType, AbstractFormPlugin plugin) {
        // Attachments are split by type into two lists, one per invoice cloud kind. Null entries
        // and other types are dropped, and a null attachments list gives two empty lists.
        List<InvoiceAttachmentVo> attachmentVOs = new ArrayList<>();
        List<AttachData> attachData = new ArrayList<>();
        if (attachments != null) {
            for (Object attachment : attachments) {
                if (attachment instanceof AttachData) {
                    attachData.add((AttachData) attachment);
                } else if (attachment instanceof InvoiceAttachmentVo) {
                    attachmentVOs.add((InvoiceAttachmentVo) attachment);
                }
            }
        }
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = new SelectedInvoiceInfoBO();
        selectedInvoiceInfoBO.setInvoiceVOs(invoiceVOs);
        selectedInvoiceInfoBO.setAttachmentVOs(attachmentVOs);
        selectedInvoiceInfoBO.setAttachData(attachData);

        MobileFormShowParameter parameter = new MobileFormShowParameter();
        parameter.setFormId(FormConstants.ER_QUICKREIMMOB);
        parameter.setCaption(ResManager.loadKDString("一键报销", "ShowInvoiceCloudPageUtil_1", "fi-er-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Floating);
        // The selected invoices and attachments travel as one JSON string under
        // SELECTED_INVOICE_INFO_BO, next to the card type under MSCAN_TYPE.
        parameter.setCustomParam(PackageConstant.SELECTED_INVOICE_INFO_BO, JSON.toJSONString(selectedInvoiceInfoBO));
        parameter.setCustomParam(PackageConstant.MSCAN_TYPE, mscanType);
        // The attachment count adds both lists, and a null invoice list is logged as zero.
        log.info("【一键报销】打开一键报销列表，发票数：" + (invoiceVOs == null ? 0 : invoiceVOs.size()) + "，附件数：" + (attachmentVOs.size() + attachData.size()));
        plugin.getView().showForm(parameter);
    }

    /**
     * A null config shows a tip that invoice cloud is not enabled for the organization and makes
     * the caller return. Any non-null config passes with no further checks.
     */
    private static boolean checkConfig(AbstractFormPlugin plugin, InvoiceCloudCfgBO config) {
        if (config == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "ShowInvoiceCloudPageUtil_0", "fi-er-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * A view counts as mobile either by its type or when the current request's client is "mobile";
     * the PC list is used only when both checks fail.
     */
    private static boolean isMobile(IFormView view) {
        return view instanceof IMobileView || "mobile".equals(RequestContext.get().getClient());
    }

    private static void postMessage(IFormView view, IFrameMessage msg) {
        // Every message to the HTML control goes through the client view proxy as a call of the
        // control's postMessage method, with the IFrameMessage as the only argument.
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.invokeControlMethod(Constants.CTRL_HTML_KEY, "postMessage", new Object[]{msg});
    }
}
