/*
 * Reacts to edits of a quota bill's company field by calling the whenCompanyChange hook, which
 * does nothing here and is meant for subclasses. It also offers two helpers for them: one lists
 * the organizations that belong to a company, and one sets the quota currency to the company's
 * base currency.
 */
package kd.fi.er.formplugin.daily.reimctl;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * Base of the person and department quota setting plugins: the quota follows its company, whose
 * change the subclasses handle in whenCompanyChange.
 */
public class ErReimburseAmountPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the company field triggers the hook, and super runs first so the base plugin's
        // handling is already done.
        if ("company".equals(e.getProperty().getName())) {
            whenCompanyChange();
        }
    }

    /**
     * 公司变更时的处理，由子类实现
     */
    protected void whenCompanyChange() {
    }

    /**
     * 公司下属组织（不含公司本身，也不含下级公司及其组织）
     */
    protected List<Long> getAllSubOrgsExcludeCompany(Long companyId) {
        if (companyId == null) {
            return Collections.emptyList();
        }
        // Subordinate orgs are kept only when initCompanyByDept resolves them back to this
        // company, which drops orgs that sit under a lower company.
        List<Long> subOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, Collections.singletonList(companyId), false);
        return subOrgs.stream()
                .filter(orgId -> companyId.equals(CoreBaseBillServiceHelper.initCompanyByDept(orgId)))
                .collect(Collectors.toList());
    }

    /**
     * 额度币别取公司本位币
     */
    protected void updateCurrency(Long companyId, IDataModel model) {
        if (companyId == null) {
            return;
        }
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId);
        // A company without a base currency leaves the current currency unchanged.
        if (currencyId != null) {
            model.setValue("currency", currencyId);
        }
    }
}
