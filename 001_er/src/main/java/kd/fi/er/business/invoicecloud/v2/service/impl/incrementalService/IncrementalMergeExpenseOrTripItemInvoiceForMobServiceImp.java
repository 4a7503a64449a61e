/*
 * Turns one expense-entry row, or a trip bill's header, into an ExpenseEntryBO so the inherited
 * process() can merge a newly imported invoice into it for a caller that passes an explicit row
 * index. genItem picks the row by the index held in currentItemIndex rather than by the model's
 * current row. changeVOToBO hands non-trip rows to the parent class and builds trip rows itself,
 * reading a trip-specific set of fields. The first constructor sets only the trip flag, which
 * leaves currentItemIndex at 0; the second sets only the index, which leaves the trip flag at
 * whatever the parent sets by default.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalMergeExpenseOrTripItemInvoiceServiceImp {

    /**
     * Zero-based row of expenseentryentity that genItem returns. It is fixed when the object is
     * built and never advanced.
     */
    private int currentItemIndex;

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, IDataModel model, boolean isTripItem) {
        super(invoiceContext, model);
        this.setTripItem(isTripItem);
    }

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, IDataModel model,int  currentItemIndex) {
        super(invoiceContext, model);
        this.currentItemIndex = currentItemIndex;
    }

    @Override
    protected DynamicObject genItem(){
        // When the bill has expense entries, the stored index selects the row. An index at or past
        // the entry count falls through to null, and process() then stops without merging. For
        // example, with 2 rows an index of 2 yields null.
        if(this.getModel().getProperty("expenseentryentity")!=null){
            DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            if(entry.size()>currentItemIndex){
                return entry.get(currentItemIndex);
            }
        }
        else if(this.isTripItem() ){
            // A trip bill with no expense entry collection is merged against its whole header data
            // entity rather than against a row.
            return this.getModel().getDataEntity(true);
        }
        return null;
    }

    @Override
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem){
        DynamicObject oldEntry = oldItem;
        // Only the trip path is handled here; every other row takes the parent's conversion,
        // including its invoice-offset lookup.
        if(!isTripItem() ){
            return super.changeVOToBO(oldEntry);
        }
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();

        String itemFrom = oldEntry.getString("itemfrom");
        // Rows that did not come from invoice cloud give null, which sends process() to
        // executeMergeNull.
        if (!StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
            return null;
        }

        // The entry id is read from "enpenseid" rather than the "id" field the parent uses. This
        // path sets neither invoiceIsOffset nor expenseItemIsOffset, so executeMerge takes its
        // branch for a null invoice offset.
        expenseEntryBO.setEntryId(oldEntry.getLong("enpenseid"));
        expenseEntryBO.setInvoiceType(oldEntry.getString("invoicetypeitem"));
        expenseEntryBO.setIsOffset(oldEntry.getBoolean("offset"));
        // isTripItem() is always true at this point, so the field read is always "isvactax".
        expenseEntryBO.setIsSpecialInvoice(oldEntry.getBoolean(this.isTripItem()  ? "isvactax" : "is_special_invoice"));
        expenseEntryBO.setOffsetAmount(oldEntry.getBigDecimal("deductibletax"));
        expenseEntryBO.setItemInOutAmount(oldEntry.getBigDecimal("iteminoutamount"));

        if(oldEntry.getDynamicObjectType().getProperty("happendate")!=null){
            expenseEntryBO.setHappenDate( oldEntry.getDate("happendate") );
        }
        else
            expenseEntryBO.setHappenDate( new Date() );
        if(oldEntry.getDynamicObjectType().getProperty("expenseamount")!=null){
            expenseEntryBO.setTotalAmount( oldEntry.getBigDecimal("expenseamount"));

        }
        else if(oldEntry.getDynamicObjectType().getProperty("orientryamount")!=null){
            expenseEntryBO.setTotalAmount( oldEntry.getBigDecimal("orientryamount"));
        }
        expenseEntryBO.setAirportConstructionFee( oldEntry.getBigDecimal("airportconstructionfee"));
        // Tax rate is stored as a percentage and turned into a fraction, for example 13 becomes
        // 0.13. Dividing by 100 always terminates, so the exact divide cannot throw.
        expenseEntryBO.setTaxRate( oldEntry.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
        expenseEntryBO.setTaxAmount( oldEntry.getBigDecimal("taxamount"));
        DynamicObject taxClassCode = oldEntry.getDynamicObject("taxclasscode");
        if(taxClassCode != null){
            expenseEntryBO.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }

        expenseEntryBO.setInvoiceCodeUnion(oldEntry.getString("invoicelink"));
        expenseEntryBO.setInvoiceNoUnion(oldEntry.getString("invoiceno_entry"));
        if(oldEntry.getDynamicObjectType().getProperty("expensegoodsname")!=null){
            expenseEntryBO.setGoodName(oldEntry.getString("expensegoodsname"));
        }
        if(oldEntry.getDynamicObjectType().getProperty("comment")!=null){
            expenseEntryBO.setRemark(oldEntry.getString("comment"));
        }
        else if(oldEntry.getDynamicObjectType().getProperty("remark")!=null){
            expenseEntryBO.setRemark(oldEntry.getString("remark"));
        }

        // Unlike the parent, this path sets the expense item id only when the item type carries an
        // "attribute" property.
        if(oldEntry.getDynamicObjectType().getProperty("expenseitem")!=null) {
            DynamicObject item = oldEntry.getDynamicObject("expenseitem");
            //后去归属到非普通费用项目上的机票火车票座位等级（头等舱等）字段
            if (item != null && item.getDynamicObjectType().getProperty("attribute") != null) {
                expenseEntryBO.setExpenseItemId((Long) item.getPkValue());

                String attribute = item.getString("attribute");
                DynamicObjectCollection seatGradeDC = oldEntry.getDynamicObjectCollection("mulseatgrade");
                // Seat grade names are collected from the multi-select base data, so duplicate
                // names collapse into one entry.
                Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                // Only attribute values "2" and "4" store the seat set under that key. Any other
                // value leaves an empty map on the BO.
                if (StringUtils.equals(attribute, "2")) {
                    seatGrades.put("2", seat);
                } else if (StringUtils.equals(attribute, "4")) {
                    seatGrades.put("4", seat);
                }
                expenseEntryBO.setSeatGrades(seatGrades);
            }
        }
        return expenseEntryBO;
    }
}
