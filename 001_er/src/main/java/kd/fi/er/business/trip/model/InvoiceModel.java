/*
 * Carries one service provider's invoicing result for a single invoice application bill as a plain
 * mutable holder, with one private field and one getter/setter pair per value and no other logic.
 * Nothing is set at construction, so every field is null until its setter runs. Only invoicetax
 * and invoiceamount carry @KDTripField(ignore = true), so any code that reads that annotation
 * treats those two apart from the rest.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * 服务商开票结果，对应开票申请单(er_invoiceorderbill)；未标记 ignore 的字段为查询字段，按字段名回写开票申请单
 */
public class InvoiceModel {

    /**
     * 开票申请单主键
     */
    private Long id;

    /**
     * 服务商开票流水号
     */
    private String trdinvoiceid;

    /**
     * 服务商
     */
    private String server;

    /**
     * 开票状态：2 开票中, 3 已开票, 5 开票失败
     */
    private String invoicestatus;

    /**
     * 开票状态时间
     */
    private Date invoicestatustime;

    /**
     * 发票号码
     */
    private String invoicenum;

    /**
     * 发票代码
     */
    private String invoicecode;

    /**
     * 开票日期
     */
    private Date invoicedate;

    /**
     * 发票税率
     */
    private BigDecimal invoicetaxrate;

    /**
     * 发票税额
     */
    @KDTripField(ignore = true)
    private BigDecimal invoicetax;

    /**
     * 发票金额
     */
    @KDTripField(ignore = true)
    private BigDecimal invoiceamount;

    public Long getId() {
        return id;
    }

    /**
     * The key is a boxed Long and is stored as given, null included; nothing here checks that a
     * matching bill exists.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getTrdinvoiceid() {
        return trdinvoiceid;
    }

    public void setTrdinvoiceid(String trdinvoiceid) {
        this.trdinvoiceid = trdinvoiceid;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getInvoicestatus() {
        return invoicestatus;
    }

    /**
     * Any string is accepted, null included; the status codes listed on the field are not enforced
     * by this class.
     */
    public void setInvoicestatus(String invoicestatus) {
        this.invoicestatus = invoicestatus;
    }

    public Date getInvoicestatustime() {
        return invoicestatustime;
    }

    /**
     * The Date reference is kept, not copied, so later changes to the caller's Date object show
     * through the getter.
     */
    public void setInvoicestatustime(Date invoicestatustime) {
        this.invoicestatustime = invoicestatustime;
    }

    public String getInvoicenum() {
        return invoicenum;
    }

    public void setInvoicenum(String invoicenum) {
        this.invoicenum = invoicenum;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public Date getInvoicedate() {
        return invoicedate;
    }

    public void setInvoicedate(Date invoicedate) {
        this.invoicedate = invoicedate;
    }

    public BigDecimal getInvoicetaxrate() {
        return invoicetaxrate;
    }

    public void setInvoicetaxrate(BigDecimal invoicetaxrate) {
        this.invoicetaxrate = invoicetaxrate;
    }

    public BigDecimal getInvoicetax() {
        return invoicetax;
    }

    /**
     * Tax, amount and tax rate are set independently, and this class never derives one from the
     * others or checks that they agree.
     */
    public void setInvoicetax(BigDecimal invoicetax) {
        this.invoicetax = invoicetax;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

}
