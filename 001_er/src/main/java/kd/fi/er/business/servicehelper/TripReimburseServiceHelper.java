/*
 * Recomputes and fills amount fields on a trip reimbursement bill: per-trip totals from their
 * expense detail rows, and bill-head totals from all details of all trips. It also cascades
 * default values from the head to trip rows and from trip rows to detail rows. Trips live in the
 * tripentry collection, and each trip holds its details in a nested entryentity collection, so
 * details are always reached through their trip. Methods taking a DynamicObject write straight to
 * the entity, while those taking an IDataModel go through model.setValue with row indexes. The
 * class also reorders trip rows by source id and fills a detail's tax-offset settings from its
 * trip expense item.
 */
package kd.fi.er.business.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class TripReimburseServiceHelper {

    private static final Log logger = LogFactory.getLog(TripReimburseServiceHelper.class);

    /**
     * 根据费用明细更新行程分录金额
     *
     * @param targetTripEntry 行程分录行
     */
    public static void updateTripEntryAmount(DynamicObject targetTripEntry) {
        // Each trip total is the sum of its own detail rows only. The ori-prefixed and plain
        // amount fields are summed separately.
        DynamicObjectCollection reimburseDetails =
                targetTripEntry.getDynamicObjectCollection("entryentity");

        BigDecimal sumOriAmount =
                AmountChangeUtil.sumAmountBy(reimburseDetails, "orientryamount");
        BigDecimal sumAmount = AmountChangeUtil.sumAmountBy(reimburseDetails, "entryamount");

        // The approved trip amounts get the same sums as the claimed amounts here. They are not
        // summed from the details' approved fields, as the IDataModel overload does.
        targetTripEntry.set("triporiamount", sumOriAmount);
        targetTripEntry.set("tripamount", sumAmount);
        targetTripEntry.set("tripapporiamount", sumOriAmount);
        targetTripEntry.set("tripappamount", sumAmount);
        // Both the ori-suffixed and the plain tax and no-tax totals receive the same sum, because
        // details carry only one taxamount and one notaxamount field.
        targetTripEntry.set("taxamounttotalori",
                AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("taxamounttotal",
                AmountChangeUtil.sumAmountBy(reimburseDetails, "taxamount"));
        targetTripEntry.set("notaxamounttotalori",
                AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("notaxamounttotal",
                AmountChangeUtil.sumAmountBy(reimburseDetails, "notaxamount"));
        targetTripEntry.set("tripdeductibletax",
                AmountChangeUtil.sumAmountBy(reimburseDetails, "deductibletax"));
    }

    /**
     * Model-based counterpart that sums four amount fields per trip, including the details'
     * approved amounts, and writes them through the model at the trip's row index. Tax totals and
     * deductible tax are not touched here.
     */
    public static void updateTripEntryAmount(IDataModel model) {
        DynamicObjectCollection tripEntryEntity = model.getEntryEntity("tripentry");
        if(null != tripEntryEntity && tripEntryEntity.size() > 0){
            for (int tripIdx = 0; tripIdx < tripEntryEntity.size(); tripIdx++){
                DynamicObject tripObj = tripEntryEntity.get(tripIdx);

                // Sums restart from zero for every trip. For example, details of 100 and 50 give
                // that trip a tripamount of 150.
                BigDecimal tripAmount = BigDecimal.ZERO;
                BigDecimal tripAppAmount = BigDecimal.ZERO;
                BigDecimal oriTripAmount = BigDecimal.ZERO;
                BigDecimal oriTripAppAmount = BigDecimal.ZERO;

                DynamicObjectCollection entrys = tripObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys){
                    tripAmount = tripAmount.add(entry.getBigDecimal("entryamount"));
                    tripAppAmount = tripAppAmount.add(entry.getBigDecimal("entryappamount"));
                    oriTripAmount = oriTripAmount.add(entry.getBigDecimal("orientryamount"));
                    oriTripAppAmount = oriTripAppAmount.add(entry.getBigDecimal("orientryappamount"));
                }
                model.setValue("tripamount", tripAmount, tripIdx);
                model.setValue("triporiamount", oriTripAmount, tripIdx);
                model.setValue("tripapporiamount", oriTripAppAmount, tripIdx);
                model.setValue("tripappamount", tripAppAmount, tripIdx);
            }
        }
    }

    /**
     * 更新单据头的金额
     * @param targetBill
     */
    public static void updateBillHeadAmount(DynamicObject targetBill) {

        // 汇总所有行程下的费用明细
        List<DynamicObject> entryEntitys = targetBill.getDynamicObjectCollection("tripentry").stream()
                .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.toList());
        // Only details whose settlementtype is "2" feed monthsettleamount, and they contribute
        // their approved amounts, not their claimed amounts.
        List<DynamicObject> monthEntryEntitys = entryEntitys.stream()
            .filter(x -> "2".equals(x.getString("settlementtype")))
            .collect(Collectors.toList());
        // amount sums claimed amounts over every detail of every trip, and approveamount sums
        // approved amounts. For example, trip A has details 100 and 40, and trip B has one monthly
        // detail of 60 with 55 approved: amount is 200 and monthsettleamount is 55.
        BigDecimal reimburseAmountTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
        BigDecimal reimburseAppAmountTotal =
                AmountChangeUtil.sumAmountBy(entryEntitys, "entryappamount");
        BigDecimal reimburseMonthMountTotal =
                AmountChangeUtil.sumAmountBy(monthEntryEntitys, "entryappamount");

        // 更新单据主表报销金额
        targetBill.set("amount", reimburseAmountTotal);
        targetBill.set("approveamount", reimburseAppAmountTotal);
        targetBill.set("monthsettleamount", reimburseMonthMountTotal);
        // 更新单据主表可抵扣税金额(差旅费用报销单)
        DynamicObjectCollection entries = targetBill.getDynamicObjectCollection("tripentry");
        BigDecimal finalOffsetamount = BigDecimal.ZERO;
        // totaloffsetamount is written only when the bill has at least one trip; with none, the
        // field keeps whatever value it had.
        if (null != entries && !entries.isEmpty()) {
            for (DynamicObject tripentry : entries) {
                DynamicObjectCollection entrys =
                        tripentry.getDynamicObjectCollection("entryentity");
                // 获取明细的可抵扣金额字段值
                BigDecimal totalOffsetAmount =
                        entrys.stream().map(v -> v.getBigDecimal("deductibletax"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Each trip's deductibletax sum is added to the running bill-wide total.
                finalOffsetamount = finalOffsetamount.add(totalOffsetAmount);
            }
            targetBill.set("totaloffsetamount", finalOffsetamount);
        }
    }

    /**
     * 已废弃，不做任何处理
     *
     * @param entrys 差旅明细行
     */
    @Deprecated
    public static void adjuestExpenseDetailOrder(DynamicObjectCollection entrys) {}

    /**
     * 按来源行程id排序并重排行序号
     *
     * @param entrys 差旅主表行
     */
    public static void adjuestTripEntrys(DynamicObjectCollection entrys) {
        // Orders trip rows ascending by tripentrysourceid, and rows with equal ids compare as 0.
        entrys.sort((a, b) -> {
            Long aTripentrysourceid = a.getLong("tripentrysourceid");
            Long bTripentrysourceid = b.getLong("tripentrysourceid");
            if (aTripentrysourceid.compareTo(bTripentrysourceid) < 0) {
                return -1;
            } else if (aTripentrysourceid.compareTo(bTripentrysourceid) > 0) {
                return 1;
            } else {
                return aTripentrysourceid.compareTo(bTripentrysourceid);
            }
        });
        // Renumbering after the sort keeps seq 1-based and in the new order; for example, three
        // rows get 1, 2 and 3.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            entry.set("seq", i + 1);
        }
    }

    /**
     * 填充明细可抵扣税与税率
     * @param model
     * @param tripItemDO 差旅费用类型
     * @param rowIndex 明细行号
     */
    public static void whenTripItemChanged(IDataModel model, DynamicObject tripItemDO, int rowIndex) {
        // The manual-offset parameter is read for the bill's company; with no company it counts as
        // off.
        Object company = model.getValue("company");
        // 判断是否启用抵扣进项功能
        Boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(model);
        // 判断是否开启手动关联费用项目或虚拟发票和可抵扣进项税发票时，与费用项目进行联动
        Boolean offset =
                company == null ? Boolean.FALSE : SystemParamterUtil.manuallyaddexpenseoffset(
                        ErCommonUtils.getPk(company));
        // A null item leaves the row's offset and taxrate untouched. Otherwise, isoffset and
        // taxrate are copied from the item only when both taxpayer deduction and the parameter
        // hold. In any other case, offset is cleared and taxrate is set to zero.
        if (tripItemDO != null) {
            if (isOrgOffset && offset) {
                model.setValue("offset", tripItemDO.get("isoffset"), rowIndex);
                model.setValue("taxrate", tripItemDO.get("taxrate"), rowIndex);
            } else {
                model.setValue("offset", Boolean.FALSE, rowIndex);
                model.setValue("taxrate", BigDecimal.ZERO, rowIndex);
            }
        }
    }

    /**
     * Cascades defaults down the bill. The head's cost company, cost dept, expense item and happen
     * date go into empty trip fields, then trip values go into empty detail fields, and each trip
     * is flagged when it holds a monthly-settled detail.
     */
    public static void handleExpenseFieldDefaultValue(IDataModel model) {

        // 记录当前数据变更状态，处理完默认值后恢复
        boolean ischanged = model.getDataChanged();

        DynamicObject bill = model.getDataEntity(true);
        DynamicObject costcompany = bill.getDynamicObject("costcompany");
        DynamicObject costdept = bill.getDynamicObject("costdept");
        DynamicObject headexpenseitem = bill.getDynamicObject("headexpenseitem");
        Date headhappendate = bill.getDate("headhappendate");

        // 判断是否启用成本中心
        DynamicObject company = bill.getDynamicObject("company");

        // Company id 0 is used when the bill has no company. The cost-center step below runs for
        // every mode except "0".
        String costMode =
                ErCommonUtils.getCostOrgUseMode(null == company ? Long.valueOf(0L) : (Long) company.getPkValue());

        DynamicObjectCollection tripEntrys = bill.getDynamicObjectCollection("tripentry");
        // With no trips, the change flag is restored before returning, just as at the normal end.
        if (tripEntrys == null || tripEntrys.size() <= 0) {
            model.setDataChanged(ischanged);
            return;
        }

        logger.info("开始循环");
        for (int i = 0; i < tripEntrys.size(); i++) {
            // 外层循环，遍历 行程信息（tripentry）
            DynamicObject tripEntry = tripEntrys.get(i);
            // Only empty fields are filled, so values already entered on a row are kept.
            DynamicObject tripEntryCostcompany = (DynamicObject) tripEntry.get("entrycostcompany");
            if (tripEntryCostcompany == null) {
                model.setValue("entrycostcompany", costcompany, i);
            }

            DynamicObject tripEntryCostdept = (DynamicObject) tripEntry.get("entrycostdept");
            if (tripEntryCostdept == null) {
                model.setValue("entrycostdept", costdept, i);
            }

            // 行程信息-费用类型
            DynamicObject tripEntryExpenseitem =
                    (DynamicObject) tripEntry.get("tripexpenseitem");
            if (tripEntryExpenseitem == null) {
                model.setValue("tripexpenseitem", headexpenseitem, i);
            }

            // 行程信息-发生日期
            Date tripEntryHappendate = tripEntry.getDate("triphappendate");
            if (tripEntryHappendate == null) {
                model.setValue("triphappendate", headhappendate, i);
            }

            // 内层循环，遍历 每个行程信息上的费用明细分录（费用明细）
            DynamicObjectCollection entryEntrys =
                    tripEntry.getDynamicObjectCollection("entryentity");

            Boolean isSettlementtype = false;

            if (entryEntrys != null && entryEntrys.size() > 0) {
                for (int j = 0; j < entryEntrys.size(); j++) {
                    DynamicObject entry = entryEntrys.get(j);

                    DynamicObject entryCostcompany = (DynamicObject) entry.get("travelcostcompany");
                    if (entryCostcompany == null) {
                        // The detail default comes from its own trip row, not from the head.
                        // setValue's two indexes are the detail row j within trip row i.
                        model.setValue("travelcostcompany", tripEntry.get("entrycostcompany"), j, i);
                    }

                    DynamicObject entryCostdept = (DynamicObject) entry.get("travelcostdept");
                    if (entryCostdept == null) {
                        model.setValue("travelcostdept", tripEntry.get("entrycostdept"), j, i);
                    }


                    // 启用成本中心后，初始化明细的成本中心
                    if (!"0".equals(costMode)) {
                        // Runs for every detail row, including rows that already have a cost
                        // company and dept.
                        ErCostCenterUtil.initEntryCostCenter(model, "entryentity", j, i);
                    }

                    DynamicObject entryExpenseitem =
                            (DynamicObject) entry.get("travelexpenseitem");
                    if (entryExpenseitem == null) {
                        // 未启用关联多费用项目时，以行程的差旅费用类型填充明细的费用类型
                        Boolean ismultiexpite = false;
                        // ismultiexpitem is read only when the bill defines that field. Otherwise
                        // it counts as false, and the trip's expense item is copied into the
                        // detail.
                        if (model.getProperty("ismultiexpitem") != null) {
                            ismultiexpite = (Boolean) model.getValue("ismultiexpitem");
                        }

                        if (!ismultiexpite) {
                            model.setValue("travelexpenseitem", tripEntry.get("tripexpenseitem"), j, i);
                        }
                        // The quota-control dept is recomputed from the detail's expense item and
                        // cost dept as they now stand in the model. This only happens for details
                        // that had no expense item when the loop started.
                        Long quotaCtrlDeptId =
                                QuotaCtrlUtil.getQuotaCtrlDeptId(
                                        (DynamicObject) model.getValue("travelexpenseitem", j, i),
                                        (DynamicObject) model.getValue("travelcostdept", j, i), model);
                        model.setValue("travelquotactldept", quotaCtrlDeptId, j, i);
                    }

                    Date entryHappendate = entry.getDate("travelhappendate");
                    if (entryHappendate == null) {
                        model.setValue("travelhappendate", tripEntry.getDate("triphappendate"), j, i);

                    }

                    // isSettlementtype starts false for each trip and becomes true once any of its
                    // details has type "2". Details with a null type are skipped.
                    String settlementtype = entry.getString("settlementtype");
                    if (null != settlementtype) {
                        // 付款方式= 月度结算，则【含有月度结算的费用明细】 = 是
                        if ("2".equals(settlementtype)) {
                            isSettlementtype = true;
                        }
                    }
                }
            }


            // 将循环得到的 是否存在月度结算的费用，赋值给行程分录
            model.setValue("isexistmonthly", isSettlementtype, i);
        }
        logger.info("结束循环");

        // 重新设置回去，防止页面不必要的更新
        model.setDataChanged(ischanged);
    }

}
