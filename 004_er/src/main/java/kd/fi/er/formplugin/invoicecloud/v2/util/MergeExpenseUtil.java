/*
 * Provides guard checks that an expense-claim form runs before it imports invoices, deletes
 * expense rows, deletes invoices, splits a row or merges rows. Each public check reads the
 * selected rows from the form's grid and data model and tests split links (a child row's
 * "splitline" holds its parent's primary key, and "invoicefromparent" marks it as a child). On
 * failure a check shows a tip on the view and returns false. canMerge applies the bill type's
 * configured merge rule last and, on success, stores a "canMerge" flag in ThreadCache that
 * canDeleteExpense reads later in the same thread to skip its own checks.
 */
package kd.fi.er.formplugin.invoicecloud.v2.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 合并费用工具类
 */
public class MergeExpenseUtil {
    /**
     * Logger used only by mergeRule, to record a merge attempt with fewer than two selected rows.
     */
    private static final Log log = LogFactory.getLog(MergeExpenseUtil.class);


    /**
     * <p>判断是否能导入发票</p>
     * <li>当所选行的isExistMonthly为true时，提示：所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行导入发票操作。</li>
     *
     * @return true 能导入发票，false 不能导入发票
     */
    public static boolean canImportInvoice(IFormView view, String entryKey) {
        // A form without this entry grid has no expense rows to guard, so the import goes ahead.
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        // 没有明细分录，返回true
        if (expenseEntryGrid == null) {
            return true;
        }
        /* 只判断第一个选中行 */
        int[] selectRowIndexArr = expenseEntryGrid.getSelectRows();
        // With no selected row there is nothing to check, and the import is allowed.
        if (selectRowIndexArr.length == 0) {
            return true;
        }
        // The grid gives row indexes, and the model's entry collection gives the row data at those
        // indexes.
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryKey);
        DynamicObject dynamicObject = entryEntity.get(selectRowIndexArr[0]);
        // 已关联商旅订单的分录行不能导入发票
        if (dynamicObject.containsProperty("isexistmonthly")) {
            // getBoolean is unboxed here, so the property must hold a value once containsProperty
            // has passed.
            Boolean isexistmonthly = dynamicObject.getBoolean("isexistmonthly");
            if (isexistmonthly) {
                view.showTipNotification(
                        ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行导入发票操作。", "MergeExpenseUtil_0", "fi-er-formplugin",
                                new Object[0]));
                return false;
            }
        }

        // 判断发票云，拆分过的，已关联发票的，都不能进行导入发票操作
        if (dynamicObject.containsProperty("itemfrom")) {
            String itemFrom = dynamicObject.getString("itemfrom");
            // The split checks below apply only to rows that came from the invoice cloud; rows
            // from any other source skip them and are allowed.
            if (StringUtils.isNotEmpty(itemFrom) && ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                // The selected row is itself a split child that took its invoice from its parent,
                // so it cannot take another invoice.
                if (dynamicObject.getBoolean("invoicefromparent")) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("拆分过的费用明细（已关联发票），不支持进行再次导入发票。",
                                    "MergeExpenseOrTripDetailPlugin_22", "fi-er-formplugin", new Object[0])));
                    return false;
                }
                // Looks for any split child of the selected row, meaning a row whose splitline
                // equals this row's key and that is flagged invoicefromparent. A parent with such
                // a child cannot be imported into again.
                String pkValue = dynamicObject.getPkValue().toString();
                boolean hasSon = entryEntity.stream().anyMatch(
                        entity -> pkValue.equals(entity.getString("splitline")) && entity.getBoolean("invoicefromparent"));
                if (hasSon) {
                    view.showTipNotification(
                            String.format(ResManager.loadKDString("拆分过的费用明细（已关联发票），不支持进行再次导入发票。",
                                    "MergeExpenseOrTripDetailPlugin_22", "fi-er-formplugin", new Object[0])));
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 判断是否可以删除费用单据分录行，包括已拆分、已合并的数据。
     *
     * @return true 能删除费用单据分录行，false 不能删除费用单据分录行
     */
    public static boolean canDeleteExpense(IFormView view, String entryKey, int[] rowIndexs) {
        // Both flags are read from ThreadCache, so they only affect the current thread. "canMerge"
        // is set by canMerge once a merge passes, which lets the rows being merged be deleted
        // without the split check.
        Boolean canMerge = (Boolean) ThreadCache.get("canMerge");
        Boolean canDeleteInvoice = (Boolean) ThreadCache.get("canDeleteInvoice");
        // && binds tighter than ||, so the test is (canMerge set and true) or (canDeleteInvoice
        // set and true); a null flag counts as false.
        if (canMerge != null && canMerge || canDeleteInvoice != null && canDeleteInvoice) {
            return true;
        }
        // Turns the grid indexes into row objects so they can be compared with rows found by
        // scanning the whole entry.
        List<DynamicObject> selectRows = new ArrayList<>(rowIndexs.length);
        DynamicObjectCollection entryEntity = view.getModel().getEntryEntity(entryKey);
        for (int index : rowIndexs) {
            selectRows.add(entryEntity.get(index));
        }
        // 选中行中是否有数据的拆分父、子行并且不是全部选中，有则不能删除，提示：“拆分过的费用明细（已关联发票）不允许删除，请先删除第{0}行费用明细。”
        if (entryEntity.getDynamicObjectType().getProperty("splitline") == null) {
            return true;
        }
        Set<String> pkValueSet = selectRows.stream().map(select -> select.getPkValue().toString()).collect(Collectors.toSet());
        // Collects every split child whose parent is among the selected rows. Children elsewhere
        // in the entry are included even if they are not selected.
        List<DynamicObject> leafFromParentObjects = entryEntity.stream().filter(
                entity -> pkValueSet.contains(entity.getString("splitline")) && entity.getBoolean("invoicefromparent")
        ).collect(Collectors.toList());
        // Deletion is allowed when the selected parents have no children, or when every child is
        // selected as well. For example, if parent row 2 has children at seq 3 and 4 and only rows
        // 2 and 3 are selected, the check fails.
        if (selectRows.containsAll(leafFromParentObjects) || leafFromParentObjects.isEmpty()) {
            return true;
        }
        // The tip lists the seq of every such child, selected or not; in the example above it
        // reads "3,4".
        String seq = leafFromParentObjects.stream().map(dynamicObject -> dynamicObject.getString("seq")).collect(Collectors.joining(","));
        view.showTipNotification(String.format(
                ResManager.loadKDString("拆分过的费用明细（已关联发票）不允许删除，请先删除第%s行费用明细。", "MergeExpenseOrTripDetailPlugin_20", "fi-er-formplugin",
                        new Object[0]), seq));
        return false;
    }


    /**
     * <p>是否可以删除发票</p>
     * <li>删除发票时，判断其关联的费用明细是否为拆分子行，是则提示先删除对应的费用明细行。</li>
     *
     * @param view         视图
     * @param entryKey     费用分录键
     * @param selectedRows 所选的发票分录行索引
     * @return true 能删除，false 不能删除
     */
    public static boolean canDeleteInvoice(IFormView view, String entryKey, int[] selectedRows) {
        // The invoice grid key is fixed as "invoiceentry". The selectedRows argument indexes that
        // entry, not the expense entry named by entryKey.
        EntryGrid invoiceEntryGrid = view.getControl("invoiceentry");
        if (invoiceEntryGrid == null) {
            return true;
        }
        if (selectedRows.length == 0) {
            return true;
        }
        IDataModel model = view.getModel();
        Set<Long> selectInvoiceIds = new HashSet<>(selectedRows.length);
        DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
        for (int index : selectedRows) {
            // Invoice row primary keys are cast to Long, so this entry is expected to use long
            // keys.
            selectInvoiceIds.add((Long)invoiceEntry.get(index).getPkValue());
        }
        // 没有自动关联发票字段，返回true
        IDataEntityProperty autoInvoice = model.getProperty("automapinvoice");
        if (autoInvoice == null) {
            return true;
        }
        boolean auto = (Boolean) model.getValue("automapinvoice");
        // 发票对应的费用分录行ID
        List<Long> expenseEntryId;
        // 自动匹配时，需要通过发票跟费用分录行进行查找
        if (auto) {
            // Auto-mapped bills link invoices to expense rows through the expense entry itself, so
            // entryKey is passed. Non-auto bills use the invoice item entry, so entryKey is not
            // needed.
            expenseEntryId = InvoiceUtils.getAutoItemIdByInvoiceHeadIds(model, selectInvoiceIds, entryKey);
        }
        // 非自动匹配时，通过发票跟发票分录行进行查找
        else {
            expenseEntryId = InvoiceUtils.getNonAutoItemIdByInvoiceHeadIds(model, selectInvoiceIds);
        }
        // Invoices that no expense row uses can be deleted freely.
        if (CollectionUtils.isEmpty(expenseEntryId)) {
            return true;
        }
        DynamicObjectCollection expenseEntry = model.getEntryEntity(entryKey);
        // 通过费用分录行ID过滤出关联的费用分录行数据
        List<DynamicObject> objectList = expenseEntry.stream()
                .filter(expense -> expenseEntryId.contains(expense.getPkValue()))
                .collect(Collectors.toList());
        //  应对拆分父行发票是否存在子行分摊的情况
        boolean existFromParent = objectList.stream().anyMatch(dynamicObject -> dynamicObject.getBoolean("invoicefromparent"));
        if (existFromParent){
            // The tip names the seq of each blocking child. For example, children at seq 5 and 7
            // give "5,7", and the user has to delete those rows first.
            String seq = objectList.stream()
                    .filter(obj -> obj.getBoolean("invoicefromparent"))
                    .map(dynamicObject -> dynamicObject.getString("seq"))
                    .collect(Collectors.joining(","));
            view.showTipNotification(
                    String.format(ResManager.loadKDString("该发票所关联的的费用明细已拆分，不允许删除，请先删除第%s行费用明细。","MergeExpenseOrTripDetailPlugin_21", "fi-er-formplugin", new Object[0]),
                    seq)
            );
            return false;
        }

        return true;
    }

    /**
     * <p>判断选中行是否可以拆分</p>
     * @param view      页面视图
     * @param entryKey  费用分录key
     * @return true 可以拆分 false 不可以拆分
     */
    public static boolean canSplit(final IFormView view, String entryKey) {

        // The grid is used without a null check, so this method expects the form to have the entry
        // grid named by entryKey.
        EntryGrid expenseEntryGrid = view.getControl(entryKey);

        // 已选定的费用分录行
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr)
                .boxed()
                .collect(Collectors.toList());
        // 只能选定一行拆分
        if (selectedExpenseEntryRows.size() != 1){
            view.showTipNotification(ResManager.loadKDString("只能选定一行拆分。",
                    "MergeExpenseOrTripDetailPlugin_14", "fi-er-formplugin",
                    new Object[]{}));
            return false;
        }

        IDataModel model = view.getModel();
        // A missing entry collection fails silently, with no tip shown.
        if (model.getEntryEntity(entryKey) == null) {
            return false;
        }
        // 选定的费用分录行
        DynamicObject dynamicObject = model.getEntryEntity(entryKey)
                .get(selectedExpenseEntryRows.get(0));

        // 差旅报销单中有商旅订单号的分录行不支持拆分。
        if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
            // Only on trip reimbursement bills does an order number block the split, and only when
            // its text is longer than one character. A one-character value or a null value passes.
            if (dynamicObject != null && dynamicObject.get("ordernum") != null
                    && dynamicObject.get("ordernum")
                    .toString()
                    .length() > 1) {
                view.showTipNotification(
                        ResManager.loadKDString("关联商旅订单的分录行不支持拆分。",
                                "MergeExpenseOrTripDetailPlugin_15", "fi-er-formplugin",
                                new Object[]{}));
                return false;
            }
        }
        // 已关联商旅订单的分录行不支持拆分
        if (dynamicObject != null && dynamicObject.containsProperty("isexistmonthly")) {
            // This flag blocks a split on any bill type, separately from the order-number test
            // above.
            Boolean isexistmonthly = dynamicObject.getBoolean("isexistmonthly");
            if (isexistmonthly) {
                view.showTipNotification(
                        ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行拆分操作。",
                                "MergeExpenseUtil_1", "fi-er-formplugin",
                                new Object[]{}));
                return false;
            }
        }
        // 拆分子明细不支持再拆分
        if (dynamicObject != null
                && dynamicObject.containsProperty("invoicefromparent")
                && dynamicObject.getBoolean("invoicefromparent")) {
            view.showTipNotification(
                    ResManager.loadKDString("拆分过的明细（已关联发票），不支持再次进行拆分。",
                            "MergeExpenseOrTripDetailPlugin_19", "fi-er-formplugin",
                            new Object[]{}));
            return false;
        }
        return true;
    }


    /**
     * 判断是否允许合并
     *
     * @return true 允许合并
     */
    public static boolean canMerge(IFormView view, String entryKey) {
        // Gets the model, the entry data and the grid, then turns the selected grid indexes into
        // row objects for the checks below.
        IDataModel model = view.getModel();
        DynamicObjectCollection expenseEntryDOs = model.getEntryEntity(entryKey);
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<DynamicObject> selectRow = new ArrayList<>(selectedExpenseEntryRowsArr.length);
        for (int index : selectedExpenseEntryRowsArr) {
            selectRow.add(expenseEntryDOs.get(index));
        }
        //判断isexistmonthly
        if (expenseEntryDOs.getDynamicObjectType().getProperty("isexistmonthly") != null
                && selectRow.stream().anyMatch(v -> v.getBoolean("isexistmonthly"))) {
            view.showTipNotification(ResManager.loadKDString("所选费用分录行已关联商旅订单，请选择或新建其他费用分录行再进行合并操作。",
                    "MergeExpenseUtil_2", "fi-er-formplugin", new Object[0]));
            return false;
        }
        // The invoice-source and split checks run only on entries that have an itemfrom field.
        if (expenseEntryDOs.getDynamicObjectType().getProperty("itemfrom") != null) {
            //只有来源为发票云的明细才能合并
            boolean hasExpenseEntryWithoutInvoice = selectRow.stream()
                    .anyMatch(dynamicObject -> !StringUtils.equals(dynamicObject.getString("itemfrom"),
                            ItemFrom.InvoiceCloud.getValue()));
            if (hasExpenseEntryWithoutInvoice) {
                if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                    view.showTipNotification(ResManager.loadKDString("不要选择未关联发票的差旅明细进行合并操作。",
                            "ImportInvoiceForDailyReimPCPlugin_4", "fi-er-formplugin", new Object[0]));
                } else {
                    view.showTipNotification(ResManager.loadKDString("不要选择未关联发票的费用明细进行合并操作。",
                            "ImportInvoiceForDailyReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
                }
                return false;
            }
            // Maps each row to the key of the row its invoice belongs to: a split child maps to
            // its parent (its splitline parsed as a long), any other row maps to its own key. For
            // example, children of parent 100 together with parent 100 all map to {100}.
            Set<Long> expenseEntryIds = selectRow.stream()
                    .map(dynamicObject -> dynamicObject.getBoolean("invoicefromparent") ? Long.valueOf(dynamicObject.getString("splitline")) : (Long)dynamicObject.getPkValue())
                    .collect(Collectors.toSet());
            // A single origin means the rows share one invoice source, such as siblings from one
            // split, and the split checks are skipped. More than one origin means the rows hold
            // different invoices.
            if(expenseEntryIds.size() > 1){
                // 选中行均不是拆分子行时才允许继续
                boolean allParent = selectRow.stream()
                        .allMatch(dynamicObject -> !dynamicObject.getBoolean("invoicefromparent"));
                if (!allParent){
                    view.showTipNotification(ResManager.loadKDString("拆分过的费用明细（已关联不同发票）不允许合并。","MergeExpenseOrTripDetailPlugin_23", "fi-er-formplugin", new Object[0]));
                    return false;
                }
                // 选中的数据有拆分子行时 不允许操作
                boolean hasSon = expenseEntryDOs.stream().anyMatch(dynamicObject ->
                        dynamicObject.getBoolean("invoicefromparent") && expenseEntryIds.contains(Long.parseLong(dynamicObject.getString("splitline")))
                );
                if (hasSon){
                    view.showTipNotification(ResManager.loadKDString("拆分过的费用明细（已关联不同发票）不允许合并。","MergeExpenseOrTripDetailPlugin_23", "fi-er-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        /* 按单据合并规则判断 */
        Boolean canMerge = mergeRule(view, entryKey);
        if (canMerge) {
            // Records the successful merge for this thread so that canDeleteExpense lets the
            // merged rows through.
            ThreadCache.put("canMerge", true);
        }
        return canMerge;
    }

    /**
     * 单据合并规则判断
     */
    private static Boolean mergeRule(IFormView view, String entryKey) {
        IDataModel model = view.getModel();
        // The rule is looked up by the name of the bill's main entity type.
        String billType = model.getDataEntity().getDynamicObjectType().getName();
        DynamicObject rule = getRule(billType);
        // A bill type with no configured rule allows the merge at once, and the two-row minimum
        // below is not checked.
        if (Objects.isNull(rule)) {
            return true;
        }
        EntryGrid expenseEntryGrid = view.getControl(entryKey);
        //已选定费用分录行
        int[] selectedExpenseEntryRowsArr = expenseEntryGrid.getSelectRows();
        List<Integer> selectedExpenseEntryRows = Arrays.stream(selectedExpenseEntryRowsArr)
                .boxed()
                .collect(Collectors.toList());
        // 必须选定2行或2行以上合并
        if (selectedExpenseEntryRows != null && selectedExpenseEntryRows.size() > 1) {
            DynamicObjectCollection totalEntity = model.getEntryEntity(entryKey);
            List<DynamicObject> collect = selectedExpenseEntryRows.stream()
                    .map(it -> totalEntity.get(it))
                    .collect(Collectors.toList());
            //费用承担公司
            boolean entrycostcompany = rule.getBoolean("entrycostcompany");
            if (entrycostcompany) {
                String costcompany;
                // Trip-bill field names are tried first, then the expense-bill names. If neither
                // field exists, the method returns true at once and every later rule check is
                // skipped.
                if (model.getProperty("travelcostcompany") != null) {
                    costcompany = "travelcostcompany";
                } else if (model.getProperty("entrycostcompany") != null) {
                    costcompany = "entrycostcompany";
                } else {
                    return true;
                }
                // distinct uses each value's equals, so rows whose company values are all null
                // count as one value and pass.
                if (collect.stream().map(it -> it.get(costcompany)).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("费用承担公司相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_0", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //费用承担部门
            boolean costDeptBool = rule.getBoolean("entrycostdept");
            if (costDeptBool) {
                String costDept;
                // Same lookup and early return as for the cost company, applied to the cost
                // department.
                if (model.getProperty("travelcostdept") != null) {
                    costDept = "travelcostdept";
                } else if (model.getProperty("entrycostdept") != null) {
                    costDept = "entrycostdept";
                } else {
                    return true;
                }
                if (collect.stream().map(it -> it.get(costDept)).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("费用承担部门相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_1", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //成本中心
            boolean costcenterBolean = rule.getBoolean("costcenter");
            if (costcenterBolean) {
                String travelcostcenter;
                // The cost center uses "travelcostcenter" or "std_entrycostcenter"; if neither
                // exists, the remaining checks are skipped.
                if (model.getProperty("travelcostcenter") != null) {
                    travelcostcenter = "travelcostcenter";
                } else if (model.getProperty("std_entrycostcenter") != null) {
                    travelcostcenter = "std_entrycostcenter";
                } else {
                    return true;
                }
                if (collect.stream().map(it -> it.get(travelcostcenter)).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("成本中心相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_3", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }

            //费用项目
            boolean expenseitemBool = rule.getBoolean("expenseitem");
            if (expenseitemBool) {
                String expenseitem;
                // Same lookup as above for the expense item, trying "travelexpenseitem" before
                // "expenseitem".
                if (model.getProperty("travelexpenseitem") != null) {
                    expenseitem = "travelexpenseitem";
                } else if (model.getProperty("expenseitem") != null) {
                    expenseitem = "expenseitem";
                } else {
                    return true;
                }
                if (collect.stream().map(it -> it.get(expenseitem)).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("费用项目相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_2", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //发票类型
            boolean invoicetype = rule.getBoolean("invoicetype");
            DynamicObjectCollection invoiceItemEntryDOs = model.getEntryEntity("invoiceitementry");
            DynamicObjectCollection invoiceentry = model.getEntryEntity("invoiceentry");
            // Invoices are reached in two steps: expense row keys are matched to item rows through
            // itementryid, and those item rows give invoice head keys through invoiceheadentryid.
            // objectList is also reused by the invoice check further down.
            List<Object> collectPrimaryId = collect.stream().map(it -> it.getPkValue()).collect(Collectors.toList());
            List<Object> objectList = invoiceItemEntryDOs.stream().filter(it -> collectPrimaryId.contains(it.get("itementryid"))).map(it -> it.get("invoiceheadentryid")).collect(Collectors.toList());
            if (invoicetype) {
                // Collects the types of the invoices linked to the selected rows; more than one
                // distinct type blocks the merge. Rows with no linked invoice add nothing to the
                // set.
                Set<Object> invoicetypeList = invoiceentry.stream().filter(ite -> objectList.contains(ite.getPkValue())).map(ite -> ite.get("invoicetype")).collect(Collectors.toSet());
                if (invoicetypeList.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("发票类型相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_4", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //是否抵扣
            boolean offset = rule.getBoolean("offset");
            if (offset) {
                // The offset value is compared directly on each selected expense row.
                if (collect.stream().map(it -> it.get("offset")).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("是否抵扣相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_5", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //关联发票
            boolean invoice = rule.getBoolean("invoice");
            if (invoice) {
                // Invoices are identified by code and number joined with "-". Several invoice rows
                // with the same code and number count as one invoice.
                Set<Object> invoiceCodeList = invoiceentry.stream().filter(ite -> objectList.contains(ite.getPkValue())).map(ite -> ite.get("invoicecode") + "-" + ite.get("invoiceno")).collect(Collectors.toSet());
                if (invoiceCodeList.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString("发票相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_6", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            /*税率*/
            boolean taxrate = rule.getBoolean("taxrate");
            if (taxrate) {
                // Each tax rate is rescaled to the field's scale before comparison because
                // BigDecimal equality depends on scale. For example, at scale 2 the values 0.06
                // and 0.060 both become 0.06 and count as one rate. setScale without a rounding
                // mode throws ArithmeticException if a value needs rounding.
                DecimalProp taxRateProp = (DecimalProp)model.getProperty("taxrate");
                if (collect.stream()
                                .map(it -> it.getBigDecimal("taxrate").setScale(taxRateProp.getScale()))
                                .distinct()
                                .count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("税率相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_17", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //行程
            if (ErEntityTypeUtils.isTripReimburseBill(view.getEntityId())) {
                //差旅项目
                boolean tripitem = rule.getBoolean("tripitem");
                if (tripitem) {
                    // The travel-item rule compares the rows' "expenseitem" field.
                    if (collect.stream().map(it -> it.get("expenseitem")).distinct().count() > 1) {
                        view.showTipNotification(ResManager.loadKDString("差旅项目相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_10", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                }
                //出发地
                boolean trip2from = rule.getBoolean("trip2from");
                if (trip2from) {
                    if (collect.stream().map(it -> it.get("trip2from")).distinct().count() > 1) {
                        view.showTipNotification(ResManager.loadKDString("出发地相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_11", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                }
                //目的地
                boolean trip2to = rule.getBoolean("trip2to");
                if (trip2to) {
                    if (collect.stream().map(it -> it.get("trip2to")).distinct().count() > 1) {
                        view.showTipNotification(ResManager.loadKDString("目的地相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_12", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                }
                //行程期间
                boolean triptime = rule.getBoolean("triptime");
                if (triptime) {
                    // The trip period matches only if all selected rows share one start date and
                    // one end date.
                    if (collect.stream().map(it -> it.get("trip2startdate")).distinct().count() > 1 || collect.stream().map(it -> it.get("trip2enddate")).distinct().count() > 1) {
                        view.showTipNotification(ResManager.loadKDString("行程期间相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_13", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                }


            }
            //费用币别
            boolean entrycurrency = rule.getBoolean("entrycurrency");
            // Rows must share one expense currency when this rule is enabled.
            if (entrycurrency) {
                if (collect.stream().map(it -> it.get("entrycurrency")).distinct().count() > 1) {
                    view.showTipNotification(ResManager.loadKDString("币别相同才能合并。",
                            "MergeExpenseOrTripDetailPlugin_7", "fi-er-formplugin",
                            new Object[]{}));
                    return false;
                }
            }
            //报销人
            boolean reimburser = rule.getBoolean("reimburser");
            if (reimburser) {
                // When the reimburser field is missing, the method returns true and skips the
                // traveler and seat-grade checks that follow.
                if (model.getProperty("reimburser") != null) {
                    if (collect.stream().map(it -> it.get("reimburser")).distinct().count() > 1) {
                        view.showTipNotification(ResManager.loadKDString("报销人相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_8", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                } else {
                    return true;
                }
            }
            //出差人
            boolean trip2travelers = rule.getBoolean("trip2travelers");
            if (trip2travelers) {
                if (model.getProperty("trip2travelers") != null) {
                    // Travelers are a multi-select field, so each row's selection is turned into a
                    // key string by getDistinctValue before comparing.
                    Set<String> collectTrip = MergeExpenseUtil.getDistinctValue(collect, "trip2travelers");
                    if (collectTrip.size() > 1) {
                        view.showTipNotification(ResManager.loadKDString("出差人相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_9", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                } else {
                    return true;
                }
            }
            /*机票座位等级*/
            boolean seatgrade = rule.getBoolean("seatgrade");
            if (seatgrade) {
                // Presence is tested on "seatgrade", but the values compared come from each row's
                // "mulseatgrade" collection.
                if (model.getProperty("seatgrade") != null) {
                    Set<String> seatgrades = MergeExpenseUtil.getDistinctValue(collect, "mulseatgrade");
                    if (seatgrades.size() > 1) {
                        view.showTipNotification(ResManager.loadKDString("座位等级相同才能合并。",
                                "MergeExpenseOrTripDetailPlugin_18", "fi-er-formplugin",
                                new Object[]{}));
                        return false;
                    }
                } else {
                    return true;
                }
            }
        } else {
            // Reached when the rule exists but fewer than two rows are selected. The attempt is
            // logged and a tip asks for at least two rows.
            log.info("请勾选2行或2行以上合并");
            view.showTipNotification(ResManager.loadKDString("请勾选2行或2行以上合并。",
                    "ImportInvoiceForDailyReimPCPlugin_0", "fi-er-formplugin",
                    new Object[]{}));
            return false;
        }
        return true;
    }

    /**
     * 获取对应单据类型的合并规则
     */
    private static DynamicObject getRule(String type) {
        // Loads every merge rule configuration through the business data cache with no filter,
        // then scans it in memory.
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("er_mergerulecfg", new QFilter[0]);
        Set<Map.Entry<Object, DynamicObject>> entries = objectMap.entrySet();
        for (Map.Entry<Object, DynamicObject> item : entries) {
            DynamicObject dynamicObject = item.getValue();
            // Returns the first configuration whose billtype matches. If several match, which one
            // is returned depends on the map's iteration order. A null type never matches.
            if (type != null && type.equals(dynamicObject.getString("billtype"))) {
                return dynamicObject;
            }
        }
        return null;
    }

    /**
     * Builds one key per row from a multi-select field by appending each selected item's
     * fbasedataid primary key followed by a comma. For example, items 10 and 20 give "10,20,".
     * Rows share a key only when their selections match in the same order, so [10,20] and [20,10]
     * count as different.
     */
    private static Set<String> getDistinctValue (List<DynamicObject> collect, String property) {
        return collect.stream().map(rowIndex -> {
            // The property value is cast to the multi-select collection type, so the field named
            // by property must be a multi-select base-data field on every row.
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection)rowIndex.get(property);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject item = collection.get(i);
                DynamicObject itemObj = item.getDynamicObject("fbasedataid");
                builder = builder.append(itemObj.getPkValue());
                builder = builder.append(",");
            }
            return builder.toString();
        }).collect(Collectors.toSet());
    }

}
