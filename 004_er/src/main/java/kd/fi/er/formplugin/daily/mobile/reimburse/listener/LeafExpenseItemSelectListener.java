package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Expense item picker that offers leaf items only: groups can be browsed in the tree but not
 * chosen.
 */
public class LeafExpenseItemSelectListener implements BeforeF7SelectListener {

    /**
     * Field key this listener serves; selection events from any other field pass through
     * unchanged.
     */
    private final String expenseItemKey;

    public LeafExpenseItemSelectListener(String expenseItemKey) {
        this.expenseItemKey = expenseItemKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        if (!expenseItemKey.equals(event.getProperty().getName())) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Only the list filter gets the leaf condition, so group nodes still show in the tree for
        // browsing but only leaf items can be picked.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("isleaf", "=", Boolean.TRUE));
    }
}
