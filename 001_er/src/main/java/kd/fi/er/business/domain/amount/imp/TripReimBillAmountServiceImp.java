/*
 * Amounts for trip reimbursement bills: AmountChangeUtil computes the pay amount using the
 * company's write-off type, the stored pay amount is read from the field named in
 * TripReimburseWriteOffFields, and the approved amount is taken across every expense row nested
 * under every trip.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.field.writeoffmoney.TripReimburseWriteOffFields;

/*
 * 差旅报销单据：本次支付金额
 */
public class TripReimBillAmountServiceImp implements IBillAmountService, IReimurseBillAmountSevice {

    /**
     * 按公司的冲借款方式计算本次支付金额
     */
    @Override
    public BigDecimal calcPayAmount(DynamicObject billObj) {
        // Requires a company with a Long primary key, as in the daily reimbursement service.
        long companyid = (Long) billObj.getDynamicObject("company").getPkValue();
        String writeOffType = (String) ErCommonUtils.getLoanCheckType(companyid);
        return AmountChangeUtil.calculatePayAmount(billObj, writeOffType);
    }

    /**
     * 查看本次支付金额
     */
    @Override
    public BigDecimal getPayAmountNow(DynamicObject billObj) {
        return billObj.getBigDecimal(TripReimburseWriteOffFields.getInstance().encashAmtKey);
    }

    /**
     * 审核通过金额：合并各行程下费用明细的审核通过金额
     */
    @Override
    public BigDecimal calcCurrApproveAmount(DynamicObject billObj) {
        // Flattens tripentry and then entryentity into one collection so the two-level structure
        // needs only one amount call; for example, trips with 2 and 3 expense rows give a
        // collection of 5 rows.
        DynamicObjectCollection entryentity = billObj.getDynamicObjectCollection("tripentry")
                .stream()
                .flatMap(o -> o.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toCollection(DynamicObjectCollection::new));

        // Reads entryappamount rather than the expeapprovecurramount key that the inherited
        // default uses.
        return AmountUtils.getEntryAmount(entryentity, "entryappamount");
    }
}
