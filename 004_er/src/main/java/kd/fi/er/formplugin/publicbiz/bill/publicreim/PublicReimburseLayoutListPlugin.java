/*
 * Stops unaudit on the corporate reimbursement list when any selected bill has cost-sharing bills.
 * The selected primary keys are checked by ShareBillService. When the check is true, a tip is
 * shown, er_unauditmsg is set to CANCEL on the operation option and the operation is cancelled.
 * Other operations, and unaudit with no rows selected, go ahead unchanged.
 */
package kd.fi.er.formplugin.publicbiz.bill.publicreim;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.er.business.share.ShareBillService;

/**
 * 对公报销单列表插件
 *
 */
public class PublicReimburseLayoutListPlugin extends AbstractListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        PublicReimburseLayoutListPlugin.this.checkHasBeforeShareBill(args);
    }

    /**
     * 反审核时检查是否存在分摊单据，存在则 args.setCancel(true);
     */
    private void checkHasBeforeShareBill(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        ListSelectedRowCollection rows = source.getListSelectedData();
        String operateKey = source.getOperateKey();
        if (operateKey.equals("unaudit")) {
            if (rows.isEmpty()) {
                return;
            }
            // Copies each selected row's primary key, one entry per row, in selection order, into
            // the array the share-bill check expects.
            Long[] billIds = new Long[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                billIds[i] = (Long) rows.get(i).getPrimaryKeyValue();
            }
            boolean hasBeforeShareBill = ShareBillService.checkHasBeforeShareBill("er_publicreimbursebill", billIds);
            if (hasBeforeShareBill) {
                this.getView().showTipNotification(ResManager.loadKDString("存在下游单据，不能进行反审核。", "PublicReimburseLayoutListPlugin_0", "fi-er-formplugin", new Object[0]));
                source.getOption().setVariableValue("er_unauditmsg", "CANCEL");
                args.setCancel(true);
            }
        }
    }

}
