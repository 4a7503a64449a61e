/*
 * Opens the order bill behind an order balance report row: a grid hyperlink click takes the row's
 * order number and service type, picks the bill entity, finds the bill by order number through a
 * DAO, and opens it read-only in a new main tab, or shows a tip if no bill matches. Clicks on rows
 * without an order number do nothing.
 */
package kd.fi.er.report.plugin;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErOrderBalanceReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportList = this.getControl("reportlistap");
		reportList.addHyperClickListener(this);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		int rowIndex = event.getRowIndex();
		ReportList reportList = (ReportList) event.getSource();
		IReportListModel reportModel = reportList.getReportModel();
		DynamicObject rowData = reportModel.getRowData(rowIndex);
		Object ordernumber = rowData.get("order_number");
		Object servertype = rowData.get("server_type");
		if (ordernumber != null) {
			String FormId = "";
			IErDao dao = null;
			// Service type "1" maps to er_hotelbill, "2" to er_planebill and "3" to
			// er_vehiclebill; the comparison is by string equality against the column value.
			if ("1".equals(servertype))
				FormId = "er_hotelbill";
			else if ("2".equals(servertype))
				FormId = "er_planebill";
			else if ("3".equals(servertype))
				FormId = "er_vehiclebill";
			dao = ErDaoFactory.getInstance(FormId);
			// Only the id is fetched, matching the bill's ordernum field against the row's order
			// number.
			DynamicObject order = dao.queryOne("id", new QFilter("ordernum", "=", ordernumber));
			if (order != null)
				openLinkedForm(order.getPkValue(), FormId);
			else {
				getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作！", "ErOrderBalanceReportPlugin_0", "fi-er-report", new Object[0]));
			}
		}
	}

	private void openLinkedForm(Object pkValue, String FormId) {
		IFormView view = getView();
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setPkId(pkValue);
		// The report's parent form id is passed on, and VIEW status opens the bill read-only.
		parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId(FormId);
		getView().showForm(parameter);
	}
}
