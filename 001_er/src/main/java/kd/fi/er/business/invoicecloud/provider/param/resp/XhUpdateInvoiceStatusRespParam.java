/*
 * Status-update result whose success flag and description come straight from the fields set here,
 * overriding the parent's versions.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 经发票服务更新发票状态的结果：服务直接给出是否成功和失败说明，不按错误码翻译。
 */
public class XhUpdateInvoiceStatusRespParam extends UpdateInvoiceStatusRespParam {

    /**
     * Primitive, so false until setSuccess(true) is called.
     */
    private boolean success;//是否成功
    private String description;//失败说明

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
