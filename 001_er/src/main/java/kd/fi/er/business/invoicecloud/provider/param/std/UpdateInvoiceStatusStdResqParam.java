/*
 * Reply holder for the status update call. It holds the codes only, and any test of them is done
 * by its readers.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

/**
 * 更新发票状态的标准回复：errcode 为 "1300" 且 responseCode 为 403 表示 token 失效。
 */
public class UpdateInvoiceStatusStdResqParam {

    private String errcode;//错误码
    /**
     * Primitive int: when unset it reads 0, which matches no real HTTP status.
     */
    private int responseCode;//响应码
    private String description;//说明

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }}
