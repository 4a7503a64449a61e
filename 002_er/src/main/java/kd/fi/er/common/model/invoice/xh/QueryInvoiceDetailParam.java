package kd.fi.er.common.model.invoice.xh;

import java.util.List;

/**
 * Request for the details of invoices by serial number: the bill they are imported into, the
 * buyer organisation, and the buyer companies (tax number and name) the invoices are checked
 * against. It is sent as JSON, so every field has a getter.
 */
public class QueryInvoiceDetailParam {

    /**
     * Ids travel as strings in the JSON. Unset fields stay null, and both lists stay null until
     * set, unlike SimpleXhInvoiceVO.
     */
    private String billType;
    private String entityId;
    private String billId;
    /**
     * 购买方主体，费用承担公司
     */
    private String orgId;
    private List<String> serialNos;
    private List<CompanyInfo> companyInfo;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * 购买方公司：税号和名称
     */
    public static class CompanyInfo {
        /**
         * The class is static nested so JSON parsing can create it without an outer instance. Each
         * entry pairs one tax number with one name.
         */
        private String taxNo;
        private String name;

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
