/*
 * Maps a bill-type name to the invoice dataset class that reports on it. Daily and public
 * reimbursement bills share one class, and each other listed name has its own class.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

/**
 * 不同单据的发票信息类工厂
 */
public class InvoiceDataSetFactory {

    @Deprecated
    public static AbstractInvoiceInfoDataSet getInstance(String billType) {
        // Passes a null permission-organization map to the two-argument overload.
        return getInstance(billType, null);
    }

    public static AbstractInvoiceInfoDataSet getInstance(String billType, Map<String, Set<Long>> permOrgMap) {
        AbstractInvoiceInfoDataSet instance = null;
        // A null billType throws NullPointerException in the switch. Any unlisted name falls
        // through to default and returns null, so callers must check the result.
        switch (billType) {
            case "er_dailyreimbursebill":
                instance = new DailyReimburseInvoiceInfoImpl(billType, permOrgMap);
                break;
            case "er_tripreimbursebill":
                instance = new TripReimburseInvoiceInfoImpl(billType, permOrgMap);
                break;
            case "er_invoiceorderbill":
                instance = new InvoiceOrderBillInfoImpl(billType, permOrgMap);
                break;
            case "er_publicreimbursebill":
                instance = new DailyReimburseInvoiceInfoImpl(billType, permOrgMap);
                break;
            case "er_checkingpaybill":
                instance = new CheckingPayBillInvoiceInfoImpl(billType, permOrgMap);
                break;
            default:
        }
        return instance;
    }

}
