/*
 * Mobile list of daily reimbursement bills, split into a "doing" tab and a "did" tab by the status
 * codes handed to CoreBaseBillListNew. When the list is opened with the custom parameter formid
 * er_employee_amt_query_mb, it works as a quota drill-down. In that case afterCreateNewData skips
 * the base setup, setFilter skips the base filter and only tests whether any row matches, and
 * beforeBindData hides the tab panel. Opening a bill is redirected to the er_dlbill_tabap form
 * with the bill's id passed as a custom parameter. The plugin also handles adding a new bill from
 * the context menu and blocks some copies of public reimbursement bills.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.mobile.CoreBaseBillListNew;
import kd.fi.er.formplugin.mobile.MobileListStateInfo;
import kd.fi.er.formplugin.mobile.MultiLang;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 *	日常费用报销，单据列表
 */
public class ErDailyReimburseBillListPlugin extends CoreBaseBillListNew implements ClickListener, TabSelectListener {

	private Log logger = LogFactory.getLog(ErDailyReimburseBillListPlugin.class);

	/**
	 * Status codes listed on the "doing" tab.
	 */
	private final static List<String> doingStateList = Collections.unmodifiableList(Lists.newArrayList(
			"A", "B", "C", "D", "E1", "F"));

	/**
	 * Status codes listed on the "did" tab.
	 */
	private final static List<String> didStateList = Collections.unmodifiableList(Lists.newArrayList(
			"E2", "G", "H", "I"));

	private static final MobileListStateInfo doingStateInfo = new MobileListStateInfo("doingtab", doingStateList, new MultiLang("报销中", "ErDailyReimburseBillListPlugin_0", "fi-er-formplugin"));
	private static final MobileListStateInfo didStateInfo = new MobileListStateInfo("didtab", didStateList, new MultiLang("已完成", "ErDailyReimburseBillListPlugin_1", "fi-er-formplugin"));
	private static final List<MobileListStateInfo> stateInfoList = Lists.newArrayListWithExpectedSize(2);

	static {
		// The static block fills the shared list before any constructor runs, so super always
		// receives both tab definitions.
		stateInfoList.add(doingStateInfo);
		stateInfoList.add(didStateInfo);
	}

	public ErDailyReimburseBillListPlugin() {
		super(stateInfoList);
	}
	
	@Override
	public void contextMenuClick(ContextMenuClickEvent e) {

		super.contextMenuClick(e);
		
		// The current list form's caption is reused as the caption of the new bill form.
		String billName =  this.getView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue();
		MobileListShowParameter mobListShowParameter = (MobileListShowParameter) getView().getFormShowParameter();
		String billFormId = mobListShowParameter.getBillFormId();

		//支持新增报销单
		if (e.getItemKey().toLowerCase().equals("add_reimburse")) {

			MobileBillShowParameter showParameter = new MobileBillShowParameter();
			// The mobile bill form id is the list's bill form id with "_mob" appended, and the
			// close callback uses the same id.
			String formId =  billFormId + "_mob";
			showParameter.setFormId(formId);
			showParameter.setCaption(billName);
			CloseCallBack closeCallBack = new CloseCallBack(this,formId);
			showParameter.setCloseCallBack(closeCallBack);
			// The first argument is not null, so this always yields Floating.
			ShowType showType = (ShowType) ObjectUtils.defaultIfNull(ShowType.Floating, ShowType.Floating);
			showParameter.getOpenStyle().setShowType(showType);
			showParameter.setAppId("18X6P1ZSXS44");
			getView().showForm(showParameter);
		}
	}

	/**
	 * Returns the expenseitemid parameter only when formid is er_employee_amt_query_mb, and null
	 * in every other case; the callers treat a non-null result as the switch into quota-query
	 * mode.
	 */
	private Object isEmployeeAmount() {
		Map<String, Object> paraMap = getView().getFormShowParameter().getCustomParams();
		if(paraMap != null) {
			Object formid = paraMap.get("formid");
			if(ObjectUtils.equals(formid, "er_employee_amt_query_mb")) {
				return paraMap.get("expenseitemid");
			}
			return null;
		}
		return null;
	}

	//是否个人额度查询
	private boolean isPersonalAmountQuery() {
		Map<String, Object> paraMap = getView().getFormShowParameter().getCustomParams();
		if(paraMap != null) {
			Object formid = paraMap.get("formid");
			if(ObjectUtils.equals(formid, "er_employee_amt_query_mb")) {
				// A personal query is one whose amounttype parameter is exactly "1"; any other
				// value, or null, counts as not personal.
				return StringUtils.equals((String)paraMap.get("amounttype"),"1");
			}
		}
		return false;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// An empty app id defaults to "exp"; setFilter applies the same default.
		if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
			this.getView().getFormShowParameter().setAppId("exp");
		}
		Object expenseitemid = isEmployeeAmount();
		if(expenseitemid != null) {
			return;
		}
		super.afterCreateNewData(e);


	}

	@Override
	public void setFilter(SetFilterEvent e) {

		if (StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId())) {
			this.getView().getFormShowParameter().setAppId("exp");
		}
		// In quota mode the event's filters and its special data-permission filter are copied into
		// a new list only to check whether any bill exists. The event's own filters are left as
		// they are, except that a personal query clears the special data-permission filter.
		Object expenseitemid = isEmployeeAmount();
		if(expenseitemid != null) {
			List<QFilter> qfList = Lists.newArrayList();
			qfList.addAll(e.getQFilters());
			qfList.add(e.getSpecialDataPermQFilter());
			hasDate(qfList);

			//个人额度查询的过滤条件
			if(isPersonalAmountQuery()){//个人数控权限
				e.setSpecialDataPermQFilter(null);
			}
		} else {
			super.setFilter(e);
		}

	}


	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Object expenseitemid = isEmployeeAmount();
		if(expenseitemid != null) {
			this.getView().setVisible( Boolean.FALSE,"tabap");
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// The default bill opening is cancelled first, and the custom er_dlbill_tabap form is
		// shown instead. The bill's pk is cleared from the parameter only after it has been copied
		// into customParam as billId.
		e.setCancel(true);
		super.beforeShowBill(e);
		BillShowParameter billShowParameter = e.getParameter();
		Map<String, Object> customParam = new HashMap<>();
		Long billId = (Long) billShowParameter.getPkId();
		String formId = billShowParameter.getFormId();
		customParam.put("FormId", formId);
		customParam.put("Status", billShowParameter.getBillStatusValue());
		customParam.put("PageId", billShowParameter.getPageId());
		customParam.put("billId" ,  billId);
		billShowParameter.setPkId(null);
		// 界面参数
		MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
		formShowParameter.setCustomParams(customParam);
		formShowParameter.setFormId("er_dlbill_tabap");
		formShowParameter.setCaption(FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);

		// For an existing bill whose selected row status is C, E, F, G, H or I, the operation
		// status is switched to AUDIT. The Status custom parameter is then written again with the
		// new value, because it was first filled before the switch.
		if (e.getParameter().getBillStatus() != BillOperationStatus.ADDNEW) {
			String billStatus = ((IListView)getView()).getCurrentSelectedRowInfo().getBillStatus();
			if( ErBillStatusEnum.C.toString().equals(billStatus)
					|| ErBillStatusEnum.E.toString().equals(billStatus)
					|| ErBillStatusEnum.F.toString().equals(billStatus)
					|| ErBillStatusEnum.G.toString().equals(billStatus)
					|| ErBillStatusEnum.H.toString().equals(billStatus)
					|| ErBillStatusEnum.I.toString().equals(billStatus) ){
				e.getParameter().setBillStatus(BillOperationStatus.AUDIT);
				formShowParameter.setCustomParam("Status", billShowParameter.getBillStatusValue());
			}
		}
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operateKey = formOperate.getOperateKey();
		String billList;
		Long pkId;
		DynamicObject selectedBill;
		switch (operateKey) {
			// Only public reimbursement bills are checked, using the first selected row alone; the
			// copy is cancelled unless detailtype equals biztype_other, ignoring case.
			case "copy":
				//单据是否允许复制
				billList = formOperate.getEntityId();
				//关联业务不为其他的对公报销单不允许复制
				if(ErEntityTypeUtils.isPublicReimburseBill(billList)) {
					pkId = (Long) formOperate.getListSelectedData().get(0).getPrimaryKeyValue();
					selectedBill = QueryServiceHelper.queryOne(billList, "detailtype", new QFilter[] { new QFilter("id", "=", pkId) });
					if(!StringUtils.equalsIgnoreCase("biztype_other",selectedBill.getString("detailtype"))) {
						args.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("所选报销单的关联业务不为其他，不允许复制。", "ErDailyReimburseBillListPlugin_0", "fi-er-formplugin", new Object[0]));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Runs a single-row query on er_dailyreimbursebill with the combined filters. When a row is
	 * found it calls showDefaultViewInfo(true); when none is found it calls
	 * showDefaultViewInfo(false) and shows page_default.
	 */
	private void hasDate(List<QFilter> qfList) {
		DynamicObject dobj = QueryServiceHelper.queryOne("er_dailyreimbursebill","billstatus",qfList.toArray(new QFilter[0]));
		if(dobj!= null){
			this.showDefaultViewInfo(true);

		} else {
			this.showDefaultViewInfo(false);
			this.getView().setVisible(Boolean.TRUE,"page_default");
		}
	}
	

}
