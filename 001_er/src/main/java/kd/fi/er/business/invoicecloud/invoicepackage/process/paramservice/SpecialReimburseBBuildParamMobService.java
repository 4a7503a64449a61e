/*
 * Mobile build-parameter step whose execute does nothing. The build parameters therefore keep
 * whatever the shared context already holds when the show-bill step reads them.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 费用报销申请的一键报销功能（移动端）
 */
public class SpecialReimburseBBuildParamMobService extends DefaultBuildParamMobService {

    public SpecialReimburseBBuildParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    /**
     * 不设置通用参数
     */
    @Override
    public void execute() {
    }
}
