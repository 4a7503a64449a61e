/*
 * Abstract base for the steps of the quick reimbursement chain that fill the build parameters held
 * in the shared context. It only hands the context and configuration on to the process service
 * base.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 构建单据表单类参数抽象类
 */
public abstract class AbstractBuildGeneralParamService extends AbstractProcessService {

	public AbstractBuildGeneralParamService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }
}
