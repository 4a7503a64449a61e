/*
 * Serves as the mobile page for choosing reimbursers and their departments, extending the web
 * department plugin with a filtered reimburser selector and values taken from the parent bill.
 * When the reimburser list opens, beforeF7Select asks getReimburserRang for a department filter.
 * That filter is built from the applier's multi-reimburser scope setting and from the company or
 * org on the parent view. On create and on bind, the parent's company is copied into this page's
 * model, and a passed ismultireimburser parameter is copied too.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.formplugin.daily.web.DailyReimburseBillSetReimCtlDeptPlugin;

public class DailyReimburseBillSetReimCtlDeptSecondMobPlugin extends DailyReimburseBillSetReimCtlDeptPlugin implements BeforeF7SelectListener {

    /**
     * Only the reimburser field gets the selector listener; if the page has no such control, its
     * list opens without the extra filter.
     */
    public void registerListener(EventObject e) {
        BasedataEdit control = (BasedataEdit)this.getControl("reimburser");
        if (control != null) {
           control.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        if ("reimburser".equals(beforeF7SelectEvent.getProperty().getName())) {
            // A null filter means no scope could be worked out, so the selector list is left
            // unchanged.
            QFilter qFilter = getReimburserRang();
            if (qFilter != null){
                ListShowParameter listShowParam = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                listShowParam.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * Returns null without a parent view, or when the company or org that the scope needs is empty
     * on the parent. Otherwise it returns a filter on the master id of each entry's department.
     */
    private QFilter getReimburserRang() {
        QFilter filter = null;
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return null;
        }
        //多报销人范围：1-同财务公司,2-同集团，其他按所选部门过滤报销部门。
        Long userId = ErCommonUtils.getPk(this.getModel().getValue("applier"));
        // Scope 1 means same finance company and 2 means same group; any other value falls back to
        // the parent's org alone.
        int multiReimburser = SystemParamterUtil.getScopeOfMultiReimburserByUserNew(userId);
        switch (multiReimburser) {
            case 1:
                //同财务公司
                DynamicObject company = (DynamicObject)parentView.getModel().getValue("company");
                if (company == null) {
                    return null;
                }
                // Collects the subordinate orgs of the parent company's master id, so reimbursers
                // in any of those departments stay selectable.
                List<Long> allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(Long.valueOf(company.get("masterid").toString())), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            case 2:
                //同集团:
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(OrgUnitServiceHelper.getRootOrgId()), true);
                filter = new QFilter("entryentity.dpt.masterid", "in", allOrgList);
                break;
            default:
                DynamicObject dept = (DynamicObject)parentView.getModel().getValue("org");
                if (dept == null) {
                    return null;
                }
                // Matches one department exactly: the master id of the parent's org.
                filter = QFilter.of("entryentity.dpt.masterid=?", new Object[]{dept.get("masterid")});
        }
        return filter;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The company is written before the parent class's handler runs.
        this.getModel().setValue("company", this.getCompanyId());
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        this.getModel().setValue("company", this.getCompanyId());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The flag is copied only when the caller passed it, so an absent parameter leaves the
        // model's value as it is.
        Object isMultiReimburser = formShowParameter.getCustomParam("ismultireimburser");
        if (isMultiReimburser != null) {
            this.getModel().setValue("ismultireimburser",isMultiReimburser);
        }
        super.afterBindData(e);
    }

    /**
     * Returns null when there is no parent view or the parent model has no company property.
     */
    private Long getCompanyId (){
        IFormView parentView = this.getView().getParentView();
        if (parentView != null &&  parentView.getModel().getProperty("company") != null){
            Object companyDO = parentView.getModel().getValue("company");
            return ErCommonUtils.getPk(companyDO);
        }
        return null;
    }

}
