/*
 * Holds one invoice-cloud configuration: open-platform credentials, a company title and tax number
 * (also kept as a title/tax list), five boxed check flags and optional deduction settings kept as
 * strings. ErCacheUtils fills it from a configuration data object, while id, entityName and
 * invoiceOrgId are set only through their own setters. The credential getters trim on read.
 * genTicketParam packs the five flags into a fixed-order string of "1" and "0".
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.util.List;

/**
 * 发票云参数配置
 *
 */
public class InvoiceCloudCfgBO {
    public static final String SPLIT = "=";

    // entity的id
    private long id;
    // Entity 名称
    private String entityName;
    /*   个人开放平台配置  */
    // 应用外部编号
    private String clientId;
    private String clientSecret;
    private String encryptKey;

    // 抬头
    private String firmname;
    /**
     * 抬头和税号列表
     */
    private List<InvoiceTitleTax> titleTaxList;
    // 纳税人识别号
    private String taxRegnum;
    // 可报销的发票
    private Boolean reimedCi;
    // 名称不一致
    private Boolean nameNotMatchCi;
    // 纳税人识别号不一致
    private Boolean taxNumNotMatchCi;
    // 查验未通过
    private Boolean checkNotPassCi;
    // 购买方名称字符小于等于5
    private Boolean buyerNameLessEqual5Ci;
    /**
     * Not filled by ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO, so it stays null unless
     * setInvoiceOrgId is called.
     */
    private Long invoiceOrgId;

    private String deductibleoftaxpayer;//是否企业账号抵扣
    private String nonOffsetComputOutAount;//出口业务非抵扣销项金额
    private String nonOffsetImportTaxAmout;//进口业务非抵扣进项金额
    private String offsetOnlyFromInvoice;//是否只抵扣票面进项


    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    public String getClientId() {
        // Trims on read and leaves the stored field untouched, so " abc " comes back as "abc"
        // while toString still shows " abc ".
        return clientId != null ? clientId.trim() : null;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        // Trims on read in the same way as getClientId; null stays null.
        return clientSecret != null ? clientSecret.trim() : null;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        // Trims on read in the same way as getClientId; null stays null.
        return encryptKey != null ? encryptKey.trim() : null;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    /**
     * The flags are boxed Booleans, so they are null until set; genTicketParam depends on all five
     * being non-null.
     */
    public Boolean getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(Boolean reimedCi) {
        this.reimedCi = reimedCi;
    }

    public Boolean getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(Boolean nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public Boolean getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(Boolean taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public Boolean getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(Boolean checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public Boolean getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(Boolean buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String genTicketParam() {
        // Order is reimed, name mismatch, tax number mismatch, check not passed, buyer name of
        // five characters or fewer; for example true, false, true, true, false gives "10110". Each
        // flag is unboxed, so a null flag throws NullPointerException.
        return (getReimedCi() ? "1" : "0") + (getNameNotMatchCi() ? "1" : "0")
                + (getTaxNumNotMatchCi() ? "1" : "0") + (getCheckNotPassCi() ? "1" : "0")
                + (getBuyerNameLessEqual5Ci() ? "1" : "0");
    }

    public String getDeductibleoftaxpayer() {
        return deductibleoftaxpayer;
    }

    public void setDeductibleoftaxpayer(String deductibleoftaxpayer) {
        this.deductibleoftaxpayer = deductibleoftaxpayer;
    }

    public String getNonOffsetComputOutAount() {
        return nonOffsetComputOutAount;
    }

    public void setNonOffsetComputOutAount(String nonOffsetComputOutAount) {
        this.nonOffsetComputOutAount = nonOffsetComputOutAount;
    }

    public String getNonOffsetImportTaxAmout() {
        return nonOffsetImportTaxAmout;
    }

    public void setNonOffsetImportTaxAmout(String nonOffsetImportTaxAmout) {
        this.nonOffsetImportTaxAmout = nonOffsetImportTaxAmout;
    }

    public String getOffsetOnlyFromInvoice() {
        return offsetOnlyFromInvoice;
    }

    public void setOffsetOnlyFromInvoice(String offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    /**
     * Returns the stored list itself; when ErCacheUtils built this object, it is an immutable list
     * holding one entry.
     */
    public List<InvoiceTitleTax> getTitleTaxList() {
        return titleTaxList;
    }

    public void setTitleTaxList(List<InvoiceTitleTax> titleTaxList) {
        this.titleTaxList = titleTaxList;
    }

    @Override
    public String toString() {
        // Prints every field except id and entityName, taking string fields as stored rather than
        // trimmed; the list is shown through InvoiceTitleTax.toString.
        return "InvoiceCloudCfgBO{" +
                "taxRegnum='" + taxRegnum + '\'' +
                ", clientId='" + clientId + '\'' +
                ", clientSecret='" + clientSecret + '\'' +
                ", encryptKey='" + encryptKey + '\'' +
                ", reimedCi=" + reimedCi +
                ", nameNotMatchCi=" + nameNotMatchCi +
                ", taxNumNotMatchCi=" + taxNumNotMatchCi +
                ", checkNotPassCi=" + checkNotPassCi +
                ", buyerNameLessEqual5Ci=" + buyerNameLessEqual5Ci +
                ", firmname='" + firmname + '\'' +
                ", invoiceOrgId=" + invoiceOrgId +
                ", deductibleoftaxpayer='" + deductibleoftaxpayer + '\'' +
                ", nonOffsetComputOutAount='" + nonOffsetComputOutAount + '\'' +
                ", nonOffsetImportTaxAmout='" + nonOffsetImportTaxAmout + '\'' +
                ", offsetOnlyFromInvoice='" + offsetOnlyFromInvoice + '\'' +
                ", titleTaxList='" + titleTaxList + '\'' +
                '}';
    }

    /**
     * A primitive field, so it reads 0 until setId is called.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

}
