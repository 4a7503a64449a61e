/*
 * Extends the ErCoreBaseBill key set with trip header keys, itinerary entry keys, and flags for
 * multiple legs and travellers, all as static string constants.
 */
package kd.fi.er.common.constant.formproperties.mainbill;

/**
 * 差旅申请单和差旅报销单共有属性、方法
 */
public class ErTripBaseBill extends ErCoreBaseBill{

    //差旅申请单、差旅报销单共有的头字段属性
    public static final String HEAD_AMOUNT = "amount";
    public static final String HEAD_USEDAMOUNT = "usedamount";
    public static final String HEAD_ENCASHAMOUNT = "encashamount";
    public static final String HEAD_SOURCEBILLID = "sourcebillid";
    public static final String HEAD_PAYAMOUNT = "payamount";
    public static final String HEAD_NOTPAYAMOUNT = "notpayamount";
    public static final String HEAD_ORIGIN = "origin";
    public static final String HEAD_CURRENCYSETTING = "currencysetting";
    /**
     * The r-prefixed header keys rfrom, rto, rvehicle, rstartdate, renddate, rfirstto and
     * rfirstenddate are distinct from the itinerary entry's from, to, vehicle, startdate and
     * enddate keys, so header and entry fields never share a string.
     */
    public static final String HEAD_RFROM = "rfrom";
    public static final String HEAD_RTO = "rto";
    public static final String HEAD_RVEHICLE = "rvehicle";
    public static final String HEAD_RSTARTDATE = "rstartdate";
    public static final String HEAD_RENDDATE = "renddate";
    public static final String HEAD_RFIRSTTO = "rfirstto";
    public static final String HEAD_RFIRSTENDDATE = "rfirstenddate";
    public static final String HEAD_TRIPTYPE = "triptype";
    public static final String HEAD_REPAYMENTDATE = "repaymentdate";
    public static final String HEAD_ISLOAN = "isloan";
    public static final String HEAD_EDITENTRY = "editentry";

    //行程信息字段属性
    public static final String TRIP_ENTRY = "tripentry";
    /**
     * TRIP_ keys from here name fields inside the tripentry entry.
     */
    public static final String TRIP_STARTDATE = "startdate";
    public static final String TRIP_ENDDATE = "enddate";
    public static final String TRIP_VEHICLE = "vehicle";
    public static final String TRIP_TRIPORIAMOUNT = "triporiamount";
    public static final String TRIP_TRIPEXCHANGERATE = "tripexchangerate";
    public static final String TRIP_TRIPCURRENCY = "tripcurrency";
    public static final String TRIP_QUOTETYPE = "tripquotetype";
    public static final String TRIP_TRIPAMOUNT = "tripamount";
    public static final String TRIP_ISTRIPMULCURRENCY = "istripmulcurrency";
    public static final String TRIP_FROM = "from";
    public static final String TRIP_TO = "to";
    public static final String TRIP_TRIPDAY = "tripday";
    public static final String TRIP_TRIPEXPENSEITEM = "tripexpenseitem";
    /**
     * budgetamount, entrycostdept and entrycostcompany are the same strings used by the
     * detail-entry keys in ErExpenseBaseBill and ErCoreBaseBill, declared again here under TRIP_
     * names.
     */
    public static final String TRIP_BUDGETAMOUNT = "budgetamount";
    public static final String TRIP_ENTRYCOSTDEPT = "entrycostdept";
    public static final String TRIP_ENTRYCOSTCOMPANY = "entrycostcompany";
    /**
     * vehicles is a key separate from the single vehicle key above.
     */
    public static final String TRIP_VEHICLES = "vehicles";
    //同行人
    public static final String TRIP_ISTRAVELERS = "istravelers";
    public static final String TRIP_TRAVELERSSAMESTD = "travelerssamestd";
    public static final String TRIP_TRAVELERS = "travelers";
    public static final String MUL_BASEDID = "fbasedataid";

    //行程状态
    public static final String TRIPENTRYSTATUS = "tripentrystatus";

    //多程、多人行程字段
    public static final String TRIP_MULWAYTO = "mulwayto";
    /**
     * ismulwayto and ismultravelers are is-prefixed flag keys beside the mulwayto field key,
     * following the same pattern as istravelers.
     */
    public static final String TRIP_ISMULWAYTO = "ismulwayto";
    public static final String TRIP_ISMULTRAVELERS = "ismultravelers";

    /** 日期联动是否改变明细日期控制 **/
    public static final String TRIP_DATE_NOT_CHANGE_DETAIL_DATE = "tripdatenotchangedetail";
}
