/*
 * Abstract base for the steps of the quick reimbursement chain that display the bill form. It
 * passes the shared context and configuration to the process service base.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.showservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 展示单据表单抽象类
 */
public abstract class AbstractShowBillService extends AbstractProcessService {

	public AbstractShowBillService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }
}
