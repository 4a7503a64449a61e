/*
 * Runs invoice import for a trip reimbursement form in which invoices are pushed into a trip item
 * row of "entryentity", nested under the current "tripentry" row. Each click on an import label or
 * toolbar item first records in the page cache whether the key was "mergebyitem". That cached
 * state, read through the inherited checkCacheClickKey, decides whether the selected row is
 * validated before the click and whether the import service receives that row. The import itself
 * goes through the inherited importInvoiceByExpenseOrTripItem. Offset and special amounts are
 * recomputed when the import dialog closes on PC, and after invoice or item rows are deleted while
 * automapinvoice is on.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;

import org.apache.commons.lang3.StringUtils;

/**
 * 功    能: 差旅报销单-PC-PushTab插件(用于处理差旅子单据和主单据同一张页面，但需点击差旅明细分录后再导入发票PUSH到费用明细分录的插件)
 */
public class ImportInvoiceForTripReimPCByTripItemEntry extends AbstractImportInvoiceForReimPCByItemEntry {

    /**
     * Serves both as the plain import control key and as the close callback key that
     * closedCallBack matches.
     */
    private static final String ENTRY_IMPORT_INVOICE = "expenseimportinvoice";
    /**
     * The merge-by-item control key; it is the only key putClickKeyInCache keeps in the page
     * cache.
     */
    private static final String MERGEBYITEM = "mergebyitem";
    @Override
    protected String getCloseCallBackKey() {
        return ENTRY_IMPORT_INVOICE;
    }

    @Override
    protected String getAnotherCloseCallBackKey() {
        return MERGEBYITEM;
    }

    /**
     * Click listeners are added only for labels present on this form, so forms without either
     * label are skipped. The "trip2advtoolbar" toolbar always gets an item click listener, which
     * routes its items to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        if (this.getControl(ENTRY_IMPORT_INVOICE) != null) {
            addClickListeners(ENTRY_IMPORT_INVOICE);
        }
        if (this.getControl(MERGEBYITEM) != null) {
            addClickListeners(MERGEBYITEM);
        }
        addItemClickListeners("trip2advtoolbar");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();

        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            putClickKeyInCache(key);
            // On the cached path, a row must be selected and must not already carry an invoice
            // number, or the click is cancelled.
            if (checkCacheClickKey(key)) {
                DynamicObject seletedItem = this.getSelectedItem();
                if (seletedItem == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin"));
                    evt.setCancel(true);
                    return ;
                }
                // A row that already has an invoice number cannot take a further rule-based
                // import, so the click is cancelled with a tip.
                String invoiceCode = seletedItem.getString("invoiceno_entry");
                if (StringUtils.isNotBlank(invoiceCode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行再进行按规则导入发票操作。", "ImportInvoiceForTripReimPCByTripItemEntry_2", "fi-er-formplugin"));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();

        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            putClickKeyInCache(key);
            // The plain import label always imports, and the merge label imports only if the cache
            // check passes.
            if (key.equals(ENTRY_IMPORT_INVOICE) || checkCacheClickKey(key)) {
                super.importInvoiceByExpenseOrTripItem("entryentity");
            }
        }
    }


    /**
     * Exactly one selected grid row is required. For example, selection {2} imports, {1,3} shows
     * an error, and a null or empty selection shows a tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        putClickKeyInCache(evt.getItemKey());
        if (ENTRY_IMPORT_INVOICE.equals(evt.getItemKey()) || checkCacheClickKey(evt.getItemKey())) {
            EntryGrid tripItemEntryGrid = (EntryGrid)getView().getControl("entryentity");
            int[] selectRows = tripItemEntryGrid.getSelectRows();
            if ((selectRows != null) && (selectRows.length == 1)) {
                super.importInvoiceByExpenseOrTripItem("entryentity");
            } else if (selectRows != null && (selectRows.length > 1)) {
                this.getView().showErrorNotification(ResManager.loadKDString("不支持同时选中多行差旅明细导入发票，请只选中一行差旅明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_0", "fi-er-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。", "ImportInvoiceForTripReimPCByTripItemEntry_1", "fi-er-formplugin"));
            }
        }
    }

    /**
     * Any other key clears the entry, so a merge click followed by a plain import click does not
     * leave "mergebyitem" cached for the second import.
     */
    private void putClickKeyInCache(String itemKey) {
        if (StringUtils.equals(itemKey, getAnotherCloseCallBackKey())) {
            getPageCache().put("clickKey", itemKey);
        } else {
            getPageCache().remove("clickKey");
        }
    }

    /**
     * Super runs first, mobile views stop there, and only the close of the plain import dialog
     * triggers the full offset recompute.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (!isPc()) {
            return ;
        }
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, getCloseCallBackKey())) {
            InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
        }
    }

    /**
     * Only the first change in the set is read; its row index and parent row index locate the trip
     * item and its trip row.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueDate = e.getChangeSet();
        Object newData = valueDate[0].getNewValue();
        int currentIndex = valueDate[0].getRowIndex();
        int tripIndex = valueDate[0].getParentRowIndex();
        Boolean needSuppleInvoice = (Boolean)this.getModel().getValue("needsuppleinvoice");
        // A changed invoice number refreshes that row's values for the trip reimburse layout,
        // unless the bill needs invoices supplied later.
        if (StringUtils.equalsIgnoreCase(name, "invoiceno_entry") && (!needSuppleInvoice)) {
            InvoiceOffsetUtils.setModelValue(this.getModel(), BillExpenseInfoFildKeyType.TripReimburse, currentIndex, tripIndex);
        } else if (StringUtils.equalsIgnoreCase(name, "automapinvoice")) {
            if ((Boolean) newData) {
                this.getView().setVisible(Boolean.TRUE, ENTRY_IMPORT_INVOICE, MERGEBYITEM);
            } else {
                this.getView().setVisible(Boolean.FALSE, ENTRY_IMPORT_INVOICE, MERGEBYITEM);
            }
        }
    }

    @Override
    public boolean isTrip() {
        return true;
    }

    /**
     * Always returns true. Calling getOrSetSelectedExpenseEntryId here also gives the current row
     * an id if it has none yet.
     */
    @Override
    protected boolean validateBeforeImport() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Set<Long> mappedItemEntryIds = dataEntity.getDynamicObjectCollection("invoiceitementry").stream()
                .map(entry -> entry.getLong("itementryid")).filter(entryId -> !Objects.equal(entryId, 0L))
                .collect(Collectors.toSet());
        Long selectedExpenseEntryId = getOrSetSelectedExpenseEntryId();
        if (mappedItemEntryIds.contains(selectedExpenseEntryId)) {
        }
        return true;
    }

    /**
     * Locates the row from the current row indexes of both entries, not from the grid selection. A
     * generated id is written back so later calls return the same id for that row.
     */
    @Override
    protected Long getOrSetSelectedExpenseEntryId() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
        int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject curTripItemDO = dataEntity.getDynamicObjectCollection("tripentry").get(tripRowIndex)
                .getDynamicObjectCollection("entryentity").get(tripItemRowIndex);

        long curTripItemEntryId = curTripItemDO.getLong("id");
        if (curTripItemEntryId == 0) {
            //如果费用明细分录id为0，说明还没有自动生成费用明细分录id；取一个数据库id生成器生成的分录id
            curTripItemEntryId = ORM.create().genLongId(this.getModel().getDataEntityType());
            curTripItemDO.set("id", curTripItemEntryId);
        }
        return curTripItemEntryId;
    }

    /**
     * The service gets the selected row only when the cached click is "mergebyitem"; the plain
     * import path leaves it unset.
     */
    @Override
    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        CreateTripItemEntryServiceImpl service = new CreateTripItemEntryServiceImpl(invoiceContext, this.getModel(),
                this.isOrgOffset());
        if (this.checkCacheClickKey(getAnotherCloseCallBackKey())) {
            service.setCurSelectedItem(getSelectedItem());
        }
        return service;
    }

    /**
     * For billkind "1", the first grid selection inside the first trip row is used, and null is
     * returned when nothing is selected. beforeClick relies on this null. Other bill kinds use the
     * current rows of both entries.
     */
    @Override
    protected DynamicObject getSelectedItem() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String billKind = (String) this.getModel().getValue("billkind");
        DynamicObject curSelectedItem = null;
        if (StringUtils.equals(billKind, "1")) {
            EntryGrid expenseEntryGrid = (EntryGrid)getView().getControl("entryentity");
            int[] selectRows = expenseEntryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                curSelectedItem = dataEntity.getDynamicObjectCollection("tripentry").get(0).
                        getDynamicObjectCollection("entryentity").get(selectRows[0]);
            }
        } else {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            int tripItemRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            curSelectedItem = dataEntity.getDynamicObjectCollection("tripentry").get(tripRowIndex).
                    getDynamicObjectCollection("entryentity").get(tripItemRowIndex);
        }

        return curSelectedItem;
    }

    /**
     * Recompute runs only when automapinvoice is on and the deleted row belongs to "invoiceentry"
     * or "entryentity". updateView then redraws the item grid so the new amounts appear.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        boolean autoMapInvoice = (Boolean) getModel().getValue("automapinvoice");
        if (Arrays.asList("invoiceentry", "entryentity").contains(name) && autoMapInvoice) {
            //差旅报销单是分录页签,删除发票分录行和费用分录行后重新统计金额等信息
            InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    /**
     * The company comes from the header field "company" of the given entity.
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }
}
