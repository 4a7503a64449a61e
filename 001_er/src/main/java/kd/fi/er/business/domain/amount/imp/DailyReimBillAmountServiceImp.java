/*
 * Amounts for daily reimbursement bills: WriteOffMoneyUtils computes the pay amount using the loan
 * write-off type configured for the bill's company, and the stored result is read from the
 * encashment field named in DailyReimburseWriteOffFields.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/**
 * 日常报销单据：本次支付金额
 */
public class DailyReimBillAmountServiceImp implements IBillAmountService, IReimurseBillAmountSevice {

    /**
     * 按公司的冲借款方式计算本次支付金额
     */
    @Override
    public BigDecimal calcPayAmount(DynamicObject billObj) {
        // The bill must have a company whose primary key is a Long; a missing company or another
        // key type throws here.
        long companyid = (Long) billObj.getDynamicObject("company").getPkValue();
        String writeOffType = (String) ErCommonUtils.getLoanCheckType(companyid);
        return WriteOffMoneyUtils.calculatePayAmount(billObj, writeOffType);
    }

    /**
     * 查看本次支付金额
     */
    @Override
    public BigDecimal getPayAmountNow(DynamicObject billObj) {
        return billObj.getBigDecimal(DailyReimburseWriteOffFields.getInstance().encashAmtKey);
    }

}
