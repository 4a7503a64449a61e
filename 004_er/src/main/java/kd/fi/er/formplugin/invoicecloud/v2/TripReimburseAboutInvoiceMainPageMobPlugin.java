/*
 * Mobile form plugin for a trip reimbursement bill that keeps invoice rows ("invoiceentry",
 * "invoiceitementry") in step with trip rows ("tripentry") and the item rows nested under each
 * trip row ("entryentity"). When the bill is bound, it shows the invoice count and total, but only
 * if the invoice cloud is enabled for the cost company. When the invoice cloud is disabled, it
 * strips the rows that came from the cloud and recomputes the trip amounts. Deleting trip rows
 * drops the invoice heads whose items are gone, and deleting invoices subtracts their amounts from
 * the matching item rows. The nested-item methods depend on which trip row is current, so they
 * select a trip row before they read or delete items.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 人员行程上的发票插件功能类
 **/
public class TripReimburseAboutInvoiceMainPageMobPlugin extends AbstractImportInvoiceForReimPlugin {
    private static final Log log = LogFactory.getLog(TripReimburseAboutInvoiceMainPageMobPlugin.class);

    /**
     * Key of the item entry nested under each trip row; writes to it pass the parent trip row
     * index as a second index.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";

    /**
     * Key of the parent trip entry whose rows each own an item collection.
     */
    private final String TRIP_ENTRY = "tripentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // On top of the parent's listeners, only the invoice count label is added here.
        this.addClickListeners("lbl_invoicecount");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both calls act on the freshly created entity before any invoice import; the bill id is
        // generated only when it is absent.
        APIHelper.getBillNoCachedInCloud(getModel().getDataEntity());
        ErCommonUtils.genBillIdIfNotExist(this.getModel());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        this.handleDeleteAttachment(closedCallBackEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the parent's binding so the labels reflect the loaded invoice rows.
        updateInvoiceLabel();
        ShowInvoiceCloudPageUtil.registCheckback(this);

    }


    /**
     * Leaves both labels untouched when there is no cost company or its invoice cloud is disabled.
     * Otherwise the count is the sum of "count" over the invoice head rows, and the amount is the
     * sum of "totalamount", or zero when there are no rows. Example: heads with count 1 and 2 and
     * totals 100.00 and 50.50 show "3" and 150.50, formatted for the current user.
     */
    private void updateInvoiceLabel() {
        boolean invoiceIsEnabled = false;
        DynamicObject newCostCompanyDO = this.getCostCompanyDO();
        if (newCostCompanyDO != null) {
            invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
        }
        if (invoiceIsEnabled) {
            DynamicObjectCollection invoiceHeadEntryDOs = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry");
            int invoiceCount = invoiceHeadEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
            BigDecimal invoiceAmount = invoiceHeadEntryDOs.stream().map(invoiceHeadDO -> invoiceHeadDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            Label invoiceCountLab = this.getControl("lbl_invoicecount");
            Label invoiceAmountLab = this.getControl("lbl_totalamount");
            invoiceCountLab.setText(String.valueOf(invoiceCount));

            // Fallback sign and precision, kept only when the invoice currency set in the company
            // parameter cannot be loaded.
            Integer amtprecision = 4;
            String sign = "￥";
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
            // A distinct invoice currency, when the company parameter names one that differs from
            // the bill currency, flags the bill and supplies the sign and precision. In every
            // other case the bill's own currency supplies them.
            if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
                this.getModel().setValue("iscurrency", true);
                String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
                DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
                if (invoiceCurrency != null) {
                    sign = invoiceCurrency.getString("sign");
                    amtprecision = invoiceCurrency.getInt("amtprecision");
                }
            } else {
                sign = currency.getString("sign");
                amtprecision = currency.getInt("amtprecision");
            }
            String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceAmount);
            invoiceAmountLab.setText(formatMoneyByUser);
        }
    }

    @Override
    protected void processWhenInvoiceIsDisable() {
        // First collects, in ascending order, the head rows whose source is the invoice cloud, and
        // deletes them in a single call so that no index shifts partway through.
        DynamicObjectCollection invoiceHeadDOs = this.getModel().getEntryEntity("invoiceentry");
        List<Integer> rowIndexFromInvoiceCloud = Lists.newArrayList();
        for (int rowIndex = 0; rowIndex < invoiceHeadDOs.size(); rowIndex++) {
            String invoiceFrom = invoiceHeadDOs.get(rowIndex).getString("invoicefrom");
            if (StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())) {
                rowIndexFromInvoiceCloud.add(rowIndex);
            }
        }
        if (!rowIndexFromInvoiceCloud.isEmpty()) {
            this.getModel().deleteEntryRows("invoiceentry", rowIndexFromInvoiceCloud.stream().mapToInt(i -> i).toArray());
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection tripEntryDOs = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
        for (DynamicObject tripEntry : tripEntryDOs) {
            // Cloud-sourced item rows are removed straight from each trip row's collection rather
            // than through deleteEntryRows.
            tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).removeIf(entry -> StringUtils.equals(entry.getString("itemfrom"), ItemFrom.InvoiceCloud.getValue()));
            // The trip amount becomes the sum of "orientryamount" over the remaining items.
            // Example: items of 200 (cloud) and 80 (manual) leave 80; a trip row with no items
            // left gets zero.
            BigDecimal reimburseAmount = tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream().map(entry -> entry.getBigDecimal("orientryamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // Written through the model, using the property and the row object, so the change goes
            // through the data model instead of a plain field write.
            this.getModel().setValue(tripEntry.getDynamicObjectType().getProperty("triporiamount"), tripEntry, reimburseAmount);
        }

    }

    @Override
    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        // The attachment panel shows only when the cost company has a primary key and its invoice
        // cloud is enabled.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
        this.getView().setVisible(invoiceIsEnabled, "invoiceattachpanel");
    }


    @Override
    protected String getItemEntryEntityKey() {
        return TRIP_ITEM_ENTRY;
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        IDataModel model = this.getModel();
        // Flattens the item rows of every trip row into one list, in trip-row order and then item
        // order.
        return (List) model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream())
                .collect(Collectors.toList());
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        // Only deletions of trip rows are handled; other entries get just the parent's behaviour.
        if (StringUtils.equals(name, TRIP_ENTRY)) {
            Collection<DynamicObject> tripItemEntryDOs = this.getAllItemEntryDOs();
            Set<Long> existItemIds = tripItemEntryDOs.stream().map(ItemDOs -> (Long) ItemDOs.getPkValue()).collect(Collectors.toSet());
            // Adding 0 keeps invoice item rows whose itementryid is 0, meaning they are tied to no
            // item, so their heads are never deleted here.
            existItemIds.add(0L);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection invoiceItemEntryDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
            DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            // Collects the heads of invoice item rows whose item no longer exists. Example: after
            // a trip row holding item 11 is deleted, rows (item 11, head 5) and (item 0, head 6)
            // mark only head 5.
            Set<Long> needDelInvoiceHeadIds = invoiceItemEntryDOs.stream()
                    .filter(invoiceItemDO -> !existItemIds.contains(invoiceItemDO.getLong("itementryid")))
                    .map(invoiceItemDO -> invoiceItemDO.getLong("invoiceheadentryid")).collect(Collectors.toSet());

            if (!needDelInvoiceHeadIds.isEmpty()) {
                List<Integer> needDelRowIndexs = Lists.newArrayList();
                // Scans from the end, so the indices passed to deleteEntryRows are in descending
                // order.
                for (int rowIndex = invoiceHeadEntryDOs.size() - 1; rowIndex >= 0; rowIndex--) {
                    DynamicObject invoiceHeadDO = invoiceHeadEntryDOs.get(rowIndex);
                    Long invoiceHeadId = (Long) invoiceHeadDO.getPkValue();
                    if (needDelInvoiceHeadIds.contains(invoiceHeadId)) {
                        needDelRowIndexs.add(rowIndex);
                    }
                }
                if (!needDelRowIndexs.isEmpty()) {
                    log.info("需要删除的发票分录序号是:" + needDelInvoiceHeadIds);
                    this.getModel().deleteEntryRows("invoiceentry", needDelRowIndexs.stream().mapToInt(i -> i).toArray());
                }
            }
        }

    }


    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        // Tells the mapping service that items are trip items rather than expense items.
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    // 发票删除后调整对应的差旅项目分录金额
    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
        // Map keys are item-row primary keys, and the values carry the amounts of the removed
        // invoices. The method returns early when there are no trip rows or nothing to adjust.
        IDataModel model = this.getModel();
        int tripEntryRowCount = model.getEntryRowCount(TRIP_ENTRY);
        if (tripEntryRowCount < 1) {
            log.info("差旅报销单无行程分录数据");
            return;
        }
        if (adjuestItemEntryBOs.isEmpty()) {
            log.info("没有需要调整的差旅项目分录");
            return;
        }

        // Only the trip row holding the first key is made current, and only that row's items are
        // adjusted afterwards. If the key is 0 or matches nothing, the current trip row stays as
        // it was.
        selectTripEntryByTripItemId(Lists.newArrayList(adjuestItemEntryBOs.keySet()).get(0));

        int tripEntryIndex = model.getEntryCurrentRowIndex(TRIP_ENTRY);

        DynamicObjectCollection tripItemEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY).get(tripEntryIndex).getDynamicObjectCollection(TRIP_ITEM_ENTRY);

        // Item rows are matched by primary key; rows whose key is not in the map keep their
        // values.
        for (int index = tripItemEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject expenseEntryDO = tripItemEntryDOs.get(index);
            if (adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())) {
                AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());
                // These reads pass only the item index, so they depend on the trip row selected
                // above; the writes below pass tripEntryIndex explicitly.
                BigDecimal oldTotalAmount = (BigDecimal) model.getValue("orientryamount", index);
                BigDecimal oldTaxAmount = (BigDecimal) model.getValue("taxamount", index);
                BigDecimal oldExcludeAmout = (BigDecimal) model.getValue("notaxamount", index);
                BigDecimal oldDeductibleTax = (BigDecimal) model.getValue("deductibletax", index);
                // Each amount drops by the removed invoice's share. Example: old total 500, tax
                // 30, no-tax 470, minus invoice 200/12/188, gives 300/18/282.
                BigDecimal newTotalAmount = oldTotalAmount.subtract(adjusetItemEntryBO.getTotalAmount());
                BigDecimal newTaxAmount = oldTaxAmount.subtract(adjusetItemEntryBO.getTaxAmount());
                BigDecimal newExcludeAmount = oldExcludeAmout.subtract(adjusetItemEntryBO.getExcludeTaxAmount());
                // Deductible tax is also reduced by the invoice's tax amount.
                BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjusetItemEntryBO.getTaxAmount());
                if (adjusetItemEntryBO.getTaxRate() != null) {
                    // The rate is stored as a percentage, so 0.06 becomes 6. A null rate stores
                    // zero.
                    model.setValue("taxrate", BigDecimal.valueOf(100L).multiply(adjusetItemEntryBO.getTaxRate()), index, tripEntryIndex);
                } else {
                    model.setValue("taxrate", BigDecimal.ZERO, index, tripEntryIndex);
                }
                model.setValue("orientryamount", newTotalAmount, index, tripEntryIndex);
                model.setValue("orientryappamount", newTotalAmount, index, tripEntryIndex);
                model.setValue("airportconstructionfee", adjusetItemEntryBO.getAirportConstructionFee(), index, tripEntryIndex);
                // Negative tax is clamped to zero, and the no-tax amount then takes the whole new
                // total. Example: tax 10 minus 12 gives 0, and no-tax equals the new total.
                if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("taxamount", BigDecimal.ZERO, index, tripEntryIndex);
                    model.setValue("notaxamount", newTotalAmount, index, tripEntryIndex);
                } else {
                    model.setValue("taxamount", newTaxAmount, index, tripEntryIndex);
                    model.setValue("notaxamount", newExcludeAmount, index, tripEntryIndex);
                }
                // Deductible tax is clamped at zero in the same way.
                if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("deductibletax", BigDecimal.ZERO, index, tripEntryIndex);
                } else {
                    model.setValue("deductibletax", newDeductibleTax, index, tripEntryIndex);
                }
                // Invoice code and number are replaced by the adjusted union values, shortened by
                // the InvoiceUtils limit helpers.
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()), index, tripEntryIndex);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()), index, tripEntryIndex);
                ReimburseUtils.setSeatGrades(this.getModel(), index, tripEntryIndex, adjusetItemEntryBO.getSeatGrade());
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(true), ErCommonUtils.getPk(expenseEntryDO.getPkValue()), getView());
                DynamicObject expenseitem = expenseEntryDO.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    // Offset stays true only when the mapped invoices allow offset and, if an
                    // expense item is set, that item is also marked "isoffset".
                    invoiceOffset = invoiceOffset && expenseitem.getBoolean("isoffset");
                }
                model.setValue("offset", invoiceOffset, index);
            }
        }
    }

    /**
     * Makes current the first trip row that contains the given item id. An id of 0 is skipped with
     * a log entry, and an id with no match leaves the current row unchanged.
     */
    private void selectTripEntryByTripItemId(Long tripItemEntryId) {
        if (Objects.equals(tripItemEntryId, Long.valueOf("0"))) {
            log.info("需要删除的差旅项目分录entryid为0, 不删除" + tripItemEntryId);
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection tripEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);

        for (int i = 0; i < tripEntryDOs.size(); i++) {
            DynamicObject tripEntryDO = tripEntryDOs.get(i);
            DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            boolean anyMatch = tripItemEntryDOs.stream()
                    .anyMatch(tripItemEntryDO -> Objects.equals(tripItemEntryDO.getPkValue(), tripItemEntryId));
            if (anyMatch) {
                model.setEntryCurrentRowIndex(TRIP_ENTRY, i);
                break;
            }
        }
    }

    // 差旅项目删除后触发的服务实现
    // 一个人员行程下,多个项目
    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
        // An empty set returns at once. Otherwise the current trip row is remembered so it can be
        // restored after each trip row has been visited.
        if (needDelItemEntryId.isEmpty()) {
            return;
        }
        IDataModel model = this.getModel();
        int tripEntryIndex = model.getEntryCurrentRowIndex(TRIP_ENTRY);
        DynamicObjectCollection tripEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);
        for (int i = 0; i < tripEntryDOs.size(); i++) {
            List<Integer> needDelRowIndexs = Lists.newArrayList();
            DynamicObjectCollection tripItemEntryDOs = tripEntryDOs.get(i).getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            // Matching item indices are collected from the end, giving a descending list for
            // deletion.
            for (int index = tripItemEntryDOs.size() - 1; index >= 0; index--) {
                DynamicObject tripItemEntryDO = tripItemEntryDOs.get(index);
                if (needDelItemEntryId.contains(tripItemEntryDO.getPkValue())) {
                    needDelRowIndexs.add(index);
                }
            }
            if (!needDelRowIndexs.isEmpty()) {
                AbstractGrid grid = this.getView().getControl(TRIP_ENTRY);
                // Selecting trip row i first makes the following item-entry deletion apply to that
                // trip row's items.
                grid.selectRows(i);
                model.deleteEntryRows(TRIP_ITEM_ENTRY, needDelRowIndexs.stream().mapToInt(j -> j).toArray());
            }
        }
        AbstractGrid grid = this.getView().getControl(TRIP_ENTRY);
        // Restores the selection that was current before the loop.
        grid.selectRows(tripEntryIndex);
    }


    @Override
    public boolean isPc() {
        // This form runs on mobile, so the PC-only paths are not taken.
        return false;
    }

    @Override
    public String getCustomeEventName() {
        // No custom event name and no close-callback key are used by this plugin.
        return "";
    }

    @Override
    protected String getCloseCallBackKey() {
        return "";
    }


    @Override
    public void showInvoiceList(List<String> serialNos) {

        // A null or empty serial list only logs. Otherwise the cost company's cloud config is
        // loaded and the invoices are listed in the mini program.
        if (serialNos != null && !serialNos.isEmpty()) {

            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(this.getCostCompanyDO()));

            ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
        } else {

            log.info("发票序列号为空, 不需要查看发票");
        }

    }


}
