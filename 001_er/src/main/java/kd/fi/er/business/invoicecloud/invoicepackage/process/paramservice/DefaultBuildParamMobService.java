/*
 * Fills the shared build parameters with the configured source form id and name and a floating
 * show type, which the show-bill step reads later.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.paramservice;

import kd.bos.form.ShowType;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 默认构建通用弹出表单参数（移动端）
 */
public class DefaultBuildParamMobService extends AbstractBuildGeneralParamService {


	public DefaultBuildParamMobService(QuickReimContext context, QuickConfigBo quickConfig) {
		super(context, quickConfig);
	}

    @Override
    public void execute() {
		// The source form id is the setting group's number, set in QuickReimUtil.buildConfigModel;
		// DefaultShowBillMobService appends "_mob" to it before opening the form.
		context.getBuildParam().setFormId(quickConfig.getSrcFormId());
		context.getBuildParam().setCaption(quickConfig.getName());
		context.getBuildParam().setShowType(ShowType.Floating);
    }
}
