/*
 * Blocks pushing daily applications down to loan bills when any selected application already has
 * downstream daily or public reimbursements in progress. It maps selected ids to bill numbers,
 * querying numbers missing from the rows, then loads the downstream link closure and keeps rows
 * from either reimbursement bill or its expense entry. Those bills are queried for status A, B, C
 * or F, or status E with a nonzero payment, and the matching source ids are excluded through a
 * custom filter with a message listing their numbers.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 日常申请单下推借款单，下游存在在途报销单的源单不允许下推
 */
public class DailyApplyToDailyLoanBotpPlugin extends AbstractConvertPlugIn {

	private static final String DAILY_REIMBURSE_BILL ="er_dailyreimbursebill";
	private static final String PUBLIC_REIMBURSE_BILL ="er_publicreimbursebill";
	private static final String REIMBURSE_EXPENSE_ENTRY ="expenseentryentity";
	/**
	 * Table ids are resolved once at class load and identify header and entry link rows of both
	 * reimbursement bills.
	 */
	private static final long DAILY_TABLE_ID = EntityMetadataCache.loadTableDefine(DAILY_REIMBURSE_BILL, DAILY_REIMBURSE_BILL).getTableId();
	private static final long DAILY_ENTRY_TABLE_ID = EntityMetadataCache.loadTableDefine(DAILY_REIMBURSE_BILL, REIMBURSE_EXPENSE_ENTRY).getTableId();
	private static final long PUBLIC_TABLE_ID = EntityMetadataCache.loadTableDefine(PUBLIC_REIMBURSE_BILL, PUBLIC_REIMBURSE_BILL).getTableId();
	private static final long PUBLIC_ENTRY_TABLE_ID = EntityMetadataCache.loadTableDefine(PUBLIC_REIMBURSE_BILL, REIMBURSE_EXPENSE_ENTRY).getTableId();
	private static final Set<String> BILL_STATUS_SET = Collections.unmodifiableSet(Stream.of("A", "B", "C", "F").collect(Collectors.toSet()));
	private static final String NONE_BILLNO= "none_billno";

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> selectedRows = e.getSelectedRows();
		Set<Long> noBillNIDSet = new HashSet<>(3);
		// 下推源单主键ID和BILLNO的映射,保证来源单据一定存在单据编号
		Map<Long, String> srcBillIdMapNo = selectedRows.stream().filter(Objects::nonNull).collect(Collectors.toMap(key -> (Long)key.getPrimaryKeyValue(), value -> {
			if (value.getBillNo() == null) {
				// 判断billNo是否为空
				noBillNIDSet.add((Long) value.getPrimaryKeyValue());
				return NONE_BILLNO;
			}
			return value.getBillNo();
		}, (v1, v2)->v1));
		if (!noBillNIDSet.isEmpty()) {
			DynamicObjectCollection bills = QueryServiceHelper.query(getRule().getSourceEntityNumber(),
					"id,billno", new QFilter[]{new QFilter("id", "in", noBillNIDSet)});
			bills.forEach(bill -> {
				// Replaces the placeholder with the number read from the source entity.
				String s = srcBillIdMapNo.put(bill.getLong("id"), bill.getString("billno"));
			});
		}
		// 下推源单关联的目标单据闭包查询
		List<BFRow> linkDownBill = BFTrackerServiceHelper.loadBillLinkDown(getSrcMainType().getName(),
				srcBillIdMapNo.keySet().toArray(new Long[srcBillIdMapNo.size()]), true);
		// 下游单据可能在对公或者对私中,对源单据关联的目标单据进行分类分组
		Map<Long, List<BFRow>> linkDownBillMap = linkDownBill.stream().filter(item -> {
			Long tableId = item.getId().getTableId();
			return tableId.equals(DAILY_ENTRY_TABLE_ID) || tableId.equals(PUBLIC_ENTRY_TABLE_ID)
					|| tableId.equals(DAILY_TABLE_ID)|| tableId.equals(PUBLIC_TABLE_ID);
		}).collect(Collectors.groupingBy(item -> item.getId().getBillId()));

		// 查询条件：下游报销单状态为A/B/C/F，或状态为E且付款金额不为0
		QFilter qFilter = new QFilter("id", "in", linkDownBillMap.keySet());
		QFilter statusQFilter =  new QFilter("billstatus", "in", BILL_STATUS_SET);
		QFilter amountFilter = new QFilter("billstatus", "=", "E");
		amountFilter.and("payamount", "!=", 0);
		// Combined condition: id in the linked bills AND (status in A/B/C/F OR (status E AND
		// payamount not 0)).
		qFilter.and(statusQFilter.or(amountFilter));
		//查询满足条件的下游日常报销单和对公报销单
		DynamicObjectCollection remBill = QueryServiceHelper.query(DAILY_REIMBURSE_BILL,
				"id,billno", new QFilter[]{qFilter});
		DynamicObjectCollection pubBill = QueryServiceHelper.query(PUBLIC_REIMBURSE_BILL,
				"id,billno", new QFilter[]{qFilter});
		// 当报销单为空
		if(remBill.isEmpty() && pubBill.isEmpty()){
			return;
		}
		remBill.addAll(pubBill);
		// 获取报销单不可下推的源单ID(当下游存在满足过滤条件的单据)
		List<Long> disAbleId = remBill.stream().map(row -> linkDownBillMap.get(row.getLong("id"))).filter(item-> item!=null)
				.flatMap(bfs -> bfs.stream()).map(bf -> bf.getSId().getBillId()).collect(Collectors.toList());

		// Source ids may repeat here; numbers are de-duplicated for the message, and exclusion is
		// set both as an expression string and as a QFilter.
		if(!disAbleId.isEmpty()) {
			String disAbleBillno = disAbleId.stream().map(id -> srcBillIdMapNo.get(id))
					.filter(billNo -> billNo != null).distinct().collect(Collectors.joining(","));
			String errorMsg = String.format(ResManager.loadKDString("%s单据下游存在在途报销单，无法下推。",
					"DailyApplyToDailyLoanBotpPlugin_0", "fi-er-formplugin", new Object[0]), disAbleBillno);
			e.setCustFilterDesc(errorMsg);
			e.setCustFilterExpression(String.format("id not in (%s)", StringUtils.join(disAbleId.toArray(), ",")));
			e.getCustQFilters().add(new QFilter("id", "not in", disAbleId));
		}
	}
}
