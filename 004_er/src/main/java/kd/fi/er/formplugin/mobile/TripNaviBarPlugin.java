/*
 * Runs the mobile travel navigation bar. Four bar-item keys are mapped to main-page models; each
 * key gets a click listener, and a click is turned into a FormModel and opened with ShowPageUtils.
 * The report item depends on whether the current user is a leader. For leaders, it is relabelled
 * after data binding and, when clicked, opens the department analysis page instead of the mapped
 * page. A form model with an empty form id shows a "coming soon" message instead of opening a
 * page.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.lang.Lang;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.model.FormModel;
import kd.fi.er.model.MainPageModel;

import org.apache.commons.lang.StringUtils;

/**
 * 移动导航页面
 *
 */
public class TripNaviBarPlugin extends AbstractMobBillPlugIn implements ClickListener, RowClickEventListener {

	// 商旅默认主页面：key:导航控件标识，value:页面信息
	protected static final Map<String, MainPageModel> controlMap;

	static {
		// Built once when the class loads, so these names use the language active at that moment;
		// getMultilingualModel reloads the name on each click to follow the user's current
		// language.
		controlMap = new HashMap<>();
		controlMap.put("mbaritemap_homepage", new MainPageModel("er_mainpage",
				ResManager.loadKDString("首页", "TripNaviBarPlugin_0", "fi-er-formplugin", new Object[0]), "11"));
		controlMap.put("mbaritemap_report", new MainPageModel("er_timeline",
				ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]), "5"));
		controlMap.put("mbaritemap_trip", new MainPageModel("er_trip",
				ResManager.loadKDString("商旅", "TripNaviBarPlugin_2", "fi-er-formplugin", new Object[0]), "5"));
		controlMap.put("mbaritemap_my", new MainPageModel("er_myviewpage_m",
				ResManager.loadKDString("我的", "TripNaviBarPlugin_3", "fi-er-formplugin", new Object[0]), "5"));
	}

	@Override
	public void registerListener(EventObject event) {
		// Every key in controlMap gets a click listener, so a new map entry is wired without
		// further changes here.
		Set<String> controlIdSet = controlMap.keySet();
		String[] controlIds = controlIdSet.toArray(new String[controlIdSet.size()]);
		addClickListeners(controlIds);
	}

	@Override
	public void afterBindData(EventObject event) {
		super.afterBindData(event);

		MenuItem munuItem = (MenuItem) this.getControl("mbaritemap_report");
		if (munuItem != null && this.isLeader()) {
			// 设置领导角色显示 部门费用分析 ，普通员工显示 个人足迹
			Map<String, Object> textMap = Maps.newHashMapWithExpectedSize(1);
			// The language tag's hyphen becomes an underscore to form the key of the text map,
			// e.g. "zh-CN" becomes "zh_CN".
			textMap.put(Lang.get().getLangTag().replace("-", "_"),
					ResManager.loadKDString("分析", "TripNaviBarPlugin_6", "fi-er-formplugin", new Object[0]));

			Map<String, Object> map = Maps.newHashMapWithExpectedSize(2);
			map.put("text", textMap);

			// Only leaders get the new label; other users keep the label from the metadata.
			this.getView().updateControlMetadata("mbaritemap_report", map);
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		FormModel formModel = null;
		// The lookup also rewrites the name on the shared static model entry, not on a copy.
		MainPageModel mainPageModel = getMultilingualModel(controlMap, key);
		boolean isLeader = this.isLeader();

		// For the report key the mapped model is ignored and the target page is chosen from the
		// role.
		if ("mbaritemap_report".equals(key)) {
			// 部门费用分析或个人足迹，根据角色动态区分
			if (isLeader) {
				// 部门费用分析
				formModel = new FormModel("er_m_dept_rpt",
						ResManager.loadKDString("部门费用分析", "TripNaviBarPlugin_7", "fi-er-formplugin", new Object[0]), "5");
			} else {
				formModel = new FormModel("er_timeline",
						ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]), "5");
			}
		} else {
			if (mainPageModel != null) {
				// Copies form id, name, type and the callback flag from the mapped model into a
				// new FormModel.
				formModel = new FormModel(mainPageModel.getFormId(), mainPageModel.getFormName(),
						mainPageModel.getFormType(), mainPageModel.getCallBack().booleanValue());
			}
		}
		// A key missing from controlMap leaves formModel null, so the click does nothing.
		if (formModel == null) {
			return;
		}

		String formId = formModel.getFormId();
		// An empty form id shows a message and no page is opened.
		if (StringUtils.isEmpty(formId)) {
			this.getView().showMessage(
					ResManager.loadKDString("敬请期待", "TripNaviBarPlugin_5", "fi-er-formplugin", new Object[0]));
			return;
		}
		ShowPageUtils.showPage(formModel, this);
	}

	/**
	 * 判断当前用户是否为领导
	 * 
	 * @return
	 */
	private boolean isLeader() {
		// The user is looked up on every call, with no caching, so afterBindData and click each
		// query it separately.
		return TripCommonUtil.isCurrentUserLeader(CommonServiceHelper.getCurrentUserID());
	}

	/**
	 * 根据导航控件key，获得多语言后的页面信息
	 * 
	 * @param controlMap：主页面信息（写死）
	 * @return
	 */
	private MainPageModel getMultilingualModel(Map<String, MainPageModel> controlMap, String key) {
		MainPageModel model = controlMap.get(key);
		// An unknown key returns null, which click treats as "do nothing".
		if (model == null) {
			return null;
		}

		String fromName = null;
		switch (key) {
		case "mbaritemap_homepage":// 首页
			fromName = ResManager.loadKDString("首页", "TripNaviBarPlugin_0", "fi-er-formplugin", new Object[0]);
			break;
		case "mbaritemap_report":// 个人足迹
			fromName = ResManager.loadKDString("个人足迹", "TripNaviBarPlugin_1", "fi-er-formplugin", new Object[0]);
			break;
		case "mbaritemap_trip":// 商旅
			fromName = ResManager.loadKDString("商旅", "TripNaviBarPlugin_2", "fi-er-formplugin", new Object[0]);
			break;
		case "mbaritemap_my":// 我的
			fromName = ResManager.loadKDString("我的", "TripNaviBarPlugin_3", "fi-er-formplugin", new Object[0]);
			break;
		default:
			break;
		}

		if (fromName != null) {
			// The name is written onto the shared map entry, so later lookups from any view see
			// the most recently loaded language.
			model.setFormName(fromName);
		}

		return model;
	}
}
