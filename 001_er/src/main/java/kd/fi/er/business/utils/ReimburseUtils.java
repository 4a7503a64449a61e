/*
 * Helper routines for reimbursement bill forms that work on the form's data model. They total
 * deductible or offset tax across invoice, expense or trip rows, and write a trip row's tax total
 * back without marking the bill as changed. They also group invoice seat grades by transport kind
 * so that a trip expense row's multi-select seat grade can be refilled. getSeatGrade builds the
 * map that setSeatGrades reads, keyed by the expense item's attribute.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.formplugin.web.tripstandard.util.PlaneSeatUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReimburseUtils {

    private static final Log log = LogFactory.getLog(ReimburseUtils.class);

    /**
     * 校验费用承担公司与发票购买方公司，目前不做校验，始终返回空串
     *
     * @param reombursDO
     * @param tripCostItem
     * @return
     */
    public static String validataCostCompanyAndInvoiceBuyerCompnay(DynamicObject reombursDO, DynamicObject tripCostItem) {
        return "";
    }

    /**
     * 汇总抵扣的税额
     *
     * @param model
     * @param view
     * @return
     */
    public static BigDecimal sumOffsetAmount(IDataModel model, IFormView view) {
        // When the stored show type is 0, CommonServiceHelper is called to set it on the model,
        // and the value is read again before rows are chosen.
        int deductibleTaxShowType = (Integer) model.getValue("deductibletaxshowtype");
        if (deductibleTaxShowType == 0) {
            CommonServiceHelper.getDeductibleTaxShowType(model, view);
            deductibleTaxShowType = (Integer) model.getValue("deductibletaxshowtype");
        }
        String entityId = model.getDataEntityType().getName();
        String entryKey = null, offsetamountKey = null;
        // Type 2 sums "offsetamount" over invoice rows for any bill; every other type sums
        // "deductibletax" over trip rows for trip bills or over expense rows for daily and public
        // bills.
        switch (deductibleTaxShowType) {
            case 2:
                entryKey = "invoiceentry";
                offsetamountKey = "offsetamount";
                break;
            default:
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                    entryKey = "tripentry";
                } else if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    entryKey = "expenseentryentity";
                }
                offsetamountKey = "deductibletax";
                break;
        }
        // For a bill that is none of those kinds and has a type other than 2, no row key is set,
        // and the method stops with a business exception.
        if (entryKey == null) {
            final String errorInfo = ResManager.loadKDString("二开继承标准单据，如需使用标准插件功能请维护开发平台：费用单据实体类型设置。", "ReimburseUtils_1", "fi-er-business");
            throw new KDBizException(errorInfo);
        }
        DynamicObjectCollection entries = model.getEntryEntity(entryKey);
        String finalOffsetamountKey = offsetamountKey;
        BigDecimal finalOffsetamount = BigDecimal.ZERO;
        // Trip rows hold the tax in their nested "entryentity" rows, while the entryKey check
        // keeps a type-2 trip bill on the flat sum of invoice rows; for example, trips whose
        // nested rows hold 10 + 5 and 3 give 18.
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) && StringUtils.equals(entryKey, "tripentry")) {
            // 差旅单据，抵扣税额汇总在每个行程的每个费用分录里面。
            for (DynamicObject tripentry : entries) {
                DynamicObjectCollection entrys = tripentry.getDynamicObjectCollection("entryentity");
                BigDecimal totalOffsetAmount = entrys.stream().map(v -> v.getBigDecimal(finalOffsetamountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
                finalOffsetamount = finalOffsetamount.add(totalOffsetAmount);
            }
        } else {
            finalOffsetamount = entries.stream().map(v -> v.getBigDecimal(finalOffsetamountKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        return finalOffsetamount;
    }

    /**
     * 合计差旅行程的抵扣税额
     *
     * @param model
     * @param tripRowIndex
     */
    public static void sumTripDeduxibleAmount(IDataModel model, int tripRowIndex) {
        DynamicObject tripDetail = model.getEntryRowEntity("tripentry", tripRowIndex);
        DynamicObjectCollection expenseDetail = tripDetail.getDynamicObjectCollection("entryentity");
        BigDecimal tripDeduxibletax = expenseDetail.stream()
                .map(m -> m.getBigDecimal("deductibletax"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // beginInit and endInit wrap the write and the saved dataChanged flag is restored, so
        // storing a derived total does not by itself mark the bill as edited.
        model.beginInit();
        boolean ischanged = model.getDataChanged();
        model.setValue("tripdeductibletax", tripDeduxibletax, tripRowIndex);
        model.setDataChanged(ischanged);
        model.endInit();
    }

    public static Map getSeatGrade(List<DynamicObject> groupedInvoiceHeadEntryDOs) {
        // Keys "2", "4" and "7" hold the distinct seat grades of matching invoices; a set may be
        // empty, and an empty input list yields three empty sets.
        Map seatGrades = new HashMap(4);
        // 2 飞机
        Set<String> airSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice -> StringUtils
                        .equals(invoice.getString("invoicetype"),
                                InvoiceTypeEnum.key_10.getValue()))
                .map(invoice -> invoice.getString("seatgrade"))
                .collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);
        // 4 火车
        Set<String> trainSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice -> StringUtils
                        .equals(invoice.getString("invoicetype"),
                                InvoiceTypeEnum.key_9.getValue()))
                .map(invoice -> invoice.getString("seatgrade"))
                .collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);
        // 7 船
        Set<String> shipSeatGrade = groupedInvoiceHeadEntryDOs.stream().filter(invoice -> StringUtils
                        .equals(invoice.getString("invoicetype"),
                                InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getString("seatgrade"))
                .collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);
        return seatGrades;
    }

    public static void setSeatGrades(IDataModel dataModel, int index, int tripEntryIndex, Map<String, Set<String>> sourceSeatGrade) {
        DynamicObject expenseitem = (DynamicObject) dataModel.getValue("expenseitem", index, tripEntryIndex);
        DynamicObjectCollection existSeats = (DynamicObjectCollection) dataModel.getValue("mulseatgrade", index, tripEntryIndex);
        if (expenseitem != null) {
            String attribute = expenseitem.getString("attribute");
            // The expense item's "attribute" selects the set, so it must match the keys of
            // getSeatGrade; an attribute with no key gives null, which is handled like an empty
            // set.
            Set<String> seats = sourceSeatGrade.get(attribute);
            log.info("seats : {}", seats);
            // Seats are rebuilt only when the source is empty but the row has seats, or when the
            // counts differ; for example, source {A, B} against two stored grades keeps them,
            // while against one stored grade the row is cleared and reloaded.
            if((CollectionUtils.isEmpty(seats)&&existSeats.size()>0)||(CollectionUtils.isNotEmpty(seats)&&seats.size()!=existSeats.size())) {
                existSeats.clear();
                DynamicObject[]  seatGradeArr = PlaneSeatUtil.findSeatByAttribute(expenseitem.getString("attribute"), seats);
                // If no seat records match, the cleared collection stays empty.
                if (seatGradeArr != null && seatGradeArr.length > 0) {
                    Object[] seatPks = Arrays.stream(seatGradeArr).map(seat -> seat.getPkValue()).toArray();
                    dataModel.setValue("mulseatgrade", seatPks, index, tripEntryIndex);
                }
            }
        }
    }
}
