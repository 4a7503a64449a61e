/*
 * Extends the default mobile build step: after all the default keys are set, it adds specialbill
 * set to A and isShowTitle set to true.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class SpecialReimburseABuildCustomParamMobService extends DefaultBuildCustomParamMobService {

    public SpecialReimburseABuildCustomParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        super.execute();
        context.getBuildParam().putCustomParam("specialbill", "A");
        context.getBuildParam().putCustomParam("isShowTitle",true);
    }
}
