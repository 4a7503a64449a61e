/*
 * Limits the expense item picker to items mapped to the current row's invoice type and goods name.
 * register attaches the listener only when the company's invoice-based expense item filter
 * parameter is on and the form has an expenseitem control. Each time that picker opens, the row's
 * values go to MappingItemRangeImpl. The item ids it returns become an id filter on the picker's
 * tree and list.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemRangeImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemRangeImpl.ExpRangeFactor;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp.BillType;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ExpenseItemSelectListener implements BeforeF7SelectListener {

    private IDataModel model;
    private BillType itemType;


    /**
     * The company is read once at registration, so changing it later does not re-run this
     * parameter check.
     */
    public static void register(IFormView view, IDataModel model, BillType itemType) {
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        boolean enable = SystemParamterUtil.isEnableExpItemFilterByInvoice(companyId);
        if (enable) {
            BasedataEdit expenseEdit = view.getControl("expenseitem");
            if (expenseEdit != null) {
                expenseEdit.addBeforeF7SelectListener(new ExpenseItemSelectListener(model, itemType));
            }
        }
    }

    public ExpenseItemSelectListener(IDataModel dataModel, BillType itemType) {
        this.model = dataModel;
        this.itemType = itemType;
    }

    public IDataModel getModel() {
        return model;
    }

    public BillType getItemType() {
        return itemType;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        int index = event.getRow();
        if ("expenseitem".equals(name)) {
            Object invoiceType = this.getModel().getValue("invoicetypeitem", index);
            boolean hasProperty = this.getModel().getProperty("expensegoodsname") != null;
            String goodName = hasProperty ? (String) this.getModel().getValue("expensegoodsname", index) : "";
            // With no invoice type and a blank or missing goods name there is nothing to map, so
            // the picker opens unfiltered.
            if (invoiceType == null && !StringUtils.isNotBlank(goodName)) {
                return;
            }
            ExpRangeFactor factor = new ExpRangeFactor(invoiceType == null ? "" : invoiceType.toString(), goodName);
            MappingItemRangeImpl impl = new MappingItemRangeImpl(getItemType(), factor, this.getModel().getDataEntity());
            Set<Long> ids = impl.getItemIds();
            // An empty id set leaves the picker unrestricted rather than showing nothing.
            if (!ids.isEmpty()) {
                QFilter qFilter = new QFilter("id", "in", ids);
                ListShowParameter cardF7Param = (ListShowParameter) event.getFormShowParameter();
                cardF7Param.getTreeFilterParameter().getQFilters().add(qFilter);
                cardF7Param.getListFilterParameter().getQFilters().add(qFilter);
                // The same filter is also passed, serialized, to the picker form as its treeFilter
                // custom parameter.
                cardF7Param.setCustomParam("treeFilter", qFilter.toSerializedString());
            }
        }
    }


}
