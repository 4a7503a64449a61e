/*
 * Static helpers for building target bills from source data. They work out which expense item ids
 * a bill may offer for a cost company and cost department, and gather the expense item ids
 * referenced by a bill's write-off entries. They also fill header fields on converted bills from
 * defaults built for an applier, and check whether a bill id already appears in a given table.
 * getCostAllowUseItemIds calls getAllowUseItemsId once per company and department pair, and the
 * write-off path goes from entry to bill to one load per source bill. The class keeps no mutable
 * state; every method shares only the logger and the ALGO name.
 */
package kd.fi.er.business.pool.reim.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErConstants;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.utils.Er;

import org.apache.curator.shaded.com.google.common.collect.Maps;

public class ReimBotpUtils {

	private static final Log logger = LogFactory.getLog(ReimBotpUtils.class);

	/**
	 * Passed as the algo key to each DB.queryDataSet call in this class.
	 */
	private static final String ALGO = ReimBotpUtils.class.getName();

    /**
     * 获取某个单据下所有允许使用的费用项目
     * @param targetBillName
     * @param costDeptPkId
     * @param costCompanyPkId
     * @return
     */
	public static Set<Object> getAllowUseItemsId(String targetBillName, Long costDeptPkId, Long costCompanyPkId) {
		// The filter built here keeps ids related to the bill type and visible to the cost company
		// under the base-data rules. It drops items excluded for the cost department and keeps
		// only enabled leaf items.
		List<Long> relatedBillExpenseItem = CommonServiceHelper.getRelatedExpenseItemByBillType(targetBillName);
		QFilter billFilter = new QFilter("id", "in", relatedBillExpenseItem);
		QFilter deptFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompanyPkId);
		billFilter.and(deptFilter);
		// 费用项目要排除掉按部门排除的
		Set<Long> notRelatedDeptExpenseItemIdList = ExpenseItemServiceHelper.getNotRelOrgExpItemIds(costDeptPkId);
		QFilter NotInFilter = new QFilter("id", "not in", notRelatedDeptExpenseItemIdList);
		billFilter.and(NotInFilter);
		billFilter.and(new QFilter("enable", "=", Boolean.TRUE));
		billFilter.and(QFilter.of("isleaf=?", new Object[] {true}));
		// Only id and the control-type field are loaded, because the rest of the method reads
		// nothing but the keys and isreimburseamountctl.
		Map<Object, DynamicObject> expenseItems = BusinessDataServiceHelper.loadFromCache("er_expenseitemedit",
				"id,isreimburseamountctl", new QFilter[]{billFilter});

        // These lists are compared against getBillType, which gives "1" for daily and "2" for trip
        // reimbursement. Example: a daily bill whose employee list holds "1" and whose department
        // list does not keeps control type "1" items and drops control type "2" items.
        List<String> empCltBillList = SystemParamterUtil.getEmpCltBillList(costCompanyPkId);
        List<String> deptCltBillList = SystemParamterUtil.getDeptCltBillList(costCompanyPkId);
        // 系统参数都勾选了的情况，直接显示
        if (empCltBillList.contains(getBillType(targetBillName))
                && deptCltBillList.contains(getBillType(targetBillName))) {
            logger.info("最终显示：" + expenseItems.keySet());
            return expenseItems.keySet();
        }
        // Removals below work on this key set, which is also what is returned. Items whose
        // isreimburseamountctl is neither "1" nor "2" are kept whatever the parameters say.
        Set<Object> objects = expenseItems.keySet();
        // 如果没有勾选个人费用明细控制，则移除去个人费用控制的类型
        if (!empCltBillList.contains(getBillType(targetBillName))) {
            objects.removeIf(id->"1".equals(expenseItems.get(id).getString("isreimburseamountctl")));
        }
        // 如果没有勾选成本中心控制，则移除去成本中心控制的类型
        if (!deptCltBillList.contains(getBillType(targetBillName))) {
            objects.removeIf(id->"2".equals(expenseItems.get(id).getString("isreimburseamountctl")));
        }
        logger.info("最终显示：" + objects);
        return objects;
    }

    /**
     * 成本承担主体和成本部门的对应关系
     * @param targetBillName
     * @param costComToDept
     * @return
     */
    public static Map<Long, Set<Object>> getCostAllowUseItemIds(String targetBillName,
                                                                Map<Long, Set<Long>> costComToDept) {
        // Results are keyed by cost department only, so a department reached from two companies
        // gets the union of both. Example: company A maps to {10} and company B maps to {10};
        // department 10 gets the items allowed under A plus those allowed under B.
        Map<Long, Set<Object>> costDeptIdAndItemIdsMap = Maps.newHashMapWithExpectedSize(costComToDept.size());
        for (Map.Entry<Long, Set<Long>> entry : costComToDept.entrySet()) {
            Long costCompanyPkId = entry.getKey();
            Set<Long> costDeptPkIds = entry.getValue();
            for (Long costDeptPkId : costDeptPkIds) {
                // Each company and department pair runs the full query and parameter lookup again,
                // with no caching between pairs.
                Set<Object> itemIds = getAllowUseItemsId(targetBillName, costDeptPkId, costCompanyPkId);
                Set<Object> oldItemIds = costDeptIdAndItemIdsMap.get(costDeptPkId);
                // 同一成本部门可能对应多个承担主体，费用项目合并
                if (oldItemIds == null) {
                    oldItemIds = Sets.newHashSetWithExpectedSize(itemIds.size());
                }
                oldItemIds.addAll(itemIds);
                costDeptIdAndItemIdsMap.put(costDeptPkId, oldItemIds);
            }
        }
        return costDeptIdAndItemIdsMap;
    }

	/**
	 * 除掉和登录人部门有关联的费用项目
	 * @param costDeptId
	 * @return
	 */
	@Deprecated
	public static List<String> exceptRelExpItems(Long costDeptId) {
		// Returns ids of items linked to at least one department, minus those linked to the given
		// department or its admin-org relations. Items with no linked department never appear.
		// Example: item 1 is linked to dept 5 and item 2 to dept 9; costDeptId 5 gives ["2"].
		List<Long> orgList = new ArrayList<>();
		orgList.add(costDeptId);
		List<Long> allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
		// 部门本身也要过滤掉
		allOrgs.add(costDeptId);
		// If costDeptId is null and there are no relations, the list ends up empty and the method
		// returns an empty list without querying.
		allOrgs.removeIf((v) -> v == null);
		List<String> allExpIdsHaveDept = Lists.newArrayList();
		String sql;
		if (!allOrgs.isEmpty()) {
			// 所有的有设置关联部门的费用项目
			sql = "select distinct fexpitemid from t_bd_expitemreldept where 1=1;";
			try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
				for (Row row : ds) {
					allExpIdsHaveDept.add(row.getString("fexpitemid"));
				}
			}
			// 与这些部门有关联关系的费用项目
			sql = "select distinct fexpitemid from t_bd_expitemreldept where frelorgid in (%s)";
			// The org ids are joined with commas straight into the IN clause of the second query.
			sql = String.format(sql, Er.join(allOrgs, ","));

			List<String> expIdsHaveThisDept = new ArrayList<String>(allExpIdsHaveDept.size());
			// 与这些部门有关联的费用项目从结果中排除
			try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
				for (Row row : ds) {
					expIdsHaveThisDept.add(row.getString("fexpitemid"));
				}
			}
			// Matching is by string equality, and every occurrence of a linked id is removed.
			allExpIdsHaveDept.removeAll(expIdsHaveThisDept);
		}
		return allExpIdsHaveDept;
	}

    /**
     * 获取核销申请单核销明细中的费用项目
     * @param expenseEntry
     * @return
     */
    public static List<Long> expenseOfWriteOffApply(DynamicObject expenseEntry) {
        List<Long> result = new ArrayList<>();
        // An empty list comes back when the entry has no DynamicObject parent or the bill has no
        // company.
        Object parent = expenseEntry.getParent();
        if (parent instanceof DynamicObject) {
            DynamicObject bill = (DynamicObject) parent;
            DynamicObject company = bill.getDynamicObject("company");
            if (company != null) {
                result = expenseOfWriteOffApply(bill, ErCommonUtils.getPk(company));
            }
        }
        return result;
    }

    /**
     * 获取核销申请单核销明细中的费用项目
     * @param targetBill
     * @param companyId
     * @return
     */
    public static List<Long> expenseOfWriteOffApply(DynamicObject targetBill, Long companyId) {

        List<Long> result = new ArrayList<>();
        // Everything below depends on this company parameter; when it is off, the result is empty.
        boolean isShowParentbillExpenseitem = SystemParamterUtil.isShowParentbillExpenseitem(companyId);
        if (isShowParentbillExpenseitem) {
            DataEntityPropertyCollection properties = targetBill.getDynamicObjectType().getProperties();
            // The bill type must declare both writeoffapply and writeoffmoney, or nothing is read.
            if (!(properties.get("writeoffapply") != null && properties.get("writeoffmoney") != null)) {
                return result;
            }
            DynamicObjectCollection loanEntryCollction = targetBill.getDynamicObjectCollection("writeoffmoney");
            DynamicObjectCollection applyEntryCollction = targetBill.getDynamicObjectCollection("writeoffapply");
            if (loanEntryCollction.size() <= 0 && applyEntryCollction.size() <= 0) {
                if (properties.get("writeoffapply") != null && properties.get("writeoffmoney") != null) {
                    loanEntryCollction = targetBill.getDynamicObjectCollection("writeoffmoney");
                    applyEntryCollction = targetBill.getDynamicObjectCollection("writeoffapply");
                }
            }
            // 费用类型为借款,关联借款单
            if (loanEntryCollction != null && loanEntryCollction.size() > 0) {
                for (DynamicObject entry : loanEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("sourceexpenseitem");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }
            // 费用类型为费用,关联费用申请单
            if (applyEntryCollction != null && applyEntryCollction.size() > 0) {
                // LinkedHashMap keeps source bills in the order they first appear, so the items
                // come back grouped bill by bill in that order.
                Map<Long, Set<Long>> sourceEntryIds = new LinkedHashMap<>();
                for (DynamicObject entry : applyEntryCollction) {
                    // Ids go into a set per source bill, so an entry id that repeats is looked up only once.
                    Long sourceId = Long.valueOf(entry.getString("sourceapplybillid"));
                    sourceEntryIds.computeIfAbsent(sourceId, k -> new HashSet<>()).add(entry.getLong("sourceapplyentryid"));
                }
                // Each source bill is loaded once and matched against the entries that come from it.
                for (Map.Entry<Long, Set<Long>> sourceEntry : sourceEntryIds.entrySet()) {
                    // Duplicates are not removed, so the same item id can appear more than once
                    // across loan rows and source bills.
                    result.addAll(getApplyEntryExpenseItemId(sourceEntry.getKey(), sourceEntry.getValue()));
                }
            }
        }
        return result;
    }

    /**
     * 根据申请单ID和申请单费用段ID   返回 申请单费用段数据包下的费用项目
     *
     * @param sourceId
     * @param sourceEntryId
     */
    private static List<Long> getApplyEntryExpenseItemId(Long sourceId, Set<Long> sourceEntryId) {
        List<Long> expenseItemIdList = new ArrayList<>();
        // The whole daily apply bill is loaded; its expense entries are then matched by primary
        // key.
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(sourceId, "er_dailyapplybill");
        DynamicObjectCollection expenseEntryCollction = applyBill.getDynamicObjectCollection("expenseentryentity");
        // The outer loop runs over the requested entry ids and the inner loop over the bill's
        // expense entries. Each match adds that entry's expense item, so requested ids missing
        // from the bill add nothing.
        for (Long entryId : sourceEntryId) {
            for (DynamicObject expenseEntry : expenseEntryCollction) {
                if (entryId.equals(expenseEntry.getPkValue())) {
                    expenseItemIdList.add((Long) expenseEntry.getDynamicObject("expenseitem").getPkValue());
                }
            }
        }
        return expenseItemIdList;
    }

	/**
	 * For each converted bill, builds default header values for an applier and writes them onto
	 * the bill. It skips fields both marked not-to-change and mapped, and base-data fields that
	 * are already mapped. A base-data default that is not already a DynamicObject is treated as a
	 * primary key and loaded from cache with the property's complex type.
	 */
	public static void handleHead(Set<String> notNeedChanegFied, ExtendedDataEntity[] extendedDataEntities, Set<String> mapFieldSet){

        // 按申请人生成单据头默认值并回填到目标单
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // The current user id is read once before the loop and used for every bill whose applier
        // is unmapped or empty.
        for(int i=0;i<extendedDataEntities.length;i++){
            DynamicObject targetBill = extendedDataEntities[i].getDataEntity();

            // 申请人已映射时按申请人生成默认值，否则按当前用户
            DynamicObject applier = targetBill.getDynamicObject("applier");
            Long applierId = ErCommonUtils.getPk(applier);
            if (!mapFieldSet.contains("applier") || applierId == null) {
                applierId = userId;
            }
            Map<String,Object> billMap = CoreBaseBillServiceHelper.createNewData(applierId);
            for (Map.Entry<String, Object> entry : billMap.entrySet()){
                String key = entry.getKey();
                // 不需变更且已映射的字段保持不变
                if(notNeedChanegFied.contains(key) && mapFieldSet.contains(key)){
                    continue;
                }
                Object value = entry.getValue();
                // A key the bill type does not declare is not a BasedataProp, so it goes to the
                // plain set branch.
                DynamicProperty propty = targetBill.getDynamicObjectType().getProperty(key);
                
                // 基础资料字段
                if(propty instanceof BasedataProp){
                    // 已映射的基础资料字段不覆盖
                    if(mapFieldSet.contains(key)){
                        continue;
                    }
                    logger.info("当前覆盖的值："+key);
                    if(value instanceof DynamicObject){
                        targetBill.set(key, value);
                        continue;
                    }
                    // If the key is not found in the cache result, get returns null and the field
                    // is set to null.
                    DynamicObjectType dt = ((BasedataProp)propty).getDynamicComplexPropertyType();
                    Map<Object, DynamicObject> mapDyO = BusinessDataReader.loadFromCache(new Object[]{value}, dt);
                    targetBill.set(key, mapDyO.get(value));
                }
                else {
                    targetBill.set(key, value);
                }
            }
        }
    }

    /**
     * 单据标识转报销单据类型
     * @param billName
     * @return
     */
    private static String getBillType(String billName) {
        // Only daily and trip reimbursement bills get a type code; the parameter lists in this
        // class are matched against these codes.
        String type = "";
        if (ErEntityTypeUtils.isDailyReimburseBill(billName)) {
            type = "1";
        } else if (ErEntityTypeUtils.isTripReimburseBill(billName)) {
            type = "2";
        }
        return type;
    }

    /**
     * Returns true when an item of control type "1" or "2" must be hidden because the company's
     * matching parameter list lacks this bill's type code. Other control types, and a bill name of
     * "0", return false. Example: control type "2", department list ["1"] and a trip bill give
     * code "2", which is not in the list, so the result is true.
     */
    private static boolean needToFilter(String targetBillName, long costCompanyPkId, String isReimburseAmountCtl) {
        if ("0".equals(targetBillName)) {
            return false;
        }

        String type = getBillType(targetBillName);

        if ("1".equals(isReimburseAmountCtl)) {
            List<String> empCltBillList = SystemParamterUtil.getEmpCltBillList(costCompanyPkId);
            return !empCltBillList.contains(type);
        } else if ("2".equals(isReimburseAmountCtl)) {
            List<String> deptCltBillList = SystemParamterUtil.getDeptCltBillList(costCompanyPkId);
            return !deptCltBillList.contains(type);
        }
        return false;
    }

    /**
     * 是否已经下推过了
     * @param pkValue
     * @param tcTableId
     * @return
     */
    public static boolean isPush(Long pkValue, String tcTableId) {
        // A null id returns false without querying.
        if (pkValue == null) {
            return false;
        }
        boolean hasData = false;
        // Any row in tcTableId whose ftbillid equals pkValue counts as pushed. The table name and
        // the id are both formatted into the SQL text.
        String sql = String.format("select fid from %s where ftbillid = %s", tcTableId, pkValue);
        try (DataSet ds = DB.queryDataSet(ALGO, ErConstants.FI_DB_ROUTE, sql)){
            if (ds.iterator().hasNext()) {
                hasData = true;
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return hasData;
    }
}
