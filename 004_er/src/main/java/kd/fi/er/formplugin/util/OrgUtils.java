package kd.fi.er.formplugin.util;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Organisation pickers.
 */
public class OrgUtils {

    /**
     * The organisation picker leaves out organisations whose structure node is frozen; a form without
     * the control is left as it is.
     */
    public static void excludeFreezeOrg(Control control) {
        // Any other control is left without the listener.
        if (!(control instanceof BasedataEdit)) {
            return;
        }
        ((BasedataEdit) control).addBeforeF7SelectListener(event -> {
            // Queried each time the picker opens, so an organisation frozen meanwhile is excluded
            // without reopening the form.
            Set<Object> frozenOrgIds = QueryServiceHelper.query("bos_adminorg_structure", "org",
                    new QFilter[]{new QFilter("isfreeze", "=", Boolean.TRUE)})
                    .stream().map(row -> row.get("org")).collect(Collectors.toSet());
            // With no frozen organisation no filter is added, so the list is not narrowed by an
            // empty "not in".
            if (!frozenOrgIds.isEmpty()) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", frozenOrgIds));
            }
        });
    }
}
