package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.constant.mobile.ReimburseBillMobCons;

/**
 * 移动端报销单页面显示规则
 */
public class MobShowUtils {

    /** 是否启用发票云 */
    private static final String INVOICE_CLOUD_ENABLE = "isenableinvoice";

    private MobShowUtils() {
    }

    /**
     * 动态设置发票云使用控制属性: the bill's invoice-cloud flag follows its cost company. Filling the
     * flag does not count as a user edit.
     */
    public static void updateInvoiceCloudEnable(IDataModel model, IFormView view) {
        // Bills whose form has no flag field are left alone.
        if (model.getProperty(INVOICE_CLOUD_ENABLE) == null) {
            return;
        }
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // Without a cost company, the invoice cloud counts as disabled.
        boolean enabled = costCompany != null && KingdeeInvoiceCloudConfig.isEnabled((Long) costCompany.getPkValue());
        // The dirty state is saved before setValue and put back after it. Setting only the flag
        // therefore leaves the bill as unchanged as it was.
        boolean isChanged = model.getDataChanged();
        model.setValue(INVOICE_CLOUD_ENABLE, enabled);
        model.setDataChanged(isChanged);
    }

    /**
     * 收款信息区域: no account card without accounts, the delete/done labels back to the
     * non-deleting state, and a bill that cannot be edited any more gets no new account.
     */
    public static void accountPageRules(IDataModel model, IFormView view) {
        if (model.getProperty(ReimburseBillMobCons.ACCOUNTENTRY) == null) {
            return;
        }
        boolean hasAccount = model.getEntryRowCount(ReimburseBillMobCons.ACCOUNTENTRY) > 0;
        String billStatus = (String) model.getValue("billstatus");
        // A null status, A or D counts as editable. Any other status hides the delete label and
        // the add button.
        boolean editable = billStatus == null || "A".equals(billStatus) || "D".equals(billStatus);
        view.setVisible(hasAccount, ReimburseBillMobCons.ACCOUNTENTRY);
        view.setVisible(hasAccount && editable, ReimburseBillMobCons.LABEL_ACCOUNT_DELETE);
        // The done label is always hidden here, which leaves the area outside delete mode.
        view.setVisible(false, ReimburseBillMobCons.LABEL_ACCOUNT_DONE);
        view.setVisible(editable, ReimburseBillMobCons.BTN_ACCOUNT_ADD);
    }
}
