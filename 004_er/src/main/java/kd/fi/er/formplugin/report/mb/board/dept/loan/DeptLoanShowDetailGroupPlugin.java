/*
 * Shows a dashboard's loans in three tabbed grids: overdue, coming due and not yet due. The page
 * can also run in a full-list mode and can send reminders to borrowers. On create it finds the
 * view that holds the dashboard data and copies its currency. It then parses the "loan.loanmap"
 * JSON into lists keyed "dead", "coming" and "notday", sorts each list by repay date and fills the
 * grids, keeping ten rows each unless "showall" is true. Expanding opens er_m_loangrouplist
 * floating with showall, this page id and the current tab. The reminder button confirms, then
 * groups the current tab's loans by applier and sends one message per applier.
 */
package kd.fi.er.formplugin.report.mb.board.dept.loan;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.reportmb.core.FieldDO;
import kd.fi.er.formplugin.report.mb.util.ReportDataProcessCenter;

import org.apache.commons.lang3.StringUtils;

/**
 * 分组详情
 */
public class DeptLoanShowDetailGroupPlugin extends AbstractMobFormPlugin
		implements TabSelectListener, RowClickEventListener {

	private static final Log log = LogFactory.getLog(DeptLoanShowDetailGroupPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getControl("tabap");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
		this.addItemClickListeners("mtoolbarap");
		addClickListeners("expandall", "returnmainpage", "alertrepaybtn");
		this.addRowClickListeners("entryentity", "entryentity1", "entryentity2");
	}

	/**
	 * Skips grid keys the form lacks, so only grids that exist get the listener.
	 */
	private void addRowClickListeners(String... entries) {
		for (String entryName : entries) {
			EntryGrid entryGrid = this.getControl(entryName);
			if (entryGrid != null) {
				entryGrid.addRowClickListener(this);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button item = (Button) evt.getSource();
		// Only the three keys registered in registerListener trigger an action; any other source
		// does nothing.
		if ("expandall".equals(item.getKey())) {
			this.expandAll();
		} else if ("returnmainpage".equals(item.getKey())) {
			this.releasePage();
		} else if ("alertrepaybtn".equals(item.getKey())) {
			this.confirm();
		}
	}

	/**
	 * 行点击
	 */
	public void entryRowClick(RowClickEvent evt) {
		// In the full-list page (showall true) a row click is ignored; on the short page any row
		// opens the full list.
		if (!this.isShowAll()) {
			this.expandAll();
		}
	}

	/**
	 * 展开全部页面
	 */
	private void expandAll() {
		MobileFormShowParameter showParameter = new MobileFormShowParameter();
		showParameter.setFormId("er_m_loangrouplist");// 借款详情列表展开更多
		showParameter.getOpenStyle().setShowType(ShowType.Floating);// 跳转打开的类型
		// The opened page uses this page id to reach this page's parent, which holds the dashboard
		// data (see getDataView).
		showParameter.setCustomParam("pageId", this.getView().getPageId());
		showParameter.setCustomParam("showall", true);
		Tab tab = this.getControl("tabap");
		// 传递当前tab值，打开新页面时恢复
		showParameter.setCustomParam("activeTab", tab.getCurrentTab());
		this.getView().showForm(showParameter);
	}

	private void confirm() {
		this.getView().showConfirm(
				ResManager.loadKDString("是否向借款人发起消息提醒？", "DeptLoanShowDetailGroupPlugin_5", "fi-er-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("send", this));
	}

	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Reacts only to the callback registered with id "send" in confirm().
		if ("send".equals(messageBoxClosedEvent.getCallBackId())) {
			Tab tab = this.getControl("tabap");
			// 当前的tab
			String currentTab = tab.getCurrentTab();
			this.sendMessage(currentTab);

		}
	}

	/**
	 * 发送消息
	 */
	private void sendMessage(String currentTab) {
		String dataKey = null;
		// Only the overdue and coming tabs map to a data key; any other tab leaves dataKey null.
		if ("deaddaytab".equals(currentTab)) {
			dataKey = "dead";
		} else if ("comingdaytab".equals(currentTab)) {
			dataKey = "coming";
		}
		// Reads the data again from the dashboard view, not from the grids, so reminders cover
		// every loan even when the grid shows only ten.
		String data = this.getData(this.getDataView());// 获取集团或者部门大屏数据
		Map<String, List<Map<String, Object>>> groupMap = null;// 分类数据
		groupMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(data, Map.class);
		if (groupMap == null || groupMap.isEmpty()) {
			return;
		}
		List<Map<String, Object>> list = groupMap.get(dataKey);
		if (list == null || list.isEmpty()) {
			return;
		}
		// Rows with no applier fall into group 0. For example, appliers 5, 5 and 7 give two
		// groups: 5 with two rows and 7 with one. A non-numeric applier makes Long.valueOf throw.
		Map<Long, List<Map<String, Object>>> groupByApplier = list.stream()
				.collect(Collectors.groupingBy(v -> Long
						.valueOf(v.get(FieldDO.applierField.getAlias()) == null ? "0" : v.get(FieldDO.applierField.getAlias()).toString())));
		Iterator<Entry<Long, List<Map<String, Object>>>> iterator = groupByApplier.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, List<Map<String, Object>>> group = iterator.next();
			Long applierId = group.getKey();
			List<Map<String, Object>> value = group.getValue();
			// Adds up balanceAmtField over the group. For example, 100.50 and 20 give 120.50, and
			// toPlainString later keeps it out of exponent notation.
			BigDecimal totalBalanceAmt = value.stream().map(v -> new BigDecimal(v.get(FieldDO.balanceAmtField.getAlias()).toString()))
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			this.sendTips(dataKey, applierId, value.size(), totalBalanceAmt);
		}
	}

	private void sendTips(String dataKey, Long applierId, int size, BigDecimal totalBalanceAmt) {
		MessageInfo createMessageInfo = createMessageInfo(dataKey, size,
				totalBalanceAmt.toPlainString(), applierId);
		long msgId = MessageCenterServiceHelper.sendMessage(createMessageInfo);
		// A message id of 0 counts as failure and throws, so appliers later in the loop get no
		// message.
		if (msgId == 0) {
			throw new KDBizException("send message error");
		}
	}

	/**
	 * expireSlot picks the template, and %1$s takes the count and %2$s the amount. For example,
	 * "dead", 2 and "120.50" give "你有2笔,总额120.50的借款已到期，请尽快还款或核销". Any other slot leaves the
	 * content empty.
	 */
	public static MessageInfo createMessageInfo(String expireSlot, int count, String totalAmountText,
			Long userId) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTag(ResManager.loadKDString("费用分析", "DeptLoanShowDetailGroupPlugin_1", "fi-er-formplugin"));
		// 标题
		messageInfo.setTitle(ResManager.loadKDString("按时还款或核销提醒", "DeptLoanShowDetailGroupPlugin_2", "fi-er-formplugin"));
		// 组织内容
		String content = "";
		if ("dead".equals(expireSlot)) {
			content = ResManager.loadKDString("你有%1$s笔,总额%2$s的借款已到期，请尽快还款或核销", "DeptLoanShowDetailGroupPlugin_3", "fi-er-formplugin");
		} else if ("coming".equals(expireSlot)) {
			content = ResManager.loadKDString("你有%1$s笔,总额%2$s的借款即将到期，请尽快还款或核销", "DeptLoanShowDetailGroupPlugin_4", "fi-er-formplugin");
		}
		messageInfo.setContent(String.format(content, count, totalAmountText));
		messageInfo.setUserIds(new ArrayList<>(Collections.singletonList(userId)));
		messageInfo.setType("message");
		messageInfo.setMobContentUrl("");
		messageInfo.setNotifyType("");
		return messageInfo;
	}

	/**
	 * On the full-list page, the page opened with the passed pageId is the short page, and its
	 * parent is the dashboard. On the short page, the dashboard is the direct parent.
	 */
	private IFormView getDataView() {
		IFormView pview = null;
		boolean isShowAll = this.isShowAll();
		if (isShowAll) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Object pageId = formShowParameter.getCustomParam("pageId");
			pview = this.getView().getView(pageId.toString()).getParentView();
		} else {
			pview = this.getView().getParentView();
		}
		return pview;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		boolean isShowAll = this.isShowAll();
		// The full-list page hides the expand button, and the short page hides the toolbar.
		if (isShowAll) {
			this.getView().setVisible(Boolean.FALSE, "expandall");
		} else {
			this.getView().setVisible(Boolean.FALSE, "mtoolbarap");
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		IFormView dataView = this.getDataView();
		settingCurrency(dataView);
		paintList(dataView);
		// activeTab comes from expandAll. When it is absent, as on a first open, the page defaults
		// to the overdue tab, so the blank check only skips an empty string that was passed in.
		String activeTab = (String) formShowParameter.getCustomParam("activeTab");
		if (activeTab == null) {
			activeTab = "deaddaytab";
		}
		if (StringUtils.isNotBlank(activeTab)) {
			Tab tab = this.getControl("tabap");
			tab.activeTab(activeTab);
		}
	}

	private boolean isShowAll() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		return Boolean.TRUE.equals(formShowParameter.getCustomParam("showall"));
	}

	private void settingCurrency(IFormView pview) {
		if (pview != null) {
			this.getModel().setValue("currency", pview.getModel().getValue("currency"));
		}
	}

	/**
	 * Each constant's name() is a grid key and its type is the key into the parsed data. The other
	 * fields are that grid's column keys, which differ only by suffix.
	 */
	private enum EntryField {

		entryentity("dead", "billno", "duedate", "currexpenseamount", "applier", "avatar"),
		entryentity1("coming", "billno1", "duedate1", "currexpenseamount1", "applier1", "avatar1"),
		entryentity2("notday", "billno2", "duedate2", "currexpenseamount2", "applier2", "avatar2");

		String billno;
		String duedate;
		String currexpenseamount;
		String applier;
		String avatar;
		String type;

		EntryField(String type, String billno, String duedate, String currexpenseamount, String applier,
				String avatar) {
			this.type = type;
			this.billno = billno;
			this.duedate = duedate;
			this.currexpenseamount = currexpenseamount;
			this.applier = applier;
			this.avatar = avatar;
		}
	}

	private void paintList(IFormView mainPageView) {
		Map<String, List<Map<String, Object>>> groupMap = null;// 分类数据
		// Without a data view groupMap stays null, the grids stay empty and the tab is still
		// refreshed.
		if (mainPageView != null) {
			String data = getData(mainPageView);// 获取集团或者部门大屏数据
			if (data == null) {
				this.getView().showErrorNotification("no data");
				return;
			}
			groupMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(data, Map.class);
		}
		// The rows are filled in model init mode, so setting grid values does not fire change
		// events.
		this.getModel().beginInit();
		this.initEntryEntity(EntryField.entryentity, groupMap);
		this.initEntryEntity(EntryField.entryentity1, groupMap);
		this.initEntryEntity(EntryField.entryentity2, groupMap);
		this.getModel().endInit();
		this.getView().updateView("tabap");
	}

	/**
	 * Number of rows each grid keeps on the short page.
	 */
	private static int preSize = 10;

	private void initEntryEntity(EntryField entryField, Map<String, List<Map<String, Object>>> groupMap) {
		if (groupMap == null || groupMap.isEmpty()) {
			return;
		}
		List<Map<String, Object>> list = groupMap.get(entryField.type);
		if (list == null || list.isEmpty()) {
			return;
		}

		// Sorts in place by repay date, earliest first, with undated rows ahead of all others. A
		// date that is not yyyy-MM-dd is rethrown as KDBizException.
		list.sort((o1, o2) -> {
			String date1 = (String) o1.get(FieldDO.repayDateField.getAlias());
			String date2 = (String) o2.get(FieldDO.repayDateField.getAlias());
			if (date1 == null) {
				if (date2 == null) {
					return 0;
				} else {
					return -1;
				}
			} else {
				if (date2 == null) {
					return 1;
				} else {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						long diff = sdf.parse(date1).getTime() - sdf.parse(date2).getTime();
						if (diff > 0) {
							return 1;
						} else if (diff == 0) {
							return 0;
						} else {
							return -1;
						}
					} catch (ParseException e) {
						throw new KDBizException(e, new ErrorCode("parseException", e.getMessage()));
					}
				}
			}

		});
		if (!this.isShowAll()) {
			// For example, 25 rows keep the 10 earliest, while 4 rows keep all 4.
			list = list.subList(0, list.size() > preSize ? preSize : list.size());
		}
		// The returned array holds the new row indexes, and i walks them in list order.
		int[] batchCreateNewEntryRow = this.getModel().batchCreateNewEntryRow(entryField.name(), list.size());
		int i = 0;
		for (Map<String, Object> map : list) {
			this.getModel().setValue(entryField.billno, map.get(FieldDO.billnoField.getAlias()),
					batchCreateNewEntryRow[i]);
			this.getModel().setValue(entryField.duedate, map.get(FieldDO.repayDateField.getAlias()),
					batchCreateNewEntryRow[i]);
			// The grid shows entry_balanceAmtField, while reminders total balanceAmtField.
			this.getModel().setValue(entryField.currexpenseamount,
					map.get(FieldDO.entry_balanceAmtField.getAlias()), batchCreateNewEntryRow[i]);
			this.getModel().setValue(entryField.applier, map.get(FieldDO.applierField.getAlias()),
					batchCreateNewEntryRow[i]);
			this.getModel().setValue(entryField.avatar, map.get("avatar"), batchCreateNewEntryRow[i]);
			i++;
		}
	}

	private String getData(IFormView mainPageView) {
		// Painting and sending both read this same dataset from the given dashboard view.
		return ReportDataProcessCenter.getData("loan.loanmap", mainPageView);
	}

	public void tabSelected(TabSelectEvent event) {
		// 未到期页签不显示提醒按钮
		if ("notdaytab".equals(event.getTabKey())) {
			this.getView().setVisible(Boolean.FALSE, "alertrepaybtn");
		} else {
			this.getView().setVisible(Boolean.TRUE, "alertrepaybtn");
		}
	}

	private void releasePage() {
		this.getView().close();
	}
}
