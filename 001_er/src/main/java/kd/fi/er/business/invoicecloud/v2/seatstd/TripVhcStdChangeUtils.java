/*
 * Converts between expense-item attribute codes ("2", "4", "7"), transport type names and
 * seat-grade enums for trips, and checks whether seat grades fall within a trip's vehicle
 * standard. Seat names or codes go through the getTrain/getAir/getShipSeatGrade switches, or the
 * fuzzy matchers, into enums; getVhcSeatGrade and getFuzzyMatchingVhcSeatGrade return them as a
 * {name, key} pair. Checks that work on a bill find a trip line's invoices through
 * invoiceitementry (itementryid to invoiceheadentryid) and then match invoiceentry rows by primary
 * key. The remaining helpers work out a trip's traveller ids and load seat-grade and trip-area
 * base data through cached single-record queries.
 */
package kd.fi.er.business.invoicecloud.v2.seatstd;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

public class TripVhcStdChangeUtils {

    private static Log logger = LogFactory.getLog(TripVhcStdChangeUtils.class);

    public static final String EXPENSE_ITEM_TRAIN = "4";

    public static final String EXPENSE_ITEM_AIR = "2";

    public static final String EXPENSE_ITEM_SHIP = "7";

    /**
     * getList returns these arrays for air and train; no ship array exists, so ship gets null.
     */
    protected static final String[] AIR = new String[]{"01", "02", "03"};
    protected static final String[] TRAIN = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14"};

    /**
     * Maps an attribute code to a type word, e.g. "4" gives "train"; any other code, or null,
     * gives null.
     */
    public static String attrib2Type(String attribute) {
        return StringUtils.equals(attribute,EXPENSE_ITEM_AIR)?"air":StringUtils.equals(attribute,EXPENSE_ITEM_TRAIN)?"train":StringUtils.equals(attribute,EXPENSE_ITEM_SHIP)?"ship":null;
    }

    /**
     * Compares against names loaded from the resource bundle, so the input must match the text for
     * the current language to give "2", "4" or "7".
     */
    public static String Type2attrib(String attribute) {
        return StringUtils.equals(attribute, ResManager.loadKDString("飞机","TripVhcStdChangeUtils_0","fi-er-business",new Object[0]))?"2":StringUtils.equals(attribute,ResManager.loadKDString("火车","TripVhcStdChangeUtils_1","fi-er-business",new Object[0]))?"4":StringUtils.equals(attribute,ResManager.loadKDString("轮船","TripVhcStdChangeUtils_2","fi-er-business",new Object[0]))?"7":null;
    }

    public static String[] getList(String attribute) {
        return StringUtils.equals(attribute,EXPENSE_ITEM_AIR)?AIR:StringUtils.equals(attribute,EXPENSE_ITEM_TRAIN)?TRAIN:null;
    }

    /**
     * Splits on the full-width comma "，" and trims each part, e.g. "A， B" gives [A, B]; blank text
     * gives an empty list.
     */
    public static List<String> getVhcStd(DynamicObject curTripItemEntry) {
        List<String> vhcStd = Lists.newArrayList();
        String vhcStdText = curTripItemEntry.getString("textvehiclestandard");
        if (StringUtils.isNotBlank(vhcStdText)) {
            vhcStd.addAll(Arrays.stream(vhcStdText.split("，"))
                    .map(String::trim)
                    .collect(Collectors.toList()));
        }
        return vhcStd;
    }

    /**
     * 判断是否超标/达标
     * <p>
     * 行程关联的发票的所有座位等级都在车票标准列表中
     *
     * @param model
     * @param attribute 费用类型
     * @return
     */
    public static boolean isOverVhcStd(IDataModel model, String attribute) {
        // Seat grades come from a multi-select base-data field, read through each row's
        // fbasedataid name.
        DynamicObjectCollection mulseatgrade = (DynamicObjectCollection) model.getValue("mulseatgrade");
        String vhc = (String) model.getValue("textvehiclestandard");
        List<String> vhcStd = Arrays.stream(vhc.split("，")).collect(Collectors.toList());
        List<String> seat = mulseatgrade.stream()
                .map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name"))
                .collect(Collectors.toList());

        // mulseatgrade 为空时视为达标
        logger.info("座位等级 ：" + seat + ", 标准 ： " + vhcStd);
        // Grades that map to no enum are dropped before comparing, so an unrecognised seat grade
        // never counts as over the standard.
        return !vhcStdContainAllSeatGrade(vhcStd, seat, attribute);
    }

    /**
     * 车票标准列表是否包含所有关联单据等级
     *
     * @param vhcStd     车票标准列表
     * @param seatGrade  车票等级
     * @param attribute  费用类型
     * @return
     */
    public static boolean vhcStdContainAllSeatGrade(List<String> vhcStd, List<String> seatGrade, String attribute) {
        // Both sides are reduced to enum keys, so a name and its code compare equal, e.g. "二等座"
        // and "03" both become tain_13's key.
        Set<String> vhcStdKey = vhcStd.stream().map(vhc -> getVhcSeatGrade(vhc, attribute))
                .filter(vhc -> vhc != null)
                .map(vhc -> vhc[1])
                .collect(Collectors.toSet());
        Set<String> seatGradeKey = seatGrade.stream().map(vhc -> getVhcSeatGrade(vhc, attribute))
                .filter(vhc -> vhc != null)
                .map(vhc -> vhc[1])
                .collect(Collectors.toSet());
        return vhcStdKey.containsAll(seatGradeKey);
    }

    /**
     * 由车票标准判断是否超标
     *
     * @param dataEntity
     * @param tripItemEntryId 行程明细ID
     * @param vhcStd
     * @return
     */
    public static boolean isOverVhcStd(DynamicObject dataEntity, long tripItemEntryId, List<String> vhcStd) {
        // 根据行程ID，取关联单据明细，取发票表头的行程ID关联的发票
        Set<Long> invoiceHeadIds = dataEntity.getDynamicObjectCollection("invoiceitementry")
                .stream()
                .filter(invoiceItemEntry -> Objects.equals(tripItemEntryId, invoiceItemEntry.getLong("itementryid")))
                .map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

        // 发票列表中超标的
        final boolean isOverStd = dataEntity.getDynamicObjectCollection("invoiceentry")
                .stream()
                .filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                .anyMatch(invoiceEntry -> !vhcStd.contains(invoiceEntry.getString("seatgrade")));
        // This overload compares the raw invoice seatgrade text to vhcStd with exact equality and
        // no enum mapping; it is true as soon as one linked invoice's grade is missing from the
        // list.
        return isOverStd;
    }

    /**
     * 获取行程关联发票的座位等级
     *
     * @param dataEntity
     * @param tripItemEntryId 行程明细ID
     * @param tripItemIndex   行程明细行的索引
     * @param attribute
     */
    public static List<String> setExpenseSeatGrade(DynamicObject dataEntity, long tripItemEntryId, int tripItemIndex, String attribute) {
        // 根据行程ID，取关联单据明细，取发票表头的行程ID关联的发票
        Set<Long> invoiceHeadIds = dataEntity.getDynamicObjectCollection("invoiceitementry")
                .stream()
                .filter(invoiceItemEntry -> Objects.equals(tripItemEntryId, invoiceItemEntry.getLong("itementryid")))
                .map(invoiceItemEntry -> invoiceItemEntry.getLong("invoiceheadentryid"))
                .collect(Collectors.toSet());

        // Collected into a Set, so duplicate grades across invoices appear once; blank grades are
        // skipped.
        Set<String> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry")
                .stream()
                .filter(invoiceEntry -> invoiceHeadIds.contains(invoiceEntry.getPkValue()))
                .filter(invoiceEntry -> StringUtils.isNotBlank(invoiceEntry.getString("seatgrade")))
                .map(invoiceEntry -> invoiceEntry.getString("seatgrade"))
                .collect(Collectors.toSet());

        // Returns enum keys (index 1) for recognised grades only; the order follows the HashSet
        // and is not fixed.
        List<String> seatgrades = invoiceList.stream()
                .map(seatgrade -> getVhcSeatGrade(seatgrade, attribute))
                .filter(seatgrade -> seatgrade != null)
                .map(seatgrade -> seatgrade[1])
                .collect(Collectors.toList());
        return seatgrades;
    }

    /**
     * @param vhcName 车票等级
     * @param attribute 费用类型
     * @return
     */
    public static String[] getVhcSeatGrade(String vhcName, String attribute) {
        // The switch statements below call hashCode on their argument and would throw on null, so
        // null is answered here.
        if (vhcName == null) {
            return null;
        }
        SeatGradeType sgt = null;
        // The attribute picks the grade table; any code other than train, ship or air leaves sgt
        // null and the method returns null.
        if (StringUtils.equals(attribute,EXPENSE_ITEM_TRAIN)) {
            sgt = getTrainSeatGrade(vhcName);
        } else if (StringUtils.equals(attribute,EXPENSE_ITEM_SHIP)) {
            sgt = getShipSeatGrade(vhcName);
        } else if (StringUtils.equals(attribute,EXPENSE_ITEM_AIR)) {
            sgt = getAirSeatGrade(vhcName);
        }
        logger.info("座位等级：" + vhcName + "， 属性：" + attribute + "，枚举：" + sgt);
        if (sgt != null) {
            String sValue = sgt.getKey();
            String sTittle = sgt.getName();
            // The pair is {name, key}; callers read index 1 to get the key.
            return new String[]{sTittle, sValue};
        } else {
            return null;
        }
    }

    /**
     * The result always has at least one entry: the travellers from the multi-select field,
     * otherwise the line's single traveler, otherwise the applier.
     */
    public static List<Object> getTripUserId(DynamicObject dataEntity, DynamicObject curTripEntry) {
        List<Object> allTravlerId = Lists.newArrayList();
        Long userId = (Long) dataEntity.getDynamicObject("applier").getPkValue();
        // travelers is read only when the entry's type defines that property, since not every trip
        // entry type has it.
        if (curTripEntry.getDynamicObjectType().getProperty("travelers") != null) {
            DynamicObjectCollection traveler = curTripEntry.getDynamicObjectCollection("travelers");
            if (traveler != null && !traveler.isEmpty()) {
                // Rows with no base-data object are skipped, so a travelers collection holding
                // only such rows still falls through to the fallback.
                List<Object> travelersList = traveler.stream().filter(trav -> trav.getDynamicObject("fbasedataid") != null)
                        .map(trav -> trav.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toList());
                allTravlerId.addAll(travelersList);
            }
        }
        if (allTravlerId.isEmpty()) {
            DynamicObject traveler = curTripEntry.getDynamicObject("traveler");
            if (traveler != null) {
                userId = (Long) traveler.getPkValue();
            }
            allTravlerId.add(userId);
        }
        return allTravlerId;
    }

    public static TrainSeatGradeType getTrainSeatGrade(String trainName) {
        // Matches the grade name or its two-digit code; several inputs share a grade, e.g. "动卧",
        // "04", "一等卧" and "11" all give tain_14; anything else gives null.
        switch (trainName) {
            case "商务座":
            case "01":
                return TrainSeatGradeType.tain_11;
            case "特等座":
            case "00":
                return TrainSeatGradeType.tain_00;
            case "一等座":
            case "02":
                return TrainSeatGradeType.tain_12;
            case "二等座":
            case "03":
                return TrainSeatGradeType.tain_13;
            case "动卧":
            case "04":
            case "一等卧":
            case "11":
                return TrainSeatGradeType.tain_14;
            case "高级软卧":
            case "05":
                return TrainSeatGradeType.tain_15;
            case "软卧":
            case "06":
                return TrainSeatGradeType.tain_16;
            case "硬卧":
            case "07":
            case "二等卧":
            case "12":
                return TrainSeatGradeType.tain_17;
            case "软座":
            case "08":
                return TrainSeatGradeType.tain_18;
            case "硬座":
            case "09":
                return TrainSeatGradeType.tain_19;
            case "无座":
            case "10":
                return TrainSeatGradeType.tain_20;
            default:
                return null;
        }
    }

    public static AirSeatGradeType getAirSeatGrade(String airName) {
        switch (airName) {
            case "头等舱":
            case "01":
                return AirSeatGradeType.air_A;
            // Three spellings plus code "02" all give air_B.
            case "公务/商务舱":
            case "商务舱":
            case "公务舱":
            case "02":
                return AirSeatGradeType.air_B;
            case "经济舱":
            case "03":
                return AirSeatGradeType.air_C;
            default:
                // 无匹配到的座位等级
                return null;
        }
    }

    public static ShipSeatGradeType getShipSeatGrade(String airName) {
        switch (airName) {
            // Ship grades use codes "21" to "27" next to their names.
            case "特等舱":
            case "21":
                return ShipSeatGradeType.ship_A;
            case "一等舱":
            case "22":
                return ShipSeatGradeType.ship_B;
            case "二等舱":
            case "23":
                return ShipSeatGradeType.ship_C;
            case "三等舱":
            case "24":
                return ShipSeatGradeType.ship_D;
            case "四等舱":
            case "25":
                return ShipSeatGradeType.ship_E;
            case "五等舱":
            case "26":
                return ShipSeatGradeType.ship_F;
            case "坐席":
            case "27":
                return ShipSeatGradeType.ship_G;
            default:
                return null;
        }
    }

    /**
     *  车船机等级模糊匹配
     * @param vhcName
     * @return
     */
    public static TrainSeatGradeType getFuzzyMatchingTrainSeatGrade(String vhcName){
        // Checks run in this order and the first contained name wins, so text containing several
        // grade names resolves to the earliest one checked; tain_21 and tain_22 names fold into
        // tain_16 and tain_17.
        if (vhcName.contains(TrainSeatGradeType.tain_11.getName())){
            return TrainSeatGradeType.tain_11;
        }else if(vhcName.contains(TrainSeatGradeType.tain_00.getName())){
            return TrainSeatGradeType.tain_00;
        }else if(vhcName.contains(TrainSeatGradeType.tain_12.getName())){
            return TrainSeatGradeType.tain_12;
        }else if(vhcName.contains(TrainSeatGradeType.tain_13.getName())){
            return TrainSeatGradeType.tain_13;
        }else if(vhcName.contains(TrainSeatGradeType.tain_14.getName())){
            return TrainSeatGradeType.tain_14;
        }else if(vhcName.contains(TrainSeatGradeType.tain_15.getName())){
            return TrainSeatGradeType.tain_15;
        }else if(vhcName.contains(TrainSeatGradeType.tain_16.getName()) || vhcName.contains(TrainSeatGradeType.tain_21.getName())){
            return TrainSeatGradeType.tain_16;
        }else if(vhcName.contains(TrainSeatGradeType.tain_17.getName()) || vhcName.contains(TrainSeatGradeType.tain_22.getName())){
            return TrainSeatGradeType.tain_17;
        }else if(vhcName.contains(TrainSeatGradeType.tain_18.getName())){
            return TrainSeatGradeType.tain_18;
        }else if(vhcName.contains(TrainSeatGradeType.tain_19.getName())){
            return TrainSeatGradeType.tain_19;
        }else if(vhcName.contains(TrainSeatGradeType.tain_20.getName())){
            return TrainSeatGradeType.tain_20;
        }else{
            return null;
        }
    }

    public static AirSeatGradeType getFuzzyMatchingAirSeatGrade(String vhcName){
        //只取字段的前两个字符进行比较
        if (vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_A.getName()))){
            return AirSeatGradeType.air_A;
        }else if(vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_D.getName()))
                || vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_E.getName()))){
            // A match on the air_D or air_E prefix returns air_B.
            return AirSeatGradeType.air_B;
        }else if(vhcName.contains(getSubStringVhcName(AirSeatGradeType.air_C.getName()))){
            return AirSeatGradeType.air_C;
        }else{
            return null;
        }
    }

    /**
     * Null or a string shorter than two characters is returned unchanged.
     */
    private static String getSubStringVhcName(String vhcName){
        if(vhcName != null && vhcName.length()>=2){
            vhcName = vhcName.substring(0,2);
        }
        return vhcName;
    }

    /**
     * 车票等级模糊匹配
     * @param vhcName
     * @param attribute
     * @return
     */
    public static String[] getFuzzyMatchingVhcSeatGrade(String vhcName, String attribute) {
        if (vhcName == null) {
            return null;
        }
        SeatGradeType sgt;
        // Every attribute other than train, including ship, goes through the air matcher.
        if (StringUtils.equals(attribute,EXPENSE_ITEM_TRAIN)) {
            sgt = getFuzzyMatchingTrainSeatGrade(vhcName);
        } else {
            sgt = getFuzzyMatchingAirSeatGrade(vhcName);
        }

        logger.info("座位等级：" + vhcName + "， 属性：" + attribute + "，枚举：" + sgt);
        if (sgt != null) {
            String sValue = sgt.getKey();
            String sTittle = sgt.getName();
            return new String[]{sTittle, sValue};
        } else {
            return null;
        }
    }

    /**
     *
     * 由座位等级名称获取基础资料对象
     * @param vhcName
     * @param number
     * @return
     */
    public static DynamicObject getMulSeatGradeBasedataId(String vhcName, String number) {
        // Both name and number must match; the record is read through the cache with only id,
        // name, attribute and number loaded.
        QFilter qf = new QFilter("name", "=", vhcName);
        qf.and(new QFilter("number", "=", number));
        DynamicObject seatGradeDyn = BusinessDataServiceHelper.loadSingleFromCache(
                "er_seatgradestd", "id,name,attribute,number",new QFilter[]{qf});
        if (seatGradeDyn != null) {
            return seatGradeDyn;
        } else {
            return null;
        }
    }

    /**
     * 必须同时满足，行程区域中有此城市、行程区域企业范围覆盖报销人、行程区域启用状态=启用
     *
     * @param cityId
     * @param tripareaOrgCtrlFilter
     * @return
     */
    public static DynamicObject getTripAreaByCityIdAndCompanyId(Long cityId, QFilter tripareaOrgCtrlFilter) {
        // A trip area must contain the city in its entry rows and be enabled; the org-control
        // filter is added only when given, so a null filter leaves company scope unchecked.
        QFilter filter = new QFilter("entryentity.city.id", "=", cityId);
        filter.and(new QFilter("enable", "=", true));
        if (null != tripareaOrgCtrlFilter) {
            filter.and(tripareaOrgCtrlFilter);
        }
        return BusinessDataServiceHelper.loadSingleFromCache("er_triparea", "id", new QFilter[]{filter});
    }

}
