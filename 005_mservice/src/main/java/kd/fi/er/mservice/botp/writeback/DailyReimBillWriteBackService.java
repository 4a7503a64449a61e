/*
 * Daily reimbursement write-back extends the shared loan and reimbursement write-back in two ways.
 * It copies the paid and unpaid totals from the payment collection into payedamount and
 * notpayamount, and it loads those header fields. PublicReimBillWriteBackService inherits all of
 * this.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 出纳日常报销单反写服务
 */
public class DailyReimBillWriteBackService extends LoanAndReimBillWriteBackService {

    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {

        super.writeBackBillAmount(sourceBill, amount, collection);

        // The totals are computed after the parent's write-back, so these are the last values set
        // on the two fields.
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);

        sourceBill.set("payedamount", result.get("payedamount"));
        sourceBill.set("notpayamount", result.get("notpayamount"));

    }

    @Override
    public String getSelectFileds() {
        return "payedamount,approveamount,payamount," + super.getSelectFileds();
    }

    @Override
    List<String> billHeadLogFileds() {
        List list = new ArrayList(3);
        list.add("billstatus");
        list.add("payedamount");
        list.add("notpayamount");
        return list;
    }

}
