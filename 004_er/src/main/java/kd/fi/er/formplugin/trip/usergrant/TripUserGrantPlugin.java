/*
 * Prepares the user grant bill form. On new data it records the current user as the granting
 * operator. On new data and after every bind, it rebuilds the grantservers combo from enabled
 * er_biz_info providers flagged for grant user sync. Choosing a provider copies its
 * authroziedcontent_tag into grantcontent_tag, and a bar_save click triggers the refresh
 * operation.
 */
package kd.fi.er.formplugin.trip.usergrant;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Title: TripUserGrantPlugin
 * @Description: 用户授权单实体插件类
 *
 */
public class TripUserGrantPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(TripUserGrantPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Any failure here, the queries included, is only logged, so the form still opens with
		// whatever fields were already set.
		try{
			IDataModel model = this.getModel();
			// 填充当前操作人相关信息
			RequestContext context = RequestContext.get();
			model.setValue("grantusername", context.getUserName());// 操作人姓名
			// The user number is looked up in bos_user. When no row matches, grantuserno and
			// grantuser stay unset even though grantusername is already filled.
			DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", context.getCurrUserId())});
			if (user != null) {
				model.setValue("grantuserno", user.getString("number"));// 操作人编码
				model.setValue("grantuser", context.getCurrUserId());// 操作人
			}
			setComboItems();
		}catch (Exception exception){
			logger.error("页面 afterCreateNewData error", exception);
		}
	}

	/**
	 * Each item's value is the provider number, which propertyChanged later matches against
	 * er_biz_info numbers. The caption holds the provider name as one locale value. When the query
	 * finds nothing, the combo keeps its existing items.
	 */
	private void setComboItems() {
		DynamicObjectCollection enableServers = QueryServiceHelper.query("er_biz_info","number,id,name", new QFilter[]{new QFilter("authorizresyncuser", "=","1"),new QFilter("enable", "=","1")});

		if(CollectionUtils.isEmpty(enableServers)){
			return;
		}

		List<ComboItem> comboItems = Lists.newArrayListWithCapacity(enableServers.size());
		ComboEdit comboEdit = (ComboEdit)this.getView().getControl("grantservers");
		for (DynamicObject enableServer : enableServers) {
			ComboItem item = new ComboItem();
			item.setValue(enableServer.getString("number"));
			LocaleString cn = new LocaleString();
			cn.setLocaleValue(String.valueOf(enableServer.get("name")));
			item.setCaption(cn);
			item.setItemVisible(Boolean.TRUE.booleanValue());
			comboItems.add(item);
		}
		comboEdit.setComboItems(comboItems);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Runs after binding so an opened existing bill gets the same item list as new data.
		this.setComboItems();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();
		switch(name) {
			case "grantservers":
				// Only the first change is read. queryOne returns at most one matching provider,
				// and when none matches, grantcontent_tag is cleared.
				Object newValue = changeSet[0].getNewValue();
				DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_biz_info", "authroziedcontent_tag", new QFilter[]{new QFilter("number", "in", newValue)});
				model.setValue("grantcontent_tag", dynamicObject == null ? null : dynamicObject.getString("authroziedcontent_tag"));
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(itemKey, "bar_save")) {
			// Saving from the toolbar triggers the refresh operation on the view.
			this.getView().invokeOperation("refresh");
		}
	}
}
