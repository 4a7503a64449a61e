package kd.fi.er.business.invoicecloud.v2.service;

/**
 * 发票云页面回传内容的解析服务，由导入插件按客户端提供（见 IInvoiceCloudWebParse），存放在
 * InvoiceContext 中。
 */
public interface IWebJsonParseService {
}
