/*
 * Imports invoices on mobile for a bill that takes one invoice per row. A click on the add-invoice
 * button first checks the cost company, its invoice cloud configuration and its registered firm
 * name. It then gives the bill an id if it has none and opens the import page through
 * InvoiceService with a close callback. When that page closes, the returned JSON is read as a
 * SimpleXhInvoiceVO, its invoices go to the inherited handleXhInvoice and its attachments are
 * saved. The same key BTN_ADD_INVOICE serves as the close callback key and as the mobile click
 * marker.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 导入发票抽象类（移动端）, 按一单一发模式处理导入的发票
 */
public abstract class AbstractImportInvoiceForReimMobOne4One extends AbstractImportInvoiceForReimOne4One {

    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimMobOne4One.class);

    /**
     * 移动端导入发票按钮, 同时作为移动端的点击标识
     */
    private static final String BTN_ADD_INVOICE = "btn_add_invoice";

    /**
     * 移动端导入发票页面的回调标识
     */
    private static final String IMPORT_INVOICE_IN_MOB = "IMPORT_INVOICE_IN_MOB";

    /**
     * Returns the button key, so the parent's callback key and the mobile click key are the same
     * string.
     */
    @Override
    protected String getCloseCallBackKey() {
        return BTN_ADD_INVOICE;
    }

    /**
     * Tells the parent class that this is the mobile form, not the PC one.
     */
    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getMobClicKey() {
        return BTN_ADD_INVOICE;
    }

    /**
     * The applier's company is read straight from the bill's company field, while the import page
     * is opened for the cost company from getCostCompanyDO.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would not receive events from the add-invoice button.
        this.addClickListeners(BTN_ADD_INVOICE);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 注册 发票操作界面的发票回写监听
        ShowInvoiceCloudPageUtil.registCheckback(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Keys are compared ignoring case. The click key is recorded after the page call whether
        // or not that call returned early on a failed check.
        if (source instanceof Control && BTN_ADD_INVOICE.equalsIgnoreCase(((Control) source).getKey())) {
            showSelectedInvoicePageInMob();
            setMobClicKey(BTN_ADD_INVOICE);
        }
    }

    /**
     * 打开移动端导入发票页面, 明细页面上导入时发票关联到上级单据
     */
    protected void showSelectedInvoicePageInMob() {
        // Each check below shows a tip and returns before anything is written to the bill, so a
        // missing or unconfigured cost company leaves the bill unchanged.
        DynamicObject costCompany = this.getCostCompanyDO();
        if (costCompany == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写费用承担公司", "AbstractImportInvoiceForReimOne4One_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        Long costCompanyId = (Long) costCompany.getPkValue();
        // The configuration is looked up per cost company id, and null means that company has not
        // enabled the invoice cloud.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(costCompanyId);
        if (config == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前组织未启用发票云，请先启用。", "AbstractImportInvoiceForReimOne4One_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(config.getFirmname())) {
            this.getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再使用发票导入功能。", "AbstractImportInvoiceForReimOne4One_2", "fi-er-formplugin", new Object[0]));
            return;
        }
        // The bill id and entity id are read from the view given by getExtView, which may not be
        // this plugin's own view.
        IFormView billView = this.getExtView();
        IDataModel billModel = billView.getModel();
        // The primary key is cast to Long, so the bill's key must be a long id.
        Long billId = (Long) billModel.getDataEntity().getPkValue();
        // 单据未保存时先生成单据id, 供发票和附件关联
        if (billId == null || Objects.equals(billId, 0L)) {
            billId = ORM.create().genLongId(billModel.getDataEntityType());
            billModel.setValue("id", billId);
        }
        // The request carries the bill id as text, the cost company id, that company's tax
        // registration number and the bill's entity id.
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        importRequestParam.setInvoiceCompanyId(costCompanyId);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setEntityName(billView.getEntityId());
        // The action id IMPORT_INVOICE_IN_MOB on this callback is what closedCallBack matches to
        // read the import result.
        InvoiceService.getInstanceService().showImportInvoicePageInMob(this, billModel,
                new CloseCallBack(this, IMPORT_INVOICE_IN_MOB), importRequestParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the import page's result is handled here; every other callback skips straight to
        // handleDeleteAttachment.
        if (Objects.equals(event.getActionId(), IMPORT_INVOICE_IN_MOB)) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                log.info("星瀚发票云导入发票，returnData: {}", returnData);
                // The JSON is serialised and parsed again to map it onto SimpleXhInvoiceVO.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(((JSONObject) returnData).toJSONString(), SimpleXhInvoiceVO.class);
                // A missing or empty invoice list skips handleXhInvoice and goes straight to
                // saving attachments; only a false result from handleXhInvoice stops before the
                // attachments are saved.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()
                        && !handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                    // 处理失败，不保存附件
                    invoiceDeletePageRule(isDeleting());
                    return;
                }
                saveAttachment(this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // 内网模拟导入数据
                mobTest(returnData);
            }
            // Also reached when returnData is not JSON and the simulator is off, such as when the
            // page closes without returning data.
            invoiceDeletePageRule(isDeleting());
        }
        // Runs for every closed callback, the import one included.
        handleDeleteAttachment(event);
    }
}
