/*
 * Fills a bill's multi-valued projectower field from the company's default project-owner
 * parameter. When data is created, and after binding a bill in add-new status, the field is filled
 * only if it is empty. Changing company or applier always refills it and overwrites any owners
 * already chosen.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class ProjectOwerBillEdit extends AbstractBillPlugIn {

    /**
     * Parameter "0" gives the applier; "1" gives the applier and creator. Any other value, or a
     * missing applier or creator, falls back to getCustomerProjectOwers. For example, "1" with no
     * creator set uses that fallback.
     */
    private void setProjectower() {
        IDataModel model = getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        DynamicObject creator = (DynamicObject) model.getValue("creator");

        String defaultProjectOwerParam = SystemParamterUtil.getDefaultProjectOwer(ErCommonUtils.getPk(company));
        Long[] defaultProjectOwers = null;
        if ("0".equals(defaultProjectOwerParam) && applier != null) {
            defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier)};
        } else if ("1".equals(defaultProjectOwerParam) && applier != null && creator != null) {
            defaultProjectOwers = new Long[]{ErCommonUtils.getPk(applier), ErCommonUtils.getPk(creator)};
        } else {
            defaultProjectOwers = getCustomerProjectOwers();
        }

        model.setValue("projectower", defaultProjectOwers);
    }

    /**
     * 单据绑定数据后，若为新增态且干系人为空，则带入
     */
    @Override
    public void afterBindData(EventObject e) {
        // Both conditions are required, so owners already bound on an existing or pre-filled bill
        // are never replaced here.
        if (getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW && ((DynamicObjectCollection) getModel()
                .getValue("projectower")).size() == 0) {
            setProjectower();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs on every new data creation, but only when no owner has been set yet.
        if (((DynamicObjectCollection) getModel().getValue("projectower")).size() == 0) {
            setProjectower();
        }
    }

    /**
     * 获取客户个性化带入的干系人，注意返回类型
     */
    public Long[] getCustomerProjectOwers() {
        // Extension hook that subclasses override to supply owner user ids. The null returned here
        // is passed straight to setValue.
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        // A change to either field recomputes the owners and overwrites the current list.
        if (propName.equals("company") || propName.equals("applier")) {
            setProjectower();
        }
    }

}
