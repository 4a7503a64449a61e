/*
 * Mobile reimbursement plugin that imports invoices and merges them all into one expense item row,
 * reusing the daily-reimbursement mobile plugin's flow with its own header button and merge step.
 * registerListener wires the button "selectinvoiceallinone"; a click on it starts importInvoice
 * and records the same key as the mobile click key. The button's visibility is recomputed after
 * data binding and on each cost company change: it shows only when the company has an invoice
 * cloud config and automapinvoice is set. closedCallBack handles the "IMPORT_INVOICE_IN_MOB"
 * return, processing the invoice data and then saving the attached files. Overridden service
 * factories replace the before-create, expense item creation and merge steps.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 报销单移动端导入发票（合并到一行机制）
 */
public class ImportInvoiceForReimMobInOneExpenseItem extends ImportInvoiceForDailyReimMobPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForReimMobInOneExpenseItem.class);

    /**
     * This one value serves as the control key, the close callback key and the mobile click key.
     */
    private static final String HEAD_IMPORT_INVOICE = "selectinvoiceallinone";

    @Override
    protected String getCloseCallBackKey() {
        return HEAD_IMPORT_INVOICE;
    }

    @Override
    public boolean isPc() {
        return false;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive events from the header button.
        this.addClickListeners(HEAD_IMPORT_INVOICE);
    }

    @Override
    public void click(EventObject evt) {
        final Object source = evt.getSource();
        if (source instanceof Control) {
            final Control ctl = (Control) source;
            final String key = ctl.getKey();
            // The key is compared case-insensitively. The import starts before the click key is
            // recorded.
            if (HEAD_IMPORT_INVOICE.equalsIgnoreCase(key)) {
                this.importInvoice();
                setMobClicKey(HEAD_IMPORT_INVOICE);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        updateImportInvoiceAfterEnableOrDisable(this.getCostCompanyDO());
    }

    private void updateImportInvoiceAfterEnableOrDisable(DynamicObject costCompanyDO) {
        // The config is looked up by the cost company's primary key. The button is visible only
        // when that config exists and automapinvoice is true; otherwise it is hidden.
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(costCompanyDO));
        boolean autoMapInvoice = (Boolean) this.getModel().getValue("automapinvoice");
        if (config != null && autoMapInvoice) {
            this.getView().setVisible(Boolean.TRUE,HEAD_IMPORT_INVOICE);
        }else {
            this.getView().setVisible(Boolean.FALSE,HEAD_IMPORT_INVOICE);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event){
        final String actionId = event.getActionId();
        // Only the mobile import callback is handled here, and other action ids pass through
        // without action.
        if(Objects.equals(actionId,"IMPORT_INVOICE_IN_MOB")){
            final Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject) returnData;
                log.info("星瀚发票云导入发票，returnData: {}", importInvoiceReturnData);
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // Invoices are handled only when the invoice list is non-empty. If handling fails,
                // the delete-page rule is applied and the method returns before any attachment is
                // saved. When the list is empty, the attachments are still saved.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // 处理发票信息
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, this.getModel())) {
                        // 星瀚发票导入，若处理失败，则不保存附件
                        this.invoiceDeletePageRule(this.isDeleting());
                        return;
                    }
                }
                // 保存发票文件至草稿
                this.saveAttachment(this.getView(),simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                // 内网模拟导入数据
                mobTest(returnData);
            }
            // Reached on every path that does not return early, so the delete-page rule is applied
            // once per handled callback.
            this.invoiceDeletePageRule(this.isDeleting());
        }
    }

    @Override
    public String getTaxRegNum() {
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");
        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        } else {
            return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if (StringUtils.equals(name, "invoiceentry")) {
            AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
            if (invoiceHeadAdvCtn != null) {
                invoiceHeadAdvCtn.setCollapse(false);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Reads only the first change set entry's new value. Only a costcompany change triggers
        // the button visibility update.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (name) {
            case "costcompany":
                updateImportInvoiceAfterEnableOrDisable((DynamicObject) newValue);
                break;
            default:
                break;
        }
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        // Uses the daily reimbursement pre-import service for the before-create-item step.
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }


    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateExpenseItemEntryServiceImpl(invoiceContext,this.getModel(),isOrgOffset());
    }

    @Override
    public IInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // Supplies the merge step that combines the imported invoices into one row, passing the
        // entity id, the model and a true flag.
        return new MergeInvoicesInOneServiceImpl(invoiceContext, this.getView().getEntityId(),this.getModel(),true);
    }

    @Override
    protected String getMobClicKey() {
        return HEAD_IMPORT_INVOICE;
    }

}
