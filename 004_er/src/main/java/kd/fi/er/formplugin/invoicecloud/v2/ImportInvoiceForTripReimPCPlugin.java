/*
 * Connects the trip-reimbursement form on PC to a shared invoice import flow. The getters plug
 * trip-specific services into the base class's import steps, such as removing duplicate items,
 * merging invoices and creating trip item rows. The rest keeps the two-level grid of trip rows,
 * each holding trip item rows, in step with the invoice entries when rows are deleted, when
 * invoice amounts are taken off or edited, and when rows are sorted. It also shows the serial
 * numbers behind a clicked invoice number, and it decides whether the currency field and the
 * invoice entry can be used. Several methods move the grid's current trip row, because child
 * fields read with only an item index belong to the trip row that is current at that moment.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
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
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 差旅：PC端
 *
 */
public class ImportInvoiceForTripReimPCPlugin extends AbstractImportInvoiceForReimPCPlugin {

    private final static Log log = LogFactory.getLog(ImportInvoiceForTripReimPCPlugin.class);

    /**
     * Key of the child entry that sits under each trip row. Its rows are written with an item
     * index plus the parent trip index.
     */
    private final String TRIP_ITEM_ENTRY = "entryentity";

    /**
     * Key of the parent trip entry. Methods below make one of its rows current before they read
     * child fields with only an item index.
     */
    private final String TRIP_ENTRY = "tripentry";

    /**
     * Supplies the trip version of the step that runs before item rows are created, built on this
     * form's model.
     */
    @Override
    protected IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext form){
        return new TripRemoveSameItemServiceImpl(form, this.getModel());
    }

    /**
     * Tells the shared mapping logic to treat rows as trip items.
     */
    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }


    /**
     * When the invoice number of a trip item row is clicked, collects the serial numbers tied to
     * that row from three places and shows them in one list. Other fields get only the base
     * handling.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hlcEvent) {
        super.hyperLinkClick(hlcEvent);
        String fieldName = hlcEvent.getFieldName();
        int tripItemRowIndex = hlcEvent.getRowIndex();
        //差旅行程分录-发票号码
        if(StringUtils.equals(fieldName, "invoiceno_entry")){
            // The event gives only the item row index, so the parent trip row is taken from the
            // grid's current row.
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObject tripItemEntryDO = dataEntity.getDynamicObjectCollection(TRIP_ENTRY)
                    .get(tripRowIndex).getDynamicObjectCollection(TRIP_ITEM_ENTRY).get(tripItemRowIndex);
            String invoiceFrom = tripItemEntryDO.getString("itemfrom");
            //当前差旅行程分录行来源于发票云
            if(StringUtils.equals(invoiceFrom, InvoiceFrom.InvoiceCloud.getValue())){
                Long tripItemEntryId = (Long)tripItemEntryDO.getPkValue();
                Long invoiceFromEntryId = tripItemEntryId;
                // A row merged into a parent row looks up invoices by the parent row's id kept in
                // splitline. For example, a splitline of "123" makes the lookup use id 123 instead
                // of this row's own id.
                if(tripItemEntryDO.getBoolean("invoicefromparent")){
                    //与父单合并，父单的差旅行程分录id保存于拆分标识splitline
                    invoiceFromEntryId = Long.parseLong(tripItemEntryDO.getString("splitline"));
                }
                //当前费用（差旅行程）行对应发票序列号
                List<String> serialNos = getSerialNosByItemEntryId(invoiceFromEntryId);
                String rawInvoiceNo = tripItemEntryDO.getString("invoiceno_entry");
                String rawInvoiceCode = tripItemEntryDO.getString("invoicelink");
                //也需要获取发票合并分录
                if(StringUtils.isNotEmpty(rawInvoiceNo) && StringUtils.isNotEmpty(rawInvoiceCode)){
                    // Both fields may hold values joined by commas. Each part is added, and then
                    // the whole string is added too, so "a,b" gives the set {a, b, "a,b"}, and all
                    // of them go to the merge-entry lookup.
                    Set<String> invoiceNos = Arrays.stream(rawInvoiceNo.split(",")).collect(Collectors.toSet());
                    Set<String> invoiceCodes = Arrays.stream(rawInvoiceCode.split(",")).collect(Collectors.toSet());
                    invoiceNos.add(rawInvoiceNo);
                    invoiceCodes.add(rawInvoiceCode);
                    List<String> serialNosFromInvoiceMergeEntry = getSerialNosByInvoiceNoAndCode(invoiceNos, invoiceCodes);
                    serialNos.addAll(serialNosFromInvoiceMergeEntry);
                }

                //获取当前行对应的发票分录行id
                Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense")
                        .stream().filter(entry -> Objects.equals(entry.getLong("expenseentryid"), tripItemEntryId))
                        .map(entry-> entry.getLong("invoiceentryid"))
                        .collect(Collectors.toSet());
                //根据发票分录id获取发票序列号
                Set<String> mapSerialNos = dataEntity.getDynamicObjectCollection("invoiceentry")
                        .stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                        .map(entry-> entry.getString("serialno"))
                        .collect(Collectors.toSet());
                // More serial numbers come from the invoiceandexpense mapping. Its rows whose
                // expenseentryid equals this row's own id (not the parent id) give invoice entry
                // ids, and the serialno of those invoice entries is added here.
                serialNos.addAll(mapSerialNos);
                showInvoiceList(serialNos);
            }
        }
    }

    @Override
    public IInvoiceService getMergeInvoiceService(InvoiceContext form){
        return new MergeInvoiceServiceImpl(form, this.getView().getEntityId(), this.getModel());
    }

    /**
     * Passes isOrgOffset to the creation of trip item rows along with the context and model.
     */
    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext form){

            return new CreateTripItemEntryServiceImpl(form, this.getModel(), this.isOrgOffset());

    }

    @Override
    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext form){
        return new AfterCreateTripItemEntryServiceImpl(this.getView(), form);
    }

    /**
     * Takes the amounts of deleted invoices off the trip item rows they fed. The map is keyed by
     * trip item entry id. Only the trip row that holds the first key is searched, so keys that
     * belong to other trip rows change nothing.
     */
    @Override
    public void adjuestItemEntryAfterInvoiceDel(Map<Long, AdjusetItemEntryBO> adjuestItemEntryBOs) {
        IDataModel model = this.getModel();
        // Returns early, and only logs, when there is no trip row or nothing to adjust.
        int tripEntryRowCount = model.getEntryRowCount(TRIP_ENTRY);
        if (tripEntryRowCount < 1) {
            log.info("请注意！差旅报销单无行程分录数据。");
            return;
        }
        if (adjuestItemEntryBOs.isEmpty()) {
            log.info("请注意！没有需要调整的差旅项目分录。");
            return;
        }
        //不考虑调整费用跨差旅行程分录的场景
        List<Long> adjustExpenseItemIds = Lists.newArrayList(adjuestItemEntryBOs.keySet());
        // Which key counts as first depends on the map's iteration order.
        Long firstadjustExpenseItemId = adjustExpenseItemIds.get(0);
        // Makes the matching trip row current so the next line can read it. An id of 0, or an id
        // found under no trip row, leaves the current row as it was.
        selectTripEntryByTripItemId(firstadjustExpenseItemId);
        int tripEntryIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject tripEntry = dataEntity.getDynamicObjectCollection(TRIP_ENTRY).get(tripEntryIndex);
        DynamicObjectCollection tripItemEntryDOs = tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY);

        // Changes only the rows whose pk is a key of the map.
        for (int index = tripItemEntryDOs.size() - 1; index >= 0; index--) {
            DynamicObject expenseEntryDO = tripItemEntryDOs.get(index);
            if (adjuestItemEntryBOs.containsKey(expenseEntryDO.getPkValue())) {
                AdjusetItemEntryBO adjusetItemEntryBO = adjuestItemEntryBOs.get(expenseEntryDO.getPkValue());
                // The old values are read with the item index alone, against the trip row made
                // current above, while the writes pass both indexes.
                BigDecimal oldTotalAmount = (BigDecimal)model.getValue("orientryamount", index);
                BigDecimal oldTaxAmount = (BigDecimal)model.getValue("taxamount", index);
                BigDecimal oldExcludeAmout = (BigDecimal)model.getValue("notaxamount", index);
                BigDecimal oldDeductibleTax = (BigDecimal)model.getValue("deductibletax", index);
                // Each new amount is the old one minus the deleted invoices' part. For example, a
                // total of 500 minus 200 gives 300. The deductible tax is reduced by the same tax
                // amount as the tax field.
                BigDecimal newTotalAmount = oldTotalAmount.subtract(adjusetItemEntryBO.getTotalAmount());
                BigDecimal newTaxAmount = oldTaxAmount.subtract(adjusetItemEntryBO.getTaxAmount());
                BigDecimal newExcludeAmount = oldExcludeAmout.subtract(adjusetItemEntryBO.getExcludeTaxAmount());
                BigDecimal newDeductibleTax = oldDeductibleTax.subtract(adjusetItemEntryBO.getTaxAmount());
                // The rate from the BO is multiplied by 100, so 0.06 is stored as 6. A null rate
                // stores 0.
                if (adjusetItemEntryBO.getTaxRate() != null) {
                    model.setValue("taxrate", BigDecimal.valueOf(100L).multiply(adjusetItemEntryBO.getTaxRate()), index, tripEntryIndex);
                } else {
                    model.setValue("taxrate", BigDecimal.ZERO, index, tripEntryIndex);
                }

                model.setValue("orientryamount", newTotalAmount, index, tripEntryIndex);
                // The approved amount is set equal to the new total.
                model.setValue("orientryappamount", newTotalAmount, index, tripEntryIndex);
                model.setValue("airportconstructionfee", adjusetItemEntryBO.getAirportConstructionFee(), index, tripEntryIndex);
                // When the remaining tax would fall below zero, tax becomes 0 and the whole new
                // total counts as the amount without tax. For example, tax 10 minus 30 gives tax
                // 0, and the amount without tax equals the new total.
                if (newTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("taxamount", BigDecimal.ZERO, index, tripEntryIndex);
                    model.setValue("notaxamount", newTotalAmount, index, tripEntryIndex);
                } else {
                    model.setValue("taxamount", newTaxAmount, index, tripEntryIndex);
                    model.setValue("notaxamount", newExcludeAmount, index, tripEntryIndex);
                }

                // The deductible tax is held at zero in the same way.
                if (newDeductibleTax.compareTo(BigDecimal.ZERO) < 0) {
                    model.setValue("deductibletax", BigDecimal.ZERO, index, tripEntryIndex);
                } else {
                    model.setValue("deductibletax", newDeductibleTax, index, tripEntryIndex);
                }

                // The invoice code and number are replaced by the BO's remaining joined values,
                // passed through the InvoiceUtils limit helpers first.
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(adjusetItemEntryBO.getUnionInvoiceCode()), index, tripEntryIndex);
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(adjusetItemEntryBO.getUnionInvoiceNo()), index, tripEntryIndex);
                //座椅等级
                ReimburseUtils.setSeatGrades(this.getModel(), index, tripEntryIndex, adjusetItemEntryBO.getSeatGrade());

                //差旅项目是否抵消
                boolean invoiceOffset = InvoiceOffsetUtils.getExpenseRowMapInvoicesOffset(model.getDataEntity(true), ErCommonUtils.getPk(expenseEntryDO.getPkValue()), getView());
                // The row stays offset only when its mapped invoices are offset and, if the row
                // has an expense item, that item's isoffset is also true. A row with no item keeps
                // the invoice result alone.
                DynamicObject expenseitem = expenseEntryDO.getDynamicObject("expenseitem");
                if (expenseitem != null) {
                    invoiceOffset = invoiceOffset && expenseitem.getBoolean("isoffset");
                }
                model.setValue("offset", Boolean.valueOf(invoiceOffset), index);
            }
        }
    }

    /**
     * For the item whose key equals getCloseCallBackKey(), cancels the click and shows a tip when
     * the bill has no trip row. Other items get only the base handling.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if(StringUtils.equals(itemKey, getCloseCallBackKey())){
            int tripEntryCount = this.getModel().getEntryRowCount(TRIP_ENTRY);
            if (tripEntryCount < 1) {
                log.info("差旅报销单的行程分录数量为0, 不能导发票");
                this.getView().showTipNotification(ResManager.loadKDString("请先添加行程，再导入发票。", "ImportInvoiceForTripReimPCPlugin_0", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * The offset state is recomputed over the whole model once the base update has finished.
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        super.loadAfterProcessUpdateData(context);
        //计算所有的发票抵扣状态
        InvoiceOffsetUtils.computeAllItemOffsetAndSpecial(this.getModel());
    }

    /**
     * Only logs the name of the entry about to be cleared. Nothing is cancelled.
     */
    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        super.beforeDeleteEntry(e);
        log.info("清空分录前："+e.getEntryProp().getName());
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        InvoiceUtils.outLogInfo(e, this.getModel());
    }

    /**
     * Handles two cases by entry name. Deleting trip rows also deletes invoice entries whose
     * linked item row no longer exists. Deleting trip item rows turns the currency field back on
     * once no invoice mapping is left. Both cases end by logging the model state.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        //差旅行程分录被删除
        if(StringUtils.equals(name, TRIP_ENTRY)) {
            Collection<DynamicObject> tripItemEntryDOs = this.getAllItemEntryDOs();
            Set<Long> existItemIds = tripItemEntryDOs.stream().map(ItemDOs -> (Long) ItemDOs.getPkValue())
                    .collect(Collectors.toSet());
            // Adding 0 makes invoice items whose itementryid is 0 count as existing, so they are
            // not treated as orphans and their invoices are kept.
            existItemIds.add(0L);

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection invoiceItemEntryDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
            DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
            //被删除或差旅行程行发票分录id
            Set<Long> needDelInvoiceHeadIds = invoiceItemEntryDOs.stream()
                    .filter(invoiceItemDO -> !existItemIds.contains(invoiceItemDO.getLong("itementryid")))
                    .map(invoiceItemDO -> invoiceItemDO.getLong("invoiceheadentryid"))
                    .collect(Collectors.toSet());

            //同步删除当前被删除或差旅行程行对应的发票
            if (!needDelInvoiceHeadIds.isEmpty()) {
                // Indexes are collected from the last row down, so deleteEntryRows gets them in
                // descending order. For example, matches at rows 1 and 3 give [3, 1].
                List<Integer> needDelRowIndexs = Lists.newArrayList();
                for (int rowIndex = invoiceHeadEntryDOs.size() - 1; rowIndex >= 0; rowIndex--) {
                    DynamicObject invoiceHeadDO = invoiceHeadEntryDOs.get(rowIndex);
                    Long invoiceHeadId = (Long)invoiceHeadDO.getPkValue();
                    if (needDelInvoiceHeadIds.contains(invoiceHeadId)) {
                        needDelRowIndexs.add(Integer.valueOf(rowIndex));
                    }
                }
                if(!needDelRowIndexs.isEmpty()){
                    this.getModel().deleteEntryRows("invoiceentry", needDelRowIndexs.stream().mapToInt(i->i).toArray());
                }
            }
        }
        //差旅项目分录被删除后，判断是否还有映射发票，若没有，币种字段可编辑
        else if(StringUtils.equals(name, this.getItemEntryEntityKey())) {
            // The mapping is built from the data entity after the row is gone. An empty result
            // means no item row maps to an invoice any more.
            Map<Long, Set<Long>> mapInfo = InvoiceUtils.autoMapInvoiceMappingInfo(this.getModel().getDataEntity());
            if(mapInfo.isEmpty()){
                this.getView().setEnable(Boolean.TRUE, "iscurrency");
            }
        }
        InvoiceUtils.outLogInfo(e, this.getModel());
    }

    //根据差旅行程分录id自动选中对应的差旅分录行
    private void selectTripEntryByTripItemId(Long tripItemEntryId){
        // An id of 0 is logged and ignored, which leaves the current trip row unchanged.
        if(Objects.equals(tripItemEntryId, 0L)){
            log.info("需要删除的差旅项目分录entryid为0, 不删除"+tripItemEntryId);
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection tripEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);
        // Scans trip rows in order and makes the first one that holds the item id current. If no
        // trip row holds it, the current row stays as it was.
        for(int i = 0; i < tripEntryDOs.size(); i++){
            DynamicObject tripEntryDO = tripEntryDOs.get(i);
            DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            boolean anyMatch = tripItemEntryDOs.stream()
                    .anyMatch(tripItemEntryDO -> Objects.equals(tripItemEntryDO.getPkValue(), tripItemEntryId));
            if(anyMatch){
                model.setEntryCurrentRowIndex(TRIP_ENTRY, i);
                break;
            }
        }
    }

    /**
     * Deletes the trip item rows whose pk is in the set, under every trip row, in two passes. The
     * first pass records the item indexes to delete for each trip row. The second pass deletes
     * them trip row by trip row.
     */
    @Override
    public void deleteItemWhenEntryIdIn(Set<Long> needDelItemEntryId) {
        if(needDelItemEntryId.isEmpty()){
            return;
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection tripEntryDOs = model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);
        int parentCount = tripEntryDOs.size();
        //差旅行程分录-需要删除的行
        Map<Integer, Set<Integer>> needDelRowMap = Maps.newHashMapWithExpectedSize(parentCount);
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            DynamicObject tripEntryDO = tripEntryDOs.get(parentIndex);
            DynamicObjectCollection tripItemEntryDOs = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            int itemCount = tripItemEntryDOs.size();
            for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                DynamicObject tripItemEntryDO = tripItemEntryDOs.get(itemIndex);
                if(needDelItemEntryId.contains(tripItemEntryDO.getPkValue())) {
                    Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
                    if(curNeedDelItemRows == null) {
                        curNeedDelItemRows = Sets.newHashSetWithExpectedSize(itemCount);
                        needDelRowMap.put(parentIndex, curNeedDelItemRows);
                    }
                    curNeedDelItemRows.add(itemIndex);
                }
            }
        }

        // The current trip row is saved because the loop makes each trip row current before
        // deleting its items. It is restored, and its items redrawn, afterwards. All indexes of
        // one trip row go into a single call, so no delete can shift another index of the same
        // trip row.
        int tripEntryIndex = model.getEntryCurrentRowIndex(TRIP_ENTRY);
        for (int parentIndex = 0; parentIndex < parentCount; parentIndex++) {
            model.setEntryCurrentRowIndex(TRIP_ENTRY, parentIndex);
            Set<Integer> curNeedDelItemRows = needDelRowMap.get(parentIndex);
            if(curNeedDelItemRows != null && !curNeedDelItemRows.isEmpty()) {
                 model.deleteEntryRows(TRIP_ITEM_ENTRY, curNeedDelItemRows.stream().mapToInt(i -> i).toArray());
            }
        }
        model.setEntryCurrentRowIndex(TRIP_ENTRY, tripEntryIndex);
        this.getView().updateView(TRIP_ITEM_ENTRY, tripEntryIndex);
    }

    @Override
    public boolean isPc() {
        return true;
    }

    @Override
    public String getCustomeEventName() {
        return "";
    }

    /**
     * Equals TRIP_ITEM_ENTRY, and afterDeleteRow compares deleted entry names against it.
     */
    @Override
    protected String getItemEntryEntityKey() {
        return "entryentity";
    }

    /**
     * Flattens the item rows of all trip rows into one list, ordered by trip row and then by item
     * row. With no trip rows the list is empty.
     */
    @Override
    protected Collection<DynamicObject> getAllItemEntryDOs() {
        IDataModel model = this.getModel();
        return model.getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY)
                .stream().flatMap(tripEntry -> tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream())
                .collect(Collectors.toList());
    }

    /**
     * Finds the trip item row with the given id and adds the edit deltas to its amounts, so a
     * total of 300 with a delta of -50 becomes 250. It then overwrites the row's invoice number
     * and code. It stops at the first match and changes nothing if the id is not found.
     */
    @Override
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId, InvoiceEditItemBean invoiceEditItemBean) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection(TRIP_ENTRY);
        for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
            DynamicObject tripEntry = tripEntrys.get(tripIndex);
            // Each trip row is made current before its items are read, because the reads below
            // pass only the item index. The current row is not restored afterwards, so it stays on
            // the matching trip row, or on the last trip row when no row matches.
            model.setEntryCurrentRowIndex(TRIP_ENTRY, tripIndex);
            DynamicObjectCollection itemEntrys = tripEntry.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
            for (int itemIndex = 0; itemIndex < itemEntrys.size(); itemIndex++) {
                DynamicObject itemEntry = itemEntrys.get(itemIndex);
                if(Objects.equals(expenseItemEntryId, itemEntry.getPkValue())){
                    log.info("修改第" + (tripIndex + 1) + "行行程, 第" + (itemIndex + 1) + "行差旅项目数据");
                    BigDecimal reimAmount = (BigDecimal)model.getValue("orientryamount", itemIndex);
                    BigDecimal airportConstructionFeeAmount = (BigDecimal)model.getValue("airportconstructionfee", itemIndex);
                    BigDecimal taxAmount = (BigDecimal)model.getValue("taxamount", itemIndex);
                    BigDecimal excludedAmount = (BigDecimal)model.getValue("notaxamount", itemIndex);
                    model.setValue("orientryamount", reimAmount.add(invoiceEditItemBean.getDeltaTotalAmount()), itemIndex, tripIndex);
                    model.setValue("airportconstructionfee", airportConstructionFeeAmount.add(invoiceEditItemBean.getDeltaAirportConstructionFee()), itemIndex, tripIndex);
                    model.setValue("taxamount", taxAmount.add(invoiceEditItemBean.getDeltaTaxAmount()), itemIndex, tripIndex);
                    model.setValue("notaxamount", excludedAmount.add(invoiceEditItemBean.getDeltaExcludeTaxAmount()), itemIndex, tripIndex);
                    model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(invoiceEditItemBean.getInvoiceNo()), itemIndex, tripIndex);
                    model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(invoiceEditItemBean.getInvoiceCode()), itemIndex, tripIndex);
                    return;
                }
            }
        }
    }

    /**
     * Hides viewinvoice after the base handling for a disabled invoice feature. The enable hook
     * below shows it again.
     */
    @Override
    protected void processWhenInvoiceIsDisable() {
        super.processWhenInvoiceIsDisable();
        this.getView().setVisible(Boolean.FALSE, new String[] { "viewinvoice" });
    }
    @Override
    protected void processWhenInvoiceIsEnable() {
        super.processWhenInvoiceIsEnable();
        this.getView().setVisible(Boolean.TRUE, new String[] { "viewinvoice" });
    }

    //根据公司参数决定是否显示发票分录
    protected void showInvoiceEntry() {
        // The invoice entry is shown only when the bill has a company and that company's
        // isusedmonthlyinvoiceentry parameter equals 1. A missing company gives false.
        boolean isShow = false;
        DynamicObject companyDO = (DynamicObject) this.getModel().getValue("company");
        Long companyId = null;
        if (companyDO != null) {
            companyId = (Long) companyDO.getPkValue();
            int showInvoiceEntry = SystemParamterUtil.getloancheckparam(companyId, "isusedmonthlyinvoiceentry");
            isShow = showInvoiceEntry == 1;
        }
        ErCommonUtils.setValueWithoutDBField(this.getModel(), "isshowinvoiceentry", isShow);
    }

    //当前行程下金额不为0的差旅项目排在前面，金额为0的排在后面
    protected void sortItemEntey() {
        // Works only on the items of the current trip row.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int tripRowIndex = this.getModel().getEntryCurrentRowIndex(TRIP_ENTRY);
        DynamicObject tripEntryDO = dataEntity.getDynamicObjectCollection(TRIP_ENTRY).get(tripRowIndex);
        DynamicObjectCollection tripItemEntrys = tripEntryDO.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
        // Rows with a nonzero amount get seq 1, 2, ... in their present order, and zero-amount
        // rows get seq numbers that continue after them. For example, amounts [0, 5, 0, 7] give
        // seq [3, 1, 4, 2] and are sorted to [5, 7, 0, 0].
        int headIndex = 1;
        int allIndex = 1;
        int size = tripItemEntrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject item = tripItemEntrys.get(i);
            if (BigDecimal.ZERO.compareTo(item.getBigDecimal("orientryamount")) != 0) {
                allIndex++;
            }
        }
        for (int i = 0; i < size; i++) {
            DynamicObject item = tripItemEntrys.get(i);
            if (BigDecimal.ZERO.compareTo(item.getBigDecimal("orientryamount")) != 0) {
                item.set("seq", Integer.valueOf(headIndex++));
            } else {
                item.set("seq", Integer.valueOf(allIndex++));
            }
        }
        // Sorting happens in place, so the data rows themselves move, not only their numbers.
        tripItemEntrys.sort(Comparator.comparingInt(u -> u.getInt("seq")));
        // Only the offset field of each row is redrawn. After that the row numbers are refreshed,
        // and the trip and invoice entries are redrawn.
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (fields.size() == 0) {
                fields.add("offset");
            }
            refreshItemInfo(fields, i, tripRowIndex);
        }
        CoreBaseBillServiceHelper.refreshEntryRowSeq(this.getModel(), false);
        this.getView().updateView(TRIP_ENTRY, tripRowIndex);
        this.getView().updateView("invoiceentry");
    }

    /**
     * Redraws each named field at one child row under the given parent row. An empty list does
     * nothing.
     */
    private void refreshItemInfo(List<String> fields, int index, int parentIndex) {
        if (fields.size() == 0) {
            return;
        }
        for (String name : fields) {
            this.getView().updateView(name, index, parentIndex);
        }
    }

    /**
     * Sets the invoice entry flag. Then, only when iscurrency is true, it turns iscurrency off if
     * any trip item comes from the invoice cloud and has an invoice number that is not blank.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        showInvoiceEntry();
        if (!(Boolean) this.getModel().getValue("iscurrency")) {
            return;
        }
        //存在来源于发票云且有发票号码的差旅项目时，币种不可编辑
        boolean enable = true;
        DynamicObjectCollection tripColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(TRIP_ENTRY);
        for (DynamicObject trip : tripColl) {
            // enable is set again for each trip row, and the loop stops at the first trip row with
            // such an item, so a later trip row cannot switch it back on.
            enable = !trip.getDynamicObjectCollection(TRIP_ITEM_ENTRY).stream()
                    .anyMatch(v -> StringUtils.equals(ItemFrom.InvoiceCloud.getValue(), v.getString("itemfrom"))
                    && StringUtils.isNotBlank(v.getString("invoiceno_entry")));
            if (!enable) {
                break;
            }
        }
        // When the page cache holds a value under this key, the enable state of iscurrency is not
        // changed here.
        if (this.getPageCache().get("AbstractTripStdCtrlPlugin-iscurrency-settlementtype") == null) {
            this.getView().setEnable(Boolean.valueOf(enable), new String[] { "iscurrency" });
        }
    }

    /**
     * Answers false to the base class on whether an expense date is used.
     */
    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }
}
