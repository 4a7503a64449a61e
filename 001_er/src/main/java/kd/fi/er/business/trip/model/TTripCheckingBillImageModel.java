/*
 * Carries one invoice image record for a checking bill: buyer and seller details, the invoice's
 * code, number, date and kind, totals, bill number, file name and image address. It extends
 * AbstractCheckingBillInvoiceModel and adds only fields with getters and setters, with no logic.
 * Seven fields carry a KDTripField alias that gives them another field name; for example,
 * invoiceNum maps to invoiceno and totalTax to taxamount_invoice. The rest have no annotation.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

import kd.fi.er.business.trip.annotation.KDTripField;

public class TTripCheckingBillImageModel extends AbstractCheckingBillInvoiceModel {

    //买方地址电话
    private String buyerAddress;
    //买方名称
    @KDTripField(alias = "buyerorgname")
    private String buyerName;
    //买方开户行账号
    private String buyerOpeningAcount;
    //买方开户行
    private String buyerOpeningBank;
    //买方电话
    private String buyerPhone;
    //买方纳税人识别号
    private String buyerTaxNo;
    //校验码
    private String checkCode;
    //发票代码

    @KDTripField(alias = "invoicecode")
    private String invoiceCode;
    //发票日期
    private String invoiceDate;
    //发票号码
    @KDTripField(alias = "invoiceno")
    private String invoiceNum;
    //发票项目
    private String invoiceProjects;
    //发票种类
    private Integer invoiceSpecies;
    //发票种类描述
    private String invoiceSpeciesName;
    //卖方地址电话
    private String sellerAddressAndPhone;
    //卖方名称
    @KDTripField(alias = "makeoutcompname")
    private String sellerName;
    //卖方开户行账号
    private String sellerOpeningBankAndAccount;
    //卖方纳税人识别号
    private String sellerTaxNo;
    //总金额
    @KDTripField(alias = "totalamount")
    private BigDecimal totalMoney;
    //总税额
    @KDTripField(alias = "taxamount_invoice")
    private BigDecimal totalTax;
    //单据编号
    private String billNo;
    //文件名(fileid的文件名)
    private String fileName;
    //图片下载地址
    @KDTripField(alias = "downloadurl")
    private String imageAddress;

    /**
     * On the buyer side, address and phone share this one field and buyerPhone is also kept
     * separately; the seller side has only the combined sellerAddressAndPhone.
     */
    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    /**
     * buyerName is aliased to buyerorgname and sellerName to makeoutcompname; the accessors
     * themselves use the Java names and ignore the alias.
     */
    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerOpeningAcount() {
        return buyerOpeningAcount;
    }

    public void setBuyerOpeningAcount(String buyerOpeningAcount) {
        this.buyerOpeningAcount = buyerOpeningAcount;
    }

    public String getBuyerOpeningBank() {
        return buyerOpeningBank;
    }

    public void setBuyerOpeningBank(String buyerOpeningBank) {
        this.buyerOpeningBank = buyerOpeningBank;
    }

    public String getBuyerPhone() {
        return buyerPhone;
    }

    public void setBuyerPhone(String buyerPhone) {
        this.buyerPhone = buyerPhone;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * invoiceCode and invoiceNum are strings, so leading zeros are kept exactly as given.
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * The invoice date is held as text, not a Date, and no format is checked when it is set.
     */
    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public String getInvoiceProjects() {
        return invoiceProjects;
    }

    public void setInvoiceProjects(String invoiceProjects) {
        this.invoiceProjects = invoiceProjects;
    }

    /**
     * invoiceSpecies is an Integer and may be null, and unboxing null into an int throws
     * NullPointerException. invoiceSpeciesName is stored separately and is not derived from it.
     */
    public Integer getInvoiceSpecies() {
        return invoiceSpecies;
    }

    public void setInvoiceSpecies(Integer invoiceSpecies) {
        this.invoiceSpecies = invoiceSpecies;
    }

    public String getInvoiceSpeciesName() {
        return invoiceSpeciesName;
    }

    public void setInvoiceSpeciesName(String invoiceSpeciesName) {
        this.invoiceSpeciesName = invoiceSpeciesName;
    }

    public String getSellerAddressAndPhone() {
        return sellerAddressAndPhone;
    }

    public void setSellerAddressAndPhone(String sellerAddressAndPhone) {
        this.sellerAddressAndPhone = sellerAddressAndPhone;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerOpeningBankAndAccount() {
        return sellerOpeningBankAndAccount;
    }

    public void setSellerOpeningBankAndAccount(String sellerOpeningBankAndAccount) {
        this.sellerOpeningBankAndAccount = sellerOpeningBankAndAccount;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    /**
     * totalMoney and totalTax are independent BigDecimal values; nothing here checks that the tax
     * fits within the total.
     */
    public BigDecimal getTotalMoney() {
        return totalMoney;
    }

    public void setTotalMoney(BigDecimal totalMoney) {
        this.totalMoney = totalMoney;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The download address is stored under the alias downloadurl, while fileName is set on its own
     * through setFileName.
     */
    public String getImageAddress() {
        return imageAddress;
    }

    public void setImageAddress(String imageAddress) {
        this.imageAddress = imageAddress;
    }

    /**
     * billNo has no alias and is not tied to invoiceNum or invoiceCode.
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
