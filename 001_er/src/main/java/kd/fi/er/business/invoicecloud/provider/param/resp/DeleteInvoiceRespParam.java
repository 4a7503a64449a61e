/*
 * Result holder for unlinking a bill from its invoices.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import org.apache.commons.lang3.StringUtils;

/**
 * 删除单据与发票关联的结果：errcode 为 "0000" 表示成功。
 */
public class DeleteInvoiceRespParam {

    private String errcode;//错误码

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    /**
     * StringUtils.equals returns false for a null errcode rather than throwing, and it matches
     * exactly, so "0" or " 0000" also give false.
     */
    public boolean isSuccess() {
        return StringUtils.equals(errcode, "0000");
    }
}
