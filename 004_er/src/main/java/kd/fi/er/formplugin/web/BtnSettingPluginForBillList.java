/*
 * Adjusts a bill list's toolbar and click handling for several app contexts. When the list opens
 * under the kdem or /J5TH+OKHVUA app, afterCreateNewData hides a fixed set of buttons, shows the
 * ledger button only for the two reimbursement layouts, and shows bar_image for the daily loan
 * bill layout. beforeItemClick cancels track-up and track-down clicks when more than one row is
 * selected. Clicking bar_viewloan maps the app id to an "er", "em" or "fi" mode. showLoanList then
 * builds a FilterInfo from the current user, or from the selected bill's applier and company, and
 * showReportList opens it as a report in a new main tab.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 功能描述：单据列表插件，主要用于集成版的按钮显示设置
 * 
 */
public class BtnSettingPluginForBillList extends AbstractListPlugin {

	/**
	 * Logger used only when the selected bill's applier and company cannot be read.
	 */
	private static final Log log = LogFactory.getLog(BtnSettingPluginForBillList.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		IFormView view = this.getView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		String appId = formShowParameter.getAppId();
		// The comparison ignores case; lists opened under any other app keep their default
		// toolbar.
		if ("kdem".equalsIgnoreCase(appId) || "/J5TH+OKHVUA".equalsIgnoreCase(appId)) {
			this.hideButton(view);
			/** 集成控制 控制 查看台账 按钮 */
			String formid = ((IListView) this.getView()).getBillFormId();
			String formids = String.join(",", "er_layout_dailyreimburse", "er_layout_tripreimburse");
			// contains tests for a substring of the comma-joined string, so
			// "er_layout_dailyreimburse" matches, and so would any id that appears inside either
			// name.
			if (formids.contains(formid)) {
				view.setVisible(true, new String[] {"baritemap1"});
			} else {
				view.setVisible(false, new String[] {"baritemap1"});
			}
			//借款单
			if(StringUtils.equals("er_layout_dailyloanbill",((IListView) this.getView()).getBillFormId())){
				// Only ever turned visible here; for other forms bar_image keeps the visibility
				// the form gives it.
				view.setVisible(true, new String[] {"bar_image"});
			}
		}
	}

	/**
	 * @Description 隐藏按钮, 集成控制
	 */
	private void hideButton(IFormView view) {
		view.setVisible(false, new String[] {"bar_pushrec", "bar_push", "baritemap4", "bar_receive", "pushpay",
				"baritemap", "baritemap2", "baritemap3", "bar_selrec"});
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		IListView list = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = list.getSelectedRows();
		// Keys of the selected rows; an empty selection gives length 0 and lets the click proceed.
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		// 上查
		if ("bar".equals(itemKey) || "trackup".equals(itemKey) || "bar_trackup".equals(itemKey)) {
			// With two rows selected, a tip is shown and cancelling the event stops the track-up
			// command.
			if (primaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能选择一行数据进行上查。", "BtnSettingPluginForBillList_0", "fi-er-formplugin"));
				evt.setCancel(true);
			}
		}
		// 下查
		if ("tracedown".equals(itemKey) || "trackdown".equals(itemKey) || "bar_trackdown".equals(itemKey)
				|| "bar_query".equals(itemKey)) {
			if (primaryKeyValues.length > 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能选择一行数据进行下查。", "BtnSettingPluginForBillList_1", "fi-er-formplugin"));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("bar_viewloan".equals(key)) {// 还款
			String appid = this.getView().getFormShowParameter().getAppId();
			// The switch needs a non-null app id; any id not listed falls to the default "er"
			// mode.
			switch (appid) {
			case "18XD+/5EDN8X":
			case "tra": {
				showLoanList("er");
				break;
			}
			case "18X6P1ZSXS44":
			case "exp": {
				showLoanList("em");
				break;
			}
			case "10MYBGBYHXDU":
			case "kdem":
			case "em":
			case "/J5TH+OKHVUA": {
				showLoanList("fi");
				break;
			}
			default:
				showLoanList("er");
				break;
			}
		}
	}

	/**
	 * 显示还款单列表
	 */
	private void showLoanList(String app) {
		// The selection is read from the billlistap list control, not from the view.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		// The current user is the applier filter when no row is selected; it is replaced by the
		// selected bill's applier further down.
		Long userid = CommonServiceHelper.getCurrentUserID();// 申请人/支付人
		if (userid == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("操作失败!!用户信息获取失败", "BtnSettingPluginForBillList_2", "fi-er-formplugin"));
			return;
		}
		// Entity id of the listed bill, used below to query the selected row.
		String formId = ((ListView) this.getView()).getEntityTypeId();
		if (formId == null || "".equals(formId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("操作失败,请休息片刻", "BtnSettingPluginForBillList_3", "fi-er-formplugin"));
			return;
		}
		FilterInfo filterinfo = new FilterInfo();
		if (selectedRows.size() == 0) {
			switch (app) {
			// The empty "er" case falls through into "em", so both filter the employee report by
			// the current user when no row is selected, while "fi" demands a selection.
			case "er": {
			}
			case "em": {
				filterinfo.getFilterItems().clear();
				filterinfo.addFilterItem("applier", userid);
				showReportList("er_employee_loan_repay", filterinfo);
				return;
			}
			case "fi": {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "BtnSettingPluginForBillList_4", "fi-er-formplugin"));
				return;
			}
			default:
				break;
			}

		}

		// From here on exactly one row is expected, which the query below reads.
		if (selectedRows.size() > 1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择单条数据。", "BtnSettingPluginForBillList_5", "fi-er-formplugin"));
			return;
		}

		/**
		 * 取选中单据的申请人和公司作为报表过滤条件
		 */
		Long orgid = 0L;
		// orgid stays 0 until the query fills it; only the "fi" mode uses it.
		Object primaryKey = selectedRows.get(0).getPrimaryKeyValue();
		try {
			QFilter[] qFilters = {new QFilter("id", "=", primaryKey)};
			// Reads the selected bill's applier and company by primary key; any exception,
			// including one from a missing row, is logged, shown as a tip and ends the method.
			DynamicObject row = QueryServiceHelper.queryOne(formId, "id,applier.id,company.id", qFilters);
			orgid = row.getLong("company.id");
			userid = row.getLong("applier.id");

		} catch (Exception e) {
			log.error(ResManager.loadKDString("查看借还款失败", "BtnSettingPluginForBillList_7", "fi-er-formplugin"), e);
			this.getView().showTipNotification(
					ResManager.loadKDString("查看借还款失败", "BtnSettingPluginForBillList_7", "fi-er-formplugin"));
			return;
		}
		switch (app) {
		case "er":
		case "em":
			filterinfo.getFilterItems().clear();
			filterinfo.addFilterItem("applier", userid);
			showReportList("er_employee_loan_repay", filterinfo);
			break;

		// In "fi" mode the applier becomes the loan payer filter and the bill's company the
		// financial organization filter, on a separate report form.
		case "fi":
			filterinfo.getFilterItems().clear();
			filterinfo.addFilterItem("loanpayer", userid); //支付人
			filterinfo.addFilterItem("paramcompany", orgid); //财务组织
			showReportList("er_employee_loan_repay_fi", filterinfo);
			break;
		default:
			break;
		}
	}

	/**
	 * 显示列表
	 */
	private void showReportList(String formid, FilterInfo filterinfo) {
		ReportShowParameter showForm = new ReportShowParameter();
		if (filterinfo != null) {
			// Every report opened through this method also gets paramstatus equal to 0 added to
			// its filter.
			filterinfo.addFilterItem("paramstatus", Integer.valueOf(0), "=");
			ReportQueryParam queryParam = new ReportQueryParam();
			queryParam.setFilter(filterinfo);
			showForm.setQueryParam(queryParam);
		}
		// Opens the report in a new tab of the main page.
		showForm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showForm.setFormId(formid);
		this.getView().showForm(showForm);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		// Only for print preview is the BOS_AUDIT_CUSTOMAUDITVALUE variable set on the operation
		// option, before the operation runs.
		if (StringUtils.equals(source.getOperateKey(), "printpreview")) {
			OperateOption printOp = source.getOption();
			printOp.setVariableValue(
					"BOS_AUDIT_CUSTOMAUDITVALUE",
					"E,F,G,H,I");
		}
	}
}
