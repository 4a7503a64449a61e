/*
 * Merges the newly generated expense lines in the invoice context with the expense line currently
 * shown in the bill model, so that they form one line under the existing expense item. process
 * takes only the first generated line. genItemMap snapshots the model's current fields,
 * changeItemVOToBO turns that snapshot into a business object, and excuteMerge folds it into the
 * generated line in place. Nothing is written back to the model here; the merged result lives in
 * the first element of the context's list for whatever reads the context next.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * @Description 立式合并根据费用项目合并数据
 **/
public class CreateExpensePoolByItemEntryServiceImpl extends CreateEntryService{
    /**
     * Source of the current line's values, read by genItemMap and read again directly by
     * changeItemVOToBO for amount, tax rate and tax amount.
     */
    private IDataModel model;

    public CreateExpensePoolByItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.model = dataModel;
    }

    @Override
    public void process() {

        //新生成的费用行
        List<ExpenseEntryBO> expenseEntryBOS = invoiceContext.getExpenseEntryBOs();
        if (expenseEntryBOS.size() < 1){
            return;
        }

        // Only the first generated line takes part in the merge; any further lines in the list are
        // left untouched.
        ExpenseEntryBO newExpItem = expenseEntryBOS.get(0);

        Map<String, Object> itemMap = genItemMap();
        ExpenseEntryBO oldExpItem = changeItemVOToBO(itemMap);
        excuteMerge(newExpItem,oldExpItem);
    }

    /**
     * Left empty so this merge-only service creates no entry rows.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
    }

    /**
     * @Description 取当前费用行的字段值，无发票分录时返回空map
     **/
    protected Map<String, Object> genItemMap() {

        //原来的费用行
        DynamicObjectCollection collection = model.getEntryEntity("invoiceentry");
        // Stays empty when the invoice entry grid has no rows, which makes changeItemVOToBO return
        // null and turns the merge into a no-op.
        Map<String, Object> itemMap = new HashMap<>();
        if (!collection.isEmpty()){
            itemMap.put("expenseitemedit", model.getValue("expenseitemedit"));
            itemMap.put("expenseamount", model.getValue("expenseamount"));
            itemMap.put("taxrate", model.getValue("taxrate"));
            itemMap.put("taxamount", model.getValue("taxamount"));
            itemMap.put("orientryamount", model.getValue("orientryamount"));
            itemMap.put("happendate", model.getValue("happendate"));
            return itemMap;
        }

        return itemMap;
    }

    private ExpenseEntryBO changeItemVOToBO(Map<String, Object> oldItem){

        if (!oldItem.isEmpty()){
            ExpenseEntryBO expenseEntry = new ExpenseEntryBO();
            // A missing date falls back to the current time, so the old line always carries a date
            // into the merge.
            if (oldItem.get("happendate") != null){//费用发生日期
                expenseEntry.setHappenDate((Date) oldItem.get("happendate"));
            }else {
                expenseEntry.setHappenDate(new Date());
            }

            if (oldItem.get("expenseamount") != null){//费用金额
                expenseEntry.setTotalAmount(new BigDecimal(model.getValue("expenseamount").toString()));
            }

            if (oldItem.get("expenseitemedit") != null){//费用项目
                DynamicObject expenseitemedit = (DynamicObject)oldItem.get("expenseitemedit");
                expenseEntry.setExpenseItemId((Long) expenseitemedit.getPkValue());
            }

            // The model keeps the rate as a percentage and the generated line keeps a fraction, so
            // 6 becomes 0.06 before the two are compared.
            expenseEntry.setTaxRate(new BigDecimal(model.getValue("taxrate").toString()).divide(BigDecimal.valueOf(100)));
            expenseEntry.setTaxAmount(new BigDecimal(model.getValue("taxamount").toString()));
            return expenseEntry;
        }
        return null;
    }

    /**
     * 对费用行进行合并操作
     */
    private void excuteMerge(ExpenseEntryBO newExpItem, ExpenseEntryBO oldExpItem) {

        if (oldExpItem != null){

            BigDecimal oldTaxRate = oldExpItem.getTaxRate();
            // 1)现有费用行（新生成的）税率与原费用行税率不一致时，把最后的合并费用行的税率置为0；
            if (oldTaxRate != null){
                BigDecimal newTaxRate = newExpItem.getTaxRate();
                if (newTaxRate != null){
                    // Example: an old rate of 0.06 and a new rate of 0.09 differ, so the merged
                    // rate becomes 0. compareTo ignores scale, so 0.06 and 0.060 count as equal
                    // and the rate is kept.
                    if (newTaxRate.compareTo(oldTaxRate) != 0){
                        newExpItem.setTaxRate(BigDecimal.ZERO);
                    }
                }
            }

            // 2)现有费用行（新生成的）与原费用行税额都都存在，合并费用行的金额上新生成的税额与原费用行的税额相加，最终显示合计税额；
            // 3)如合并费用行的税率是0，则合并费用行的税额为零。
            BigDecimal oldTaxAmount = oldExpItem.getTaxAmount();
            BigDecimal newTaxRate = newExpItem.getTaxRate();
            if (oldTaxAmount != null){
                BigDecimal newTaxAmount = newExpItem.getTaxAmount();
                if (newTaxAmount != null){
                    // Uses the rate as left by step 1, so a rate mismatch zeroes the tax. With old
                    // tax 6 and new tax 9 at rates 0.06 and 0.09 the result is 0; at matching
                    // rates it is 15.
                    if (newTaxRate.compareTo(BigDecimal.ZERO) == 0){
                        newExpItem.setTaxAmount(BigDecimal.ZERO);
                    }else {
                        newExpItem.setTaxAmount(newTaxAmount.add(oldTaxAmount));
                    }
                }else {
                    newExpItem.setTaxAmount(oldTaxAmount);
                }
            }

            // 4)两条费用行，再相加计算出合并费用行的费用合计金额。
            BigDecimal oldTotalAmount = oldExpItem.getTotalAmount();
            if (oldTotalAmount != null){
                BigDecimal newTotalAmount = newExpItem.getTotalAmount();
                if (newTotalAmount != null){
                    newExpItem.setTotalAmount(newTotalAmount.add(oldTotalAmount));
                }else {
                    newExpItem.setTotalAmount(oldTotalAmount);
                }
            }

            // 5) 合并费用行的不含金额上，由费用合计金额-税额，得出不含税金额。
            newExpItem.setNotIncludeTaxAmount(newExpItem.getTotalAmount().subtract(newExpItem.getTaxAmount()));

            Date oldDate = oldExpItem.getHappenDate();
            if (oldDate != null){
                newExpItem.setHappenDate(oldExpItem.getHappenDate());
            }
            // Copied even when it is null, so the merged line always takes the existing line's
            // expense item.
            newExpItem.setExpenseItemId(oldExpItem.getExpenseItemId());
        }
    }
}
