package kd.fi.er.business.invoicecloud.v2.service.impl;

import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;

/**
 * PC 端发票云页面回传内容的解析服务。
 */
public class InvoiceCloudDeserializeServicePC implements IWebJsonParseService {
}
