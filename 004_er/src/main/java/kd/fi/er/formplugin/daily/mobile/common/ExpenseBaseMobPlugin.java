/*
 * Refreshes the applier card of a mobile expense bill and then hands the payment entry to
 * CoreBaseBillServiceHelper for the new applier.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;

/**
 * Mobile expense bills: what follows a change of applier.
 */
public class ExpenseBaseMobPlugin extends AbstractMobBillPlugIn {

    /**
     * 申请人变更后刷新申请人信息，收款信息换成新申请人的默认收款账户
     */
    public static void changeAppilerinfoAndAccInfo(IDataModel model, IFormView view) {
        CommonViewControlUtil.initViewUserInfo(model, view);
        // With no applier, only the card is refreshed and the payment rows are left as they were.
        Long applierId = ErCommonUtils.getPk(model.getValue("applier"));
        if (applierId != null) {
            CoreBaseBillServiceHelper.changeAccountEntry(model, applierId);
        }
    }
}
