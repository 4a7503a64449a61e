/*
 * Rejects a checking bill whose billstatus is "A", or which is linked to any invoice order with an
 * invoicestatus other than "1" or "5"; bills of type er_mealcheckingbill never get an error.
 * validate reads each bill's status and calls isAllNoPush only when the status is not "A".
 * isAllNoPush first collects invoice ids from er_invoicesettle_rel rows whose settleid is the
 * bill's key, then queries er_invoiceorderbill for those ids.
 */
package kd.fi.er.validator.trip.checking;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckingBillUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for(ExtendedDataEntity dataEntity : dataEntitys){
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Object status = dynamicObject.get("billstatus");
            String entityName = dynamicObject.getDynamicObjectType().getName();
            // The || short-circuits, so the two queries run only for bills not in status "A". For
            // example, a bill in status "C" with one linked order in invoicestatus "3" makes
            // isAllNoPush false and gets the error.
            if (status.toString().equals("A")||!isAllNoPush(dynamicObject)) {
                // The entity type is checked only after the status and invoice checks, so meal
                // checking bills still run both queries but never get an error.
                if(!"er_mealcheckingbill".equals(entityName)){
                    String errMsg = ResManager.loadKDString("只有开票状态为未推送或开票失败，且审核状态为已审核时，才可进行反审核操作。", "CheckingBillUnAuditValidator_0", "fi-er-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errMsg);
                }
            }
        }
    }
    /**
     * Returns false at the first order whose status is neither "1" nor "5". Otherwise it returns
     * true, including when the order query returns null or no rows.
     */
    private boolean isAllNoPush(DynamicObject dynamicObject) {
        // The primary key is cast to Long, so the bill is expected to have a numeric key.
        Long settleid = (Long) dynamicObject.getPkValue();
        QFilter qFilter = new QFilter("settleid", "=", settleid);
        //获取所有的发票ID
        DynamicObjectCollection invoiceSettleRel  = QueryServiceHelper.query("er_invoicesettle_rel", "invoiceid", new QFilter[]{qFilter});
        List<Long> orderIds = new ArrayList<>();
        if(invoiceSettleRel!=null) {
            for (DynamicObject dyo : invoiceSettleRel) {
                orderIds.add(dyo.getLong("invoiceid"));
            }
        }
        QFilter qFilter1 = new QFilter("id", "in", orderIds);
        //存在invoicestatus为1或5以外的状态时返回false
        DynamicObjectCollection invoiceOrders = QueryServiceHelper.query("er_invoiceorderbill", "invoicestatus", new QFilter[]{qFilter1});
        if(invoiceOrders!=null) {
            for (DynamicObject invoiceOrder : invoiceOrders) {
                String invoicestatus = invoiceOrder.getString("invoicestatus");
                if (!invoicestatus.equals("1")&&!invoicestatus.equals("5")) {
                    return false;
                }
            }
        }
        return true;
    }
}
