/*
 * Recomputes the vehicle, accommodation, allowance and other amounts of each trip entry on an
 * expense bill, along with the accommodation and allowance over-standard amounts. It also fills
 * the summary labels of a trip on the desktop form. calculate sorts each detail row of a trip by
 * its expense item attribute. For accommodation and allowance rows, a per-row check or a group-sum
 * check writes any excess into a RefObject, which calculate then adds into the trip's over totals.
 * Company parameters read through SystemParamterUtil switch each standard check on or off.
 * getSumGroupStd sets TripStandardUtils.threadLocal before its standard lookup and removes it
 * afterwards.
 */
package kd.fi.er.business.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.tripstd.model.TripStandardDetail;
import kd.fi.er.common.ControlMethodEnum;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.formplugin.web.tripstandard.util.TripStandardUtils;

import org.apache.commons.lang3.StringUtils;

public class CalculateTripSumUtil {
    /**
     * Attribute "3" counts toward the vehicle amount, but only "2", "4" and "7" can set the trip's
     * vehicle over flag in calculate.
     */
    private static HashSet<String> vehicleAttributes = Sets.newHashSet("2", "4", "7", "3");
    private static HashSet<String> accommodationAttributes = Sets.newHashSet("5");
    private static HashSet<String> allowanceAttributes = Sets.newHashSet("1");

    /**
     * Union of the vehicle, accommodation and allowance attributes. Rows whose attribute is
     * outside it, or which have no expense item, are summed as other amount.
     */
    private static HashSet<String> notOthers = Sets.newHashSet("2", "4", "7", "5", "1", "3");

    private static Log logger = LogFactory.getLog(CalculateTripSumUtil.class);

    /**
     * 重新计算每个行程的交通、住宿、补助及其他费用的汇总金额和超标金额。
     */
    public static DynamicObject calculate(DynamicObject bill, IFormView view) {

        // A missing company becomes 0L, so every parameter lookup below receives a non-null id.
        Long companyId = ErCommonUtils.getPk(bill.get("company"));
        companyId = companyId == null ? 0L : companyId;
        //是否开启汇总校验
        boolean sumcheck = SystemParamterUtil.getTripStdNeedSumCheck(companyId);
        //启用住宿、补助标准
        boolean isEnableTripStd = false;

        // 启用交通标准
        boolean enableVehicleStd = false;

        // Both switches need the trip standard enabled. Each also needs its own control level to
        // differ from NO_CONTROL.
        isEnableTripStd = isEnableStandard(companyId) && isEnableAccdAllowance(companyId);
        enableVehicleStd = isEnableStandard(companyId) && isEnableVehicle(companyId);

        CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(bill.get("currency")));
        String billKind = bill.getString("billkind");
        DynamicObjectCollection tripEntryCollction = bill.getDynamicObjectCollection("tripentry");
        // All seven totals and the group-key list are reset for each trip, so nothing carries over
        // between trips.
        for (int tripEntryIndex = 0; tripEntryIndex < tripEntryCollction.size(); tripEntryIndex++) {
            DynamicObject tripEntry = tripEntryCollction.get(tripEntryIndex);
            // 汇总一个行程中各费用明细行	交通、住宿、补助、其他的金额。
             BigDecimal tripvehicleamount = BigDecimal.ZERO;
             BigDecimal tripaccommodationamount = BigDecimal.ZERO;
             BigDecimal tripallowanceamount = BigDecimal.ZERO;
             BigDecimal tripotheramount = BigDecimal.ZERO;
            // 汇总一个行程中各费用明细行	住宿、补助的超标金额。
             BigDecimal tripaccommodationover = BigDecimal.ZERO;
             BigDecimal tripallowanceover = BigDecimal.ZERO;

            // Kept as the string "1" or "0" rather than a boolean; setTripSumLabel accepts either
            // form.
            String tripvehicleover = "0";

            // Holds the expense item and currency group keys already sum-checked in this trip, so
            // each group's excess is counted at most once.
            List<String> groupby = new ArrayList<>(4);
            DynamicObjectCollection detailEntryCollction = tripEntry.getDynamicObjectCollection("entryentity");
            for (int detailEntryIndex = 0; detailEntryIndex < detailEntryCollction.size(); detailEntryIndex++) {
                DynamicObject detailEntry = detailEntryCollction.get(detailEntryIndex);
                DynamicObject expenseItem = (DynamicObject) detailEntry.get("expenseitem");
                // 费用明细行对应的费用项目的属性
                String attribute = expenseItem == null ? "" : expenseItem.getString("attribute");
                // 交通费用
                if (expenseItem != null && vehicleAttributes.contains(attribute)) {
                     tripvehicleamount = tripvehicleamount.add(detailEntry.getBigDecimal("entryappamount"));

                    // 只有交通超标按钮【是】时才能影响分录、汇总超标事由
                    if (Arrays.asList("2", "4", "7").contains(attribute)
                            && enableVehicleStd && "1".equals(detailEntry.getString("isover"))) {
                        tripvehicleover = "1";
                    }
                } else {

                    // A new zero holder for each row; it changes only when a check finds an
                    // excess, so rows within standard add zero to the over totals.
                    RefObject<BigDecimal> refObject = new RefObject<>(BigDecimal.ZERO);

                    // Both flags read the same "isover" field, so the over conditions below depend
                    // only on that field.
                    boolean isover = detailEntry.getBoolean("isover");
                    boolean over = detailEntry.getBoolean("isover");
                    // Read for every accommodation, allowance or other row, inside the loop.
                    boolean tripStdNeedOnlySumCheck = SystemParamterUtil.getTripStdNeedOnlySumCheck(companyId);
                    // 启用补助、住宿标准时才能影响分录、汇总超标事由
                    if (isEnableTripStd
                            && (accommodationAttributes.contains(attribute) || allowanceAttributes.contains(attribute))) {
                        // 未开启仅汇总校验时校验明细行
                        if(!tripStdNeedOnlySumCheck) {
                            // The boolean result is ignored; the excess reaches the totals only
                            // through refObject. Example: an amount of 600 against a converted
                            // standard of 500 sets refObject to 100.
                            checkAccdAllowanceEntryStdIsOver(companyId, detailEntry, tripEntryIndex, detailEntryIndex,
                                    currencyBO.getPrecision(), refObject);
                        }
                        // The group check runs only when the sum-check parameter is on, the bill
                        // kind is not "1", and the row is flagged over.
                        if (sumcheck && !"1".equals(billKind) && over) {
                            // 分组的key
                            if (!groupby.contains(TripStandardUtils.fetchGroupKey(detailEntry,"expenseitem","entrycurrency"))) {
                                // 分录未勾选差旅标准外管控
                                if (!detailEntry.getBoolean("useroutstdctrl")) {
                                    // Run only for the first qualifying row of a group. If the
                                    // group is within standard, refObject keeps any per-row value
                                    // set above; otherwise the group excess replaces it.
                                    checkSumGroupStdIsOver(bill,detailEntry, detailEntryCollction, tripEntryIndex, detailEntryIndex,
                                            currencyBO.getPrecision(), refObject,"expenseitem","entrycurrency");
                                    // The key is recorded only after a check actually ran. A row
                                    // marked for out-of-standard control therefore leaves the
                                    // group open for a later row.
                                    groupby.add(TripStandardUtils.fetchGroupKey(detailEntry,"expenseitem","entrycurrency"));
                                }
                            } else {
                                // Later rows of a checked group contribute zero. Example: two
                                // lodging rows of 300 and 400 against a group standard of 500 add
                                // 200 from the first row and 0 from the second.
                                refObject =  new RefObject<>(BigDecimal.ZERO);
                            }
                        }

                    }

                    // Vehicle attributes were handled by the first branch, so only "5" and "1"
                    // reach the inner branches here.
                    if (expenseItem != null && notOthers.contains(attribute)) {

                        if (accommodationAttributes.contains(attribute)) {
                            tripaccommodationamount = tripaccommodationamount.add(detailEntry.getBigDecimal("entryappamount"));
                            // In sum-only mode no per-row check ran, so refObject holds either a
                            // group excess or zero.
                            if(tripStdNeedOnlySumCheck){
                                if(over) {
                                    tripaccommodationover = tripaccommodationover.add(refObject.getValue());
                                }
                            }else {
                                if (isover || over)
                                    tripaccommodationover = tripaccommodationover.add(refObject.getValue());
                            }
                        } else if (allowanceAttributes.contains(attribute)) {
                            tripallowanceamount = tripallowanceamount.add(detailEntry.getBigDecimal("entryappamount"));
                            if(tripStdNeedOnlySumCheck){
                                if(over) {
                                    tripallowanceover = tripallowanceover.add(refObject.getValue());
                                }
                            }else {
                                if (isover || over)
                                    tripallowanceover = tripallowanceover.add(refObject.getValue());
                            }
                        }
                    } else {
                        // Rows of unknown attribute, or with no expense item, land here even when
                        // standards are disabled.
                        tripotheramount = tripotheramount.add(detailEntry.getBigDecimal("entryappamount"));
                    }

                }
            }

            // 更新视图和模型上的行程上金额、超标事由字段
            if (view != null && !(view instanceof IMobileView)) {
                view.getModel().setValue("tripvehicleamount", tripvehicleamount, tripEntryIndex);
                view.getModel().setValue("tripvehicleover", tripvehicleover, tripEntryIndex);
                view.getModel().setValue("tripaccommodationamt", tripaccommodationamount, tripEntryIndex);
                view.getModel().setValue("tripaccommodationover", tripaccommodationover, tripEntryIndex);
                view.getModel().setValue("tripallowanceamount", tripallowanceamount, tripEntryIndex);
                view.getModel().setValue("tripallowanceover", tripallowanceover, tripEntryIndex);
                view.getModel().setValue("tripotheramount", tripotheramount, tripEntryIndex);
            }

            // 计算结果更新到到原表单模型中，用于传给后续执行逻辑。
            tripEntry.set("tripvehicleamount", tripvehicleamount);
            tripEntry.set("tripvehicleover", tripvehicleover);
            tripEntry.set("tripaccommodationamt", tripaccommodationamount);
            tripEntry.set("tripaccommodationover", tripaccommodationover);
            tripEntry.set("tripallowanceamount", tripallowanceamount);
            tripEntry.set("tripallowanceover", tripallowanceover);
            tripEntry.set("tripotheramount", tripotheramount);
        }
        // The same bill instance is returned, with its trip entries changed in place.
        return bill;
    }

    /**
     * 设置行程汇总标签
     */
    public static void setTripSumLabel(IFormView view, int tripEntryIndex) {
        // Labels are filled only for bill kind "0", a non-empty trip list and a non-mobile view;
        // otherwise the method does nothing.
        String billKind = view.getModel().getDataEntity().getString("billkind");
        final DynamicObjectCollection tripCollection = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        if ("0".equals(billKind) && tripCollection.size() > 0 && !(view instanceof IMobileView)) {
            CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(view.getModel().getDataEntity().get("currency")));
            // 交通总金额、住宿总金额、住宿超标总金额、补助总金额、补助超标总金额、其他费用总金额、不含税总金额
            Format moneyFormatter = AmountUtils.getMoneyFormatter(RequestContext.get().getCurrUserId(),
                    currencyBO.getSymbol(), currencyBO.getPrecision());
            // 总计的标签
            for (String key : Arrays.asList("tripvehicleamount",
                    "tripaccommodationamt", "tripaccommodationover",
                    "tripallowanceamount", "tripallowanceover",
                    "tripotheramount", "tripappnottaxamount")) {
                // Totals are read back from the model at this trip index. A null total leaves its
                // label unchanged, because setTripLabelValue returns early.
                BigDecimal amount = (BigDecimal) view.getModel().getValue(key, tripEntryIndex);
                setTripLabelValue(view, key, amount, moneyFormatter);
            }
            // Defaults to the "yes" text and switches to "no" unless the model holds Boolean.TRUE
            // or the string "1" for the trip's vehicle over field.
            String msg = ResManager.loadKDString("是", "CalculateTripSumUtil_0", "fi-er-formplugin");
            // 交通事由是否超标，字段：tripvehicleover
            if (Boolean.TRUE.equals(view.getModel().getValue("tripvehicleover", tripEntryIndex))
                    || "1".equals(view.getModel().getValue("tripvehicleover", tripEntryIndex))) {
                setLabelColor(view, "tripvehicleover", "#FF0000");
            } else {
                msg = ResManager.loadKDString("否", "CalculateTripSumUtil_1", "fi-er-formplugin");
                setLabelColor(view, "tripvehicleover", "#999999");
            }
            // Each label control id is "labv" followed by the model field name; a missing control
            // is skipped.
            Label tripVehicleOver = (Label) view.getControl("labvtripvehicleover");
            if (tripVehicleOver != null) {
                tripVehicleOver.setText(msg);
            }
            // The tax and untaxed labels use their own precision rules, not moneyFormatter.
            setLabelTripdeductibletax(view, tripEntryIndex);
            setLabelTripappnottaxamount(view, tripEntryIndex);
        }
    }

    /**
     * Changes only the "fc" font colour of the control named "labv" plus the given field; any
     * field can be passed, not just the vehicle flag.
     */
    private static void setLabelColor(IFormView view, String tripVehicleover, String color) {
        Map<String, Object> map = new HashMap<>();
        map.put("fc", color);
        view.updateControlMetadata("labv" + tripVehicleover, map);
    }

    /**
     * Red is applied only to the two over fields when they are above zero; any other value turns
     * them grey. Other labels keep their colour.
     */
    private static void setTripLabelValue(IFormView view, String key, BigDecimal amount, Format format) {
        if (amount == null) {
            return;
        }
        Label label = (Label) view.getControl("labv" + key);
        if (label == null) {
            return;
        }
        String text = format.format(amount);
        label.setText(text);
        // 设置标签文字颜色
        if (Arrays.asList("tripaccommodationover", "tripallowanceover").contains(key)) {
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                setLabelColor(view, key, "#FF0000");
            } else {
                setLabelColor(view, key, "#999999");
            }
        }
    }

    /**
     * 设置行程不含税金额标签
     */
    public static void setLabelTripappnottaxamount(IFormView view, int tripEntryIndex) {
        // Uses the bill-level currency for its sign and precision. A null currency gives an empty
        // sign and precision 0.
        if (view instanceof IMobileView) {
            return;
        }
        Label labtripappnottaxamount = (Label) view.getControl("labvtripappnottaxamount");
        if (labtripappnottaxamount == null) {
            return;
        }
        DynamicObject currency = (DynamicObject) view.getModel().getValue("currency");
        int amtprecision = getAmtprecision(currency);
        BigDecimal val = (BigDecimal) view.getModel().getValue("tripappnottaxamount", tripEntryIndex);
        val = val == null ? BigDecimal.ZERO : val;
        labtripappnottaxamount.setText(AmountFormatsUtil.getLabelAmountAfterFormat(currency == null ? "" : currency.getString("sign"), val, amtprecision));
    }

    /**
     * A null currency gives 0, which is in range and is returned as is. A stored precision below 0
     * or above 10, for example 12, falls back to 2.
     */
    private static int getAmtprecision(DynamicObject currency) {
        int amtprecision = 0;
        if (currency != null) {
            amtprecision = currency.getInt("amtprecision");
        }
        if (amtprecision < 0 || amtprecision > 10) {
            amtprecision = 2;
        }
        return amtprecision;
    }

    /**
     * 设置行程可抵扣税额标签
     */
    public static void setLabelTripdeductibletax(IFormView view, int tripEntryIndex) {
        if (view instanceof IMobileView) {
            return;
        }
        // Unlike the untaxed label, this one uses the trip's own currency for precision and shows
        // no currency sign.
        Label taxamounttotalori = (Label) view.getControl("labvtripdeductibletax");
        if (taxamounttotalori == null) {
            return;
        }
        BigDecimal val = (BigDecimal) view.getModel().getValue("tripdeductibletax", tripEntryIndex);
        if (val == null) {
            val = BigDecimal.ZERO;
        }
        DynamicObject tripcurrency = (DynamicObject) view.getModel().getValue("tripcurrency", tripEntryIndex);
        int amtprecision = getAmtprecision(tripcurrency);
        taxamounttotalori.setText(AmountFormatsUtil.getLabelAmountAfterFormat(val, amtprecision));
    }

    /**
     * 计算行程不含税总金额
     */
    public static void calculateAppnotaxamount(IFormView view, int tripEntryIndex) {
        // Sums "curprice" over the trip's detail rows and stores the result in
        // "tripappnottaxamount", which setLabelTripappnottaxamount later displays.
        DynamicObject tripEntry = view.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripEntryIndex);
        BigDecimal val = AmountChangeUtil.sumAmountBy(tripEntry.getDynamicObjectCollection("entryentity"), "curprice");
        view.getModel().setValue("tripappnottaxamount", val, tripEntryIndex);
    }

    /**
     * @param companyId
     * @param entry
     * @param parentEntryIndex 行程索引
     * @param curEntryIndex    费用明细行索引
     * @return 校验行   是否超标 超标给出真
     */
    private static boolean checkAccdAllowanceEntryStdIsOver(Long companyId, DynamicObject entry, int parentEntryIndex,
                                                            int curEntryIndex, int amtprecision, RefObject<BigDecimal> refObject) {
        // The high-season standard is used only when the trip standard, accommodation/allowance
        // control and high-season parameters are all on. Rows with out-of-standard control, or
        // marked as a cancelled order, never count as over, and refObject is left untouched for
        // them.
        boolean isOverStd = false;
        boolean isCancelOrder = entry.getBoolean("iscancelorder");
        BigDecimal oriEntryAmount = entry.getBigDecimal("entryappamount");
        // 分录上是否勾选差旅标准外管控
        boolean userOutStdCtrl = entry.getBoolean("useroutstdctrl");
        // 计算标准总金额
        BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(
                isEnableStandard(companyId) && isEnableAccdAllowance(companyId) && isOpenHighSeasonStd(companyId), entry);
        oriMaxStdAmount = getCurrencyAmount(entry, amtprecision, oriMaxStdAmount);
        if (!userOutStdCtrl && !isCancelOrder) {
            if (oriEntryAmount.compareTo(oriMaxStdAmount) > 0) {
                isOverStd = true;
                refObject.setValue(oriEntryAmount.subtract(oriMaxStdAmount));
            }
        }
        return isOverStd;
    }

    /**
     * 按标准汇率换算标准金额
     *
     * @param entry
     * @param amtprecision
     * @param oriMaxStdAmount
     * @return
     */
    private static BigDecimal getCurrencyAmount(DynamicObject entry, int amtprecision, BigDecimal oriMaxStdAmount) {
        // Precision outside 0 to 10 becomes 2. For quote type "0", a standard of 500 at rate 0.5
        // becomes 250.00. For any other quote type it becomes 1000.00. A zero rate skips division
        // and returns the standard unconverted and unrounded.
        BigDecimal stdexchangerate = entry.getBigDecimal("stdexchangerate");
        if (amtprecision < 0 || amtprecision > 10) {
            amtprecision = 2;
        }
        if ("0".equals(entry.getString("stdexpquotetype"))) {
            oriMaxStdAmount = oriMaxStdAmount.multiply(stdexchangerate).setScale(amtprecision, RoundingMode.HALF_UP);
        } else {
            if (stdexchangerate.compareTo(BigDecimal.ZERO) != 0) {
                oriMaxStdAmount = oriMaxStdAmount.divide(stdexchangerate, amtprecision, RoundingMode.HALF_UP);
            }
        }
        return oriMaxStdAmount;
    }
    /**
     * tripObject is the whole bill, as calculate passes it. cardIndex and rowIndex locate the
     * current row for the delay-day lookup.
     */
    private static boolean checkSumGroupStdIsOver(DynamicObject tripObject,DynamicObject entryObject, DynamicObjectCollection entryColl, int cardIndex, int rowIndex,
                                                  int amtprecision, RefObject<BigDecimal> refObject, final String... groupPrppertyName) {

        boolean isOver = false;
        // Missing input returns false without touching refObject.
        if (entryObject == null || entryColl == null || entryColl.isEmpty() || ArrayUtils.isEmpty(groupPrppertyName)) {
            return isOver;
        }
        // 将费用明细行按照费用项目以及币别进行分组
        Map<String, List<DynamicObject>> sumGroupEntry = entryColl.stream().collect(Collectors.groupingBy((kd.bos.dataentity.entity.DynamicObject entry1) -> TripStandardUtils.fetchGroupKey(entry1, groupPrppertyName)));
        // 当前明细行所在组的全部费用明细行
        List<DynamicObject> entryOfGroup = sumGroupEntry.getOrDefault(TripStandardUtils.fetchGroupKey(entryObject, groupPrppertyName), new ArrayList<>());
        // 计算金额步骤：金额分为总标准和申请金额
        // 01.标准金额=非高标天数*标准+高标天数*高标标准
        // 02.申请费用金额为组内所有明细行的金额之和
        BigDecimal sumStdAmount = BigDecimal.ZERO;
        BigDecimal sumReimAmount = BigDecimal.ZERO;
        DynamicObject tripExp = entryObject.getDynamicObject("expenseitem");
        if (tripExp != null) {
            // 明细行天数
            BigDecimal daycount = BigDecimal.valueOf(entryObject.getInt("daycount"));
            String attributeType = tripExp.getString("attribute");
            // 当前为补助行，需要加上延长天数
            if(StringUtils.equals("1",attributeType)) {
                // Allowance rows add the delay days from getTripDelayDay to their priced days.
                daycount = daycount.add(getTripDelayDay(cardIndex,rowIndex,tripObject));
            }
            // 明细行高标天数
            Long companyId = ErCommonUtils.getPk(tripObject.get("company"));
            // Example: with a standard of 300, a high-season standard of 400, 3 days and 1
            // high-season day, the group standard is 300*2 + 400*1 = 1000 before currency
            // conversion.
            BigDecimal highSeasonDays = getTripHighDays(entryObject, companyId);
            // 计算组内的标准金额和申请费用金额
            if (!entryOfGroup.isEmpty()) {
                // 出差人员集合
                DynamicObjectCollection travelers =((DynamicObject) entryObject.getParent()).getDynamicObjectCollection("travelers");
                // Travelers come from the parent trip entry; rows with no base data are skipped.
                List<Long> userIds = travelers.stream().filter(traveler -> traveler.get("fbasedataid") != null)
                        .map(traveler -> traveler.getLong("fbasedataid_id")).collect(Collectors.toList());
                // 多人出行标准控制类型
                String mulTraStdCtrType = SystemParamterUtil.getMultiTravelerStdControlType(companyId);
                TripStandardDetail tripStdDetail = getSumGroupStd(userIds, entryObject, mulTraStdCtrType);
                // If no standard is found, sumStdAmount stays zero, so any positive group total is
                // reported entirely as excess.
                if (tripStdDetail != null) {
                    BigDecimal tripSTDAmount = tripStdDetail.getStandardamount();
                    BigDecimal highSeasonTripSTDAmount = tripStdDetail.getHighSeasonStandardamount();
                    String attribute = entryObject.getDynamicObject("expenseitem").getString("attribute");
                    // 住宿按最大标准控制时，标准乘以出差人数
                    if("5".equals(attribute)
                            && "max".equals(mulTraStdCtrType)){
                        // Lodging under "max" control is priced per traveler. Example: two
                        // travelers with a standard of 300 give 600 per day.
                        tripSTDAmount = tripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                        highSeasonTripSTDAmount= highSeasonTripSTDAmount.multiply(BigDecimal.valueOf(userIds.size()));
                    }
                    sumStdAmount = sumStdAmount.add(tripSTDAmount.multiply(
                            daycount.subtract(highSeasonDays))).
                            add(highSeasonTripSTDAmount.multiply(highSeasonDays));
                }
                // The claimed amount is the sum of "entryappamount" over every row of the group.
                for (final DynamicObject entry : entryOfGroup) {
                    sumReimAmount = sumReimAmount.add(entry.getBigDecimal("entryappamount"));
                }
            }
            sumStdAmount = getCurrencyAmount(entryObject, amtprecision, sumStdAmount);
            // 超出标准时记录超标金额
            if (sumReimAmount.compareTo(sumStdAmount) > 0) {
                isOver = true;
                refObject.setValue(sumReimAmount.subtract(sumStdAmount));
            }
        }
        return isOver;
    }

    /**
     * 行程日期控制参数是否打开
     *
     * @param tripObject
     * @return
     */
    private static boolean isOpenTripDateControl(DynamicObject tripObject) {
        // True only when the company parameter is on, the trip standard is opened on the bill, and
        // the bill is either not multi-traveler or all travelers share one standard.
        return SystemParamterUtil.isOpenTripDateControl( ErCommonUtils.getPk(tripObject.get("company")))
                &&(!tripObject.getBoolean("istravelers")
                ||(tripObject.getBoolean("istravelers") && tripObject.getBoolean("travelerssamestd")))
                && tripObject.getBoolean("isopentripstd");
    }

    /**
     * 获取延长天
     *
     * @param cardIndex
     * @param rowIndex
     * @param tripObject
     * @return
     */
    private static BigDecimal getTripDelayDay(int cardIndex, int rowIndex, DynamicObject tripObject) {
        // tripObject is the bill; mainPageTripEntry and tripEntry read the same collection. Only
        // allowance (Subsidy) rows can get delay days.
        Long companyId = ErCommonUtils.getPk(tripObject.get("company"));
        String billKind = tripObject.getString("billkind");
        DynamicObjectCollection mainPageTripEntry = tripObject.getDynamicObjectCollection("tripentry");
        // 行程
        DynamicObjectCollection tripEntry = tripObject.getDynamicObjectCollection("tripentry");
        // 明细行
        DynamicObjectCollection detailEntry = tripEntry.get(cardIndex).getDynamicObjectCollection("entryentity");
        DynamicObject curRow = detailEntry.get(rowIndex);
        if(curRow.getDynamicObject("expenseitem")!=null
                && StringUtils.equals(ErTripExpenseItemConstant.Attribute.Subsidy.getValue(), curRow.getDynamicObject("expenseitem").getString("attribute"))) {
            // 未开启行程日期控制时始终计算延长天数
            if (!isOpenTripDateControl(tripObject)) {
                return TripHighSeasonStandardUtil.getDelayDay(companyId);
            }
            // Bill kind "0" gives delay days to the first trip. A later trip gets them only when
            // both dates are present and the previous trip's end date differs from this trip's
            // start date. Every other bill kind gets zero.
            switch (billKind) {
                case "0":
                    if (cardIndex == 0) {
                        return TripHighSeasonStandardUtil.getDelayDay(companyId);
                    }
                    Date preTripEndDay = mainPageTripEntry.get(cardIndex - 1).getDate("enddate");
                    Date curTripStartDay = tripEntry.get(cardIndex).getDate("startdate");
                    if (preTripEndDay == null || curTripStartDay == null || preTripEndDay.getTime() == curTripStartDay.getTime()) {
                        return BigDecimal.ZERO;
                    }
                    return TripHighSeasonStandardUtil.getDelayDay(companyId);
                default:
                    return BigDecimal.ZERO;
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 获取高标天数
     *
     * @param entry
     * @param companyId
     * @return
     */
    private static BigDecimal getTripHighDays(DynamicObject entry, Long companyId) {
        // High-season days count only when the trip standard, the high-season standard and
        // standard control are all enabled. Otherwise every day is priced at the normal standard.
        if (SystemParamterUtil.isEnableTripStandard(companyId) && SystemParamterUtil.isEnableHighSeasonTripStandard(companyId) && SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL) {
            return entry.getBigDecimal("originhighseasondays");
        }
        return BigDecimal.ZERO;
    }

    /**
     * 差旅共享标准的汇总场景
     *
     * @param userIds
     * @param dytEntryObject
     * @param mulTraStdCtrType
     * @return
     */
    private static TripStandardDetail getSumGroupStd(List<Long> userIds, DynamicObject dytEntryObject, String mulTraStdCtrType) {
        // An empty traveler list returns null. calculate then treats the group standard as zero.
        if (userIds == null || userIds.size() == 0) {
            return null;
        }
        DynamicObject entryCurrency = dytEntryObject.getDynamicObject("entrycurrency");
        DynamicObject tripArea = dytEntryObject.getDynamicObject("triparea");
        DynamicObject expenseItem = dytEntryObject.getDynamicObject("expenseitem");
        // A row with no area, or an area with primary key 0, falls back to the area on its parent
        // trip entry.
        if (tripArea == null || ((Long) tripArea.getPkValue()) == 0L) {
            tripArea = ((DynamicObject) dytEntryObject.getParent()).getDynamicObject("tripentryarea");
        }
        TripStandardDetail tripStdDetail = null;
        Map<String, Object> expMap = new HashMap<>(0);
        // The row's grandparent is the bill, which supplies the company passed to the lookup and
        // the bill number used for the thread-local tag and the log lines.
        DynamicObject parent =  (DynamicObject) ((DynamicObject)dytEntryObject.getParent()).getParent();
        expMap.put("applyCompany", parent.get("company"));
        // The tag is set before the lookup and read by the log call at the end before it is
        // removed.
        TripStandardUtils.threadLocal.set("CalculateTripSumUtil"+parent.get("billno"));
        if (entryCurrency != null && tripArea != null) {
            List<TripStandardDetail> tripStdDetailList = TripStandardUtils.getAccmodationStdFromPageCache(userIds, null, mulTraStdCtrType, entryCurrency.getPkValue(), tripArea.getPkValue(), expenseItem, expMap);
            // Only the first returned standard is used; a null or empty result gives null.
            tripStdDetail = (tripStdDetailList == null || tripStdDetailList.isEmpty() ? null : tripStdDetailList.get(0));
            String logStr = "billNo:%s,CalculateTripSumUtil_user :%s,company:%s,currency:%s,area:%s,expenseitem:%s-----------result=%s";
            logger.info(String.format(logStr,parent.get("billno"),JSONObject.toJSONString(userIds),expMap.get("applyCompany")!=null?((DynamicObject)expMap.get("applyCompany")).getPkValue():"null",
            entryCurrency.getPkValue(),tripArea.getPkValue(),expenseItem.getPkValue(), JSONObject.toJSONString(tripStdDetail)));
        }

        // Runs even when the currency or area is missing, in which case it logs a null standard.
        logger.info(TripStandardUtils.threadLocal.get() + JSONObject.toJSONString(tripStdDetail));
        TripStandardUtils.threadLocal.remove();
        return tripStdDetail;
    }

    /**
     * 是否启用差旅标准
     *
     * @param companyId
     * @return
     */
    private static boolean isEnableStandard(Long companyId) {
        return SystemParamterUtil.isEnableTripStandard(companyId);
    }

    /**
     * Any control level other than NO_CONTROL counts as enabled.
     */
    private static boolean isEnableAccdAllowance(Long companyId) {
        return SystemParamterUtil.getTripStandardControlLevel(companyId) != ControlMethodEnum.NO_CONTROL;
    }

    private static boolean isEnableVehicle(Long companyId) {
        // Vehicle control follows the same rule, using the vehicle control level parameter.
        return SystemParamterUtil.getVehicleStdControlLevel(companyId) != ControlMethodEnum.NO_CONTROL;
    }

    private static boolean isOpenHighSeasonStd(Long companyId) {
        return SystemParamterUtil.isEnableHighSeasonTripStandard(companyId);
    }
}
