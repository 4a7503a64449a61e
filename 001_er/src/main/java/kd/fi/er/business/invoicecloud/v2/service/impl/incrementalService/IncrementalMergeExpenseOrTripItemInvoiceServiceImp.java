/*
 * Merges a newly recognised invoice into the current row of an expense or trip bill. process()
 * takes the first ExpenseEntryBO from the shared InvoiceContext and locates the bill row with
 * genItem. changeVOToBO then converts that row into a second BO. If the row was itself imported
 * from invoice cloud, executeMerge folds the old row's values into the new BO. Otherwise
 * executeMergeNull fills in the new BO's expense item, seat grades and offset figures from the
 * row. The result is written onto the new BO in place, and the model and trip flag are held by the
 * superclass through setModel and setTripItem.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.incrementalService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * 增量发票接口
 */
public class IncrementalMergeExpenseOrTripItemInvoiceServiceImp extends IncrementalServiceI {

    private final static Log logger = LogFactory.getLog(IncrementalMergeExpenseOrTripItemInvoiceServiceImp.class);

    /**
     * 费用单据 、行程单据发票更新
     * @param invoiceContext
     * @param model
     */
    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext,IDataModel model,boolean isTripItem){
        // Takes the trip flag explicitly. It decides whether changeVOToBO reads "isvactax" or
        // "is_special_invoice".
        super(invoiceContext);
        this.setModel(model);
        this.setTripItem(isTripItem);
    }

    public IncrementalMergeExpenseOrTripItemInvoiceServiceImp(InvoiceContext invoiceContext,IDataModel model){
        super(invoiceContext);
        this.setModel(model);
    }

    /**
     * 处理
     */
    @Override
    public void process() {

        // Only the first BO in the list is merged, and an empty list ends processing with no
        // change.
        List<ExpenseEntryBO> expenseEntryBOs =  invoiceContext.getExpenseEntryBOs();
        if(expenseEntryBOs.size() < 1){
            return;
        }
        ExpenseEntryBO newExpEntryBo = expenseEntryBOs.get(0);
        // A null row means neither known entry collection exists on the model, so there is nothing
        // to merge into.
        DynamicObject oldExpenseEntry = genItem();
        if(oldExpenseEntry == null ) return;
        ExpenseEntryBO oldExpEntryBo = changeVOToBO(oldExpenseEntry);

        if(newExpEntryBo.getSeatGrades()!=null){
            logger.info("座位等级： {}", SerializationUtils.toJsonString(newExpEntryBo.getSeatGrades()));
        }

        // A null old BO means the row was not imported from invoice cloud, so its values are not
        // added to the new invoice.
        if(oldExpEntryBo!=null ) {
            executeMerge(newExpEntryBo,oldExpEntryBo);
        }
        else {
            executeMergeNull(newExpEntryBo, oldExpenseEntry);
        }
    }


    /**
     * 获取单据body VO 实体
     * @return
     */
    protected DynamicObject genItem(){
        // Expense bills use the current row of expenseentryentity. Trip bills use the current row
        // of the nested entryentity inside the current tripentry row. For example, trip row 1 and
        // entry row 0 give the first sub-entry of the second trip.
        if(this.getModel().getProperty("expenseentryentity")!=null) {
            int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
            DynamicObjectCollection entryEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
            return entryEntities.get(index);
        }
        else if(this.getModel().getProperty("tripentry")!=null) {
            int tripIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObjectCollection tripItemEntities = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
            DynamicObject tripEntry = tripItemEntities.get(tripIndex);

            DynamicObjectCollection entryEntities = tripEntry.getDynamicObjectCollection("entryentity");
            return entryEntities.get(index);
        }
        return null;
    }

    /*
        实体处理
     */
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem){
        //只处理企票云导入的数据
        String itemFrom = oldItem.getString("itemfrom");
        if (!StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {
            return null;
        }

        ExpenseEntryBO expenseEntry = new ExpenseEntryBO();
        expenseEntry.setEntryId(oldItem.getLong("id"));
        expenseEntry.setInvoiceType(oldItem.getString("invoicetypeitem"));
        Boolean oldItemOffset = oldItem.getBoolean("offset");
        expenseEntry.setIsOffset(oldItemOffset);
        DynamicObject expenseItem = oldItem.getDynamicObject("expenseitem");
        // With no expense item on the row, expenseItemIsOffset defaults to false. That value makes
        // the second offset formula in executeMerge false.
        if (expenseItem != null ) {
            Boolean expenseItemOffset = getItemOffset(expenseItem);
            if (expenseItemOffset != null) {
                expenseEntry.setExpenseItemIsOffset(expenseItemOffset);
            }
        } else {
            expenseEntry.setExpenseItemIsOffset(false);
        }
        // Invoice headers linked to this row's primary key decide invoiceIsOffset. If there are
        // none it stays null, which selects the first offset formula in executeMerge.
        Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSet(this.getModel().getDataEntity(true), (Long) oldItem.getPkValue());
        Boolean isInvoiceOffset = CollectionUtils.isEmpty(invoiceHeadIds) ? null : InvoiceOffsetUtils.isInvoiceOffset(this.getModel(), invoiceHeadIds);
        expenseEntry.setInvoiceIsOffset(isInvoiceOffset);
        expenseEntry.setIsSpecialInvoice(oldItem.getBoolean(this.isTripItem() ? "isvactax" : "is_special_invoice"));

        expenseEntry.setOffsetAmount(oldItem.getBigDecimal("deductibletax"));
        expenseEntry.setItemInOutAmount(oldItem.getBigDecimal("iteminoutamount"));

        // A row type without happendate gets the current time as its happen date.
        if(oldItem.getDynamicObjectType().getProperty("happendate")!=null){
            expenseEntry.setHappenDate( oldItem.getDate("happendate") );
        }
        else
            expenseEntry.setHappenDate( new Date() );

        // expenseamount takes priority over orientryamount. If neither property exists, the total
        // stays unset.
        if(oldItem.getDynamicObjectType().getProperty("expenseamount")!=null){
            expenseEntry.setTotalAmount( oldItem.getBigDecimal("expenseamount"));
        }
        else if(oldItem.getDynamicObjectType().getProperty("orientryamount")!=null){
            expenseEntry.setTotalAmount( oldItem.getBigDecimal("orientryamount"));
        }
        expenseEntry.setAirportConstructionFee( oldItem.getBigDecimal("airportconstructionfee"));
        // Percent to fraction, for example 6 becomes 0.06, to match the scale of the new BO's rate
        // when the two are compared in executeMerge.
        expenseEntry.setTaxRate( oldItem.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
        expenseEntry.setTaxAmount( oldItem.getBigDecimal("taxamount"));
        DynamicObject taxClassCode = oldItem.getDynamicObject("taxclasscode");
        if(taxClassCode != null){
            expenseEntry.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }

        expenseEntry.setInvoiceCodeUnion(oldItem.getString("invoicelink"));
        expenseEntry.setInvoiceNoUnion(oldItem.getString("invoiceno_entry"));

        if(oldItem.getDynamicObjectType().getProperty("expensegoodsname")!=null){
            expenseEntry.setGoodName(oldItem.getString("expensegoodsname"));
        }
        if(oldItem.getDynamicObjectType().getProperty("comment")!=null){
            expenseEntry.setRemark(oldItem.getString("comment"));
        } else if(oldItem.getDynamicObjectType().getProperty("remark")!=null){
            expenseEntry.setRemark(oldItem.getString("remark"));
        }

        // Seat grades are only gathered when the expense item type has an "attribute" property.
        // The expense item id is set for any non-null item.
        if(oldItem.getDynamicObjectType().getProperty("expenseitem")!=null) {
            DynamicObject item = oldItem.getDynamicObject("expenseitem");
            // 未读取到费用项目，不处理座位等级
            if(item == null) {
                logger.info("expenseitem is null");
            } else {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                //后去归属到非普通费用项目上的机票火车票座位等级（头等舱等）字段
                if (attributeProp != null) {
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldItem.getDynamicObjectCollection("mulseatgrade");
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                    if (StringUtils.equals(attribute, "2")) {
                        seatGrades.put("2", seat);
                    } else if (StringUtils.equals(attribute, "4")) {
                        seatGrades.put("4", seat);
                    }
                    expenseEntry.setSeatGrades(seatGrades);
                }
                expenseEntry.setExpenseItemId((Long) item.getPkValue());
            }
        }
        return expenseEntry;
    }

    /**
     * Mutates newExpItem so that it represents the existing row plus the new invoice. Taking the
     * old row's entry id makes the result target that row.
     */
    public void executeMerge( ExpenseEntryBO newExpItem, ExpenseEntryBO oldExpItem){
        ExpenseEntryBO newEntryBo = newExpItem;
        ExpenseEntryBO oldEntryBo = oldExpItem;

        newEntryBo.setEntryId(oldEntryBo.getEntryId());
        newEntryBo.setEntryCurrencyId(getInvoiceCurrencyId());
        Date oldDate = oldEntryBo.getHappenDate();
        if (oldDate!=null) {
            newEntryBo.setHappenDate(oldEntryBo.getHappenDate());
        }

        if (oldEntryBo.getExpenseItemId() != null) {
            newEntryBo.setExpenseItemId(oldEntryBo.getExpenseItemId());
        }
        // The tax class code is always copied from the old BO, even when it is null.
        newEntryBo.setTaxClassCodeId(oldEntryBo.getTaxClassCodeId());
        String oldGoodName = oldEntryBo.getGoodName();
        if(oldGoodName!=null){
            newEntryBo.setGoodName(oldEntryBo.getGoodName());
        }
        String oldRemark = oldEntryBo.getRemark();
        String newRemark = newEntryBo.getRemark();
        // Remarks, invoice codes and invoice numbers are comma-joined old first. For example, old
        // "A1" and new "B2" give "A1,B2". A blank new value keeps the old one alone.
        if (StringUtils.isNotBlank(oldRemark)) {
            if(StringUtils.isNotBlank(newRemark  )){
                newEntryBo.setRemark(oldRemark+ ","+  newRemark
                );
            }
            else{
                newEntryBo.setRemark(oldRemark);
            }
        }

        //机建费		原金额+新的金额
        BigDecimal oldAirPort = oldEntryBo.getAirportConstructionFee();
        // Both fees present are summed, for example 50 and 30 give 80. A null new fee takes the
        // old one.
        if(oldAirPort!=null){
            BigDecimal newAirPort = newEntryBo.getAirportConstructionFee();
            if (newAirPort!=null) {
                newEntryBo.setAirportConstructionFee(newAirPort.add(oldAirPort));
            }
            else {
                newEntryBo.setAirportConstructionFee(oldAirPort);
            }
        }

        String oldInvocieLink = oldEntryBo.getInvoiceCodeUnion();
        if(StringUtils.isNotBlank(oldInvocieLink)){
            String newInvocieLink = newEntryBo.getInvoiceCodeUnion();
            if(StringUtils.isNotBlank(newInvocieLink)){
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink+","+ newInvocieLink);
            }
            else
                newEntryBo.setInvoiceCodeUnion(oldInvocieLink);
        }

        String oldInvoiceNo = oldEntryBo.getInvoiceNoUnion();
        if(StringUtils.isNotBlank(oldInvoiceNo)){
            String newInvoiceNo = newEntryBo.getInvoiceNoUnion();
            if(StringUtils.isNotBlank(newInvoiceNo)){
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo+","+ newInvoiceNo);
            }
            else
                newEntryBo.setInvoiceNoUnion(oldInvoiceNo);
        }

        //税率		原金额相同取原金额，否则清空
        BigDecimal oldTaxRate = oldEntryBo.getTaxRate();
        if(oldTaxRate!=null){
            BigDecimal newTaxRate = newEntryBo.getTaxRate();
            // compareTo ignores scale, so 0.13 and 0.130 count as equal and keep the rate.
            // Differing rates collapse to zero.
            if (newTaxRate!=null && newTaxRate.compareTo(oldTaxRate)!=0) {
                newEntryBo.setTaxRate(BigDecimal.ZERO);
            }
        }

        //税额	原金额+新的金额
        BigDecimal oldTaxAmount = oldEntryBo.getTaxAmount();
        if(oldTaxAmount!=null){
            BigDecimal newTaxAmount = newEntryBo.getTaxAmount();
            if (newTaxAmount!=null) {
                // Tax amounts are summed when both are present; otherwise the old value is kept.
                newEntryBo.setTaxAmount(newTaxAmount.add(oldTaxAmount));
            }
            else {
                newEntryBo.setTaxAmount(oldTaxAmount);
            }
        }

        //金额	原金额+新的金额
        BigDecimal oldTotalAmount = oldEntryBo.getTotalAmount();
        if(oldTotalAmount!=null){
            BigDecimal newTotalAmount = newEntryBo.getTotalAmount();
            if (newTotalAmount!=null) {
                newEntryBo.setTotalAmount(newTotalAmount.add(oldTotalAmount));
            }
            else {
                newEntryBo.setTotalAmount(oldTotalAmount);
            }
        }

        //不含税金额  = 金额-税额
        newEntryBo.setNotIncludeTaxAmount(newEntryBo.getTotalAmount().subtract(newEntryBo.getTaxAmount()));

        //发票类型		原发票类型相同取原发票类型，否则清空
        String oldInvoiceType = oldEntryBo.getInvoiceType();
        String newInvoiceType = newEntryBo.getInvoiceType();
        // Any difference in invoice type, including one side being null, clears the type to the
        // NULL enum value.
        if (!StringUtils.equals(oldInvoiceType, newInvoiceType)) {
            newEntryBo.setInvoiceType(InvoiceTypeEnum.NULL.getValue());
        }

        //是否抵扣
        Boolean isOffset;
        // With no linked invoice headers on the old row, the old row's offset flag and the new
        // invoice's offset must both hold. Otherwise the expense item must allow offset and either
        // invoice must be offsettable.
        if (oldEntryBo.getInvoiceIsOffset() == null) {
            isOffset = oldEntryBo.getIsOffset() && newEntryBo.getInvoiceIsOffset();
        } else {
            isOffset = oldEntryBo.getExpenseItemIsOffset() && (oldEntryBo.getInvoiceIsOffset() || newEntryBo.getInvoiceIsOffset());
        }

        if(isOffset != null) {
            boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
            // The organisation setting only gates the stored flag. The offset amount below depends
            // on isOffset alone.
            newEntryBo.setIsOffset(isOffset && orgOffset);
        }

        //抵扣税额 = 抵扣税额 + 新抵扣税额
        BigDecimal offsetAmount = BigDecimal.ZERO;
        if(isOffset != null && isOffset){
            // Offset amounts are summed when offsetting, for example 10 and 20 give 30. With 130
            // tax the in/out amount becomes 100. Otherwise the offset is zero and the whole tax
            // amount goes to in/out.
            offsetAmount = newEntryBo.getOffsetAmount().add(oldEntryBo.getOffsetAmount());
        }
        newEntryBo.setOffsetAmount(offsetAmount);

        BigDecimal inOutAmount = newEntryBo.getTaxAmount().subtract(offsetAmount);
        newEntryBo.setItemInOutAmount(inOutAmount);

        //是否专票		新旧均为专票时才为专票
        Boolean oldIsSpecial = oldEntryBo.getIsSpecialInvoice();
        Boolean newIsSpecial = newEntryBo.getIsSpecialInvoice();

        Boolean isSpecial = false;
        // The merged invoice is special only if both sides are. A null on either side gives false.
        if(oldIsSpecial!=null && newIsSpecial!=null ){
            isSpecial = oldIsSpecial && newIsSpecial;
        }
        newEntryBo.setIsSpecialInvoice(isSpecial);

        //座位等级
        Map<String, Set<String>> oldSeatGrades = oldEntryBo.getSeatGrades();
        if (oldSeatGrades != null && !oldSeatGrades.isEmpty()) {
            Map<String, Set<String>> newSeatGrades = newEntryBo.getSeatGrades();
            Set<String> air = oldSeatGrades.get("2");
            Set<String> train = oldSeatGrades.get("4");
            // Without new seat grades, the old map is taken as is. Otherwise the old "2" and "4"
            // sets are unioned into the new map, which must therefore be mutable. For example, old
            // {"X"} and new {"Y"} under "2" give {"X","Y"}.
            if (newSeatGrades == null || newSeatGrades.isEmpty()) {
                newEntryBo.setSeatGrades(oldSeatGrades);
            } else {
                if (air != null) {
                    newSeatGrades.computeIfAbsent("2", k -> new HashSet<>(4)).addAll(air);
                }
                if (train != null) {
                    newSeatGrades.computeIfAbsent("4", k -> new HashSet<>(4)).addAll(train);
                }
            }
        }

    }

    /**
     * Used when the row was not imported from invoice cloud. It does nothing unless the row type
     * carries an expenseitem property.
     */
    private void executeMergeNull( ExpenseEntryBO newExpItem, DynamicObject oldItem){
        ExpenseEntryBO newEntryBo = newExpItem;
        DynamicObject oldEntry = oldItem;

        if(newExpItem.getSeatGrades()!=null){
            logger.info("座位等级： {}", SerializationUtils.toJsonString(newExpItem.getSeatGrades()));
        }

        if(oldEntry.getDynamicObjectType().getProperty("expenseitem")!=null) {
            DynamicObject item = oldEntry.getDynamicObject("expenseitem");
            boolean isOffset;

            // 未读取到费用项目，不处理座位等级
            if(item == null) {
                // With no expense item on the row, offset depends only on the new invoice's own
                // two flags.
                isOffset = newEntryBo.getInvoiceIsOffset() && newEntryBo.getIsOffset();
            } else {
                DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
                //后去归属到非普通费用项目上的机票火车票座位等级（头等舱等）字段
                if (attributeProp != null) {
                    String attribute = item.getString("attribute");
                    DynamicObjectCollection seatGradeDC = oldEntry.getDynamicObjectCollection("mulseatgrade");
                    Set<String> seat = seatGradeDC.stream().map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name")).collect(Collectors.toSet());
                    Map<String, Set<String>> seatGrades = newEntryBo.getSeatGrades();
                    if (seatGrades == null) {
                        seatGrades = Maps.newHashMapWithExpectedSize(2);
                    }
                    // Existing seats in the new BO for the same attribute key are kept, and the
                    // row's seats are added to them.
                    if (StringUtils.equals(attribute, "2") || StringUtils.equals(attribute, "4")) {
                        Set<String> seatSet = seatGrades.get(attribute) == null ? new HashSet<>(4) : seatGrades.get(attribute);
                        seatSet.addAll(seat);
                        seatGrades.put(attribute, seatSet);
                    }
                    logger.info("座位等级： {}", SerializationUtils.toJsonString(seatGrades));
                    newEntryBo.setSeatGrades(seatGrades);
                }
                newEntryBo.setExpenseItemId((Long) item.getPkValue());
                // The expense item's offset setting combines with the new invoice's offsettable
                // flag.
                isOffset = getItemOffset(item) && newEntryBo.getInvoiceIsOffset();
            }

            boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
            newEntryBo.setIsOffset(isOffset && orgOffset);

            BigDecimal offsetAmount = BigDecimal.ZERO;
            // When offsetting, the whole tax amount is the offset amount, so the in/out amount is
            // zero. For example, 130 tax gives offset 130 and in/out 0. The organisation setting
            // again does not affect this amount.
            if (isOffset) {
                offsetAmount = newEntryBo.getTaxAmount();
            }
            newEntryBo.setOffsetAmount(offsetAmount);
            newEntryBo.setItemInOutAmount(newEntryBo.getTaxAmount().subtract(offsetAmount));
        }

    }

    private boolean getItemOffset(DynamicObject item) {
        // Item types that carry "attribute" keep their offset flag in "isoffset"; all others keep
        // it in "offset".
        DynamicProperty attributeProp = item.getDynamicObjectType().getProperty("attribute");
        if (attributeProp != null) {
            return item.getBoolean("isoffset");
        } else {
            return item.getBoolean("offset");
        }
    }

}
