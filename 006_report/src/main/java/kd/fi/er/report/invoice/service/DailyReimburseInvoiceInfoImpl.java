/*
 * Binds the shared invoice report logic to a bill type without overriding anything; the factory
 * uses it for both daily and public reimbursement bills.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

/**
 * 日常报销单数据
 */
public class DailyReimburseInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {

    @Deprecated
    public DailyReimburseInvoiceInfoImpl(String billType) {
        super(billType);
    }

    /**
     * Protected, so the factory in this package can create it with the permission-organization
     * map.
     */
    protected DailyReimburseInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
        super(billType, permOrgMap);
    }
}
