/*
 * Builds expense-item query filters and collects expense-item ids for expense bills.
 * getRelExpItemsFilter joins a bill-type filter from getRelBillFilter with a department filter
 * from getRelDeptFilter. getRelDeptFilter excludes the ids that getNotRelOrgExpItemIds finds
 * through two queries on the item–department relation table. getUpBillExpItemId reads expense
 * items from a bill's upstream data: for most bills from its own entries, for loan bills by
 * querying the linked apply bills. getUseOrgFilter turns the use-organization table into an id
 * filter, and the class holds no state beyond a logger and the query key ALGO.
 */
package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class ExpenseItemServiceHelper {

    /**
     * Passed as the algorithm key to every DB.queryDataSet call in this class.
     */
    private static final String ALGO = ExpenseItemServiceHelper.class.getName();

    private static Log logger = LogFactory.getLog(ExpenseItemServiceHelper.class);


    /**
     * Both parts require enable = true. The result keeps items tied to the bill type, when that
     * type has a list, and drops items bound only to departments outside costDeptId's
     * organizations.
     */
    public static QFilter getRelExpItemsFilter(String billType, Long costDeptId) {
        logger.info("---costDeptId---" + costDeptId);

        QFilter relBillFilter = getRelBillFilter(billType);
        QFilter relDeptFilter = getRelDeptFilter(costDeptId);
        return relBillFilter.and(relDeptFilter);
    }

    public static QFilter getRelBillFilter(String billType) {
        QFilter qFilter = new QFilter("enable", "=", true);
        List<Long> relatedBillExpenseItem = CommonServiceHelper.getRelatedExpenseItemByBillType(billType);
        // A null list means the bill type has no restriction, so only the enable condition
        // applies.
        if (relatedBillExpenseItem != null) {
            QFilter treeFilter = new QFilter("id", "in", relatedBillExpenseItem);
            qFilter.and(treeFilter);
        }
        return qFilter;
    }


    public static QFilter getRelDeptFilter(Long costDeptId) {
        QFilter qFilter = new QFilter("enable", "=", true);
        Set<Long> notRelatedDeptExpenseItem = getNotRelOrgExpItemIds(costDeptId);
        // An empty set adds no exclusion, so every enabled item passes; this happens when
        // costDeptId and its related organizations are all null.
        if (notRelatedDeptExpenseItem != null && notRelatedDeptExpenseItem.size() > 0) {

            QFilter treeFilter = new QFilter("id", "not in", notRelatedDeptExpenseItem);
            qFilter.and(treeFilter);
        }
        return qFilter;
    }

    /**
     * 获取 未与所属组织关联 的费用项目
     */
    public static Set<Long> getNotRelOrgExpItemIds(Long costDeptId) {

        List<Long> orgList = new ArrayList<>();
        orgList.add(costDeptId);
        // 所有所属行政组织
        List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
        // The department itself is added so items bound directly to it are kept; null entries, as
        // from a null costDeptId, are then removed.
        allOrgs.add(costDeptId);
        allOrgs.removeIf(v -> v == null);
        //  没存所属行政组织数据的费用项目直接全集查询
        Set<Long> allExpIdsHaveDept = new HashSet<>(10000);

        // With no organizations left, the empty set is returned and no item is excluded.
        if (!allOrgs.isEmpty()) {
            // 获取关联部门的 费用项目
            String sql = "select distinct fexpitemid from t_bd_expitemreldept where 1=1;";
            // Collects every item with at least one department row; items with no rows never enter
            // the set, so they are never excluded and stay open to all departments.
            try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
                for (Row row : ds) {
                    allExpIdsHaveDept.add(row.getLong("fexpitemid"));
                }
            }

            SqlBuilder sb = new SqlBuilder();
            sb.append("select distinct fexpitemid from t_bd_expitemreldept where ")
                    .appendIn("frelorgid", allOrgs.toArray());
            Set<Long> expIdsHaveThisDept = new HashSet<>(100);
            try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
                for (Row row : ds) {
                    expIdsHaveThisDept.add(row.getLong("fexpitemid"));
                }
            }
            // What remains are items bound to some department but to none of allOrgs. Example:
            // item A has rows {10}, B has {20}, C has none, and costDeptId 10 relates to {1}:
            // allOrgs {1,10}, all {A,B}, this {A}, result {B}.
            allExpIdsHaveDept.removeAll(expIdsHaveThisDept);
        }
        return allExpIdsHaveDept;
    }


    // 报销类单据上游单据获取费用字段，包括 费用(行)，借款冲销字段，费用申请冲销字段
    public static List<Long> getUpBillExpItemId(DynamicObject bill) {
        // Stays empty when the bill is not a daily reimbursement, public reimbursement, share or
        // daily loan bill, when company is missing, or when the company's parameter for showing
        // upstream expense items is off.
        List<Long> result = new ArrayList<>();
        String billType = bill.getDynamicObjectType().getName();
        boolean isNeed = ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType) || ErEntityTypeUtils.isShareBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType);
        if (!isNeed) {
            return result;
        }

        DynamicObject company = bill.getDynamicObject("company");
        if (company == null) {
            return result;
        }
        if (!SystemParamterUtil.isShowParentbillExpenseitem(ErCommonUtils.getPk(company))) {
            return result;
        }

        // Share bills take the item of each waiting expense entry directly, with no query.
        if (ErEntityTypeUtils.isShareBill(billType)) {
            DynamicObjectCollection expenseEntryCollction = bill.getDynamicObjectCollection("expenseentryentity_wait");
            if (expenseEntryCollction != null && expenseEntryCollction.size() > 0) {
                for (DynamicObject entry : expenseEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem_wait");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }
        } else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
            // 借款单数据，来源单据可能有多种可能，需要按表标识分组处理
            // 先组装，借款合并分录，费用明细分录中的核销单据Id
            Map<Long, List<Long>> tableMapBill = bill.getDynamicObjectCollection("billhead_lk").stream()
                    .collect(Collectors.groupingBy(item -> item.getLong("billhead_lk_stableid"),
                            Collectors.mapping(item -> item.getLong("billhead_lk_sbillid"), Collectors.toList())));
            // 从单据的费用明细中获取关联单据信息，放到一个Map结构中
            (bill.getDynamicObjectCollection("expenseentryentity").stream().flatMap(row -> row.getDynamicObjectCollection("expenseentryentity_lk").stream())
                    .collect(Collectors.groupingBy(item -> item.getLong("expenseentryentity_lk_stableid"),
                            Collectors.mapping(item -> item.getLong("expenseentryentity_lk_sbillid"), Collectors.toList()))))
                    .entrySet().forEach(entry -> {
                        // computeIfPresent appends to a list already grouped from billhead_lk;
                        // computeIfAbsent then does nothing for that key, but stores the link list
                        // for table ids that billhead_lk lacked. Ids may repeat in a list.
                        tableMapBill.computeIfPresent(entry.getKey(), (k, v) -> {
                            v.addAll(entry.getValue());
                            return v;
                        });
                        tableMapBill.computeIfAbsent(entry.getKey(), k -> entry.getValue());
                    });
            // 这些源单据的费用项目也是一样的处理方式，也按表标识处理
            QFilter[] qFilters = new QFilter[2];
            // Index 1 is fixed, while index 0 is overwritten for each source table before its
            // query, so the one array is reused across iterations.
            qFilters[1] = new QFilter("expenseentryentity.expenseitem.enable", "=", true);
            // 将这些单据数据遍历处理，根据不同的单据标识，再使用一次查询，获取账单上有效费用项目
            Set<Long> resultSet = new HashSet<Long>(tableMapBill.size());
            tableMapBill.entrySet().forEach(entry -> {
                String entryNumber = EntityMetadataCache.loadTableDefine(entry.getKey()).getEntityNumber();
                // Source bills of any other type are skipped and add nothing.
                if (ErEntityTypeUtils.isDailyApplyBill(entryNumber) || ErEntityTypeUtils.isApplyProjectBill(entryNumber)) {
                    qFilters[0] = new QFilter("id", "in", entry.getValue());
                    DynamicObjectCollection sourceBills = QueryServiceHelper.query(
                            entryNumber,
                            "expenseentryentity,expenseentryentity.expenseitem.id",
                            qFilters
                    );
                    // Each returned row is one expense entry; null items are dropped and the set
                    // merges items repeated across entries or tables.
                    Set<Long> expenseItemIds = sourceBills.stream()
                            .map(row -> row.getLong("expenseentryentity.expenseitem.id"))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    resultSet.addAll(expenseItemIds);
                }
            });
            result.addAll(resultSet);
        } else {
            // Reimbursement bills take the source item of each loan write-off row and of each
            // apply write-off row; the list is not deduplicated, so an item found in both appears
            // twice.
            DynamicObjectCollection loanEntryCollction = bill.getDynamicObjectCollection("writeoffmoney");
            DynamicObjectCollection applyEntryCollction = bill.getDynamicObjectCollection("writeoffapply");

            if (loanEntryCollction != null && loanEntryCollction.size() > 0) {
                for (DynamicObject entry : loanEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("sourceexpenseitem");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }
            if (applyEntryCollction != null && applyEntryCollction.size() > 0) {
                for (DynamicObject entry : applyEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitemfield");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }
        }
        return result;
    }


    /**
     * Kept for callers but always returns false and ignores all its arguments.
     */
    @Deprecated
    public static boolean checkExpenseItem(Long sysParamCompanyId, Long userOrgId,
                                           Long costDeptId, String billType,
                                           List<Long> includesExpenseItemIds, Long sourceId) {

        return false;

    }


    /**
     * 构建使用组织过滤条件
     *
     * @param useId 使用组织
     * @return QFilter
     */
    public static QFilter getUseOrgFilter(Long useId) {

        // Reads every item id whose use-organization row matches useId.
        SqlBuilder sb = new SqlBuilder();
        sb.append("select fdataid  from t_er_expenseitem_U ")
                .append("where fuseorgid = ")
                .append(String.valueOf(useId));

        List<Long> ids = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
            for (Row row : ds) {
                Long id = row.getLong("fdataid");
                ids.add(id);
            }
        }

        QFilter f = new QFilter("id", "in", ids);
        // Items with ctrlstrategy "5" pass even without a use-organization row for useId.
        f.or("ctrlstrategy", "=", "5");

        return f;
    }


}
