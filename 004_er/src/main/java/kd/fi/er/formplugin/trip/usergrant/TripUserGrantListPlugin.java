/*
 * Stops a new user grant from being added from the list when no service provider needs one. Before
 * the "add" item runs, it queries er_biz_info for providers that are both enabled and flagged for
 * grant user sync. If none exist, it shows a tip and cancels the click.
 */
package kd.fi.er.formplugin.trip.usergrant;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Title: TripUserGrantListPlugin
 * @Description: 用户授权单列表插件类
 *
 */
public class TripUserGrantListPlugin extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		// Registers item clicks for the "new" control. beforeItemClick then reacts only to the
		// item key "add".
		this.addItemClickListeners("new");
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (!StringUtils.equals("add", itemKey)) {
			return;
		}

		// 没有需要同步授权用户的已启用服务商时，不允许新增
		DynamicObjectCollection enableServers = QueryServiceHelper.query("er_biz_info","number,id,name", new QFilter[]{new QFilter("authorizresyncuser", "=","1"),new QFilter("enable", "=","1")});

		// A single matching provider is enough to let the add go ahead.
		if(CollectionUtils.isEmpty(enableServers)){
			this.getView().showTipNotification(ResManager.loadKDString("当前启用的服务商暂时不需要授权！",
					"TripUserGrantList_1", "fi-er-formplugin", new Object[0]));

			// Cancelling the event keeps the add action from running after the tip is shown.
			evt.setCancel(Boolean.TRUE);
		}

	}
}
