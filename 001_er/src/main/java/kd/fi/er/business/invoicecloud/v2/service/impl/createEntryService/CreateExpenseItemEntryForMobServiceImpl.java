/*
 * Fills the mobile expense-detail entry rows of a data model from the expense-entry BOs held by an
 * InvoiceContext. process drops near-zero amounts, sorts the rest by happen date, picks for each
 * BO either an existing row with the same entry id or a new row, and hands it to the inherited
 * genExpenseItemEntry. The overridden createExpenseItemEntry then writes that row's fields.
 * Fallback cost department and company come from a second, parent data model. When a selected row
 * is set, its values are copied over the generated ones last.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

/** 供移动端使用的费用明细生成器 */
public class CreateExpenseItemEntryForMobServiceImpl extends CreateEntryService {
    private final static Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);
	/**
	 * Entry-entity key used to read the row collection and also to create and address rows.
	 */
	public static final String EXPENSE_ITEM_ENTRY = "expenseentryentity";
    /**
     * Parent model, read only for its costdept and costcompany when a row has none of its own.
     */
    private IDataModel pDataModel;

    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel) {
    	super(invoiceContext);
        this.dataModel = dataModel;
        this.pDataModel = pDataModel;
    }
    
    /** 是否启用含增退取自发票配置 */
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /** 由调用方指定是否启用含增退 */
    @Deprecated
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem, boolean isOrgOffset) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process(){
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // Nothing is written when the context holds no BOs.
        if (expenseEntryBOs.size() <= 0){
            log.info("未导入任何有效发票");
            return;
        }
        // Amounts whose absolute value is at most 0.000001 are always dropped here. For example,
        // 0.0000005 and -0.000001 are skipped and 0.01 is kept. If every BO is dropped, the loop
        // below does nothing.
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream()
                .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0).collect(Collectors.toList());
        DynamicObjectCollection expenseEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);

        /** 分录id与其在分录集合中的行索引的映射 */
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntrys.size());
        // Maps existing row ids to their positions, so a BO whose entry id is already on a row
        // overwrites that row instead of adding one. If two rows share an id, the later index
        // wins.
        for (int i = 0; i < expenseEntrys.size(); i++) {
            rowIndexByEntryId.put(expenseEntrys.get(i).getLong("id"), i);
        }

        // 按发生日期(happendate)排序后，再生成费用明细
        expenseEntryExcludeZeroBOs.sort((entry1, entry2)->{
            // A missing happen date counts as today, so an undated entry sorts after yesterday's
            // and before tomorrow's.
            return ObjectUtils.defaultIfNull(entry1.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))
                    .compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now())));
        });

        for (ExpenseEntryBO expenseEntryBO : expenseEntryExcludeZeroBOs) {
            int rowIndex;
            // Newly created rows are not added to the map, so two unmatched BOs with the same
            // entry id each get their own new row.
            if (rowIndexByEntryId.containsKey(expenseEntryBO.getEntryId())){
                rowIndex = rowIndexByEntryId.get(expenseEntryBO.getEntryId());
            }
            else{
                rowIndex = dataModel.createNewEntryRow(EXPENSE_ITEM_ENTRY);
            }
            genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex,  -1);
        }
    }

    /**
     * Writes one BO into the row at rowIndex, which must already exist because it is fetched by
     * index. Stamping the row object's id with the BO's entry id lets a later process call find
     * and reuse this row.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateExpenseItemEntryForMobServiceImpl 费用明细信息: "+expenseEntryBO+"， rowIndex："+rowIndex+", parentIndex："+parentIndex);
        DynamicObject expenseEntryDO = this.dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        log.info("创建费用明细分录行号是:" + rowIndex + ", id是:" + expenseEntryBO.getEntryId());
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
        dataModel.setValue("happendate", expenseEntryBO.getHappenDate(), rowIndex);

        // 行上没有费用项目时，取发票上的费用项目
        DynamicObject expenseItemDO = (DynamicObject)this.dataModel.getValue("expenseitem", rowIndex);
        // An expense item already on the row is kept, and the BO's item is only a fallback.
        if (expenseItemDO == null) {
            this.dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);
        }

        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);

        // 根据分录币种确定汇率
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(), dataModel);
        // If the lookup returns no quote type or no rate, quote type "0" and rate 1 are used.
        String quoteType = (String)ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        // 实体上可能没有换算方式字段，所以需要根据属性是否存在进行判断
        if (dataModel.getProperty("expquotetype")!= null){
            dataModel.setValue("expquotetype", quoteType, rowIndex);
        }
        dataModel.setValue("exchangerate", exchangeRate, rowIndex);

        // Both the claimed and the approved amount start from the invoice total including tax.
        dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        dataModel.setValue("expeapproveamount", expenseEntryBO.getTotalAmount(), rowIndex);

        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);
        DynamicObject entrycostdeptDO = (DynamicObject)this.dataModel.getValue("entrycostdept", rowIndex);
        // Empty cost department and company are filled from the parent model's header values,
        // reduced to primary keys.
        if (entrycostdeptDO == null) {
            this.dataModel.setValue("entrycostdept", ErCommonUtils.getPk(this.pDataModel.getValue("costdept")), rowIndex);
        }
        DynamicObject entrycostcompanyDO = (DynamicObject)this.dataModel.getValue("entrycostcompany", rowIndex);
        if (entrycostcompanyDO == null) {
            this.dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(this.pDataModel.getValue("costcompany")), rowIndex);
        }

        // Without offset, tax is zeroed and the original amount is the full total. With offset,
        // the BO rate is stored as a percentage (0.13 becomes 13), the BO tax is copied, and the
        // original amount excludes tax.
        if (!isOrgOffset) {
            dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
        }  else {
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            // 税额直接从BO里取
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);

            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
        }
        dataModel.setValue("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex);
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);
        dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()), rowIndex);
        dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()), rowIndex);
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null){
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }
        // 费用明细的冲销/扣减仅在启用含增退时生效
        boolean isOffset = expenseEntryBO.getIsOffset() && this.isOrgOffset;
        dataModel.setValue("offset", isOffset, rowIndex);

        // Runs after the defaults above, so the selected row's values replace them.
        if (curSelectedItem != null){
            copyItem(rowIndex, expenseEntryBO);
        }
        dataModel.setValue("remark", expenseEntryBO.getRemark(), rowIndex);
    }

    /**
     * Copies the selected row's keys. The expense item is guarded by a null check, but company,
     * department and project are written without one.
     */
    private void copyItem(int rowIndex, ExpenseEntryBO expenseEntryBO){
        // 当直接复制原有行时，最后的费用项目应当跟复制的行一致
        DynamicObject oldExpenseItemDO = curSelectedItem.getDynamicObject("expenseitem");
        if (oldExpenseItemDO != null) {
            // 选中行无费用项目时不覆盖
            dataModel.setValue("expenseitem", ErCommonUtils.getPk(oldExpenseItemDO), rowIndex);
        }

        dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
        dataModel.setValue("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
        dataModel.setValue("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
    }


}
