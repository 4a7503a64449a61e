/*
 * Takes the raw invoice JSON that the invoice cloud returns from verification or OCR, stores it in
 * an instance field, and reads it back once the standard product has filled the bill's entries.
 * cacheJsonFromInvoiceCloud must run on the same instance before finish. Otherwise finish finds
 * the field null, logs that fact and returns without parsing anything.
 */
package kd.fi.er.business.ext.demo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

/**
 * 选择发票之后的云API逻辑
 */
public class AfterSelectInvoiceDemo implements AfterSelectInvoice {

    private static final Log logger = LogFactory.getLog(AfterSelectInvoiceDemo.class);

    /**
     * Holds the last JSON passed to cacheJsonFromInvoiceCloud. It stays null until that call, and
     * each later call replaces it.
     */
    private String jsonFromInvoiceCloud = null;


    /***
     *选择发票之后，标准产品的代码在这个时机获取发票云接口回来的发票数据json。
     * <p>
     *标准产品会调用此方法，将发票云传回来的原始的发票json信息交给SDK缓存起来。
     *
     * @param jsonFromInvoiceCloud
     *            从发票云传回的原始的发票json信息(包括通过发票查验、OCR识别传回的json发票信息)
     */
    @Override
    public void cacheJsonFromInvoiceCloud(String jsonFromInvoiceCloud){
        logger.info("sdk: 选择发票后，缓存发票云传回的原始的发票json信息: " + jsonFromInvoiceCloud);
        this.jsonFromInvoiceCloud = jsonFromInvoiceCloud;
    }



    /***
     * 标准产品的代码根据发票信息，完成发票信息分录、发票明细分录、费用/差旅明细分录等一切界面字段的填充后，调用此方法。
     *
     * @param view
     *            当前主单据页面的view
     */
    public void finish(IFormView view) {
        logger.info("sdk: 标准产品的代码根据发票信息完成发票信息分录、发票明细分录、费用/差旅明细分录等一切界面字段的填充后，调用此方法。");
        view.getModel();

        // 获得发票OCR识别或查验回来的json数据: jsonFromInvoiceCloud
        if(StringUtils.isEmpty(jsonFromInvoiceCloud)){
            // A null or empty string stops here, before any parsing is tried.
            logger.info("this.jsonFromInvoiceCloud is empty.");
            return;
        }
        // The JSON is read as a map at its top level. The invoice entries are expected under the
        // "data" key as a list of maps, and the cast is not checked.
        Map<String, Object> mapFromInvoiceCloud = SerializationUtils.fromJsonString(jsonFromInvoiceCloud, Map.class);
        List<Map> invoiceInfos = (List<Map>)mapFromInvoiceCloud.get("data");
    }



}
