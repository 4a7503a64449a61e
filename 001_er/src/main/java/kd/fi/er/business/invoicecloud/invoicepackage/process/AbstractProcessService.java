/*
 * Base for one step of the quick-reimbursement flow: each subclass's execute reads and writes the
 * shared QuickReimContext using the given configuration.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public abstract class AbstractProcessService {



    protected QuickReimContext context;
    protected QuickConfigBo quickConfig;

    public AbstractProcessService(QuickReimContext context,QuickConfigBo quickConfig) {
        this.context = context;
        this.quickConfig = quickConfig;
    }

    public abstract void execute();
}
