/*
 * Mobile reimbursement invoice import plugin that shows or hides the invoice attachment panel
 * according to the cost company's invoice cloud setting.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 移动端报销单的发票导入基类
 */
public abstract class AbstractImportInvoiceForReimMobPlugin extends AbstractImportInvoiceForReimPlugin {

    @Override
    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        // A null cost company key short-circuits to false, so isEnabled is never called with null.
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        // 金蝶的云发票没启用，则不显示电子发票附件删除按钮
        this.getView().setVisible(invoiceIsEnabled, new String[]{"invoiceattachpanel"});
    }
}
