/*
 * Fills the expense-detail entry rows of a data model from an InvoiceContext's expense-entry BOs.
 * process filters out zero-amount invoices when a configuration value asks for it, sorts by happen
 * date, picks an existing row by entry id or creates one, and passes each BO to the inherited
 * genExpenseItemEntry. createExpenseItemEntry writes the row, including local-currency amounts
 * refreshed from the exchange rate. Unlike the mobile variant, the expense item and offset flag
 * come straight from the BO. Fallback cost company and department come from this model's own
 * header.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

import org.apache.commons.lang3.ObjectUtils;

public class CreateExpenseItemEntryServiceImpl extends CreateEntryService {

    private final static Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);

	/**
	 * Entry-entity key used to read, create and address the expense-detail rows.
	 */
	private final String EXPENSE_ITEM_ENTRY = "expenseentryentity";

    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
    	super(invoiceContext);
        this.dataModel = dataModel;
    }
    
    /**
     * Lets the caller decide whether tax, deductible and in/out amounts are taken from the invoice
     * or zeroed.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process(){
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // 配置为"0"时，金额为0的发票不生成费用明细
        String zeroCreate = ErStdConfig.getInvoiceZeroAmountCreateItem();
        if (StringUtils.equals(zeroCreate, "0")){
            expenseEntryBOs = expenseEntryBOs.stream()
                    .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0).collect(Collectors.toList());
        }
        // The emptiness check comes after the filter, so a context holding only zero-amount BOs
        // also stops here when filtering is on.
        if (expenseEntryBOs.size() <= 0){
            log.info("未导入任何有效发票");
            return;
        }
        DynamicObjectCollection expenseEntrys = dataModel.getDataEntity(true).getDynamicObjectCollection(EXPENSE_ITEM_ENTRY);

        /** 分录id与其在分录集合中的行索引的映射 */
        Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntrys.size());
        // Maps existing row ids to their positions so a BO with a known entry id overwrites its
        // row. If two rows share an id, the later index wins.
        for (int i = 0; i < expenseEntrys.size(); i++) {
            rowIndexByEntryId.put(expenseEntrys.get(i).getLong("id"), i);
        }
        // 按发生日期(happendate)排序后，再生成费用明细
        expenseEntryBOs.sort((entry1, entry2)->{
            // A missing happen date counts as today, so an undated entry sorts after yesterday's
            // and before tomorrow's.
            return ObjectUtils.defaultIfNull(entry1.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))
                    .compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now())));
        });

        for (ExpenseEntryBO expenseEntryBO : expenseEntryBOs) {
            int rowIndex;
            // New rows are not added to the map, so two unmatched BOs with the same entry id each
            // create a row.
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
     * Writes one BO into the existing row at rowIndex and stamps the row object's id with the BO's
     * entry id, so a later run reuses this row.
     */
    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateExpenseItemEntryServiceImpl 费用明细信息: "+expenseEntryBO+"， rowIndex："+rowIndex+", parentIndex："+parentIndex);
        DynamicObject expenseEntryDO = this.dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        log.info("创建费用明细分录行号是:" + rowIndex + ", id是:" + expenseEntryBO.getEntryId());
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        dataModel.setValue("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        // The BO's expense item always replaces the row's here, and copyItem may still replace it
        // afterwards.
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);
        // The offset flag follows the BO alone, whatever isOrgOffset is.
        if(expenseEntryBO.getIsOffset()){
            dataModel.setValue("offset", expenseEntryBO.getIsOffset(), rowIndex);
        }   else {
            dataModel.setValue("offset", false, rowIndex);
        }

        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);

        // 根据分录币种确定汇率
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(), dataModel);
        // If the lookup returns no quote type or no rate, quote type "0" and rate 1 are used.
        String quoteType = (String)ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = (BigDecimal)ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        if (dataModel.getProperty("expquotetype")!= null){
            dataModel.setValue("expquotetype", quoteType, rowIndex);
        }
        dataModel.setValue("exchangerate", exchangeRate, rowIndex);

        dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        // Each local-currency amount is refreshed only after exchangerate, entrycurrency and
        // expquotetype are on the row, because the helper is given those field names to read from.
        // Moving these calls earlier would compute from values not yet set.
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(),
                "currexpenseamount", "exchangerate", "entrycurrency", "expquotetype", rowIndex);
        dataModel.setValue("expeapproveamount", expenseEntryBO.getTotalAmount(), rowIndex);
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(),
                "expeapprovecurramount", "exchangerate", "entrycurrency", "expquotetype", rowIndex);

        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);

        // Without offset, every tax-related field, deductible tax and the in/out amount are
        // zeroed, and the original amount is the full total. With offset, the rate becomes a
        // percentage (0.09 is stored as 9) and the amounts come from the BO.
        if (!isOrgOffset) {
            dataModel.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("taxamount", BigDecimal.ZERO, rowIndex);
            if (dataModel.getProperty("approvetax") != null){
                dataModel.setValue("approvetax", BigDecimal.ZERO, rowIndex);
            }
            dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("orientryamount",  expenseEntryBO.getTotalAmount(), rowIndex);
            dataModel.setValue("iteminoutamount", BigDecimal.ZERO, rowIndex);
        }  else {
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            // 税额直接从BO里取
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            if (dataModel.getProperty("approvetax") != null) {
                // Approved tax copies the tax amount just written to the row, so this must follow
                // that setValue.
                dataModel.setValue("approvetax", dataModel.getValue("taxamount", rowIndex), rowIndex);
            }
            dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
            dataModel.setValue("iteminoutamount", expenseEntryBO.getItemInOutAmount(), rowIndex);
        }

        dataModel.setValue("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex);
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);
        dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()), rowIndex);
        dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()), rowIndex);
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        if (goodsNameProp != null){
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }
        // Runs after all BO fields are set, so selected-row or header defaults are applied last.
        copyItem(rowIndex);
        dataModel.setValue("remark", expenseEntryBO.getRemark(), rowIndex);
    }

    /**
     * With a selected row, its expense item (when present), cost company, cost department and
     * project overwrite the row. Without one, only an empty cost company or department is filled
     * from this model's header costcompany and costdept, as primary keys.
     */
    private void copyItem(int rowIndex){
        // 当直接复制原有行时，最后的费用项目应当跟复制的行一致
        if (curSelectedItem != null) {
            DynamicObject oldExpenseItemDO = curSelectedItem.getDynamicObject("expenseitem");
            if (oldExpenseItemDO != null) {
                // 选中行无费用项目时不覆盖
                dataModel.setValue("expenseitem", ErCommonUtils.getPk(oldExpenseItemDO), rowIndex);
            }

            dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(curSelectedItem.get("entrycostcompany")), rowIndex);
            dataModel.setValue("entrycostdept", ErCommonUtils.getPk(curSelectedItem.get("entrycostdept")), rowIndex);
            dataModel.setValue("std_project", ErCommonUtils.getPk(curSelectedItem.get("std_project")), rowIndex);
        } else {
            // 未选中行时，空的费用承担公司/部门取单据头上的
            if (null == dataModel.getValue("entrycostcompany", rowIndex)) {
                dataModel.setValue("entrycostcompany", ErCommonUtils.getPk(dataModel.getValue("costcompany")), rowIndex);
            }
            if (null == dataModel.getValue("entrycostdept", rowIndex)) {
                dataModel.setValue("entrycostdept", ErCommonUtils.getPk(dataModel.getValue("costdept")), rowIndex);
            }
        }
    }
}
