/*
 * Runs after the trip item rows exist. For each expense entry produced by the import, it searches
 * every trip entry's item rows for the row whose primary key equals the entry id. For a matched
 * row whose expense item has a vehicle attribute, it calls TripVehicleStandardUtils to set the
 * seat grade. It reads and writes the form's own model, and nothing happens unless the entry ids
 * in the context already equal the row keys.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.TripVehicleStandardUtils;

/**
 * 差旅报销单导入发票生成行程明细后：交通类（飞机、火车、汽车、轮船）明细按所关联发票的舱等设置座位等级。
 */
public class AfterCreateTripItemEntryServiceImpl extends AbstractInvoiceService {

    private final IFormView view;

    public AfterCreateTripItemEntryServiceImpl(IFormView view, InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        IDataModel model = view.getModel();
        DynamicObjectCollection tripEntries = model.getDataEntity(true).getDynamicObjectCollection("tripentry");
        for (ExpenseEntryBO expenseEntryBO : invoiceContext.getExpenseEntryBOs()) {
            Long entryId = expenseEntryBO.getEntryId();
            for (int tripIndex = 0; tripIndex < tripEntries.size(); tripIndex++) {
                DynamicObjectCollection tripItems = tripEntries.get(tripIndex).getDynamicObjectCollection("entryentity");
                for (int rowIndex = 0; rowIndex < tripItems.size(); rowIndex++) {
                    DynamicObject tripItem = tripItems.get(rowIndex);
                    // Rows are matched by primary key alone. Scanning does not stop at a match, so
                    // the cost grows with the number of entries times the number of rows.
                    if (!Objects.equals(entryId, tripItem.getPkValue())) {
                        continue;
                    }
                    DynamicObject expenseItem = tripItem.getDynamicObject("expenseitem");
                    // Rows without an expense item get a null attribute and are skipped.
                    String attribute = expenseItem == null ? null : expenseItem.getString("attribute");
                    if (attribute != null && ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(attribute)) {
                        // Both indexes are passed because the target row lives in the nested
                        // entryentity collection of that particular trip.
                        TripVehicleStandardUtils.setExpenseSeatGrade(model, entryId, rowIndex, tripIndex, attribute);
                    }
                }
            }
        }
    }
}
