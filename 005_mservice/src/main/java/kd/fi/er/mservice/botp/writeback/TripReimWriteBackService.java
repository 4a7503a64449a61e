/*
 * Travel reimbursement write-back runs the shared write-back, then copies the paid and unpaid
 * totals from the payment collection into payamount and notpayamount. It loads encashamount and
 * payamount beyond the parent's fields, and reports billstatus, payamount and notpayamount as its
 * header fields.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 出纳差旅报销单反写服务
 */
public class TripReimWriteBackService extends LoanAndReimBillWriteBackService {

    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection){
        super.writeBackBillAmount(sourceBill, amount, collection);

        // This runs after the parent call, so these are the last values written to both fields.
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);

        sourceBill.set("payamount", result.get("payedamount"));
        sourceBill.set("notpayamount", result.get("notpayamount"));
    }

    @Override
    public String getSelectFileds() {
        return "encashamount,payamount," + super.getSelectFileds();
    }

    @Override
    List<String> billHeadLogFileds() {
        List list = new ArrayList(3);
        list.add("billstatus");
        list.add("payamount");
        list.add("notpayamount");
        return list;
    }

}
