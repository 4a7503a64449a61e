/*
 * Limits a bill list to the fee standards returned by FeeStandardHelper.queryMyFeeStandard.
 * setListFilter attaches a filter listener to billlistap and is called from both registerListener
 * and afterCreateNewData.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.Collection;
import java.util.EventObject;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;

/**
 * 我的费用标准查询
 */
public class FeeStandardQueryPersonal extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.setListFilter();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.setListFilter();
    }

    private void setListFilter() {
        BillList billList = this.getControl("billlistap");
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                Collection<DynamicObject> myFeeStandard = FeeStandardHelper.queryMyFeeStandard();
                if (!myFeeStandard.isEmpty()) {
                    // The query results are reduced to their ids and passed as a single in filter.
                    setFilterEvent.getQFilters().add(new QFilter("id", "in", myFeeStandard.stream().map(v -> v.get("id")).collect(Collectors.toList())));
                } else {
                    // An empty result adds id is null instead of adding no filter, so the list
                    // shows no rows rather than every standard.
                    setFilterEvent.getQFilters().add(QFilter.of("id is null", new Object[0]));
                }
            }
        });
    }
}
