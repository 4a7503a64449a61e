/*
 * Drives the personal expense amount control form, on top of ErReimburseAmountPlugin. The
 * expenseitem picker is limited to leaf items whose isreimburseamountctl is 1, and the employee
 * picker is rooted at the chosen company and filtered by getEmployeeQFilter. Choosing an employee
 * clears the department and, when no company is set yet, fills the company from that employee and
 * refreshes the currency. Changing the company checks the current employee against the company's
 * organizations and clears the employee when none of their departments match. The same check also
 * runs each time the employee picker opens.
 */
package kd.fi.er.formplugin.daily.reimctl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.LeafExpenseItemSelectListener;

import org.apache.commons.lang3.StringUtils;

/**
 * 个人费用管控
 */
public class ErPersonReimburseAmountPlugin extends ErReimburseAmountPlugin{

    private static final Log log = LogFactory.getLog(ErPersonReimburseAmountPlugin.class);


    @Override
    public void initialize(){
        super.initialize();
        UserEdit employeeF7 = getControl("employee");
        // Lets the employee picker show users from all organizations below its root, which the
        // listener below sets to the company.
        employeeF7.setIsIncludeAllSub(true);
    }
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        UserEdit userEdit = getControl("employee");
        BasedataEdit expenseItemDE = getControl("expenseitem");

        // The lambda after this listener sets its own leaf condition along with the
        // isreimburseamountctl condition.
        expenseItemDE.addBeforeF7SelectListener(new LeafExpenseItemSelectListener("expenseitem"));
        // 只选个人费用管控的费用项目
        expenseItemDE.addBeforeF7SelectListener(event -> {
            ListShowParameter showParam = (ListShowParameter)event.getFormShowParameter();
            List<QFilter> qFilter = Collections.singletonList(new QFilter("isreimburseamountctl", "=", "1"));
            showParam.getTreeFilterParameter().setQFilters(qFilter);
            List<QFilter> listFilter = new ArrayList(qFilter);
            listFilter.add(new QFilter("isleaf", "=", Boolean.valueOf(true)));
            showParam.getListFilterParameter().setQFilters(listFilter);
        });
        // 申请人F7按公司过滤
        userEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent event) {
                DynamicObject company = (DynamicObject)ErPersonReimburseAmountPlugin.this.getModel().getValue("company");
                // Without a company, both the root and the initial organization are passed as
                // null.
                Object companyId = company == null ? null : company.getPkValue();
                event.getFormShowParameter().setCustomParam("initRootOrgId", companyId);
                event.getFormShowParameter().setCustomParam("initOrgId", companyId);
                // Clearing before adding leaves the company-based filter as the only custom
                // filter, even if the event already carried others.
                event.getCustomQFilters().clear();
                event.getCustomQFilters().add(getEmployeeQFilter());
            }

        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        if(StringUtils.equals(propertyName, "employee")){
            DynamicObject employee = (DynamicObject) model.getValue(propertyName);
            // Only a non-empty selection resets the department; clearing the employee leaves dept
            // and company as they are.
            if(null != employee){
                model.setValue("dept",null);
                DynamicObject companyObject = (DynamicObject)model.getValue("company");
                // An existing company is kept. Only an empty one is filled, with the company
                // looked up by the employee's user id.
                if(null == companyObject){
                    Long companyId = CommonServiceHelper.getCompanyIdByUserId(Long.valueOf(employee.getPkValue().toString()));
                    // 由于金额币别根据公司联动， 需要修改公司
                    model.setValue("company",companyId);
                    updateCurrency(companyId,model);
                }
            }
        }
    }

    /**
     * 公司改变时，校验申请人并更新币别
     */
    @Override
    protected void whenCompanyChange() {
        super.whenCompanyChange();
        IDataModel model = this.getModel();
        // 审核状态为1的单据不处理
        if ("1".equals(model.getValue("auditstatus"))) {
            return;
        }

        // 1. 校验申请人是否属于公司
        DynamicObject company= (DynamicObject)model.getValue("company");
        // With no company, the method also returns before the currency update.
        if(company==null){
            return;
        }

        // When the company does not require the employee link, the membership check is skipped and
        // only the currency is refreshed.
        boolean isForceRelate = ReimburseControlUtils.isUserRelateWithCompany((Long) company.getPkValue());
        log.info(String.format(ResManager.loadKDString("\u5f53\u524d\u516c\u53f8:%1$s, \u67e5\u8be2\u516c\u53f8\u4e0e\u5458\u5de5\u662f\u5426\u5f3a\u5173\u8054\u7684\u7ed3\u679c\u4e3a:%2$s",
                "ErPersonReimburseAmountPlugin_1", "fi-er-formplugin", new Object[0]), SerializationUtils.toJsonString(company),
                isForceRelate));
        Long companyId = ErCommonUtils.getPk(company);
        if(null!=company && isForceRelate  ){
            List<Long> allOrgList = Lists.newArrayList(new Long[]{companyId});
            // The configuration chooses between two lists: all subordinate organizations from
            // OrgUnitServiceHelper, or the parent's list of sub-organizations that excludes the
            // company itself.
            if (ErStdConfig.getIncludeSubCompanyForReimburseAmount()) {
                log.info("\u53ef\u4ee5\u5305\u542b\u5b50\u516c\u53f8");

                // 包含下级公司的所有组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), Lists.newArrayList(new Long[]{companyId}), true);
            } else {
                log.info("\u4e0d\u80fd\u5305\u542b\u5b50\u516c\u53f8");

                // 不含公司本身的下级组织
                allOrgList = this.getAllSubOrgsExcludeCompany(companyId);
            }

            log.info("\u5f53\u524d\u516c\u53f8:" + companyId + ", \u5176\u4e0b\u7ea7\u6240\u6709\u7ec4\u7ec7\u5217\u8868\u4e3a: " + allOrgList);

            List<Long> allOrg = Lists.newArrayList(allOrgList);
            DynamicObject employeeDO=(DynamicObject) this.getModel().getValue("employee");
            if(employeeDO!=null){
                // The employee passes if any row of their entryentity has a dpt whose id is in the
                // list; for example, an employee with departments A and B passes when only B is
                // listed.
                boolean isEmplyeeOfTheCompany = employeeDO.
                        getDynamicObjectCollection("entryentity").
                        stream().
                        anyMatch(entry -> allOrg.contains(entry.getDynamicObject("dpt").getPkValue()));
                if (!isEmplyeeOfTheCompany) {
                    // The clear is wrapped in beginInit and endInit, and updateView then pushes
                    // the empty field to the page.
                    this.getModel().beginInit();
                    this.getModel().setValue("employee",null);
                    this.getModel().endInit();
                    this.getView().updateView("employee");
                }
            }
        }

        // 2. 更新币别
        updateCurrency(companyId, model);
    }

    /**
     * 申请人必须是单据所属公司的员工，有设置可以配置成不过滤
     * @return 申请人过滤条件
     */
    private QFilter getEmployeeQFilter() {
        IDataModel model = this.getModel();

        DynamicObject company = (DynamicObject)model.getValue("company");
        // The link check runs only for a non-null company. Without a company, or when the company
        // does not require the link, the 1=? filter bound to 1 lets every employee through.
        boolean isForceRelate = null != company && ReimburseControlUtils.isUserRelateWithCompany((Long) company.getPkValue());
        log.info(String.format(ResManager.loadKDString("\u5f53\u524d\u516c\u53f8:%1$s, \u67e5\u8be2\u516c\u53f8\u4e0e\u5458\u5de5\u662f\u5426\u5f3a\u5173\u8054\u7684\u7ed3\u679c\u4e3a:%2$s",
                "ErPersonReimburseAmountPlugin_1", "fi-er-formplugin", new Object[0]), SerializationUtils.toJsonString(company),
                isForceRelate));
        QFilter employeeFilter;
        if(null!=company && isForceRelate  ){
            Long companyId = (Long) company.getPkValue();
            List<Long> allOrgList = Lists.newArrayList(new Long[]{companyId});
            if (ErStdConfig.getIncludeSubCompanyForReimburseAmount()) {
                log.info("\u53ef\u4ee5\u5305\u542b\u5b50\u516c\u53f8");

                // 包含下级公司的所有组织
                allOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(1L), Lists.newArrayList(new Long[]{companyId}), true);
            } else {
                log.info("\u4e0d\u80fd\u5305\u542b\u5b50\u516c\u53f8");
                // 不含公司本身的下级组织
                allOrgList = this.getAllSubOrgsExcludeCompany(companyId);
            }

            log.info("\u5f53\u524d\u516c\u53f8:" + companyId + ", \u5176\u4e0b\u7ea7\u6240\u6709\u7ec4\u7ec7\u5217\u8868\u4e3a: " + allOrgList);

            List<Long> allOrg = Lists.newArrayList(allOrgList);
            // Building the filter also clears a selected employee who falls outside the
            // organization list, so opening the picker can empty the field.
            DynamicObject employeeDO=(DynamicObject) this.getModel().getValue("employee");
            if(employeeDO!=null){
                boolean isEmplyeeOfTheCompany = employeeDO.
                    getDynamicObjectCollection("entryentity").
                    stream().
                    anyMatch(entry -> allOrg.contains(entry.getDynamicObject("dpt").getPkValue()));
                if (!isEmplyeeOfTheCompany) {
                    this.getModel().beginInit();
                    this.getModel().setValue("employee",null);
                    this.getModel().endInit();
                    this.getView().updateView("employee");
                }
            }
            
            QFilter employeeF7Filter = null;
            // An empty organization list falls back to matching departments equal to the company
            // id. For example, a company with no sub-organizations under the exclude-company rule
            // yields entryentity.dpt = companyId.
            if(null!=allOrgList && allOrgList.size()>0){
                employeeF7Filter = new QFilter("entryentity.dpt", "in", allOrgList);
            }else{
                employeeF7Filter = new QFilter("entryentity.dpt", "=", companyId);
            }
            employeeFilter = employeeF7Filter;
        } else {
            employeeFilter = QFilter.of("1=?",new Object[]{1});
        }
        return employeeFilter;
    }
}
