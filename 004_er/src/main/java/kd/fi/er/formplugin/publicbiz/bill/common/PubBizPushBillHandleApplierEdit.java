/*
 * Edit plugin for bills produced by a push from another bill. It attaches a picker listener to the
 * entry cost center, sets the cost-organization use mode before binding, and, after binding a
 * pushed bill, puts the pushed cost department, cost company and currency back over whatever the
 * base binding set. Copy operations skip this and use the base behaviour only.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit;
import kd.fi.er.formplugin.util.FormOperateUtil;

/**
 * 通用业务下推单据编辑插件
 */
public class PubBizPushBillHandleApplierEdit extends ErExpenseBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control can be absent on a layout, so the listener is attached only when getControl
        // returns it.
        BasedataEdit entryCostCenterF7 = (BasedataEdit) getControl("entrycostcenter");
        if (entryCostCenterF7 != null) {
            BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(
                getView());
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        if(FormOperateUtil.isCopyOperate(e)){
            super.afterBindData(e);
            return;
        }
        //构建的单据，需要特殊处理
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            IDataModel model = getModel();
            model.beginInit();
            // The dirty flag is captured before the restores and set back after endInit, so
            // putting the pushed values back does not leave the bill marked as edited.
            boolean dataChanged = model.getDataChanged();
            // Pushed values are read before the base binding runs, then written back by primary
            // key. A field that was empty on the pushed bill keeps whatever the base binding gave
            // it.
            DynamicObject costdept = (DynamicObject)model.getValue("costdept");
            DynamicObject costcompany = (DynamicObject)model.getValue("costcompany");
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            super.afterBindData(e);
            if (costdept != null) {
                model.setValue("costdept", costdept.getPkValue());
            }
            if(costcompany != null){
                model.setValue("costcompany", costcompany.getPkValue());
            }
            if(currency != null){
                model.setValue("currency", currency.getPkValue());
            }
            model.endInit();
            model.setDataChanged(dataChanged);
            // Refreshes the company field on the view once the restored values are in place.
            getView().updateView("company");
        } else {
            super.afterBindData(e);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        CoreBaseBillServiceHelper.setBillCostOrgUseMode(getModel());
    }
}
