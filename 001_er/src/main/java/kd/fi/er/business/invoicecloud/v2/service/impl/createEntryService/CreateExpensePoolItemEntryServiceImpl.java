/*
 * Fills the expense-pool bill's current expense fields from the expense lines built out of
 * imported invoices. process first reruns expense-item mapping over the context with the trip-item
 * bill type. It then drops near-zero lines, sorts the rest by date and picks a header expense item
 * when none is set. Next it writes each line's trip, amount, tax and invoice fields into the
 * model, calling genSeatGrade for each line. An optional extension service can add fields after
 * each line, and the tax fields are rewritten afterwards according to isOrgOffset. The loop writes
 * the same field names on every pass without moving to another row, so the last line in date order
 * supplies the final values.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.servicehelper.AdminDivisionServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 费用池生成对应的行
 */
public class CreateExpensePoolItemEntryServiceImpl extends CreateEntryService {

    private static final Log log = LogFactory.getLog(CreateExpensePoolItemEntryServiceImpl.class);

    /**
     * 单据模型
     */
    private IDataModel dataModel;

    /**
     * The flag decides, at the end of each loop pass in process, whether tax rate and tax amount
     * end up zeroed or are kept from the invoice line.
     */
    public CreateExpensePoolItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOegOffset) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = isOegOffset;
    }


    @Override
    public void process() {
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        if (expenseEntryBOs.size() <= 0) {
            log.info("未导入任何有效发票");
            return;
        }
        // 将费用项目重新处理
        IInvoiceService mappingExpenseOrExpenseItemInvoiceService = new MappingItemWithOrgInvoiceServiceImp(invoiceContext,
                MappingItemWithOrgInvoiceServiceImp.BillType.TripItem, dataModel.getDataEntity(true));
        // The mapping service works on the context's expense lines, so the list is fetched again
        // right after it runs.
        mappingExpenseOrExpenseItemInvoiceService.process();

        List<ExpenseEntryBO> expenseTripEntryBO = invoiceContext.getExpenseEntryBOs();

        // Lines whose absolute total is at most 0.000001 are dropped: a total of -20 is kept,
        // 0.0000005 is not. Sorting puts undated lines at today's date.
        List<ExpenseEntryBO> expenseEntryTripExcludeZeroBOs =
            expenseTripEntryBO.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(
                BigDecimal.valueOf(1E-6)) > 0).collect(Collectors.toList());
        // 按日期升序,毫无日期，默认为今天
        expenseEntryTripExcludeZeroBOs.sort((entry1, entry2) -> ObjectUtils.defaultIfNull(entry1.getHappenDate(),
                ErCommonUtils.getDateFromLocalDate(LocalDate.now())).compareTo(ObjectUtils.defaultIfNull(
                entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))));


        // 赋值费用项目
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        // Runs only when the header has no expense item. Each invoice item overwrites the field in
        // turn, so the last item of the last line in date order is the one kept.
        if (expenseItemDO == null) {
            for (ExpenseEntryBO expenseEntryBO : expenseEntryTripExcludeZeroBOs) {
                List<InvoiceItemEntryBO> invoiceItemEntryVOs = expenseEntryBO.getInvoiceItemEntryVOs();
                for (InvoiceItemEntryBO tripItem : invoiceItemEntryVOs) {
                    dataModel.setValue("expenseitem", tripItem.getExpenseItemId());
                }
            }
        }

        // Filters and sorts the list fetched before the mapping step, with the same threshold and
        // date rule. Example order: a line dated the 1st, one dated the 3rd, then an undated line
        // placed at today.
        List<ExpenseEntryBO> expenseEntryExcludeZeroBOs =
            expenseEntryBOs.stream().filter(entry -> entry.getTotalAmount().abs().compareTo(
                BigDecimal.valueOf(1E-6)) > 0).collect(Collectors.toList());

        // 按日期升序,毫无日期，默认为今天
        expenseEntryExcludeZeroBOs.sort((entry1, entry2) -> ObjectUtils.defaultIfNull(entry1.getHappenDate(),
            ErCommonUtils.getDateFromLocalDate(LocalDate.now())).compareTo(ObjectUtils.defaultIfNull(
            entry2.getHappenDate(), ErCommonUtils.getDateFromLocalDate(LocalDate.now()))));

        for (ExpenseEntryBO expenseEntryBO : expenseEntryExcludeZeroBOs) {

            dataModel.setValue("startdate", expenseEntryBO.getStartDate());
            // 出发、到达城市
            List<DynamicObject> startCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getStartCity());
            List<DynamicObject> endCityDOs = AdminDivisionServiceHelper.getCityByName(expenseEntryBO.getEndCity());
            // A name that matches no city or several cities leaves the field unchanged. The
            // destination also fills tripcityfield.
            if (startCityDOs.size() == 1) {
                dataModel.setValue("tripfrom", startCityDOs.get(0).getPkValue());
            }
            if (endCityDOs.size() == 1) {
                dataModel.setValue("tripto", endCityDOs.get(0).getPkValue());
                dataModel.setValue("tripcityfield", endCityDOs.get(0).getPkValue());
            }

            // 途经城市
            List<DynamicObject> wayToCities =
                AdminDivisionServiceHelper.getCityByNames(expenseEntryBO.getWayToCities());
            // Via cities are written only when at least one name resolves; otherwise the previous
            // value stays.
            if (!wayToCities.isEmpty()) {
                DynamicObjectCollection wayToCityDOs = new DynamicObjectCollection();
                wayToCities.forEach(c -> wayToCityDOs.add(c));
                dataModel.setValue("trip2mulwayto", wayToCityDOs);
            }

            genSeatGrade(expenseEntryBO);

            // 乘机人
            dataModel.setValue("trippassenger", expenseEntryBO.getPassengers());
            // 机建费
            dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee());
            // 币种
            dataModel.setValue("currency", Long.valueOf(expenseEntryBO.getEntryCurrencyId()));
            // 费用金额
            dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount());
            // 税率 改为百分比
            dataModel.setValue("taxrate", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
            // 税额
            dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount());
            // 不含税金额
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount());
            // 费用发生日期
            dataModel.setValue("happendate", expenseEntryBO.getHappenDate());

            // 实体行需要的字段
            dataModel.setValue("invoiceno_entry", InvoiceUtils.getLimitedLenStr(
                expenseEntryBO.getInvoiceNoUnion(), 129));
            // Invoice codes go through their own length limit, next to the invoice numbers cut to
            // 129 characters just above.
            dataModel.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(
                expenseEntryBO.getInvoiceCodeUnion()));

            // 新增商品名称赋值
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName());

            // 税收分类码赋值
            dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId());

            // Keeps an expense item already present on the line; only an empty field takes the
            // item from the invoice line.
            DynamicObject expenseItemeditDO = (DynamicObject) dataModel.getValue("expenseitemedit");
            if (expenseItemeditDO == null) {
                dataModel.setValue("expenseitemedit", expenseEntryBO.getExpenseItemId());
            }

            // 累加发票总数
            if (expenseEntryBO == expenseEntryExcludeZeroBOs.get(0)) {
                // Adds the count of every invoice entry in the context, including those behind
                // lines dropped as near-zero.
                int invoiceCount = (int) dataModel.getValue("invoicetotalcount");
                // Adds the full invoice count once, on the first row only.
                dataModel.setValue("invoicetotalcount", invoiceCount + invoiceContext.getInvoiceEntryBOs().size());
            }
            // 调用第三方service增加字段值
            try {
                // The extension is looked up again for every line; when none is registered,
                // nothing extra runs.
                IAfterCreateExpenseItemEntryService afterCreateExpenseItemEntryService =
                    InvoiceServiceFactory.getSingletonService(IAfterCreateExpenseItemEntryService.class);
                if (afterCreateExpenseItemEntryService != null) {
                    afterCreateExpenseItemEntryService.afterCreateExpenseItemEntryForExpensePool(dataModel,
                            expenseEntryBO);
                }
            } catch (Exception e) {
                // Failures in the extension are logged and swallowed so the remaining lines are
                // still written.
                log.error("third service fiald:", e);
            }
            // Runs after the extension, so any change it makes to tax rate or tax amount is
            // replaced. Without org offset both become 0; otherwise the rate is written as a
            // percentage (0.06 becomes 6) and the amount comes from the line.
            if (!isOrgOffset) {
                dataModel.setValue("taxrate", BigDecimal.ZERO);
                dataModel.setValue("taxamount", BigDecimal.ZERO);
            } else {
                dataModel.setValue("taxrate",
                        expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)));
                dataModel.setValue("taxamount", expenseEntryBO.getTaxAmount());
            }
        }
    }

    /**
     * Fills the multi-select seat grade from the line's seat grades, keyed by the header expense
     * item's attribute. Returns with no change when there is no header expense item or the line
     * has no seat grades. Only attributes "2", "4" and "7" are looked up, and each reads the set
     * stored under the same key.
     */
    private void genSeatGrade(ExpenseEntryBO expenseEntryBO) {
        DynamicObject expenseItemDO = (DynamicObject) dataModel.getValue("expenseitem");
        if (expenseItemDO == null) {
            return;
        }
        String attribute = expenseItemDO.getString("attribute");
        Set<String> seatGrade = null;
        Map<String, Set<String>> seatGradeBO = expenseEntryBO.getSeatGrades();
        if (seatGradeBO == null) {
            return;
        }
        if (StringUtils.equals(attribute, "2")) {
            seatGrade = seatGradeBO.get("2");
        } else if (StringUtils.equals(attribute, "4")) {
            seatGrade = seatGradeBO.get("4");
        } else if (StringUtils.equals(attribute, "7")) {
            seatGrade = seatGradeBO.get("7");
        }
        // When a set exists for the attribute, the matching seat keys are written, or the field is
        // cleared if the lookup finds none. When no set exists, the field is left as it is.
        if (seatGrade != null) {
            DynamicObject[] seatGradeArr = PlaneSeatUtil.findSeatByAttribute(attribute, seatGrade);
            if (seatGradeArr != null && seatGradeArr.length > 0) {
                // 转为数组回填
                Object[] seats = Arrays.stream(seatGradeArr).map(seat -> seat.getPkValue()).toArray();
                dataModel.setValue("tripmulseatgrade", seats);
            } else {
                dataModel.setValue("tripmulseatgrade", null);
            }
        }
    }
}
