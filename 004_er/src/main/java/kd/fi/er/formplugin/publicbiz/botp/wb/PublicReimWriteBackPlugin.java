/*
 * Sets billstatus to F on imported contracts after a write-back saves them as source bills.
 * afterCommitAmount records the target form id and the target bill key from the first active row.
 * afterSaveSourceBill then reloads each saved er_contractbill by primary key and, when its
 * isimport flag is set, changes billstatus to F and saves that contract.
 */
package kd.fi.er.formplugin.publicbiz.botp.wb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同单生成目标单据后，将导入的合同单状态置为F<br>
 * 
 */
public class PublicReimWriteBackPlugin extends AbstractWriteBackPlugIn {

    private Object tarbillid;

    private String tarformid;

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        super.afterCommitAmount(e);
        if (e.getTargetEntity() != null && e.getTargetActiveRow() != null) {
            if (tarformid == null) {
                tarformid = getTargetSubMainType().getName();
            }
            if (tarbillid == null) {
                // A row with no parent is treated as the header itself; an entry row contributes
                // its parent's key instead.
                if (e.getTargetActiveRow().getParent() == null) {
                    tarbillid = e.getTargetActiveRow().getPkValue();
                } else {
                    tarbillid = ((DynamicObject) e.getTargetActiveRow().getParent()).getPkValue();
                }
            }
        } else {
            return;
        }
    }

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        String srcBillType = e.getSrcSubMainType().getName();
        if (srcBillType.equals("er_contractbill")) {
            DynamicObject[] srcBills = e.getSrcDataEntities();
            // Each contract is loaded and saved separately, so one save call runs for each
            // imported contract.
            for (DynamicObject item : srcBills) {
                DynamicObject bill = BusinessDataServiceHelper
                        .loadSingle(item.getPkValue(), "er_contractbill");
                if (bill.getBoolean("isimport")) {
                    bill.set("billstatus", "F");
                    SaveServiceHelper.save(new DynamicObject[] {bill});
                }
            }
        }
    }
}
