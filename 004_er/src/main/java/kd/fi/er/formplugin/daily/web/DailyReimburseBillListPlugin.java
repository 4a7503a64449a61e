/*
 * Adapts the daily reimbursement bill list. When the list is opened with one of the listed query
 * form ids, it hides the layout parts and drops the special data-permission filter. Opened bills
 * are captioned by their specialbill combo text. For the "modifyforredoffset" operation,
 * beforeDoOperation runs a chain of checks on the selection and, if they all pass, opens the bill
 * in edit mode with a "redoffset" close callback, whose return closedCallBack answers by
 * refreshing the list. Unaudit is stopped at toolbar click for bills already red-offset, and the
 * grid is reloaded after "genbeforeshare".
 */
package kd.fi.er.formplugin.daily.web;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

/**
 * 日常费用报销 单据列表插件
 */
public class DailyReimburseBillListPlugin extends AbstractListPlugin {
	/**
	 * Form ids, passed as the "formId" custom parameter, for which setFilter hides the panel,
	 * filter container and toolbar; wrapped as unmodifiable so the shared static list cannot be
	 * changed at runtime.
	 */
	private final static List<String> NODISPLAYTOOLSANDFILTER =
			Collections.unmodifiableList(
					Arrays.asList(
							"er_dept_reimctl_query",
							"er_finance_amount_query",
							"er_employee_amount_query",
							"er_employee_dept_query"
					)
			);


	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Read from the custom parameters the list was opened with; it is null when the caller set
		// none, so a normal open keeps the full list layout and data-permission filter.
		String formId = (String) this.getView().getFormShowParameter().getCustomParam("formId");
		// 不为null，并且属于查询页面的列表界面，都不显示面板、过滤容器和工具栏
		if (formId != null && NODISPLAYTOOLSANDFILTER.contains(formId)){
			getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap","filtercontainerap", "toolbarap" });
			// 设置 数据过滤器的参数null
			e.setSpecialDataPermQFilter(null);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		Object pkId = parameter.getPkId();
		// Only bills that already have a primary key get a caption lookup; a new bill has a null
		// pkId and keeps the default title.
		if (pkId != null) {
			setParameter(pkId, parameter);
		}

	}

	/**
	 * 详情页面动态标题
	 * @param pkId
	 * @param parameter
	 */
	private void setParameter(Object pkId, BillShowParameter parameter) {
		// The pkId is cast to Long, and the whole bill is loaded although only specialbill is read
		// from it.
		DynamicObject reimbursebill = CommonServiceHelper.getObjById("er_dailyreimbursebill", (Long) pkId);
		if (reimbursebill != null) {
			// 获取单据类型显示名称
			String specialBill = reimbursebill.getString("specialbill");
			if (!StringUtils.isEmpty(specialBill)) {
				// 获取枚举值
				DynamicObjectType dynamicObjectType = reimbursebill.getDynamicObjectType();
				IDataEntityProperty specialbillProp = dynamicObjectType.getProperties().get("specialbill");
				// The combo item text for the stored value is cut at the first comma and only the
				// first part is used, e.g. an item text "A,B" gives the caption "A".
				String caption = ((ComboProp)specialbillProp).getItemByName(specialBill).split(",")[0];
				parameter.setCaption(caption);
			}
		}
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Generating pre-share data changes bill data shown in the grid, so the list control is
		// reloaded after that operation.
		if ("genbeforeshare".equalsIgnoreCase(args.getOperateKey())) {
			refreshList();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object source = args.getSource();
		String operateKey = ((FormOperate) source).getOperateKey();
		switch (operateKey){
			case "modifyforredoffset":
				// Distinct primary keys of the selected rows; more than one cancels the red-offset
				// with a tip.
				Set<Long> selectbill = args.getListSelectedData().stream()
						.map(v -> (Long)v.getPrimaryKeyValue()).collect(Collectors.toSet());
				if (selectbill.size() > 1){
					this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据进行操作。", "PublicReimListPlugin_1", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				// Status, approved amount and flags are queried fresh from the database for the
				// current selected row instead of read from grid cells.
				DynamicObject selectedDy = getSelectDailyReimburseBill();
				String billStatus = selectedDy.getString("billstatus");
				// Only the status code "E", which the tip text names as approved, may be
				// red-offset.
				if (!billStatus.equals("E")){
					this.getView().showTipNotification(ResManager.loadKDString("只有审核通过的单据才能红冲。", "PublicReimListPlugin_6", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				BigDecimal approveamount = selectedDy.getBigDecimal("approveamount");
				Boolean isredoffset = selectedDy.getBoolean("isredoffset");
				// A bill that is already red-offset and whose approved amount is now zero is
				// refused, e.g. isredoffset true with approveamount 0 is cancelled, while
				// isredoffset true with 100 left passes on.
				if (isredoffset && approveamount.compareTo(BigDecimal.ZERO) == 0){
					this.getView().showTipNotification(ResManager.loadKDString("不允许超额红冲。", "PublicReimListPlugin_7", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				boolean isbeforeshare = selectedDy.getBoolean("isbeforeshare");
				if (isbeforeshare){
					this.getView().showTipNotification(ResManager.loadKDString("存在费用分摊的单据不支持红冲。", "PublicReimListPlugin_5", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				// BOTP link lookup for the first selected bill; any returned node means a
				// downstream bill exists, and red-offset is refused.
				Map<Long, BFRowLinkDownNode> loadBillLinkDownNodes =
						BFTrackerServiceHelper.loadBillLinkDownNodes("er_dailyreimbursebill",
								new Long[]{(Long)args.getListSelectedData().get(0).getPrimaryKeyValue()}, true);
				if (!loadBillLinkDownNodes.isEmpty()){
					this.getView().showTipNotification(ResManager.loadKDString("存在下游单据不能红冲。", "PublicReimListPlugin_10", "fi-er-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}

				ListView view = (ListView) getView();
				ListSelectedRowCollection selectedRows = this.getSelectedRows();
				Object selectId = selectedRows.get(0).getPrimaryKeyValue();
				BillShowParameter formShowParameter = new BillShowParameter();
				formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				// The "dailyreimisredoffset" custom parameter is how the opened bill form is put
				// into red-offset mode; it opens in a new main tab in edit status.
				formShowParameter.setCustomParam("dailyreimisredoffset","true");
				formShowParameter.setFormId(view.getEntityTypeId());
				formShowParameter.setBillStatus(BillOperationStatus.EDIT);
				formShowParameter.setPkId(selectId);
				// Action id "redoffset" is matched in closedCallBack so the list refreshes when
				// that tab closes.
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "redoffset"));
				this.getView().showForm(formShowParameter);

				break;
			default:
				break;
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operationKey = evt.getOperationKey();
		// Only the first selected row is checked, and the check runs at toolbar click, before the
		// unaudit operation starts.
		if("unaudit".equals(operationKey)) {
			ListSelectedRowCollection list = this.getSelectedRows();
			if ( list.size() > 0) {
				ListSelectedRow row = list.get(0);
				ListView lsView = (ListView)this.getView();
				String entityType = lsView.getEntityTypeId();
				// Queries just the isredoffset field of that row's bill.
				DynamicObject dys=QueryServiceHelper.queryOne(entityType, "isredoffset", new QFilter[] {new QFilter("id","=",row.getPrimaryKeyValue())});
				Boolean isredoffset=dys.getBoolean("isredoffset");
				if(isredoffset) {
					this.getView().showTipNotification(ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin", new Object[0]));
					evt.setCancel(true);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId){
			case "redoffset":
				// Runs the list's "refresh" operation so changes made in the red-offset tab show
				// up.
				getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	private void refreshList() {
		// "billlistap" is the key of the list grid control.
		BillList billList = (BillList)this.getControl("billlistap");
		billList.refresh();
	}

	/**
	 * 获取选中的日常费用报销单据
	 * @return
	 */
	private DynamicObject getSelectDailyReimburseBill() {
		// Used only by the red-offset path; it reads the current selected row from the list view,
		// not from the operation arguments.
		ListView view = (ListView) getView();
		String entityName = view.getListModel().getEntityId();
		Long pkId = (Long)view.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		// Queries only the fields the red-offset checks read, filtered by primary key.
		DynamicObject commonBillObj = QueryServiceHelper.queryOne(entityName,
				"billstatus,approveamount,isbeforeshare,billno,isredoffset",
				new QFilter[] {
						new QFilter("id", "=", pkId)
				});
		return commonBillObj;
	}
}
