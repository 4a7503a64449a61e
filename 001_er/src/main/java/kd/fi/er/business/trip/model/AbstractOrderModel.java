/*
 * Holds the fields shared by every travel order model (order and requisition numbers, server,
 * dates, amounts and the settlement, nature, business, order-type and domestic/foreign
 * categories), plus enums that map each category to a stored key and a localized label. Fields
 * carry KDTripField metadata such as mustInput, alias, orderUpdateCol and ignore, which other code
 * reads. Processing runs in two steps. First, addExistDataFilter registers this order's order
 * number, requisition number, booker and server into a shared OrderExistDataModel. Then
 * generateData passes that model and this order to orderHandle, which maps them onto database
 * records. addExistDataFilter must therefore run first, and orderHandle must be assigned before
 * generateData.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 订单基类  -- all order basebill
 *
 */
public abstract class AbstractOrderModel extends ExtPropModel implements Cloneable,IDataModel {

    protected String creator; //创建人
    @KDTripField(alias="修改人")
    protected String modifier; //修改人
    @KDTripField(alias="修改时间")
    protected Date modifyTime; //修改时间
    protected Date createTime; //创建时间

    /**
     * Marked mandatory and used to update existing orders; it is also the key this order adds to
     * the order filters in addExistDataFilter.
     */
    @KDTripField(mustInput = true, alias= "订单编号",orderUpdateCol=true)
    protected String orderNum;  //订单编号
    /**
     * The requisition number goes into the shared requisition filter, so other orders of the same
     * trip share one lookup.
     */
    @KDTripField(mustInput = true, orderUpdateCol=true, alias = "出差申请单号")
    protected String oaBillNum; //出差单号
    protected String parentOrderNum;  //父订单
    @KDTripField(orderUpdateCol=true)
    protected String oriOrderNum; //退票单对应的原始订单号  refund ticket original Order Num
    /**
     * Copied into the shared exist-data model by addExistDataFilter, which scopes that model's
     * lookups to one server.
     */
    @KDTripField(mustInput = true,alias= "服务商")
    protected String server; //渠道
    protected String tripid; //行程单ID
    protected Date orderDate; //订单日期

    @KDTripField(mustInput = true,alias= "费用发生日期")
    protected Date happendDate; //费用发生日期
    @KDTripField(mustInput = true,alias= "费用总额", orderUpdateCol=true)
    protected BigDecimal totalAmount;//费用总额
    @KDTripField(ignore = true)
    protected String currency; //币别
    /**
     * Marked both ignore and mustInput; it is also added to the user filter of the shared
     * exist-data model.
     */
    @KDTripField(ignore = true,mustInput = true,alias= "预订人")
    protected String sourceBookedId; //预订人ID

    protected String expcommitcomnum; //承接公司
    protected String expcommitdepnum; //出差申请单中的申请人所在部门
    @KDTripField(ignore = true)
    protected DynamicObject expcommitcomnumDym;
    @KDTripField(ignore = true)
    protected DynamicObject expcommitdepnumDym;
    @KDTripField(ignore = true,mustInput = true,alias= "结算类型")
    protected ProductType productType;//结算类型 公司月结 或个人现付
    @KDTripField(ignore = true,mustInput = true,alias= "订单性质")
    protected OrderNatrue orderNatrue; //订单性质  因公 因私
    @KDTripField(ignore = true,mustInput = true,alias= "业务类型")
    protected OperationType operationType; //业务类型 机酒 用车 订餐
    @KDTripField(ignore = true,mustInput = true,alias= "订单类型 ")
    protected OrderType orderType; //订单类型：O原始单 T退票单 G改签单 Q取消单 Z调整单 B退保单
    /**
     * Holds the model passed to addExistDataFilter, after the cast to OrderExistDataModel. Many
     * orders can point at the same instance, so one batch lookup covers them all.
     */
    @KDTripField(ignore = true)
    protected OrderExistDataModel existData; //已存在数据
    /**
     * Receives existData and this order in generateData; it must be non-null by then or the call
     * fails.
     */
    @KDTripField(ignore = true)
    protected IDataHandleDao orderHandle; //处理落库
    @KDTripField(ignore = true)
    /**
     * OrderSort 订单分类 （国内/国外）
     *
     */
    protected OrderSort orderSort;
    protected String serviceFeePaytype;//服务费支付方式
	/**
	 * Boolean rather than boolean, so it defaults to false here but can become null through
	 * setChecking(null).
	 */
	@KDTripField(ignore = true)
	protected Boolean isChecking = false; //是否参与对账
    /**
     * Starts as false, so getExistOrder returns false until someone calls the setter.
     */
    @KDTripField(ignore = true)
	protected Boolean existOrder = false; //原单是否已存在

	protected BigDecimal personalFee; //个人费用
    protected Integer priceBillingType; //计价单位代码

    /**
     * Order kinds with the key stored for each. Z stores "C", not "Z", so conversions must go
     * through getKey() rather than name(); for example, Z.getKey() returns "C".
     */
    public enum OrderType {

        O(new MultiLangEnumBridge("原始单","AbstractOrderModel_0","fi-er-business"), "O"),
        T(new MultiLangEnumBridge("退票单","AbstractOrderModel_1","fi-er-business"), "T"),
        G(new MultiLangEnumBridge("改签单","AbstractOrderModel_2","fi-er-business"), "G"),
        Q(new MultiLangEnumBridge("取消单","AbstractOrderModel_3","fi-er-business"), "Q"),
        Z(new MultiLangEnumBridge("调整单","AbstractOrderModel_4","fi-er-business"), "C"),
        B(new MultiLangEnumBridge("退保单","AbstractOrderModel_18","fi-er-business"), "B");
        private String key;
        private MultiLangEnumBridge bridge =null;

        private OrderType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        /**
         * Resolves the localized label through the bridge on each call rather than caching it.
         */
        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * Business versus private orders, stored as keys "1" and "2".
     */
    public enum OrderNatrue {
        A(new MultiLangEnumBridge("因公","AbstractOrderModel_5","fi-er-business"),"1"),
        B(new MultiLangEnumBridge("因私","AbstractOrderModel_6","fi-er-business"),"2");

        private String key;
        private MultiLangEnumBridge bridge =null;

        private OrderNatrue(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return bridge.loadKDString();
        }
    }

    /**
     * Settlement modes, stored as keys "1" to "3".
     */
    public enum ProductType {
        A(new MultiLangEnumBridge("公司月结","AbstractOrderModel_7","fi-er-business"),"1"),
        B(new MultiLangEnumBridge("个人现付","AbstractOrderModel_8","fi-er-business"),"2"),
        C(new MultiLangEnumBridge("公司预存","AbstractOrderModel_9","fi-er-business"),"3");

        private String key;
        private MultiLangEnumBridge bridge =null;

        private ProductType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return bridge.loadKDString();
       }
    }

    /**
     * For A to G, the default text given to the bridge is already the result of
     * ResManager.loadKDString, taken when the enum is initialized. H passes its raw text instead.
     */
    public enum OperationType {
        A(new MultiLangEnumBridge( ResManager.loadKDString("国内酒店","AbstractOrderModel_10","fi-er-business"),
                "AbstractOrderModel_10","fi-er-business"),"1"),
        B(new MultiLangEnumBridge(ResManager.loadKDString("国内机票","AbstractOrderModel_11","fi-er-business"),
                "AbstractOrderModel_11","fi-er-business"),"2"),
        C(new MultiLangEnumBridge( ResManager.loadKDString("国内用车","AbstractOrderModel_12","fi-er-business"),
                "AbstractOrderModel_12","fi-er-business"),"3"),
        D(new MultiLangEnumBridge(ResManager.loadKDString("国际机票","AbstractOrderModel_13","fi-er-business"),
                "AbstractOrderModel_13","fi-er-business"),"4"),
        E(new MultiLangEnumBridge(ResManager.loadKDString("国际酒店","AbstractOrderModel_14","fi-er-business"),
                "AbstractOrderModel_14","fi-er-business"),"5"),
        F(new MultiLangEnumBridge(ResManager.loadKDString("国内火车","AbstractOrderModel_19","fi-er-business"),
                "AbstractOrderModel_19","fi-er-business"),"6"),
		G(new MultiLangEnumBridge(ResManager.loadKDString("服务费","AbstractOrderModel_20","fi-er-business"), "AbstractOrderModel_20","fi-er-business"),"7"),
        H(new MultiLangEnumBridge("用餐","AbstractOrderModel_22","fi-er-business"),"8");

        private String key;
        private MultiLangEnumBridge bridge =null;

        private OperationType(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getName() {
            return bridge.loadKDString();
        }
        /**
         * Resolves a stored key to an OperationType. Only "1" to "8" and "11" are accepted; "11"
         * also returns H even though H's own key is "8".
         */
        public static OperationType getByKey(String key){
            // Switching on a null String throws NullPointerException before any case is tested.
            switch (key){
                case "1":
                    return A;
                case "2":
                    return B;
                case "3":
                    return C;
                case "4":
                    return D;
                case "5":
                    return E;
                case "6":
                    return F;
                case "7":
                    return G;
                case "8":
                    return H;
                case "11":
                    return H;
                default:
                    // Any other key, for example "9", throws KDBizException with a localized
                    // message that includes the key.
                    throw new KDBizException(String.format(ResManager.loadKDString("不存在的订单类型Key: %1$s", "AbstractOrderModel_21", "fi-er-business", new Object[0]), key));
            }
        }
    }


    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getModifier() {
        return modifier;
    }

    public void setModifier(String modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
    }

    public String getOaBillNum() {
        return oaBillNum;
    }

    public void setOaBillNum(String oaBillNum) {
        this.oaBillNum = oaBillNum;
    }

    public String getParentOrderNum() {
        return parentOrderNum;
    }

    public void setParentOrderNum(String parentOrderNum) {
        this.parentOrderNum = parentOrderNum;
    }


    public String getOriOrderNum() {
        return oriOrderNum;
    }

    public void setOriOrderNum(String oriOrderNum) {
        this.oriOrderNum = oriOrderNum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Boolean getExistOrder() {
        return existOrder;
    }

    public void setExistOrder(Boolean existOrder) {
        this.existOrder = existOrder;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public Date getHappendDate() {
        return happendDate;
    }

    public void setHappendDate(Date happendDate) {
        this.happendDate = happendDate;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getSourceBookedId() {
        return sourceBookedId;
    }

    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }

    public String getExpcommitcomnum() {
        return expcommitcomnum;
    }

    public void setExpcommitcomnum(String expcommitcomnum) {
        this.expcommitcomnum = expcommitcomnum;
    }

    public String getExpcommitdepnum() {
        return expcommitdepnum;
    }

    public void setExpcommitdepnum(String expcommitdepnum) {
        this.expcommitdepnum = expcommitdepnum;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public OrderNatrue getOrderNatrue() {
        return orderNatrue;
    }

    public void setOrderNatrue(OrderNatrue orderNatrue) {
        this.orderNatrue = orderNatrue;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }

    /**
     * Reads the isChecking field; the accessor name drops the "is" prefix.
     */
    public Boolean getChecking() {
        return isChecking;
    }

    public void setChecking(Boolean checking) {
        isChecking = checking;
    }

    public String getTripid() {
        return tripid;
    }

    public void setTripid(String tripid) {
        this.tripid = tripid;
    }

    public OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderType orderType) {
        this.orderType = orderType;
    }

    public OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(OrderSort orderSort) {
        this.orderSort = orderSort;
    }

    public String getServiceFeePaytype() {
        return serviceFeePaytype;
    }

    public void setServiceFeePaytype(String serviceFeePaytype) {
        this.serviceFeePaytype = serviceFeePaytype;
    }

    public BigDecimal getPersonalFee() {
        return personalFee;
    }

    public void setPersonalFee(BigDecimal personalFee) {
        this.personalFee = personalFee;
    }

    public DynamicObject getExpcommitcomnumDym() {
        return expcommitcomnumDym;
    }

    public void setExpcommitcomnumDym(DynamicObject expcommitcomnumDyn) {
        this.expcommitcomnumDym = expcommitcomnumDyn;
    }

    public DynamicObject getExpcommitdepnumDym() {
        return expcommitdepnumDym;
    }

    public void setExpcommitdepnumDym(DynamicObject expcommitdepnumDyn) {
        this.expcommitdepnumDym = expcommitdepnumDyn;
    }

    public Integer getPriceBillingType() {
        return priceBillingType;

    }

    public void setPriceBillingType(Integer priceBillingType) {
        this.priceBillingType = priceBillingType;
    }

    /**
     * Domestic ("1") versus foreign ("2") orders. The label accessor is named getame and works
     * like getName in the other enums.
     */
    public enum OrderSort {
        A(new MultiLangEnumBridge("国内", "AbstractOrderModel_16", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge("国外", "AbstractOrderModel_17", "fi-er-business"), "2");
        private String key;
        private MultiLangEnumBridge bridge =null;

        OrderSort(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        public String getame() {
            return bridge.loadKDString();
        }
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        this.existData = (OrderExistDataModel) existData;
        this.existData.getAllOrderFilter().add(orderNum);
        this.existData.getReqbillFilter().add(oaBillNum);
        this.existData.getUserFilter().add(sourceBookedId);
        this.existData.setServer(server);

        // The concrete subclass must carry @KDTripEntity. Otherwise getAnnotation returns null and
        // the name() call throws NullPointerException.
        KDTripEntity entityAnnotation = this.getClass().getAnnotation(KDTripEntity.class);
        String entityName = entityAnnotation.name();

        // Groups order numbers by entity name and creates each set lazily. For example, two orders
        // P1 and P2 of the same entity produce one set {P1, P2}, and adding P1 again changes
        // nothing.
        Set<String> orderNums = this.existData.getOrderFilter().get(entityName);
        if (orderNums == null) {
            orderNums = new HashSet<>();
            this.existData.getOrderFilter().put(entityName, orderNums);
        }
        orderNums.add(orderNum);
    }

    @Override
    public void generateData() throws TripException {
        orderHandle.setExistDataModel(this.existData);
        orderHandle.generateData(this); // 数据与数据库映射
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}
