/*
 * Mobile build-parameter step that inherits the default execute unchanged, so it sets the form id,
 * caption and floating show type exactly as DefaultBuildParamMobService does.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 费用报销申请的一键报销功能（移动端）
 */
public class SpecialReimburseABuildParamMobService extends DefaultBuildParamMobService {

    public SpecialReimburseABuildParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }
}
