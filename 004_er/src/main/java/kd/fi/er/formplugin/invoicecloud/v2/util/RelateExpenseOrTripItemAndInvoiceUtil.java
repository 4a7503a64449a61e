/*
 * Links expense or trip entry rows of a reimbursement bill to invoice entry rows by writing pairs
 * into the invoiceandexpense mapping entry, and keeps the fields derived from those pairs up to
 * date. The main path starts from the rows selected on the form, giving any row without an id a
 * new one. It validates the choice in checkRelate and clears the linkage flag on invoices being
 * dropped. It then replaces the mapping rows of the chosen expense rows with every expense and
 * invoice pair, rewrites invoice numbers, codes and item source on those expense rows, and
 * refreshes offsets, tax share and the ismapexpense flags. The mapping entry is the shared state:
 * other methods read it to find an expense row's invoices, to select linked invoice rows, or to
 * purge pairs whose rows no longer exist. The isAutomapinvoice value sits in the thread cache only
 * for the span of one mapping call.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.formplugin.util.OffsetUtils;

/**
 * 日常/差旅报销单中费用分录与发票分录的关联工具
 */

public class RelateExpenseOrTripItemAndInvoiceUtil {

    private static final Log logger = LogFactory.getLog(RelateExpenseOrTripItemAndInvoiceUtil.class);

    /**
     * Passing null lists makes the main method take both sets of ids from the rows selected on the
     * form.
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill) {
        mapExpenseEntryAndInvoiceEntry(view, bill, null, null);
    }

    /**
     * 关联费用分录与发票分录，未传入分录ID时取界面上选中的行
     */
    public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill,
                                                      List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {

        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        //expenseEntryIds 为空值 重新设置/逻辑处理
        if (expenseEntryIds == null) {
            // Takes ids from the selected rows of the bill's expense grid; a selected row without
            // an id gets one generated here so the mapping rows can refer to it.
            expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
        }

        if (invoiceEntryIds == null) {
            invoiceEntryIds = setAndGetSelectedRowEntryId(view, "invoiceentry");
        }

        // A non-empty message stops the operation before any model change, so a refused link
        // leaves all mappings as they were.
        String msg = checkRelate(view, bill, expenseEntryIds, invoiceEntryIds);

        if (StringUtils.isNotEmpty(msg)) {
            view.showTipNotification(msg);
            return;
        }
        // Must run before the mapping rows are replaced, because it reads the old pairs from
        // invoiceandexpense to find the invoices being dropped.
        resetInvoiceInfo(model, expenseEntryIds, invoiceEntryIds);
        mapExpenseEntryAndInvoiceEntryBy(view, bill, expenseEntryIds, invoiceEntryIds);
        // An empty invoice list that got past checkRelate means the selected expense rows had
        // links that were just removed, so the user is told the link was cancelled.
        if (invoiceEntryIds.isEmpty()) {
            view.showSuccessNotification(ResManager.loadKDString("取消关联。", "RelateExpenseOrTripItemAndInvoiceUtil_3", "fi-er-formplugin", new Object[0]));
        } else {
            view.showSuccessNotification(ResManager.loadKDString("关联成功。", "RelateExpenseOrTripItemAndInvoiceUtil_4", "fi-er-formplugin", new Object[0]));
        }
        InvoiceUtils.BillEntityType type = InvoiceUtils.BillEntityType.DailyReimburse;
        if (bill == BillOfInvoice.TripReimburseBill) {
            type = InvoiceUtils.BillEntityType.TripReimburse;
        }
        // Tax share is refreshed only when something was linked; after a cancellation this step is
        // skipped.
        if (!CollectionUtils.isEmpty(invoiceEntryIds)) {
            // The header cost company pk is passed with both id lists and the bill type chosen
            // above; a non-blank return is shown as a tip and does not undo the link.
            String info = InvoiceUtils.refreshTaxAmountShare(model, ErCommonUtils.getPk(view.getModel().getValue("costcompany")), invoiceEntryIds, expenseEntryIds, type);
            if (StringUtils.isNotBlank(info)) {
                view.showTipNotification(info);
            }
        }
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());
        //日常报销单且不按纳税主体抵扣时，重新计算相关费用行的冲销
        if (BillOfInvoice.DailyReimburseBill == bill && !isOrgOffset) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("expenseentryentity");
            for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
                final DynamicObject expenseItem = entryEntity.get(expenseIndex);
                final Long pkValue = (Long) expenseItem.getPkValue();
                String splitline = expenseItem.getString("splitline");
                // splitline holds, as text, the id of the row this one was split from; for example
                // a row with splitline 123 is recalculated when expense id 123 was selected, even
                // if the row itself was not selected.
                Long parentId = StringUtils.isEmpty(splitline) ? null : Long.valueOf(Long.parseLong(splitline));
                if (expenseEntryIds.contains(pkValue) || expenseEntryIds.contains(parentId)) {
                    // Offset is recomputed by row index after the mapping rows and invoice fields
                    // above were written.
                    OffsetUtils.calculateOffset(expenseIndex, false, view.getModel(), view);
                }
            }
        }

    }


    //检查规则
    public static String checkRelate(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        //expenseEntryIds 为空值  提示-费用分录和发票分录
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String msg = null;
        // With no expense row selected, the message names the bill's expense entry by its display
        // name from the entity metadata, so trip and daily bills get different wording.
        if (expenseEntryIds.isEmpty()) {
            //请先选中费用分录后再关联
            EntityType mainType = model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName());
            String entityDisplayName = mainType.getDisplayName().toString();

            msg = String.format(ResManager.loadKDString("请先选中%1$s%2$s", "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin", new Object[0]), entityDisplayName, ResManager.loadKDString("后再关联。", "RelateExpenseOrTripItemAndInvoiceUtil_6", "fi-er-formplugin", new Object[0]));
        } else {

            // True when none of the selected expense rows has a linked invoice yet; combined with
            // an empty invoice selection there is nothing to do, so it is refused, while an empty
            // selection on rows that are already linked passes and acts as cancelling their links.
            boolean noMapInvoice = expenseEntryIds.stream().allMatch(entryId -> getInvoiceEntrysByExpenseEntryId(dataEntity, entryId).isEmpty());
            if (noMapInvoice && invoiceEntryIds.isEmpty()) {
                //请先选中发票信息分录后再关联。
                msg = ResManager.loadKDString("请先选中发票信息分录后再关联。", "RelateExpenseOrTripItemAndInvoiceUtil_1", "fi-er-formplugin", new Object[0]);
            } else if (!checkIsAllowMapTripOrExpenseEntry(view, invoiceEntryIds)) {
                //如果发票要求一致，提醒所选中的发票必须是同一种类型的发票。
                msg = ResManager.loadKDString("所选中的发票必须是同一种类型的发票。", "RelateExpenseOrTripItemAndInvoiceUtil_2", "fi-er-formplugin", new Object[0]);
            }
        }
        // Null means the link may go ahead.
        return msg;
    }

    /**
     * Collects the expense row's invoice ids from the mapping entry, then returns the matching
     * invoice entry rows in invoice entry order; pairs whose invoice row no longer exists drop
     * out, and an expense row with no pairs gives an empty list.
     */
    public static List<DynamicObject> getInvoiceEntrysByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        Set<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream().filter(
                        entry -> Objects.equals(entry.getLong("expenseentryid"), expenseEntryId))
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toSet());

        return invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
    }

    /**
     * 是否允许关联费用和发票分录 如果管理中心提发票必须一致，那么关联发票时必须发票类型是一致的
     */
    private static boolean checkIsAllowMapTripOrExpenseEntry(IFormView view, List<Long> invoiceEntryIds) {
        // When this setting is off, any mix of invoice types is allowed.
        boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();
        if (!isMustSameType) {
            return true;
        }
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntryDOs.isEmpty()) {
            return true;
        }
        //去重发票类型的个数
        long invoiceTypeCount = invoiceEntryDOs.stream().filter(entry -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry))).
                map(entry -> entry.getString("invoicetype")).distinct().count();
        // Only the selected invoice rows are counted: types A and A give 1 and pass, A and B give
        // 2 and fail, and an empty selection gives 0 and passes.
        return invoiceTypeCount <= 1;
    }

    /**
     * 获取前台选中的EntryId
     *
     * @param view
     * @param bill
     * @return
     */
    private static List<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill) {
        IDataModel model = view.getModel();
        // The grid control is looked up under the same key as the bill's expense entry.
        EntryGrid grid = view.getControl(bill.getExpenseEntryEntityName());
        int[] rowIndexes = grid.getSelectRows();
        DynamicObjectCollection expenseEntryEntity;
        // Trip bills return a map of collections and only the collection under key 0 is used, so
        // the selected indexes are resolved against that collection.
        if (bill == BillOfInvoice.TripReimburseBill) {
            Map<Integer, DynamicObjectCollection> tripMap =
                    (Map<Integer, DynamicObjectCollection>) bill.getExpenseEntryEntities(model.getDataEntity(true));
            expenseEntryEntity = tripMap.get(0);
        } else {
            expenseEntryEntity = (DynamicObjectCollection) bill.getExpenseEntryEntities(model.getDataEntity(true));
        }
        // With no rows to resolve against, no ids are returned even if grid rows are selected.
        if (CollectionUtils.isEmpty(expenseEntryEntity)) {
            return new ArrayList<>();
        }
        //设置Id
        Arrays.stream(rowIndexes).mapToObj(
                rowIndex -> expenseEntryEntity.get(rowIndex)).forEach(entry -> {
                    // A pk of 0 marks a row without an id; a fresh id is generated for the form's
                    // entity and written to the row so a link can refer to it before saving.
                    Long entryId = (Long) entry.getPkValue();
                    if (Objects.equals(entryId, 0L)) {
                        entryId = ORM.create().genLongId(view.getEntityId());
                        entry.set("id", entryId);
                    }
                }
        );

        //获取Id
        return Arrays.stream(rowIndexes).mapToObj(
                rowIndex -> expenseEntryEntity.get(rowIndex)).filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L)
        ).map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
    }

    /**
     * 获取前台选中的EntryId
     */
    private static List<Long> setAndGetSelectedRowEntryId(IFormView view, String entityName) {
        IDataModel model = view.getModel();
        EntryGrid grid = view.getControl(entityName);
        int[] rowIndexes = grid.getSelectRows();
        // Reads the collection with the same key as the grid, for example invoiceentry for invoice
        // rows.
        DynamicObjectCollection expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(entityName);
        List<Long> expenseEntryIds = new ArrayList<>();
        if (expenseEntryEntity == null || expenseEntryEntity.isEmpty()) {
            return expenseEntryIds;
        }
        // More selected indexes than rows means the selection does not match the data, so no ids
        // are returned rather than reading past the end.
        if (rowIndexes.length > expenseEntryEntity.size()) {
            return expenseEntryIds;
        }

        //设置Id
        Arrays.stream(rowIndexes).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .forEach(entry -> {
                            Long entryId = (Long) entry.getPkValue();
                            if (Objects.equals(entryId, 0L)) {
                                entryId = ORM.create().genLongId(view.getEntityId());
                                entry.set("id", entryId);
                            }
                        }
                );

        //获取Id
        expenseEntryIds = Arrays.stream(rowIndexes).mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
                .filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
                .map(entry -> (Long) entry.getPkValue()).collect(Collectors.toList());
        return expenseEntryIds;
    }


    /**
     * 进行关联
     */
    public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, BillOfInvoice bill,
                                                        List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        //发票分录
        DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        //费用明细
        Object expenseEntryEntities = bill.getExpenseEntryEntities(dataEntity);
        DynamicObjectCollection expenseEntryDOs;
        // Daily bills give a single collection; trip bills give a map, from which key 0 is taken
        // as in the selection helper.
        if (expenseEntryEntities instanceof DynamicObjectCollection) {
            expenseEntryDOs = (DynamicObjectCollection) expenseEntryEntities;
        } else {
            Map<Integer, DynamicObjectCollection> map =
                    (Map<Integer, DynamicObjectCollection>) expenseEntryEntities;
            expenseEntryDOs = map.get(0);
        }

        // 删除费用发票关联分录
        List<Integer> needDelIndexs = Lists.newArrayList();
        // Collects every mapping row of the selected expense rows, so their old links are fully
        // replaced rather than added to.
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            boolean isContained = expenseEntryIds.contains(invoiceAndExpenseEntrys.get(i).getLong("expenseentryid"));
            if (isContained) {
                needDelIndexs.add(i);
            }
        }
        // All rows are deleted in one call after the scan, so the collected indexes do not shift
        // during the loop.
        model.deleteEntryRows("invoiceandexpense", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());
        //增加费用发票关联分录
        long batchStartTime = System.currentTimeMillis();
        long createRowStartTime = 0;
        long createRowEndTime = 0;
        long count = 0;
        // One mapping row per expense and invoice pair: 2 expense ids and 3 invoice ids give 6
        // rows, while an empty invoice list gives 0, so only the deletion above takes effect.
        int totalCount = expenseEntryIds.size() * invoiceEntryIds.size();
        if (totalCount != 0) {
            int newRowIndex = 0;
            // Row creation and the setValue calls below sit between beginInit and endInit on the
            // model.
            model.beginInit();
            createRowStartTime = System.currentTimeMillis();
            // The returned row indexes are filled in expense-major order, so rows 0 to 2 hold the
            // first expense id with each invoice and rows 3 to 5 hold the second.
            int[] batchIds = model.batchCreateNewEntryRow("invoiceandexpense", totalCount);
            createRowEndTime = System.currentTimeMillis();
            for (Long expenseEntryId : expenseEntryIds) {
                for (Long invoiceEntryId : invoiceEntryIds) {
                    model.setValue("expenseentryid", expenseEntryId, batchIds[newRowIndex]);
                    model.setValue("invoiceentryid", invoiceEntryId, batchIds[newRowIndex]);
                    newRowIndex++;
                }
            }
            count = newRowIndex;
            model.endInit();
        }
        long saveEndTime = System.currentTimeMillis();
        long setInvoiceInfoStartTime = System.currentTimeMillis();
        //更新费用分录发票信息
        //将所选发票的发票代码拼接成字符串，结果{"1","2","3"}->"1,2,3"
        String unionInvoiceCode = invoiceEntrys.stream()
                .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoicecode"))
                .collect(Collectors.joining(","));
        //涉及到字段：费用分录：发票号(多个发票以,隔开)
        String unionInvoiceNo = invoiceEntrys.stream()
                .filter(entry -> invoiceEntryIds.contains(entry.getPkValue()))
                .map(entry -> entry.getString("invoiceno"))
                .collect(Collectors.joining(","));

        // Linked rows are marked as coming from the invoice cloud; a cancellation marks them
        // manual.
        ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;

        //通过线程缓存传递是否自动关联发票
        Boolean isAutomapinvoice = (Boolean) model.getValue("automapinvoice");

        // Put before the setValue calls and refreshes below so they can read it, and removed once
        // they finish.
        ThreadCache.put("isAutomapinvoice", isAutomapinvoice);

        //逐行更新本次关联的费用分录
        for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
            DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
            // Only the expense rows in this operation are updated, and each gets the same strings,
            // built from the selected invoices in invoice entry order.
            if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
                //解决此处支持多个发票号码和代码的传递
                model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo), rowIndex);//发票号
                model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode), rowIndex);//发票代码
                //费用分录：商品来源
                model.setValue("itemfrom", itemFrom.getValue(), rowIndex);

            }
        }

        long setInvoiceInfoEndTime = System.currentTimeMillis();
        long refreshAllStartTime = System.currentTimeMillis();
        // Runs after the invoice fields are written, so the refresh sees the new links.
        InvoiceOffsetUtils.refreshAll(model, 0);
        long refreshAllEndTime = System.currentTimeMillis();
        long refreshPartCommom = System.currentTimeMillis();
        InvoiceOffsetUtils.refreshAllInvoiceOffsetAndOutAmount(view, 0);
        long refreshPartEndTime = System.currentTimeMillis();
        // Only the expense entry grid is redrawn here; the ismapexpense flags are set afterwards
        // through setValue.
        view.updateView(bill.getExpenseEntryEntityName());
        //清理本次操作使用的线程缓存
        ThreadCache.remove("isAutomapinvoice");
        ThreadCache.remove("autoMapInvoiceMappingInfo");
        ThreadCache.remove("autoMapItemMappingInfo");
        ThreadCache.remove("nonAutoMapInvoiceMappingInfo");
        ThreadCache.remove("nonAutoMapItemMappingInfo");
        // Recomputed from the whole mapping entry, not only from this operation's rows.
        updateIsMapExpense(view, dataEntity);
    }

    //更新是否已关联费用
    public static void updateIsMapExpense(IFormView view, DynamicObject dataEntity) {
        // Every invoice row is rewritten, to 1 when at least one mapping row names its id and to 0
        // otherwise, so a stale flag is also cleared.
        IDataModel model = view.getModel();
        //获取已关联费用的发票分录ID
        Set<Long> invoiceHeadEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toSet());
        DynamicObjectCollection invoiceHeadEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        for (int i = 0; i < invoiceHeadEntrys.size(); i++) {
            DynamicObject entry = invoiceHeadEntrys.get(i);
            if (invoiceHeadEntryIds.contains(entry.getPkValue())) {//表头发票分录ID
                model.setValue("ismapexpense", "1", i);
            } else {
                model.setValue("ismapexpense", "0", i);
            }
        }
    }

    //点击费用分录 选中关联的发票分录 图标
    public static void selectedRelateInvoiceEntryByClickExpenseEntry(IFormView view, BillOfInvoice bill) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Selected expense rows that lack an id are given one here as well, as in the relate path.
        List<Long> expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);

        //获取全部实体中，关联Id ：单据头的“费用和发票映射分录”entity和费用项的id相同的发票分录id-list
        List<Long> invoiceHeadEntryIds = dataEntity.getDynamicObjectCollection("invoiceandexpense").stream()
                .filter(entry -> expenseEntryIds.contains(entry.getLong("expenseentryid")))
                .map(entry -> entry.getLong("invoiceentryid"))
                .collect(Collectors.toList());

        DynamicObjectCollection invoiceHeadEntryEntity = dataEntity.getDynamicObjectCollection("invoiceentry");
        //获取选中的发票行
        List<Integer> invoiceHeadRowIndexs = Lists.newArrayList();
        for (int i = 0; i < invoiceHeadEntryEntity.size(); i++) {
            // Collects the indexes of invoice rows linked to any selected expense row; since the
            // scan runs over invoice rows, an invoice linked to several selected rows is listed
            // once.
            boolean isContained = invoiceHeadEntryIds.contains(invoiceHeadEntryEntity.get(i).getPkValue());
            if (isContained) {
                invoiceHeadRowIndexs.add(i);
            }
        }
        // When no linked invoice is found, the invoice grid selection is left unchanged.
        if (invoiceHeadRowIndexs != null && invoiceHeadRowIndexs.size() > 0) {
            //选中相应的发票行
            EntryGrid invoiceHeadGrid = view.getControl("invoiceentry");
            int[] invoiceRows = invoiceHeadRowIndexs.stream().mapToInt(Integer::intValue).toArray();
            invoiceHeadGrid.selectRows(invoiceRows, -1);
        }
    }

    /**
     * 费用分录原先关联的发票不在本次关联范围内时，取消这些发票分录的联动明细标记。
     *
     * @param model
     * @param expenseEntryIds
     * @param invoiceEntryIds
     */
    public static void resetInvoiceInfo(IDataModel model, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
        // The row count is read once, and the loop below walks the invoice rows by index for each
        // expense id.
        int invoiceDownCount = model.getEntryRowCount("invoiceentry");
        for (Long expenseEntryId : expenseEntryIds) {
            List<DynamicObject> mapInvoiceInfo = getInvoiceEntrysByExpenseEntryId(model.getDataEntity(true), expenseEntryId);
            if (CollectionUtils.isEmpty(mapInvoiceInfo)) {
                continue;
            }
            // Keeps the previously linked invoices that are missing from the new list; for example
            // old links 10 and 11 with a new list of 11 and 12 leave only 10.
            List<Long> invoiceHeadIds = mapInvoiceInfo.stream().map(info -> (Long) info.getPkValue())
                    .filter(id -> invoiceEntryIds == null || !invoiceEntryIds.contains(id))
                    .collect(Collectors.toList());
            // Only the previously linked invoices that are not in the new list are reset. A null
            // list skips the reset altogether.
            if (invoiceEntryIds == null || invoiceHeadIds.isEmpty()) {
                continue;
            }

            for (int i = 0; i < invoiceDownCount; i++) {
                // The collection is read from the model on each step, so the index matches the row
                // that setValue targets.
                Long invoiceObjID = (Long) ((DynamicObjectCollection) model.getValue("invoiceentry")).get(i).getPkValue();
                if (invoiceHeadIds.contains(invoiceObjID)) {
                    // Clears the linkage detail flag on the dropped invoice row; invoices kept in
                    // the new list keep their flag.
                    model.setValue("islinkagedetail", false, i);
                }
            }
        }
    }

    // 清理过期的中间表关联关系
    public static void clearDirtExpenseAndInvoiceEntry(IFormView billView) {
        DynamicObject dataEntity = billView.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
        //发票分录
        Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                .map(entry -> (Long) entry.getPkValue())
                .collect(Collectors.toSet());
        //费用明细
        Set<Long> expenseEntryIds = dataEntity.getDynamicObjectCollection("expenseentryentity").stream()
                .map(entry -> (Long) entry.getPkValue())
                .collect(Collectors.toSet());
        // 删除费用发票关联分录
        List<Integer> delIndexs = Lists.newArrayList();
        // A pair is kept only when both its invoice row and its expenseentryentity row still
        // exist; for example after invoice row 10 is deleted, every pair naming 10 is removed.
        for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
            DynamicObject entry = invoiceAndExpenseEntrys.get(i);
            long expenseEntryId = entry.getLong("expenseentryid");
            long invoiceEntryId = entry.getLong("invoiceentryid");
            if (!invoiceEntryIds.contains(invoiceEntryId) || !expenseEntryIds.contains(expenseEntryId)) {
                delIndexs.add(i);
            }
        }
        // Rows are deleted in one call after the scan so the indexes stay valid; the flags and
        // expense texts are then rebuilt from the pairs that remain.
        billView.getModel().deleteEntryRows("invoiceandexpense", delIndexs.stream().mapToInt(Integer::intValue).toArray());
        updateIsMapExpense(billView, dataEntity);
        updateInvoiceNoAndCodeInExpenseEntry(billView, dataEntity);
    }

    //通过费用分录Id获取相关联的发票号码（多个发票）
    private static String getInvoiceNosByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Joins the linked invoices' numbers with commas in invoice entry order; with no links the
        // string is empty before the limit is applied.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceNo = invoiceEntrys.stream().map(
                entry -> entry.getString("invoiceno")).collect(Collectors.joining(","));
        return InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo);
    }

    //通过费用分录Id获取相关联的发票代码（多个发票）
    private static String getInvoiceCodesByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
        // Same as the number lookup, using invoicecode and the code limit.
        List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
        String unionInvoiceCode = invoiceEntrys.stream().map(
                entry -> entry.getString("invoicecode")).collect(Collectors.joining(","));
        return InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode);
    }

    //更新费用分录中的发票号码代码
    private static void updateInvoiceNoAndCodeInExpenseEntry(IFormView billView, DynamicObject dataEntity) {
        IDataModel model = billView.getModel();
        DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("expenseentryentity");
        for (int i = 0; i < expenseEntrys.size(); i++) {
            DynamicObject expenseEntry = expenseEntrys.get(i);
            String itemFrom = expenseEntry.getString("itemfrom");
            Long expenseEntryId = (Long) expenseEntry.getPkValue();
            String unionInvoiceNos = getInvoiceNosByExpenseEntryId(dataEntity, expenseEntryId);
            String unionInvoiceCodes = getInvoiceCodesByExpenseEntryId(dataEntity, expenseEntryId);
            // Rows imported from an entry whose joined invoice number is blank keep their own
            // invoice fields instead of being blanked.
            if (org.apache.commons.lang3.StringUtils.isBlank(unionInvoiceNos) &&
                    org.apache.commons.lang3.StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
                continue;
            }
            // Every other row is overwritten from the current mapping, so numbers and codes left
            // from a removed link are cleared.
            model.setValue("invoiceno_entry", unionInvoiceNos, i);//发票号
            model.setValue("invoicelink", unionInvoiceCodes, i);//发票代码
            //取消动态关联后,判断是否还有关联的发票
            List<DynamicObject> invoiceEntrysByExpenseEntryId = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
            // A row left with no linked invoice is marked manual; rows that are still linked keep
            // their existing source.
            if (invoiceEntrysByExpenseEntryId.isEmpty()) {
                model.setValue("itemfrom", ItemFrom.Manual.getValue(), i);
            }
        }
    }
}
