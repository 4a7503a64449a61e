/*
 * Holds the error code and message from an invoice cloud status-update response. isSuccess treats
 * only "0000" as success. getDescription maps each known code to a localized message; for other
 * codes it falls back to the server description, and if that is blank, to a generic unknown-code
 * message. Both fields come only from the setters, so errcode must be set before getDescription is
 * called.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

public class UpdateInvoiceStatusRespParam {

    /**
     * 错误码
     */
    private String errcode;

    /**
     * 错误消息
     */
    private String description;


    public boolean isSuccess(){
        // StringUtils.equals is null-safe, so an unset errcode gives false instead of an
        // exception.
        return StringUtils.equals(errcode, "0000");
    }

    public String getDescription(){
        // A switch on a String throws NullPointerException when errcode is null. Unlike isSuccess,
        // this method therefore requires errcode to be set first.
        switch (errcode){
            // Each listed code returns a fixed localized text from the fi-er-business resources,
            // and the server description is ignored for these codes.
            case "0000":
                return ResManager.loadKDString("成功", "UpdateInvoiceStatusRespParam_16", "fi-er-business");
            case "1300":
                return ResManager.loadKDString("星瀚费用与发票云交互失败，请联系管理员。", "UpdateInvoiceStatusRespParam_0", "fi-er-business");
            case "1301":
                return ResManager.loadKDString("发票云配置信息不正确，请联系管理员。", "UpdateInvoiceStatusRespParam_1", "fi-er-business");
            case "0401":
                return ResManager.loadKDString("传发票云信息不全，请联系管理员。", "UpdateInvoiceStatusRespParam_2", "fi-er-business");
            case "0402":
                return ResManager.loadKDString("单据编号为空，请配置单据编码规则。", "UpdateInvoiceStatusRespParam_3", "fi-er-business");
            case "0403":
                return ResManager.loadKDString("单据状态为空，请联系管理员。", "UpdateInvoiceStatusRespParam_4", "fi-er-business");
            case "0404":
                return ResManager.loadKDString("单据打印封面的文件类型为空，请联系管理员。", "UpdateInvoiceStatusRespParam_5", "fi-er-business");
            case "0405":
                return ResManager.loadKDString("单据打印封面上传云盘失败，请联系管理员。", "UpdateInvoiceStatusRespParam_6", "fi-er-business");
            case "0406":
                return ResManager.loadKDString("调用删除单据和附件关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_7", "fi-er-business");
            case "0407":
                return ResManager.loadKDString("保存单据和附件关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_8", "fi-er-business");
            case "0408":
                return ResManager.loadKDString("保存单据和打印封面关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_9", "fi-er-business");
            case "0409":
                return ResManager.loadKDString("部分发票重复报销，请检查。", "UpdateInvoiceStatusRespParam_10", "fi-er-business");
            case "0410":
                return ResManager.loadKDString("全部发票重复报销，请检查。", "UpdateInvoiceStatusRespParam_11", "fi-er-business");
            case "0411":
                return ResManager.loadKDString("保存单据和发票关联关系失败，请联系管理员。", "UpdateInvoiceStatusRespParam_12", "fi-er-business");
            case "0499":
                return ResManager.loadKDString("保存报销单服务异常，请联系管理员。", "UpdateInvoiceStatusRespParam_13", "fi-er-business");
            // Example: errcode "9999" with description "timeout" returns "timeout". With a blank
            // or null description, it returns the localized prefix, then 9999, then the localized
            // suffix.
            default:
                if(StringUtils.isNotBlank(description))
                    return description;
                // The positional indexes join the prefix, the code and the suffix in that order,
                // with no separators added.
                return String.format(
                        "%1$s%2$s%3$s",
                        ResManager.loadKDString("未知的发票云错误码：", "UpdateInvoiceStatusRespParam_14", "fi-er-business"),
                        errcode,
                        ResManager.loadKDString("，请联系管理员。", "UpdateInvoiceStatusRespParam_15", "fi-er-business")
                );
        }
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
