/*
 * Creates trip-expense detail rows from imported invoices for the mobile form, writing into the
 * current row of the data model. process drops invoices whose total is effectively zero and hands
 * each remaining one to the inherited genExpenseItemEntry. createExpenseItemEntry copies one
 * invoice's currency, amounts, tax, invoice identifiers and expense item into the row. The
 * isOrgOffset flag set at construction decides whether tax figures come from the invoice or are
 * zeroed. When the form has a multi-seat field, genSeatGrade fills it from the invoice's seat
 * grade.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据中创建发票对应的明细
 *
 */
public class CreateTripItemEntryServiceImplForMob extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateTripItemEntryServiceImplForMob.class);

    /**
     * The dataModel and isOrgOffset fields are inherited from CreateEntryService; here isOrgOffset
     * is taken from the invoice configuration.
     */
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        // 从反查组织获取对应的含税报销配置的启用状态
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Runs the main constructor and then overwrites the configured isOrgOffset with the passed
     * flag, so the configuration value is discarded.
     */
    @Deprecated
    public CreateTripItemEntryServiceImplForMob(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // With no invoices, only a log line is written and the model is left untouched.
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }

        // Keeps invoices whose absolute total exceeds 0.000001: a total of 0 or 0.0000005 is
        // dropped, while -5 is kept because abs is applied first.
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream().filter(entry ->
                entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0)
                .collect(Collectors.toList());

        // Each kept invoice is passed with -1 as both row index and parent index.
        for (int i = 0; i < expenseEntryExcludeZeroBOs.size(); i++) {
            genExpenseItemEntry(invoiceContext, expenseEntryExcludeZeroBOs.get(i), -1, -1);
        }

    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateTripItemEntryServiceImplForMob 差旅明细信息: " + expenseEntryBO + "， rowIndex：" + rowIndex + ", parentIndex：" + parentIndex);
        // 项目来源
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue());
        // 发票类型
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType());
        // 抵扣税额
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount());
        // 录入币别
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId());
        // 录入汇率
        Map<String, Object> exchangeMap = AmountChangeUtil.getCurrentEntryExchangeRate(expenseEntryBO.getEntryCurrencyId(), dataModel);
        // When the rate lookup returns no values, the quote type defaults to "0" and the rate to
        // 1.
        String quoteType = ObjectUtils.defaultIfNull((String) exchangeMap.get("quoteType"), "0");
        BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal) exchangeMap.get("exchangeRate"), BigDecimal.ONE);
        // The quote type is written only if the form defines detailquotetype, so forms without
        // that field are skipped.
        if (dataModel.getProperty("detailquotetype") != null) {
            dataModel.setValue("detailquotetype", quoteType);
        }

        dataModel.setValue("exchangerate", exchangeRate);
        // 费用类型
        DynamicObject oldExpenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        // An expense item already on the row wins: its id is written back into the invoice object,
        // so the icon lookup below uses the row's item; otherwise the invoice's item is written to
        // the row.
        if (oldExpenseItemDO == null) {
            dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId());
        } else {
            expenseEntryBO.setExpenseItemId((Long) oldExpenseItemDO.getPkValue());
        }
        // 费用图标
        if (expenseEntryBO.getExpenseItemId() != null && !expenseEntryBO.getExpenseItemId().equals(0L)) {
            DynamicObject selectExpenseitem = CommonServiceHelper.getObjById("er_tripexpenseitem", expenseEntryBO.getExpenseItemId());
            if (selectExpenseitem != null) {
                dataModel.setValue("pic", selectExpenseitem.getString("expenseitemicon"));
            }
        }
        // 发票费用(原币)
        dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount());
        // Derives entryamount from the original-currency total, so exchangerate and entrycurrency
        // must already be set above.
        AmountUtils.refreshCurrAmount(dataModel, expenseEntryBO.getTotalAmount(), "entryamount", "exchangerate", "entrycurrency", "expquotetype");
        // 机场建设费
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee());

        // Without org offset, the whole total counts as the no-tax amount and the rate and tax are
        // 0. With it, the invoice's fractional rate is scaled to a percentage, for example 0.09
        // becomes 9, and the tax and no-tax amounts come from the invoice.
        if (!isOrgOffset) {
            // 未启用反查组织的含税报销功能，我们根据发票信息即可确定含税金额和不含税金额以及税额的值
            dataModel.setValue("taxrate", BigDecimal.ZERO);
            // 税额
            dataModel.setValue("taxamount", BigDecimal.ZERO);
            // 不含税金额
            dataModel.setValue("notaxamount", expenseEntryBO.getTotalAmount());
        } else {
            // 启用反查组织的含税报销功能，我们将根据反查组织上的设置和发票信息确定各个金额是否应该显示、两者之间的换算关系、以及金额的值
            // 税率
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
            // 税额
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount());
            // 不含税金额
            dataModel.setValue("notaxamount", expenseEntryBO.getNotIncludeTaxAmount());
        }
        // 增值税专用发票
        dataModel.setValue("isvactax", expenseEntryBO.getIsSpecialInvoice());
        // 税收分类编码
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId());
        // 发票代码
        dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()));
        // 发票号码
        dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()));
        // 备注
        dataModel.setValue("comment", expenseEntryBO.getRemark());

        // 根据舱位计算新增行的配舱
        if (dataModel.getProperty("mulseatgrade") != null) {
            //单据传递舱位
            genSeatGrade(expenseEntryBO);
        }
    }

    /**
     * getSeatGradle returns the seat grades and fills attrRef with an attribute. If either is
     * empty, mulseatgrade is left as it is. Otherwise the matching seats' ids are stored, or the
     * field is cleared to null when no seat matches.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO) {
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        RefObject<String> attrRef = new RefObject<>();
        Set seatGrade = getSeatGradle(expenseEntryBO, expenseItemDO, attrRef);
        if (!seatGrade.isEmpty() && StringUtils.isNotEmpty(attrRef.getValue())) {
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attrRef.getValue(), seatGrade);
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                // The ids are taken from the seats' id property.
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.get("id")).toArray();
                dataModel.setValue("mulseatgrade", seats);
            } else {
                dataModel.setValue("mulseatgrade", null);
            }
        }
    }
}
