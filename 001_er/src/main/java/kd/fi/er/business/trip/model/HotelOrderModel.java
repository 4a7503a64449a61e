/*
 * Holds one hotel order as a plain bean: city, hotel, room count and type, over-standard
 * description, stay dates, room, service and refund fees, status, and the names of the booker,
 * traveler and department. The constructor sets the inherited orderHandle, operationType and
 * billFormId fields. billFormId is given the same name as the @KDTripEntity annotation,
 * er_hotelbill. The nested OrderStatus enum gives each constant a numeric status code string.
 * addExistDataFilter extends the parent's existing-data filter with the source traveler id.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelOrderDao;

/**
 * 酒店订单对象模型
 */
@KDTripEntity(name="er_hotelbill")
public class HotelOrderModel extends AbstractOrderModel{
	
	private String cityName; // 订单城市
	private String hotelName; // 酒店名称
	private int roomCount;//房间数
	private String roomStyleName;  // 房型
	private String overDesc; // 超标描述
	
	private Date checkinDate; // 入住时间
	private Date checkoutDate;
	/**
	 * Marked ignore, so annotation readers that honour it leave this field out of their field
	 * lists, as getQueryField does. addExistDataFilter below still reads it.
	 */
	@KDTripField(ignore = true)
	private String sourceTravelerId; // 原出行人id

	private BigDecimal roomAmount; // 房费
	private BigDecimal serviceFee; // 服务费

	/**
	 * 退房费
	 */
	private BigDecimal unbookFee;

	/**
	 * Also kept out of annotation-driven field lists. orderStatusName below holds the text form,
	 * and the two are set independently of each other.
	 */
	@KDTripField(ignore = true)
	private OrderStatus orderStatus; // 订单状态
	
	private String orderStatusName; // 订单状态

	private String bookedName;
	private String travelerName;
	private String hotelAddress;
	//订单预定部门
	private String bookeddept;
	
	public HotelOrderModel() {
		orderHandle = new HotelOrderDao();
		operationType = AbstractOrderModel.OperationType.A;
		billFormId = "er_hotelbill";
	}

	public enum OrderStatus {

		A(getA(),"1"),
		B(getB(),"2"),
		C(getC(),"3"),
		D(getD(),"4"),
		E(getE(),"5"),
		F(getF(),"6"),
		G(getG(),"7"),
		H(getH(),"8"),
		I(getI(),"10"),
		J(getJ(),"14"),
		M(getM(),"9999"),
		;
		/**
		 * These loaders are static so the constant initialisers above can call them. getA and getD
		 * load the same resource key, HotelOrderModel_0, so A and D get the same text.
		 */
		private static String getA(){
			return ResManager.loadKDString("待审批", "HotelOrderModel_0", "fi-er-business", new Object[0]);
		}
		private static String getB(){
			return ResManager.loadKDString("待支付", "HotelOrderModel_1", "fi-er-business", new Object[0]);
		}
		private static String getC(){
			return ResManager.loadKDString("待确认", "HotelOrderModel_2", "fi-er-business", new Object[0]);
		}
		private static String getD(){
			return ResManager.loadKDString("待审批", "HotelOrderModel_0", "fi-er-business", new Object[0]);
		}
		private static String getE(){
			return ResManager.loadKDString("已确认", "HotelOrderModel_3", "fi-er-business", new Object[0]);
		}
		private static String getF(){
			return ResManager.loadKDString("满房", "HotelOrderModel_4", "fi-er-business", new Object[0]);
		}
		private static String getG(){
			return ResManager.loadKDString("已离店", "HotelOrderModel_5", "fi-er-business", new Object[0]);
		}
		private static String getH(){
			return ResManager.loadKDString("待退订", "HotelOrderModel_6", "fi-er-business", new Object[0]);
		}
		private static String getI(){
			return ResManager.loadKDString("已退订", "HotelOrderModel_7", "fi-er-business", new Object[0]);
		}
		private static String getJ(){
			return ResManager.loadKDString("已取消", "HotelOrderModel_8", "fi-er-business", new Object[0]);
		}
		private static String getM(){
			return ResManager.loadKDString("未知", "HotelOrderModel_9", "fi-er-business", new Object[0]);
		}

		/**
		 * The "" default is always overwritten, because every constant goes through the
		 * constructor.
		 */
		private String key = "";

		/**
		 * return1 is accepted but not stored, so the constant keeps no text; key is the only
		 * state.
		 */
		OrderStatus(String return1, String key) {
			this.key = key;
		}

		/**
		 * Returns the code string, not the loaded text; for example, B.getKey() is "2".
		 */
		public String getKey() {
			return key;
		}
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getHotelName() {
		return hotelName;
	}

	public void setHotelName(String hotelName) {
		this.hotelName = hotelName;
	}

	public int getRoomCount() {
		return roomCount;
	}

	public void setRoomCount(int roomCount) {
		this.roomCount = roomCount;
	}

	public String getRoomStyleName() {
		return roomStyleName;
	}

	public void setRoomStyleName(String roomStyleName) {
		this.roomStyleName = roomStyleName;
	}

	public String getOverDesc() {
		return overDesc;
	}

	public void setOverDesc(String overDesc) {
		this.overDesc = overDesc;
	}

	public Date getCheckinDate() {
		return checkinDate;
	}

	public void setCheckinDate(Date checkinDate) {
		this.checkinDate = checkinDate;
	}

	public Date getCheckoutDate() {
		return checkoutDate;
	}

	public void setCheckoutDate(Date checkoutDate) {
		this.checkoutDate = checkoutDate;
	}

	public String getSourceTravelerId() {
		return sourceTravelerId;
	}

	public void setSourceTravelerId(String sourceTravelerId) {
		this.sourceTravelerId = sourceTravelerId;
	}

	public BigDecimal getRoomAmount() {
		return roomAmount;
	}

	public void setRoomAmount(BigDecimal roomAmount) {
		this.roomAmount = roomAmount;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public BigDecimal getUnbookFee() {
		return unbookFee;
	}

	public void setUnbookFee(BigDecimal unbookFee) {
		this.unbookFee = unbookFee;
	}

	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	public String getOrderStatusName() {
		return orderStatusName;
	}

	public void setOrderStatusName(String orderStatusName) {
		this.orderStatusName = orderStatusName;
	}

	public String getBookedName() {
		return bookedName;
	}

	public void setBookedName(String bookedName) {
		this.bookedName = bookedName;
	}

	public String getTravelerName() {
		return travelerName;
	}

	public void setTravelerName(String travelerName) {
		this.travelerName = travelerName;
	}

	public String getHotelAddress() {
		return hotelAddress;
	}

	public void setHotelAddress(String hotelAddress) {
		this.hotelAddress = hotelAddress;
	}

	public String getBookeddept() {
		return bookeddept;
	}

	public void setBookeddept(String bookeddept) {
		this.bookeddept = bookeddept;
	}

	/**
	 * The parent's filter additions run first. Then sourceTravelerId is appended to the user
	 * filter exactly as it is set on this order.
	 */
	@Override public void addExistDataFilter(ExistDataModel existData) {
		super.addExistDataFilter(existData);
		existData.getUserFilter().add(this.sourceTravelerId);
	}
}
