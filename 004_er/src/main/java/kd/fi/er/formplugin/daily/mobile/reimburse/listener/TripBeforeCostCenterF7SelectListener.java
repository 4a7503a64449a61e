/*
 * Adds filters to the cost-center picker each time it opens, reading the company and the trip's
 * cost company from the view the listener was built with. The company's cost org use mode and
 * cost-center select mode decide the filter. Because the tree needs each center's ancestors, their
 * ids are collected upward from each center of the cost company.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * Cost-center picker of the trip edit page, where the trip's cost company is a head field
 * (entrycostcompany): under select mode 0 only the centers of that company, with their parents for
 * the tree, are offered; the list keeps enabled leaf centers.
 */
public class TripBeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    private final IFormView view;

    public TripBeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        IDataModel model = view.getModel();
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // No company, or use mode 0, leaves the picker unfiltered.
        if (companyId == null || "0".equals(ErCommonUtils.getCostOrgUseMode(companyId))) {
            return;
        }
        // An always-true start, so the filters below combine the same way when the select mode is
        // not 0.
        QFilter treeFilter = new QFilter("1", "=", 1);
        if (ErCommonUtils.getCostCenterSelect(companyId) == 0) {
            DynamicObject costCompany = (DynamicObject) model.getValue("entrycostcompany");
            // Without a cost company, every center whose accountorg is not 0 is offered.
            QFilter companyFilter = costCompany == null ? new QFilter("accountorg", "!=", 0)
                    : new QFilter("accountorg", "=", costCompany.getPkValue());
            Map<Object, DynamicObject> centers = BusinessDataServiceHelper.loadFromCache("bos_costcenter", new QFilter[]{companyFilter});
            Set<Object> centerIds = new HashSet<>(centers.keySet());
            for (DynamicObject center : centers.values()) {
                // the tree needs every parent up to the root
                DynamicObject parent = center.getDynamicObject("parent");
                // add returns false for an id already collected, so shared parents are walked once
                // and a loop in the parent chain ends. For example, center C under B under root A
                // gives {C, B, A}.
                while (parent != null && centerIds.add(parent.getPkValue())) {
                    DynamicObject parentCenter = BusinessDataServiceHelper.loadSingleFromCache(parent.getPkValue(), "bos_costcenter");
                    parent = parentCenter == null ? null : parentCenter.getDynamicObject("parent");
                }
            }
            treeFilter = new QFilter("id", "in", centerIds);
        }
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // The list also requires leaf and enabled centers, while the tree gets only the id and
        // enabled filters, so parent groups stay visible.
        QFilter listFilter = new QFilter("isleaf", "=", true).and(treeFilter).and(new QFilter("enable", "=", "1"));
        showParameter.getListFilterParameter().getQFilters().add(listFilter);
        showParameter.getTreeFilterParameter().getQFilters().add(treeFilter.and(new QFilter("enable", "=", "1")));
    }
}
