/*
 * Imports invoices on a PC daily-reimbursement form against the expense-detail row the user has
 * selected. A toolbar click is routed through itemClick. A "mergebyitem" click is remembered in
 * the page cache, any other click clears that cache entry, and a qualifying click starts
 * importInvoiceByExpenseOrTripItem on the expense entry. validateBeforeImport lets the import
 * proceed only in smart mode with exactly one row selected. When the cached key is present, the
 * expense-item creation service receives that selected row. Field changes adjust the row's offset
 * flag and the supplementary-invoice flag.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForDailyReimPCByExpenseEntry extends AbstractImportInvoiceForReimPCByItemEntry {
    /**
     * Toolbar item key that triggers an import, also returned as the close-callback key.
     */
    private static final String HEAD_IMPORT_INVOICE = "expenseimportinvoice";
    /**
     * Second toolbar item key; once cached, it makes the entry-creation service target the
     * selected row.
     */
    private static final String MERGEBYITEM = "mergebyitem";

    @Override
    protected String getCloseCallBackKey() {
        return HEAD_IMPORT_INVOICE;
    }

    @Override
    protected String getAnotherCloseCallBackKey() {
        return MERGEBYITEM;
    }

    public void registerListener(EventObject e) {
        // The toolbar may be absent on some layouts, so the listener is only added when the
        // control is found.
        if (this.getControl("advcontoolbarap3") != null) {
            this.addItemClickListeners(new String[]{"advcontoolbarap3"});
        }

    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // The key is cached or cleared before the check below, because checkCacheClickKey reads
        // the cache this call has just written.
        putClickKeyInCache(itemKey);

        if (itemKey.equals(getCloseCallBackKey())||checkCacheClickKey(itemKey)) {
            this.importInvoiceByExpenseOrTripItem("expenseentryentity");
        }
    }

    private void putClickKeyInCache(String itemKey) {
        // Only the merge key is kept. Any other key removes a stale "clickKey" so an earlier merge
        // click cannot leak into a later plain import.
        if(StringUtils.equals(itemKey,getAnotherCloseCallBackKey())){
            this.getPageCache().put("clickKey",itemKey);
        }else{
            this.getPageCache().remove("clickKey");
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] valueDate = e.getChangeSet();
        // Only the first change in the set is used; its new value and row index drive both
        // branches below.
        Object newData = valueDate[0].getNewValue();
        int currentIndex = valueDate[0].getRowIndex();
        if (StringUtils.equalsIgnoreCase(name, "expenseitem")) {
            if (newData == null) {
                return;
            }
            // The row's offset can only stay the same or turn off. For example, an item with
            // offset true on a row already false stays false, and an item with offset false clears
            // a row that was true.
            Boolean offset = ((DynamicObject) newData).getBoolean("offset");
            offset = offset && ((Boolean) getModel().getValue("offset", currentIndex));
            getModel().setValue("offset", offset, currentIndex);
        }

        // Switching to smart mapping clears the header's need-supplementary-invoice flag;
        // switching it off leaves that flag untouched.
        if (StringUtils.equals(name, "automapinvoice") && (Boolean) e.getChangeSet()[0].getNewValue()) {
            this.getModel().setValue("needsuppleinvoice", false);
        }
    }


    public void processInvoiceVO(List<InvoiceVO> invoiceVOs) {
        super.processInvoiceVO(invoiceVOs);
    }

    @Override
    protected boolean validateBeforeImport() {
        // Reading with true gets the full data entity, so the header's automapinvoice value is the
        // current one.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        boolean automapinvoice = dataEntity.getBoolean("automapinvoice");
        if (!automapinvoice) {
            this.getView().showTipNotification(ResManager.loadKDString("非智能模式下不能采用此种导入发票的方式",
                    "ImportInvoiceForDailyReimPCByExpenseEntry_0", "fi-er-formplugin"));
            return false;
        }


        EntryGrid expenseEntryGrid = this.getView().getControl("expenseentryentity");
        int[] selectRows = expenseEntryGrid.getSelectRows();

        // A missing array, an empty array or a negative first index all count as no selection and
        // fall through to the tip below.
        if (selectRows != null
                && selectRows.length > 0 && selectRows[0] >= 0) {

            // Exactly one selected row is required, because later steps only use selectRows[0].
            if(selectRows.length>1){
                this.getView().showTipNotification(ResManager.loadKDString("不支持同时选中多行费用明细导入发票，请只选中一行费用明细分录后再导入发票。",
                        "ImportInvoiceForDailyReimPCByExpenseEntry_3", "fi-er-formplugin"));
                return false;
            }
            return true;
        }

        this.getView().showTipNotification(ResManager.loadKDString("请先选中某一行费用明细分录后再导入发票。",
                "ImportInvoiceForDailyReimPCByExpenseEntry_1", "fi-er-formplugin"));
        return false;
    }


    protected Long getOrSetSelectedExpenseEntryId() {
        EntryGrid expenseEntryGrid = this.getView().getControl("expenseentryentity");
        int[] selectRows = expenseEntryGrid.getSelectRows();

        // Assumes a row is selected; selectRows[0] is indexed without checks.
        long curExpenseEntryId = getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(selectRows[0]).getLong("id");

        // An id of 0 marks a row with no id yet. A fresh id is generated and written back, so
        // invoices linked now and later lookups refer to the same row id.
        if (curExpenseEntryId == 0) {
            curExpenseEntryId = ORM.create().genLongId(getModel().getDataEntityType());
            getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(selectRows[0]).set("id", (Object) curExpenseEntryId);
        }
        return curExpenseEntryId;
    }

    @Override
    protected IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        CreateExpenseItemEntryServiceImpl service = new CreateExpenseItemEntryServiceImpl(invoiceContext, getModel(),isOrgOffset());
        // The selected row is passed only when the last click was the merge key; otherwise the
        // service is built without a target row.
        if(checkCacheClickKey(getAnotherCloseCallBackKey())){
            service.setCurSelectedItem(getSelectedItem());
        }

        return service;
    }


    @Override
    protected DynamicObject getSelectedItem() {
        EntryGrid expenseEntryGrid = this.getView().getControl("expenseentryentity");
        int[] selectRows = expenseEntryGrid.getSelectRows();
        // Returns the first selected expense row, or null when nothing is selected, using the same
        // selection test as validateBeforeImport.
        if (selectRows != null
                && selectRows.length > 0 && selectRows[0] >= 0) {

            return getModel().getDataEntity(true).getDynamicObjectCollection("expenseentryentity").get(selectRows[0]);
        }
        return null;
    }

    /**
     * 发票关联的单据类型
     */
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }


    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The company is taken from the header's "company" field of the given entity.
        return dataEntity.getDynamicObject("company");
    }


}
