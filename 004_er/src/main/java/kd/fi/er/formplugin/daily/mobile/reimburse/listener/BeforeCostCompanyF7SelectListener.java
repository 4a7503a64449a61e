/*
 * Limits the expense-bearing company picker to companies linked to the cost department. No limit
 * is applied when the standard config "Costcompany Unbinding" is "2" and the applying company's
 * show type is 1, or when no linked companies are found, or when the cost company edit parameter
 * is not "1". Mobile pickers get the ids as a "range" custom param, and other pickers get an id-in
 * filter.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;

public class BeforeCostCompanyF7SelectListener implements BeforeF7SelectListener {

    private Long costDeptId;// 成本部门

    private Long companyId;// 申请公司

    /**
     * companyId stays null with this constructor; the system parameter lookup later uses 0 in its
     * place.
     */
    @Deprecated
    public BeforeCostCompanyF7SelectListener(Long costDeptId) {

        this.costDeptId = costDeptId;
    }

    public BeforeCostCompanyF7SelectListener(Long costDeptId, Long companyId) {

        this.costDeptId = costDeptId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter formShowParameter = event.getFormShowParameter();
        //判断成本公司单据还是费用承担公司单据
        int showType = ErCommonUtils.getExpenseAssumeShowTypes(companyId);

        //财务云标准配置项：费用承担公司选项，是否受成本公司的影响
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        if (!isNotRelated) {
            List<Long> selectIDs = CoreBaseBillServiceHelper.findCostCompanysByCostDept(costDeptId);
            if (selectIDs == null || selectIDs.isEmpty()) {
                return;
            }
            //设置费用承担公司过滤条件
            formShowParameter.setCustomParam("isOnlyDisplayOrgLeaves", true);
            // A null company id is replaced with 0 before the parameter lookup, and the field
            // keeps that 0 for later selects.
            if(companyId == null){
                companyId = 0L;
            }
            String enableCostCompanyEdit = SystemParamterUtil.enableCostCompanyEdit(companyId);
            if (enableCostCompanyEdit != null && "1".equals(enableCostCompanyEdit)) {
                QFilter qFilter = new QFilter("id", "in", selectIDs);
                // Mobile pickers receive the ids as a range param, because the id-in filter is
                // only added for non-mobile pickers.
                if (formShowParameter instanceof MobileFormShowParameter) {
                    formShowParameter.setCustomParam("range", selectIDs);
                } else {
                    event.getCustomQFilters().add(qFilter);
                }
            }
            
        }
    }

}
