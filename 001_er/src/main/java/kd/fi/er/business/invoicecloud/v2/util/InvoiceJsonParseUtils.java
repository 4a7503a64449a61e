/*
 * Turns the invoice cloud's invoice-detail JSON reply into model objects with fastjson.
 * parseInvoiceDetailReturnVO does the parsing with a Date deserializer taken from
 * InvoiceDateFormatDeserializer. parseInvoiceVO calls it and unwraps the data list.
 */
package kd.fi.er.business.invoicecloud.v2.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceDateFormatDeserializer;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceDetailRetrunVO;
import kd.fi.er.common.model.invoice.InvoiceVO;

public class InvoiceJsonParseUtils {
	private static final Log log = LogFactory.getLog(InvoiceJsonParseUtils.class);
	
    public static List<InvoiceVO> parseInvoiceVO(String apiReturnJson) throws InvoiceCloudException {
        // A null parse result and a null or empty data list both become an immutable empty list,
        // so callers never get null back.
        InvoiceDetailRetrunVO invoiceDetailRetrunVO = parseInvoiceDetailReturnVO( apiReturnJson);
        if (invoiceDetailRetrunVO == null){
            return Collections.emptyList();
        }
        List<InvoiceVO> invoice = invoiceDetailRetrunVO.getData();
        if (invoice == null || invoice.isEmpty()){
            return Collections.emptyList();
        }
        return invoice;
    }

    public static InvoiceDetailRetrunVO parseInvoiceDetailReturnVO(String apiReturnJson) throws InvoiceCloudException {
        InvoiceDetailRetrunVO invoiceDetailRetrunVO = null;
        try {
            // A fresh ParserConfig per call keeps the custom Date deserializer out of fastjson's
            // global config.
            ParserConfig config = new ParserConfig();
            config.putDeserializer(Date.class, InvoiceDateFormatDeserializer.getInstance());

            invoiceDetailRetrunVO = JSON.parseObject(apiReturnJson, InvoiceDetailRetrunVO.class, config,
                    JSON.DEFAULT_PARSER_FEATURE, new Feature[0]);


        } catch (Exception e) {

            // Any parse failure is rethrown as InvoiceCloudException, whose message ends with the
            // raw reply text; the cause stays attached.
            throw new InvoiceCloudException(
                    ResManager.loadKDString("发票云返回的发票详情解析异常,请联系管理员.","InvoiceJsonParseUtils_0","fi-er-business")+ ",apiReturnJson:" + apiReturnJson,
                    e);
        }
        return invoiceDetailRetrunVO;
    }
}
