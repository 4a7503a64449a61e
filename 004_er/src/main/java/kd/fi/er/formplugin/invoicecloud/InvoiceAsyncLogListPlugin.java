/*
 * List plugin for invoice async log records, with three entry points. Toolbar clicks are routed by
 * item key either to a manual invoice-status update of the selected rows or to the operation
 * configuration list. Clicking a bill number opens the bill the log points to. The manual update
 * delegates to AsyncLogUtil.updateAsyncLog and reads success and failure counts from the returned
 * array. The link handler reads the bill form id and bill id stored on the log, confirms the bill
 * still exists, then opens it read-only.
 */
package kd.fi.er.formplugin.invoicecloud;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.asynclog.AsyncLogUtil;

public class InvoiceAsyncLogListPlugin extends AbstractListPlugin {

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		// Keys are compared case-insensitively; the two checks are separate ifs, but one key can
		// match at most one of them.
		if ("handupdate".equalsIgnoreCase(itemKey)) {
			handUpdate(evt);
		}
		if("operconfig".equalsIgnoreCase(itemKey)){
			operconfig(evt);
		}
	}

	/**
	 * Opens the er_operation list as a normal list in a new main tab, not as a lookup and with no
	 * preset filter.
	 */
	private void operconfig(ItemClickEvent evt) {
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setBillFormId("er_operation");
		listShowParameter.setFormId("bos_list");
		listShowParameter.setLookUp(false);
		listShowParameter.setListFilterParameter(null);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		listShowParameter.setShowTitle(true);
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 对所选日志中符合条件的数据手动更新发票状态
	 */
	private void handUpdate(ItemClickEvent evt) {
		AbstractListView view = (AbstractListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows();
		if (selectedRows.isEmpty()) {
			getView().showTipNotification(
					ResManager.loadKDString("请先选择一行数据。", "InvoiceAsyncLogListPlugin_0", "fi-er-formplugin", new Object[0]));
		} else {
			// Each selected primary key is cast to Long, so a non-Long key would throw here;
			// collecting into a set drops duplicate ids.
			final Set<Long> logIds = selectedRows.stream().map(v -> (Long) v.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			int[] updateAsyncLog = AsyncLogUtil.updateAsyncLog(logIds);
			// A null array means none of the selected logs qualified. Otherwise index 0 is the
			// success count and index 1 the failure count, e.g. {3, 1} reports 3 succeeded and 1
			// failed.
			if(updateAsyncLog == null){
				getView().showTipNotification(ResManager.loadKDString("选择的数据中不存在符合条件的数据，请重新选择。", "InvoiceAsyncLogListPlugin_1", "fi-er-formplugin", new Object[0]));
			}else{
				getView().showSuccessNotification(
						String.format(ResManager.loadKDString("已对符合条件的数据进行发票状态更新，成功%1$s条，失败%2$s条。", "InvoiceAsyncLogListPlugin_2", "fi-er-formplugin", new Object[0]), updateAsyncLog[0], updateAsyncLog[1]));
				// The refresh runs only after an update, so the list shows the new statuses.
				view.refresh();
			}
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		if ("billno".equalsIgnoreCase(fieldName)) {
			IListView listView = (IListView) this.getView();
			Object stdId = listView.getFocusRowPkId();
			// Reads the bizobj field aliased as billmetadatanumber plus billid for the focused
			// row; these give the target form id and primary key.
			DynamicObject logObj = QueryServiceHelper.queryOne("er_invoiceasynclog",
					"bizobj billmetadatanumber, billid", new QFilter("id", "=", stdId).toArray());
			String billmetadatanumber = logObj.getString("billmetadatanumber");
			Object billId = logObj.get("billid");

			// The existence check turns a deleted bill into a tip instead of opening a form for a
			// missing record.
			boolean exists = QueryServiceHelper.exists(billmetadatanumber, billId);
			if (!exists) {
				getView().showTipNotification(ResManager.loadKDString("该单据在系统中不存在，可能已经被删除。", "InvoiceAsyncLogListPlugin_3", "fi-er-formplugin", new Object[0]));
			} else {
				BillShowParameter parameter = new BillShowParameter();
				parameter.setFormId(billmetadatanumber);
				parameter.setPkId(billId);
				parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				parameter.getOpenStyle().setTargetKey("_submaintab_");
				parameter.setStatus(OperationStatus.VIEW);
				this.getView().showForm(parameter);
			}
			// Cancels the default link handling for billno whether the bill opened or was missing;
			// other fields keep default behavior.
			args.setCancel(true);
		}
	}
}
