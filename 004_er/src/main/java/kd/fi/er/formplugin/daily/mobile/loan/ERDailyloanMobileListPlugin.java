package kd.fi.er.formplugin.daily.mobile.loan;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;

/**
 * 移动端借款工作台列表插件
 */
public class ERDailyloanMobileListPlugin extends CoreBaseBillListNew {

	private static Log log = LogFactory.getLog(ERDailyloanMobileListPlugin.class);

	/**
	 * 申请中
	 */
	private static final List<String> todoStateList = Collections
			.unmodifiableList(Lists.newArrayList("A", "B", "C", "D", "E", "F"));

	/**
	 * 已借款
	 */
	private static final List<String> doingStateList = Collections
			.unmodifiableList(Lists.newArrayList("G"));

	/**
	 * 已完成
	 */
	private static final List<String> didStateList = Collections
			.unmodifiableList(Lists.newArrayList("H", "I"));

	/**
	 * Each tab binds its tab key, the status codes it lists and a localized caption.
	 */
	private static final MobileListStateInfo todoStateInfo = new MobileListStateInfo("todotab", todoStateList,
			new MultiLang("申请中", "ERDailyloanMobileListPlugin_0", "fi-er-formplugin"));

	private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList,
			new MultiLang("已借款", "ERDailyloanMobileListPlugin_1", "fi-er-formplugin"));

	private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList,
			new MultiLang("已完成", "ERDailyloanMobileListPlugin_2", "fi-er-formplugin"));

	/**
	 * 状态页签
	 */
	private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(3);
	static {
		// Filled once, in this order: applying, borrowed, completed.
		stateInfoList.add(todoStateInfo);
		stateInfoList.add(doingStateInfo);
		stateInfoList.add(didStateInfo);
	};

	public ERDailyloanMobileListPlugin() {
		// Every instance passes the same shared static tab list to the base class.
		super(stateInfoList);
	}
	
	@Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Both reimbursement buttons are routed to beforeClick for the currency check.
        this.addClickListeners(new String [] {"btn_reimburse","btn_pub_reimburse"});

    }
	
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The selection comes from the billlistap control. With no row selected, no check runs and
        // the click goes ahead.
        BillList list = (BillList)this.getControl("billlistap");
		ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
		if (listSelectedRowCollection.size()>0){
			switch(key) {
			case "btn_reimburse":
			case "btn_pub_reimburse":
				// Only the first selected row is checked, even when several are selected.
				Long billId = (Long) listSelectedRowCollection.get(0).getPrimaryKeyValue();
				QFilter qFilter = new QFilter("id", "=", billId);
				// Querying the entry field returns one row per expense entry, so the set holds the
				// distinct currency ids. For example, entries in currencies 1 and 2 give {1, 2},
				// and the click is cancelled.
				DynamicObjectCollection bill = QueryServiceHelper.query("er_dailyloanbill",
						"expenseentryentity.entrycurrency", new QFilter[] { qFilter });
				if (bill != null && bill.size() > 0) {
					// 去重币别id
					Set<Long> currencyIdSet = bill.stream()
							.map(v ->  v.getLong("expenseentryentity.entrycurrency") !=0 ? v.getLong("expenseentryentity.entrycurrency") :0 )
							.collect(Collectors.toSet());
					if (currencyIdSet != null && currencyIdSet.size() > 1) {
						// 借款单存在多个币别，移动端不支持多币种报销，请前往pc端报销
						getView().showErrorNotification(ResManager.loadKDString("借款单存在多个币别，移动端不支持多币种报销，请前往pc端报销。", "ERDailyloanMobileListPlugin_4", "fi-er-formplugin"));
						evt.setCancel(true);
						return;
					}
				}
				break;
			}
		}
	}

	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {
		super.contextMenuClick(e);
		log.info("new:log云之家ItemKey：" + e.getItemKey());
		// The item key is compared in lower case, so "NEW_DAILYLOAN" also matches.
		if (e.getItemKey().toLowerCase().equals("new_dailyloan")) {
			log.info("contextMenuClick:new_dailyloan");
			String formId = "er_dailyloanbill_mob";
			MobileBillShowParameter showParameter = new MobileBillShowParameter();
			showParameter.setFormId(formId);
			showParameter.setCaption(ResManager.loadKDString("借款单", "ERDailyloanMobileListPlugin_3", "fi-er-formplugin", new Object[0]));
			// The close callback uses the form id as its action id, so the return from the new
			// bill can be told apart.
			showParameter.setCloseCallBack(new CloseCallBack(this, formId));
			// Both arguments are Floating, so the result is always Floating.
			ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
			showParameter.getOpenStyle().setShowType(showType);
			showParameter.setAppId("18X6P1ZSXS44");
			getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);

		BillShowParameter billShowParameter = e.getParameter();// 带参数的单据 把单据内容的id取到
		MobileListShowParameter mobparameter = (MobileListShowParameter) this.getView().getFormShowParameter();
		// 透传参数
		Map<String, Object> customParam = new HashMap<String, Object>();
		// The bill id, form id, status and page id are copied into custom parameters; the pk is
		// then cleared on the original parameter.
		Long billId = (Long) billShowParameter.getPkId();
		String formId = billShowParameter.getFormId();
		customParam.put("FormId", formId);
		customParam.put("Status", billShowParameter.getBillStatusValue());
		customParam.put("PageId", billShowParameter.getPageId());
		customParam.put("billId", billId);

		// 单据ID已通过自定义参数传递，清空原参数的主键
		billShowParameter.setPkId(null);

		// 跳转单据界面
		MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setCustomParams(customParam);
		formShowParameter.setFormId("er_dlbill_tabap");
		// The caption is taken from the configuration of the original bill form, not from the
		// container form.
		formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());

		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
			String billStatus = ((IListView) this.getView()).getCurrentSelectedRowInfo().getBillStatus();
			if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)
					|| ErBillStatusEnum.F.toString().equals(billStatus)
					|| ErBillStatusEnum.G.toString().equals(billStatus)
					|| ErBillStatusEnum.H.toString().equals(billStatus)
					|| ErBillStatusEnum.I.toString().equals(billStatus)) {
				e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
				// Status is read again after setBillStatus, so it now carries the audit value
				// instead of the one stored earlier.
				formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
			}
		}
		this.getView().showForm(formShowParameter);
	}
}
