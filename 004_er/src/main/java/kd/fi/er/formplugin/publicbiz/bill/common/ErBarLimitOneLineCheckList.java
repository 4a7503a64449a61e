/*
 * Lets the query, trackdown and writeoff toolbar items act only when exactly one bill is selected,
 * and cancels the copy operation when the selected bill is flagged as a write-off.
 * registerListener listens on the same key array that beforeItemClick filters on. A subclass that
 * overrides getOneLineOpBar therefore changes both the registration and the check. The copy check
 * reloads the bill from the database by the current row's primary key and does not rely on the
 * list row's data.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表插件：限制部分工具栏按钮只能选择一行数据操作，并禁止复制冲销预提单
 */
public class ErBarLimitOneLineCheckList extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listening on exactly the keys that beforeItemClick checks means an override of
		// getOneLineOpBar covers both registration and validation.
		this.addItemClickListeners(this.getOneLineOpBar());
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		String[] oneLineOpBar = getOneLineOpBar();
		if(Arrays.asList(oneLineOpBar).contains(itemKey)) {
			// 需保证必须且仅选择一行
			Set<Object> ids = this.getSelectedRows().stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toSet());
			// Keys are gathered into a set, so several selected rows that share one primary key
			// count as one bill. Zero distinct keys, or two or more, show the tip and cancel the
			// click.
			if(ids.size() == 0 || ids.size() > 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。","ErBarLimitOneLineCheckList_0","fi-er-formplugin",new Object[0]));
				evt.setCancel(true);
			}
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		switch(operateKey) {
			case "copy":
				// Only the copy operation is inspected; every other operation key falls through
				// the switch untouched.
				DynamicObject selectedBill = getSelectWithjoldingBill();
				// A null result, meaning no bill matched the key, lets the copy go ahead.
				if(selectedBill != null && selectedBill.getBoolean("iswriteoff")) {
					args.setCancel(true);
					getView().showTipNotification(
							ResManager.loadKDString("所选单据为冲销预提单，不允许复制。", "ErBarLimitOneLineCheckList_1", "fi-er-formplugin", new Object[0]));
				}
				break;
		}
	}
	
	/**
	 * 需要控制仅选一行数据的操作按钮
	 */
	public String[] getOneLineOpBar() {
		// Public so that subclasses can replace the restricted key set.
		return new String[] {"bar_query", "bar_trackdown", "bar_writeoff"};
	}
	
	private DynamicObject getSelectWithjoldingBill() {
		ListView view = (ListView)this.getView();
		String entityName = view.getListModel().getEntityId();
		// Uses the list's current (focused) row rather than the full selection, and the cast
		// requires the list's primary key to be a Long.
		Long pkId = (Long) view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		return QueryServiceHelper.queryOne(entityName, "id,billstatus,iswriteoff", new QFilter[] {new QFilter("id", "=", pkId)});
	}
	
}
