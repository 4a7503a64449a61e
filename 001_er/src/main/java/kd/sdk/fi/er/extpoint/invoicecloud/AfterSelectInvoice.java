package kd.sdk.fi.er.extpoint.invoicecloud;

import kd.bos.form.IFormView;

/**
 * 扩展点：选择发票导入单据时的二开处理。标准产品先把发票云返回的原始发票 JSON 交给
 * cacheJsonFromInvoiceCloud，填完发票分录、发票明细及费用/差旅明细后再调用 finish。
 */
public interface AfterSelectInvoice {

    /**
     * 缓存发票云返回的原始发票 json（含查验、OCR 识别返回的 json）
     */
    void cacheJsonFromInvoiceCloud(String jsonFromInvoiceCloud);

    /**
     * 单据界面的发票相关字段填充完成后调用
     *
     * @param view 当前单据页面
     */
    void finish(IFormView view);
}
