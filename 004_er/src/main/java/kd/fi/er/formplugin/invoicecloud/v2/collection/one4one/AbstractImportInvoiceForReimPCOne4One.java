/*
 * Specializes one-for-one import for the PC client. It fixes the callback key to
 * "importinvoiceonebyone" and reads the company from the bill's "company" field. After processing
 * it expands the invoice container when rows exist and shows which invoices failed checking.
 * Before the import item is clicked, it blocks the import when the form has a trip entry that is
 * still empty.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimPCOne4One extends AbstractImportInvoiceForReimOne4One {

    private final static String IMPORT_INVOICE_ONE_BY_ONE = "importinvoiceonebyone";

    @Override
    protected String getCloseCallBackKey() {
        return IMPORT_INVOICE_ONE_BY_ONE;
    }

    @Override
    public boolean isPc() {
        return true;
    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    @Override
    protected void loadAfterProcessUpdateView() {

        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = this.getControl("invoice_entry_container");
        // The container is only expanded here and never collapsed, so it keeps whatever state it
        // had when there are no rows.
        if (entryRowCount > 0) { // 有发票, 则展开容器
            invoiceAdvContainer.setCollapse(false);
        }

        updateInvoiceValidateSummary();
    }

    public void updateInvoiceValidateSummary() {
        // 发票分录没有ie_validatest属性时不处理
        if (getModel().getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest") == null) {
            return;
        }
        DynamicObjectCollection invoiceHeadDOs = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Rows whose check status is NOT_OK contribute their invoice numbers, joined with a
        // full-width comma. For example, failing invoices 001 and 002 give "001，002", and that
        // string is then inserted into the localized tip.
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(entry -> StringUtils.equals(entry.getString("ie_validatest"), InvoiceVO.CheckStatus.NOT_OK.getValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining("，"));

        // When every invoice passes, the empty string clears any summary left from an earlier
        // import.
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos))
            validateSummary = String.format(ResManager.loadKDString("温馨提示：发票%1$s %2$s", "AbstractImportInvoiceForReimPCOne4One_0", "fi-er-formplugin", new Object[]{}), notOKInvoiceNos, ResManager.loadKDString("查验不通过。", "AbstractImportInvoiceForReimPCOne4One_1", "fi-er-formplugin", new Object[]{}));

        Label label = this.getControl("invoice_validate_summary");
        if (label != null)
            label.setText(validateSummary);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 同发票合并导入，要先去校验是否添加了行程，添加则可以，不添加则提示。
        if (getCloseCallBackKey().equalsIgnoreCase(itemKey) && this.getModel().getProperty("tripentry") != null) {
            DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            if (tripEntry.isEmpty()) {
                String tip = ResManager.loadKDString("请先添加行程，再同发票合并导入。",
                        "AbstractImportInvoiceForReimPCOne4One_2", "fi-er-formplugin",
                        new Object[0]);
                this.getView().showTipNotification(tip);
                // Cancelling the event keeps the import page from opening until at least one trip
                // row exists.
                evt.setCancel(true);
            }

        }
    }

}
