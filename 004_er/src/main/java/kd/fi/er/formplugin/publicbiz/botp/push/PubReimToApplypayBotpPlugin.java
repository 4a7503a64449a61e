/*
 * Conversion plugin from public reimbursement bills to a payment application. After field mapping,
 * for each target bill it sums approveamount and onaccountamount over its source rows into the
 * header. A source bill is counted once per run of consecutive rows with the same id. It then
 * fills each target account entry whose recsrcentryid equals a source account entry id with the
 * still-unbuilt amount of that source entry. The local-currency values are computed through
 * AmountUtils.
 */
package kd.fi.er.formplugin.publicbiz.botp.push;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.AmountUtils;

import org.apache.commons.lang3.ObjectUtils;

public class PubReimToApplypayBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        //多行报销信息汇总到付款申请单中
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            BigDecimal approveamount = BigDecimal.ZERO;
            BigDecimal onaccountamount = BigDecimal.ZERO;
            // One source row per mapped source entry row; rows of the same source bill repeat its
            // header amounts.
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            long billid = 0;
            //目标单据的数据对象
            DynamicObject targetBill = billDataEntity.getDataEntity();
            for (int i = 0; i < srcRows.size(); i++) {
                // Compares only with the previous row's id, so adjacent rows of one bill are
                // counted once. Example: ids 7, 7, 9 with approved amounts 100, 100, 50 give 150.
                if (billid != (Long) fldProperties.get("id").getValue(srcRows.get(i))) {
                    approveamount = approveamount.add((BigDecimal) fldProperties.get("approveamount").getValue(srcRows.get(i)));
                    onaccountamount = onaccountamount.add((BigDecimal) fldProperties.get("onaccountamount").getValue(srcRows.get(i)));
                    //记录已累计的源单id
                    billid = (long) fldProperties.get("id").getValue(srcRows.get(i));
                }
            }
            // The header totals replace whatever field mapping had set.
            targetBill.set("reimburseamount", approveamount);
            targetBill.set("onaccountamount", onaccountamount);
            DynamicObjectCollection targeAccountEntrys = targetBill.getDynamicObjectCollection("accountentry");
            settTargetACccountEntryInfo(targeAccountEntrys, srcRows, fldProperties);
        }
    }

    /**
     * 按源单收款分录设置目标收款分录的金额
     */
    private void settTargetACccountEntryInfo(DynamicObjectCollection targeAccountEntrys, List<DynamicObject> srcRows, Map<String, DynamicProperty> fldProperties) {
        // Every source row is scanned for each target entry. When several rows match, each
        // overwrites the amounts, so the last match wins.
        targeAccountEntrys.stream().forEach(entry -> {
            for (int i = 0; i < srcRows.size(); i++) {
                Long recsrcentryid = (Long) entry.get("recsrcentryid");
                Long srcAccId = (Long) fldProperties.get("accountentry.id").getValue(srcRows.get(i));
                if (null != recsrcentryid && null != srcAccId && recsrcentryid.equals(srcAccId)) {
                    BigDecimal orireceiveamount = (BigDecimal) fldProperties.get("orireceiveamount").getValue(srcRows.get(i));
                    BigDecimal buildedamount = (BigDecimal) fldProperties.get("buildedamount").getValue(srcRows.get(i));
                    BigDecimal accexchangerate = (BigDecimal) fldProperties.get("accexchangerate").getValue(srcRows.get(i));
                    Long accountcurrency = (Long) fldProperties.get("accountcurrency").getValue(srcRows.get(i));
                    // The currency's amtprecision is the rounding precision passed to AmountUtils
                    // for local amounts.
                    DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(accountcurrency, "bd_currency", "amtprecision,priceprecision");
                    int amtprecision = currency.getInt("amtprecision");
                    // A missing quote type is treated as "0".
                    String detailQuoteType = ObjectUtils.defaultIfNull((String) fldProperties.get("accquotetype").getValue(srcRows.get(i)), "0");
                    // The remaining amount is orireceiveamount - buildedamount, e.g. 1000 - 300 =
                    // 700. It is written to orireceiveamount, accapproveamount and
                    // oriaccnotpayamount.
                    entry.set("orireceiveamount", orireceiveamount.subtract(buildedamount));
                    BigDecimal receiveamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
                    entry.set("receiveamount", receiveamount);
                    entry.set("accapproveamount", orireceiveamount.subtract(buildedamount));
                    entry.set("accapprovecurramount", receiveamount);
                    entry.set("receiveamount", receiveamount);
                    entry.set("oriaccnotpayamount", orireceiveamount.subtract(buildedamount));
                    // Computed from the same inputs as receiveamount, so accnotpayamount,
                    // receiveamount and accapprovecurramount hold the same value.
                    BigDecimal accnotpayamount = AmountUtils.getCurrencyAmount(orireceiveamount.subtract(buildedamount), accexchangerate, amtprecision, detailQuoteType);
                    entry.set("accnotpayamount", accnotpayamount);
                }
            }
        });
    }
}
