/*
 * Extends the default mobile build step: after the default keys, it marks the bill as special type
 * B and sets isShowTitle, islock and expitemnum.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class SpecialReimburseBBuildCustomParamMobService extends DefaultBuildCustomParamMobService {
    public SpecialReimburseBBuildCustomParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        super.execute();
        context.getBuildParam().putCustomParam("specialbill", "B");
        context.getBuildParam().putCustomParam("isShowTitle",true);
        context.getBuildParam().putCustomParam("islock",true);
        // The value is a two-character string of single quote marks, not an empty string.
        context.getBuildParam().putCustomParam("expitemnum","''");
    }
}
