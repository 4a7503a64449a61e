package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 通知发票云删除凭证的结果；发票云的回复只记日志，这里不带内容。
 */
public class DeleteVoucherResp {

}
