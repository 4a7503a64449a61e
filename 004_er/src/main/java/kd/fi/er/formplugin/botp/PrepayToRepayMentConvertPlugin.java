/*
 * Extends the loan-to-repayment conversion for prepay bills. The parent first fills payer details
 * and exchange rates, and then repayment entries whose original and local repayment amounts are
 * both zero are removed. Entries with either amount nonzero are kept in their original order.
 */
package kd.fi.er.formplugin.botp;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

/******
 *
 * Description:预付单下推还款单参数转化类
 *
 */

public class PrepayToRepayMentConvertPlugin extends LoanToRepayMentConvertPlugin {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 删除还款金额均为0的还款单分录
            DynamicObject repaymentbill = billDataEntity.getDataEntity();
            DynamicObjectCollection repaymententry = repaymentbill.getDynamicObjectCollection("repaymententry");
            if (null != repaymententry) {
                // An entry is kept when either amount is nonzero; amounts (0, 50) keep the row,
                // while (0, 0) removes it.
                List<DynamicObject> orirepayamount = repaymententry.stream().filter(entry ->
                        entry.getBigDecimal("orirepayamount").compareTo(BigDecimal.ZERO) != 0
                                || entry.getBigDecimal("repayamount").compareTo(BigDecimal.ZERO) != 0)
                        .collect(Collectors.toList());
                // Clearing and re-adding the kept rows rebuilds the collection in place, so the
                // bill keeps its same entry collection object.
                repaymententry.clear();
                repaymententry.addAll(orirepayamount);
            }
        }
    }
}
