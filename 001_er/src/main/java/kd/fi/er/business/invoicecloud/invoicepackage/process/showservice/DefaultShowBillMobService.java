/*
 * Opens the mobile bill form from the build parameters that earlier steps left in the shared
 * context, using the view of the plugin stored there.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.showservice;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.common.model.invoice.QuickConfigBo;

/**
 * @Descrption: 该类用途 - 展示单据表单默认实现（移动端）
 */
public class DefaultShowBillMobService extends AbstractShowBillService {

	public DefaultShowBillMobService(QuickReimContext context, QuickConfigBo quickConfig) {
		super(context, quickConfig);
	}

    @Override
    public void execute() {
		FormShowParameter showParameter = new MobileBillShowParameter();
		// The mobile form id is the stored id plus "_mob", so a group number N opens form N_mob.
		// This depends on the general-parameter step having set the id first.
		showParameter.setFormId(context.getBuildParam().getFormId() + "_mob");
		showParameter.setCaption(context.getBuildParam().getCaption());
		showParameter.getOpenStyle().setShowType(context.getBuildParam().getShowType());
		// Passes on whatever custom parameter the context holds at this point.
		showParameter.setCustomParams(context.getBuildParam().getCustomParam());
        context.getPlugin().getView().showForm(showParameter);
    }
}
