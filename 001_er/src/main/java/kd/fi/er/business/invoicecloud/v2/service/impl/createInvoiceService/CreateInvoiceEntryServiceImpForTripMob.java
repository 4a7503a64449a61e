/*
 * Reads the invoice entries and invoice item entries that earlier steps placed in the shared
 * context. It appends them as JSON arrays to page cache lists kept for each current trip item id.
 * Each call reloads both cached arrays, appends to them and writes both back, so repeated imports
 * add up instead of overwriting. An invoice imported twice is cached twice.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 移动端行程明细页导入发票：本页没有发票分录，新导入的发票及明细追加到页面缓存
 * （"invoiceentry" / "invoiceitementry" 加行程明细ID），确认行程明细时再写入单据的发票分录。
 */
public class CreateInvoiceEntryServiceImpForTripMob extends CreateInvoiceServiceI {

    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpForTripMob.class);

    private final Long currentItemId;
    private final AbstractFormPlugin plugin;

    public CreateInvoiceEntryServiceImpForTripMob(InvoiceContext invoiceContext, Long currentItemId, AbstractFormPlugin plugin) {
        super(invoiceContext);
        this.currentItemId = currentItemId;
        this.plugin = plugin;
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no new invoice entries the item entries are not written either, even if the context
        // holds some.
        if (invoiceEntryBOs.isEmpty()) {
            log.info("未导入任何发票");
            return;
        }
        IPageCache pageCache = plugin.getPageCache();
        // The keys include the trip item id so each trip row has its own cache. For example, id
        // 1001 gives invoiceentry1001, and a null id gives invoiceentrynull.
        String invoiceEntryKey = "invoiceentry" + currentItemId;
        String invoiceItemEntryKey = "invoiceitementry" + currentItemId;

        List<InvoiceEntryBO> cachedInvoiceEntryBOs = parse(pageCache.get(invoiceEntryKey), InvoiceEntryBO.class);
        cachedInvoiceEntryBOs.addAll(invoiceEntryBOs);
        List<InvoiceItemEntryBO> cachedInvoiceItemEntryBOs = parse(pageCache.get(invoiceItemEntryKey), InvoiceItemEntryBO.class);
        cachedInvoiceItemEntryBOs.addAll(invoiceContext.getInvoiceItemEntryBOs());

        pageCache.put(invoiceEntryKey, JSON.toJSONString(cachedInvoiceEntryBOs));
        pageCache.put(invoiceItemEntryKey, JSON.toJSONString(cachedInvoiceItemEntryBOs));
    }

    private static <T> List<T> parse(String json, Class<T> clazz) {
        // A missing or empty cache value, or an array that parses to null, becomes a fresh mutable
        // list so that addAll can follow.
        List<T> list = json == null || json.isEmpty() ? null : JSONArray.parseArray(json, clazz);
        return list == null ? new ArrayList<>() : list;
    }
}
