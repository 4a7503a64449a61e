/*
 * Mobile bill and list plugin that runs the pilot-unit checks in TrialOrgServiceHelper when data
 * is created or bound, when the company changes, when a listed button is clicked, and on Submit. A
 * view whose entity is "bos_list" is treated as a list: the ids of the selected rows go to
 * listClickOp. Otherwise the bill's company id goes to trialControl, but only when the form has a
 * company property. confirmCallBack closes the view when the user answers "ok".
 */
package kd.fi.er.formplugin.trial;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.TrialOrgServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TrialOrgPlugin extends AbstractMobBillPlugIn {

	private static Log logger = LogFactory.getLog(TrialOrgPlugin.class);
	/**
	 * These keys are registered as click listeners, and both click handlers check incoming keys
	 * against them.
	 */
	private String[] buttons = new String[]{

			"mnutriprequest", //行程申请
			"mnutripreimbur", //行程报销
			"mcostrequest", "mblock_loan", //借款申请
			"mblock_reimburse", //费用报销
			"mblock_publicreimburse", //对公报销
			"flex_waiting"/* 待审核 */, "flex_oustangding"/* 未还款 */, "flex_receivable"/* 未收回 */,
			"mbaritemap_trip", "printsetting", //-查看
			"book","pushdown",//-申报单据管理 下推操作
			"bar_pushpay","reimbursebtn", //-付款
			"bar_vieworder","loan",//-申报单据管理 下推操作
			"reimburse","bar_loan","bar_push",//-申报单据管理 下推操作
			"btn_loan","btn_reimburse","bar_reimburse","bar_toreimburse","mblock_dailyvehiclebil" //-日常用车
	};

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(buttons);
		// Toolbar item clicks are routed to beforeItemClick, which filters them by the same key
		// list.
		this.addItemClickListeners("tbmain", "toolbarap", "bar_reim");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String function = TrialOrgServiceHelper.getFunction(getView());
		logger.info("试点单位，afterCreateNewData校验");
		// This covers list pages whose function is loan or trip request. Such pages are checked by
		// the user's functions rather than by a company.
		if (StringUtils.equals("bos_list", this.getModel().getDataEntityType().getName())
				&& (StringUtils.equalsIgnoreCase("er_loanbill", function) //日常借款，行程申请可能存在一单多个功能的页面
				|| StringUtils.equalsIgnoreCase("er_tripreqbill", function))) {// //日常借款，行程申请可能存在多个功能
			Long userId = CommonServiceHelper.getCurrentUserID(); // 当前用户
			// A user who has neither function is stopped by setViewAndClickCancel.
			if(!TrialOrgServiceHelper.isHaveFunction(userId,"er_tripreqbill") && !TrialOrgServiceHelper.isHaveFunction(userId,"er_loanbill")){
				TrialOrgServiceHelper.setViewAndClickCancel(null,this.getView());
			}
		} else {
			// On other pages, the company comes from the current user's "org" through
			// OrgUnitServiceHelper, not from the bill.
			Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
			Map<String, Object> userMap = CommonServiceHelper.getUserMap(currentUserID);
			// Without user info, or with no org, no check is made.
			if (userMap == null) {
				return;
			}
			DynamicObject dept = (DynamicObject) userMap.get("org");
			if (null != dept) {
				Long deptId = (Long) dept.getPkValue();
				Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(deptId);
				Long companyId = (Long) companyInfoMap.get("id");
				TrialOrgServiceHelper.trialControl(function, null, companyId, this.getView());
			}
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		// This is a substring test on the joined keys, not an exact match. For example, "push"
		// passes because "pushdown" contains it.
		if (!StringUtils.join(this.buttons, ",").contains(key)) {
			return;
		}
		logger.info("试点单位，beforeItemClick校验");

		String function = TrialOrgServiceHelper.getClickFunction(key);
		if (StringUtils.equals("bos_list", getView().getModel().getDataEntityType().getName())) { // 列表
			// On lists, the check applies to the primary keys of the selected rows, read as Long.
			BillList billList = (BillList) getControl("billlistap");
			List<Long> selectedIds = billList.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
			TrialOrgServiceHelper.listClickOp(evt,selectedIds,function,this.getView());
		} else {
			// Forms without a company property skip the check entirely.
			if (null != getView().getModel().getProperty("company")) {
				// An empty company is checked as a null company id.
				Long companyId = null == this.getModel().getValue("company") ? null : this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id");
				TrialOrgServiceHelper.trialControl(function, evt, companyId, this.getView());
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 与列表场景区分开
		if (StringUtils.equals("bos_list", getView().getModel().getDataEntityType().getName())) {
			return;
		}
		if (null == getView().getModel().getProperty("company")) {
			return;
		}
		// The company value is checked only when the current data entity has that property and it
		// is not empty.
		if (this.getModel().getDataEntity(true).containsProperty("company")){
			logger.info("试点单位，afterBindData校验");
			logger.info("试点单位，值变更校验");
			if (null != this.getModel().getValue("company") ) {
				TrialOrgServiceHelper.trialControl(TrialOrgServiceHelper.getFunction(getView()), null, ((DynamicObject) this.getModel().getValue("company")).getLong("id"), this.getView());
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// This mirrors beforeItemClick, but for controls; the key comes from the control that
		// raised the event.
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (!StringUtils.join(this.buttons, ",").contains(key)) {
			return;
		}
		logger.info("试点单位，点击事件校验");
		String function = TrialOrgServiceHelper.getClickFunction(key);

		if (StringUtils.equals("bos_list", getView().getModel().getDataEntityType().getName())) { // 列表
			BillList billList = (BillList) getControl("billlistap");
			List<Long> selectedIds = billList.getSelectedRows().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
			TrialOrgServiceHelper.listClickOp(evt,selectedIds,function,this.getView());
		} else {
			if (null != getView().getModel().getProperty("company")) {
				Long companyId = null == this.getModel().getValue("company") ? null : this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id");
				TrialOrgServiceHelper.trialControl(function, evt, companyId, this.getView());
			}
		}
	}

	/**
	 * 字段值改变
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is read.
		Object newValue = changeSet[0].getNewValue();

		switch (propName) {
		case "company":
			logger.info("试点单位，值变更校验");
			// 清空公司时不做校验
			if (newValue != null) {
				TrialOrgServiceHelper.trialControl(TrialOrgServiceHelper.getFunction(getView()), null, ((DynamicObject) newValue).getLong("id"), this.getView());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object op = args.getSource();
		//提交
		if(op instanceof Submit){
			logger.info("试点单位，提交校验");
			String function = TrialOrgServiceHelper.getFunction(this.getView());
			if (StringUtils.equals("bos_list", getView().getModel().getDataEntityType().getName())) { // 列表
				// On lists, the selection comes from the operation's arguments rather than from
				// the list control.
				List<Long> selectedIds = args.getListSelectedData().stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
				TrialOrgServiceHelper.listClickOp(args,selectedIds,function,this.getView());
			}else{
				if (null != getView().getModel().getProperty("company")) {
					Long companyId = null == this.getModel().getValue("company") ? null : this.getModel().getDataEntity(true).getDynamicObject("company").getLong("id");
					logger.info("试点单位，提交校验，companyId== {}",companyId);
					TrialOrgServiceHelper.trialControl(function, args, companyId, this.getView());
				}
			}
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the "ok" callback id closes the view. On a non-list view, the model is first marked
		// unchanged before closing.
		if ("ok".equalsIgnoreCase(messageBoxClosedEvent.getCallBackId())) {
			if(!(this.getView() instanceof ListView)){
				this.getModel().setDataChanged(false);
			}
			this.getView().close();
		}
	}

}
