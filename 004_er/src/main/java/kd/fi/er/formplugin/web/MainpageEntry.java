/*
 * Mobile page that lists the people returned by TripReportUtil.getOrderedList(false), one entry
 * row each, and opens chats with them. afterCreateNewData fills the rows and shows either the list
 * with its group button or an empty-state placeholder. Clicking buttonap starts a group chat with
 * the open ids of the listed users. Double-clicking a row starts a chat with that row's user. Both
 * chats go through a YzjContextMenuClickPlugin bound to this view and its createAndChat call.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.fi.er.formplugin.util.TripReportUtil;

import org.apache.commons.lang.StringUtils;

public class MainpageEntry extends AbstractMobBillPlugIn
	implements ClickListener, RowClickEventListener {
	protected static final String ENTRY_NAME = "entryentity";

	public void initialize() {
		super.initialize();
		addClickListeners(new String[] { "buttonap" });
		// Row events reach this class through RowClickEventListener; only the double-click is
		// handled.
		EntryGrid entry = (EntryGrid) getControl("entryentity");
		entry.addRowClickListener(this);
	}

	public void afterCreateNewData(EventObject arg0) {
		super.afterCreateNewData(arg0);
		List<Map<String, String>> orderedList = new TripReportUtil().getOrderedList(false);
		// reqSize drives both the count label and the number of rows; the label shows the count
		// followed by the localized unit, so three people read as 3 and then the unit text.
		int reqSize = orderedList.size();
		((Label) getView().getControl("label_count"))
				.setText(String.format("%1$s%2$s", new Object[] { Integer.valueOf(reqSize),
						ResManager.loadKDString("人", "MainpageEntry_0", "fi-er-formplugin", new Object[0]) }));
		if (reqSize > 0) {
			IDataModel thisModel = getModel();
			// Existing rows are deleted before the batch create so the row count always equals the
			// list size, with row i filled from list element i.
			thisModel.deleteEntryData("entryentity");
			thisModel.batchCreateNewEntryRow("entryentity", reqSize);// 按人数创建分录行
			for (int i = 0; i < reqSize; i++) {
				thisModel.setValue("picturefield", ((Map) orderedList.get(i)).get("picturefield"), i);// 头像
				thisModel.setValue("name", ((Map) orderedList.get(i)).get("textfield_name"), i);// 姓名
				thisModel.setValue("position", ((Map) orderedList.get(i)).get("textfield_position"), i);// 职位
				thisModel.setValue("dept", ((Map) orderedList.get(i)).get("dept"), i);// 部门
				thisModel.setValue("city", ((Map) orderedList.get(i)).get("textfield_city"), i);// 城市
				thisModel.setValue("useropenid", ((Map) orderedList.get(i)).get("useropenid"), i);// 用户openid
			}
			getView().setVisible(Boolean.valueOf(true), new String[] { "entryentity", "buttonap" });
			getView().setVisible(Boolean.valueOf(false), new String[] { "flex_quesheng", "image_quesheng" });// 隐藏缺省页
		} else {
			// With no people, the list and the group button are hidden and the empty-state image
			// is shown instead.
			getView().setVisible(Boolean.valueOf(false), new String[] { "entryentity", "buttonap" });// 隐藏
			getView().setVisible(Boolean.valueOf(true), new String[] { "flex_quesheng", "image_quesheng" });// 显示
		}
	}

	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "buttonap":
			chatYZJ();
		}
	}

	private void chatYZJ() {
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(getView());
		Map<String, Object> mData = new HashMap();
		mData.put("openId", getOpenIds());
		mData.put("userName",
				ResManager.loadKDString("一键慰问群", "MainpageEntry_1", "fi-er-formplugin", new Object[0]));// 群名称
		mData.put("draft",
				ResManager.loadKDString("同志们辛苦了", "MainpageEntry_2", "fi-er-formplugin", new Object[0]));// 默认聊天时的文案。
		mData.put("chattype", "chat_pc");
		yzj.yzjInterface("createAndChat", mData);
	}

	private String getOpenIds() {
		DynamicObjectCollection reqInfos = getModel().getEntryEntity("entryentity");
		// Open ids are collected into a set, so duplicates collapse and the order of the
		// comma-joined result is not fixed; an entry with no rows yields null rather than an empty
		// string.
		Set<String> userOpenIdSet = (Set) reqInfos.stream().map(d -> d.getString("useropenid"))
				.collect(Collectors.toSet());
		String result = null;
		if (!userOpenIdSet.isEmpty()) {
			result = StringUtils.join(userOpenIdSet, ",");
		}
		return result;
	}

	public void entryRowDoubleClick(RowClickEvent arg0) {
		int index = arg0.getRow();
		// The row index from the event selects the entry row whose open id is used.
		DynamicObject currentRowData = getModel().getEntryRowEntity("entryentity", index);
		String useropenid = currentRowData.getString("useropenid");
		singleChatYZJ(useropenid);
	}

	private void singleChatYZJ(String OpenId) {
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(getView());
		Map<String, Object> mData = new HashMap();
		mData.put("openId", OpenId);
		// The single chat gets an empty name, while the group chat gets a localized group name and
		// draft text.
		mData.put("userName", "");
		mData.put("chattype", "chat_pc");
		yzj.yzjInterface("createAndChat", mData);
	}
}
