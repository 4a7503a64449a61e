package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;

/**
 * 发票云前端页面返回数据的解析
 */
public interface IInvoiceCloudWebParse {

    /**
     * 获取解析发票云前端返回数据的服务
     * @return 解析服务
     */
    IWebJsonParseService getWebParaParse();
}
