/*
 * When this mobile expense form is opened from a parent form, it copies values from the parent's
 * data model into its own. After data binding it copies the detail type and uses it to show or
 * hide the "buttonap" control. After new data is created it copies the project type and the two
 * invoice flags, but only when this form's entity is a public reimbursement bill. Nothing is
 * copied when there is no parent view.
 */
package kd.fi.er.formplugin.bill.publicreimbursebill;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 对公报账单添加费用的移动端插件
 */
public class PublicReimburseExpenseMobFormPlugin extends AbstractMobFormPlugin{
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 对公报账单添加费用时，进行相应的表单设置
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        // 父界面不为空时，从父界面带入业务类型
        if (parentView != null) {
            // 父界面模型
            IDataModel parentModel = parentView.getModel();
            // 当前界面模型
            IDataModel model = view.getModel();
            Object detailType = parentModel.getValue("detailtype");
            model.setValue("detailtype", detailType);
            // Visibility follows the value just copied from the parent, not what the current model
            // held before.
            screenField(detailType, view);
        }
    }

    /**
     * 通用的过滤字段逻辑
     **/
    private void screenField(Object detailType, IFormView view) {
        // 如果是项目业务，隐藏预申请按钮
        boolean drawProject = "biztype_project".equals(detailType);
        // Only the exact value "biztype_project" hides the button; any other value, including
        // null, leaves it visible.
        boolean visible =!drawProject;
        view.setVisible(visible, new String[]{"buttonap"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // The parent view is checked first because the copies below read the parent view's model.
        if (view == null || view.getParentView() == null || !ErEntityTypeUtils.isPublicReimburseBill(view.getEntityId()))
            return;
        this.getModel().setValue("projecttype", view.getParentView().getModel().getValue("projecttype"));
        this.getModel().setValue("isenableinvoice", view.getParentView().getModel().getValue("isenableinvoice"));
        this.getModel().setValue("automapinvoice", view.getParentView().getModel().getValue("automapinvoice"));
    }
}
