/*
 * Derives two header fields of a reimbursement bill from its invoice entries. needScanSetting
 * first uses getInvoiceComposition to classify the entries as none, all electronic or containing
 * paper, and writes that code. It then passes the code, the company's image parameter and the
 * no-invoice flag to ErCommonUtils.isNeedImageScan. Each field is read or written only when the
 * bill's type defines it, so the method runs on bill types that lack some of these fields.
 */
package kd.fi.er.business.invoicecloud.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 报销单单头的发票状态：发票构成（is_all_einvoice）及是否需要影像扫描（needimagescan）。
 */
public class HeadInvoiceStatusUtil {

    /**
     * is_all_einvoice：没有发票
     */
    private static final String NO_INVOICE = "0";
    /**
     * is_all_einvoice：全部为电子发票
     */
    private static final String ALL_EINVOICE = "1";
    /**
     * is_all_einvoice：含纸质发票
     */
    private static final String HAS_PAPER_INVOICE = "2";

    /**
     * 按单据的发票分录设置发票构成，再按影像参数、无纸化参数、无票报销标识和发票构成设置是否需要影像扫描：
     * "1" 需要扫描，"2" 不需要。单据没有对应字段时不设置。
     */
    public static void needScanSetting(DynamicObject dataEntity) {
        // Computed before the field checks because the composition is also an input to the scan
        // decision, even when is_all_einvoice is absent.
        String isAllEInvoice = getInvoiceComposition(dataEntity);
        if (dataEntity.getDynamicObjectType().getProperty("is_all_einvoice") != null) {
            dataEntity.set("is_all_einvoice", isAllEInvoice);
        }
        if (dataEntity.getDynamicObjectType().getProperty("needimagescan") == null) {
            // Bills without needimagescan stop here, after the composition has already been
            // written.
            return;
        }
        DynamicObject company = dataEntity.getDynamicObjectType().getProperty("company") != null
                ? dataEntity.getDynamicObject("company") : null;
        // Without a company the image parameter counts as false, and isNeedImageScan receives a
        // null company.
        boolean imageParam = company != null && SystemParamterUtil.isMapInvoiceCloudImage((Long) company.getPkValue());
        boolean isNoInvoice = dataEntity.getDynamicObjectType().getProperty("noinvoice") != null
                && dataEntity.getBoolean("noinvoice");
        boolean needScan = ErCommonUtils.isNeedImageScan(imageParam, company, isNoInvoice, isAllEInvoice);
        dataEntity.set("needimagescan", needScan ? "1" : "2");
    }

    private static String getInvoiceComposition(DynamicObject dataEntity) {
        if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") == null) {
            return NO_INVOICE;
        }
        DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
        // An empty collection returns no-invoice here; otherwise allMatch on an empty stream would
        // return true and report all electronic.
        if (invoiceEntries == null || invoiceEntries.isEmpty()) {
            return NO_INVOICE;
        }
        Set<String> eInvoiceTypes = InvoiceTypeComboBoxUtil.loadEInvoiceTypes();
        boolean allEInvoice = invoiceEntries.stream()
                .allMatch(invoiceEntry -> eInvoiceTypes.contains(invoiceEntry.getString("invoicetype")));
        return allEInvoice ? ALL_EINVOICE : HAS_PAPER_INVOICE;
    }
}
