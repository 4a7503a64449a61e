/*
 * Configures the cost department picker from the "costdeptscope" parameter of the bill's main org,
 * read once at construction. Scope "2" roots the tree at the applier's company and limits it to
 * that company's subordinate orgs. Scope "4" limits it to orgs under the companies of the
 * applier's departments, and scope "6" to the applier's own departments. Any other value adds no
 * range. For list pickers, the multi-select flag worked out at construction is applied and frozen
 * structures are filtered out.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 成本部门过滤监听器：过滤没有冻结的部门
 */
public class BeforeCostDeptF7SelectListener implements BeforeF7SelectListener {

    private Long applierCompanyId;// 申请人公司
    private Object costdeptScope;
    /**
     * Defaults to true; only the model-based constructor can switch it off.
     */
    private Boolean multipleSelect = Boolean.TRUE;
    private static String parameterName = "costdeptscope";
    private static final Log log = LogFactory.getLog(BeforeCostDeptF7SelectListener.class);
    private Long applierId;

    public BeforeCostDeptF7SelectListener(IDataModel model) {

        // The main org field name comes from entity metadata, and the "_id" suffix reads its raw
        // id.
        String mainOrg = model.getDataEntityType().getMainOrg();
        Long mainOrgId = (Long)model.getValue(mainOrg + "_id");
        applierCompanyId = (Long)model.getValue("company_id");
        applierId = ErCommonUtils.getPk(model.getValue("applier"));
        costdeptScope = ErCommonUtils.getEMParameter(mainOrgId, parameterName);

        // 费用明细单行是否允许多选部门
        IDataEntityProperty expenseProp = model.getProperty("expenseentryentity");
        // Multi-select is disabled when the bill has an expense entry whose current row index is
        // 0.
        if (expenseProp != null && model.getEntryCurrentRowIndex("expenseentryentity") == 0) {
            multipleSelect = Boolean.FALSE;
        }
        // Trip reimbursement, trip request, expense record, trip record and meal application bills
        // each force single selection.
        if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
            multipleSelect = Boolean.FALSE;
        }
        if (ErEntityTypeUtils.isTripReqBill(model.getDataEntityType().getName())) {
            multipleSelect = Boolean.FALSE;
        }
        if (ErEntityTypeUtils.isExpenseRecordBill(model.getDataEntityType().getName())
                || ErEntityTypeUtils.isTripRecordBill(model.getDataEntityType().getName())) {
            multipleSelect = Boolean.FALSE;
        }
        if (ErEntityTypeUtils.isMealApplicationBill(model.getDataEntityType().getName())) {
            multipleSelect = Boolean.FALSE;
        }
    }

    /**
     * Leaves applierId null and multipleSelect true, so scopes "4" and "6" work from an empty
     * applier department set.
     */
    public BeforeCostDeptF7SelectListener(Long mainOrgId, Long applierCompanyId) {
        this.applierCompanyId = applierCompanyId;
        costdeptScope = ErCommonUtils.getEMParameter(mainOrgId, parameterName);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        event.getProperty().getName();

        if ("2".equals(costdeptScope)) {
            // The applier's company is the tree root and initial org, and its subordinate orgs
            // form the allowed range.
            List<Long> allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01",
                Lists.newArrayList(applierCompanyId), true);
            event.getFormShowParameter().setCustomParam("rootId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("range", allSubOrgWithoutCompany);
            event.getFormShowParameter().setCustomParam("initOrgId", applierCompanyId);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        } else if ("4".equals(costdeptScope)) { // 基于申请人所在部门所属的公司

            Set<Long> dpt = this.getApplierDeptIDs();
            // Each department is mapped to its company through initCompanyByDept, and duplicates
            // are kept: two departments in company 100 give [100, 100].
            List<Long> companyId =
                dpt.stream().map(id -> CoreBaseBillServiceHelper.initCompanyByDept(id)).collect(Collectors.toList());
            List<Long> allSubOrgWithoutCompany = OrgUnitServiceHelper.getAllSubordinateOrgs("01", companyId, true);
            event.getFormShowParameter().setCustomParam("range", allSubOrgWithoutCompany);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        } else if ("6".equals(costdeptScope)) {
            Set<Long> dpt = this.getApplierDeptIDs();
            // The range is the applier's departments themselves, with isIncludeAllSub set as in
            // the other scopes.
            event.getFormShowParameter().setCustomParam("range", dpt);
            event.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
        }
        // Multi-select and the freeze filter are only applied when the picker is a list.
        if (event.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
            formShowParameter.setMultiSelect(multipleSelect);
            formShowParameter.getListFilterParameter().setFilter(new QFilter("structure.isfreeze", "=", false));
        }

    }

    /**
     * Loads the applier's user record from cache with only the department entry, then collects
     * each row's dpt key into a set, so repeated departments collapse into one. Without an applier
     * id, an empty set is returned.
     */
    private Set<Long> getApplierDeptIDs() {
        if (applierId == null) {
            return Collections.emptySet();
        }
        QFilter qFilter = new QFilter("id", "=", applierId);
        DynamicObject applier = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
            "entryentity.dpt", new QFilter[] {qFilter});
        DynamicObjectCollection depts = applier.getDynamicObjectCollection("entryentity");
        return depts.stream().map(v -> ErCommonUtils.getPk(v.get("dpt")))
            .collect(Collectors.toSet());
    }

}
