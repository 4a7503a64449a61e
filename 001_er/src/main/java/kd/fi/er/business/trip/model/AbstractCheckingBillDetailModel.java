/*
 * Base model for one detail row of a reconciliation bill, carrying order identifiers, dates,
 * amounts and enum-typed classifications. A caller first passes a shared
 * CheckingBillExistDataModel to addExistDataFilter, which stores it and adds this row's bill
 * number, booker code and order number to its filter collections, grouping order numbers by the
 * concrete subclass's KDTripEntity name. generateData then hands that same model, and this row, to
 * the IDataHandleDao held in handle, so addExistDataFilter must run first. KDTripField annotations
 * attach alias, mustInput and ignore flags to fields, and the two nested enums map their constants
 * to numeric string codes.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * Description 出差对账单明细
 *
 */
public abstract class AbstractCheckingBillDetailModel extends ExtPropModel implements IDataModel {

    /***** 业务关联字段 ************************************/
    @KDTripField(mustInput = true, alias = "出差申请单号")
    protected String oaBillNum;
    /**
     * Besides identifying the order, this is the value addExistDataFilter adds to both the overall
     * and the per-entity order filters, and the one getBillno returns.
     */
    @KDTripField(mustInput = true, alias = "订单号")
    protected String orderNum;
    @KDTripField(mustInput = true, alias = "服务商")
    protected String server;


    /*********** 基础时间字段 ****************************************/
    protected Date createTime;
    protected Date modifyTime;
    @KDTripField(mustInput = true, alias = "订单日期")
    protected Date orderDate;

    /**************订单年月***/
    private Date billPeriod;

    /*********** 基础金额字段 ****************************************/
    @KDTripField(mustInput = true, alias = "费用发生时间")
    protected Date happendDate;
    @KDTripField(mustInput = true, alias = "订单金额")
    protected BigDecimal totalAmount;

    /**************服务费****/
    @KDTripField(ignore = true)
    private BigDecimal serveOughtPayMoney;
    /**
     * The four service-fee amounts below are flagged ignore and, being private, are reachable from
     * subclasses only through their accessors.
     */
    @KDTripField(ignore = true)
    private BigDecimal receiptMoneyTotal;
    @KDTripField(ignore = true)
    private BigDecimal serveReceiptMoney;
    @KDTripField(ignore = true)
    private BigDecimal serveActualPayMoney;


    /*********** 基础枚举字段 ****************************************/
    @KDTripField(ignore = true, mustInput = true, alias = "业务类型")
    protected AbstractOrderModel.OperationType operationType;
    @KDTripField(ignore = true, mustInput = true, alias = "结算类型")
    protected AbstractOrderModel.ProductType productType;
    @KDTripField(ignore = true, mustInput = true, alias = "订单类型")
    protected AbstractOrderModel.OrderType orderType;
    @KDTripField(ignore = true, mustInput = true, alias = "订单性质")
    protected AbstractOrderModel.OrderNatrue orderNatrue;
    /**
     * addExistDataFilter passes this value, null included, straight to the user filter's add, so
     * it should be set before that call.
     */
    @KDTripField(ignore = true, mustInput = true, alias = "预订人编码")
    protected String sourceBookedId;


    protected String parentordernum;
    protected String settlemain;
    protected String settledept;

    /******** 内部持有字段 *************************************/
    @KDTripField(ignore = true)
    protected IDataHandleDao handle;
    /**
     * Assigned only by addExistDataFilter; generateData passes it on to handle, so it stays null
     * until addExistDataFilter has run.
     */
    @KDTripField(ignore = true)
    protected CheckingBillExistDataModel existData;
    /**
     * Written together with orderNum by setOrderNum; getBillno returns orderNum itself rather than
     * this field.
     */
    protected String billno;
    /**
     * Primitive int, so it reads 0 until setAccountID is called, unlike the nullable Integer
     * priceBillingType below.
     */
    protected int accountID;
    protected String bookedname;
    protected String batchno;

    /**
     * Holds OrderSort A or B, whose codes are "1" and "2"; null when never set.
     */
    @KDTripField(ignore = true)
    protected OrderSort orderSort;

    private String checkingbillnum;
    private BigDecimal orderamounttax;
    protected String serviceFeePaytype;
    protected BigDecimal personalFee;
    protected String productsontype;
    protected String subBatchno;

    private Integer priceBillingType;

    /**
     * 同步单个单据无返回值，异常直接流出上层处理
     *
     * @throws TripException
     */
    @Override
    public final void generateData() throws TripException {
        // The existing-data model must be handed over before generateData(this), so the handle
        // sees the filters this row and its peers added. A null handle throws
        // NullPointerException, and any TripException from the handle reaches the caller
        // unchanged. The method is final, so subclasses cannot change this order.
        handle.setExistDataModel(existData);
        handle.generateData(this);
    }

    /**
     * 生成存量数据的过滤条件
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The cast throws ClassCastException for any other ExistDataModel subtype. The stored
        // reference is the one generateData later passes on, so every row given the same model
        // shares and adds to the same filters.
        this.existData = (CheckingBillExistDataModel) existData;
        this.existData.getReqbillFilter().add(oaBillNum);
        // Each call overwrites the server, so after many rows the model holds the server of the
        // last row added.
        this.existData.setServer(server);
        this.existData.getUserFilter().add(sourceBookedId);
        // allChecingBillFilter gathers order numbers from every entity type, while the map below
        // keeps them apart by entity name.
        this.existData.allChecingBillFilter.add(orderNum);

        // getAnnotation returns null when the concrete subclass lacks KDTripEntity, and name()
        // then throws NullPointerException.
        KDTripEntity entityAnnotation = this.getClass().getAnnotation(KDTripEntity.class);
        String entityName = entityAnnotation.name();
        Set<String> orderNums = this.existData.checingBillFilter.get(entityName);
        // Creates the set for an entity name on that entity's first row. Example: rows of entity X
        // with orders A, B and A again leave X mapped to a HashSet holding A and B, since the
        // repeated A is stored once.
        if (orderNums == null) {
            orderNums = new HashSet<>();
            this.existData.checingBillFilter.put(entityName, orderNums);
        }
        orderNums.add(orderNum);
    }

    public String getOaBillNum() {
        return oaBillNum;
    }

    public void setOaBillNum(String oaBillNum) {
        this.oaBillNum = oaBillNum;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public void setOrderNum(String orderNum) {
        this.orderNum = orderNum;
        // Keeps billno equal to the order number on every assignment.
        this.billno = orderNum;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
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

    public AbstractOrderModel.OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AbstractOrderModel.OperationType operationType) {
        this.operationType = operationType;
    }

    public AbstractOrderModel.ProductType getProductType() {
        return productType;
    }

    public void setProductType(AbstractOrderModel.ProductType productType) {
        this.productType = productType;
    }

    public AbstractOrderModel.OrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(AbstractOrderModel.OrderType orderType) {
        this.orderType = orderType;
    }

    public String getSourceBookedId() {
        return sourceBookedId;
    }

    public void setSourceBookedId(String sourceBookedId) {
        this.sourceBookedId = sourceBookedId;
    }

    public String getSettlemain() {
        return settlemain;
    }

    public void setSettlemain(String settlemain) {
        this.settlemain = settlemain;
    }

    public AbstractOrderModel.OrderNatrue getOrderNatrue() {
        return orderNatrue;
    }

    public void setOrderNatrue(AbstractOrderModel.OrderNatrue orderNatrue) {
        this.orderNatrue = orderNatrue;
    }

    /**
     * Returns orderNum, so the result is null until setOrderNum or a subclass assigns it.
     */
    public String getBillno() {
        return this.orderNum;
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    public String getParentordernum() {
        return parentordernum;
    }

    public void setParentordernum(String parentordernum) {
        this.parentordernum = parentordernum;
    }

    public String getBookedname() {
        return bookedname;
    }

    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
    }

    public OrderSort getOrderSort() {
        return orderSort;
    }

    public void setOrderSort(OrderSort orderSort) {
        this.orderSort = orderSort;
    }

    public String getCheckingbillnum() {
        return checkingbillnum;
    }

    public void setCheckingbillnum(String checkingbillnum) {
        this.checkingbillnum = checkingbillnum;
    }

    public String getSettledept() {
        return settledept;
    }

    public void setSettledept(String settledept) {
        this.settledept = settledept;
    }

    public BigDecimal getOrderamounttax() {
        return orderamounttax;
    }

    public void setOrderamounttax(BigDecimal orderamounttax) {
        this.orderamounttax = orderamounttax;
    }

    public Date getBillPeriod() {
        return billPeriod;
    }

    public void setBillPeriod(Date billPeriod) {
        this.billPeriod = billPeriod;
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

    public String getProductsontype() {
        return productsontype;
    }

    public void setProductsontype(String productsontype) {
        this.productsontype = productsontype;
    }

    public BigDecimal getServeOughtPayMoney() {
        return serveOughtPayMoney;
    }

    public void setServeOughtPayMoney(BigDecimal serveOughtPayMoney) {
        this.serveOughtPayMoney = serveOughtPayMoney;
    }

    public BigDecimal getReceiptMoneyTotal() {
        return receiptMoneyTotal;
    }

    public void setReceiptMoneyTotal(BigDecimal receiptMoneyTotal) {
        this.receiptMoneyTotal = receiptMoneyTotal;
    }

    public BigDecimal getServeReceiptMoney() {
        return serveReceiptMoney;
    }

    public void setServeReceiptMoney(BigDecimal serveReceiptMoney) {
        this.serveReceiptMoney = serveReceiptMoney;
    }

    public BigDecimal getServeActualPayMoney() {
        return serveActualPayMoney;
    }

    public void setServeActualPayMoney(BigDecimal serveActualPayMoney) {
        this.serveActualPayMoney = serveActualPayMoney;
    }

    public String getSubBatchno() {
        return subBatchno;
    }

    public void setSubBatchno(String subBatchno) {
        this.subBatchno = subBatchno;
    }

    public Integer getPriceBillingType() {
        return priceBillingType;
    }

    public void setPriceBillingType(Integer priceBillingType) {
        this.priceBillingType = priceBillingType;
    }

    /**
     * Splits orders into two groups whose codes, exposed by getKey, are "1" for A and "2" for B.
     */
    public enum OrderSort {
        A(getA(), "1"),
        B(getB(), "2");

        OrderSort(String name, String key) {
            this.key = key;
        }

        private static String getA() {
            return ResManager.loadKDString("国内", "AbstractCheckingBillDetailModel_0", "fi-er-business", new Object[0]);
        }

        private static String getB() {
            return ResManager.loadKDString("国外", "AbstractCheckingBillDetailModel_1", "fi-er-business", new Object[0]);
        }

        private String key;

        public String getKey() {
            return key;
        }
    }
    /**
     * Codes run from "1" for A to "11" for K in constant order, so an incoming code can be matched
     * against getKey. D and E give their bridge literal text, while the others give text loaded
     * through ResManager.
     */
    public enum Productsontype {

        //说明：产品类型，1-两方协议产品，2-三方协议产品，3-官网，4-B2G，5-B2T，6-代理渠道，7公务员，8-飞行达人，9-单体协议酒店托管，10-集团协议酒店托管,11－会员酒店模式

        A(new MultiLangEnumBridge(ResManager.loadKDString("两方协议产品", "AbstractCheckingBillDetailModel_2", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "1"),
        B(new MultiLangEnumBridge(ResManager.loadKDString("三方协议产品", "AbstractCheckingBillDetailModel_3", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "2"),
        C(new MultiLangEnumBridge(ResManager.loadKDString("官网", "AbstractCheckingBillDetailModel_4", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "3"),
        D(new MultiLangEnumBridge("B2G",
                "AbstractCheckingBillDetailModel_11", "fi-er-business"), "4"),
        E(new MultiLangEnumBridge("B2T",
                "AbstractCheckingBillDetailModel_12", "fi-er-business"), "5"),
        F(new MultiLangEnumBridge(ResManager.loadKDString("代理渠道", "AbstractCheckingBillDetailModel_5", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "6"),
        G(new MultiLangEnumBridge(ResManager.loadKDString("公务员", "AbstractCheckingBillDetailModel_6", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "7"),
        H(new MultiLangEnumBridge(ResManager.loadKDString("飞行达人", "AbstractCheckingBillDetailModel_7", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "8"),
        I(new MultiLangEnumBridge(ResManager.loadKDString("单体协议酒店托管", "AbstractCheckingBillDetailModel_8", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "9"),
        J(new MultiLangEnumBridge(ResManager.loadKDString("集团协议酒店托管", "AbstractCheckingBillDetailModel_9", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "10"),
        K(new MultiLangEnumBridge(ResManager.loadKDString("会员酒店", "AbstractCheckingBillDetailModel_10", "fi-er-business", new Object[0]),
                "AbstractCheckingBillDetailModel_2", "fi-er-business"), "11");
        /**
         * The code returned by getKey; no two constants share one.
         */
        private String key;
        private MultiLangEnumBridge bridge = null;

        Productsontype(MultiLangEnumBridge bridge, String key) {
            this.key = key;
            this.bridge = bridge;
        }

        public String getKey() {
            return key;
        }

        /**
         * Delegates to the bridge's loadKDString on every call; each constant sets a bridge in its
         * constructor, so it is not null here.
         */
        public String getName() {
            return bridge.loadKDString();
        }
    }
}
