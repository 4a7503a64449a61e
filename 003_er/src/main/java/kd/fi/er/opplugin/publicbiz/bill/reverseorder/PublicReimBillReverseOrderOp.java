/*
 * For each bill in an operation, looks up the bills it was created from through the BOTP tracker
 * and passes them, together with four status values chosen from the operation key, to
 * ReverseBillServiceHelper.reverseOrderStatus. The transaction start hook picks the values with a
 * switch over the operation key and writes them back for every operation. The transaction end hook
 * writes the default values again, but only for save and submit. Both hooks share
 * reverseOrderStatus, which handles one bill at a time.
 */
package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.ReverseBillServiceHelper;

/**
 * 公务卡报销单反写订单逻辑
 */
public class PublicReimBillReverseOrderOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(PublicReimBillReverseOrderOp.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // These defaults (1, 0, "A", "B") are what any operation key not named in the switch
        // sends, save and submit included.
        Integer isreimburse = 1;
        Integer isapprove = 0;
        String billstatus = "A";
        String reimburseStatus = "B";

        switch (e.getOperationKey()) {
            case "delete":
            case "invalid":
                // Delete and invalid send isreimburse 0, which also makes reverseOrderStatus blank
                // the bill number and form id it passes on.
                isreimburse = 0;
                isapprove = 0;
                billstatus = "A";
                reimburseStatus = "A";
                break;
            case "audit":
                // Audit changes only the approval flag and bill status, so reimburseStatus keeps
                // its default "B".
                isapprove = 1;
                billstatus = "C";
                break;
            case "converttoi":
            case "closebill":
                reimburseStatus = "C";
                isapprove = 1;
                billstatus = "C";
                break;
            default:
                break;
        }

        // This runs for every operation key, so save and submit reach the helper here and again in
        // endOperationTransaction.
        reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, reimburseStatus);
    }

    /**
     * A null array is skipped. Otherwise each bill gets its own source lookup and its own helper
     * call with the same four status values.
     */
    private void reverseOrderStatus(DynamicObject[] dataEntities, Integer isreimburse, Integer isapprove, String billstatus, String reimburseStatus) {
        if (dataEntities != null) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                String billno = dataEntity.getString("billno");
                String formId = dataEntity.getDataEntityType().getName();

                logger.info("反写商旅订单总表逻辑 ：" + billno);

                // The entity type name used for the source lookup is read again from the data
                // entity, so blanking formId here changes only what the helper receives.
                if (isreimburse == 0) {
                    billno = "";
                    formId = "";
                }
                // The primary key is parsed as a Long, so it must be numeric. The result maps each
                // source form to the ids found for this one bill.
                Map<String, HashSet<Long>> sourceBillIds = BFTrackerServiceHelper.findSourceBills(dataEntity.getDataEntityType().getName()
                        , new Long[]{Long.parseLong(dataEntity.getPkValue().toString())});

                ReverseBillServiceHelper.reverseOrderStatus(sourceBillIds, isreimburse, isapprove, billstatus, reimburseStatus, billno, formId);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Integer isreimburse = 1;
        Integer isapprove = 0;
        String billstatus = "A";

        // Only save and submit write back at the end of the transaction, always with the default
        // values and reimburse status "B".
        if (Arrays.asList(new String[]{"save", "submit"}).contains(e.getOperationKey())) {
            reverseOrderStatus(dataEntities, isreimburse, isapprove, billstatus, "B");
        }
    }
}
