/*
 * Removes expense detail lines from the trip row currently selected on the form model. A line is
 * removed when its expense item is one of the context's invoice expense items, its amount is zero,
 * it has no invoice number and its settlement type is not monthly settlement. Values are read
 * through dataModel using both the detail row index and the trip row index, and matching rows are
 * deleted through the same model.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl;

import java.math.BigDecimal;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;

/**
 * @description: 费用类型映射时，映射到的费用项目跟明细的一样，且报销金额为0的情况下，删除该明细行
 */
public class TripRemoveSameItemServiceImpl extends AbstractInvoiceService {

    /**
     * 差旅费用明细 entrykey
     */
    private static final String TRIP_ITEM_ENTRY = "entryentity";

    /**
     * 差旅分录 entrykey
     */
    private static final String TRIP_ENTRY = "tripentry";

    private static final Log log = LogFactory.getLog(TripRemoveSameItemServiceImpl.class);


    /**
     * The form data model that detail values are read from and rows are deleted from, supplied by
     * the caller.
     */
    private IDataModel dataModel;

    public TripRemoveSameItemServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    @Override
    public void process() {
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        //定位当前行
        int tripRowIndex = dataModel.getEntryCurrentRowIndex(TRIP_ENTRY);
        log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细, tripRowIndex: %d", tripRowIndex));
        DynamicObject tripEntryDOs = dataEntity.getDynamicObjectCollection(TRIP_ENTRY).get(tripRowIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.getDynamicObjectCollection(TRIP_ITEM_ENTRY);

        // The count is taken once before any deletion, and the loop bounds rely on it.
        int expenseItemEntryCount = tripItemEntryDOs.size();

        // 发票费用项集合
        Set<Long> expenseItemIdSets = invoiceContext.getExpenseEntryBOs()
                .stream()
                .map(item -> item.getExpenseItemId())
                .collect(Collectors.toSet());

        // Rows are visited from last to first, so a deletion never shifts rows still to be
        // visited; for example, with three rows, deleting row 2 leaves rows 0 and 1 where they
        // were.
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("orientryamount", rowIndex, tripRowIndex);
            String invoiceNo = (String) dataModel.getValue("invoiceno_entry", rowIndex, tripRowIndex);
            DynamicObject expenseItem = (DynamicObject) dataModel.getValue("expenseitem", rowIndex, tripRowIndex);
            String settlement = (String) dataModel.getValue("settlementtype", rowIndex, tripRowIndex);
            // A line with no expense item gets id 0, which matches only if the context's set
            // contains 0.
            Long expenseItemid = 0L;
            if (expenseItem != null) {
                expenseItemid = (Long) expenseItem.getPkValue();
            }

            // An amount counts as zero when it is null or its absolute value is below 1e-8, so
            // 0.000000005 qualifies but 0.01 does not.
            if ((expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(0.00000001)) < 0)
                    && expenseItemIdSets.contains(expenseItemid)
                    && StringUtils.isBlank(invoiceNo)
                    && !ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue().equals(settlement)) {
                // 费用项目属于发票费用项目，且报销金额为0的差旅行项目
                log.info(String.format("【发票云】删除与映射到的差旅项目相同且报销金额为0的差旅明细，分录标识(%s), new tripRowIndex: %d, rowIndex:%d ",
                        TRIP_ITEM_ENTRY, dataModel.getEntryCurrentRowIndex(TRIP_ENTRY), rowIndex));
                // Unlike the reads, this deletion passes no trip row index; the log above records
                // the model's current trip row at this point.
                dataModel.deleteEntryRow(TRIP_ITEM_ENTRY, rowIndex);
            }
        }
    }
}
