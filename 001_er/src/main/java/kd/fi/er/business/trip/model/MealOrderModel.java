/*
 * Holds one meal order as a bean whose fields map onto the er_mealbill bill. The constructor wires
 * in a MealOrderDao as the order handle and sets the bill form id, and the getters and setters
 * only read and write the fields.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.MealOrderDao;

@KDTripEntity(name="er_mealbill")
public class MealOrderModel extends AbstractOrderModel {
    /**
     * Marked ignore = true, as is dinnerscene, unlike the other fields; being private, it is
     * reached only through the accessors below.
     */
    @KDTripField(ignore = true)
    private OrderStatus orderStatus;//订单状态

    private String bookedname;//就餐人姓名
    private Date mealtime;//就餐时间
    private String mealcityname;//就餐城市
    @KDTripField(ignore = true)
    private String dinnerscene;//用餐场景
    /**
     * Kept as BigDecimal, so fee amounts keep their exact decimal scale; it stays null until set.
     */
    private BigDecimal serviceFee;//服务费
    private String shopname;//商户名称
    private String shopaddress;//商户地址
    private String overdesc;//说明

    public MealOrderModel() {
        this.orderHandle = new MealOrderDao();
        this.operationType = OperationType.H;
        this.billFormId = "er_mealbill";
    }

    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getBookedname() {
        return bookedname;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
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

    public String getOverdesc() {
        return overdesc;
    }

    public void setOverdesc(String overdesc) {
        this.overdesc = overdesc;
    }

    /**
     * Constants are single letters, and each carries a status key string that getKey returns, so
     * OrderStatus.B.getKey() gives "PAY" and D gives "ALL_REFUND".
     */
    public enum OrderStatus {
        A("NOT_PAY"),//未支付
        B("PAY"),//已支付
        C("PART_REFUND"),//部分退款
        D("ALL_REFUND");//全部退款

        private String key;

        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }
}
