/*
 * Request holder telling the invoice service that a voucher was saved. It carries bill keys,
 * invoice serial numbers, organization and entity name at top level, with the voucher's own
 * details in the nested VoucherInfo. Nothing is validated and nothing ties the two lists together,
 * so matching counts or order are up to the caller. Values, lists and dates are stored by
 * reference.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.Date;
import java.util.List;

/**
 * 通知发票云保存凭证的请求，以 JSON 发送。
 */
public class SaveVoucherRequestParam {

    private List<String> expenseIdArray;//报销单键（单据标识_单据ID）
    private List<String> serialNoArray;//发票流水号
    private Long invoiceOrgId;//发票云组织
    private String entityName;//单据标识
    /**
     * Null until set; a request without it carries no voucher details.
     */
    private VoucherInfo voucherInfo;//凭证信息

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * 凭证信息
     */
    public static class VoucherInfo {
        private String vouchId;//凭证ID
        private String vouchNo;//凭证号
        /**
         * Kept as a String; no period format is parsed or checked.
         */
        private String period;//期间
        /**
         * java.util.Date is mutable and is stored without copying, so changing the passed object
         * later also changes this field. The same holds for businessDate.
         */
        private Date accountDate;//记账日期
        private Date businessDate;//业务日期

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }
    }
}
