/*
 * Helpers that refresh invoice display state on a form from its invoiceentry rows. One sets a
 * per-row linkage flag from whether the linked expenses map one to one to invoices. One writes a
 * summary label naming the invoices whose check failed. One expands the invoice container once
 * rows exist.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.StringUtils;

public class InvoiceProcessUtil {

    /**
     * For each invoice row it finds the expense entries linked to it. For each expense it takes
     * all invoices of that expense and asks OffsetUtils whether they are one to one. The answer is
     * written to every invoice row of that set. A row reached through several expenses is written
     * several times, and the last expense processed decides its value.
     */
    public static void refreshLinkage(IFormView view) {

        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<Long> invoiceHeadIds = invoiceEntry.stream().map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
        for (Long invoiceHeadId : invoiceHeadIds) {
            // 根据发票获取关联的报销事由或报销明细
            Set<Long> expenseIds = InvoiceUtils.getExpenseEntryByInvoiceEntryId(dataEntity, invoiceHeadId);
            for (Long expenseId : expenseIds) {
                // 判断是否为一一对应关系
                Set<Long> ids = Arrays.stream(new Long[]{expenseId}).collect(Collectors.toSet());
                Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity, ids);
                boolean isOne2One = OffsetUtils.itemIsOne2One(view, view.getModel(), invoiceIds);

                for (int i = 0; i < invoiceEntry.size(); i++) {
                    Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
                    if (!invoiceIds.contains(invoiceObjID)) {
                        continue;
                    }
                    // 设置联动切换状态
                    IDataModel model = view.getModel();

                    // Forms whose model has no islinkagedetail property are left untouched.
                    if(null != model.getProperty("islinkagedetail")) {
                        model.setValue("islinkagedetail", isOne2One, i);
                    }
                }
            }
        }
    }


    public static void updateInvoiceValidateSummary(IFormView view) {
        IDataModel model = view.getModel();
        // When the invoice entry has no ie_validatest property the label is left as it was.
        if (model.getDataEntityType().getAllEntities().get("invoiceentry").getProperty("ie_validatest") == null) {
            return;
        }
        // 汇总查验不通过的发票号
        DynamicObjectCollection invoiceHeadDOs = model.getDataEntity(true).getDynamicObjectCollection("invoiceentry");
        // Example: rows 001 and 002 with status NOT_OK join to "001，002" with a full-width comma.
        // This fills %1$s, and the second resource string fills %2$s.
        String notOKInvoiceNos = invoiceHeadDOs.stream()
                .filter(entry -> StringUtils.equals(
                        entry.getString("ie_validatest"),
                        InvoiceVO.CheckStatus.NOT_OK.getValue()
                ))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining("，"));

        // With no failing invoice the label is set to an empty string, which clears any earlier
        // message.
        String validateSummary = "";
        if (StringUtils.isNotBlank(notOKInvoiceNos)) {
            validateSummary = String.format(
                    ResManager.loadKDString("温馨提示：发票%1$s %2$s",
                            "AbstractImportInvoiceForReimPCByItemEntry_0", "fi-er-formplugin"),
                    notOKInvoiceNos,
                    ResManager.loadKDString("查验不通过。",
                            "AbstractImportInvoiceForReimPCByItemEntry_4", "fi-er-formplugin")
            );
        }

        Label label = view.getControl("invoice_validate_summary");
        if (label != null) {
            label.setText(validateSummary);
        }
    }

    public static void updateInvoiceContainerCollapse(IFormView view) {
        int entryRowCount = view.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = view.getControl("invoice_entry_container");
        // The container is only ever expanded; with zero rows nothing is changed, so it is not
        // collapsed here.
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        }
    }
}
