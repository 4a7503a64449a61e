/*
 * Recomputes tax and price fields in place on every expense entry of a reimbursement bill. For
 * each entry it fills tax amounts from the expense item's rate when the entry has none, and
 * decides input-tax offset from the organization, the item, a system parameter and any linked
 * invoices. It then sets the deductible tax and derives the price net of tax and its converted
 * amount. The organization flag and the company parameter are read once before the loop and shared
 * by all entries.
 */
package kd.fi.er.formplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class OffsetAndTaxRateUtils {
    public static void setOffsetAndTaxRate(DynamicObject targetBill) {
        DynamicObject company = targetBill.getDynamicObject("company");
        DynamicObject costcompany = targetBill.getDynamicObject("costcompany");
        boolean configOffset = false;
        //组织是否进项抵扣
        boolean isOrgOffset =   InvoiceOffsetUtils.deductibleOfTaxPayer(targetBill);

        // Without a company the system parameter is not read and configOffset stays false, so
        // entries without linked invoices are never offset.
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            //系统参数：页面手动维护费用项目是否进项抵扣
            configOffset = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        }

        DynamicObjectCollection expenseentryentity = targetBill.getDynamicObjectCollection("expenseentryentity");
        for (DynamicObject expenseEntry : expenseentryentity) {
            DynamicObject expenseitem = expenseEntry.getDynamicObject("expenseitem");
            //未选费用项目的分录跳过
            if (expenseitem == null) {
                continue;
            }
            BigDecimal expenseTaxrate = expenseitem.getBigDecimal("taxrate");//费用项目
            if (!isOrgOffset) {
                // An organization that does not deduct zeroes the rate, which also skips the tax
                // block below.
                expenseTaxrate = BigDecimal.ZERO;
            }
            // Converts percent to a fraction at four decimals: 13 becomes 0.1300.
            BigDecimal computeTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
            boolean expenseOffset = expenseitem.getBoolean("offset");//费用项目是否进项抵扣
            BigDecimal expeapproveAmount = (BigDecimal) expenseEntry.get("expeapproveamount");
            DynamicObject expenseCurrencyDO = expenseEntry.getDynamicObject("entrycurrency");
            // The entry currency must be set, because its precision governs every rounding below.
            int precision = expenseCurrencyDO.getInt("amtprecision");
            BigDecimal exchangeRate = expenseEntry.getBigDecimal("exchangerate");
            // Only entries whose own tax rate is empty or zero are filled, so a rate already on
            // the entry is kept along with its amounts.
            if (expenseTaxrate.compareTo(BigDecimal.ZERO) != 0  && (
                    expenseEntry.getBigDecimal("taxrate") == null
                            || expenseEntry.getBigDecimal("taxrate").compareTo(BigDecimal.ZERO)==0)) {
                BigDecimal expenseAmount = expenseEntry.getBigDecimal("expenseamount");
                BigDecimal airportConstructionAmount =  expenseEntry.getBigDecimal("airportconstructionfee");
                // Extracts tax from a tax-inclusive amount after removing the airport fee. For
                // example, amount 113, fee 0 and rate 13 give 113 × 0.13 / 1.13 = 13.00 and a net
                // of 100.00. The net subtracts tax from the full amount, fee included.
                BigDecimal taxAmount =
                        expenseAmount.subtract(airportConstructionAmount)
                                .multiply(computeTaxrate)
                                .divide(BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);
                BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
                expenseEntry.set("taxamount", taxAmount);
                expenseEntry.set("taxrate", expenseTaxrate);
                expenseEntry.set("orientryamount", noTaxAmount);
                // Applies the same extraction to the approved amount, rounded to the same currency
                // precision.
                BigDecimal approveTax  = expeapproveAmount.subtract(airportConstructionAmount)
                        .multiply(computeTaxrate)
                        .divide(BigDecimal.ONE.add(computeTaxrate), precision, RoundingMode.HALF_EVEN);
                expenseEntry.set("approvetax", approveTax);
            }
            //如果组织没有设置进项抵扣，则不管是否设置了进项抵扣都不抵扣
            Boolean offset = (isOrgOffset && expenseOffset) && configOffset;
            Long expenseId = (Long) expenseEntry.getPkValue();
            // Only saved entries with a non-null, non-zero id on bills that have an invoiceentry
            // property are checked against invoices.
            if (null != expenseId && expenseId != 0 && targetBill.getDynamicObjectType().getProperties().get("invoiceentry") != null) {
                Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(targetBill, expenseId);
                // When invoices are linked, the offset_invoice check replaces the system
                // parameter, and every linked invoice must allow offset.
                if (!invoiceIds.isEmpty()) {
                    List<DynamicObject> invoiceList = targetBill.getDynamicObjectCollection("invoiceentry").stream()
                            .filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue()))
                            .collect(Collectors.toList());
                    boolean isInvoiceOffset = invoiceList.stream().allMatch(invoiceItem ->  invoiceItem.getBoolean("offset_invoice"));
                    offset = (isOrgOffset && expenseOffset) && isInvoiceOffset;
                }
            }
            // When offset holds, expenseOffset is also true, so the entry is marked as offset and
            // its whole tax amount becomes deductible.
            if (offset) {
                expenseEntry.set("offset", expenseOffset);
                BigDecimal deductibletaxAmount = (BigDecimal) expenseEntry.get("taxamount");
                expenseEntry.set("deductibletax", deductibletaxAmount);
            } else {
                expenseEntry.set("offset", false);
                expenseEntry.set("deductibletax", BigDecimal.ZERO);
            }
            AmountChangeUtil.updateInOutAmount(expenseEntry, costcompany, company, ChangeField.All);
            BigDecimal price;
            String formulaType = ErStdConfig.getApproveTaxFormulaType();
            // Formula type "1" subtracts only the deductible tax, so an entry without offset keeps
            // its full approved amount. Any other value subtracts approvetax, which keeps its
            // stored value when the tax block above was skipped.
            if (StringUtils.equals(formulaType, "1")) {
                //抵扣税额计算方式
                BigDecimal deductibleTax = expenseEntry.getBigDecimal("deductibletax");
                price = expeapproveAmount.subtract(deductibleTax);
            } else {
                //不抵扣税额计算方式
                BigDecimal approveTax = expenseEntry.getBigDecimal("approvetax");
                price = expeapproveAmount.subtract(approveTax);
            }
            expenseEntry.set("price", price);
            // 本位币金额
            BigDecimal curPrice;
            // A missing quote type defaults to "0".
            String quoteType = ObjectUtils.defaultIfNull(expenseEntry.getString("expquotetype"), "0");
            // Quote type "1" divides by the exchange rate and any other type multiplies by it,
            // both rounded half-up to the entry currency precision. For example, price 100.00 at
            // rate 7.1 gives 14.08 or 710.00. A zero rate with quote type "1" throws
            // ArithmeticException.
            if (StringUtils.equals("1", quoteType)) {
                curPrice = price.divide(exchangeRate, precision, RoundingMode.HALF_UP);
            } else {
                curPrice = price.multiply(exchangeRate).setScale(precision, RoundingMode.HALF_UP);
            }
            expenseEntry.set("curprice", curPrice);
        }
    }
}
