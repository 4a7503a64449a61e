/*
 * Checks, when a bill is submitted, that each expense row's expense item is among the items that
 * row may use, and records an error naming the first failing row. validate walks each bill.
 * isNeedToCheck decides from a config switch and the bill's form type, detail type and
 * special-bill value whether the bill is checked at all. getAllEnableExpItem then builds the
 * allowed item ids for each row from its cost company, cost department, business item, project
 * type and upstream bill. preparePropertys lists head fields those methods read so they are loaded
 * before validation.
 */
package kd.fi.er.validator;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang.StringUtils;

/**
 * <p>
 *
 * <pre><code>
 *  单据提交时校验费用项目是否可用
 * </code></pre>
 *
 */
@SuppressWarnings("uncheck")
public class ErBillCheckExpItemCanUseValidator extends AbstractValidator {

    /**
     * Entity name of the expense item base data; it is both the table queried for allowed ids and
     * the key for the company-level base data filter.
     */
    private static final String EXPENSEITEMID = "er_expenseitemedit";

    @Override
    public Set<String> preparePropertys() {
        // Adds the link, special-bill, detail-type, reimburse-type and business-item fields to the
        // parent's set so they are loaded on the bills handed to validate.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("billhead_lk");
        preparePropertys.add("billhead_lk_stableid");
        preparePropertys.add("billhead_lk_sbillid");
        preparePropertys.add("expenseentryentity_lk");
        preparePropertys.add("expenseentryentity_lk_stableid");
        preparePropertys.add("expenseentryentity_lk_sbillid");
        preparePropertys.add("specialbill");
        preparePropertys.add("detailtype");
        preparePropertys.add("reimbursetype");
        preparePropertys.add("bizitem");
        return preparePropertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {

            DynamicObject bill = dataEntity.getDataEntity();

            // Bills with no applicant company are skipped without an error.
            DynamicObject company = bill.getDynamicObject("company");
            if (company == null) {
                continue;
            }
            if (!isNeedToCheck(bill)) {
                // A bill that needs no check is skipped; the bills after it are still validated.
                continue;
            }
            DynamicObjectCollection expColl = bill.getDynamicObjectCollection("expenseentryentity");
            // Allowed items are recomputed for every row, since each row can carry its own cost
            // company and cost department.
            for (int rowIndex = 0; rowIndex < expColl.size(); rowIndex++) {
                DynamicObject row = expColl.get(rowIndex);
                // 按本行的承担公司、部门及单据条件查询可用的费用项目
                List<Long> relExpenseItems = getAllEnableExpItem(row);
                // 判断费用项目是否可用
                DynamicObject expenseItem = row.getDynamicObject("expenseitem");
                Long expenseItemId = ErCommonUtils.getPk(expenseItem);
                if (!relExpenseItems.contains(expenseItemId)) {
                    String errorMessage1 = ResManager.loadKDString("第", "ErBillCheckExpItemCanUseValidator_0",
                        "fi-er-opplugin", new Object[0]);
                    String errorMessage2 = ResManager.loadKDString("行，费用项目没有关联此单，不允许提交。",
                        "ErBillCheckExpItemCanUseValidator_1", "fi-er-opplugin", new Object[0]);
                    // Message rows are one-based: rowIndex 2 is reported as row 3.
                    int index = rowIndex + 1;
                    addErrorMessage(dataEntity, errorMessage1 + index + errorMessage2);
                    // Only the first unusable row is reported; the bills after it are still
                    // checked.
                    break;
                }
            }
        }
    }

    /**
     * Returns the expense item ids this row may use. If the bill has a business item whose
     * standard types give a non-empty set of item numbers, the answer is just the items with those
     * numbers that pass the company and cost-department filters, and the project type and upstream
     * items are not consulted. Otherwise it queries items related to this form and cost department
     * under the company filter, narrowed by the project type on public reimbursement bills, and
     * appends the upstream bill's item ids, so the list may hold duplicates.
     */
    @SuppressWarnings("unchecked")
    private List<Long> getAllEnableExpItem(DynamicObject row) {
        DynamicObject bill = (DynamicObject) row.getParent();
        String formId = bill.getDataEntityType().getName();
        DynamicObject projectType = null;
        QFilter projectTypeFilter = null;
        // The base data filter is built from the row's cost company, not the bill's applicant
        // company.
        Long costCompany = ErCommonUtils.getPk(row.getDynamicObject("entrycostcompany"));
        // 公司控制
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(EXPENSEITEMID, costCompany);

        // 业务类型控制
        if (bill.getDataEntityType().getProperties().containsKey("bizitem")) {
            DynamicObject bizitem = bill.getDynamicObject("bizitem");
            if (bizitem != null) {
                Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(bizitem);
                if (!nums.isEmpty()) {
                    QFilter bizItemFilter = new QFilter("number", "in", nums);
                    QFilter relDeptFilter =
                        ExpenseItemServiceHelper.getRelDeptFilter(ErCommonUtils.getPk(row.getDynamicObject("entrycostdept")));
                    return QueryServiceHelper.query(EXPENSEITEMID, "id", new QFilter[] {baseDataFilter,
                        bizItemFilter, relDeptFilter}).stream().map(e -> e.getLong("id")).collect(
                            Collectors.toList());
                }

            }
        }

        if (ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            // 对公报销按项目类型限制费用项目
            projectType = bill.getDynamicObject("projecttype");
            if (projectType != null) {
                List<Long> numbers =
                    projectType.getDynamicObjectCollection("entryentity").stream().map(a -> a.getLong(
                        "expenseitem.id")).collect(Collectors.toList());
                // A project type with no entry rows adds no restriction.
                if (numbers.size() > 0) {
                    projectTypeFilter = new QFilter("id", "in", numbers);
                }
            }
        }
        // 单据和承担部门关联的费用项目
        QFilter relExpItemsFilter = ExpenseItemServiceHelper.getRelExpItemsFilter(formId,
            ErCommonUtils.getPk(row.getDynamicObject("entrycostdept")));
        // The company filter and, when set, the project type filter are joined with AND onto the
        // relation filter, so the one query applies all of them.
        relExpItemsFilter.and(baseDataFilter);
        if (projectTypeFilter != null) {
            relExpItemsFilter.and(projectTypeFilter);
        }
        List<Long> relExpItems = QueryServiceHelper.query(EXPENSEITEMID, "id",
            new QFilter[] {relExpItemsFilter}).stream().map(e -> e.getLong("id")).collect(
                Collectors.toList());
        // Items from the upstream bill are allowed even when the relation filters would exclude
        // them.
        List<Long> upBillExpItemId = ExpenseItemServiceHelper.getUpBillExpItemId(bill);
        if (!upBillExpItemId.isEmpty()) {
            relExpItems.addAll(upBillExpItemId);
        }

        return relExpItems;
    }

    /**
     * 判断单据是否需要做费用项目是否可用的校验
     * 
     * @param bill 单据
     * @return true 可做，false 不可做
     */
    protected boolean isNeedToCheck(DynamicObject bill) {
        // 开关控制
        String needCheck = ErStdConfig.get("datacheck.expitem_can_use");
        // A non-blank switch value decides alone, before the form type is looked at: "true" in any
        // case forces the check even on other forms, and any other text, such as "yes", turns it
        // off.
        if (StringUtils.isNotBlank(needCheck)) {
            return Boolean.parseBoolean(needCheck);
        }
        // 非日常单据，不做控制
        String formId = bill.getDynamicObjectType().getName();
        // Only daily loan, daily apply, daily reimburse and public reimburse forms get past this
        // branch.
        if (ErEntityTypeUtils.isDailyLoanBill(formId) || ErEntityTypeUtils.isDailyApplyBill(formId)
            || ErEntityTypeUtils.isDailyReimburseBill(formId)
            || ErEntityTypeUtils.isPublicReimburseBill(formId)) {

        } else {
            return false;
        }

        // 如果业务类型单据不为其他业务类型，费用项目不做控制
        if (bill.getDataEntityType().getProperties().containsKey("detailtype") && !StringUtils.equalsIgnoreCase(
            bill.getString("detailtype"), "biztype_other")
            && ErEntityTypeUtils.isPublicReimburseBill(formId)) {
            // Applies only to public reimbursement forms that have a detail type; a blank detail
            // type also differs from biztype_other and so skips the check.
            return false;
        }

        // 特殊单据类型，费用项目不做控制
        if (bill.getDataEntityType().getProperties().containsKey("specialbill") && StringUtils.isNotBlank(
            bill.getString("specialbill"))) {
            // Any non-blank special bill value, whatever it is, skips the check.
            return false;
        }

        return true;
    }
}
