/*
 * Completes repayment bills produced by a push from loan bills, after standard field mapping.
 * Applier ids from all target bills are gathered first, so a single batch load fetches their
 * default payee records. Bills with a blank payer name take payer, bank, account and name from
 * that record. Entry rows lacking an exchange rate are then filled. The rate date is the current
 * time when the company parameter is 0, and the bill's repaymentdate otherwise. The prepay
 * conversion subclass runs this same logic before its own step.
 */
package kd.fi.er.formplugin.botp;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/******
 *
 * Description:借支单下推还款单参数转化类
 */

public class LoanToRepayMentConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        // Duplicate applier ids are harmless here, since the list only feeds an "in" filter.
        List<Long> appliers = Stream.of(billDataEntitys).map(v -> v.getDataEntity().getLong("applier.id"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> payerMap = getDefautPayerInfo(appliers);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // 发起人带付款人
            DynamicObject repaymentbill = billDataEntity.getDataEntity();
            String payername = repaymentbill.getString("payername");
            // Only a null or empty payer name triggers the lookup; a mapped name keeps all mapped
            // payer fields as they are.
            if (payername == null || StringUtils.equalsIgnoreCase("", payername)) {
                // An applier without a default payee record gets a null entry here and is left
                // unchanged.
                DynamicObject payerInfo = payerMap.get(repaymentbill.getLong("applier.id"));
                if (payerInfo != null) {
                    repaymentbill.set("payer", payerInfo);
                    repaymentbill.set("payerbank", payerInfo.get("payerbank"));
                    repaymentbill.set("payeraccount", payerInfo.get("payeraccount"));
                    // The payee record's outpayer field is what becomes the bill's payer name.
                    repaymentbill.set("payername", payerInfo.get("outpayer"));
                    repaymentbill.set("payeraccountname", payerInfo.get("payeraccountname"));
                }
            }
            // 处理分录汇率
            DynamicObject company = (DynamicObject) repaymentbill.get("company");
            DynamicObject costCompany = (DynamicObject) repaymentbill.get("costcompany");
            Long currnecyId = ErCommonUtils.getPk(repaymentbill.get("currency"));
            // company and costcompany are read without null checks, so both must be mapped before
            // this runs.
            int exchangeRateFrom = SystemParamterUtil.getExchangeRateFrom((Long) company.getPkValue());
            Date curr = null;
            if (0 == exchangeRateFrom) {
                curr = new Date();
            } else {
                curr = (Date) repaymentbill.get("repaymentdate");
            }
            DynamicObjectCollection repaymententry = repaymentbill.getDynamicObjectCollection("repaymententry");
            for (DynamicObject dyn : repaymententry) {
                // 分录汇率为空字段才获取
                BigDecimal repayexchangerate = dyn.getBigDecimal("repayexchangerate");
                // Only a null or zero rate is looked up; a mapped nonzero rate such as 7.1 is
                // kept.
                if (repayexchangerate == null || repayexchangerate.compareTo(BigDecimal.ZERO) == 0) {
                    // The rate converts from the entry's accountcurrency into the bill's currency,
                    // for the company and cost company pair on the chosen date.
                    Long sourceCurrencyId = (Long) ((DynamicObject) dyn.get("accountcurrency")).getPkValue();
                    Map<String, Object> exchangeRateAndQuoteType = CommonServiceHelper.getExchangeRateAndQuoteType(
                            company.getPkValue(), costCompany.getPkValue(), sourceCurrencyId, currnecyId, curr);
                    // Only the exchangeRate value is stored; the returned quote type is not used
                    // here.
                    dyn.set("repayexchangerate", exchangeRateAndQuoteType.get("exchangeRate"));
                }
            }
        }
    }

    /*
     * 获取人员的默认付款信息
     */
    private Map<Long, DynamicObject> getDefautPayerInfo(List<Long> appliers) {
        // Only default payee records of the given appliers are loaded, keyed by payer.id; when an
        // applier has several defaults, the merge function keeps the first one loaded.
        QFilter payerFilter = new QFilter("payer", "in", appliers);
        QFilter defaultFilter = new QFilter("isdefault", "=", "1");
        DynamicObject[] load = BusinessDataServiceHelper.load("er_payeer",
                "outpayer,payer,payerbank,payeraccount, payeraccountname", new QFilter[] {payerFilter, defaultFilter});
        return Stream.of(load).collect(Collectors.toMap(k -> k.getLong("payer.id"), Function.identity(), (payer1, payer2) -> payer1));
    }
}
