/*
 * Controls the approval-flow panel on a bill form. The plugin asks
 * ErDailyWorkFlowService.isNoApproval once and keeps the answer in isWFNoApproval, which both bind
 * events read. When the flag is true, beforeBindData hides the panel. When it is false,
 * afterBindData loads the bill's workflow approval records and calls showApprovelFromEas if there
 * are none. Moving to another bill runs the check again and shows the panel.
 */
package kd.fi.er.formplugin.daily.web.workflow;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.ControlTypes;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.ApprovalRecord;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.er.business.servicehelper.CommonServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErDailyWorkflowFlexEdit extends AbstractBillPlugIn {

	private static final Log logger = LogFactory.getLog(ErDailyWorkflowFlexEdit.class);
	/**
	 * Null until the first bind event computes it. After that, beforeBindData and afterBindData
	 * reuse it instead of calling the service again.
	 */
	private Boolean isWFNoApproval = null;

	static {
		// Runs once when the class loads, before any instance binds data, so ApprovalRecord is
		// already registered with ControlTypes.
		ControlTypes.register(ApprovalRecord.class);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//判断流程引擎是否开启
		boolean noApproval = isWFNoApproval != null ? isWFNoApproval : ErDailyWorkFlowService.isNoApproval(this.getModel(), getView());
		// Keeping the result means afterBindData, which runs after this method, skips a second
		// service call.
		isWFNoApproval = noApproval;
		if(isWFNoApproval){
			IFormView view = this.getView();
			//隐藏审批流面板
			CommonServiceHelper.isHiddenApprovalFlex(view,true);
			ErDailyWorkFlowService.noApprovel(view);
		}
	}

    @Override
    public void afterBindData(EventObject e) {
	    IFormView view = this.getView();
	    BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
	    String entityName = showParameter.getFormId();
	    // With no form id, the fallback below would have no entity name to pass, so the method
	    // stops before any workflow call.
	    if (StringUtils.isEmpty(entityName)) {
	        return;
        }

	    //判断流程引擎是否开启
        boolean isWFNoApproval = this.isWFNoApproval != null ? this.isWFNoApproval : ErDailyWorkFlowService.isNoApproval(this.getModel(), getView());
        this.isWFNoApproval = isWFNoApproval;
        // Here the panel was already hidden in beforeBindData, so no records are loaded.
        if(isWFNoApproval) {
            return;
        }
        // 单据主键
        Object businessKey = showParameter.getPkId();
        // Records are looked up by the bill's primary key, so without one there is nothing to
        // query.
        if (null == businessKey) {
            return;
        }
        logger.info("开始调用工作流getAllApprovalRecord");
        List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(businessKey.toString());
        logger.info("结束调用工作流getAllApprovalRecord");
        if (allApprovalRecord.isEmpty()) {
            // Only an empty result from the workflow engine leads here. The form id and key are
            // then handed to showApprovelFromEas.
            ErDailyWorkFlowService.showApprovelFromEas(this.getView(),entityName,businessKey);
        }
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operateKey = evt.getOperateKey();
		// Only the four record-navigation keys are handled. Any other key falls through the switch
		// with no effect.
		switch (operateKey){
			case "first"://首张1
			case "previous"://上一张 2
			case "next"://下一张 3
			case "last"://末张 4
				//判断流程引擎是否开启
				if(!ErDailyWorkFlowService.isNoApproval(this.getModel(),this.getView())){
					IFormView view = this.getView();
					//显示审批流面板
					CommonServiceHelper.isHiddenApprovalFlex(view,false);
				}
				break;
		}
	}
}
