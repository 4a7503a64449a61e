/*
 * Post-processing for the per-item-entry layout. It refreshes the invoice/expense linkage flags
 * and writes a label listing the invoices whose check status is NOT_OK. Last, it calls
 * InvoiceOffsetUtils.refreshSingle on the model.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.afterProcessService;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class AfterProcessServiceByItemEntryImpl extends AfterProcessService{
    public AfterProcessServiceByItemEntryImpl(IFormView view, InvoiceContext context) {
        super(view, context);
    }

    @Override
    public void afterProcess() {

        // 费用与发票联动关系显现
        refreshLinkage(this.view);

        // 整单校验结果提示
        updateInvoiceValidateSummary();
        InvoiceOffsetUtils.refreshSingle(view.getModel());
    }


    private void updateInvoiceValidateSummary() {
        IDataModel model = view.getModel();
        //发票明细无查验状态字段，则不做校验汇总
        if(model.getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest")==null){
            return;
        }
        //汇总查验未通过的发票号
        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Invoice numbers of failed rows are joined with a full-width comma. For example, failed
        // invoices A and B give "A，B".
        String notOKInvoiceNos = invoiceHeadDOs.stream().filter(x -> StringUtils.equals(x.getString("ie_validatest"),
                InvoiceVO.CheckStatus.NOT_OK.getValue())).map(x -> x.getString("invoiceno")).collect(Collectors.joining("，"));
        // With no failed invoices the summary stays empty, and the empty text is written to the
        // label, which clears it.
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(ResManager.loadKDString("温馨提示：发票%1$s %2$s", "AbstractImportInvoiceForReimPCByItemEntry_0",
                    "fi-er-formplugin", new Object[0]), notOKInvoiceNos, ResManager.loadKDString("查验不通过。",
                    "AbstractImportInvoiceForReimPCByItemEntry_4", "fi-er-formplugin", new Object[0]));
        }

        // The label may not exist on every form, so text is written only when the control is
        // found.
        Label label = (Label)this.view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }
}
