/*
 * Limits the expense item choices in a list page's filter panel to one set of expense items.
 * getExpFilters builds that condition set, and two hooks reuse it. filterContainerInit uses it for
 * the common filter column's drop-down list and for that column's set-filter listener.
 * filterContainerBeforeF7Select uses it for the F7 selection dialog, so the drop-down and the
 * dialog offer the same items.
 */
package kd.fi.er.business.reimctl.deptrelation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ReimburseCtlDeptRelationListPlugin extends AbstractListPlugin {

    /**
     * 费控/企业 费用项目框默认查询使用（启用的、通用单据）
     */
    private List<QFilter> getExpFilters() {
        // A new list is built on each call, so callers that add these conditions to an event's
        // filter list never share one list. The organisation for the isolation filter is read from
        // the current request each time.
        List<QFilter> filters = new ArrayList<>();

        filters.add(new QFilter("isreimburseamountctl", "=", "2")); //2:通用单据
        filters.add(new QFilter("enable", "=", true)); //启用的
        filters.add(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", RequestContext.get().getOrgId()));//数据隔离
        return filters;
    }


    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 获取绑定费控的下拉项
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Only the first column with this field name is handled; if there is none, the method does
        // nothing more.
        Optional<FilterColumn> expenseItemFilterOptional = commonFilterColumns.stream()
                .filter(filterColumn -> filterColumn.getFieldName().equals("expenseitems.fbasedataid.name")) // 绑定适用费控 里的 费用项目
                .findFirst();
        expenseItemFilterOptional.ifPresent(filterColumn -> {
            if (filterColumn instanceof CommonFilterColumn) {
                CommonFilterColumn expensesItemFilter = ((CommonFilterColumn) filterColumn);
                expensesItemFilter.addSetFilterListeners(e -> e.getQFilters().addAll(getExpFilters())); // 高级条件中的下拉框
                // Loads the id and name of each matching expense item when the filter container is
                // initialised, to fill the column's combo options.
                DynamicObjectCollection expItems = QueryServiceHelper.query(
                        "er_expenseitemedit",
                        "id,name",
                        getExpFilters().toArray(new QFilter[0]));
                List<ComboItem> comboItems = new ArrayList<>();
                for (DynamicObject expItem : expItems) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(expItem.getString("name")));
                    comboItem.setValue(expItem.getString("id"));
                    comboItems.add(comboItem);
                }
                // With no matching items, the column keeps the combo items it already had instead
                // of getting an empty list.
                if (comboItems.size() > 0) {
                    expensesItemFilter.setComboItems(comboItems);
                }
            }
        });

    }

    /**
     * 费用项目弹出的过滤器
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> qfilters = args.getQfilters();
        // Only the F7 for the expense item id field gets the extra conditions; other fields keep
        // the conditions the event already carries.
        if (StringUtils.equals(fieldName, "expenseitems.fbasedataid.id")) {
            qfilters.addAll(getExpFilters());
        }
    }
}
