/*
 * Detail row of a meal checking bill: order status, meal time and city, dinner scene, service fee,
 * and shop name and address. The constructor sets the inherited handle, operationType and
 * billFormId fields. billFormId matches the @KDTripEntity name er_mealcheckingbill.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.MealCheckingDetailDao;

/**
 * 订餐对账单明细
 *
 */
@KDTripEntity(name = "er_mealcheckingbill")
public class MealCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

	/**
	 * ignore=true keeps this field out of annotation-driven field lists such as the one
	 * getQueryField builds. The status type reused here is the one nested in MealOrderModel.
	 */
	@KDTripField(ignore = true, mustInput = true, alias = "订单状态")
	private MealOrderModel.OrderStatus orderStatus;
	
	private Date mealtime;
	
	private String mealcityname;
	
	@KDTripField(ignore = true)
	private String dinnerscene;
	
	private BigDecimal serviceFee;
	
	private String shopname;
	
	private String shopaddress;
	
	/**
	 * Sets handle, not orderHandle as the order models do, to a MealCheckingDetailDao. billFormId
	 * must stay equal to the annotation name above.
	 */
	public MealCheckingBillDetailModel() {
		handle = new MealCheckingDetailDao();
		operationType = AbstractOrderModel.OperationType.H;
		billFormId = "er_mealcheckingbill";
	}

	public MealOrderModel.OrderStatus getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(MealOrderModel.OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	public Date getMealtime() {
		return mealtime;
	}

	public void setMealtime(Date mealtime) {
		this.mealtime = mealtime;
	}

	public String getMealcityname() {
		return mealcityname;
	}

	public void setMealcityname(String mealcityname) {
		this.mealcityname = mealcityname;
	}

	public String getDinnerscene() {
		return dinnerscene;
	}

	public void setDinnerscene(String dinnerscene) {
		this.dinnerscene = dinnerscene;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public String getShopaddress() {
		return shopaddress;
	}

	public void setShopaddress(String shopaddress) {
		this.shopaddress = shopaddress;
	}
}
