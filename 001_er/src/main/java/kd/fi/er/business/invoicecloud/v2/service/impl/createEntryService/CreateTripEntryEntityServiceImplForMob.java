/*
 * Mobile variant of the trip item entry service that differs only in copying the first expense
 * line's entry id onto the currently selected item.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

public class CreateTripEntryEntityServiceImplForMob extends CreateTripItemEntryServiceImpl {

    private static final Log log = LogFactory.getLog(CreateTripEntryEntityServiceImplForMob.class);

    public CreateTripEntryEntityServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext, dataModel);
    }

    /**
     * Expects a non-empty list whenever an item is selected, since get(0) is read in that case;
     * with no selection nothing changes.
     */
    @Override
    public void setEntryIdInFirst(List<ExpenseEntryBO> expenseEntryExcludeZeroBOs) {
        // 把第一条费用行的分录id回填到当前选中行
        if (getCurSelectedItem() != null){
            getCurSelectedItem().set("id", expenseEntryExcludeZeroBOs.get(0).getEntryId());
        }
    }
}
