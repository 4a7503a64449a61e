package kd.fi.er.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 单据发票分录
 */
public class InvoiceServiceHelper {

    private static final String INVOICE_ENTRY = "invoiceentry";

    private InvoiceServiceHelper() {
    }

    /**
     * 获取单据发票分录上的全部发票流水号
     *
     * @return the serial numbers of the invoice rows, each once, in row order; empty when the bill
     * has no invoice entry
     */
    public static List<String> getAllSerialNos(IDataModel model) {
        List<String> serialNos = new ArrayList<>();
        // A bill without an invoice entry gives an empty list rather than failing on the entry
        // lookup.
        if (model.getProperty(INVOICE_ENTRY) == null) {
            return serialNos;
        }
        for (DynamicObject row : model.getEntryEntity(INVOICE_ENTRY)) {
            String serialNo = row.getString("serialno");
            // Blank numbers are skipped, and a repeated number keeps its first position; the
            // contains check is linear per row.
            if (StringUtils.isNotBlank(serialNo) && !serialNos.contains(serialNo)) {
                serialNos.add(serialNo);
            }
        }
        return serialNos;
    }
}
