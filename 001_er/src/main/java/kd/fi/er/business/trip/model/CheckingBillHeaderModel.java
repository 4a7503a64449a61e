/*
 * Carries the header of a provider settlement statement, mapped to er_checkingbill. Processing
 * runs in two steps. First, addExistDataFilter registers this bill's number, detail form and
 * server into a shared CheckingBillExistDataModel so existing data can be looked up. Then
 * generateData hands that same model and this header to a CheckingBillHeaderDao. generateData
 * relies on existData, which only addExistDataFilter sets, so the calls must come in that order.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.CheckingBillHeaderDao;
import kd.fi.er.business.trip.dao.IDataHandleDao;
import kd.fi.er.business.trip.exception.TripException;

/**
 * 商旅结算单(对账单)头
 */
@KDTripEntity(name = "er_checkingbill")
public class CheckingBillHeaderModel extends ExtPropModel implements IDataModel {

    /**
     * 结算单号
     */
    private String billNo;

    /**
     * 服务商
     */
    private String server;

    /**
     * 结算单状态
     */
    private String billstatusname;

    /**
     * 结算金额
     */
    private BigDecimal settlementAmount;

    /**
     * 账期开始日期
     */
    private Date periodStartDate;

    /**
     * 账期结束日期
     */
    private Date periodEndDate;

    /**
     * 结算主体
     */
    @KDTripField(ignore = true)
    private String settlemain;

    /**
     * 明细实体标识
     */
    @KDTripField(ignore = true)
    private String formId;

    /**
     * 业务类型
     */
    @KDTripField(ignore = true)
    private AbstractOrderModel.OperationType operationType;

    /**
     * Null until addExistDataFilter runs.
     */
    @KDTripField(ignore = true)
    private CheckingBillExistDataModel existData;

    /**
     * Each header gets its own DAO instance, created with the model.
     */
    @KDTripField(ignore = true)
    private final IDataHandleDao handle = new CheckingBillHeaderDao();

    /**
     * 登记结算单号、明细实体及服务商
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The cast requires a CheckingBillExistDataModel; any other ExistDataModel throws
        // ClassCastException.
        this.existData = (CheckingBillExistDataModel) existData;
        // billNums takes the number even when it is null; formId is added only when set.
        this.existData.billNums.add(billNo);
        if (formId != null) {
            this.existData.checkingbillType.add(formId);
        }
        // The server is overwritten on each call, so when several headers share one model the last
        // one registered decides it.
        this.existData.setServer(server);
    }

    @Override
    public void generateData() throws TripException {
        // The DAO receives the shared model before generating, so it sees every bill number
        // registered into it.
        handle.setExistDataModel(existData);
        handle.generateData(this);
    }


    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getBillstatusname() {
        return billstatusname;
    }

    public void setBillstatusname(String billstatusname) {
        this.billstatusname = billstatusname;
    }

    public BigDecimal getSettlementAmount() {
        return settlementAmount;
    }

    public void setSettlementAmount(BigDecimal settlementAmount) {
        this.settlementAmount = settlementAmount;
    }

    public Date getPeriodStartDate() {
        return periodStartDate;
    }

    public void setPeriodStartDate(Date periodStartDate) {
        this.periodStartDate = periodStartDate;
    }

    public Date getPeriodEndDate() {
        return periodEndDate;
    }

    public void setPeriodEndDate(Date periodEndDate) {
        this.periodEndDate = periodEndDate;
    }

    public String getSettlemain() {
        return settlemain;
    }

    public void setSettlemain(String settlemain) {
        this.settlemain = settlemain;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public AbstractOrderModel.OperationType getOperationType() {
        return operationType;
    }

    public void setOperationType(AbstractOrderModel.OperationType operationType) {
        this.operationType = operationType;
    }

}
