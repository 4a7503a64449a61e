/*
 * Customizes a list of field mapping rows so that every lookup on the "server" reference offers
 * only enabled servers. Column filters and filter-panel F7 pickers on "server.name" or "server.id"
 * have their query filters replaced by enable = true. When the list is opened with a non-blank
 * "server" custom parameter, the rows are limited to that server.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

public class FieldmappingList extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {

        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "server.name": {
                QFilter qFilter = new QFilter("enable", "=", true);
                // Clearing first discards any filters already on the event, so only the enabled
                // check applies to the column's choices.
                args.getQFilters().clear();
                args.getQFilters().add(qFilter);
                break;
            }
        }
        super.filterColumnSetFilter(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "server.name":
            case "server.id": {
                args.getCustomParams().put("callFromRefBillEdit", "true");
                break;
            }
        }
        super.filterContainerBeforeF7Select(args);
        switch (fieldName) {
            case "server.name":
            case "server.id": {
                // This runs after super, so any filters the base method left on the event are
                // discarded and only enabled servers remain.
                args.getQfilters().clear();
                args.getQfilters().add(new QFilter("enable", "=", true));
                break;
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();

        String server = (String) showParameter.getCustomParam("server");
        // A blank or missing parameter leaves the list unfiltered by server; for example, a value
        // "S01" yields the custom filter server = "S01".
        if (null != server && StringUtils.isNotBlank(server)) {
            List<QFilter> customQFilters = new ArrayList<>();
            customQFilters.add(new QFilter("server", "=", server));
            e.setCustomQFilters(customQFilters);
        }
    }

}
