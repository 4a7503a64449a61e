/*
 * Connects imported invoices to the expense detail entry ("expenseentryentity") of a daily
 * reimbursement bill on the PC form. The base plugin drives the invoice flow. It gets the
 * expense-item bill type and the entry-creation and before-import services from here, and calls
 * back into the row hooks here. Those hooks subtract the amounts of deleted invoices, delete rows,
 * or add invoice edit deltas, always finding rows by primary key against the same entry
 * collection. Clicking a row's invoice number gathers invoice serial numbers from three sources
 * and shows them. Deleting invoice rows re-derives each expense row's goods name, and toggling
 * auto-mapping switches which buttons are visible.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DailyReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCPlugin.class);

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // The same bill type is also handed to ExpenseItemSelectListener in registerListener.
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // The base update runs first, so the offset refresh works on the data it has just written.
        super.loadAfterProcessUpdateData(context);
        // 刷新抵扣状态
        InvoiceOffsetUtils.refreshPage(getModel());
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // Passes the base class's isOrgOffset flag, so created rows follow the org-level offset
        // setting.
        return new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel(), this.isOrgOffset());
    }

    /**
     * 点击明细行的发票号码时，显示该明细行关联的全部发票
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);
        String fieldName = hlcEvent.getFieldName();
        int rowIndex = hlcEvent.getRowIndex();
        if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The grid row index is used directly as a position in the expense entry collection,
            // so the two must stay in the same order.
            DynamicObject expenseEntryDO = dataEntity.getDynamicObjectCollection("expenseentryentity").get(rowIndex);
            Long expenseItemEntryId = (Long) expenseEntryDO.getPkValue();
            // 可能是拆分得到的行，需要取出拆分来源的源头行id
            Long invoiceFromEntryId = expenseItemEntryId;
            // A split row keeps its invoices on the row it was split from, and "splitline" holds
            // that row's id as a numeric string; a non-numeric value makes parseLong throw
            // NumberFormatException.
            if (expenseEntryDO.getBoolean("invoicefromparent")) {
                invoiceFromEntryId = Long.parseLong(expenseEntryDO.getString("splitline"));
            }
            // 根据源头行id查询发票流水号
            List<String> serialNos = new ArrayList<String>();
            List<String> serialNosByItemEntryId = getSerialNosByItemEntryId(invoiceFromEntryId);
            serialNos.addAll(serialNosByItemEntryId);
            // 通过发票号码+发票代码查询发票流水号
            String rawInvoiceNo = expenseEntryDO.getString("invoiceno_entry");
            String rawInvoiceCode = expenseEntryDO.getString("invoicelink");
            if (StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)) {
                // The fields hold comma-joined values, so "001,002" yields {"001","002"}.
                // Sets.newHashSet gives mutable copies, so the raw joined strings can be added
                // next.
                Set<String> invoiceNos = Sets.newHashSet(Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet()));
                Set<String> invoiceCodes = Sets.newHashSet(Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet()));
                // 拆分后的值和原始值都参与查询
                invoiceNos.add(rawInvoiceNo);
                invoiceCodes.add(rawInvoiceCode);
                List<String> serialNosByInvoiceNoAndCode = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                serialNos.addAll(serialNosByInvoiceNoAndCode);
            }
            // The invoice-to-expense mapping entry is filtered by this row's own id, not by the
            // split source id. Rows linked only through the mapping are still found this way.
            Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense")
                    .stream()
                    .filter(entry -> Objects.equals(entry.getLong("expenseentryid"), expenseItemEntryId))
                    .map(entry -> entry.getLong("invoiceentryid"))
                    .collect(Collectors.toSet());
            // Keeps the invoice rows whose primary key is in the mapped id set and takes their
            // serial numbers.
            List<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry")
                    .stream()
                    .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                    .map(entry -> entry.getString("serialno"))
                    .collect(Collectors.toList());
            serialNos.addAll(mapSerialNos);
            // The three lookups can return the same serial number, and the combined list is passed
            // on without removing duplicates.
            showInvoiceList(serialNos);
        }
    }


    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
        IDataModel model = this.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryDOs = bill.getDynamicObjectCollection("expenseentryentity");
        for (int index = expenseEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(index);
            // The map is keyed by expense entry primary key, so only rows that lost invoices are
            // adjusted.
            if (adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())) {
                AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());
                BigDecimal oldTotalAmount = (BigDecimal) model.getValue("expenseamount", index);
                BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                BigDecimal oldExcludeAmout = (BigDecimal) model.getValue("orientryamount", index);
                BigDecimal newTotalAmount = (oldTotalAmount.subtract(adjusetItemEntryBO.getTotalAmount()));
                BigDecimal newTaxAmount = (oldTaxAmount.subtract(adjusetItemEntryBO.getTaxAmount()));
                BigDecimal newExcludeAmount = (oldExcludeAmout.subtract(adjusetItemEntryBO.getExcludeTaxAmount()));
                model.setValue("expenseamount", newTotalAmount, index);
                model.setValue("expeapproveamount", newTotalAmount, index);
                model.setValue("airportconstructionfee", adjusetItemEntryBO.getAirportConstructionFee(), index);
                if (adjusetItemEntryBO.getTaxRate() != null) {
                    // The business object carries the rate as a fraction and the field stores a
                    // percentage, so 0.06 becomes 6. A null rate stores 0.
                    model.setValue("taxrate", BigDecimal.valueOf(100).multiply(adjusetItemEntryBO.getTaxRate()), index);
                } else {
                    model.setValue("taxrate", BigDecimal.ZERO, index);
                }
                // 扣减后的税额如果是负数，则保存0即可
                if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("taxamount", BigDecimal.ZERO, index);
                    // 不含税金额即为总金额
                    model.setValue("orientryamount", newTotalAmount, index);
                } else {
                    model.setValue("taxamount", newTaxAmount, index);
                    model.setValue("orientryamount", newExcludeAmount, index);
                }
                // The invoice code and number fields are rebuilt from the remaining invoices,
                // trimmed by the InvoiceUtils limit helpers.
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()), index);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()), index);
                // The offset flag is true only when the invoices mapped to this row allow offset.
                // If the row has an expense item, that item's "offset" flag must also be true;
                // with no item, the invoice result alone decides.
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(true), ErCommonUtils.getPk(expenseEntryDO.getPkValue()), this.getView());
                DynamicObject expenseitem = expenseEntryDO.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    invoiceOffset = invoiceOffset && expenseitem.getBoolean("offset");
                }
                model.setValue("offset", invoiceOffset, index);
            }
        }
    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
        IDataModel model = this.getModel();
        DynamicObjectCollection expenseEntryDOs = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        // Iterating from the end means each deletion shifts only rows that have already been
        // visited, so every remaining index stays valid.
        for (int index = expenseEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(index);
            if (needDelItemEntryId.contains(expenseEntryDO.getPkValue())) {
                model.deleteEntryRow("expenseentryentity", index);
            }
        }
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DailyReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    @Override
    public boolean isPc() {
        return true;
    }

    @Override
    public String getCustomeEventName() {
        // No custom event name is used for this form, so an empty string is returned.
        return "";
    }

    /**
     * 获取明细分录标识
     */
    @Override
    protected String getItemEntryEntityKey() {
        // The same entry key is hard-coded across this class; the base class gets it through this
        // method.
        return "expenseentryentity";
    }

    /**
     * 获取明细分录下所有行
     */
    @Override
    protected DynamicObjectCollection getAllItemEntryDOs() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        return dataEntity.getDynamicObjectCollection("expenseentryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is only added when the form actually contains that control, which
        // avoids registering against a missing control.
        if (this.getControl("advcontoolbarap3") != null) {
            this.addItemClickListeners("advcontoolbarap3");
        }
        // 费用项目选择监听器
        ExpenseItemSelectListener.register(this.getView(), this.getModel(), this.getBillType());
    }

    /**
     * 自动匹配勾选后重新调整界面
     */
    private void toggleAutoMapInvoice(boolean isAutoMapInvoice) {
        // 匹配发票按钮
        this.getView().setVisible(!isAutoMapInvoice, "mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno");
        // 分录上的匹配发票按钮
        this.getView().setVisible(!isAutoMapInvoice, "mapinvoiceentry", "mapinvoicebyinvoicenoentr");
        // 合并及导入发票按钮
        this.getView().setVisible(isAutoMapInvoice, "merge", "expenseimportinvoice");
        // 切换自动匹配后动态显示单行发票导入
        this.showSingleLineImportInvoice(isAutoMapInvoice);
    }

    /**
     * 按发票修改的差额更新对应明细行的金额和发票信息
     *
     * @param expenseItemEntryId 明细行id
     * @param invoiceEditItemBean 发票修改差额
     */
    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 明细分录中匹配的行
        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        // Rows are searched linearly by primary key, and the return stops at the first match. If
        // no row has the id, nothing is changed.
        for (int i = 0; i < expenseEntrys.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntrys.get(i);
            if (Objects.equals(expenseItemEntryId, expenseEntryDO.getPkValue())) {
                log.info("修改第" + (i + 1) + "行数据");
                BigDecimal reimAmount = (BigDecimal) model.getValue("expenseamount", i);
                BigDecimal airportConstructionFeeAmount = (BigDecimal) model.getValue("airportconstructionfee", i);
                BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", i);
                BigDecimal excludedAmount = (BigDecimal) model.getValue("orientryamount", i);
                // 在原金额上加上发票修改产生的差额
                model.setValue("expenseamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()), i);
                model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), i);
                model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), i);
                model.setValue("orientryamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), i);
                //修改完发票之后需要修改对应原始发票字段
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), i);
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), i);
                return;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 动态处理按钮的显示和隐藏
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "automapinvoice")) {
            // Reads the new value from the first change-set entry. It is unboxed when passed to
            // toggleAutoMapInvoice, so a null value would throw NullPointerException.
            Boolean isAutoMapInvoice = (Boolean) e.getChangeSet()[0].getNewValue();
            toggleAutoMapInvoice(isAutoMapInvoice);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // Only operations backed by DefaultEntityOperate are logged. The operation itself is
        // neither altered nor cancelled here.
        if (source instanceof DefaultEntityOperate) {
            DefaultEntityOperate op = (DefaultEntityOperate) source;
            String key = op.getOperateKey();
            String opName = op.getOperateName().getLocaleValue();
            String formId = this.getView().getFormShowParameter().getFormId();
            log.info(String.format("页面%s(pageId=%s)执行%s(%s)操作)", formId, this.getView().getPageId(), opName, key));
        }
    }

    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        super.beforeDeleteEntry(e);
        log.info("清空分录：" + e.getEntryProp().getName());
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // Logging happens before the row is removed, while its data is still in the model.
        InvoiceUtils.outLogInfo(e, this.getModel());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Goods names are re-synced only when rows of the invoice entry are deleted. Other entries
        // only reach the log call at the end.
        if (StringUtils.equals(name, "invoiceentry")) {
            IDataModel model = this.getModel();
            //同步所选发票商品到摘要
            DynamicObjectCollection invoiceEntryDOs = model.getEntryEntity("invoiceentry");
            DynamicObjectCollection invoiceItemDOs = model.getEntryEntity("invoiceitementry");
            //所有发票id
            Set<Long> existInvoiceIds = invoiceEntryDOs.stream().map(entry -> (Long) entry.getPkValue()).filter(id -> !Objects.equals(id, 0L)).collect(Collectors.toSet());
            //所有明细的id和商品名称
            Map<Long, String> expenseEntryIdToGoodName = invoiceItemDOs.stream().filter(entry -> existInvoiceIds.contains(entry.getLong("invoiceheadentryid")) && !Objects.equals(entry.getLong("itementryid"), 0L) && StringUtils.isNotBlank(entry.getString("goodsname"))).collect(Collectors.toMap(entry -> entry.getLong("itementryid"), entry -> entry.getString("goodsname"), (v1, v2) -> v1));
            // 将匹配好的商品名称记录到摘要字段
            DynamicObjectCollection expenseEntryDOs = model.getEntryEntity("expenseentryentity");
            for (int i = 0; i < expenseEntryDOs.size(); i++) {
                DynamicObject dynamicObject = expenseEntryDOs.get(i);
                Long expenseEntryId;
                // Split rows read the goods name of their source row, matching how the hyperlink
                // lookup resolves "splitline".
                if (dynamicObject.getBoolean("invoicefromparent")) {
                    expenseEntryId = Long.valueOf(dynamicObject.getString("splitline"));
                } else {
                    expenseEntryId = (Long) dynamicObject.getPkValue();
                }
                String goodName = expenseEntryIdToGoodName.get(expenseEntryId);
                // A row with no matching goods line is set to an empty string, which clears a name
                // left over from a deleted invoice.
                model.setValue("expensegoodsname", StringUtils.defaultIfBlank(goodName, ""), i);
            }
        }
        // Runs for every entry deletion, after any goods-name sync, so the log reflects the
        // updated model.
        InvoiceUtils.outLogInfo(e, this.getModel());
    }
}
