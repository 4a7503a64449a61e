/*
 * Static helpers that prepare a new expense bill in a mobile view. initPage builds a map of
 * defaults for the current user, lets extService extend it, and loads it into the model. It then
 * sets the head cost center and adds a default payment entry except for repayment, daily apply,
 * prepay and apply-pay bills. Finally it shows user info and decides the multi-currency flag.
 * initDefaultAccountEntry can also be called on its own.
 */
package kd.fi.er.formplugin.daily.mobile.util;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class CommonModelControlUtil {


    // 初始化默认的pay分录
    public static void initDefaultAccountEntry(IDataModel model, IFormView formView) {
        // Bills with no accountentry property are left untouched.
        if (model.getProperty("accountentry") == null) return;
        int entryRowCount = model.getEntryRowCount("accountentry");
        // The last existing row is reused, e.g. 3 rows give index 2; with no rows a new one is
        // created.
        int rowIndex;
        if (entryRowCount == 0) {
            rowIndex = model.createNewEntryRow("accountentry");
        } else {
            rowIndex = entryRowCount - 1;
        }
        // An existing payment mode on the row is kept; the default is used only when the row has
        // none.
        DynamicObject payMode = model.getDataEntity(true).getDynamicObjectCollection("accountentry").get(rowIndex).getDynamicObject("paymode");
        if (payMode == null) {
            payMode = PayeeServiceHelper.getDefaultPayMode();
        }
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        model.setValue("paymode", payMode == null ? null : payMode.getPkValue(), rowIndex);
        // The row gets exchange rate 1 and the bill's own currency as account currency.
        model.setValue("accexchangerate", BigDecimal.ONE, rowIndex);
        model.setValue("accountcurrency", currency == null ? null : currency.getPkValue(), rowIndex);
        // Cost company is copied into the row only when both fields exist on this entity.
        if (!(model.getProperty("acccostcompany") == null || model.getProperty("costcompany") == null)) {
            model.setValue("acccostcompany", model.getValue("costcompany"), rowIndex);
        }
        // Public reimbursement bills stop here and get no payee account from the applier.
        if (formView.getEntityId().equals("er_publicreimbursebill"))
            return;
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        // The applier's primary key is parsed as the user id used to find the default account.
        Long userId = Long.valueOf(applier.getPkValue().toString());
        DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
        if (defaultAccount != null) {
            /**
             * 初始化默认的分录
             */
            CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        }
    }

    //控制单据类型初始化
    public static void initPage(IDataModel model, IFormView formView) {
        Long currentUserID = Long.valueOf(RequestContext.get().getUserId());
        // The map is built and extended before it is loaded, so the cost center and account entry
        // steps below read the filled model.
        Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
        CoreBaseBillServiceHelper.extService(formView, billMap);
        CoreBaseBillServiceHelper.initObjByMap(model, billMap);
        // 费用承担公司
        ErCostCenterUtil.initHeadCostCenter(formView, true);
        if (!ErEntityTypeUtils.isRepaymentBill(formView.getEntityId())
                && !ErEntityTypeUtils.isDailyApplyBill(formView.getEntityId())
                && !ErEntityTypeUtils.isPrePayBill(formView.getEntityId())
                && !ErEntityTypeUtils.isApplyPayBill(formView.getEntityId())) {
            initDefaultAccountEntry(model, formView);
        }
        CommonViewControlUtil.initViewUserInfo(model, formView);
        //查询日常是否开启多币别
        Boolean isCurrency = CommonServiceHelper.initCurrency();
        //获取单据公司
        if ((DynamicObject) model.getValue("company") != null) {
            // A company parameter of "1" turns multi-currency on even when the global setting is
            // off; any other value keeps the global setting.
            String isgetaccountcurrency = "0";
            if (model.getValue("company") != null) {
                isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency((Long) ((DynamicObject) model.getValue("company")).getPkValue());
            }
            if ("1".equals(isgetaccountcurrency)) {
                isCurrency = true;
            }
        }
        model.setValue("iscurrency", isCurrency);
    }
}
