/*
 * Extends the report list for loan bills with drill-through on amount columns. Clicking payamount,
 * returnedamount or usedamount loads the downstream links of the clicked bill. It keeps only the
 * target nodes whose entity fits the column, as decided by bizDownNodeCondi, and shows the
 * remaining graph. The billno link still goes through the parent class first.
 */
package kd.fi.er.formplugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.formplugin.util.AbstractReportUtil;

import org.apache.commons.lang3.StringUtils;

public class ErLoanBillDsList extends ErAbstractReportList {

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn commonFilterColumn : commonFilterColumns) {
			String fieldName = commonFilterColumn.getFieldName();
			// Only the cost company name column gets its initial setup from AbstractReportUtil.
			if (StringUtils.equalsIgnoreCase("costcompany.name", fieldName)) {
				AbstractReportUtil.initFilterColumn(commonFilterColumn, getView());
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		String fieldName = args.getFieldName();
		ListView view = (ListView) this.getView();
		long pk = (long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		// Here loadSingleFromCache is called without a field list, unlike the base class, which
		// asks only for formid.
		DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(view.getBillFormId(), new QFilter[]{new QFilter("id", "=", pk)});
		if (ds == null) {
			return;
		}
		String entityId = ds.getString(FORMID);
		switch (fieldName) {
			// payamount has no break: for app ids outside the listed ones, control falls through
			// to the shared down-lookup below, which then filters by payamount.
			case "payamount":
				args.setCancel(true);
				//员工服务云跳转报错 这个应用下没有付款单的查询权限
				String appId = view.getFormShowParameter().getAppId();
				if ("exp".equals(appId) || "cexp".equals(appId) || "tra".equals(appId) || "kdem".equals(appId)) {
					view.showTipNotification(
							ResManager.loadKDString("员工服务云下，没有查询付款单的权限。", "ErLoanBillDsList_3", "fi-er-formplugin", new Object[0]));
					return;
				}
			case "returnedamount":
			case "usedamount":
				args.setCancel(true);
				List<BFRowLinkDownNode> downNodes = new ArrayList<>(
						BFTrackerServiceHelper.loadBillLinkDownNodes(entityId, new Long[]{pk}, true).values());
				if (downNodes.size() <= 0) {
					showNotFoundData(null, view);
					return;
				}
				// 根据字段移除无用的树节点
				downNodes.forEach(e -> e.getTNodes().entrySet()
						.removeIf(entry -> !bizDownNodeCondi(fieldName, EntityMetadataCache
								.loadTableDefine(entry.getKey().getMainTableId()).getEntityKey())));
				// 如果有一个没找到的话都不显示了
				if (downNodes.stream().anyMatch(e -> e.getTNodes().size() == 0)) {
					if (showNotFoundData(null, view)) {
						return;
					}
				}
				String jsonNodes = SerializationUtils.serializeToBase64(downNodes);
				String type = ERTRACK_DOWN_TYPE;
				BotpDrawServiceUtil.showRelateBills(entityId, ds.getString("billno"), jsonNodes, type, view);
				break;
			default:
				break;
		}
	}

	/**
	 * 各个字段不同的单据条件
	 */
	protected boolean bizDownNodeCondi(String field, String entityId) {
		// Any other field returns false, which would remove every target node.
		switch (field) {
			// 还款金额
			case "returnedamount":
				return ErEntityTypeUtils.isRepaymentBill(entityId);
			// 已用金额
			case "usedamount":
				return ErEntityTypeUtils.isDailyReimburseBill(entityId)
						|| ErEntityTypeUtils.isDailyLoanBill(entityId)
						|| ErEntityTypeUtils.isPublicReimburseBill(entityId)
						|| ErEntityTypeUtils.isTripReimburseBill(entityId);
			// 付款金额
			case "payamount":
				return "cas_paybill".equalsIgnoreCase(entityId)
						|| "cas_agentpaybill".equalsIgnoreCase(entityId);
			default:
				return false;
		}
	}
}
