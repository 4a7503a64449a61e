/*
 * Base list plugin for expense report lists whose rows store the formid and billno of the real
 * bill. It filters out rows by bill status, closes an er_report_mgl parent when the close button
 * is clicked, passes import clicks and confirmations to IscHelper, and turns the ErTrackup and
 * Ertrackdown operations into a link graph shown by BotpDrawServiceUtil. Subclasses change the
 * excluded statuses through getExcludeBillstatus and change the form id used for tracking and
 * opening through handleFormId.
 */
package kd.fi.er.formplugin.report;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

public class ErAbstractReportList extends AbstractListPlugin {

	protected static final String BILLNO = "billno";

	protected static final String FORMID = "formid";

	protected static final String ERTRACK_UP = "ErTrackup";

	protected static final String ERTRACK_UP_TYPE = "lookup";

	protected static final String ERTRACK_DOWN = "Ertrackdown";

	protected static final String ERTRACK_DOWN_TYPE = "lookdown";

	private static final Log logger = LogFactory.getLog(ErAbstractReportList.class);

	/**
	 * 按子类提供的单据状态排除数据
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		// Applied to every query of the list, so rows in the excluded statuses never appear; by
		// default, statuses A, D and H are excluded.
		List<String> excludeStatus = getExcludeBillstatus();
		e.getQFilters().add(new QFilter("billstatus", "not in", excludeStatus));
	}

	/**
	 * 获取需要排除的单据状态 子类可能不一样
	 */
	protected List<String> getExcludeBillstatus(){
		return Arrays.asList("A", "D", "H");
	}

	@Override
	public void registerListener(EventObject e) {
		// Listens on both toolbar keys and on tblclose so that beforeItemClick receives the close
		// and importdts items.
		this.addItemClickListeners("toolbar", "toolbarap", "tblclose");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String operationKey = evt.getOperationKey();
		IFormView view = getView();
		if(StringUtils.equals(operationKey, "close")){
			IFormView parentView = view.getParentView();
			// Only a list opened inside an er_report_mgl parent closes that parent; the parent's
			// actions are then sent so that the close reaches the client.
			if (parentView != null && StringUtils.equalsIgnoreCase(parentView.getEntityId(),
					"er_report_mgl")) {
				parentView.close();
				view.sendFormAction(view.getParentView());
			}
		} else if(StringUtils.equals(operationKey, "importdts")) {
			try {
				// Exceptions from the pre-import check are logged and swallowed, so the click
				// carries on.
				IscHelper.checkExistBefore(view,true);
			} catch (Exception exception) {
				logger.error("ErAbstractReportList>>>beforeItemClick:失败，原因如下：",exception);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		try {
			// An IOException from the import callback is logged, not rethrown; other exceptions
			// still propagate.
			IscHelper.importConfirmCallBack(evt,getView());
		} catch (IOException e) {
			logger.error("ErAbstractReportList>>>confirmCallBack:失败，失败原因如下：",e);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		ListView view = (ListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows();
		if (StringUtils.equalsIgnoreCase(ERTRACK_UP, operateKey) || StringUtils.equalsIgnoreCase(ERTRACK_DOWN, operateKey)) {
			// Counts distinct primary keys, so several selected rows of one bill still count as
			// one bill, while rows from two different bills raise an error.
			Set<Object> selectRowsPkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
			if (selectRowsPkSet.size() > 1) {
				throw new KDBizException(ResManager.loadKDString("只能选择一行数据进行上查/下查。", "ErLoanBillDsList_0", "fi-er-formplugin", new Object[0]));
			}
			ListSelectedRow selectedRow = selectedRows.get(0); // 只取下标为0的就好
			Object selectedBillid = selectedRow.getPrimaryKeyValue();
			String fiels = String.join(",", FORMID, BILLNO);
			// Reads formid and billno for the selected row; if the row has been deleted since the
			// list loaded, the user gets an error instead of an empty graph.
			DynamicObject ds = QueryServiceHelper.queryOne(view.getBillFormId(), fiels, new QFilter[]{new QFilter("id", "=", selectedBillid)});
			if (ds == null) {
				throw new KDBizException(ResManager.loadKDString("数据已经不存在。", "ErLoanBillDsList_2", "fi-er-formplugin", new Object[0]));
			}
			String entityID = handleFormId(ds);
			String type = null;
			List linkNodes = null;
			if (StringUtils.equalsIgnoreCase(ERTRACK_UP, operateKey)) {
				linkNodes = new ArrayList<>(
						BFTrackerServiceHelper.loadBillLinkUpNodes(entityID, new Long[]{(Long) selectedBillid}, false).values());
				type = ERTRACK_UP_TYPE;
			} else if (StringUtils.equalsIgnoreCase(ERTRACK_DOWN, operateKey)) {
				linkNodes = new ArrayList<>(
						BFTrackerServiceHelper.loadBillLinkDownNodes(entityID, new Long[]{(Long) selectedBillid}, false).values());
				type = ERTRACK_DOWN_TYPE;
			}

			// An empty link result shows a tip and stops before anything is serialized.
			if (showNotFoundData(linkNodes, view)) {
				return;
			}
			// Link nodes are passed to the drawing page as a Base64 string, and lookup or lookdown
			// tells that page the direction.
			String jsonNodes = SerializationUtils.serializeToBase64(linkNodes);
			BotpDrawServiceUtil.showRelateBills(entityID, selectedRow.getBillNo(), jsonNodes, type, view);
		}
	}

	/**
	 * 判断有没找到数据，没有则进行提示
	 */
	protected boolean showNotFoundData(List list, IFormView view) {
		if (list == null ||list.size() == 0) {
			view.showTipNotification(
				ResManager.loadKDString("没有找到关联的数据。", "ErLoanBillDsList_1", "fi-er-formplugin", new Object[0]));
			return true;
		}
		return false;
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getFieldName();
		ListView view = (ListView) this.getView();
		// The cast assumes the list's primary key is a long.
		long pk = (long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		DynamicObject ds = BusinessDataServiceHelper.loadSingleFromCache(view.getBillFormId(), FORMID, new QFilter[]{new QFilter("id", "=", pk)});
		if (ds == null) {
			return;
		}
		String entityId = handleFormId(ds);
		if (BILLNO.equals(fieldName)) {
			args.setCancel(true);
			// Only billno clicks are cancelled and open the real bill in a new main tab; other
			// hyperlink fields keep their default handling or are handled by subclasses.
			ShowPageUtils.openLinkedForm(pk, entityId, view, ShowType.MainNewTabPage, true);
		}
	}

	/**
	 * 处理取出来的formid
	 */
	protected String handleFormId(DynamicObject ds) {
		// By default, the stored formid is returned as it is; subclasses can map it before it is
		// used for tracking and opening.
		return ds.getString(FORMID);
	}

}
