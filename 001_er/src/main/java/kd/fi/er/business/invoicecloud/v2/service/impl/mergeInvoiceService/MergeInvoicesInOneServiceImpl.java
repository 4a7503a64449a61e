/*
 * Merges every invoice item line held in the context into a single expense entry. process builds a
 * group key from the first item's expense item id and the shared tax rate, then passes it with the
 * full item list to genExpenseEntryBOByInvoiceItemBO. That method fills the entry's id, date,
 * amounts, tax class, invoice type, trip route and currency, then calls setOffset and seatGrade.
 * setOffset reads the tax amount already stored on the entry, so it has to run after setTaxAmount.
 * process then links items to the result and appends the entry to the context's expense entries.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.util.InvoiceTypeComboBoxUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.constant.StdConfigConstant;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class MergeInvoicesInOneServiceImpl extends MergeInvoiceService {

    /**
     * Entry id given to the merged expense entry. Zero means no id was supplied, so one is
     * generated from entityName on the first build and written back here, which makes later builds
     * on the same instance reuse it.
     */
    private long expenseOrTripItemEntryId;
    /**
     * Set only by the entity-name constructors; used solely to generate an entry id when
     * expenseOrTripItemEntryId is zero.
     */
    private String entityName;

    /**
     * Preferred constructor: the caller supplies the entry id, and the expense-date flag is read
     * from the invoice config.
     */
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        setModel(model);
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * Leaves the entry id at zero so that the first build generates one for the given entity.
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        super(invoiceContext);
        this.entityName = entityName;
        this.expenseOrTripItemEntryId = 0;
        setModel(model);
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * Same as the id constructor, except the expense-date flag is passed in instead of being read
     * from config.
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        setModel(model);
        setUseExpenseDate(useExpenseDate);
    }

    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityName;
        this.expenseOrTripItemEntryId = 0;
        setModel(model);
        setUseExpenseDate(useExpenseDate);
    }

    @Override
    public void process() {

        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        // With no items, no expense entry is created and the context is left unchanged.
        if (invoiceItemEntryBOs.isEmpty()) {
            return;
        }

        GroupKey groupKey = new GroupKey();
        groupKey.setGoodCode("");
        groupKey.setInvoiceType("");
        // The expense item of the first item stands for the whole merge; a null id becomes 0,
        // which later makes setOffset skip the item lookup.
        groupKey.setItemId(ObjectUtils.defaultIfNull(invoiceItemEntryBOs.get(0).getExpenseItemId(), 0L));

        Set<BigDecimal> collect = invoiceItemEntryBOs.stream().map(invoicItem -> invoicItem.getTaxRate()).collect(Collectors.toSet());

        // Rates {0.06, 0.09} give a set of size 2, so the key rate is zero; rates {0.06, 0.06}
        // collapse to {0.06}, and 0.06 is kept.
        if (collect.size() != 1) {
            groupKey.setTaxRate(BigDecimal.ZERO);
        } else {
            groupKey.setTaxRate(collect.iterator().next());
        }

        ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItemEntryBOs);

        //填充费用id
        invoiceItemEntryBOs.forEach(invoiceItemBO -> {
            // Items whose invoice total is zero get no back-link to the entry, though they are
            // still in the entry's item list.
            if (invoiceItemBO.getInvoiceEntryBO().getTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
            }
        });

        invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
    }

    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        //返回的对象
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();

        // Generates the id on the first call only; the stored value is reused afterwards.
        if (this.expenseOrTripItemEntryId == 0) {
            expenseOrTripItemEntryId = ORM.create().genLongId(this.entityName);
        }
        expenseEntryBO.setEntryId(this.expenseOrTripItemEntryId);
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        // The header "bizdate" is used only when the config chooses the header date and the
        // expense-date flag is on; otherwise the earliest invoice date among the items is used.
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && this.getUseExpenseDate()) {
            //费用日期取单头日期
            expenseEntryBO.setHappenDate((Date) this.getModel().getValue("bizdate"));
        } else {
            // 取最早的开票日期
            expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
        }

        //机建费金额累加
        BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO()).distinct().map(invoiceBo -> ObjectUtils.defaultIfNull(invoiceBo.getAirportConstructionFee(), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // distinct() works on the invoices rather than the items, so an invoice with three item
        // lines adds its airport fee once, not three times.
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        expenseEntryBO.setIsPriceAndTaxSeperated(true);
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        //取税收分类编码
        //优先取有商品编码的明细行
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodsCodeOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsCode())).findFirst();
        // Stays empty when no item has a goods code, and the tax-class lookup below still runs
        // with that value.
        String goodsCode = "";
        if (invoiceItemBOWithGoodsCodeOP.isPresent()) {
            goodsCode = invoiceItemBOWithGoodsCodeOP.get().getGoodsCode();
        }

        DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id", new QFilter[]{
                new QFilter("mergecode", "=", goodsCode)
        });

        // No matching tax class record leaves the id at 0.
        Long taxClassCodeId = 0L;
        if (taxClassCodeDO != null) {
            taxClassCodeId = (Long) taxClassCodeDO.getPkValue();
        }
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);

        //取货物或应税劳务名称
        //优先取有货物或应税劳务名称的明细行
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream().filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGootsName())).findFirst();

        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGootsName());
        } else {
            expenseEntryBO.setGoodName("");
        }

        Set<String> specialInvoiceTypes = InvoiceTypeComboBoxUtil.loadSpecialInvoiceTypes();
        // True only if every item's invoice type is in the special set; a single ordinary invoice
        // makes the whole entry non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream()
                .allMatch(invoiceItem -> specialInvoiceTypes.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);

        // Sets remove duplicate numbers and codes, so an invoice with several items appears once,
        // though the join order is not fixed.
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));

        expenseEntryBO.setTaxRate(groupKey.getTaxRate());

        BigDecimal taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // When non-deductible tax is not imported, the tax becomes the sum over offsettable items
        // only, using the item flag chosen by the credits setting. Example: items taxed 6 and 3
        // with only the first offsettable give 6 ≠ 9, so the rate is zeroed and the tax becomes 6.
        // A recomputed sum of zero also zeroes the rate.
        if (!this.isImportNonDeductionTaxAmount()) {

            //重新计算税额用于判断相等与否
            //是否是发票抵减
            Stream<InvoiceItemEntryBO> entryBOStream;
            if (this.invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getIsOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
            }
            //重新计算的税额
            BigDecimal reComputeTaxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            //如果重新计算的税额和原来的不相等
            if (taxAmount.compareTo(reComputeTaxAmount) != 0 || reComputeTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                //税率置零
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
            }
            //更新税额
            taxAmount = reComputeTaxAmount;
        }

        // setOffset below reads this value, so it must be set first.
        expenseEntryBO.setTaxAmount(taxAmount);
        //抵减相关的设置
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        //取价税合计金额的综合
        BigDecimal totalAmount =
                groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getTotalAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

        expenseEntryBO.setTotalAmount(totalAmount);
        //不含税金额 = 价税合计 - 税额
        BigDecimal notIncludeTaxAmount = totalAmount.subtract(taxAmount);
        // Uses the tax that may have been recomputed: a total of 109 with a tax of 6 gives 103.
        expenseEntryBO.setNotIncludeTaxAmount(notIncludeTaxAmount);

        Set<String> invoiceTypeSet = groupedInvoiceItemEntryBOs.stream().map(invoiceItemBO -> invoiceItemBO.getInvoiceEntryBO().getInvoiceType()).collect(Collectors.toSet());
        // Mixed invoice types leave the NULL type value.
        String invoiceType = InvoiceTypeEnum.NULL.getValue();
        if (invoiceTypeSet.size() == 1) {
            invoiceType = invoiceTypeSet.iterator().next();
        }

        expenseEntryBO.setInvoiceType(invoiceType);

        // 添机票或火车票的出行人、出发地、到达地、起始时间、结束时间

        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).collect(Collectors.toList());

        // Built from one invoice per item, so a passenger on an invoice with several items is
        // repeated; the list is kept only when there is a vehicle route.
        List<String> passengers = invoiceEntryBOs.stream().filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName())).map(invoice -> invoice.getPassengerName()).collect(Collectors.toList());

        Set<String> vehicleInvoiceTypes = InvoiceTypeComboBoxUtil.loadVehicleInvoiceTypes();
        // Only vehicle invoices with both cities and a date count toward the route.
        List<InvoiceEntryBO> vehicleInvoiceEntryBOs = invoiceEntryBOs.stream().filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType()) && StringUtils.isNotBlank(invoice.getStartCity())
                && StringUtils.isNotBlank(invoice.getDestCity()) && invoice.getInvoiceDate() != null).collect(Collectors.toList());

        // Ascending by sort date, so the first element gives the start and the last gives the end
        // of the trip.
        vehicleInvoiceEntryBOs.sort((a, b) -> {
            return a.getInvoiceDateForSort().compareTo(b.getInvoiceDateForSort());
        });

        if (!vehicleInvoiceEntryBOs.isEmpty()) {

            InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
            InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);

            String startCity = firstInvoice.getStartCity();
            String destCity = lastInvoice.getDestCity();

            //去掉市
            startCity = startCity.endsWith(ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business")) ? startCity.substring(0, startCity.length() - 1) : startCity;
            destCity = destCity.endsWith(ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business")) ? destCity.substring(0, destCity.length() - 1) : destCity;

            //去掉特别行政区
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business"), "");
            // Removes the localized special-administrative-region text anywhere in the name, not
            // just at the end.
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business"), "");

            expenseEntryBO.setStartCity(startCity);
            expenseEntryBO.setEndCity(destCity);
            expenseEntryBO.setStartDate(firstInvoice.getInvoiceDate());
            expenseEntryBO.setEndDate(lastInvoice.getInvoiceDate());
            expenseEntryBO.setPassengers(passengers);
        }

        // Seat grades come from every invoice in the context, not just the grouped items.
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);

        //设置币种
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;
    }

    private void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        //默认抵减
        Boolean isItemOffset = true;
        Boolean isInvoiceOffset;

        //判断是否抵减
        if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
            //只要有一张发票的明细支持抵减，这张单就支持
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getIsOffset());
        } else {
            //只要有一张发票支持抵减，这张单就支持
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }
        // Loads the expense item record of the entity named by the first item's ItemEnum and reads
        // that item's own offset field.
        if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0) {
            ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();
            DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
            isItemOffset = expenseItem.getBoolean(item.getOffsetName());
        }

        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        //该单据单头是否支持抵减且该分组项目标准或费用类型支持抵减,单据为支持抵减
        boolean orgOffset = this.invoiceContext.getInvoiceConfig().isOrgOffset();

        // All three conditions must hold: an offsettable invoice, an offsettable expense item and
        // an org that allows offset.
        expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);
        if (expenseEntryBO.getIsOffset()) {
            //抵减金额为税额
            expenseEntryBO.setOffsetAmount(expenseEntryBO.getTaxAmount());
        } else {
            expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
        }

        // Tax of 6 that is offset gives 6 - 6 = 0; tax that is not offset gives 6 - 0 = 6.
        expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
    }

    /**
     * 获取舱等汇总
     *
     * @param expenseEntryBO            费用单据体信息
     * @param groupedInvoiceItemEntryBOs 已分组的发票明细
     */
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Reads the context's invoice list rather than the grouped items, so every invoice in the
        // context contributes.
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        // Keyed by the strings "2", "4" and "7", which map to the key_10, key_9 and key_20 invoice
        // types; a set may hold null when an invoice has no seat grade.
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);

        Set<String> airSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);

        Set<String> trainSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);

        Set<String> shipSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getSeatGrade())
                .collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);
        expenseEntryBO.setSeatGrades(seatGrades);
    }
}
