/*
 * Mobile build step. After the base step, it adds the operation's plugin path, client type and
 * click sign. It then adds the applier, org, company, cost company and currency read from the
 * current view's model, each under its PackageConstant key.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class DefaultBuildCustomParamMobService extends AbstractBuildCustomParamService{
    public DefaultBuildCustomParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        // The base step runs first, so the selected-invoice and bizitem keys are already set
        // before the mobile-specific keys are added.
        super.execute();
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_PLUGIN_SIGN, quickConfig.getOperation().getPluginPath());
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CLIENT_SIGN, quickConfig.getOperation().getClientType());
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CLICK_KEY,quickConfig.getOperation().getClickSign());
        IDataModel model = context.getPlugin().getView().getModel();
        // Each field value is cast to DynamicObject; an empty field is passed to putCustomParam as
        // null under its key.
        DynamicObject applier = (DynamicObject)model.getValue("applier");
        DynamicObject org = (DynamicObject)model.getValue("org");
        DynamicObject company = (DynamicObject)model.getValue("company");
        DynamicObject costCompany = (DynamicObject)model.getValue("costcompany");
        DynamicObject currency = (DynamicObject)model.getValue("currency");
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_APPLIER,applier);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_ORG,org);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_COMPANY,company);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_COSTCOMPANY,costCompany);
        context.getBuildParam().putCustomParam(PackageConstant.PACKAGE_CURRENCY,currency);


    }
}
