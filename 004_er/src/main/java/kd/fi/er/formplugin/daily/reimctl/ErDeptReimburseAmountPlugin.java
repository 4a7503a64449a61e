/*
 * Sets up the pickers for the shared-expense amount control form, on top of
 * ErReimburseAmountPlugin. Expense items are limited to those whose isreimburseamountctl is 2, and
 * the list shows only leaf items. Departments are limited to the organizations under the chosen
 * company, excluding the company itself. The department filter is built by the same helper when
 * the picker opens and when the company changes, and a company change also refreshes the currency.
 */
package kd.fi.er.formplugin.daily.reimctl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 公共费用管控
 */
public class ErDeptReimburseAmountPlugin extends ErReimburseAmountPlugin  {

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        BasedataEdit expenseItemDE=(BasedataEdit)getControl("expenseitem");
        expenseItemDE.addBeforeF7SelectListener(event -> {
            ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
            // The same condition is set on both the tree and the list, and setQFilters replaces
            // any list filters already there. The list copy adds the leaf check, so only leaf
            // items can be picked.
            List<QFilter> qFilter = Collections.singletonList(new QFilter("isreimburseamountctl", "=", "2"));
            showParam.getTreeFilterParameter().setQFilters(qFilter);
            List<QFilter> listFilter = new ArrayList(qFilter);
            listFilter.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
            showParam.getListFilterParameter().setQFilters(listFilter);
        });

        OrgEdit deptEdit=(OrgEdit)getControl("dept");
        deptEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
            // The company is read each time the picker opens, so a changed company takes effect
            // without registering the listener again.
            Long companyId=ErCommonUtils.getPk(getModel().getValue("company"));//获取选择的公司
            QFilter deptQFilter = getDeptQFilterByCompanyId(companyId);
            showParam.getListFilterParameter().getQFilters().add(deptQFilter);
            // 是否包含下级组织
            showParam.setCustomParam("isIncludeAllSub", "true");
            //传公司参数
            showParam.setCustomParam("rootId", companyId);

            // With no company, the filter is built from an empty id list and a tip is shown, but
            // the picker is not cancelled.
            if(companyId==null){
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u516c\u53f8", "ErDeptReimburseAmountPlugin_0", "fi-er-formplugin", new Object[0]));
            }
        });
        //公司F7包含下级组织
        OrgEdit companyEdit=(OrgEdit)getControl("company");
        companyEdit.addBeforeF7SelectListener(event -> {
            ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
            showParam.setCustomParam("isIncludeAllSub", "true");
        });

    }

    @Override
    protected void whenCompanyChange() {
        super.whenCompanyChange();

        // 设置部门F7的过滤条件
        OrgEdit depetEdit = this.getControl("dept");
        Long companyId=ErCommonUtils.getPk(this.getModel().getValue("company"));
        // A missing company only raises a tip. The code still sets the empty-list department
        // filter and calls updateCurrency with a null id.
        if(companyId==null){
            this.getView().showTipNotification(ResManager.loadKDString("\u516c\u53f8\u4e0d\u80fd\u4e3a\u7a7a", "ErDeptReimburseAmountPlugin_1", "fi-er-formplugin", new Object[0]));
        }
        // 所有下级组织列表
        depetEdit.setQFilter(this.getDeptQFilterByCompanyId(companyId));
        // 更新币别，如果 公司修改了，币别也要更新
        updateCurrency(companyId, getModel());
    }

    /**
     * 根据公司ID， 获取过滤部门的条件
     * @param companyId 公司ID
     * @return 过滤部门的条件
     */
    private QFilter getDeptQFilterByCompanyId(Long companyId) {
        // Starts empty, so a null company yields an in-condition over no ids instead of a lookup.
        List<Long> subOrgs = Collections.emptyList();
        if (companyId != null) {
            // 所有下级组织列表
            subOrgs = this.getAllSubOrgsExcludeCompany(companyId);
        }
        return new QFilter("id", "in", subOrgs);
    }
}
