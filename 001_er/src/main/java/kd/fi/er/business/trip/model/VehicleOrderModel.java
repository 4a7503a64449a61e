/*
 * Holds one vehicle-use order, bound to the "er_vehiclebill" entity through KDTripEntity and built
 * on AbstractOrderModel. The constructor fills in the inherited orderHandle with a VehicleOrderDao
 * and sets the bill form id and operation type. addExistDataFilter extends the parent's
 * existing-data filter with the booker id and, when present, the passenger. Three nested enums
 * pair each constant with the string key it carries. Most of the rest of the class is plain field
 * access.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.VehicleOrderDao;

/**
 * @description 用车订单
 */
@KDTripEntity(name = "er_vehiclebill")
public class VehicleOrderModel extends AbstractOrderModel {

	private String overDesc;
	/** 结算价 **/
	protected BigDecimal dealAmount;
	/**
	 * 订单状态
	 */
	@KDTripField(ignore = true)
	private OrderStatus orderStatus;

	/**
	 * 支付状态
	 */
	@KDTripField(ignore = true)
	private PaymentStatus paymentStatus;

	/**
	 * 服务类型
	 */
	@KDTripField(ignore = true)
	private VehicleType vehicleType;

	/**
	 * passegername is left unmarked, while passeger carries ignore = true and is the value that
	 * addExistDataFilter adds to the user filter.
	 */
	private String passegername; // 乘车人
	@KDTripField(ignore = true)
	private String passeger; // 乘车人
	private String bookedname; // 预订人
	@KDTripField(ignore = true)
	private String booknum; // 工号
	/**
	 * 用车时间(订单开始时间）
	 */
	private Date useTime;

	/**
	 * 上车地点
	 */
	private String departAddress;

	/**
	 * 下车地点
	 */
	private String arriveAddress;

	/**
	 * 供应商名称
	 */
	private String vendorName;
	/**
	 * 城市名称
	 */
	private String cityName;

	/**
	 * 用车原因
	 */
	@KDTripField(ignore = true)
	private String carControlType;

	/**
	 * 服务费
	 */
	private BigDecimal serviceFee;
	/**
	 * 备注
	 */
	private String remark;

	/**
	 * 距离
	 */
	private String distance;

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * The inherited handle, operation type and form id are set here, so every new instance is tied
	 * to VehicleOrderDao and "er_vehiclebill" before any filter or persistence call uses it.
	 */
	public VehicleOrderModel() {
		orderHandle = new VehicleOrderDao();
		operationType = OperationType.C;
		billFormId = "er_vehiclebill";
	}

	/**
	 * The parent's filter is built first and then appended to. sourceBookedId is always added.
	 * passeger is added only when it is neither null nor empty. For example, passeger "" leaves
	 * just the booker id added here.
	 */
	@Override
	public void addExistDataFilter(ExistDataModel existData) {
		super.addExistDataFilter(existData);
		existData.getUserFilter().add(sourceBookedId);
		if (StringUtils.isNotEmpty(passeger)) {
			existData.getUserFilter().add(passeger);
		}
	}

	/**
	 * Each constant carries a status word as its key, read back through getKey. UNKNOWN carries
	 * "9999" rather than a word. Only constant-to-key mapping exists here, with no lookup from key
	 * to constant.
	 */
	public enum OrderStatus {
		A("WaitReply"),
		B("WaitService"), 
		C("InService"), 
		D("EndService"), 
		E("Canceling"), 
		F("Canceled"), 
		G("Successful"),
		H("WaitPay"),
		I("Refunded"),
		J("PartialRefund"),
		K("DriverArrived"),
		UNKNOWN("9999");

		private String key;

		OrderStatus(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Payment state keys are two-letter codes, one per constant, in declaration order A to D.
	 */
	public enum PaymentStatus {
		A("WP"), 
		B("PP"), 
		C("PF"),
		D("PS");

		private String key;

		PaymentStatus(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	/**
	 * Service type keys are the digit strings "1" to "4", matching declaration order A to D.
	 */
	public enum VehicleType {
		A("1"), 
		B("2"), 
		C("3"),
		D("4");

		private String key;

		VehicleType(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}

	}

	public String getOverDesc() {
		return overDesc;
	}

	public void setOverDesc(String overDesc) {
		this.overDesc = overDesc;
	}

	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	public PaymentStatus getPaymentStatus() {
		return paymentStatus;
	}

	public void setPaymentStatus(PaymentStatus paymentStatus) {
		this.paymentStatus = paymentStatus;
	}

	public VehicleType getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(VehicleType vehicleType) {
		this.vehicleType = vehicleType;
	}

	public Date getUseTime() {
		return useTime;
	}

	public void setUseTime(Date useTime) {
		this.useTime = useTime;
	}

	public String getDepartAddress() {
		return departAddress;
	}

	public void setDepartAddress(String departAddress) {
		this.departAddress = departAddress;
	}

	public String getArriveAddress() {
		return arriveAddress;
	}

	public void setArriveAddress(String arriveAddress) {
		this.arriveAddress = arriveAddress;
	}

	public String getVendorName() {
		return vendorName;
	}

	public void setVendorName(String vendorName) {
		this.vendorName = vendorName;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public String getCarControlType() {
		return carControlType;
	}

	public void setCarControlType(String carControlType) {
		this.carControlType = carControlType;
	}

	public String getBookedname() {
		return bookedname;
	}

	public void setBookedname(String bookedname) {
		this.bookedname = bookedname;
	}

	public String getPassegername() {
		return passegername;
	}

	public void setPassegername(String passegername) {
		this.passegername = passegername;
	}

	public String getBooknum() {
		return booknum;
	}

	public void setBooknum(String booknum) {
		this.booknum = booknum;
	}

	public BigDecimal getDealAmount() {
		return dealAmount;
	}

	public void setDealAmount(BigDecimal dealAmount) {
		this.dealAmount = dealAmount;
	}

	public String getPasseger() {
		return passeger;
	}

	public void setPasseger(String passeger) {
		this.passeger = passeger;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
