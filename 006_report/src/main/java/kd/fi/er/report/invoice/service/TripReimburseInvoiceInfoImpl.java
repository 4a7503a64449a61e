/*
 * Binds the shared invoice report logic to the trip reimbursement bill type without overriding
 * anything; the factory selects it for er_tripreimbursebill.
 */
package kd.fi.er.report.invoice.service;

import java.util.Map;
import java.util.Set;

/**
 * 差旅报销单数据
 */
public class TripReimburseInvoiceInfoImpl extends AbstractInvoiceInfoDataSet {
    @Deprecated
    public TripReimburseInvoiceInfoImpl(String billType) {
        super(billType);
    }

    protected TripReimburseInvoiceInfoImpl(String billType, Map<String, Set<Long>> permOrgMap) {
        super(billType, permOrgMap);
    }
}
