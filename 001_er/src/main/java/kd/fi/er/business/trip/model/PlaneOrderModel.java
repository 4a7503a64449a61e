/*
 * Holds one flight booking for the er_planebill bill as a plain bean: route, flight, cabin, fare
 * parts, refund and change details, itinerary data, and two status values. The constructor fills
 * the inherited orderHandle, operationType and billFormId, so each instance gets its own
 * PlaneOrderDao and the bill id that the class annotation also names. The fare amounts carry
 * KDTripField with orderUpdateCol = true. sourcetravelerid, orderStatus, ticketStatus and
 * downloadlink carry ignore = true. The nested OrderStatus and TicketStatus enums expose string
 * keys through getKey. addExistDataFilter extends the inherited filter with the traveler id.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.PlaneOrderDao;

/**
 * This entity name and the billFormId set in the constructor are both er_planebill, but nothing in
 * the code links them, so changing one leaves the other as it was.
 */
@KDTripEntity(name = "er_planebill")
public class PlaneOrderModel extends AbstractOrderModel{

    /**
     *PNR码
     */
    private String pnr;
    /**
     *票号
     */
    private String ticketNum;
    /**
     * 超标描述
     */
    private String overDesc;
    /**
     *	退票原因
     */
    private String refundReason;
    /**
     * 改签原因
     */
    private String changeReason;
    /**
     *改签类型
     */
    private String changeType;
    /**
     *起飞城市代码
     */
    private String fromCity;
    /**
     *起飞城市
     */
    private String fromCityName;
    /**
     *起飞机场代码
     */
    private String takeoffPort;
    /**
     *起飞机场
     */
    private String takeoffPortName;
    /**
     *	到达城市代码
     */
    private String toCity;
    /**
     *到达城市
     */
    private String toCityName;
    /**
     *到达机场代码
     */
    private String landingPort;
    /**
     * Display name paired with the landingPort code, following the same code-and-name pattern as
     * fromCity/fromCityName and takeoffPort/takeoffPortName.
     */
    private String landingPortName;
    /**
     *航班公司代码
     */
    private String airline;
    /**
     *航班公司名字
     */
    private String airlineName;
    /**
     *航班号码
     */
    private String flightNo;
    /**
     *舱位代码
     */
    private String cabin;
    /**
     *是否超标
     */
    private String overflag;
    /**
     * 申请人
     */
    @KDTripField(ignore = true)
    private String sourcetravelerid;
    /**
     * 订单状态
     */
    @KDTripField(ignore = true)
    private OrderStatus orderStatus = OrderStatus.A;
    /**
     * 机票状态
     */
    @KDTripField(ignore = true)
    private TicketStatus ticketStatus = TicketStatus.B;
    /**
     * 机票价格
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal ticketPrice;
    /**
     * 折扣
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal discount;
    /**
     * 基建费
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal airportPrice;
    /**
     * 税金
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal tax;
    /**
     * 燃油费
     */

    @KDTripField(orderUpdateCol = true)
    private BigDecimal fuelPrice;
    /**
     * 退票金额
     */

    @KDTripField(orderUpdateCol = true)
    private BigDecimal refundAmount;
    // 加签费
    @KDTripField(orderUpdateCol = true)
    private BigDecimal endorsementAmount;
    // 保险费
    @KDTripField(orderUpdateCol = true)
    private BigDecimal assuranceAmount;
    /**
     * 服务费
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal serviceFee;
    /**
     * 行业平均价
     */
    @KDTripField(orderUpdateCol = true)
    private BigDecimal standPrice;

    /**
     * 未选择低价原因
     */
    private String chooseNotMinReason;
    /**
     * 舱等
     */
    private String cabinClass;
    /**
     * Departure and arrival are java.util.Date values here, while TrainImageModel keeps its times
     * as strings.
     */
    private Date takeoffTime;
    private Date landingTime;
    // 申请人名称
    private String travelername;
    // 订单预订人名称
    private String bookedname;
    /**
     * 订单状态描述
     */
    private String orderStatusName;
    /**
     * 行程单日期
     */
    private Date itinerarydate;
    /**
     * 行程单号
     */
    private String itinerarynum;

    /**
     * 行程单下载地址
     */
    @KDTripField(ignore = true)
    private String downloadlink;

    /**
     * 最低价
     */
    private BigDecimal lowestPirce;

    /**
     * 其他费用
     */
    private BigDecimal otherAmount;

    /**
     * 是否选择最低价
     */
    private String isLowestPirce;

    /**
     * 图片后缀
     */
    private String imageSuffixes;


    /**
     * otherAmount has no KDTripField flag, unlike the fee amounts above that set orderUpdateCol =
     * true; lowestPirce is likewise unflagged.
     */
    public BigDecimal getOtherAmount( ) {
        return otherAmount;
    }

    public void setOtherAmount( BigDecimal otherAmount ) {
        this.otherAmount = otherAmount;
    }

    /**
     * Order states, each declared with a display text and a string key; only the key is read back,
     * through getKey, and a new model starts at A, whose key is 40000.
     */
    public enum OrderStatus {
        A(getA(),"40000"),
        B(getB(),"50301"),
        C(getC(),"50302"),
        D(getD(),"50201"),
        E(getE(),"50202"),
        F(getF(),"10000"),
        G(getG(),"20000"),
        H(getH(),"40100"),
        I(getI(),"50203"),
        // 改签失败
        J(getJ(),"55555"),
        // 改签已取消
        K(getK(),"55554"),
        L(getL(),"30000"),
        /**
         * M uses resource id PlaneOrderModel_14, because ids 12 and 13 belong to TicketStatus A
         * and B.
         */
        M(getM(),"9999");

        /**
         * Set once in the constructor and never reassigned; it is the only state each constant
         * keeps.
         */
        private String key;
        /**
         * The texts come from private static methods because an enum constant's arguments are
         * evaluated before the enum's static fields are set, and static methods may still be
         * called then. Each method runs once, while the enum class is being initialised.
         */
        private static String getA(){
            return ResManager.loadKDString("已出票", "PlaneOrderModel_0", "fi-er-business", new Object[0]);
        }
        private static String getB(){
            return ResManager.loadKDString("改签中", "PlaneOrderModel_1", "fi-er-business", new Object[0]);
        }
        private static String getC(){
            return ResManager.loadKDString("已改签", "PlaneOrderModel_2", "fi-er-business", new Object[0]);
        }
        private static String getD(){
            return ResManager.loadKDString("退票中", "PlaneOrderModel_3", "fi-er-business", new Object[0]);
        }
        private static String getE(){
            return ResManager.loadKDString("已退票", "PlaneOrderModel_4", "fi-er-business", new Object[0]);
        }
        private static String getF(){
            return ResManager.loadKDString("已提交", "PlaneOrderModel_5", "fi-er-business", new Object[0]);
        }
        private static String getG(){
            return ResManager.loadKDString("已预订", "PlaneOrderModel_6", "fi-er-business", new Object[0]);
        }
        private static String getH(){
            return ResManager.loadKDString("出票中", "PlaneOrderModel_7", "fi-er-business", new Object[0]);
        }
        private static String getI(){
            return ResManager.loadKDString("已部分出票", "PlaneOrderModel_8", "fi-er-business", new Object[0]);
        }
        private static String getJ(){
            return ResManager.loadKDString("改签失败", "PlaneOrderModel_9", "fi-er-business", new Object[0]);
        }
        private static String getK(){
            return ResManager.loadKDString("改签已取消", "PlaneOrderModel_10", "fi-er-business", new Object[0]);
        }
        private static String getL(){
            return ResManager.loadKDString("已取消", "PlaneOrderModel_11", "fi-er-business", new Object[0]);
        }
        private static String getM(){
            return ResManager.loadKDString("未知", "PlaneOrderModel_14", "fi-er-business", new Object[0]);
        }



        OrderStatus(String name, String key) {
            this.key = key;
        }

        /**
         * Returns the code string given at declaration, for example 50202 for E or 9999 for M.
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * Ticket usage states keyed by uppercase English codes rather than numeric strings; a new
     * model starts at B, whose key is UNUSED.
     */
    public enum TicketStatus {
        A(getA(),"USED"),B(getB(),"UNUSED"),C(getC(),"REFOUND"),D(getD(),"CHANGED");

        private String key;

        private static String getA(){
            return ResManager.loadKDString("已使用", "PlaneOrderModel_12", "fi-er-business", new Object[0]);
        }
        private static String getB(){
            return ResManager.loadKDString("未使用", "PlaneOrderModel_13", "fi-er-business", new Object[0]);
        }
        /**
         * C and D reuse OrderStatus's resource ids PlaneOrderModel_4 and PlaneOrderModel_2, so the
         * refunded and changed texts come from the same entries in both enums.
         */
        private static String getC(){
            return (ResManager.loadKDString("已退票", "PlaneOrderModel_4", "fi-er-business", new Object[0]));
        }
        private static String getD(){
            return (ResManager.loadKDString("已改签", "PlaneOrderModel_2", "fi-er-business", new Object[0]));
        }
        TicketStatus(String name, String key) {
            this.key = key;
        }

        /**
         * Returns the key exactly as written in the constant list, for example CHANGED for D.
         */
        public String getKey() {
            return key;
        }
    }

    /**
     * Takes no arguments and sets the three inherited fields on every construction, so no two
     * instances share a PlaneOrderDao.
     */
    public PlaneOrderModel(){
        orderHandle = new PlaneOrderDao();

        // Plane orders are fixed to OperationType.B at construction.
        operationType = OperationType.B;
        // Same string as the KDTripEntity name on the class.
        billFormId = "er_planebill";
    }

    public String getPnr( ) {
        return pnr;
    }

    public void setPnr( String pnr ) {
        this.pnr = pnr;
    }

    public String getTicketNum( ) {
        return ticketNum;
    }

    public void setTicketNum( String ticketNum ) {
        this.ticketNum = ticketNum;
    }

    public String getOverDesc( ) {
        return overDesc;
    }

    public void setOverDesc( String overDesc ) {
        this.overDesc = overDesc;
    }

    public String getRefundReason( ) {
        return refundReason;
    }

    public void setRefundReason( String refundReason ) {
        this.refundReason = refundReason;
    }

    public String getChangeReason( ) {
        return changeReason;
    }

    public void setChangeReason( String changeReason ) {
        this.changeReason = changeReason;
    }

    public String getChangeType( ) {
        return changeType;
    }

    public void setChangeType( String changeType ) {
        this.changeType = changeType;
    }

    public String getFromCity( ) {
        return fromCity;
    }

    public void setFromCity( String fromCity ) {
        this.fromCity = fromCity;
    }

    public String getFromCityName( ) {
        return fromCityName;
    }

    public void setFromCityName( String fromCityName ) {
        this.fromCityName = fromCityName;
    }

    public String getTakeoffPort( ) {
        return takeoffPort;
    }

    public void setTakeoffPort( String takeoffPort ) {
        this.takeoffPort = takeoffPort;
    }

    public String getTakeoffPortName( ) {
        return takeoffPortName;
    }

    public void setTakeoffPortName( String takeoffPortName ) {
        this.takeoffPortName = takeoffPortName;
    }

    public String getToCity( ) {
        return toCity;
    }

    public void setToCity( String toCity ) {
        this.toCity = toCity;
    }

    public String getToCityName( ) {
        return toCityName;
    }

    public void setToCityName( String toCityName ) {
        this.toCityName = toCityName;
    }

    public String getLandingPort( ) {
        return landingPort;
    }

    public void setLandingPort( String landingPort ) {
        this.landingPort = landingPort;
    }

    public String getLandingPortName( ) {
        return landingPortName;
    }

    public void setLandingPortName( String landingPortName ) {
        this.landingPortName = landingPortName;
    }

    public String getAirline( ) {
        return airline;
    }

    public void setAirline( String airline ) {
        this.airline = airline;
    }

    public String getAirlineName( ) {
        return airlineName;
    }

    public void setAirlineName( String airlineName ) {
        this.airlineName = airlineName;
    }

    public String getFlightNo( ) {
        return flightNo;
    }

    public void setFlightNo( String flightNo ) {
        this.flightNo = flightNo;
    }

    public String getCabin( ) {
        return cabin;
    }

    public void setCabin( String cabin ) {
        this.cabin = cabin;
    }

    public String getOverflag( ) {
        return overflag;
    }

    public void setOverflag( String overflag ) {
        this.overflag = overflag;
    }

    /**
     * Although flagged ignore = true, this id is what addExistDataFilter adds to the user filter.
     */
    public String getSourcetravelerid( ) {
        return sourcetravelerid;
    }

    public void setSourcetravelerid( String sourcetravelerid ) {
        this.sourcetravelerid = sourcetravelerid;
    }

    public OrderStatus getOrderStatus( ) {
        return orderStatus;
    }

    /**
     * No null check: passing null replaces the default A, and a later getOrderStatus().getKey()
     * would then throw NullPointerException.
     */
    public void setOrderStatus( OrderStatus orderStatus ) {
        this.orderStatus = orderStatus;
    }

    public TicketStatus getTicketStatus( ) {
        return ticketStatus;
    }

    /**
     * Same as setOrderStatus: null replaces the default B, and getKey on the result would then
     * fail.
     */
    public void setTicketStatus( TicketStatus ticketStatus ) {
        this.ticketStatus = ticketStatus;
    }

    /**
     * Amounts are stored exactly as given; null means the value was never set and is not treated
     * as zero.
     */
    public BigDecimal getTicketPrice( ) {
        return ticketPrice;
    }

    public void setTicketPrice( BigDecimal ticketPrice ) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getDiscount( ) {
        return discount;
    }

    public void setDiscount( BigDecimal discount ) {
        this.discount = discount;
    }

    public BigDecimal getAirportPrice( ) {
        return airportPrice;
    }

    public void setAirportPrice( BigDecimal airportPrice ) {
        this.airportPrice = airportPrice;
    }

    public BigDecimal getFuelPrice( ) {
        return fuelPrice;
    }

    public void setFuelPrice( BigDecimal fuelPrice ) {
        this.fuelPrice = fuelPrice;
    }

    public BigDecimal getRefundAmount( ) {
        return refundAmount;
    }

    public void setRefundAmount( BigDecimal refundAmount ) {
        this.refundAmount = refundAmount;
    }

    public BigDecimal getEndorsementAmount( ) {
        return endorsementAmount;
    }

    public void setEndorsementAmount( BigDecimal endorsementAmount ) {
        this.endorsementAmount = endorsementAmount;
    }

    public BigDecimal getAssuranceAmount( ) {
        return assuranceAmount;
    }

    public void setAssuranceAmount( BigDecimal assuranceAmount ) {
        this.assuranceAmount = assuranceAmount;
    }

    public BigDecimal getServiceFee( ) {
        return serviceFee;
    }

    public void setServiceFee( BigDecimal serviceFee ) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getStandPrice( ) {
        return standPrice;
    }

    public void setStandPrice( BigDecimal standPrice ) {
        this.standPrice = standPrice;
    }

    public String getChooseNotMinReason( ) {
        return chooseNotMinReason;
    }

    public void setChooseNotMinReason( String chooseNotMinReason ) {
        this.chooseNotMinReason = chooseNotMinReason;
    }

    public String getCabinClass( ) {
        return cabinClass;
    }

    public void setCabinClass( String cabinClass ) {
        this.cabinClass = cabinClass;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference changes
     * this model's takeoff time.
     */
    public Date getTakeoffTime( ) {
        return takeoffTime;
    }

    /**
     * Keeps the caller's Date object rather than a copy; the same holds for landingTime and
     * itinerarydate.
     */
    public void setTakeoffTime( Date takeoffTime ) {
        this.takeoffTime = takeoffTime;
    }

    public Date getLandingTime( ) {
        return landingTime;
    }

    public void setLandingTime( Date landingTime ) {
        this.landingTime = landingTime;
    }

    /**
     * Runs the inherited filter setup first, then appends this order's traveler id, so the plane
     * filter is the base filter plus one traveler id.
     */
    @Override
    public void addExistDataFilter( ExistDataModel existData ) {
        super.addExistDataFilter(existData);
        // Adds the field as it currently stands, which is null if setSourcetravelerid was never
        // called.
        existData.getUserFilter().add(sourcetravelerid);
    }

    public String getTravelername( ) {
        return travelername;
    }

    public void setTravelername( String travelername ) {
        this.travelername = travelername;
    }

    public String getBookedname( ) {
        return bookedname;
    }

    public void setBookedname( String bookedname ) {
        this.bookedname = bookedname;
    }

    public String getOrderStatusName( ) {
        return orderStatusName;
    }

    public void setOrderStatusName( String orderStatusName ) {
        this.orderStatusName = orderStatusName;
    }

    public BigDecimal getTax( ) {
        return tax;
    }

    public void setTax( BigDecimal tax ) {
        this.tax = tax;
    }

    public Date getItinerarydate( ) {
        return itinerarydate;
    }

    public void setItinerarydate( Date itinerarydate ) {
        this.itinerarydate = itinerarydate;
    }

    public String getItinerarynum( ) {
        return itinerarynum;
    }

    public void setItinerarynum( String itinerarynum ) {
        this.itinerarynum = itinerarynum;
    }

    /**
     * Flagged ignore = true like the status fields, unlike itinerarynum and itinerarydate next to
     * it.
     */
    public String getDownloadlink( ) {
        return downloadlink;
    }

    public void setDownloadlink( String downloadlink ) {
        this.downloadlink = downloadlink;
    }

    /**
     * Paired with isLowestPirce, which is a String flag rather than a boolean, the same as
     * overflag.
     */
    public BigDecimal getLowestPirce( ) {
        return lowestPirce;
    }

    public void setLowestPirce( BigDecimal lowestPirce ) {
        this.lowestPirce = lowestPirce;
    }

    public String getIsLowestPirce( ) {
        return isLowestPirce;
    }

    public void setIsLowestPirce( String isLowestPirce ) {
        this.isLowestPirce = isLowestPirce;
    }

    /**
     * Same field name and type as imageSuffixes in TrainImageModel.
     */
    public String getImageSuffixes( ) {
        return imageSuffixes;
    }

    public void setImageSuffixes( String imageSuffixes ) {
        this.imageSuffixes = imageSuffixes;
    }
}
