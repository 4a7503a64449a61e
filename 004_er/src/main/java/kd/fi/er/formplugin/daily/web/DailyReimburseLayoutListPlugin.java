/*
 * Stops unaudit on the daily reimbursement list when ShareBillService reports pre-share data for
 * any selected bill. beforeDoOperation hands every operation to the check, which acts only on
 * "unaudit". When blocked, a tip is shown, the option variable "er_unauditmsg" is set to "CANCEL"
 * on the operation, and the operation is cancelled.
 */
package kd.fi.er.formplugin.daily.web;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.share.ShareBillService;

public class DailyReimburseLayoutListPlugin extends AbstractListPlugin {
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		checkHasBeforeShareBill(args);
	}
	
	private void checkHasBeforeShareBill(BeforeDoOperationEventArgs args) {
		FormOperate source = (FormOperate) args.getSource();
		// 取要反审核的单据
        ListSelectedRowCollection rows = source.getListSelectedData();
        // 操作key
        String operateKey = source.getOperateKey();
        // The bill form id passed to the share check is fixed, whatever list this plugin is
        // attached to.
        String billFormId = "er_dailyreimbursebill";
        
        if (operateKey.equals("unaudit")) { // 反审核
        	// With nothing selected there is nothing to check, and the unaudit goes ahead.
        	if (rows.isEmpty()) {
        		return;
        	}
        	
            // Primary keys of all selected rows, in selection order, each cast to Long.
            Long[] billIds = new Long[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                billIds[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
        	
        	boolean hasBeforeShareBill = ShareBillService.checkHasBeforeShareBill(billFormId, billIds);
        	if (hasBeforeShareBill) {
        		// 存在下游单据时取消反审核，并标记反审核已取消
        		getView().showTipNotification(ResManager.loadKDString("存在下游单据，不能进行反审核。",
						"DailyReimburseLayoutListPlugin_0", "fi-er-formplugin", new Object[0]));
        		// Set on the operation option before cancelling, so the cancel reason travels with
        		// the operation's option values.
        		source.getOption().setVariableValue("er_unauditmsg", "CANCEL");
        		args.setCancel(true);
        		return;
        	}
        }
	}
	
	

	

}
