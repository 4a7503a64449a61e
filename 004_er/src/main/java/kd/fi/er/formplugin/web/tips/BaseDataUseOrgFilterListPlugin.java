/*
 * Restricts the use org choices on a base data list. The filter column for useorg.id and the F7
 * picker opened from the filter container each get a QFilter keeping only orgs whose
 * orgpattern.patterntype is 1 or 2. Other filter fields are left as they are.
 */
package kd.fi.er.formplugin.web.tips;

import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class BaseDataUseOrgFilterListPlugin extends AbstractListPlugin {

    @Override
    public void filterColumnSetFilter(SetFilterEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "useorg.id": {
                event.getQFilters().add(new QFilter("orgpattern.patterntype", "in", new String[] {"1", "2"}));
                break;
            }
            default:
                return;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equals(fieldName, "useorg.id")) {
            // This is the same restriction as the filter column, applied to the picker's own query
            // so both offer the same orgs.
            args.getQfilters().add(new QFilter("orgpattern.patterntype", "in", new String[] {"1", "2"}));
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        args.getCommonFilterColumns();
    }
}
