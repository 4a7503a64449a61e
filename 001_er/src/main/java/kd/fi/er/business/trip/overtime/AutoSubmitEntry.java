/*
 * Carries one overdue order through automatic submission. It holds the order number, the linked
 * travel request bill, the reimbursement bill pushed down from that request, a numeric status and
 * the error messages collected so far. AutoSubmit reads and updates the status and the messages.
 */
package kd.fi.er.business.trip.overtime;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条超期自动提交的订单：订单号、关联的出差申请单及由申请单下推的差旅报销单
 */
public class AutoSubmitEntry {

    /**
     * 正常
     */
    public static final int STATUS_OK = 0;
    /**
     * 出差申请单不存在
     */
    public static final int STATUS_REQBILL_NOT_EXIST = 1;
    /**
     * 没有差旅报销单
     */
    public static final int STATUS_NO_REIMBILL = 2;
    /**
     * 提交失败
     */
    public static final int STATUS_SUBMIT_FAIL = 3;
    /**
     * 已提交
     */
    public static final int STATUS_SUBMITTED = 4;

    private String ordernum;
    private String reqBillNo;
    private long reqBillPk;
    private String reimBillNo;
    /**
     * Defaults to 0. AutoSubmit treats zero or any negative value as having no reimbursement bill.
     */
    private long reimBillPk;
    /**
     * Starts at STATUS_OK. Setting any other value before submit, such as
     * STATUS_REQBILL_NOT_EXIST, keeps the entry out of submission, though it still appears in the
     * log.
     */
    private int status = STATUS_OK;
    /**
     * The same list is handed out by getErrMsgs and callers add to it directly. The log joins its
     * messages with ";".
     */
    private final List<String> errMsgs = new ArrayList<>();

    public String getOrdernum() {
        return ordernum;
    }

    public void setOrdernum(String ordernum) {
        this.ordernum = ordernum;
    }

    public String getReqBillNo() {
        return reqBillNo;
    }

    public void setReqBillNo(String reqBillNo) {
        this.reqBillNo = reqBillNo;
    }

    public long getReqBillPk() {
        return reqBillPk;
    }

    public void setReqBillPk(long reqBillPk) {
        this.reqBillPk = reqBillPk;
    }

    public String getReimBillNo() {
        return reimBillNo;
    }

    public void setReimBillNo(String reimBillNo) {
        this.reimBillNo = reimBillNo;
    }

    public long getReimBillPk() {
        return reimBillPk;
    }

    public void setReimBillPk(long reimBillPk) {
        this.reimBillPk = reimBillPk;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<String> getErrMsgs() {
        return errMsgs;
    }
}
