/*
 * Lists initialization progress records and opens the initialization guide for a chosen record.
 * registerListener hides the include-child checkbox on the tree view. The "view" operation loads
 * the first selected progress record and opens er_initialguide as a modal form with a callback. It
 * passes the record's key, its scheme and its base accounting org. When a callback with the
 * er_initialguide action id arrives, the list refreshes.
 */
package kd.fi.er.formplugin.deliveryInitial.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 初始化进度展示 列表</br>
 */
public class ErInitialProgressList extends AbstractListPlugin implements TreeNodeClickListener {
	/**
	 * Key of the tree view checkbox that controls whether child business units are included. It is
	 * hidden when listeners are registered.
	 */
	private static final String INCLUDECHILD = "chkincludechild";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ListView listView = (ListView) this.getView();
	    ITreeListView treeListView = listView.getTreeListView();
	    // The cast assumes this plugin is attached to a list whose view is a ListView with a tree
	    // panel.
	    treeListView.getTreeView().getView().setVisible(Boolean.FALSE, new String[]{INCLUDECHILD});// 主动隐藏子业务单元复选框
	}

	@Override
	public void setFilter(SetFilterEvent e) {

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Refreshes only for the er_initialguide action id, which matches the form opened by
		// "view", so the list shows progress changed in the guide.
		if (StringUtils.equals(actionId, "er_initialguide")) {
			this.getView().invokeOperation("refresh");
		}

	}

	/**
	 * 界面按钮点击事件触发
	 * @param args
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();

		Object source = args.getSource();
		if (source instanceof DefaultEntityOperate) {
			DefaultEntityOperate operation = (DefaultEntityOperate) source;
			String operateKey = operation.getOperateKey();
			if (StringUtils.equals("view", operateKey)) {
				//单据初始界面展示
				Map<String, Object> params = new HashMap<>();
				params.put("formId", "er_initialguide");
				params.put("showType", ShowType.Modal);
				// Requesting a callback is what lets closedCallBack below see the guide close and
				// refresh the list.
				params.put("needCallBack", Boolean.TRUE);
				//自定义参数
				Map<String, Object> customerParams = new HashMap<>();
				DynamicObject progressUnit = BusinessDataServiceHelper
						.loadSingleFromCache(listSelectedData.getPrimaryKeyValues()[0], "er_initialprogress");
				customerParams.put("scheme_progress_pk", ErCommonUtils.getPk(progressUnit));
				// getPk is applied to the record and to its initialscheme and baseaccorg
				// references, so the guide receives keys, not full objects.
				customerParams.put("schemeid", ErCommonUtils.getPk(progressUnit.getDynamicObject("initialscheme")));
				customerParams.put("baseaccorg", ErCommonUtils.getPk(progressUnit.getDynamicObject("baseaccorg")));
				params.put("customParam", customerParams);
				ShowPageUtils.showWebForm(params, this);
			}

		}

	}

}
