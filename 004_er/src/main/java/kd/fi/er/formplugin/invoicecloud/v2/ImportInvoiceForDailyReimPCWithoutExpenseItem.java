/*
 * Handles invoice-cloud import on the PC form of a daily reimbursement bill, where imported
 * invoices go into the invoice entry and no expense rows are created from them. Expense rows
 * ("expenseentryentity") and invoice rows ("invoiceentry") are linked through the
 * "invoiceandexpense" entry, and each link row holds one expense row id and one invoice row id.
 * Toolbar clicks either start the import pipeline assembled in processInvoiceVO or link rows,
 * either through a shared utility or by matching the invoice numbers typed on expense rows. After
 * any linking, the invoice number and code columns on expense rows and the "ismapexpense" flag on
 * invoice rows are rewritten from the link table.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bill.BillExpenseInfoFildKeyType;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常费用报销单发票云使用，PC端
 * <p>
 * 不生成费用明细
 */
public class ImportInvoiceForDailyReimPCWithoutExpenseItem extends AbstractImportInvoiceForReimPCPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimPCWithoutExpenseItem.class);

    @Override
    protected String getCloseCallBackKey() {
        // This key is also the toolbar item that itemClick treats as the import button, and
        // toggleAutoMapInvoice hides a control with the same key.
        return "importnotcreateitem";
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens for item clicks on three toolbars, so every mapping and import button reaches
        // itemClick. A row-click listener on the expense grid routes clicks to entryRowClick.
        super.registerListener(e);

        addItemClickListeners("advcontoolbarap22");
        addItemClickListeners("advcontoolbarap31");
        addItemClickListeners("advcontoolbarap3");

        AbstractGrid expenseEntryGrid = (AbstractGrid) getView().getControl("expenseentryentity");
        expenseEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Nothing is toggled when no cost company is set, or when invoice cloud is not enabled for
        // that company's pk. In those cases the mapping buttons keep their default visibility.
        Object costCompany = getModel().getValue("costcompany");
        if (costCompany == null) {
            return;
        }
        Long costCompanyId = ErCommonUtils.getPk(costCompany);
        boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        if (invoiceIsEnabled) {
            // Runs before reading "automapinvoice" so the flag's enabled state reflects the
            // invoice rows that were just bound.
            updateAutomapinvoiceEnable();
            Boolean isAutoMapInvoice = (Boolean)getModel().getValue("automapinvoice");
            toggleAutoMapInvoice(isAutoMapInvoice.booleanValue());
        }
    }

    private void toggleAutoMapInvoice(boolean isAutoMapInvoice) {
        // With automatic mapping on, the manual mapping buttons and the import button are hidden
        // and only "merge" is shown. With it off, the reverse applies.
        getView().setVisible(!isAutoMapInvoice, "mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno");
        getView().setVisible(!isAutoMapInvoice, "mapinvoiceentry", "mapinvoicebyinvoicenoentr");
        getView().setVisible(isAutoMapInvoice, "merge");
        showSingleLineImportInvoice(isAutoMapInvoice);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        // Only adding an invoice row can change whether automatic mapping may be switched, so
        // other entries are ignored here.
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            updateAutomapinvoiceEnable();
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // Deleting invoice rows refreshes the "automapinvoice" enablement. Deleting either invoice
        // or expense rows while manual mapping is active asks the utility to drop link rows that
        // may now point at missing rows.
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            updateAutomapinvoiceEnable();
        }

        boolean autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        if (Arrays.asList("invoiceentry", "expenseentryentity").contains(name) && !autoMapInvoice) {
            RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView());
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Uses the same rules as afterDeleteEntry, but runs after a single-row delete and calls
        // the parent handler first.
        String name = e.getEntryProp().getName();
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            updateAutomapinvoiceEnable();
        }

        boolean autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        if (Arrays.asList("invoiceentry", "expenseentryentity").contains(name) && !autoMapInvoice) {
            RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView());
        }
    }

    /**
     * Deletes each link row whose invoice id or expense id is no longer a pk in its entry. For
     * example, with invoice pks {10, 11} and a link (expense 5, invoice 12), that link is removed.
     * The "ismapexpense" flags and the expense-row number columns are then rewritten from the
     * pruned links.
     */
    private void clearDirtExpenseAndInvoiceEntry() {
        DynamicObject dataEntity = getModel().getDataEntity(true);

        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        Set<Long> invocieEntryIds = dataEntity.getDynamicObjectCollection("invoiceentry").stream().map(entry -> (Long)entry.getPkValue()).collect(Collectors.toSet());
        Set<Long> expenseEntryIds = dataEntity.getDynamicObjectCollection("expenseentryentity").stream().map(entry -> (Long)entry.getPkValue()).collect(Collectors.toSet());

        List<Integer> delIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            DynamicObject entry = invoiceAndExpenseEntrys.get(i);
            long expenseEntryId = entry.getLong("expenseentryid");
            long invoiceEntryId = entry.getLong("invoiceentryid");
            if (!invocieEntryIds.contains(Long.valueOf(invoiceEntryId)) || !expenseEntryIds.contains(Long.valueOf(expenseEntryId))) {
                delIndexs.add(Integer.valueOf(i));
            }
        }
        // Collects every stale index first and deletes them in one call, so the indexes are not
        // shifted by earlier deletions inside the loop.
        getModel().deleteEntryRows("invoiceandexpense", delIndexs.stream().mapToInt(Integer::intValue).toArray());

        updateIsMapExpense(dataEntity);
        updateInvoiceNoAndCodeInExpenseEntry(dataEntity);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // In a development environment (not a unit test, with the simulator setting off), the
        // import button skips the selection page. Instead it fetches invoices for the serial
        // number "test" and runs them straight through executeProcess. A parse failure is only
        // logged.
        if (!ErStdConfig.isUnitTest() && ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey
                                                                                                           .equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();

            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOs);
            } catch (InvoiceCloudException e) {
                log.error(e);
            }

            return;
        }
        // Normal routing: the import key opens the invoice selection page, the two "mapinvoice"
        // keys link selected rows through the utility, and the two invoice-number keys link rows
        // by matching numbers.
        if (StringUtils.equalsIgnoreCase(itemKey, getCloseCallBackKey())) {
            showSelectedInvoicePage(getExtView());
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoice") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoiceentry")) {
            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntry(getView(), BillOfInvoice.DailyReimburseBill);
        } else if (StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoiceno") || StringUtils.equalsIgnoreCase(itemKey, "mapinvoicebyinvoicenoentr")) {
            mapExpenseEntryAndInvoiceEntryByInvoiceNo();
        }
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // Registers the import steps in a fixed order: remove duplicates, pre-handle, copy the VO
        // to entry business objects, offset amounts, run pre-import checks, and finally create the
        // invoice rows. Creation is last, so it receives invoices already deduplicated, copied and
        // offset.
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);

        // The copier gets the form's invoice currency and is told not to map expense items,
        // because this form builds no expense rows from invoices.
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = (IInvoiceService)new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setInvoiceCurrencyId(getInvoiceCurrency());
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);

        IInvoiceService offsetAmountInvoiceService = (IInvoiceService)new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService beforeImportInvoiceService = (IInvoiceService)new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());

        CreateInvoiceServiceI createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);

        addProcessServices(removeDuplicateInvoiceService);
        addProcessServices(addInvoiceItemService);
        addProcessServices(copyInvoiceVOToInvoiceEntryBOService);
        addProcessServices(offsetAmountInvoiceService);
        addProcessServices(beforeImportInvoiceService);
        addProcessServices(createInvoiceEntryServiceImpl);
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        // After import only the validation summary is refreshed; no expense rows need updating.
        updateInvoiceValidateSummary();
    }

    @Override
    protected String getItemEntryEntityKey() {
        // The item-entry hooks below return an empty key, null, or do nothing, because
        // processInvoiceVO never adds an expense or trip item creation service.
        return "";
    }

    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        return null;
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return null;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return null;
    }

    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
    }

    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
    }

    @Override
    public boolean isPc() {
        return true;
    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Reacts only to clicks on the daily reimbursement expense grid when a selection exists.
        // The utility then selects the invoice rows linked to the clicked expense row.
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid)source;
            String entryKey = grid.getEntryKey();
            int[] rowIndexs = grid.getSelectRows();
            if (StringUtils.equals(entryKey, BillOfInvoice.DailyReimburseBill.getExpenseEntryEntityName()) && rowIndexs != null) {
                RelateExpenseOrTripItemAndInvoiceUtil.selectedRelateInvoiceEntryByClickExpenseEntry(getView(), BillOfInvoice.DailyReimburseBill);
            }
        }
    }

    private void updateIsMapExpense(DynamicObject dataEntity) {
        // Sets "ismapexpense" to "1" on each invoice row whose pk appears in any link row, and to
        // "0" otherwise. For example, with links to invoices {10} and invoice rows 10 and 11, row
        // 10 gets "1" and row 11 gets "0".
        Set<Long> invoiceHeadEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream().map(entry->
                                                                                                                               Long.valueOf(entry.getLong("invoiceentryid"))).collect(Collectors.toSet());

        DynamicObjectCollection invoiceHeadEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoiceHeadEntrys.size(); i++) {
            DynamicObject entry = invoiceHeadEntrys.get(i);
            if (invoiceHeadEntryIds.contains(entry.getPkValue())) {
                getModel().setValue("ismapexpense", "1", i);
            } else {
                getModel().setValue("ismapexpense", "0", i);
            }
        }
    }

    private String getInvoiceNosByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Joins the numbers of the linked invoice rows with commas, in invoice-entry order, and
        // passes the result through InvoiceUtils.getLimitedInvoiceNo. An expense row with no links
        // yields an empty string.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceNo = invoiceEntrys.stream().map(entry->
                                                                           entry.getString("invoiceno")).collect(Collectors.joining(","));

        return InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo);
    }

    private String getInvoiceCodesByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Works like the number variant, but joins "invoicecode" values and limits them with
        // getLimitedInvoiceCode.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceCode = invoiceEntrys.stream().map(entry->
                                                                             entry.getString("invoicecode")).collect(Collectors.joining(","));

        return InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode);
    }

    private List<DynamicObject> getInvoiceEntrysByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // First gathers the set of invoice ids linked to this expense id, so duplicate link rows
        // collapse. It then keeps the invoice rows whose pk is in that set, in their entry order.
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");

        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        Set<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream()
                                                                      .filter(entry ->
                                                                                      Objects.equals(Long.valueOf(entry.getLong("expenseentryid")), expenseEntryId))
                                                                      .map(entry ->
                                                                                   Long.valueOf(entry.getLong("invoiceentryid")))
                                                                      .collect(Collectors.toSet());
        return invoiceEntrys.stream().filter(entry ->
                                                                                                             invoiceEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
    }

    private void updateInvoiceNoAndCodeInExpenseEntry(DynamicObject dataEntity) {
        IDataModel model = getModel();
        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");

        // Each expense row is rewritten from the link table, which scans the links three times per
        // row through the helpers above.
        for (int i = 0; i < expenseEntrys.size(); i++) {
            DynamicObject expenseEntry = expenseEntrys.get(i);
            String itemFrom = expenseEntry.getString("itemfrom");
            Long expenseEntryId = (Long)expenseEntry.getPkValue();
            String unionInvoiceNos = getInvoiceNosByExpenseEntryId(dataEntity, expenseEntryId);
            String unionInvoiceCodes = getInvoiceCodesByExpenseEntryId(dataEntity, expenseEntryId);
            // A row imported from an entry that has no linked invoices keeps its own typed invoice
            // number and code instead of being blanked.
            if (StringUtils.isBlank(unionInvoiceNos) && StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
                continue;
            }
            model.setValue("invoiceno_entry", unionInvoiceNos, i);
            model.setValue("invoicelink", unionInvoiceCodes, i);

            List<DynamicObject> invoiceEntrysByExpenseEntryId = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
            // Any other row left with no linked invoice has its source set back to manual.
            if (invoiceEntrysByExpenseEntryId.isEmpty()) {
                model.setValue("itemfrom", ItemFrom.Manual.getValue(), i);
            }
        }
    }

    private void mapExpenseEntryAndInvoiceEntryByInvoiceNo() {
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");

        // Stops with a tip when no expense row carries an invoice number, or when there are no
        // invoice rows to match against.
        boolean noInvoiceNos = expenseEntryDOs.stream().allMatch(entry ->
                                                                         StringUtils.isBlank(entry.getString("invoiceno_entry")));
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        if (noInvoiceNos || invoiceEntryDOs.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号， 需手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin", new Object[0]));

            return;
        }

        // Counts each trimmed invoice number on the invoice entry. For example, invoices A, A and
        // B give {A=2, B=1}, so A counts as a duplicate.
        List<String> invoiceNoList = invoiceEntryDOs.stream()
                                                                  .map(entry ->
                                                                               entry.getString("invoiceno").trim())
                                                                  .collect(Collectors.toList());
        Map<String, Integer> invoiceNoCounter = Maps.newHashMap();
        invoiceNoList.forEach(invoiceNo -> {
            Integer integer = invoiceNoCounter.put(invoiceNo, Integer.valueOf(invoiceNoCounter.getOrDefault(invoiceNo, Integer.valueOf(0)).intValue() + 1));
        });

        Set<String> dupInvoiceNo = invoiceNoCounter.entrySet().stream()
                                                                .filter(entry ->
                                                                                entry.getValue().intValue() > 1)
                                                                .map(entry ->
                                                                             entry.getKey())
                                                                .collect(Collectors.toSet());

        DynamicObjectCollection invoceAndExpenseDOs = dataEntity.getDynamicObjectCollection("invoiceandexpense");

        Set<Long> mappedExpenseEntryIds = invoceAndExpenseDOs.stream()
                                                                        .map(entry ->
                                                                                     Long.valueOf(entry.getLong("expenseentryid")))
                                                                        .collect(Collectors.toSet());
        // Keeps expense rows that are not yet linked and whose invoice number field is non-blank,
        // then splits the comma-joined numbers and trims each part. For example "A, B" yields "A"
        // and "B".
        Set<String> unMappedInvoiceNoSetInExpenseEntry = expenseEntryDOs.stream()
                                                                                     .filter(entry ->
                                                                                                     !(mappedExpenseEntryIds.contains(entry.getPkValue()) || !StringUtils.isNotBlank(entry.getString("invoiceno_entry"))))
                                                                                     .flatMap(entry ->
                                                                                                      Arrays.stream(entry.getString("invoiceno_entry").split(",")).map(String::trim))
                                                                                     .collect(

                                                                                         Collectors.toSet());
        // Copies the set into a HashSet, because Collectors.toSet makes no guarantee that its
        // result is mutable, and removeAll below changes it.
        unMappedInvoiceNoSetInExpenseEntry = Sets.newHashSet(unMappedInvoiceNoSetInExpenseEntry);

        // A typed number that matches more than one invoice row cannot choose a single invoice, so
        // the whole run stops. For example, invoices A, A, B and an unlinked expense row "A" stop
        // here.
        if (!dupInvoiceNo.isEmpty()) {
            boolean containDupInvoice = unMappedInvoiceNoSetInExpenseEntry.stream().anyMatch(invoiceNo -> dupInvoiceNo.contains(invoiceNo.trim()));
            log.info("相同的发票号码为: " + dupInvoiceNo);
            if (containDupInvoice) {
                getView().showTipNotification(ResManager.loadKDString("费用明细与发票信息无相同的发票号， 需手动关联。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_7", "fi-er-formplugin", new Object[0]));

                return;
            }
        }

        // What remains are typed numbers with no invoice row. For example, unlinked numbers {A, C}
        // against invoices {A, B} leave {C}, which is listed in the tip.
        unMappedInvoiceNoSetInExpenseEntry.removeAll(invoiceNoCounter.keySet());
        if (!unMappedInvoiceNoSetInExpenseEntry.isEmpty()) {
            getView().showTipNotification(
                                          String.format(ResManager.loadKDString("这些发票号码在发票分录中找不到对应发票, 请修改后再关联: %1$s", "ImportInvoiceForDailyReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]),
                                                        StringUtils.join(unMappedInvoiceNoSetInExpenseEntry, ",")));

            return;
        }
        // Reserves one new id for each expense row up front. Row i uses expenseEntryIds[i] only
        // when its pk is still 0, so unsaved rows can be referenced by link rows.
        long[] expenseEntryIds = ORM.create().genLongIds(getView().getEntityId(), expenseEntryDOs.size());

        // Every expense row is relinked here, including rows already linked and rows whose number
        // field is blank. A blank row gets an empty invoice list, which removes its links and
        // marks it manual.
        for (int i = 0; i < expenseEntryDOs.size(); i++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(i);
            Long expenseEntryId = (Long)expenseEntryDO.getPkValue();
            if (Objects.equals(expenseEntryId, Long.valueOf(0L))) {
                expenseEntryDO.set("id", Long.valueOf(expenseEntryIds[i]));
                expenseEntryId = Long.valueOf(expenseEntryIds[i]);
            }
            List<Long> invoiceEntryIds = Lists.newArrayList();
            String unionInvoiceNos = expenseEntryDO.getString("invoiceno_entry");
            if (StringUtils.isNotBlank(unionInvoiceNos)) {
                // Resolves each comma-separated number to the first invoice row with that trimmed
                // number. Returning on a miss keeps any links already written for earlier rows.
                for (String invoiceNo : unionInvoiceNos.split(",")) {

                    invoiceNo = invoiceNo.trim();
                    Long invoiceEntryIdByInvoiceNo = getInvoiceEntryIdByInvoiceNo(invoiceEntryDOs, invoiceNo);
                    if (invoiceEntryIdByInvoiceNo == null) {
                        getView().showTipNotification(
                                                      String.format(ResManager.loadKDString("这些发票号码在发票分录中找不到对应发票, 请修改后再关联: %1$s", "ImportInvoiceForDailyReimPCWithoutExpenseItem_8", "fi-er-formplugin", new Object[0]),
                                                                    invoiceNo));

                        return;
                    }
                    invoiceEntryIds.add(invoiceEntryIdByInvoiceNo);
                }
            }


            // The invoices chosen for one expense row must pass checkIsAllowMapTripOrExpenseEntry,
            // and the tip reports the 1-based row number.
            if (!checkIsAllowMapTripOrExpenseEntry(invoiceEntryIds)) {
                getView().showTipNotification(
                                              String.format(ResManager.loadKDString("第%d行费用明细对应的发票必须是同一类型的发票。", "ImportInvoiceForDailyReimPCWithoutExpenseItem_3", "fi-er-formplugin", new Object[0]),
                                                            Integer.valueOf(i + 1)));

                return;
            }

            mapExpenseEntryAndInvoiceEntryBy(Collections.singletonList(expenseEntryId), invoiceEntryIds);
        }

        getView().showSuccessNotification(ResManager.loadKDString("票号自动关联成功", "ImportInvoiceForDailyReimPCWithoutExpenseItem_4", "fi-er-formplugin", new Object[0]));
    }

    public static Long getInvoiceEntryIdByInvoiceNo(DynamicObjectCollection invoiceEntrys, String invoiceNo) {
        // Compares trimmed numbers on both sides and takes the first match in entry order. It
        // returns that row's pk, or null if there is no match.
        DynamicObject invoiceEntry = invoiceEntrys.stream()
                                                  .filter(entry ->
                                                                  StringUtils.equals(entry.getString("invoiceno").trim(), invoiceNo.trim()))
                                                  .findFirst()
                                                  .orElse(null);
        return (invoiceEntry == null) ? null : (Long) invoiceEntry.getPkValue();
    }

    /**
     * A value pair of one invoice row id and one expense row id, built with of.
     */
    static class InvoiceAndExpenseEntry {
        private Long invoiceEntryId;
        private Long expenseEntryId;

        public Long getInvoiceEntryId() {
            return invoiceEntryId;
        }

        public void setInvoiceEntryId(Long invoiceEntryId) {
            this.invoiceEntryId = invoiceEntryId;
        }

        public Long getExpenseEntryId() {
            return expenseEntryId;
        }

        public void setExpenseEntryId(Long expenseEntryId) {
            this.expenseEntryId = expenseEntryId;
        }

        static InvoiceAndExpenseEntry of(Long invoiceEntryId, Long expenseEntryId) {
            InvoiceAndExpenseEntry bean = new InvoiceAndExpenseEntry();
            bean.setInvoiceEntryId(invoiceEntryId);
            bean.setExpenseEntryId(expenseEntryId);
            return bean;
        }
    }

    /**
     * Replaces the links of the given expense rows. Existing link rows for them are deleted, then
     * one link row is created for each expense-invoice pair. For example, one expense row with
     * invoices {10, 11} gets two link rows.
     */
    private void mapExpenseEntryAndInvoiceEntryBy(List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        DynamicObject dataEntity = getModel().getDataEntity(true);

        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection expenseEntryDOs = dataEntity.getDynamicObjectCollection("expenseentryentity");

        List<Integer> needDelIndexs = Lists.newArrayList();

        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            if (expenseEntryIds.contains(Long.valueOf(invoiceAndExpenseEntrys.get(i).getLong("expenseentryid")))) {
                needDelIndexs.add(Integer.valueOf(i));
            }
        }
        getModel().deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
        for (Long expenseEntryId : expenseEntryIds) {
            for (Long invoiceEntryId : invoiceEntryIds) {

                int newRowIndex = getModel().createNewEntryRow("invoiceandexpense");
                getModel().setValue("expenseentryid", expenseEntryId, newRowIndex);
                getModel().setValue("invoiceentryid", invoiceEntryId, newRowIndex);
            }
        }

        // Numbers and codes are joined in invoice-entry order, not in the order of
        // invoiceEntryIds. The same joined values are written to every given expense row.
        String unionInvoiceCode = invoiceEntrys.stream()
                                                       .filter(entry ->
                                                                       invoiceEntryIds.contains(entry.getPkValue()))
                                                       .map(entry ->
                                                                    entry.getString("invoicecode"))
                                                       .collect(Collectors.joining(","));

        String unionInvoiceNo = invoiceEntrys.stream()
                                                     .filter(entry ->
                                                                     invoiceEntryIds.contains(entry.getPkValue()))
                                                     .map(entry ->
                                                                  entry.getString("invoiceno"))
                                                     .collect(Collectors.joining(","));
        // An empty invoice list marks the rows as manual. Otherwise they are marked as coming from
        // invoice cloud, and the offset helper is called with 0 for each row.
        ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;
        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            if (!expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                continue;
            }
            getModel().setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), rowIndex);
            getModel().setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), rowIndex);
            InvoiceOffsetUtils.setModelValue(getModel(), BillExpenseInfoFildKeyType.DailyReimburse, rowIndex, 0);
            getModel().setValue("itemfrom", itemFrom.getValue(), rowIndex);
        }

        // Refreshes the "ismapexpense" flags only after all link rows have been rewritten, so the
        // flags match the final links.
        RelateExpenseOrTripItemAndInvoiceUtil.updateIsMapExpense(getView(), dataEntity);
    }
}
